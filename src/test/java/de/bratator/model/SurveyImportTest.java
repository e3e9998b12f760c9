/*
 * Imports the same small survey from files in several foreign formats and checks the computed
 * coordinates. importiere drives the steps the ribbon runs after the file dialog: new file,
 * import, paste, compute and data view. It returns a copy of the sorted data lines. Each data set
 * has a 10 m leg east, a 10 m leg north, a ring leg back to the start, a splay, and a 5 m branch
 * south at -10°. endpunkt finds one leg and compares its end point within 5 cm.
 */
package de.bratator.model;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.controller.CaveListController;
import de.bratator.controller.RibbonController;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.input.Clipboard;

/** Messdaten aus Dateien fremder Formate über Importer.importSurvey. */
class SurveyImportTest {

	@TempDir
	Path dir;

	/** Neue Datei, dann was handleButton_Import_Survey hinter dem Dateidialog tut. */
	List<Linie> importiere(String name, String text, ButtonData antwort) throws Exception {
		// The instance variant only supplies the test's temporary directory. The static one is
		// also called from HöhenlinienSetupTest.
		return importiere(dir, name, text, antwort);
	}

	static List<Linie> importiere(Path dir, String name, String text, ButtonData antwort) throws Exception {
		// The app is fetched anew on each call, and handleButton_File_New below resets its data
		// before each import.
		BrataTor app = Programm.start();
		DataModel dm = app.getDataModel();
		RibbonController ribbon = (RibbonController) feld(app, "ribbonController");
		CaveListController liste = (CaveListController) feld(app, "cavelistController");
		File file = dir.resolve(name).toFile();
		Files.writeString(file.toPath(), text);
		// The model is marked saved first so that New does not ask about unsaved changes. Clearing
		// the clipboard means handleLine_Paste below can only insert content that appeared after
		// this point.
		Programm.fxRun(() -> {
			dm.setSaved(true);
			ribbon.handleButton_File_New();
			Clipboard.getSystemClipboard().clear();
		});
		// null registers no answer here, for formats expected to import without a dialog. The
		// error test registers its own answer before calling.
		if (antwort != null) {
			Programm.antworte(antwort);
		}
		Programm.fxRun(() -> {
			dm.setSaved(false);
			dm.importSurvey(file, dm.getSetup());
		});
		Programm.handler(ribbon, "handleLine_Paste");
		// Coordinates are computed only for the caves currently selected in the cave list.
		Programm.fxRun(() -> dm.calcAllCaves(liste.getSelectedCaves()));
		Programm.handler(ribbon, "handleView_Daten");
		// The list is copied on the FX thread, so later changes to the model do not alter what the
		// test checks.
		return Programm.fx(() -> List.copyOf(dm.getSortedCaveData()));
	}

	/** Strecke von-nach suchen und ihren berechneten Endpunkt prüfen. */
	static void endpunkt(List<Linie> l, String von, String nach, double x, double y, double z) {
		// Only the first match counts. orElseThrow fails the test if no leg has this from-to pair.
		Linie e = l.stream().filter(k -> k.getRefPunkt().equals(von) && k.getPunkt().equals(nach)).findFirst().orElseThrow();
		assertEquals(x, e.getX(), 0.05, von + "-" + nach);
		assertEquals(y, e.getY(), 0.05, von + "-" + nach);
		assertEquals(z, e.getZ(), 0.05, von + "-" + nach);
	}

	@Test
	void compass() throws Exception {
		// Splay, Wiederholung vor- und rückwärts, Ring A2-A0, Abzweig A1-A3
		List<Linie> l = importiere("a.txt", """
				Survey File: Test
				SURVEY NAME: A
				Compass Units: Degrees  Tape Units: Meters
				FROM\tTO\tLENGTH\tBEARING\tINC\tLEFT\tUP\tDOWN\tRIGHT
				A0\tA1\t10.00\t90.00\t0.00\t1\t1\t1\t1
				A1\t\t2.00\t0.00\t0.00\t0\t0\t0\t0
				A1\tA0\t10.02\t270.00\t0.00\t1\t1\t1\t1
				A0\tA1\t10.04\t90.00\t0.00\t1\t1\t1\t1
				A1\tA2\t10.00\t0.00\t0.00\t1\t1\t1\t1
				A2\tA0\t14.14\t225.00\t0.00\t1\t1\t1\t1
				A1\tA3\t5.00\t180.00\t-10.00\t1\t1\t1\t1
				""", ButtonData.OK_DONE);
		assertEquals(5, l.size());
		assertEquals(10.02, l.get(0).getLänge(), 1e-9);
		endpunkt(l, "A1", "A2", 10.02, 10, 0);
		// Worked example for A1-A3: the horizontal part is 5·cos 10° ≈ 4.92 south, so y = -4.92,
		// and z = -5·sin 10° ≈ -0.87. x stays at A1's 10.02.
		endpunkt(l, "A1", "A3", 10.02, -4.92, -0.87);
	}

	@Test
	void pocketTopo() throws Exception {
		// From and to fill 12-character columns, followed by length, bearing and inclination and
		// the trip tag [1]. Locale.ROOT keeps a dot as the decimal sign.
		String f = "%-12s%-12s %7.2f %7.2f %7.2f [1]%n";
		List<Linie> l = importiere("b.txt", "1 (m, 360)\nTRIPS\n[1]: 2020/05/01 0.00\n\n" + String.format(Locale.ROOT, "%-12s%n%n", "1.0")
				+ String.format(Locale.ROOT, f, "1.0", "1.1", 10.0, 90.0, 0.0) + String.format(Locale.ROOT, f, "1.1", "", 2.0, 0.0, 0.0)
				+ String.format(Locale.ROOT, f, "1.1", "1.2", 10.0, 0.0, 0.0) + String.format(Locale.ROOT, f, "1.2", "1.0", 14.14, 225.0, 0.0)
				+ String.format(Locale.ROOT, f, "1.1", "1.3", 5.0, 180.0, -10.0) + "\n", ButtonData.OK_DONE);
		assertEquals(6, l.size());
		// Stations written as 1.1 and 1.2 are looked up here as points "1" and "2", the part after
		// the dot.
		endpunkt(l, "1","2", 10, 10, 0);
		endpunkt(l, "1","3", 10, -4.92, -0.87);
	}

	@Test
	void qave() throws Exception {
		List<Linie> l = importiere("c.cave", """
				prefix:\tA
				1.0\t-\t\tfalse\t0\t0\t0
				\t1.0\t1.1\tfalse\t10.00\t90.00\t0.00
				### Eingang
				1.1\t1.1\t\tfalse\t2.00\t0.00\t0.00
				\t1.1\t1.2\tfalse\t10.00\t0.00\t0.00
				\t1.2\t1.0\tfalse\t14.14\t225.00\t0.00
				\t1.1\t1.3\tfalse\t5.00\t180.00\t-10.00
				draws:
				""", null);
		assertEquals(6, l.size());
		endpunkt(l, "1","2", 10, 10, 0);
		endpunkt(l, "1","3", 10, -4.92, -0.87);
	}

	@Test
	void sexyTopo() throws Exception {
		List<Linie> l = importiere("d.txt", """
				TRIP 1
				DATE 2020-05-01
				DATA normal from to tape compass clino
				1.0\t1.1\t10.00\t90.00\t0.00
				1.1\t-\t2.00\t0.00\t0.00
				1.1\t1.2\t10.00\t0.00\t0.00
				1.2\t1.0\t14.14\t225.00\t0.00
				1.1\t1.3\t5.00\t180.00\t-10.00
				PLAN
				""", ButtonData.OK_DONE);
		assertEquals(5, l.size());
		endpunkt(l, "1","2", 10, 10, 0);
		endpunkt(l, "1","3", 10, -4.92, -0.87);
	}

	@Test
	void therion() throws Exception {
		List<Linie> l = importiere("e.th", """
				encoding utf-8
				survey test
				  centerline
				    date 2020.05.01
				    data normal from to length compass clino
				    0 1 10.00 90.00 0.00
				    0 1 10.02 90.00 0.00
				    1 0 10.04 270.00 0.00
				    1 - 2.00 0.00 0.00
				    1 2 10.00 0.00 0.00
				    2 0 14.14 225.00 0.00 # Ring
				    1 3 5.00 180.00 -10.00
				  endcenterline
				endsurvey
				""", ButtonData.OK_DONE);
		assertEquals(5, l.size());
		endpunkt(l, "1","2", 10.02, 10, 0);
		endpunkt(l, "1","3", 10.02, -4.92, -0.87);
	}

	@Test
	void topoDroid() throws Exception {
		List<Linie> l = importiere("f.csv", """
				# TopoDroid v 5
				# units meter degree
				1.0@t,1.1@t,10.00,90.00,0.00,0,0,"a"
				1.1@t,-,2.00,0.00,0.00,0,0,""
				1.1@t,1.2@t,10.00,0.00,0.00,0,0,""
				1.2@t,1.0@t,14.14,225.00,0.00,0,0,""
				1.1@t,1.3@t,5.00,180.00,-10.00,0,0,""
				""", ButtonData.OK_DONE);
		assertEquals(5, l.size());
		endpunkt(l, "1","2", 10, 10, 0);
		endpunkt(l, "1","3", 10, -4.92, -0.87);
	}

	@Test
	void toporobot() throws Exception {
		List<Linie> l = importiere("g.text", """
				    -6     1     1     1     1 Test
				    -2     1     1     1     1  01/05/20
				     1    -2     1     1     1     1     1     Hauptgang
				     1    -1     1     1     1     1     0     1     2
				     1     1     1     1     1  10.00  90.00   0.00   1   1   1   1
				     1     2     1     1     1  10.00   0.00   0.00   1   1   1   1
				     2    -1     1     1     1     1     2     1     0
				     2     1     1     1     1  14.14 225.00   0.00   1   1   1   1
				     3    -1     1     1     1     1     1     3     1
				     3     1     1     1     1   5.00 180.00 -10.00   1   1   1   1
				""", null);
		assertEquals(4, l.size());
		endpunkt(l, "1","2", 10, 10, 0);
		// In this format the branch is its own series, so its first leg is looked up as "1" to
		// "1".
		endpunkt(l, "1","1", 10, -4.92, -0.87);
	}

	@Test
	void visualTopo() throws Exception {
		List<Linie> l = importiere("h.tro", """
				Version 5.02

				Param Deca Degd Clino Degd M Dir,Dir,Dir Std 01/05/2020 ;Info;
				1.0 1.0 0.00 0.00 0.00 * * * *
				1.0 1.1 10.00 90.00 0.00 1 1 1 1
				* * 2.00 0.00 0.00 * * * *
				1.1 1.2 10.00 0.00 0.00 1 1 1 1
				1.2 1.0 14.14 225.00 0.00 1 1 1 1
				1.1 1.3 5.00 180.00 -10.00 1 1 1 1 ;Abzweig;
				[Configuration 5.02]
				""", ButtonData.OK_DONE);
		assertEquals(6, l.size());
		endpunkt(l, "1","2", 10, 10, 0);
		endpunkt(l, "1","3", 10, -4.92, -0.87);
	}

	@Test
	void walls() throws Exception {
		List<Linie> l = importiere("i.srv", """
				; Test
				#UNITS A=D
				#DATE 2020-05-01
				#FIX\tA0\t0\t0\t0
				A0\tA1\t10.00\t90.00\t0.00\t<1,1,1,1>
				A1\t-\t2.00\t0.00\t0.00
				A1\tA2\t10.00\t0.00\t0.00
				A2\tA0\t14.14\t225.00\t0.00\t;Ring
				A1\tA3\t5.00\t180.00\t-10.00
				""", null);
		assertEquals(6, l.size());
		endpunkt(l, "A1","A2", 10, 10, 0);
		endpunkt(l, "A1","A3", 10, -4.92, -0.87);
	}

	@Test
	void fremdeOderKaputteDateiMeldetFehlerUndLässtTabelleLeer() throws Exception {
		// An unrecognised text must produce a message naming the file and leave the data empty.
		Programm.Antwort a = Programm.antworte(ButtonData.OK_DONE);
		assertEquals(0, importiere("x.txt", "Hallo\n", null).size());
		assertTrue(a.text.contains("x.txt"), a.text);
		a = Programm.antworte(ButtonData.OK_DONE);
		// The second data line has a non-numeric length. The message must name the file and
		// contain 2, matching that line.
		assertEquals(0, importiere("y.srv", "A0\tA1\t10.00\t90.00\t0.00\nA1\tA2\tzehn\t0.00\t0.00\n", null).size());
		assertTrue(a.text.contains("y.srv") && a.text.contains("2"), a.text);
	}
}
