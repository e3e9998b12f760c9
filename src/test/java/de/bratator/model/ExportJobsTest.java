/*
 * Tests the export routines behind the program's file dialogs against a running application
 * instance. Each test first calls öffne, which writes a two-cave sample file built by beispiel,
 * opens it through the ribbon, selects every cave and switches to the plan view. The export method
 * is then called on the FX thread exactly as its handler would call it, and the written file is
 * read back and checked: GPX and XML are parsed as documents, DXF, TRO, JCR and tab tables as
 * lines, and QR images are decoded. All tests share the one static application, so each öffne
 * replaces the data model's content.
 */
package de.bratator.model;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.controller.CaveListController;
import de.bratator.controller.RibbonController;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ListView;

/** Exporte vom Programmstart aus: der Code hinter dem Dateidialog, wie der Handler ihn ruft. */
class ExportJobsTest {

	/**
	 * JUnit gives every test its own empty directory, so sample files and export targets never
	 * clash between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Set once in start and reused by every test here and by ExportVollversionTest, which calls
	 * start itself.
	 */
	static BrataTor app;
	static RibbonController ribbon;
	static CaveListController liste;

	@BeforeAll
	static void start() throws Exception {
		// The controllers are read from the application by field name because the tests drive them
		// directly instead of through clicks.
		app = Programm.start();
		ribbon = feld(app, "ribbonController");
		liste = feld(app, "cavelistController");
		// Desktop.open gibt es hier nicht
		Preferences.userNodeForPackage(BrataTor.class).putBoolean("exportOpen", false);
	}

	/** Öffnet die Beispieldatei im Programm, wählt alle Höhlen und zeigt den Grundriss, Reiter Datei. */
	static DataModel öffne(Path dir, boolean koordinaten) throws Exception {
		// The sample file is written before anything runs on the FX thread, because the ribbon
		// only opens a file that already exists on disk.
		File file = beispiel(dir, koordinaten);
		javafx.scene.control.TabPane tabs = feld(ribbon, "tabPane");
		javafx.scene.control.Tab datei = feld(ribbon, "tabDatei");
		// The order matters: the Datei tab is selected before the file opens, the caves are
		// selected only once they are loaded, and the plan view is computed from that selection.
		Programm.fxRun(() -> {
			tabs.getSelectionModel().select(datei);
			ribbon.openFile(file);
			try {
				// feld throws checked exceptions, which a Runnable lambda cannot pass on, so the
				// failure is wrapped to still fail the test.
				ListView<?> lv = feld(liste, "caveList");
				lv.getSelectionModel().selectAll();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			ribbon.handleView_Plan_Grundriss();
		});
		// The returned model belongs to the shared application, so later calls to öffne overwrite
		// what an earlier call loaded.
		return app.getDataModel();
	}

	static Document xml(File file) throws Exception {
		// The file is parsed as plain XML, so a file that is not well-formed fails the test here.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	/** Zwei Höhlen (eine mit, eine ohne Koordinaten) mit je drei Linien, Vermesser 1 und 2. */
	static File beispiel(Path dir, boolean koordinaten) throws Exception {
		// The model is built without the UI and only saved, so the test then opens the file the
		// same way a user would.
		DataModel dm = new DataModel();
		dm.newFile();
		for (int h = 1; h <= 2; h++) {
			Höhle höhle = dm.newCave(FXCollections.observableArrayList());
			höhle.setHöhle("" + h);
			höhle.setName(h == 1 ? "Nordhöhle" : "Südloch");
			höhle.setQrCode("https://kataster.example/" + h);
			// Cave 1 always gets an entrance at latitude 49.51; cave 2 gets 49.52 only when
			// koordinaten is true, which is how the GPX rejection case is set up.
			if (h == 1 || koordinaten) {
				höhle.setLat(49.5 + h * 0.01);
				höhle.setLon(11.2);
				höhle.setAlt(450);
			}
			for (int i = 1; i <= 3; i++) {
				Linie linie = new Linie();
				linie.setHöhle("" + h);
				linie.setCave(höhle);
				// Ids 11 to 13 and 21 to 23 stay unique across both caves.
				linie.setId(h * 10 + i);
				linie.setRefGang(1);
				// Reference points 0, 1, 2 lead to points 1, 2, 3, so each cave forms one chain in
				// Gang 1.
				linie.setRefPunkt("" + (i - 1));
				linie.setGang(1);
				linie.setPunkt("" + i);
				// The three lines measure 5, 10 and 15 m at azimuths 30, 60 and 90 degrees, values
				// the later asserts check.
				linie.setLänge(5.0 * i);
				linie.setAzimut(30.0 * i);
				linie.setNeigung(-10.0);
				linie.setLinks(1);
				linie.setRechts(1.5);
				linie.setOben(2);
				linie.setUnten(0.5);
				// The surveyor number equals the cave number, so cave 2's lines point to surveyor
				// 2.
				linie.setVermesser(h);
				linie.setGerät(1);
				dm.getCaveData().add(linie);
			}
		}
		dm.getVermesser().add(new Vermesser(1, "Anna Berg"));
		dm.getVermesser().add(new Vermesser(2, "Bert Stein"));
		File file = dir.resolve("hoehlen.xml").toFile();
		dm.saveFile(file);
		return file;
	}

	@Test
	void gpxSchreibtEingängeUndLehntHöhleOhneKoordinatenAb() throws Exception {
		DataModel dm = öffne(dir, true);
		File gpx = dir.resolve("h.gpx").toFile();
		Programm.fxRun(() -> dm.exportGPX(gpx, liste.getSelectedCaves(), dm.getFilteredCaveData(), dm.getSetup(), dm.getRibbon(), dm.getFarben()));
		Document doc = xml(gpx);
		assertEquals(2, doc.getElementsByTagName("wpt").getLength());
		// The second waypoint is cave 2, at 49.5 + 2 × 0.01 = 49.52, written with seven decimals.
		assertEquals("49.5200000", doc.getElementsByTagName("wpt").item(1).getAttributes().getNamedItem("lat").getNodeValue());
		assertEquals("2: Südloch", doc.getElementsByTagName("name").item(1).getTextContent());
		// the declared encoding is that of the bytes: the © of the creator reads back as written
		assertEquals(dm.getCopyright(), doc.getDocumentElement().getAttribute("creator"));

		// A separate subfolder keeps the second sample file from overwriting the first, which has
		// the same file name.
		DataModel ohne = öffne(Files.createDirectory(dir.resolve("ohne")), false);
		File gpx2 = dir.resolve("ohne.gpx").toFile();
		// The answer is registered before the export so that the dialog it raises is confirmed and
		// its text can be checked afterwards.
		Programm.Antwort antwort = Programm.antworte(ButtonData.OK_DONE);
		Programm.fxRun(() -> ohne.exportGPX(gpx2, liste.getSelectedCaves(), ohne.getFilteredCaveData(), ohne.getSetup(), ohne.getRibbon(), ohne.getFarben()));
		assertTrue(antwort.text.endsWith(": 2: Südloch"), antwort.text);
		// Because cave 2 lacks coordinates, the export stops after the message and writes no file.
		assertFalse(gpx2.exists());
	}

	@Test
	void dxfHatPaareAusGruppencodeUndWert() throws Exception {
		DataModel dm = öffne(dir, true);
		File dxf = dir.resolve("h.dxf").toFile();
		Programm.fxRun(() -> dm.exportDXF(dxf, liste.getSelectedCaves(), dm.getFilteredCaveData(), dm.getSetup(), dm.getRibbon(), dm.getFarben()));
		List<String> z = Files.readAllLines(dxf.toPath());
		assertEquals("999", z.get(0));
		// The file alternates group code and value lines, so the line count is even and every even
		// index after the leading pair holds an integer code.
		assertEquals(0, z.size() % 2);
		for (int i = 2; i < z.size(); i += 2)
			Integer.parseInt(z.get(i).trim());
		assertEquals(List.of("  0", "EOF"), z.subList(z.size() - 2, z.size()));
		assertEquals(6, z.stream().filter(l -> l.startsWith("Linien_")).count());
		// erste Linie im Grundriss: 5 m bei -10° Neigung, 4,92 m waagrecht (Deklination beliebig)
		int i = z.indexOf("Linien_0");
		// The first line of Linien_0 starts at the origin (codes 10, 20, 30); its end coordinates
		// follow at code 11 and at the value after code 21.
		assertEquals(List.of(" 10", "0.00", " 20", "0.00", " 30", "0.00", " 11"), z.subList(i + 3, i + 10));
		// 5 m at -10 degrees gives 5 × cos 10° ≈ 4.92 m horizontally, which holds at any rotation.
		assertEquals(4.92, Math.hypot(Double.parseDouble(z.get(i + 10)), Double.parseDouble(z.get(i + 12))), 0.01);
	}

	@Test
	void troSchreibtJeHöhleKopfUndZüge() throws Exception {
		DataModel dm = öffne(dir, true);
		File tro = dir.resolve("h.tro").toFile();
		Programm.fxRun(() -> dm.exportPocketTopo(tro, liste.getSelectedCaves(), dm.getFilteredCaveData(), dm.getSetup(), dm.getRibbon(), dm.getFarben()));
		List<String> z = Files.readAllLines(tro.toPath());
		// Two blocks of seven lines, one per cave; the second block starts with the Version line
		// at index 7.
		assertEquals(14, z.size());
		assertEquals("Version 5.02", z.get(7));
		assertTrue(z.get(8).matches("Trou 2: Südloch,659\\.\\d{3},5487\\.\\d{3},450,UTM32"), z.get(8));
		// Index 5 is cave 1's second line: 10 m, an azimuth of 60 degrees plus declination (hence
		// the wildcard digit), -10 degrees, then the four side distances.
		assertTrue(z.get(5).matches("1\\.1        1\\.2                      10\\.00   6\\d\\.\\d\\d  -10\\.00   1\\.00   1\\.50   2\\.00   0\\.50 N I"), z.get(5));
	}

	@Test
	void jcrSchreibtLinienRelativZurErstenHöhle() throws Exception {
		DataModel dm = öffne(dir, true);
		File jcr = dir.resolve("h.jcr").toFile();
		Programm.fxRun(() -> dm.exportJavaCaveRender(jcr, liste.getSelectedCaves(), dm.getFilteredDrawData(), dm.getFilteredGrayData(), dm.getSetup(), dm.getRibbon(), dm.getFarben()));
		List<String> z = Files.readAllLines(jcr.toPath());
		assertTrue(z.contains("name \"Nordhöhle\""));
		// The suffix picks out the six survey lines from any other line records.
		List<String> linien = z.stream().filter(l -> l.startsWith("line ") && l.endsWith(" 1 0 \"\"")).toList();
		assertEquals(6, linien.size());
		String[] l = linien.get(0).split(" ");
		// Fields 1 to 3 are the start point, 4 to 6 the end point; the end height is -5 × sin 10°
		// ≈ -0.87 m.
		assertEquals(List.of("0.00", "0.00", "0.00", "-0.87"), List.of(l[1], l[2], l[3], l[6]));
		assertEquals(4.92, Math.hypot(Double.parseDouble(l[4]), Double.parseDouble(l[5])), 0.01);
		// zweite Höhle 0,01° nördlich: rund 1112 m weiter
		assertEquals(1112, Double.parseDouble(linien.get(3).split(" ")[2]), 1);
	}

	static String qr(File png) throws Exception {
		java.awt.image.BufferedImage bild = javax.imageio.ImageIO.read(png);
		// The pixels are read as ARGB ints, binarized and decoded, so the test checks the encoded
		// content rather than the image bytes.
		int[] px = bild.getRGB(0, 0, bild.getWidth(), bild.getHeight(), null, 0, bild.getWidth());
		var quelle = new com.google.zxing.RGBLuminanceSource(bild.getWidth(), bild.getHeight(), px);
		return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(quelle))).getText();
	}

	@Test
	void qrCodeEineHöhleUndMehrereInEinenOrdner() throws Exception {
		DataModel dm = öffne(dir, true);
		File png = dir.resolve("eine.png").toFile();
		Programm.fxRun(() -> dm.exportQRCode(liste.getSelectedCaves().get(0), png));
		assertEquals("1: Nordhöhle\nhttps://kataster.example/1", qr(png));
		// mehrere Höhlen: Dateinamen wie der Handler nach der Ordnerwahl
		Path ordner = Files.createDirectory(dir.resolve("qr"));
		Programm.fxRun(() -> {
			for (Höhle höhle : liste.getSelectedCaves()) {
				// Characters that file names cannot contain become underscores, and an empty
				// result falls back to QR, as in the handler.
				String fn = (höhle.getHöhle() + " " + höhle.getName() + " QR").replaceAll("[\\\\/:*?\"<>|]", "_").trim();
				dm.exportQRCode(höhle, new File(ordner.toFile(), (fn.isEmpty() ? "QR" : fn) + ".png"));
			}
		});
		assertEquals("2: Südloch\nhttps://kataster.example/2", qr(ordner.resolve("2 Südloch QR.png").toFile()));
		// One image per selected cave, so exactly two files.
		assertEquals(2, ordner.toFile().list().length);
	}

	@Test
	void höhlenlisteAlsTabelle() throws Exception {
		DataModel dm = öffne(dir, true);
		File txt = dir.resolve("h.txt").toFile();
		assertTrue(Programm.fx(() -> dm.exportHöhlen(txt, liste.getSelectedCaves())));
		List<String> z = Files.readAllLines(txt.toPath());
		// A header line plus one row for each of the two caves.
		assertEquals(3, z.size());
		// A limit of -1 keeps trailing empty fields, so the row has 13 columns even when its last
		// cells are empty.
		String[] zeile = z.get(2).split("\t", -1);
		assertEquals(13, z.get(0).split("\t").length);
		assertEquals(13, zeile.length);
		assertEquals("Südloch", zeile[1]);
		assertEquals("32U", zeile[6]);
		// 30.0 equals 5 + 10 + 15, the lengths of cave 2's lines; the decimal comma is changed to
		// a point before parsing.
		assertEquals(30.0, Double.parseDouble(zeile[9].replace(",", ".")), 1e-9);
	}

	@Test
	void vermesserlisteAlsTabelle() throws Exception {
		DataModel dm = öffne(dir, true);
		File txt = dir.resolve("v.txt").toFile();
		assertTrue(Programm.fx(() -> dm.exportVermesser(txt, dm.getSortedVermesser())));
		List<String> z = Files.readAllLines(txt.toPath());
		// Each surveyor row ends in a tab followed by an empty last column.
		assertEquals(List.of("1\tAnna Berg\t", "2\tBert Stein\t"), z.subList(z.size() - 2, z.size()));
	}

	@Test
	void datentabelleLiestSichÜberDenTabellenimportZurück() throws Exception {
		DataModel dm = öffne(dir, true);
		File txt = dir.resolve("t.txt").toFile();
		assertTrue(Programm.fx(() -> dm.exportTabelle(txt, dm.getFilteredCaveData())));
		DataModel neu = new DataModel();
		Programm.fxRun(() -> {
			neu.newFile();
			neu.importTabelle(txt, false);
		});
		assertEquals(2, neu.getCaveList().size());
		assertEquals(6, neu.getCaveData().size());
		// Index 4 is cave 2's second line, since cave 2's three lines follow cave 1's three.
		Linie l = neu.getCaveData().get(4);
		assertEquals("2", l.getHöhle());
		assertEquals("1", l.getRefPunkt());
		assertEquals(10.0, l.getLänge(), 1e-9);
		assertEquals(60.0, l.getAzimut(), 1e-9);
		assertEquals(-10.0, l.getNeigung(), 1e-9);
		assertEquals(1.5, l.getRechts(), 1e-9);
		assertEquals(2, l.getVermesser());
	}

	@Test
	void tabellenexporteLeereListeUndNichtSchreibbareDatei() throws Exception {
		DataModel dm = öffne(dir, true);
		File leer = dir.resolve("leer.txt").toFile();
		// An empty cave list returns false and creates no file.
		assertFalse(Programm.fx(() -> dm.exportHöhlen(leer, FXCollections.observableArrayList())));
		assertFalse(leer.exists());
		// ein Ordner als Ziel: Fehlermeldung, Rückgabe false
		File ordner = Files.createDirectory(dir.resolve("ordner.txt")).toFile();
		Programm.Antwort antwort = Programm.antworte(ButtonData.OK_DONE);
		assertFalse(Programm.fx(() -> dm.exportTabelle(ordner, dm.getFilteredCaveData())));
		assertTrue(antwort.text.contains(ordner.getPath()), antwort.text);
	}

}
