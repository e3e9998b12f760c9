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
		Programm.fxRun(() -> { });
	}

	DrawTypes zeichne(String toggle, double... xy) throws Exception {
		werkzeug(toggle);
		Zeichnung z = zeichnung();
		int n = z.getElements().size();
		maus(MouseButton.PRIMARY, xy);
		assertTrue(z.getElements().size() > n, toggle);
		return z.getElements().get(n).getType();
	}

	@Test
	void werkzeugeZeichnen() throws Exception {
		öffne();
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
		assertEquals(DrawTypes.FRAME, zeichne("toggleDrawHeader", 100, 600, 300, 700));
		// Polygon: drei Züge, dann ein Klick ohne Bewegung schließt es
		werkzeug("toggleDrawPoly");
		Zeichnung z = zeichnung();
		int n = z.getElements().size();
		maus(MouseButton.PRIMARY, 700, 300, 760, 300);
		maus(MouseButton.PRIMARY, 760, 300, 760, 360);
		maus(MouseButton.PRIMARY, 760, 360, 760, 360);
		assertEquals(n + 1, z.getElements().size());
		assertEquals(DrawTypes.POLY, z.getElements().get(n).getType());

		// Text: leer wird verworfen, mit Inhalt angelegt
		javafx.scene.control.TextInputControl feld = feld(plan, "textField");
		javafx.scene.Node pane = feld(plan, "plan2D");
		werkzeug("toggleDrawText1");
		n = z.getElements().size();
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
		maus(MouseButton.PRIMARY, 150, 140);
		assertEquals(n + 1, z.getElements().size());
		assertEquals(DrawTypes.FLOOD, z.getElements().get(n).getType());
	}
}
