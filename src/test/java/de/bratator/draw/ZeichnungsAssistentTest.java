/*
 * Runs the drawing wizard on the plan view and checks the survey lines and points it creates, as
 * well as repeat runs, cancel and undo. The second test opens two caves at different coordinates,
 * each with a profile offset, and checks that the dashed profile lines end at the same offset from
 * each cave's own stations. Each wizard run is preceded by the dialog answer it needs.
 */
package de.bratator.draw;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import de.bratator.Programm;
import de.bratator.model.DataModel;
import de.bratator.model.Höhle;
import de.bratator.model.Linie;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ListView;

class ZeichnungsAssistentTest extends ZeichnenBasis {

	long anzahl(Zeichnung z, DrawTypes typ) {
		return z.getElements().stream().filter(e -> e.getType() == typ).count();
	}

	@Test
	void assistentRasterMesslinien() throws Exception {
		öffne();
		Zeichnung z = zeichnung();
		int linien = app.getDataModel().getFilteredDrawData().size();
		assertTrue(linien >= 4);

		// The wizard is expected to add one SURVEY line and one POINT for each filtered leg.
		Programm.antworte(ButtonData.OK_DONE);
		Programm.handler(ribbon, "handleDraw_Wizard");
		assertEquals(linien, anzahl(z, DrawTypes.SURVEY));
		assertEquals(linien, anzahl(z, DrawTypes.POINT));
		// Paths are relative to their start, so an end more than 1 from the origin shows that the
		// second survey line has real length.
		Element erste = z.getElements().stream().filter(e -> e.getType() == DrawTypes.SURVEY).skip(1).findFirst().get();
		assertTrue(erste.getPath().get(1).magnitude() > 1);
		// The wizard leaves the display of survey lines off; messlinienAnzeigen below turns it on.
		assertTrue(!z.isDrawMesslinien());

		// Zweiter Lauf ersetzt die Linien (Voreinstellung), Abbrechen ändert nichts
		Programm.antworte(ButtonData.OK_DONE);
		Programm.handler(ribbon, "handleDraw_Wizard");
		assertEquals(linien, anzahl(z, DrawTypes.SURVEY));
		// The cancelled run leaves the count unchanged.
		Programm.antworte(ButtonData.CANCEL_CLOSE);
		Programm.handler(ribbon, "handleDraw_Wizard");
		assertEquals(linien, anzahl(z, DrawTypes.SURVEY));

		// Ein Rückgängig nimmt den ganzen Lauf zurück: die Linien des ersten Laufs sind wieder da
		Programm.handler(ribbon, "handleUndo");
		assertEquals(linien, anzahl(z, DrawTypes.SURVEY));

		Programm.fxRun(() -> ribbon.gridAnzeigen());
		assertTrue(z.isDrawGrid());
		Programm.fxRun(() -> ribbon.messlinienAnzeigen());
		assertTrue(z.isDrawMesslinien());
	}

	@Test
	void assistentProfillinienJederHöhleAnIhremOrt() throws Exception {
		öffne();
		// zwei Höhlen an verschiedenen Orten, je ein Zug mit Profilversatz (3, 4)
		File file = dir.resolve("zwei.xml").toFile();
		DataModel dm = new DataModel();
		dm.newFile();
		// Each further cave sits 0.001° further north and 0.002° further east. Each has one 10 m
		// leg due east with profile offset (3,4).
		for (int c = 0; c < 2; c++) {
			Höhle h = dm.newCave(FXCollections.observableArrayList());
			h.setHöhle("" + (c + 1));
			h.setLat(49.5 + c * 0.001);
			h.setLon(11.3 + c * 0.002);
			Linie l = new Linie();
			l.setHöhle(h.getHöhle());
			l.setCave(h);
			l.setId(c + 1);
			l.setRefGang(1);
			l.setRefPunkt("0");
			l.setGang(1);
			l.setPunkt("1");
			l.setLänge(10);
			l.setAzimut(90);
			l.setProfilX(3);
			l.setProfilY(4);
			dm.getCaveData().add(l);
		}
		dm.saveFile(file);
		ListView<?> höhlen = feld(feld(app, "cavelistController"), "caveList");
		Programm.fxRun(() -> {
			ribbon.openFile(file);
			höhlen.getSelectionModel().selectAll();
			// Profile layout is on, so the wizard adds the dashed profile lines.
			app.getDataModel().getRibbon().setLayoutProfile(true);
			ribbon.handleView_Plan_Grundriss();
			ribbon.viewZeichnung();
		});
		Programm.antworte(ButtonData.OK_DONE);
		Programm.handler(ribbon, "handleDraw_Wizard"); // legt die erste Zeichnung an
		Zeichnung z = zeichnung();
		// the dashed line runs from each survey point by the profile offset, in both caves
		var striche = z.getElements().stream().filter(e -> e.getType() == DrawTypes.SURVEY_DASH).toList();
		// There is one dashed line per cave, and each ends at (3,4) from its station wherever the
		// cave lies.
		assertEquals(2, striche.size());
		for (Element e : striche) {
			assertEquals(3, e.getPath().get(1).getX(), 1e-6);
			assertEquals(4, e.getPath().get(1).getY(), 1e-6);
		}
	}
}
