/*
 * Builds a small cave with DataModel and saves it to the given file for the 3D tests. Each row of
 * the table becomes one cave line; rows with an empty target point are splays and get no LRUD.
 */
package de.bratator.plan3d;

import java.io.File;

import de.bratator.model.DataModel;
import de.bratator.model.Höhle;
import de.bratator.model.Linie;
import javafx.collections.FXCollections;

/** Schreibt eine kleine Testhöhle mit Koordinaten, LRUD, Splays, Abzweig und Ring. */
class Plan3DHöhle {

	static File schreibe(File file) throws Exception {
		DataModel dm = new DataModel();
		dm.newFile();
		Höhle höhle = dm.newCave(FXCollections.observableArrayList());
		höhle.setHöhle("1");
		höhle.setName("Ringhöhle");
		höhle.setLat(49.5);
		höhle.setLon(11.3);
		höhle.setAlt(420);
		// Gang 1: 0-1-2-3-4, Abzweig Gang 2 von 2: 1-2, Ring: 2.2 -> 1.4
		Object[][] züge = {
				{ 1L, "0", 1L, "1", 8.0, 10.0, -5.0 },
				{ 1L, "1", 1L, "2", 6.0, 80.0, 0.0 },
				{ 1L, "2", 1L, "3", 7.0, 90.0, 10.0 },
				{ 1L, "3", 1L, "4", 5.0, 170.0, -3.0 },
				{ 1L, "2", 2L, "1", 6.0, 200.0, -10.0 },
				{ 2L, "1", 2L, "2", 5.0, 120.0, 0.0 },
				{ 2L, "2", 1L, "4", 4.0, 95.0, 5.0 },
				{ 1L, "3", 1L, "", 3.0, 0.0, 0.0 },
				{ 1L, "3", 1L, "", 2.5, 90.0, 20.0 },
				{ 1L, "3", 1L, "", 3.5, 180.0, -10.0 },
				{ 1L, "3", 1L, "", 2.0, 270.0, 60.0 },
				{ 1L, "3", 1L, "", 1.5, 45.0, -60.0 } };
		// id is incremented when it is set, so LRUD uses the next value. The first shot gets left
		// 1 + 2 % 3 = 3.0 and down 0.5; the second gets 1.0 and 1.5.
		long id = 1;
		// Row columns are: from passage, from point, to passage, to point, length, azimuth,
		// inclination. The casts need exactly Long and Double values.
		for (Object[] z : züge) {
			Linie linie = new Linie();
			linie.setHöhle("1");
			linie.setCave(höhle);
			linie.setId(id++);
			linie.setRefGang((Long) z[0]);
			linie.setRefPunkt((String) z[1]);
			linie.setGang((Long) z[2]);
			linie.setPunkt((String) z[3]);
			linie.setLänge((Double) z[4]);
			linie.setAzimut((Double) z[5]);
			linie.setNeigung((Double) z[6]);
			linie.setGerät(1);
			if (!((String) z[3]).isEmpty()) {
				linie.setLinks(1.0 + id % 3);
				linie.setRechts(1.5);
				linie.setOben(2.0);
				linie.setUnten(0.5 + id % 2);
			}
			dm.getCaveData().add(linie);
		}
		dm.saveFile(file);
		return file;
	}
}
