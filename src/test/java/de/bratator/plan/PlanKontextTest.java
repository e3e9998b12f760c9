package de.bratator.plan;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.bratator.Programm;
import de.bratator.model.Huf6hle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Linie;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;

class PlanKontextTest extends PlanBasis {

	@Test
	void klickAktionenDesKontextmenüs() throws Exception {
		öffne();
		Linie l12 = station(1, "2");
		klick("INFORMATION", l12);
		assertTrue(status().contains("1/2") && status().contains("90,00°"), status());

		klick("KOORDINATEN", l12);
		assertTrue(status().contains("1/2"), "ohne Lage der Höhle keine Koordinaten");
		Koordinaten k = new Koordinaten();
		k.setWGS(47.5, 11.0);
		k.calcUTM();
		Huf6hle h = l12.getCave();
		h.setLat(47.5);
		h.setLon(11.0);
		h.setZoneLon(k.getZoneLon());
		h.setZoneLat(k.getZoneLat());
		h.setUtmX(k.getX());
		h.setUtmY(k.getY());
		h.setAlt(1000);
		klick("KOORDINATEN", l12);
		assertTrue(status().matches("Breite: 47,5000\\d+°, Länge: 11,000\\d+°, Höhe: 998,26 m"), status());
		assertEquals(status(), Programm.fx(() -> Clipboard.getSystemClipboard().getString()));

		klick("ABSTAND", station(1, "0"));
		klick("ABSTAND", station(2, "2"));
		assertTrue(status().contains("Weg: 24,00 m"), status());

		klick("BEZEICHNUNG", l12);
		assertTrue(((TextField) feld(plan, "bezeichnungField")).isVisible());
		assertSame(l12, feld(plan, "bezeichnungLinie"));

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
}
