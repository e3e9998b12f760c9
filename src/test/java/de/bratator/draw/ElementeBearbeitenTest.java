/*
 * Tests of editing drawn elements: selecting, number fields, colour, undo and redo, copy, cut,
 * order, inversion, splitting, joining, trimming, point deletion, mirroring, deleting, alignment,
 * colour templates and text style. Each test opens a plan with öffne, switches on a ribbon drawing
 * tool, draws with maus strokes given as screen coordinates, and then checks the element list of
 * zeichnung(). ZeichnenBasis supplies the app, ribbon and plan fields used throughout. warte polls
 * for results that appear later, menü and eintrag pick context menu entries by their localised
 * text, and ende gives an element's absolute end point.
 */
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
		// Polls up to 100 times with 50 ms pauses (5 s); the final assert makes a timeout fail
		// with an assertion.
		for (int i = 0; i < 100 && !Programm.fx(bis); i++)
			Thread.sleep(50);
		assertTrue(Programm.fx(bis));
	}

	void wähle(double x, double y) throws Exception {
		// Switches to select mode, runs an empty block before the click, then clicks at (x, y).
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
		// Two straight lines drawn with the straight tool, each from its first to its second
		// point.
		maus(MouseButton.PRIMARY, 200, 200, 300, 260);
		maus(MouseButton.PRIMARY, 200, 400, 300, 470);
		Zeichnung z = zeichnung();
		assertEquals(2, z.getElements().size());
		Element a = z.getElements().get(0), b = z.getElements().get(1);

		// Auswählen durch Klick auf den Bezugspunkt; das Elemente-Feld zeigt die Zahlen
		wähle(200, 200);
		// Clicking a's reference point selects a alone.
		warte(() -> a.isSelected() && !b.isSelected());
		ElementController ec = feld(plan, "elementController");
		TextField x = feld(ec, "x"), dx = feld(ec, "dx");
		// The x field shows a's x with two decimals.
		warte(() -> x.getText().equals(new java.text.DecimalFormat("0.00").format(a.getX())));
		// "5,5" is committed by moving the focus to dx, which sets a's x to 5.5.
		Programm.fxRun(() -> { x.requestFocus(); x.setText("5,5"); dx.requestFocus(); });
		assertEquals(5.5, a.getX(), 1e-9);
		// The text "abc" in dx is not taken, so a's second path point keeps x offset 0.
		Programm.fxRun(() -> { dx.setText("abc"); x.requestFocus(); });
		assertEquals(0, a.getPath().get(1).getX(), 1e-9);

		// Farbe und Umkehren
		ColorPicker farbe = feld(ribbon, "colorPicker");
		Programm.fxRun(() -> farbe.setValue(Color.RED));
		// The picker colour goes to the selected element; undo takes it back and redo applies it
		// again.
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
		// With a alone selected, "back" gives a a lower order than b.
		Programm.handler(ribbon, "handleDrawBack");
		assertTrue(a.getOrder() < b.getOrder());
		ToggleButton linie = feld(ribbon, "toggleDrawLineCont");
		Programm.fxRun(() -> { z.deselectAll(); linie.fire(); });
		Programm.fxRun(() -> { });
		// A freehand line through six points.
		maus(MouseButton.PRIMARY, 500, 300, 520, 320, 540, 310, 560, 340, 580, 300, 600, 330);
		Element c = z.getElements().get(2);
		// Waits until the line has a scale, then inverting negates it, e.g. 2.0 becomes -2.0.
		warte(() -> c.getScale() != 0);
		double maßstab = c.getScale();
		Programm.fxRun(() -> { z.deselectAll(); c.setSelected(true); });
		Programm.handler(ribbon, "handleDrawInvert");
		assertEquals(-maßstab, c.getScale(), 1e-9);
	}

	/** Rechtsklick bei (x,y) auf die Planfläche und den Eintrag des Kontextmenüs mit diesem Text wählen. */
	void menü(double x, double y, String schlüssel) throws Exception {
		maus(MouseButton.SECONDARY, x, y);
		// Submenu items are added to the end of alle while the loop runs, and alle.size() is read
		// on each pass, so entries of nested menus are searched too.
		javafx.scene.control.ContextMenu menü = feld(plan, "contextMenuDraw");
		String text = de.bratator.bundles.Messages.getString(schlüssel);
		Programm.fxRun(() -> {
			java.util.List<javafx.scene.control.MenuItem> alle = new java.util.ArrayList<>(menü.getItems());
			for (int i = 0; i < alle.size(); i++)
				if (alle.get(i) instanceof javafx.scene.control.Menu m)
					alle.addAll(m.getItems());
			// The first entry whose text equals the localised text is fired, and orElseThrow fails
			// the test when there is none.
			alle.stream().filter(m -> text.equals(m.getText())).findFirst().orElseThrow().fire();
			menü.hide();
		});
		Programm.fxRun(() -> { });
	}

	static Point2D ende(Element e) {
		// Path points are offsets from getPoint, so the end is the point plus the last offset.
		return e.getPoint().add(e.getPath().get(e.getPath().size() - 1));
	}

	@Test
	void abschneidenVerbindenSpiegelnLöschen() throws Exception {
		öffne();
		Zeichnung z = zeichnung();
		ToggleButton linie = feld(ribbon, "toggleDrawLineCont");
		Programm.fxRun(linie::fire);
		Programm.fxRun(() -> { });
		// A wavy line from x 200 to x 400 around y 300.
		maus(MouseButton.PRIMARY, 200, 300, 240, 310, 280, 290, 320, 310, 360, 290, 400, 300);
		assertEquals(1, z.getElements().size());
		Element a = z.getElements().get(0);
		Point2D anfang = a.getPoint(), schluss = ende(a);

		// Trennen in der Mitte: zwei Stücke, das zweite beginnt am Ende des ersten
		wähle(200, 300);
		warte(() -> a.isSelected());
		// Splitting at x 300, the middle of the line.
		menü(300, 300, "Plan2DController.Trennen");
		assertEquals(2, z.getElements().size());
		Element s1 = z.getElements().get(0), s2 = z.getElements().get(1);
		assertEquals(anfang, s1.getPoint());
		assertEquals(0, ende(s1).distance(s2.getPoint()), 1e-6);
		assertEquals(0, ende(s2).distance(schluss), 1e-6);
		// The second piece starts within 1 of the point the plan took as the mouse position.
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
		// Cutting at 370 moves the start further right, since the end is still kept.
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
		// (280, 290) is near the third point of the line.
		menü(280, 290, "Plan2DController.PunktLöschen");
		Element d = z.getElements().get(0);
		assertEquals(punkte - 1, d.getPath().size());
		assertEquals(0, ende(d).distance(schluss), 1e-6);

		// Spiegeln an der senkrechten Linie durch den Mausort
		menü(330, 300, "Plan2DController.Spiegeln");
		double mx = Programm.fx(() -> plan.getStartKoor().getX());
		Element m = z.getElements().get(0);
		// Mirroring about the vertical through mx maps x to 2·mx − x, e.g. mx 330 and x 200 give
		// 460; the path's x offsets change sign.
		assertEquals(2 * mx - d.getX(), m.getX(), 1e-9);
		assertEquals(-d.getPath().get(1).getX(), m.getPath().get(1).getX(), 1e-9);

		// Zwei gewählt: Abschneiden schaltet nur auf Auswählen, Löschen (Entf) entfernt beide
		Programm.fxRun(() -> { z.deselectAll(); linie.fire(); });
		Programm.fxRun(() -> { });
		maus(MouseButton.PRIMARY, 200, 500, 240, 510, 280, 490, 320, 510);
		Programm.fxRun(() -> z.getElements().forEach(e -> e.setSelected(true)));
		// With two elements selected, Trennen does not split; the count stays at two and the plan
		// switches to SELECT mode.
		menü(240, 510, "Plan2DController.Trennen");
		assertEquals(2, z.getElements().size());
		assertEquals(DrawModus.SELECT, plan.getModus());
		Programm.fxRun(() -> z.getElements().forEach(e -> e.setSelected(true)));
		// With both selected, delete removes both.
		Programm.handler(ribbon, "handleDrawDelete");
		Programm.fxRun(() -> { });
		assertEquals(0, z.getElements().size());
		// Ohne Auswahl wird der Löschmodus scharf; ein Klick auf ein Element löscht es
		Programm.fxRun(() -> { linie.fire(); });
		Programm.fxRun(() -> { });
		maus(MouseButton.PRIMARY, 200, 500, 240, 510, 280, 490, 320, 510);
		// With nothing selected, delete only switches to DELETE mode; the click at (230, 505) on
		// the line then removes it.
		Programm.handler(ribbon, "handleDrawDelete");
		Programm.fxRun(() -> { });
		assertEquals(DrawModus.DELETE, plan.getModus());
		maus(MouseButton.PRIMARY, 230, 505);
		warte(() -> z.getElements().isEmpty());
	}

	@Test
	void trennenEinerPolylinieLässtBeideStückeGerade() throws Exception {
		öffne();
		Zeichnung z = zeichnung();
		// The polyline toggle is on while drawing and off afterwards, yet the drawn element stays
		// a polyline.
		Programm.fxRun(((ToggleButton) feld(ribbon, "togglePolyline"))::fire);
		Programm.fxRun(((ToggleButton) feld(ribbon, "toggleDrawLineCont"))::fire);
		Programm.fxRun(() -> { });
		maus(MouseButton.PRIMARY, 200, 300, 240, 320, 280, 280, 320, 320, 360, 280, 400, 300);
		Programm.fxRun(z::deselectAll);
		Programm.fxRun(((ToggleButton) feld(ribbon, "togglePolyline"))::fire);
		assertTrue(z.getElements().get(0).isPolyline());
		wähle(200, 300);
		warte(() -> z.getElements().get(0).isSelected());
		menü(300, 300, "Plan2DController.Trennen");
		assertEquals(2, z.getElements().size());
		// Each piece's Bezier must equal what a new Bezier computes from that piece's own path
		// with argument 0.
		for (Element e : z.getElements())
			assertEquals(new Bezier().interpolate(e.getPath(), 0), e.getBezier());
	}

	@Test
	void ausrichtenFarbvorlagenSchrift() throws Exception {
		öffne();
		Zeichnung z = zeichnung();
		ToggleButton punkt = feld(ribbon, "toggleDrawPoint");
		Programm.fxRun(punkt::fire);
		Programm.fxRun(() -> { });
		maus(MouseButton.PRIMARY, 300, 300);
		maus(MouseButton.PRIMARY, 320, 450);
		Element p1 = z.getElements().get(0), p2 = z.getElements().get(1);
		// Ausrichten: senkrechte Spanne, beide auf das kleinste x; ohne Auswahl ändert sich nichts
		Programm.fxRun(() -> z.deselectAll());
		// Without a selection alignment changes nothing, so p1 stays left of p2.
		Programm.handler(ribbon, "handleDrawAlign");
		assertTrue(p1.getX() < p2.getX());
		Programm.fxRun(() -> { p1.setSelected(true); p2.setSelected(true); });
		// Both points take the same x, and p1, clicked higher on the screen, has the larger y in
		// the model; undo restores the old x values.
		Programm.handler(ribbon, "handleDrawAlign");
		assertEquals(p1.getX(), p2.getX(), 1e-9);
		assertTrue(p1.getY() > p2.getY());
		Programm.handler(ribbon, "handleUndo");
		assertTrue(p1.getX() < p2.getX());

		// Farbvorlagen über das Kontextmenü der Auswahlliste
		javafx.scene.control.ComboBox<de.bratator.model.ColorTemplate> vorlagen = feld(ribbon, "comboboxColorTemplate");
		TextField name = feld(ribbon, "fieldColorTemplate");
		ColorPicker farbe = feld(ribbon, "colorPicker");
		// The sorted template list is read live, so namen always shows its current order.
		var liste = app.getDataModel().getSortedColorTemplates();
		Callable<List<String>> namen = () -> liste.stream().map(c -> c.getName()).toList();
		Programm.fxRun(() -> vorlagen.getSelectionModel().select(0));
		for (String n : List.of("Rot", "Blau")) {
			Programm.fxRun(() -> farbe.setValue(Color.RED));
			// "Neu" from the combo box's context menu shows the name field, and umbenennen commits
			// the name with Enter.
			eintrag(vorlagen, "RibbonController.Neu");
			assertTrue(Programm.fx(name::isVisible));
			umbenennen(name, n);
		}
		assertEquals(List.of("Default", "Rot", "Blau"), Programm.fx(namen));
		Programm.fxRun(() -> { farbe.setValue(Color.BLUE); vorlagen.getSelectionModel().select(liste.get(2)); });
		// "Speichern" stores the picker colour, blue, into the selected template Blau.
		eintrag(vorlagen, "RibbonController.Speichern");
		assertEquals(Color.BLUE, liste.get(2).getColor());
		Programm.fxRun(() -> vorlagen.getSelectionModel().select(liste.get(1)));
		// "Hoch" moves Rot in front of Default, and the picker takes Rot's colour, red.
		eintrag(vorlagen, "RibbonController.Hoch");
		assertEquals(List.of("Rot", "Default", "Blau"), Programm.fx(namen));
		assertEquals(Color.RED, farbe.getValue());
		// Löschen der letzten behält die verschobene Reihenfolge
		Programm.fxRun(() -> vorlagen.getSelectionModel().select(liste.get(2)));
		eintrag(vorlagen, "RibbonController.L\u00F6schen");
		assertEquals(List.of("Rot", "Default"), Programm.fx(namen));
		// After deleting the last template, Default is the selected one.
		assertEquals("Default", vorlagen.getValue().getName());
		// Neu vor der gewählten ersten fügt davor ein, auch nach dem Verschieben
		Programm.fxRun(() -> vorlagen.getSelectionModel().select(liste.get(0)));
		eintrag(vorlagen, "RibbonController.Neu");
		umbenennen(name, "Grün");
		assertEquals(List.of("Grün", "Rot", "Default"), Programm.fx(namen));
		eintrag(vorlagen, "RibbonController.Runter");
		assertEquals(List.of("Rot", "Grün", "Default"), Programm.fx(namen));

		// Schrift: fett und rechtsbündig für einen gewählten Text
		ToggleButton text = feld(ribbon, "toggleDrawText1");
		javafx.scene.control.TextInputControl feld = feld(plan, "textField");
		javafx.scene.Node pane = feld(plan, "plan2D");
		// With the text tool, a click at (500, 500) opens the plan's text field; focusing the pane
		// commits "Gang" as the third element.
		Programm.fxRun(() -> { z.deselectAll(); text.fire(); });
		Programm.fxRun(() -> { });
		maus(MouseButton.PRIMARY, 500, 500);
		Programm.fxRun(() -> feld.setText("Gang"));
		Programm.fxRun(pane::requestFocus);
		Element t = z.getElements().get(2);
		Programm.fxRun(() -> { z.deselectAll(); t.setSelected(true); });
		// Bold and right alignment apply to the selected text; italic then takes the place of bold
		// as the element's style.
		Programm.handler(ribbon, "handleDrawStyleBold");
		Programm.handler(ribbon, "handleDrawAlignRight");
		assertEquals(FontStyle.BOLD, t.getStyle());
		assertEquals(FontAlign.RIGHT, t.getAlign());
		Programm.handler(ribbon, "handleDrawStyleItalic");
		assertEquals(FontStyle.ITALIC, t.getStyle());
	}

	/** Namen tippen und mit Enter übernehmen. */
	static void umbenennen(TextField name, String text) throws Exception {
		Programm.fxRun(() -> {
			name.setText(text);
			// The Enter KEY_PRESSED event is fired straight at the field, which commits the name.
			javafx.event.Event.fireEvent(name, new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "",
					javafx.scene.input.KeyCode.ENTER, false, false, false, false));
		});
	}

	void eintrag(javafx.scene.control.Control c, String schlüssel) throws Exception {
		String text = de.bratator.bundles.Messages.getString(schlüssel);
		// Only the top-level context menu items are searched, unlike menü; the first with the
		// localised text is fired.
		Programm.fxRun(() -> c.getContextMenu().getItems().stream().filter(m -> text.equals(m.getText())).findFirst().orElseThrow().fire());
	}
}
