/*
 * Tests clicks and mouse drags in the 2D plan of the PlanBasis cave. klick triggers each
 * context-menu mode at a station, and the tests check the status line, the clipboard, the edited
 * fields or the selected table row. maus sends a full press, drag and release sequence, and lasso
 * builds a closed polygon around two points. Selecting needs Ctrl and deselecting needs Alt.
 */
package de.bratator.plan;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.bratator.Programm;
import de.bratator.model.Höhle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Linie;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import de.bratator.enums.Regel;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

class PlanKontextTest extends PlanBasis {

	@Test
	void klickAktionenDesKontextmenüs() throws Exception {
		öffne();
		Linie l12 = station(1, "2");
		klick("INFORMATION", l12);
		// The information text shows station 1/2 and the 90° azimuth of its leg, with a decimal
		// comma.
		assertTrue(status().contains("1/2") && status().contains("90,00°"), status());

		klick("KOORDINATEN", l12);
		// The cave has no location yet, so the status must still show only the station
		// information.
		assertTrue(status().contains("1/2"), "ohne Lage der Höhle keine Koordinaten");
		// UTM zone and coordinates are computed from latitude 47.5 and longitude 11.0 and copied
		// onto the cave, so the cave's location is consistent.
		Koordinaten k = new Koordinaten();
		k.setWGS(47.5, 11.0);
		k.calcUTM();
		Höhle h = l12.getCave();
		h.setLat(47.5);
		h.setLon(11.0);
		h.setZoneLon(k.getZoneLon());
		h.setZoneLat(k.getZoneLat());
		h.setUtmX(k.getX());
		h.setUtmY(k.getY());
		h.setAlt(1000);
		klick("KOORDINATEN", l12);
		// Leg 1.1-1.2 is 10 m at -10°, so the station lies 10·sin 10° ≈ 1.74 m lower: 1000 - 1.74
		// = 998.26 m.
		assertTrue(status().matches("Breite: 47,5000\\d+°, Länge: 11,000\\d+°, Höhe: 998,26 m"), status());
		assertEquals(status(), Programm.fx(() -> Clipboard.getSystemClipboard().getString()));

		// The path from 1/0 to 2/2 runs 10 m to 1.1, 8 m to 2.1 and 6 m to 2.2, a total of 24 m.
		klick("ABSTAND", station(1, "0"));
		klick("ABSTAND", station(2, "2"));
		assertTrue(status().contains("Weg: 24,00 m"), status());

		klick("BEZEICHNUNG", l12);
		assertTrue(((TextField) feld(plan, "bezeichnungField")).isVisible());
		assertSame(l12, feld(plan, "bezeichnungLinie"));

		// The direction of 1/2 was 1, so RICHTUNG switches it to -1.
		klick("RICHTUNG", l12);
		assertEquals(-1, l12.getRichtung());

		klick("PROFIL", l12);
		assertSame(l12, feld(plan, "linieProfil"));

		klick("DEAKTIVIEREN", l12);
		assertEquals("x", l12.getStatus());

		klick("DATENSATZ", station(2, "1"));
		assertEquals(station(2, "1"), Programm.fx(() -> ((javafx.scene.control.TableView<?>) feld(
				feld(ribbon, "cavedatatableController"), "dataTable")).getSelectionModel().getSelectedItem()));
	}

	/** Maus im Plan: Drücken am ersten Punkt, Ziehen über die weiteren, Loslassen am letzten. */
	static void maus(boolean ctrl, boolean alt, Point2D... p) throws Exception {
		Pane pane = feld(plan, "plan2D");
		Programm.fxRun(() -> {
			// For n points the loop sends n+1 events: a press at the first, drags at the others,
			// and a release at the last point again, since the index is capped at n-1.
			for (int i = 0; i <= p.length; i++) {
				Point2D s = pane.localToScene(p[Math.min(i, p.length - 1)]);
				Event.fireEvent(pane, new MouseEvent(i == 0 ? MouseEvent.MOUSE_PRESSED : i == p.length ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED,
						s.getX(), s.getY(), s.getX(), s.getY(), MouseButton.PRIMARY, 1, false, ctrl, alt, false, true, false, false, false, false, true, null));
			}
		});
	}

	static Point2D ort(Linie l) throws Exception {
		// This uses the same screen formula as klick; maus converts the result from the pane to
		// scene coordinates.
		javafx.scene.layout.Region view = feld(plan, "plan2DView");
		return new Point2D(view.getWidth() / 2 + l.getPunktDC().x, view.getHeight() / 2 - l.getPunktDC().y);
	}

	/** Ein schmales Viereck um die Strecke a-b, 6 Pixel breit und über die Enden hinaus. */
	static Point2D[] lasso(Point2D a, Point2D b) {
		// d is the direction from a to b scaled to 6 px, and n is d turned by 90°. The corners lie
		// 6 px beyond each end and 6 px to each side, and the first corner is repeated to close
		// the shape.
		Point2D d = b.subtract(a).normalize().multiply(6), n = new Point2D(-d.getY(), d.getX());
		return new Point2D[] { a.subtract(d).add(n), b.add(d).add(n), b.add(d).subtract(n), a.subtract(d).subtract(n), a.subtract(d).add(n) };
	}

	@Test
	void lassoWähltMitStrgAusUndMitAltAbIm2D() throws Exception {
		öffne();
		// The rule is set to KEINE first, so that switching to AUSWAHL after the lasso can be
		// checked.
		Programm.fxRun(() -> ((javafx.scene.control.ComboBox<Regel>) feld(ribbon, "comboboxRibbonRegel")).setValue(Regel.KEINE));
		Thread.sleep(500); // der Plan zeichnet im nächsten Puls neu
		Programm.fxRun(() -> {
		});
		Linie l2 = station(1, "2"), l3 = station(1, "3");
		maus(true, false, lasso(ort(l2), ort(l3)));
		assertEquals(java.util.List.of(l2, l3), dm().getCaveData().stream().filter(Linie::isSelected).toList());
		assertEquals(Regel.AUSWAHL, dm().getRibbon().getRegel());
		maus(false, true, ort(l2), ort(l3)); // nur zwei Punkte: wählt nichts ab
		assertTrue(l2.isSelected() && l3.isSelected());
		Thread.sleep(300); // die Auswahl zeichnet neu
		// A lasso drawn on a 1-pixel diagonal from 1/3 encloses only that station, so only l2
		// stays selected.
		maus(false, true, lasso(ort(l3), ort(l3).add(1, 1)));
		assertEquals(java.util.List.of(l2), dm().getCaveData().stream().filter(Linie::isSelected).toList());
	}
}
