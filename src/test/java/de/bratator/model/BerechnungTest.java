package de.bratator.model;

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

	static final double E = 1e-6;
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
		Field f = BrataTor.class.getDeclaredField("ribbonController");
		f.setAccessible(true);
		return (RibbonController) f.get(app);
	}

	/** schreibt die Höhle in eine Datei und öffnet sie mit dem Programm */
	static DataModel öffne(Path dir, Object[][] daten) throws Exception {
		BrataTor app = Programm.start();
		DataModel dm = new DataModel();
		dm.newFile();
		dm.getGeräte().add(new Gerue4t(3, "Band", 100, 0, Winkel.GRAD, 5, LocalDate.of(2020, 1, 1), 0, Winkel.GRAD,
				Vertik.HORIZONTAL));
		Huf6hle höhle = dm.newCave(FXCollections.observableArrayList());
		höhle.setHöhle("1");
		höhle.setName("Ringhöhle");
		höhle.setAlt(500);
		höhle.setSelected(true);
		int id = 0;
		for (Object[] d : daten) {
			Linie l = new Linie();
			l.setHöhle("1");
			l.setCave(höhle);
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
			if (l.getGerät() == 3)
				l.setEnde(500);
			dm.getCaveData().add(l);
		}
		höhle.setSize(id);
		File file = dir.resolve("ring.xml").toFile();
		dm.saveFile(file);
		RibbonController rc = ribbon(app);
		Programm.fxRun(() -> rc.openFile(file));
		return app.getDataModel();
	}

	static Linie linie(DataModel dm, int id) {
		return dm.getSortedCaveData().stream().filter(l -> l.getId() == id).findFirst().get();
	}

	static void punkt(Linie l, double x, double y, double z) {
		assertEquals(x, l.getX(), E, "x " + l.getStation());
		assertEquals(y, l.getY(), E, "y " + l.getStation());
		assertEquals(z, l.getZ(), E, "z " + l.getStation());
	}

	static Object feld(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** klickt eine Umschaltfläche des Ribbons, wie der Benutzer es tut */
	static void klick(String toggle) throws Exception {
		ToggleButton b = (ToggleButton) feld(ribbon(Programm.start()), toggle);
		Programm.fxRun(b::fire);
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
		assertEquals(500 - S45, linie(dm, 9).getHöhe(), E);
		assertNull(linie(dm, 8).getError());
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
		punkt(linie(dm, 1), 10.02, k1, 0);
		punkt(linie(dm, 2), 10.04, 10 + 2 * k1, 0);
		punkt(linie(dm, 3), -0.02, 10 + 3 * k1 - k2, 0);
		punkt(linie(dm, 4), 0, 0, 0);
		punkt(linie(dm, 6), -0.1, 20 + 2 * k1 + 2 * k2, 0);
		punkt(linie(dm, 7), -0.02, 10 + 3 * k1 - k2, 0);
	}

	@Test
	void gewichtAusgleichNurGewichteterRing() throws Exception {
		DataModel dm = öffne(dir, DATEN);
		for (int i = 1; i <= 4; i++)
			linie(dm, i).setGewicht(1);
		klick("toggleAusgleichGewicht");
		// 1.3 bleibt fest am Ende von Linie 7 (-0,3/10): x je -0,1 auf 1-3, +0,3 auf 4; y nur Linie 4
		punkt(linie(dm, 1), 9.9, 0, 0);
		punkt(linie(dm, 3), -0.3, 10, 0);
		punkt(linie(dm, 4), 0, 0, 0);
	}
}
