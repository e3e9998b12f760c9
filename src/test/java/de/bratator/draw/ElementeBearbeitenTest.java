package de.bratator.draw;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import de.bratator.Programm;
import de.bratator.controller.ElementController;
import javafx.geometry.Point2D;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;

class ElementeBearbeitenTest extends ZeichnenBasis {

	static void warte(Callable<Boolean> bis) throws Exception {
		for (int i = 0; i < 100 && !Programm.fx(bis); i++)
			Thread.sleep(50);
		assertTrue(Programm.fx(bis));
	}

	void wähle(double x, double y) throws Exception {
		Programm.handler(ribbon, "handleDrawSelect");
		Programm.fxRun(() -> { });
		maus(MouseButton.PRIMARY, x, y);
	}

	@Test
	void auswählenÄndernKopierenRückgängig() throws Exception {
		öffne();
		ToggleButton gerade = feld(ribbon, "toggleDrawStraight");
		Programm.fxRun(gerade::fire);
		Programm.fxRun(() -> { });
		maus(MouseButton.PRIMARY, 200, 200, 300, 260);
		maus(MouseButton.PRIMARY, 200, 400, 300, 470);
		Zeichnung z = zeichnung();
		assertEquals(2, z.getElements().size());
		Element a = z.getElements().get(0), b = z.getElements().get(1);

		// Auswählen durch Klick auf den Bezugspunkt; das Elemente-Feld zeigt die Zahlen
		wähle(200, 200);
		warte(() -> a.isSelected() && !b.isSelected());
		ElementController ec = feld(plan, "elementController");
		TextField x = feld(ec, "x"), dx = feld(ec, "dx");
		warte(() -> x.getText().equals(new java.text.DecimalFormat("0.00").format(a.getX())));
		Programm.fxRun(() -> { x.requestFocus(); x.setText("5,5"); dx.requestFocus(); });
		assertEquals(5.5, a.getX(), 1e-9);
		Programm.fxRun(() -> { dx.setText("abc"); x.requestFocus(); });
		assertEquals(0, a.getPath().get(1).getX(), 1e-9);

		// Farbe und Umkehren
		ColorPicker farbe = feld(ribbon, "colorPicker");
		Programm.fxRun(() -> farbe.setValue(Color.RED));
		Programm.handler(ribbon, "handleDrawColor");
		assertEquals(Color.RED, a.getColor());
		Programm.handler(ribbon, "handleUndo");
		assertTrue(!Color.RED.equals(a.getColor()));
		Programm.handler(ribbon, "handleRedo");
		assertEquals(Color.RED, a.getColor());
		Programm.fxRun(() -> a.setSelected(true));

		// Kopieren, Einfügen, Rückgängig, Wiederholen, Ausschneiden
		Programm.handler(ribbon, "handleDrawCopy");
		Programm.handler(ribbon, "handleDrawPaste");
		Programm.fxRun(() -> { });
		assertEquals(3, z.getElements().size());
		Programm.handler(ribbon, "handleUndo");
		assertEquals(2, z.getElements().size());
		Programm.handler(ribbon, "handleRedo");
		assertEquals(3, z.getElements().size());
		Programm.fxRun(() -> z.getElements().get(2).setSelected(true));
		Programm.handler(ribbon, "handleDrawCut");
		assertEquals(2, z.getElements().size());

		// Nach hinten, umkehren
		Programm.fxRun(() -> { z.deselectAll(); a.setSelected(true); });
		Programm.handler(ribbon, "handleDrawBack");
		assertTrue(a.getOrder() < b.getOrder());
		ToggleButton linie = feld(ribbon, "toggleDrawLineCont");
		Programm.fxRun(() -> { z.deselectAll(); linie.fire(); });
		Programm.fxRun(() -> { });
		maus(MouseButton.PRIMARY, 500, 300, 520, 320, 540, 310, 560, 340, 580, 300, 600, 330);
		Element c = z.getElements().get(2);
		warte(() -> c.getScale() != 0);
		double maßstab = c.getScale();
		Programm.fxRun(() -> { z.deselectAll(); c.setSelected(true); });
		Programm.handler(ribbon, "handleDrawInvert");
		assertEquals(-maßstab, c.getScale(), 1e-9);
	}
}
