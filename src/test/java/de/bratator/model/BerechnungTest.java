/*
 * Checks the survey calculation on a cave built by hand. It covers plain coordinates, several loop
 * adjustment modes, ring statistics, merging repeated shots, cross-sections and directions from
 * splays, grid north and sea level, and selection rules. öffne writes the rows to a file, opens it
 * through the ribbon and returns the program's data model. The tests then fire ribbon commands and
 * read the recalculated Linie values, calling Programm.start again to reach the controllers of the
 * running program.
 */
package de.bratator.model;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.controller.RibbonController;
import de.bratator.enums.ErrorTypes;
import de.bratator.enums.Vertik;
import de.bratator.enums.Winkel;
import javafx.collections.FXCollections;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;

/**
 * Berechnen (Strg+B) einer Höhle mit zwei Ringen, einem Seitengang, einer Hilfslinie und einer
 * Linie mit unbekanntem Anfangspunkt. Erwartete Werte von Hand gerechnet.
 */
class BerechnungTest {

	/**
	 * Tolerance for coordinate comparisons.
	 */
	static final double E = 1e-6;
	/**
	 * 10·cos 45° = 10·sin 45°: the horizontal and the vertical part of a 10 m leg at 45°.
	 */
	static final double S45 = 10 * Math.sqrt(0.5);

	@TempDir
	Path dir;

	// Gang/Punkt von, Gang/Punkt bis, Azimut, Neigung, Länge, Ring, Gerät
	static final Object[][] DATEN = {
			{1, "0", 1, "0", 0., 0., 0., 0, 1},
			{1, "0", 1, "1", 90., 0., 10., 1, 1},
			{1, "1", 1, "2", 0., 0., 10., 1, 1},
			{1, "2", 1, "3", 270., 0., 10., 1, 1},
			{1, "3", 1, "0", 180., 0., 10.4, 1, 1},
			{1, "2", 2, "1", 0., 0., 10., 2, 1},
			{2, "1", 2, "2", 270., 0., 10.3, 2, 1},
			{2, "2", 1, "3", 180., 0., 10., 2, 1},
			{1, "1", 3, "1", 100., -50., 10., 0, 2},
			{3, "1", 3, "2", 85., 0., 0., 0, 3},
			{3, "2", 3, "", 0., 0., 2., 0, 1},
			{9, "1", 9, "2", 0., 0., 5., 0, 1}, };

	static RibbonController ribbon(BrataTor app) throws Exception {
		// Reads the private ribbonController field by reflection.
		Field f = BrataTor.class.getDeclaredField("ribbonController");
		f.setAccessible(true);
		return (RibbonController) f.get(app);
	}

	/** schreibt die Höhle in eine Datei und öffnet sie mit dem Programm */
	static DataModel öffne(Path dir, Object[][] daten) throws Exception {
		return öffne(dir, daten, 0, 0);
	}

	static DataModel öffne(Path dir, Object[][] daten, double lat, double lon) throws Exception {
		BrataTor app = Programm.start();
		DataModel dm = new DataModel();
		dm.newFile();
		dm.getGeräte().add(new Gerät(3, "Band", 100, 0, Winkel.GRAD, 5, LocalDate.of(2020, 1, 1), 0, Winkel.GRAD,
				Vertik.HORIZONTAL));
		Höhle höhle = dm.newCave(FXCollections.observableArrayList());
		höhle.setHöhle("1");
		höhle.setName("Ringhöhle");
		höhle.setAlt(500);
		höhle.setSelected(true);
		höhle.setLat(lat);
		höhle.setLon(lon);
		// Ohne Datum der Höhle gilt die Deklination des Geräts, nicht die nachgeschlagene.
		höhle.setDatum(null);
		int id = 0;
		for (Object[] d : daten) {
			Linie l = new Linie();
			l.setHöhle("1");
			l.setCave(höhle);
			// Ids follow the row order, starting with 0 for the origin row.
			l.setId(id++);
			l.setRefGang((Integer) d[0]);
			l.setRefPunkt((String) d[1]);
			l.setGang((Integer) d[2]);
			l.setPunkt((String) d[3]);
			l.setAzimut((Double) d[4]);
			l.setNeigung((Double) d[5]);
			l.setLänge((Double) d[6]);
			l.setRing((Integer) d[7]);
			l.setGerät((Integer) d[8]);
			l.setEbene(1);
			l.setDatum(LocalDate.of(2022, 5, 1));
			// An optional tenth column sets the direction.
			if (d.length > 9)
				l.setRichtung((Double) d[9]);
			// Lines of device 3 get an end reading of 500, which the test expects as 5 m.
			if (l.getGerät() == 3)
				l.setEnde(500);
			dm.getCaveData().add(l);
		}
		// The cave size equals the number of rows.
		höhle.setSize(id);
		File file = dir.resolve("ring.xml").toFile();
		dm.saveFile(file);
		RibbonController rc = ribbon(app);
		Programm.fxRun(() -> rc.openFile(file));
		return app.getDataModel();
	}

	static Linie linie(DataModel dm, int id) {
		// Looks up a line by id in the sorted data; the call throws if the id is absent.
		return dm.getSortedCaveData().stream().filter(l -> l.getId() == id).findFirst().get();
	}

	static void punkt(Linie l, double x, double y, double z) {
		assertEquals(x, l.getX(), E, "x " + l.getStation());
		assertEquals(y, l.getY(), E, "y " + l.getStation());
		assertEquals(z, l.getZ(), E, "z " + l.getStation());
	}

	/** klickt eine Umschaltfläche des Ribbons, wie der Benutzer es tut */
	static void klick(String toggle) throws Exception {
		ToggleButton b = (ToggleButton) feld(ribbon(Programm.start()), toggle);
		Programm.fxRun(b::fire);
	}

	static String text(String feld) throws Exception {
		return ((javafx.scene.control.TextField) feld(ribbon(Programm.start()), feld)).getText();
	}

	static TableView<Linie> tabelleAlle() throws Exception {
		@SuppressWarnings("unchecked")
		TableView<Linie> t = (TableView<Linie>) feld(feld(Programm.start(), "cavedatatableController"), "dataTable");
		// The commands run after this helper act on a table with all rows selected.
		Programm.fxRun(() -> t.getSelectionModel().selectAll());
		return t;
	}

	@Test
	void berechnenGibtKoordinatenJederStation() throws Exception {
		DataModel dm = öffne(dir, DATEN);
		RibbonController rc = ribbon(Programm.start());
		Programm.fxRun(rc::handleBerechnen);

		punkt(linie(dm, 1), 10, 0, 0);
		punkt(linie(dm, 3), 0, 10, 0);
		punkt(linie(dm, 4), 0, -0.4, 0);
		punkt(linie(dm, 7), -0.3, 10, 0);
		// Gon-Gerät: 100 gon Ost, -50 gon = -45°
		punkt(linie(dm, 8), 10 + S45, 0, -S45);
		// Bandmaß 500/100 = 5 m, Azimut 85° + Deklination 5°
		assertEquals(5, linie(dm, 9).getLänge(), E);
		punkt(linie(dm, 9), 15 + S45, 0, -S45);
		punkt(linie(dm, 10), 15 + S45, 2, -S45);
		// The height is the cave altitude of 500 plus z.
		assertEquals(500 - S45, linie(dm, 9).getHöhe(), E);
		assertNull(linie(dm, 8).getError());
		// Ribbon: Summen der Messlinien
		assertEquals("11", text("fieldMesslinien"));
		assertEquals(85.7, Double.parseDouble(text("fieldGesamtlänge").replace(',', '.')), 1e-9);
		assertEquals(-S45, Double.parseDouble(text("fieldTiefe").replace(',', '.')), 0.005);
		// Anfangspunkt 9.1 unbekannt
		assertEquals(ErrorTypes.REFERENZ, linie(dm, 11).getError());
	}

	@Test
	void ringAusgleichVerteiltFehlerUndFülltStatistik() throws Exception {
		DataModel dm = öffne(dir, DATEN);
		klick("toggleAusgleichStatistik");
		// Ring 1: Fehler 0,4 m in y auf 40,4 m, je Meter 0,4/40,4
		double r1 = 0.4 / 40.4;
		punkt(linie(dm, 1), 10, 10 * r1, 0);
		punkt(linie(dm, 4), 0, 0, 0);
		// Ring 2 misst auf den ausgeglichenen Punkten: x 0,3 aus 2.2, y 10*r1 aus Linie 1.2-1.3
		punkt(linie(dm, 7), 0, 10 + 30 * r1, 0);
		// 2.2 lies 20.3 m along the 30.3 m of ring 2, so it takes 20.3/30.3 of that ring's
		// misclosure (0.3 in x, 10·r1 in y). This share is added to its position measured from the
		// adjusted 1.2.
		punkt(linie(dm, 6), -0.3 + 0.3 * 20.3 / 30.3, 20 + 20 * r1 + 10 * r1 * 20.3 / 30.3, 0);
		TableView<?> tabelle = (TableView<?>) feld(feld(ribbon(Programm.start()), "statistikController"), "statistikTable");
		assertEquals(2, tabelle.getItems().size());
		Statistik s1 = dm.getSortedStatistik().get(0), s2 = dm.getSortedStatistik().get(1);
		assertEquals("1/3 - 1/0", s1.ringschlussProperty().get());
		assertEquals(4, s1.messzügeProperty().get());
		assertEquals(40.4, s1.längeProperty().get(), E);
		assertEquals(0.4, s1.deltaYProperty().get(), E);
		assertEquals(r1, s1.fehlerProperty().get(), E);
		assertEquals("2/2 - 1/3", s2.ringschlussProperty().get());
		assertEquals(0.3, s2.deltaXProperty().get(), E);
		assertEquals(10 * r1, s2.deltaYProperty().get(), E);
		assertEquals(Math.hypot(0.3, 10 * r1), s2.deltaProperty().get(), E);
		// nochmal Ring: aus (KEIN), Messwerte unausgeglichen
		klick("toggleAusgleichRing");
		punkt(linie(dm, 4), 0, -0.4, 0);
	}

	@Test
	void autoAusgleichNachKleinstenQuadraten() throws Exception {
		DataModel dm = öffne(dir, DATEN);
		klick("toggleAusgleichAuto");
		// zwei Ringe, Gewicht 1 je Linie: Korrekturen x (.02,.02,-.06,.02,.08,.08,.08),
		// y k=(1.6/15, 0.4/15): (k1,k1,k1-k2,k1,k2,k2,k2)
		double k1 = 1.6 / 15, k2 = 0.4 / 15;
		// Each end is the sum of the corrections along the path from 1.0; for example, 1.2 gets
		// .02+.02 in x and 2·k1 in y.
		punkt(linie(dm, 1), 10.02, k1, 0);
		punkt(linie(dm, 2), 10.04, 10 + 2 * k1, 0);
		punkt(linie(dm, 3), -0.02, 10 + 3 * k1 - k2, 0);
		punkt(linie(dm, 4), 0, 0, 0);
		punkt(linie(dm, 6), -0.1, 20 + 2 * k1 + 2 * k2, 0);
		punkt(linie(dm, 7), -0.02, 10 + 3 * k1 - k2, 0);
		// Seitengang und Linie ohne Anschluss liegen in keinem Zyklus und bleiben unverändert
		assertEquals(false, linie(dm, 8).isZyklus());
		assertEquals(true, linie(dm, 5).isZyklus());
		punkt(linie(dm, 8), 10.02 + S45, k1, -S45);
	}

	@Test
	void gewichtAusgleichNurGewichteterRing() throws Exception {
		DataModel dm = öffne(dir, DATEN);
		// Only the four lines of ring 1 get weight 1.
		for (int i = 1; i <= 4; i++)
			linie(dm, i).setGewicht(1);
		klick("toggleAusgleichGewicht");
		// 1.3 bleibt fest am Ende von Linie 7 (-0,3/10): x je -0,1 auf 1-3, +0,3 auf 4; y nur Linie 4
		punkt(linie(dm, 1), 9.9, 0, 0);
		punkt(linie(dm, 3), -0.3, 10, 0);
		punkt(linie(dm, 4), 0, 0, 0);
	}

	@Test
	void gewichtAusgleichOhneEingangsliniePasstDieErsteLinieAn() throws Exception {
		DataModel dm = öffne(dir, java.util.Arrays.copyOfRange(DATEN, 1, DATEN.length));
		for (int i = 0; i <= 3; i++)
			linie(dm, i).setGewicht(1);
		klick("toggleAusgleichGewicht");
		// Die erste Linie 1.0-1.1 nimmt den Ausgleich auf, der Ring schließt wieder am Anfangspunkt.
		punkt(linie(dm, 3), 0, 0, 0);
	}

	@Test
	void wiederholteMessungenZusammenfassen() throws Exception {
		// A leg 1.0→1.1 and its back sight 1.1→1.0; reversed, the back sight reads azimuth 1°,
		// inclination -2° and length 10.2.
		DataModel dm = öffne(dir, new Object[][] { { 1, "0", 1, "0", 0., 0., 0., 0, 1 },
				{ 1, "0", 1, "1", 359., 0., 10., 0, 1 }, { 1, "1", 1, "0", 181., 2., 10.2, 0, 1 } });
		tabelleAlle();
		Programm.fxRun(ribbon(Programm.start())::handleBerechnen_Zusammenfassen);
		Programm.fxRun(ribbon(Programm.start())::handleBerechnen);
		// Mittel: Azimut 359 und 1 (Gegenrichtung) = 0, Neigung -1, Länge 10,1
		Linie neu = dm.getSortedCaveData().stream().filter(l -> l.getStatus().isEmpty() && l.getId() > 0).findFirst().get();
		assertEquals(3, neu.getId());
		assertEquals(0, neu.getAzimut(), E);
		assertEquals(-1, neu.getNeigung(), E);
		// 10.1 m due north at an inclination of -1°.
		punkt(neu, 0, 10.1 * Math.cos(Math.PI / 180), -10.1 * Math.sin(Math.PI / 180));
		assertEquals("x", linie(dm, 1).getStatus());
		assertEquals("x", linie(dm, 2).getStatus());
	}

	static final Object[][] HILFSLINIEN = { { 1, "0", 1, "0", 0., 0., 0., 0, 1 },
			{ 1, "0", 1, "1", 90., 0., 10., 0, 1, 1. }, { 1, "1", 1, "", 0., 0., 2., 0, 1 },
			{ 1, "1", 1, "", 350., 0., 3., 0, 1 }, { 1, "1", 1, "", 180., 0., 2.5, 0, 1 },
			{ 1, "1", 1, "", 0., 90., 1.5, 0, 1 }, { 1, "1", 1, "", 120., 0., 2., 0, 1 } };

	@Test
	void querschnittAusHilfslinien() throws Exception {
		DataModel dm = öffne(dir, HILFSLINIEN);
		tabelleAlle();
		Programm.fxRun(ribbon(Programm.start())::handleBerechnen_Querschnitt);
		// Grenzwinkel 45°: links 3·cos 10°, rechts 2,5, oben 1,5, unten keine
		Linie l = linie(dm, 1);
		assertEquals(3 * Math.cos(Math.PI / 18), l.getLinks(), E);
		assertEquals(2.5, l.getRechts(), E);
		assertEquals(1.5, l.getOben(), E);
		assertEquals(0, l.getUnten(), E);
	}

	@Test
	void richtungDerHilfslinien() throws Exception {
		DataModel dm = öffne(dir, HILFSLINIEN);
		tabelleAlle();
		Programm.fxRun(ribbon(Programm.start())::handleBerechnen_Hilfslinien);
		// Richtung = cos(Querazimut 90° - Azimut)
		assertEquals(0, linie(dm, 2).getRichtung(), E);
		assertEquals(Math.cos(Math.toRadians(-260)), linie(dm, 3).getRichtung(), E);
		assertEquals(Math.cos(Math.toRadians(-30)), linie(dm, 6).getRichtung(), E);
	}

	@Test
	void gitterNordUndSeehöhe() throws Exception {
		// The cave lies at latitude 47° and longitude 16°.
		DataModel dm = öffne(dir, DATEN, 47, 16);
		RibbonController rc = ribbon(Programm.start());
		try {
			Programm.handler(rc, "handleNordGitter");
			// Zone 33 (15°): Meridiankonvergenz atan(tan 1° · sin 47°) = 0,7314°
			double g = Math.toRadians(0.7314);
			assertEquals(10 * Math.cos(g), linie(dm, 1).getX(), 1e-3);
			assertEquals(10 * Math.sin(g), linie(dm, 1).getY(), 1e-3);
			Programm.handler(rc, "handleHöheSeehöhe");
			assertEquals(500, dm.getCaveList().get(0).getZ(), E);
			assertEquals(500, Double.parseDouble(text("fieldHöhe").replace(',', '.')), 0.005);
		} finally {
			// The finally block restores entrance height and geographic north even when an
			// assertion fails.
			Programm.handler(rc, "handleHöheEingang");
			Programm.handler(rc, "handleNordGeographisch");
		}
		assertEquals(0, dm.getCaveList().get(0).getZ(), E);
		punkt(linie(dm, 1), 10, 0, 0);
	}

	@Test
	void regelFilterUndErweitern() throws Exception {
		DataModel dm = öffne(dir, DATEN);
		RibbonController rc = ribbon(Programm.start());
		Programm.fxRun(rc::handleView_Plan_Grundriss);
		@SuppressWarnings("unchecked")
		javafx.scene.control.ComboBox<de.bratator.enums.Regel> regel = (javafx.scene.control.ComboBox<de.bratator.enums.Regel>) feld(rc, "comboboxRibbonRegel");
		javafx.scene.control.TextField auswahl = (javafx.scene.control.TextField) feld(rc, "fieldRibbonAuswahl");
		// Eingabe ins Feld, dann verlässt der Fokus das Feld
		java.lang.reflect.Method fokus = javafx.scene.Node.class.getDeclaredMethod("setFocused", boolean.class);
		fokus.setAccessible(true);
		Programm.fx(() -> {
			regel.setValue(de.bratator.enums.Regel.GANG);
			fokus.invoke(auswahl, true);
			auswahl.setText(" 2 ");
			return fokus.invoke(auswahl, false);
		});
		// The spaces around 2 are dropped.
		assertEquals("2", dm.getRibbon().getAuswahl());
		try {
			klick("toggleRibbonFilter");
			// nur Gang 2: Linien 1.2-2.1 und 2.1-2.2
			Höhle h = dm.getCaveList().get(0);
			assertEquals(2, h.getMesslinien());
			// The bounds cover 1.2 (10,10), 2.1 (10,20) and 2.2 (-0.3,20).
			assertEquals(-0.3, h.getMinx(), E);
			assertEquals(10, h.getMiny(), E);
			assertEquals(20, h.getMaxy(), E);
			klick("toggleRibbonExpand");
			assertEquals(false, dm.getRibbon().isFilter());
			// After expanding, all 11 lines count again, and the gray list holds 10.
			assertEquals(11, dm.getCaveList().get(0).getMesslinien());
			assertEquals(10, dm.getFilteredGrayData().size());
		} finally {
			// The rule is reset to KEINE, so the program does not keep a selection rule after this
			// test.
			Programm.fxRun(() -> regel.setValue(de.bratator.enums.Regel.KEINE));
		}
	}

	@Test
	void regelnBereicheUndDatum() throws Exception {
		// Checks regelOk directly on a line in passage 4 with a fixed date and z of -12.7.
		DataModel dm = Programm.start().getDataModel();
		Linie l = new Linie();
		l.setGang(4);
		l.setDatum(LocalDate.of(2023, 7, 9));
		l.setZ(-12.7);
		// Each case holds a rule, a range text and the expected result. Passage 4 matches 2,3-5,-7
		// through 3-5, but it matches neither 5- nor -3. An open range that starts the day after
		// the line's date fails. The empty text and 1,-,9 are expected to match.
		String[][] fälle = { { "GANG", "2,3-5,-7", "true" }, { "GANG", "5-", "false" }, { "GANG", "-3", "false" },
				{ "JAHR", "2020-2023", "true" }, { "MONAT", "202307", "true" }, { "TAG", "20230709", "true" },
				{ "TAG", "20230710-", "false" }, { "TIEFE", "12", "true" }, { "HÖHE", "-12", "true" },
				{ "GANG", "", "true" }, { "GANG", "1,-,9", "true" } };
		for (String[] f : fälle) {
			dm.ebeneInit();
			assertEquals(Boolean.parseBoolean(f[2]), dm.regelOk(l, de.bratator.enums.Regel.valueOf(f[0]), f[1]),
					f[0] + " " + f[1]);
		}
	}
}
