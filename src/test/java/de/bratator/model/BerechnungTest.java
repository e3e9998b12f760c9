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
}
