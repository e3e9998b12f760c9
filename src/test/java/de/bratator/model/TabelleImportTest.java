/*
 * Imports tab-separated tables with English, French and German header rows, and tests the Excel
 * round trip through BrataTor.txt in the working directory. neu opens a fresh file with UTM zone
 * 33T, which applies to imported reference coordinates. importiere then runs the ribbon's import
 * steps on the FX thread and reloads the data view. Later imports add caves to the same file, and
 * the Excel import asks before replacing a cave's lines.
 */
package de.bratator.model;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.controller.CaveListController;
import de.bratator.controller.RibbonController;
import javafx.scene.control.ButtonBar.ButtonData;

/** Tabelle (.txt, Kopfzeile EN/FR) und Excel-Rundweg über BrataTor.txt. */
class TabelleImportTest {

	@TempDir
	Path dir;

	/**
	 * These fields are filled by neu and used by importiere and the tests, so each test must call
	 * neu first.
	 */
	BrataTor app;
	DataModel dm;
	RibbonController ribbon;
	CaveListController liste;

	void neu() throws Exception {
		app = Programm.start();
		dm = app.getDataModel();
		ribbon = (RibbonController) feld(app, "ribbonController");
		liste = (CaveListController) feld(app, "cavelistController");
		Programm.fxRun(() -> {
			dm.setSaved(true);
			ribbon.handleButton_File_New();
			dm.getSetup().setZoneLon(33);
			dm.getSetup().setZoneLat('T');
		});
	}

	/** Was handleButton_Import_Tabelle hinter dem Dateidialog tut. */
	void importiere(String name, String text) throws Exception {
		File file = dir.resolve(name).toFile();
		Files.writeString(file.toPath(), text);
		Programm.fxRun(() -> {
			dm.setSaved(false);
			// clearUndo and selecting the first cave follow the import, so only that cave is
			// computed by calcAllCaves.
			dm.importTabelle(file, false);
			dm.clearUndo();
			liste.setSelectFirstCave();
			dm.calcAllCaves(liste.getSelectedCaves());
		});
		Programm.handler(ribbon, "handleView_Daten");
		// Liegt der Reiter Daten schon vorn, ändert handleView_Daten nichts: Tabelle neu laden
		Programm.fxRun(ribbon::viewDaten);
	}

	/**
	 * The first line whose cave and point match is returned. orElseThrow fails the test if there
	 * is none.
	 */
	static Linie linie(List<Linie> l, String höhle, String punkt) {
		return l.stream().filter(k -> k.getHöhle().equals(höhle) && k.getPunkt().equals(punkt)).findFirst().orElseThrow();
	}

	@Test
	void tabelleMitEnglischerUndFranzösischerKopfzeile() throws Exception {
		neu();
		// Lengths with a decimal comma (10,00) and a decimal point (10.00) both occur, and only
		// the first row carries RefX, RefY and RefZ.
		importiere("en.txt", """
				Cave\tLabel\tRefSeries\tRefStation\tSeries\tStation\tLength\tAzimuth\tInclination\tInstrument\tRefX\tRefY\tRefZ
				1\tNordloch\t1\t0\t1\t1\t10,00\t90\t0\t1\t500000\t5200000\t800
				1\t\t1\t1\t1\t2\t10.00\t0\t0\t1
				1\t\t1\t2\t1\t0\t14.14\t225\t0\t1
				1\t\t1\t1\t2\t1\t5\t180\t-10\t1
				""");
		// The French header adds a second cave to the same file instead of replacing the first.
		importiere("fr.txt", """
				Cavité\tDésignation\tRéfSérie\tRéfStation\tSérie\tStation\tLongueur\tAzimut\tInclinaison\tInstrument
				2\tSüdloch\t1\t0\t1\t1\t3,5\t0\t90\t1
				""");
		List<Linie> l = Programm.fx(() -> List.copyOf(dm.getSortedCaveData()));
		assertEquals(List.of("Nordloch", "Südloch"), dm.getCaveList().stream().map(Höhle::getName).toList());
		assertEquals(5, l.size());
		// 1.1 lies 10 m east. The 10 m leg at azimuth 0 then puts 1.2 at y = 10.
		assertEquals(10, linie(l, "1", "2").getY(), 0.05);
		Linie abzweig = l.stream().filter(k -> k.getGang() == 2).findFirst().orElseThrow();
		// The branch is 5 m at -10°, so z = -5·sin 10° ≈ -0.87.
		assertEquals(-0.87, abzweig.getZ(), 0.05);
		// Berechnet wird nur die ausgewählte erste Höhle
		assertEquals(3.5, linie(l, "2", "1").getLänge(), 1e-6);
		// The cave's UTM x comes from the RefX column of the first row.
		assertEquals(500000, dm.getCaveList().get(0).getUtmX(), 1e-6);
	}

	@Test
	void excelRundwegErsetztDieLinienDerHöhle() throws Exception {
		neu();
		importiere("de.txt", """
				Höhle\tBezeichnung\tRefGang\tRefPunkt\tGang\tPunkt\tLänge\tAzimut\tNeigung\tGerät
				1\tNordloch\t1\t0\t1\t1\t10\t90\t0\t1
				1\t\t1\t1\t1\t2\t10\t0\t0\t1
				""");
		// The Excel export and import both use this fixed file name in the working directory.
		// finally removes it even when a check fails.
		File txt = new File("BrataTor.txt");
		try {
			try {
				Programm.handler(ribbon, "handleButton_Export_Excel");
			} catch (Exception e) {
				// Hier gibt es kein BrataTor.xls, das Desktop.open öffnen könnte
			}
			String text = Files.readString(txt.toPath());
			assertTrue(text.startsWith("Höhle\tRefGang"), text);
			assertTrue(text.contains("\t10,00\t0\t"), text);
			// The 10 m northward leg 1.1-1.2 becomes 20 m, so after the import 1.2 must lie at y =
			// 20 instead of 10.
			Files.writeString(txt.toPath(), text.replace("\t10,00\t0\t", "\t20,00\t0\t"));
			// YES answers the question whether the cave's lines should be replaced.
			Programm.antworte(ButtonData.YES);
			Programm.handler(ribbon, "handleButton_Import_Excel");
		} finally {
			txt.delete();
		}
		List<Linie> l = Programm.fx(() -> List.copyOf(dm.getSortedCaveData()));
		assertEquals(2, l.size());
		assertEquals(1, dm.getCaveList().size());
		assertEquals(20, linie(l, "1", "2").getY(), 0.05);
		assertTrue(dm.isExcel());
	}

	@Test
	void excelRundwegMitAbwechselndenHöhlenBehältAlleZeilen() throws Exception {
		neu();
		importiere("de.txt", """
				Höhle\tBezeichnung\tRefGang\tRefPunkt\tGang\tPunkt\tLänge\tAzimut\tNeigung\tGerät
				1\tNordloch\t1\t0\t1\t1\t10\t90\t0\t1
				2\tSüdloch\t1\t0\t1\t1\t5\t0\t0\t1
				""");
		File txt = new File("BrataTor.txt");
		try {
			// Rows of caves 1 and 2 alternate. All three must be kept, and 1-2 still computes to y
			// = 10.
			Files.writeString(txt.toPath(), """
					Höhle\tRefGang\tRefPunkt\tGang\tPunkt\tLänge\tAzimut\tNeigung\tGerät
					1\t1\t0\t1\t1\t10\t90\t0\t1
					2\t1\t0\t1\t1\t5\t0\t0\t1
					1\t1\t1\t1\t2\t10\t0\t0\t1
					""");
			Programm.antworte(ButtonData.YES);
			Programm.handler(ribbon, "handleButton_Import_Excel");
		} finally {
			txt.delete();
		}
		List<Linie> l = Programm.fx(() -> List.copyOf(dm.getSortedCaveData()));
		assertEquals(3, l.size());
		assertEquals(10, linie(l, "1", "2").getY(), 0.05);
	}

	@Test
	void kopfzeileMitWenigerAlsSiebenSpaltenWirdAbgewiesen() throws Exception {
		neu();
		Programm.Antwort a = Programm.antworte(ButtonData.OK_DONE);
		// A header of three columns is below the required seven; the message must name the file
		// and no lines may be added.
		importiere("kurz.txt", "Höhle\tGang\tPunkt\n1\t1\t1\n");
		assertTrue(a.text.contains("kurz.txt"), a.text);
		assertEquals(0, dm.getCaveData().size());
	}
}
