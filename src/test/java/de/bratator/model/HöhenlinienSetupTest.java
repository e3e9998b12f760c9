/*
 * Tests two features through the running app: loading GML contour lines into the plan, and taking
 * settings from another saved file one section at a time. ladeHöhenlinien repeats on the FX thread
 * what the ribbon does once a contour file has been chosen. The contour test first imports a small
 * survey through SurveyImportTest.importiere so that there is a cave to draw. The settings test
 * saves a second DataModel and loads it back with the section flags set in the user preferences.
 */
package de.bratator.model;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.controller.CaveListController;
import de.bratator.controller.RibbonController;
import de.bratator.controller.SetupController;
import de.bratator.enums.Vertik;
import de.bratator.enums.Winkel;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.paint.Color;

/** Höhenlinien (.gml) im Plan und Einstellungen aus einer anderen BrataTor-Datei. */
class HöhenlinienSetupTest {

	@TempDir
	Path dir;

	/**
	 * Two features in the two GML coordinate notations: a comma-separated coordinates list with
	 * three points at ELEV 800, and a space-separated posList with two points at ELEV 810.
	 */
	static final String GML = """
			<?xml version="1.0" encoding="utf-8" ?>
			<ogr:FeatureCollection xmlns:ogr="http://ogr.maptools.org/" xmlns:gml="http://www.opengis.net/gml">
			  <gml:featureMember><ogr:contour fid="contour.0">
			    <ogr:geometryProperty><gml:LineString><gml:coordinates>499990,5199990 500010,5199990 500010,5200010</gml:coordinates></gml:LineString></ogr:geometryProperty>
			    <ogr:ELEV>800</ogr:ELEV>
			  </ogr:contour></gml:featureMember>
			  <gml:featureMember><ogr:contour fid="contour.1">
			    <ogr:geometryProperty><gml:LineString><gml:posList>499980 5199980 500020 5199980</gml:posList></gml:LineString></ogr:geometryProperty>
			    <ogr:ELEV>810</ogr:ELEV>
			  </ogr:contour></gml:featureMember>
			</ogr:FeatureCollection>
			""";

	/** Was handleHöhenlinienLaden hinter dem Dateidialog tut. */
	static void ladeHöhenlinien(DataModel dm, RibbonController ribbon, CaveListController liste, File file) throws Exception {
		// The toggle method is private, so it is fetched by reflection and made accessible before
		// the lambda invokes it on the FX thread.
		Method toggle = RibbonController.class.getDeclaredMethod("setToggleHöhelinienAnzeigen", boolean.class);
		toggle.setAccessible(true);
		// The steps run in one FX call, so the file path, the loaded lines, the display flags and
		// the ribbon toggle are all set before drawCaves repaints.
		Programm.fx(() -> {
			dm.setSaved(false);
			dm.getContour().setContourFile(file.getPath());
			dm.getContour().loadContour(file);
			dm.getContour().setContourDisplay(true);
			dm.getContour().setContourLoad(true);
			toggle.invoke(ribbon, true);
			liste.drawCaves();
			return null;
		});
	}

	@Test
	void höhenlinienErscheinenIm3DPlan() throws Exception {
		BrataTor app = Programm.start();
		DataModel dm = app.getDataModel();
		RibbonController ribbon = (RibbonController) feld(app, "ribbonController");
		CaveListController liste = (CaveListController) feld(app, "cavelistController");
		// A file must be open with a cave in it. This survey gives 1.1 at 10 m east and 1.2 at 10
		// m further north.
		SurveyImportTest.importiere(dir, "h.txt", "TRIP 1\n1.0\t1.1\t10.00\t90.00\t0.00\n1.1\t1.2\t10.00\t0.00\t0.00\n", ButtonData.OK_DONE);
		File gml = dir.resolve("h.gml").toFile();
		Files.writeString(gml.toPath(), GML);
		ladeHöhenlinien(dm, ribbon, liste, gml);
		List<Linie> l = dm.getContour().getContourLines();
		// The expected count is three lines for a three-point and a two-point string, with z 800,
		// 800 and 810. The third line's x of 500020 is the last x of the posList.
		assertEquals(3, l.size());
		assertEquals(List.of(800.0, 800.0, 810.0), l.stream().map(Linie::getZ).toList());
		assertEquals(500020, l.get(2).getX(), 1e-9);
		Programm.fxRun(ribbon::handleView_Plan_Animation);
		// Colours are only assigned once the 3D plan has been built after the FX call returns, so
		// the loop polls every 100 ms for up to about 5 s.
		for (int i = 0; i < 50 && l.get(0).getColor() == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(l.get(0).getColor(), "im 3D-Plan berechnet");
		// Keine GML-Datei: Meldung, Liste leer
		Programm.Antwort a = Programm.antworte(ButtonData.OK_DONE);
		// The XML is valid but holds no GML features.
		Files.writeString(gml.toPath(), "<?xml version=\"1.0\"?>\n<kml>\n</kml>\n");
		ladeHöhenlinien(dm, ribbon, liste, gml);
		assertTrue(a.text.contains("h.gml"), a.text);
		// l still refers to the list fetched earlier, so this checks that the failed load empties
		// that same list.
		assertEquals(0, l.size());
	}

	@Test
	void einstellungenAusAndererDateiJeBereich() throws Exception {
		BrataTor app = Programm.start();
		DataModel dm = app.getDataModel();
		RibbonController ribbon = (RibbonController) feld(app, "ribbonController");
		SetupController setup = (SetupController) feld(ribbon, "setupController");
		File file = dir.resolve("andere.xml").toFile();
		// The other file is built and saved on the FX thread. setSaved(true) keeps the following
		// New from stopping on unsaved changes.
		Programm.fxRun(() -> {
			DataModel andere = new DataModel();
			andere.newFile();
			andere.getSetup().setGrenzwinkelAbzweig(12.0);
			// The new device is added beside those that newFile creates; the later count of 2
			// without devices and 3 with them relies on this.
			andere.getGeräte().add(new Gerät(3, "Laser", 0, 0, Winkel.GRAD, 0, null, 0, Winkel.GRAD, Vertik.HORIZONTAL));
			andere.getEbenen().add(new Ebene(2, "Oben"));
			andere.getVermesser().add(new Vermesser(1, "Anna"));
			andere.getFarben().getFarben()[0] = Color.RED;
			andere.getSymbole().get(0).setBezeichnung("Quelle X");
			andere.saveFile(file);
			dm.setSaved(true);
			ribbon.handleButton_File_New();
		});
		// loadSettings reads its section flags from these user preference keys, as the selection
		// dialog would set them.
		Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
		// Wie der Auswahldialog: erst ohne Geräte und Symbole, dann alles
		for (boolean alle : new boolean[] { false, true }) {
			for (String teil : new String[] { "Allgemein", "Ebenen", "Vermesser", "Farben" }) {
				prefs.putBoolean("Setup" + teil, true);
			}
			prefs.putBoolean("SetupGeräte", alle);
			prefs.putBoolean("SetupSymbole", alle);
			Programm.fxRun(() -> {
				// Both passes load into the same dm without a new file in between, so the second
				// pass adds devices and symbols on top of the first.
				dm.loadSettings(file);
				setup.loadSetup();
				dm.setSaved(false);
			});
			assertEquals(12.0, dm.getSetup().getGrenzwinkelAbzweig());
			// Imported levels and surveyors are expected at the end of their lists, so only the
			// last entry is compared.
			assertEquals("Oben", dm.getEbenen().get(dm.getEbenen().size() - 1).getBezeichnung());
			assertEquals("Anna", dm.getVermesser().get(dm.getVermesser().size() - 1).getName());
			assertEquals(Color.RED, dm.getFarben().getFarben()[0]);
			assertEquals(alle ? 3 : 2, dm.getGeräte().size());
			// The symbol name may only come across in the pass where SetupSymbole is true.
			assertEquals(alle, "Quelle X".equals(dm.getSymbole().get(0).getBezeichnung()));
		}
	}
}
