/*
 * Checks the exports that need the full version of the program. Each test first runs a ribbon
 * handler and expects only the full-version message. It then calls the code the handler would run
 * after its checks and file dialog, and reads the result back. It reuses the application,
 * controllers and sample data of ExportJobsTest, so it depends on that class's static start and
 * öffne.
 */
package de.bratator.model;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import de.bratator.Programm;
import de.bratator.bundles.Messages;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.LayoutFrame;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.paint.Color;

/**
 * Exporte der Vollversion: vom Menüband die Meldung, dahinter der Code, wie der Handler ihn
 * nach der Prüfung und dem Dateidialog ruft.
 */
class ExportVollversionTest {

	/**
	 * A fresh directory per test, which the sample file and every export target share.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Starts the shared application and fills the static fields of ExportJobsTest that this
		// class uses.
		ExportJobsTest.start();
	}

	static void meldung(String handler) throws Exception {
		// The answer is registered before the handler runs so its dialog is confirmed and its text
		// captured.
		Programm.Antwort antwort = Programm.antworte(ButtonData.OK_DONE);
		Programm.handler(ExportJobsTest.ribbon, handler);
		assertEquals(Messages.getString("RibbonController.FunktionVollversion"), antwort.text);
	}

	/** Grundriss mit einer Zeichnung aus dem Zeichenassistenten, wie der Plan-Export sie braucht. */
	static void zeichnung() throws Exception {
		// The plan export needs a drawing, so the Zeichnung tab is selected and its wizard is run
		// with its dialog confirmed.
		javafx.scene.control.TabPane tabs = feld(ExportJobsTest.ribbon, "tabPane");
		javafx.scene.control.Tab tab = feld(ExportJobsTest.ribbon, "tabZeichnung");
		Programm.fxRun(() -> tabs.getSelectionModel().select(tab));
		Programm.antworte(ButtonData.OK_DONE);
		Programm.handler(ExportJobsTest.ribbon, "handleDraw_Wizard");
	}

	static void plan(File svg, File pdf, File png, File kml, File kmz) throws Exception {
		// A null argument leaves that output out; each test passes only the files it checks.
		Programm.fxRun(() -> ExportJobsTest.liste.exportPlan(svg, pdf, png, kml, kmz));
	}

	@Test
	void planAlsSvgUndPdf() throws Exception {
		ExportJobsTest.öffne(dir, true);
		zeichnung();
		meldung("handleButton_File_Export");
		File svg = dir.resolve("plan.svg").toFile();
		// Only the SVG target is given here.
		plan(svg, null, null, null, null);
		Document doc = ExportJobsTest.xml(svg);
		assertEquals("svg", doc.getDocumentElement().getTagName());
		// At least one line, path or polyline shows that drawing content reached the SVG.
		assertTrue(doc.getElementsByTagName("line").getLength() + doc.getElementsByTagName("path").getLength()
				+ doc.getElementsByTagName("polyline").getLength() > 0);
		File pdf = dir.resolve("plan.pdf").toFile();
		// The PDF run is given an SVG file in the same folder as well.
		plan(dir.resolve("BrataTor.svg").toFile(), pdf, null, null, null);
		byte[] b = Files.readAllBytes(pdf.toPath());
		// A PDF starts with %PDF and holds an %%EOF marker near its end, read here byte for byte
		// as ISO-8859-1.
		assertEquals("%PDF", new String(b, 0, 4, StandardCharsets.US_ASCII));
		assertTrue(new String(b, StandardCharsets.ISO_8859_1).contains("%%EOF"));
	}

	@Test
	void overlayAlsKmzUndPng() throws Exception {
		ExportJobsTest.öffne(dir, true);
		zeichnung();
		meldung("handleButton_File_Overlay");
		File kmz = dir.resolve("h.kmz").toFile();
		File kml = dir.resolve("BrataTor.kml").toFile();
		plan(dir.resolve("BrataTor.svg").toFile(), null, dir.resolve("BrataTor.png").toFile(), kml, kmz);
		try (ZipFile zip = new ZipFile(kmz)) {
			// The archive holds exactly two entries, the KML first and the image it refers to
			// second.
			assertEquals(List.of("BrataTor.kml", "BrataTor.png"), zip.stream().map(e -> e.getName()).toList());
			Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(zip.getInputStream(zip.getEntry("BrataTor.kml")));
			assertEquals("BrataTor.png", doc.getElementsByTagName("href").item(0).getTextContent());
			double nord = Double.parseDouble(doc.getElementsByTagName("north").item(0).getTextContent());
			double süd = Double.parseDouble(doc.getElementsByTagName("south").item(0).getTextContent());
			// The bounds must enclose both entrances, at 49.51 and 49.52, with some margin north
			// and south.
			assertTrue(nord > 49.52 && süd < 49.51 && süd > 49.5, nord + " " + süd);
			assertNotNull(ImageIO.read(zip.getInputStream(zip.getEntry("BrataTor.png"))));
		}
		File png = dir.resolve("h.png").toFile();
		plan(dir.resolve("BrataTor2.svg").toFile(), null, png, null, null);
		// Without KML and KMZ targets, only the image is written.
		assertTrue(ImageIO.read(png).getWidth() > 0);
	}

	@Test
	void kml() throws Exception {
		DataModel dm = ExportJobsTest.öffne(dir, true);
		meldung("handleButton_Export_KML");
		File kml = dir.resolve("h.kml").toFile();
		// The export is expected to return false here; the file is then parsed and checked.
		assertFalse(Programm.fx(() -> dm.exportGoogleEarth(kml, ExportJobsTest.liste.getSelectedCaves(), dm.getFilteredCaveData(), dm.getFilteredGrayData(), dm.getSetup(), dm.getRibbon(), dm.getFarben())));
		Document doc = ExportJobsTest.xml(kml);
		assertEquals("kml", doc.getDocumentElement().getTagName());
		String text = doc.getDocumentElement().getTextContent();
		assertTrue(text.contains("Nordhöhle") && text.contains("Südloch"));
		// The first coordinate is written as longitude, latitude; it lies near cave 1's entrance
		// at 11.2 and 49.51.
		String[] koor = doc.getElementsByTagName("coordinates").item(0).getTextContent().trim().split("\\s+")[0].split(",");
		assertEquals(11.2, Double.parseDouble(koor[0]), 0.01);
		assertEquals(49.51, Double.parseDouble(koor[1]), 0.02);
		// jede der 6 Messlinien genau einmal, im Ordner ihrer Höhle
		assertEquals(6, doc.getElementsByTagName("LineString").getLength());
		// The second Folder element in document order holds exactly one cave's three lines.
		assertEquals(3, ((org.w3c.dom.Element) doc.getElementsByTagName("Folder").item(1)).getElementsByTagName("LineString").getLength());
	}

	@Test
	void geoJson() throws Exception {
		DataModel dm = ExportJobsTest.öffne(dir, true);
		meldung("handleButton_Export_GeoJSON");
		File json = dir.resolve("h.geojson").toFile();
		assertFalse(Programm.fx(() -> dm.exportGeoJSON(json, ExportJobsTest.liste.getSelectedCaves(), dm.getFilteredCaveData(), dm.getFilteredGrayData(), dm.getSetup(), dm.getRibbon(), dm.getFarben())));
		String s = Files.readString(json.toPath());
		// Whitespace is removed so that formatting does not affect the check of the opening
		// members.
		assertTrue(s.replaceAll("\\s", "").startsWith("{\"type\":\"FeatureCollection\""), s.substring(0, 80));
		assertTrue(s.contains("Südloch"));
		// jede der 6 Messlinien genau einmal
		assertEquals(6, s.split("\"LineString\"", -1).length - 1);
		// Equal counts of opening and closing brackets and braces are a rough check of the
		// structure.
		assertEquals(s.chars().filter(c -> c == '{').count(), s.chars().filter(c -> c == '}').count());
		assertEquals(s.chars().filter(c -> c == '[').count(), s.chars().filter(c -> c == ']').count());
	}

	@Test
	void gltfGlb() throws Exception {
		DataModel dm = ExportJobsTest.öffne(dir, true);
		meldung("handleButton_Export_GLTF");
		File glb = dir.resolve("h.glb").toFile();
		// wie handleButton_Export_GLTF nach dem Dateidialog
		Programm.fxRun(() -> {
			// Repeats the handler's steps in its order: measurements marked x are dropped, then
			// view, legend, frame, layout and volumes are computed before the export.
			Ansicht ansicht = dm.getAnsichtVolumen();
			ObservableList<Höhle> caves = ExportJobsTest.liste.getSelectedCaves();
			ObservableList<Linie> caveData = FXCollections.observableArrayList();
			for (Linie linie : dm.getFilteredCaveData())
				if (!linie.getStatus().toLowerCase().equals("x"))
					caveData.add(linie);
			ansicht.calcAnsicht(caves);
			ansicht.prepare3DLegende(caves, dm.getRibbon());
			ansicht.getCaveFrame().clear();
			// A frame is computed only for the RAHMEN and RASTER layouts.
			if (dm.getRibbon().getLayoutFrame() == LayoutFrame.RAHMEN || dm.getRibbon().getLayoutFrame() == LayoutFrame.RASTER) {
				dm.getFarben().setRahmenfarbe(Color.GRAY);
				ansicht.prepare3DFrame(ansicht.getPunktMin(), ansicht.getPunktMax());
			}
			ansicht.calcLayout(caves, caveData, DisplayTypes.VOLUMEN, dm.getRibbon(), dm.getFarben());
			ansicht.clearVolumes();
			ansicht.calcEnvelopes(caves, caveData, 1000, 800, dm.getSetup(), dm.getRibbon(), 256, 0L);
			ansicht.calcFrameVolumes(ansicht.getCaveFrame(), 1000, 800, dm.getSetup(), dm.getRibbon(), 256);
			try {
				// The texture data comes from a private ribbon method, called by reflection with
				// the current line colours.
				var m = ExportJobsTest.ribbon.getClass().getDeclaredMethod("getGltfTextureData", de.bratator.enums.LayoutLineColors.class, Farben.class);
				m.setAccessible(true);
				dm.exportGLTF(glb, caves, caveData, ansicht, dm.getRibbon(), dm.getFarben(), (byte[]) m.invoke(ExportJobsTest.ribbon, dm.getRibbon().getLayoutLineColors(), dm.getFarben()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// GLB values are little-endian: magic, version and total length at 0, 4 and 8, then the
		// JSON chunk's length and type at 12 and 16.
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(glb.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x46546C67, b.getInt(0)); // "glTF"
		assertEquals(2, b.getInt(4));
		assertEquals(b.capacity(), b.getInt(8));
		int jsonLänge = b.getInt(12);
		assertEquals(0x4E4F534A, b.getInt(16)); // "JSON"
		String json = new String(b.array(), 20, jsonLänge, StandardCharsets.UTF_8);
		assertTrue(json.contains("\"meshes\"") && json.contains("\"accessors\""), json);
		// The binary chunk begins right after the JSON, with its length and then its type.
		int bin = 20 + jsonLänge;
		assertEquals(0x004E4942, b.getInt(bin + 4)); // "BIN"
		// The total length equals the chunk start plus 8 header bytes plus the chunk length, so
		// nothing follows the binary chunk.
		assertEquals(b.capacity(), bin + 8 + b.getInt(bin));
		List<Integer> längen = new ArrayList<>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"byteLength\"\\s*:\\s*(\\d+)").matcher(json);
		while (m.find())
			längen.add(Integer.parseInt(m.group(1)));
		// Puffer (zuletzt) fasst die Sichten (Positionen, Texturkoordinaten, Bild)
		int puffer = längen.get(längen.size() - 1);
		// The chunk is padded to a multiple of 4: a 1001-byte buffer gives (4 - 1) % 4 = 3 extra
		// bytes, 1004 in all; a 1000-byte buffer gives (4 - 0) % 4 = 0.
		assertEquals(b.getInt(bin), puffer + (4 - puffer % 4) % 4);
		// The views sum to exactly the buffer length, so they are packed with no gaps between
		// them.
		assertEquals(puffer, längen.subList(0, längen.size() - 1).stream().mapToInt(i -> i).sum());
	}
}
