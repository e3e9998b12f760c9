/*
 * Exercises the ribbon's drawing tools by firing their toggle buttons and replaying mouse gestures
 * on the plan, then checks the type of the element each gesture adds. zeichne records the element
 * count before drawing and returns the first added element, so each call depends on the tool
 * chosen just before it. The second test covers symbols, patterns, polylines, the outline mode and
 * a bitmap element whose image ends up in the drawing's cache.
 */
package de.bratator.draw;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.bratator.Programm;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;

class ZeichnenWerkzeugeTest extends ZeichnenBasis {

	/** Klickt einen Werkzeug-Schalter des Ribbons. */
	void werkzeug(String name) throws Exception {
		ToggleButton t = feld(ribbon, name);
		Programm.fxRun(t::fire);
		// An empty FX task after the click, so the test continues only after the FX work queued
		// before it.
		Programm.fxRun(() -> { });
	}

	DrawTypes zeichne(String toggle, double... xy) throws Exception {
		werkzeug(toggle);
		Zeichnung z = zeichnung();
		int n = z.getElements().size();
		maus(MouseButton.PRIMARY, xy);
		// The toggle name serves as the failure message, naming the tool that drew nothing.
		assertTrue(z.getElements().size() > n, toggle);
		// Index n is the first element added by this gesture.
		return z.getElements().get(n).getType();
	}

	@Test
	void werkzeugeZeichnen() throws Exception {
		öffne();
		// Picks line width 3 first; the continuous and dashed lines that follow are therefore
		// expected as LINE_3 and DASH_3.
		werkzeug("toggleDrawLine3");
		assertEquals(DrawTypes.LINE_3, zeichne("toggleDrawLineCont", 300, 300, 320, 310, 340, 330, 360, 320, 380, 300, 400, 310));
		assertEquals(DrawTypes.DASH_3, zeichne("toggleDrawDash", 300, 200, 330, 220, 360, 210, 390, 230, 420, 200, 450, 220));
		assertEquals(DrawTypes.WATER_1, zeichne("toggleDrawWater1", 300, 400, 330, 420, 360, 410, 390, 430, 420, 400, 450, 420));
		assertEquals(DrawTypes.STRAIGHT, zeichne("toggleDrawStraight", 200, 200, 260, 260));
		assertEquals(DrawTypes.SURVEY, zeichne("toggleDrawSurvey", 200, 300, 260, 330));
		assertEquals(DrawTypes.POINT, zeichne("toggleDrawPoint", 500, 500));
		assertEquals(DrawTypes.NORTH, zeichne("toggleDrawNorth", 550, 500));
		assertEquals(DrawTypes.SCALE_H, zeichne("toggleDrawScaleH", 600, 500));
		assertEquals(DrawTypes.ROCK, zeichne("toggleDrawRock", 650, 500));
		assertEquals(DrawTypes.FRAME, zeichne("toggleDrawFrame", 100, 100, 200, 180));
		assertEquals(DrawTypes.CIRCLE, zeichne("toggleDrawCircle", 400, 100, 440, 140));
		assertEquals(DrawTypes.CURVE, zeichne("toggleDrawCurve", 500, 100, 520, 120, 540, 110, 560, 140, 580, 100, 600, 130));
		// The header tool is expected to add a FRAME element as well.
		assertEquals(DrawTypes.FRAME, zeichne("toggleDrawHeader", 100, 600, 300, 700));
		// Polygon: drei Züge, dann ein Klick ohne Bewegung schließt es
		werkzeug("toggleDrawPoly");
		Zeichnung z = zeichnung();
		int n = z.getElements().size();
		maus(MouseButton.PRIMARY, 700, 300, 760, 300);
		maus(MouseButton.PRIMARY, 760, 300, 760, 360);
		// This gesture presses and releases at the same point, which closes the polygon; the three
		// gestures together add one element.
		maus(MouseButton.PRIMARY, 760, 360, 760, 360);
		assertEquals(n + 1, z.getElements().size());
		assertEquals(DrawTypes.POLY, z.getElements().get(n).getType());

		// Text: leer wird verworfen, mit Inhalt angelegt
		javafx.scene.control.TextInputControl feld = feld(plan, "textField");
		javafx.scene.Node pane = feld(plan, "plan2D");
		werkzeug("toggleDrawText1");
		n = z.getElements().size();
		// The click opens the text field, and moving the focus back to the pane commits it; with
		// no text, nothing is added.
		maus(MouseButton.PRIMARY, 450, 450);
		Programm.fxRun(pane::requestFocus);
		assertEquals(n, z.getElements().size());
		maus(MouseButton.PRIMARY, 450, 450);
		Programm.fxRun(() -> feld.setText("Halle"));
		Programm.fxRun(pane::requestFocus);
		assertEquals(n + 1, z.getElements().size());
		assertEquals(DrawTypes.TEXT_A, z.getElements().get(n).getType());
		assertEquals("Halle", z.getElements().get(n).getText());

		// Flutfüllung im gezeichneten Rahmen
		Thread.sleep(500);
		werkzeug("toggleDrawFloodFill");
		n = z.getElements().size();
		// (150,140) lies inside the frame drawn earlier from (100,100) to (200,180).
		maus(MouseButton.PRIMARY, 150, 140);
		assertEquals(n + 1, z.getElements().size());
		assertEquals(DrawTypes.FLOOD, z.getElements().get(n).getType());
	}

	@Test
	void symboleMusterPolylinieUmrandungBitmap() throws Exception {
		öffne();
		Zeichnung z = zeichnung();
		javafx.scene.control.ComboBox<de.bratator.model.Symbol> symbole = feld(ribbon, "comboboxSymbol");
		// Die eingebauten Symbole einer neuen Datei stehen in der Liste, wenn sie aufklappt
		Programm.handler(ribbon, "handleSymbole_Showing");
		assertTrue(symbole.getItems().size() >= 3);
		var s = symbole.getItems().get(1);
		Programm.fxRun(() -> symbole.setValue(s));
		Programm.fxRun(() -> { });
		int n = z.getElements().size();
		// A single click with a symbol selected places it; the element keeps the symbol's name as
		// its text and the symbol's colour.
		maus(MouseButton.PRIMARY, 300, 300);
		Element e = z.getElements().get(n);
		assertEquals(DrawTypes.SYMBOL, e.getType());
		assertEquals(s.getName(), e.getText());
		assertEquals(s.getColor(), e.getColor());

		// Muster: die Liste zeigt nur Mustersymbole; ein umfahrener Bereich wird ein Muster
		werkzeug("toggleMuster");
		Programm.handler(ribbon, "handleSymbole_Showing");
		assertTrue(symbole.getItems().stream().allMatch(x -> x.isPattern()));
		var m = symbole.getItems().get(0);
		Programm.fxRun(() -> symbole.setValue(m));
		Programm.fxRun(() -> { });
		// The five points run round a 100 × 100 square and end near the start, enclosing the area.
		// The pattern becomes element n+1, right after the symbol.
		maus(MouseButton.PRIMARY, 400, 200, 500, 200, 500, 300, 400, 300, 410, 210);
		Element muster = z.getElements().get(n + 1);
		assertEquals(DrawTypes.PATTERN, muster.getType());
		assertEquals(m.getName(), muster.getText());
		// Fired again to switch pattern mode off before the next tool.
		werkzeug("toggleMuster");

		// Polylinie: gerade Abschnitte
		werkzeug("togglePolyline");
		zeichne("toggleDrawLineCont", 200, 500, 240, 520, 280, 480, 320, 520, 360, 500);
		Element linie = z.getElements().get(z.getElements().size() - 1);
		assertTrue(linie.isPolyline());
		// With the polyline switch on, the new line has curve 0, i.e. straight segments.
		assertEquals(0, linie.getCurve(), 0);
		werkzeug("togglePolyline");

		// Umrandung schaltet die Flutfüllung ein und filtert auf Randlinien
		werkzeug("toggleDrawUmrandung");
		assertTrue(z.isFilter());
		assertTrue(((ToggleButton) feld(ribbon, "toggleDrawFloodFill")).isSelected());
		// Choosing another tool clears the outline filter.
		werkzeug("toggleDrawStraight");
		assertTrue(!z.isFilter());

		// Bitmap hinter der Dateiauswahl: das Bild wird geladen und gezeichnet
		java.io.File png = dir.resolve("bild.png").toFile();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		// The frame is 2 × 1 units, the same 2:1 shape as the 8 × 4 image; its last point lies
		// 0.01 off the start.
		java.util.ArrayList<javafx.geometry.Point2D> rahmen = new java.util.ArrayList<>(java.util.List.of(new javafx.geometry.Point2D(0, 0),
				new javafx.geometry.Point2D(2, 0), new javafx.geometry.Point2D(2, -1), new javafx.geometry.Point2D(0, -1), new javafx.geometry.Point2D(0, 0.01)));
		Programm.fxRun(() -> {
			z.add(new Element(0, 0, DrawTypes.BITMAP, z.getOrder(true), javafx.scene.paint.Color.TRANSPARENT,
					javafx.scene.paint.Color.TRANSPARENT, png.getPath(), rahmen, 0.0));
			plan.draw();
		});
		// Waits until the drawing's cache has the file before reading the width of the cached
		// image.
		ElementeBearbeitenTest.warte(() -> z.getCacheImageFile(png.getPath()) != null);
		assertEquals(8, z.getCacheImage(png.getPath()).getWidth(), 0);
	}
}
