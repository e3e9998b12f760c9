/*
 * Loads template files of several formats (CSV, DXF, SVG, PNG) into the plan and checks the
 * imported points, colours and the template switches. Each load writes the file into the temporary
 * directory, sets it as the draft file of the current drawing and redraws the caves on the FX
 * thread, then copies the plan's sketch list. The expected paths show that each imported element
 * is stored relative to its own first point, with SVG y negated. öffne must run first because the
 * plan and ribbon come from it.
 */
package de.bratator.draw;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.bratator.Programm;
import de.bratator.bundles.Messages;
import de.bratator.controller.CaveListController;
import javafx.geometry.Point2D;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.paint.Color;

class VorlageLadenTest extends ZeichnenBasis {

	/** Wie handleVorlageLaden hinter der Dateiauswahl: Vorlage an der Zeichnung merken und neu zeichnen. */
	List<Element> vorlage(String name, String inhalt) throws Exception {
		File file = dir.resolve(name).toFile();
		Files.writeString(file.toPath(), inhalt);
		laden(file);
		List<Element> sketch = feld(plan, "sketch");
		// Copied on the FX thread, so the returned list is a snapshot that the next load does not
		// change.
		return Programm.fx(() -> new ArrayList<>(sketch));
	}

	void laden(File file) throws Exception {
		Zeichnung z = zeichnung();
		CaveListController cl = feld(plan, "cavelistController");
		// Setting the file and redrawing run as one FX task; once it has run, the sketch is
		// expected to hold the imported file.
		Programm.fxRun(() -> {
			z.setDraftFile(file.getPath());
			cl.drawCaves();
		});
	}

	static Point2D p(double x, double y) {
		return new Point2D(x, y);
	}

	@Test
	void vorlagenLadenAnzeigenSpiegeln() throws Exception {
		öffne();
		// After the header, the next line gives the count 3, so three points follow; the second
		// point, (3,4), has x 3.
		List<Element> s = vorlage("wolke.csv", "//X,Y\n3\n1,2\n3,4\n5,6\n");
		assertEquals(3, s.size());
		assertEquals(3.0, s.get(1).getX());

		// The polyline vertices (1000,2000) and (3000,4000) are expected as (0,0),(2,2), and the
		// line from (0,0) to (1000,500) as (0,0),(1,0.5). Each path is taken relative to its first
		// point and divided by 1000.
		s = vorlage("pt.dxf", "0\nSECTION\n2\nENTITIES\n0\nPOLYLINE\n8\nL\n62\n1\n0\nVERTEX\n10\n1000\n20\n2000\n0\nVERTEX\n10\n3000\n20\n4000\n0\nSEQEND\n"
				+ "0\nLINE\n62\n3\n10\n0\n20\n0\n11\n1000\n21\n500\n0\nEOF\n");
		assertEquals(2, s.size());
		assertEquals(Color.PINK, s.get(0).getColor());
		assertEquals(List.of(p(0, 0), p(2, 2)), s.get(0).getPath());
		assertEquals(List.of(p(0, 0), p(1, 0.5)), s.get(1).getPath());

		// Here the vertices (5,3),(7,4) become (0,0),(2,1), and the LEG line (2,3)-(5,7) becomes
		// (0,0),(3,4): relative coordinates without the division by 1000 seen above.
		s = vorlage("td.dxf", "999\nTopoDroid\n0\nPOLYLINE\n  8\nSKETCH\n0\nVERTEX\n  10\n5\n  20\n3\n0\nVERTEX\n  10\n7\n  20\n4\n0\nSEQEND\n"
				+ "0\nLINE\n  8\nLEG\n  10\n2\n  20\n3\n  11\n5\n  21\n7\n0\nEOF\n");
		assertEquals(2, s.size());
		assertEquals(List.of(p(0, 0), p(2, 1)), s.get(0).getPath());
		assertEquals(Color.PINK, s.get(1).getColor());
		assertEquals(List.of(p(0, 0), p(3, 4)), s.get(1).getPath());

		// The cubic path ends at (3,3) and is expected as (0,0),(3,-3); the line (1,2)-(4,6) is
		// expected as (0,0),(3,-4), so y is negated.
		s = vorlage("qave.svg", "<?xml version=\"1.0\"?>\n<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\">\n<svg>\n"
				+ "<path stroke=\"#ff0000\" d=\"M0,0 C1,1 2,2 3,3 Z\" />\n<line stroke=\"#0000ff\" x1=\"1\" y1=\"2\" x2=\"4\" y2=\"6\" />\n</svg>\n");
		assertEquals(2, s.size());
		assertEquals(List.of(p(0, 0), p(3, -3)), s.get(0).getPath());
		assertEquals(List.of(p(0, 0), p(3, -4)), s.get(1).getPath());

		// The points 0,0 100,-50 200,0 become (0,0),(2,1),(4,0), that is divided by 50 with y
		// negated; the data group's 0,0 50,100 likewise becomes (0,0),(1,-2).
		s = vorlage("sexy.svg", "<svg>\n<g id=\"sketch\">\n<polyline stroke=\"red\" points=\"0,0 100,-50 200,0\"/>\n</g>\n"
				+ "<g id=\"data\">\n<polyline points=\"0,0 50,100\"/>\n</g>\n</svg>\n");
		assertEquals(2, s.size());
		assertEquals(List.of(p(0, 0), p(2, 1), p(4, 0)), s.get(0).getPath());
		assertEquals(List.of(p(0, 0), p(1, -2)), s.get(1).getPath());

		// Symbole mit Kindern in der Zeile des Symbols; ein Pfad ohne Anfangsbefehl hält den Import nicht an
		s = vorlage("symbol.svg", "<svg>\n<g id=\"sketch\">\n<symbol id=\"s\" viewBox=\"0 0 40 40\"><path d=\"M0,0 L40,40\"/></symbol>\n"
				+ "<symbol id=\"t\" viewBox=\"0 0 40 40\"><path d=\"1 2 L 3\"/></symbol>\n<use href=\"#s\" x=\"0\" y=\"0\"/>\n</g>\n</svg>\n");
		assertEquals(1, s.size());
		assertEquals(List.of(p(0, 0), p(0.8, -0.8)), s.get(0).getPath());

		// Bitmap
		File png = dir.resolve("skizze.png").toFile();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		laden(png);
		assertNotNull(feld(plan, "draftImage"));

		// Anzeigen aus, Spiegeln (schaltet Anpassen und Anzeigen wieder ein)
		Zeichnung z = zeichnung();
		Programm.fxRun(() -> ribbon.vorlageAnzeigen());
		assertTrue(z.isDraftDisplay());
		Programm.fxRun(() -> ribbon.vorlageAnzeigen());
		assertTrue(!z.isDraftDisplay());
		Programm.fxRun(() -> ribbon.vorlageSpiegeln());
		assertTrue(z.isDraftMirror());
		assertTrue(z.isDraftDisplay());
		assertEquals(DrawModus.VORLAGE, plan.getModus());
		// Anpassen: Ziehen verschiebt die Vorlage nach rechts und oben
		double x0 = z.getDraftX(), y0 = z.getDraftY();
		// The drag goes 50 right and 20 up on screen (y from 300 to 280), yet both draft
		// coordinates grow, so the draft's y axis points upward.
		maus(javafx.scene.input.MouseButton.PRIMARY, 300, 300, 350, 280);
		assertTrue(z.getDraftX() > x0 && z.getDraftY() > y0);

		// Kopfzeile fehlt: Fehlermeldung, keine Punkte
		Programm.Antwort a = Programm.antworte(ButtonData.OK_DONE);
		s = vorlage("falsch.csv", "1,2\n3,4\n");
		assertTrue(a.text.startsWith(Messages.getString("Plan2DController.KeinCSV")));
		assertEquals(0, s.size());
	}
}
