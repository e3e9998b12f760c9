package de.bratator.draw;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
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

	/** Rechtsklick bei (x,y) auf die Planfläche und den Eintrag des Kontextmenüs mit diesem Text wählen. */
	void menü(double x, double y, String schlüssel) throws Exception {
		maus(MouseButton.SECONDARY, x, y);
		javafx.scene.control.ContextMenu menü = feld(plan, "contextMenuDraw");
		String text = de.bratator.bundles.Messages.getString(schlüssel);
		Programm.fxRun(() -> {
			java.util.List<javafx.scene.control.MenuItem> alle = new java.util.ArrayList<>(menü.getItems());
			for (int i = 0; i < alle.size(); i++)
				if (alle.get(i) instanceof javafx.scene.control.Menu m)
					alle.addAll(m.getItems());
			alle.stream().filter(m -> text.equals(m.getText())).findFirst().orElseThrow().fire();
			menü.hide();
		});
		Programm.fxRun(() -> { });
	}

	static Point2D ende(Element e) {
		return e.getPoint().add(e.getPath().get(e.getPath().size() - 1));
	}

	@Test
	void abschneidenVerbindenSpiegelnLöschen() throws Exception {
		öffne();
		Zeichnung z = zeichnung();
		ToggleButton linie = feld(ribbon, "toggleDrawLineCont");
		Programm.fxRun(linie::fire);
		Programm.fxRun(() -> { });
		maus(MouseButton.PRIMARY, 200, 300, 240, 310, 280, 290, 320, 310, 360, 290, 400, 300);
		assertEquals(1, z.getElements().size());
		Element a = z.getElements().get(0);
		Point2D anfang = a.getPoint(), schluss = ende(a);

		// Trennen in der Mitte: zwei Stücke, das zweite beginnt am Ende des ersten
		wähle(200, 300);
		warte(() -> a.isSelected());
		menü(300, 300, "Plan2DController.Trennen");
		assertEquals(2, z.getElements().size());
		Element s1 = z.getElements().get(0), s2 = z.getElements().get(1);
		assertEquals(anfang, s1.getPoint());
		assertEquals(0, ende(s1).distance(s2.getPoint()), 1e-6);
		assertEquals(0, ende(s2).distance(schluss), 1e-6);
		assertEquals(Programm.fx(() -> plan.getStartKoor()).getX(), s2.getX(), 1);

		// Verbinden der beiden Stücke gibt wieder eine Linie vom Anfang zum Ende
		Programm.fxRun(() -> { s1.setSelected(true); s2.setSelected(true); });
		menü(300, 300, "Plan2DController.Verbinden");
		assertEquals(1, z.getElements().size());
		Element v = z.getElements().get(0);
		assertEquals(0, v.getPoint().distance(anfang), 1e-6);
		assertEquals(0, ende(v).distance(schluss), 1e-6);

		// Kurz abschneiden bei einem Viertel: das längere Stück bleibt; Lang: das kürzere
		menü(250, 300, "Plan2DController.Kurz");
		assertEquals(1, z.getElements().size());
		Element k = z.getElements().get(0);
		assertEquals(0, ende(k).distance(schluss), 1e-6);
		assertTrue(k.getX() > anfang.getX());
		Programm.fxRun(() -> k.setSelected(true));
		menü(370, 300, "Plan2DController.Lang");
		Element l = z.getElements().get(0);
		assertEquals(0, ende(l).distance(schluss), 1e-6);
		assertTrue(l.getX() > k.getX());

		// Punkt löschen: ein Punkt weniger, Anfang und Ende bleiben
		// Rückgängig nimmt beide Schnitte zurück
		Programm.handler(ribbon, "handleUndo");
		Programm.handler(ribbon, "handleUndo");
		assertEquals(List.of(v), z.getElements());
		Programm.fxRun(() -> v.setSelected(true));
		int punkte = v.getPath().size();
		menü(280, 290, "Plan2DController.PunktLöschen");
		Element d = z.getElements().get(0);
		assertEquals(punkte - 1, d.getPath().size());
		assertEquals(0, ende(d).distance(schluss), 1e-6);

		// Spiegeln an der senkrechten Linie durch den Mausort
		menü(330, 300, "Plan2DController.Spiegeln");
		double mx = Programm.fx(() -> plan.getStartKoor().getX());
		Element m = z.getElements().get(0);
		assertEquals(2 * mx - d.getX(), m.getX(), 1e-9);
		assertEquals(-d.getPath().get(1).getX(), m.getPath().get(1).getX(), 1e-9);

		// Zwei gewählt: Abschneiden schaltet nur auf Auswählen, Löschen (Entf) entfernt beide
		Programm.fxRun(() -> { z.deselectAll(); linie.fire(); });
		Programm.fxRun(() -> { });
		maus(MouseButton.PRIMARY, 200, 500, 240, 510, 280, 490, 320, 510);
		Programm.fxRun(() -> z.getElements().forEach(e -> e.setSelected(true)));
		menü(240, 510, "Plan2DController.Trennen");
		assertEquals(2, z.getElements().size());
		assertEquals(DrawModus.SELECT, plan.getModus());
		Programm.fxRun(() -> z.getElements().forEach(e -> e.setSelected(true)));
		Programm.handler(ribbon, "handleDrawDelete");
		Programm.fxRun(() -> { });
		assertEquals(0, z.getElements().size());
		// Ohne Auswahl wird der Löschmodus scharf; ein Klick auf ein Element löscht es
		Programm.fxRun(() -> { linie.fire(); });
		Programm.fxRun(() -> { });
		maus(MouseButton.PRIMARY, 200, 500, 240, 510, 280, 490, 320, 510);
		Programm.handler(ribbon, "handleDrawDelete");
		Programm.fxRun(() -> { });
		assertEquals(DrawModus.DELETE, plan.getModus());
		maus(MouseButton.PRIMARY, 230, 505);
		warte(() -> z.getElements().isEmpty());
	}
}
