/*
 * Saves a small model with one cave, two lines, a sheet and two setup values, opens the file into
 * a new model and checks that each value comes back.
 */
package de.bratator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bratator.Programm;
import javafx.collections.FXCollections;

class FileHandlerTest {

	@TempDir
	Path dir;

	@Test
	void gespeicherteDateiÖffnetSichMitGleichemInhalt() throws Exception {
		Programm.start();
		DataModel dm = new DataModel();
		dm.newFile();
		Höhle höhle = dm.newCave(FXCollections.observableArrayList());
		höhle.setHöhle("7");
		höhle.setName("Testhöhle");
		for (int i = 1; i <= 2; i++) {
			Linie linie = new Linie();
			linie.setHöhle("7");
			linie.setCave(höhle);
			linie.setId(i);
			linie.setRefGang(1);
			linie.setRefPunkt("" + (i - 1));
			linie.setGang(1);
			linie.setPunkt("" + i);
			linie.setLänge(10.5 * i);
			dm.getCaveData().add(linie);
		}
		Sheet sheet = dm.newSheet(FXCollections.observableArrayList());
		sheet.setBezeichnung("Blatt A");
		sheet.getSelect().add(new Select(höhle));
		dm.getSetup().setGrenzwinkelAbzweig(12.0);
		dm.getSetup().setFont2("Serif");

		File file = dir.resolve("test.xml").toFile();
		dm.saveFile(file);
		DataModel neu = new DataModel();
		// openFile reports success by returning true.
		assertTrue(neu.openFile(file));

		assertEquals("Testhöhle", neu.getCaveList().get(0).getName());
		assertEquals(2, neu.getCaveData().size());
		// The sorted second line is 10.5 × 2 = 21 m long.
		assertEquals(21.0, neu.getSortedCaveData().get(1).getLänge(), 1e-9);
		assertEquals("Blatt A", neu.getCaveSheet().get(0).getBezeichnung());
		// After reload, the sheet's selection still points to the cave through its id.
		assertEquals(höhle.getCave_id(), neu.getCaveSheet().get(0).getSelect().get(0).getCave_id());
		// Setup values are written to the file too, not only the cave data.
		assertEquals(12.0, neu.getSetup().getGrenzwinkelAbzweig());
		assertEquals("Serif", neu.getSetup().getFont2());
	}
}
