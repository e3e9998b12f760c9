/*
 * Drives the running application through a cave's data fields: it opens a one-cave project,
 * selects that cave and switches the ribbon to the caves tab. It then types coordinates and polls
 * until the cave model and the visible fields both carry non-zero elevation, declination and
 * annual change. A second edit through the northing field must produce three new values, so
 * dienste takes the first result as its baseline. Helpers from DateiJobTest and HöhlenJobTest
 * supply the file, opening, selection and typing, and all model and control reads go through
 * Programm.fx.
 */
package de.bratator.controller;

import static de.bratator.controller.DateiJobTest.datei;
import static de.bratator.Programm.feld;
import static de.bratator.controller.DateiJobTest.öffne;
import static de.bratator.controller.HöhlenJobTest.daten;
import static de.bratator.controller.HöhlenJobTest.tippe;
import static de.bratator.controller.HöhlenJobTest.wähle;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.model.Höhle;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

/** Editing a cave's coordinates fills DEM, declination and annual change from the stand-in servers. */
class AussenDiensteTest {

	@TempDir
	Path dir;

	@Test
	void koordinatenFüllenHöheUndDeklinationVomStandIn() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "dienste.xml", "A"));
		wähle(app, 0);
		RibbonController rc = DateiJobTest.ribbon(app);
		Tab höhlenTab = (Tab) feld(rc, "tabHöhlen");
		TabPane tabs = (TabPane) feld(rc, "tabPane");
		Programm.fxRun(() -> tabs.getSelectionModel().select(höhlenTab));
		Höhle a = app.getDataModel().getSortedCaveList().get(0);

		// The values use a decimal comma, as the fields are fed the way a user would type them.
		tippe(app, "latField", "47,5");
		tippe(app, "lonField", "11,5");
		// With a null baseline, any non-zero triple that the fields also show is accepted.
		double[] erst = dienste(app, a, null);

		tippe(app, "hochwertField", "3000000"); // UTM northing: converted to lat/lon, looked up again
		dienste(app, a, erst); // other values for the other place
	}

	/** Waits (up to 20 s) until DEM, declination and annual change are non-zero and differ from before, and the fields show them. */
	static double[] dienste(BrataTor app, Höhle h, double[] vorher) throws Exception {
		CaveDataController cdc = daten(app);
		DecimalFormat f = new DecimalFormat("0.00");
		// 200 rounds with a 100 ms sleep give the 20 s limit; each round reads the model and the
		// fields afresh on the FX thread.
		for (int i = 0; i < 200; i++) {
			double[] w = Programm.fx(() -> new double[] { h.getDem(), h.getDeklination(), h.getÄnderung() });
			// The expected texts are the model values in two-decimal form with the default
			// locale's symbols, e.g. 1234.567 becomes 1234.57, so a match shows the fields were
			// refreshed from the model.
			String[] soll = { f.format(w[0]), f.format(w[1]), f.format(w[2]) };
			String[] gezeigt = Programm.fx(() -> new String[] { text(cdc, "dem"), text(cdc, "deklination"), text(cdc, "änderung") });
			// All three values must be non-zero and, given a baseline, each must differ from its
			// old value; if only one or two have changed, the loop keeps waiting.
			if (w[0] != 0 && w[1] != 0 && w[2] != 0 && (vorher == null || (w[0] != vorher[0] && w[1] != vorher[1] && w[2] != vorher[2]))
					&& Arrays.equals(soll, gezeigt))
				return w;
			Thread.sleep(100);
		}
		// This is reached only after all 200 rounds; fail throws, so the return after it never
		// runs.
		fail("DEM/Deklination/Änderung nicht gefüllt: " + h.getDem() + " " + h.getDeklination() + " " + h.getÄnderung());
		return null;
	}

	static String text(CaveDataController cdc, String name) {
		try {
			// Checked exceptions from feld are wrapped unchecked so that text can be called inside
			// the lambda given to Programm.fx.
			return ((TextField) feld(cdc, name)).getText();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
