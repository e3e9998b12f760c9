/*
 * Tests of the cave list, cave master data, coordinate copy and work sheets drive a started
 * BrataTor app. They read private controller fields through feld, call handler methods by name
 * through Programm.handler and then check the data model. Each test first opens an XML file that
 * DateiJobTest.datei writes into the temporary directory with the given cave names. The static
 * helpers reach the cave list controller through DateiJobTest.liste. wähle sets the cave selection
 * that the model's isSelected flags and the sheets rely on. Dialog answers are set with
 * Programm.antworte before the handler whose confirmation they answer.
 */
package de.bratator.controller;

import static de.bratator.controller.DateiJobTest.datei;
import static de.bratator.Programm.feld;
import static de.bratator.controller.DateiJobTest.namen;
import static de.bratator.controller.DateiJobTest.öffne;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.model.Höhle;
import de.bratator.model.Sheet;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/** Caves (new, delete, select, reorder, master data, coordinates) and work sheets. */
class HöhlenJobTest {

	/**
	 * JUnit gives each test its own temporary directory, so the XML files of different tests never
	 * meet.
	 */
	@TempDir
	Path dir;

	/**
	 * The cast to ListView<Höhle> cannot be checked at runtime, which is why the unchecked warning
	 * is suppressed.
	 */
	@SuppressWarnings("unchecked")
	static ListView<Höhle> höhlen(BrataTor app) throws Exception {
		return (ListView<Höhle>) feld(liste(app), "caveList");
	}

	static void wähle(BrataTor app, int... indices) throws Exception {
		ListView<Höhle> lv = höhlen(app);
		// The selection is cleared first, so afterwards exactly the given rows are selected, and a
		// call with no indices leaves nothing selected; selecting 0 and 2 keeps both rows, so the
		// list allows several.
		Programm.fxRun(() -> {
			lv.getSelectionModel().clearSelection();
			for (int i : indices)
				lv.getSelectionModel().select(i);
		});
	}

	static List<String> gewählt(BrataTor app) throws Exception {
		CaveListController clc = liste(app);
		// Returns the identifiers (getHöhle) of the selected caves in the order getSelectedCaves
		// gives them, so tests can compare against lists such as ["B", "C"].
		return Programm.fx(() -> clc.getSelectedCaves().stream().map(Höhle::getHöhle).toList());
	}

	static CaveDataController daten(BrataTor app) throws Exception {
		return (CaveDataController) feld(liste(app), "cavedataController");
	}

	/** Types into a master data field and moves the focus on, which commits it. */
	static void tippe(BrataTor app, String feldName, String text) throws Exception {
		CaveDataController cdc = daten(app);
		// feldName must name a TextField field of CaveDataController, as the tests do with
		// "nameField", "latField", "lonField" and "utmZoneLat".
		TextField f = (TextField) feld(cdc, feldName);
		Programm.fxRun(() -> {
			// Focusing the stage first means f.requestFocus is a real focus change even if f
			// already held the focus.
			app.getStage().requestFocus();
			f.requestFocus();
			f.setText(text);
		});
		// Moving the focus to the list in a second run makes the field lose focus, which is what
		// commits the text, so callers can read the model right after tippe returns.
		Programm.fxRun(() -> liste(app).requestFocus());
	}

	static CaveListController liste(BrataTor app) {
		// Checked exceptions are wrapped in IllegalStateException so that liste can be called
		// inside lambdas, as in tippe and gewählt.
		try {
			return DateiJobTest.liste(app);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void neueHöhlenAnlegenUndLöschenNurNachJa() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "h.xml", "A"));
		CaveListController clc = liste(app);
		// One cave from the file plus two new ones gives three, and the first selected cave is the
		// one with id 2.
		Programm.handler(clc, "handleCave_New");
		Programm.handler(clc, "handleCave_New");
		assertEquals(3, app.getDataModel().getCaveList().size());
		assertEquals(2L, Programm.fx(() -> clc.getSelectedCaves().get(0).getCave_id()));

		// Deletion is tried on row 0: with NO the count stays at three, with YES it falls to two.
		wähle(app, 0);
		Programm.antworte(ButtonData.NO);
		Programm.handler(clc, "handleCave_Delete");
		assertEquals(3, app.getDataModel().getCaveList().size());
		Programm.antworte(ButtonData.YES);
		Programm.handler(clc, "handleCave_Delete");
		assertEquals(2, app.getDataModel().getCaveList().size());
		// No line data is left in the model, and exactly one cave is selected after the delete.
		assertTrue(app.getDataModel().getCaveData().isEmpty());
		assertEquals(1, gewählt(app).size());
	}

	@Test
	void auswahlMarkiertHöhlenUndZiehenOrdnetSieUm() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "z.xml", "A", "B", "C"));
		// Rows 0 and 2 mark A and C: the sorted list's isSelected flags read true, false, true.
		wähle(app, 0, 2);
		assertEquals(List.of(true, false, true), app.getDataModel().getSortedCaveList().stream().map(Höhle::isSelected).toList());

		// drag C onto A: C is selected, the drop lands on the cell showing A
		wähle(app, 2);
		ListView<Höhle> lv = höhlen(app);
		Programm.fxRun(() -> {
			// Only rendered cells are found by the lookup, so this picks the cell whose index is
			// 0, the one showing A.
			ListCell<?> ziel = (ListCell<?>) lv.lookupAll(".list-cell").stream()
					.filter(n -> ((ListCell<?>) n).getIndex() == 0).findFirst().get();
			// The dragboard is built over the clipboard that lokal() creates, and it carries the
			// string "Cave" as its content.
			Dragboard db = DragboardHelper.createDragboard(lokal());
			ClipboardContent c = new ClipboardContent();
			c.putString("Cave");
			db.setContent(c);
			// DRAG_DROPPED with MOVE is fired straight at the target cell, with ziel as gesture
			// target and no gesture source.
			ziel.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0, TransferMode.MOVE, null, ziel, null));
		});
		// The selected C is moved in front of A, so the order becomes C, A, B.
		assertEquals(List.of("C", "A", "B"), namen(app.getDataModel()));
	}

	static TKClipboard lokal() {
		try {
			// LocalClipboard is reached by reflection and its constructor made accessible, since
			// the class is internal to JavaFX; any failure becomes IllegalStateException so the
			// call can sit inside the fxRun lambda.
			var k = Class.forName("com.sun.javafx.tk.LocalClipboard").getDeclaredConstructor();
			k.setAccessible(true);
			return (TKClipboard) k.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void stammdatenWerdenBeimVerlassenDesFeldesÜbernommen() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "s.xml", "A", "B"));
		wähle(app, 1);
		RibbonController rc = DateiJobTest.ribbon(app);
		Programm.fxRun(() -> {
			try {
				((javafx.scene.control.TabPane) feld(rc, "tabPane")).getSelectionModel().select((javafx.scene.control.Tab) feld(rc, "tabHöhlen"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// b is the second cave in sorted order, B, the one selected by wähle(app, 1).
		Höhle b = app.getDataModel().getSortedCaveList().get(1);
		tippe(app, "nameField", "Tiefe Grotte");
		assertEquals("Tiefe Grotte", b.getName());
		// A latitude of 95 is outside the allowed range and ends up as 85.0.
		tippe(app, "latField", "95"); // out of range: clamped
		assertEquals(85.0, b.getLat());
		// Degrees, minutes and seconds are read: 47 + 30/60 + 36/3600 = 47 + 0.5 + 0.01 = 47.51.
		tippe(app, "latField", "47°30'36\"");
		// A comma decimal separator is accepted: "11,5" gives 11.5.
		tippe(app, "lonField", "11,5");
		assertEquals(47.51, b.getLat(), 1e-9);
		assertEquals(11.5, b.getLon(), 1e-9);
		// UTM zone for longitude 11.5: floor((11.5 + 180) / 6) + 1 = floor(31.92) + 1 = 32.
		assertEquals(32, b.getZoneLon());
		// Südhalbkugel: ein geleertes Band lässt die Lage der Höhle unverändert
		tippe(app, "latField", "-33,9");
		tippe(app, "lonField", "18,4");
		// UTM band for latitude -33.9: the 8° bands start at C for -80°, and (-33.9 + 80) / 8 =
		// 5.76 gives band index 5, which is C, D, E, F, G, H, so H.
		assertEquals('H', b.getZoneLat());
		tippe(app, "utmZoneLat", "");
		assertEquals(-33.9, b.getLat(), 1e-9);
	}

	@Test
	void koordinatenKopierenUndBeiAnderHöhleEinfügen() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "k.xml", "A", "B"));
		Höhle a = app.getDataModel().getSortedCaveList().get(0);
		Höhle b = app.getDataModel().getSortedCaveList().get(1);
		// A gets coordinates and height, and calcCave is run on the model before the copy.
		Programm.fxRun(() -> { a.setLat(47.5); a.setLon(11.5); a.setAlt(650); app.getDataModel().calcCave(a); });
		CaveListController clc = liste(app);
		wähle(app, 0);
		// The stage and then the list controller take the focus before the copy handler is called.
		Programm.fxRun(() -> { app.getStage().requestFocus(); clc.requestFocus(); });
		Programm.handler(clc, "handleKoor_Copy");
		// The status label belongs to the bratatorController held by the list controller.
		Label status = (Label) feld(feld(clc, "bratatorController"), "status");
		// Degrees are shown with seven decimals and the height with two, all with a comma
		// separator.
		assertEquals("Breite: 47,5000000°, Länge: 11,5000000°, Höhe: 650,00 m", Programm.fx(status::getText));

		wähle(app, 1);
		// With NO the paste leaves B at latitude 0.0; with YES B takes A's latitude, longitude and
		// height, within tolerances matching the shown decimals.
		Programm.antworte(ButtonData.NO);
		Programm.handler(clc, "handleKoor_Paste");
		assertEquals(0.0, b.getLat());
		Programm.antworte(ButtonData.YES);
		Programm.handler(clc, "handleKoor_Paste");
		assertEquals(47.5, b.getLat(), 1e-7);
		assertEquals(11.5, b.getLon(), 1e-7);
		assertEquals(650.0, b.getAlt(), 1e-6);
	}

	@Test
	void arbeitsblattSpeichernAktualisierenLöschen() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "b.xml", "A", "B", "C"));
		// The sheet controller is a field of the app itself, not of the list controller.
		CaveSheetController csc = (CaveSheetController) feld(app, "cavesheetController");
		wähle(app, 0);
		// A new sheet is made from the current selection, A; the model then holds two sheets, the
		// second besides the file's own sheet.
		Programm.handler(csc, "handleSheet_New");
		Sheet neu = Programm.fx(() -> csc.getSelectedSheets().get(0));
		assertEquals(2, app.getDataModel().getCaveSheet().size());
		assertEquals(List.of("A"), neu.getSelect().stream().map(s -> s.getCave().getHöhle()).toList());

		wähle(app, 1, 2);
		// Update replaces the new sheet's caves with the current selection, so A is replaced by B
		// and C.
		Programm.handler(DateiJobTest.ribbon(app), "handleSheet_Update"); // Ctrl+U
		assertEquals(List.of("B", "C"), neu.getSelect().stream().map(s -> s.getCave().getHöhle()).toList());

		// Deleting the new sheet with YES leaves the one sheet the file came with, named "Blatt "
		// followed by the file name.
		Programm.antworte(ButtonData.YES);
		Programm.handler(csc, "handleSheet_Delete");
		assertEquals(1, app.getDataModel().getCaveSheet().size());
		assertEquals("Blatt b.xml", app.getDataModel().getCaveSheet().get(0).getBezeichnung());
	}

	@Test
	void arbeitsblattAuswählenStelltHöhlenauswahlWiederHer() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "w.xml", "A", "B", "C"));
		CaveSheetController csc = (CaveSheetController) feld(app, "cavesheetController");
		@SuppressWarnings("unchecked")
		ListView<Sheet> blätter = (ListView<Sheet>) feld(csc, "caveSheet");
		Programm.fxRun(() -> blätter.getSelectionModel().clearAndSelect(0));
		wähle(app, 1, 2);
		// Sheet 0 is selected first, so the update is stored into it.
		Programm.handler(csc, "handleSheet_Update"); // sheet 0 now holds B and C
		wähle(app, 0);
		// Choosing cave row 0 alone changes only the cave selection, not the stored sheet.
		assertEquals(List.of("A"), gewählt(app));

		// The sheet selection is cleared first, since select(0) on a row that is already selected
		// would not change the selection; the reselect then restores B and C.
		Programm.fxRun(() -> blätter.getSelectionModel().clearSelection());
		Programm.fxRun(() -> blätter.getSelectionModel().select(0));
		assertEquals(List.of("B", "C"), gewählt(app));
	}

	@Test
	void neuesBlattBehältSeinNamensfeldWennDieZelleNeuGezeichnetWird() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "n.xml", "A", "B"));
		CaveSheetController csc = (CaveSheetController) feld(app, "cavesheetController");
		@SuppressWarnings("unchecked")
		ListView<Sheet> blätter = (ListView<Sheet>) feld(csc, "caveSheet");
		// The stage takes the focus so the edit that handleSheet_New starts can give its text
		// field the focus.
		Programm.fxRun(() -> app.getStage().requestFocus());
		Programm.handler(csc, "handleSheet_New");
		Programm.fx(() -> null); // the queued edit has run
		// In the window the layout pass that follows redraws the newly selected cell (its selected
		// state changed); here that redraw is brought about after the edit has started.
		Programm.fxRun(() -> {
			// Index 1 is the new sheet, after the file's own sheet at index 0.
			ListCell<?> zelle = (ListCell<?>) blätter.lookupAll(".list-cell").stream()
					.filter(n -> ((ListCell<?>) n).getIndex() == 1).findFirst().get();
			// Switching the selected state off and on makes the cell redraw while its edit runs.
			zelle.updateSelected(false);
			zelle.updateSelected(true);
		});
		Thread.sleep(300); // a few pulses
		// After the redraw the list still edits row 1, so the name field has survived.
		assertEquals(1, Programm.fx(blätter::getEditingIndex));
		Programm.fxRun(() -> {
			((TextField) app.getStage().getScene().getFocusOwner()).setText("Nordteil");
			blätter.requestFocus();
		});
		assertEquals("Nordteil", app.getDataModel().getCaveSheet().get(1).getBezeichnung());
	}

	@Test
	void eineWiederverwendeteZelleBenenntBeimAbbrechenKeinAnderesBlattUm() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "u.xml", "A", "B"));
		CaveSheetController csc = (CaveSheetController) feld(app, "cavesheetController");
		@SuppressWarnings("unchecked")
		ListView<Sheet> blätter = (ListView<Sheet>) feld(csc, "caveSheet");
		Programm.fxRun(() -> app.getStage().requestFocus());
		Programm.handler(csc, "handleSheet_New");
		Programm.fx(() -> null); // the queued edit has run
		// The list reuses the editing cell for another row, as scrolling does, while the name is typed.
		Programm.fxRun(() -> {
			// The cell that is editing is found by isEditing rather than by index, because its
			// index is about to change.
			ListCell<?> zelle = (ListCell<?>) blätter.lookupAll(".list-cell").stream()
					.filter(n -> ((ListCell<?>) n).isEditing()).findFirst().get();
			((TextField) app.getStage().getScene().getFocusOwner()).setText("Nordteil");
			// The editing cell is moved to row 0 while "Nordteil" sits in its field.
			zelle.updateIndex(0);
		});
		// Sheet 0 keeps its name from the file, while the typed name ends up on sheet 1, the sheet
		// that was being edited.
		assertEquals("Blatt u.xml", app.getDataModel().getCaveSheet().get(0).getBezeichnung());
		assertEquals("Nordteil", app.getDataModel().getCaveSheet().get(1).getBezeichnung());
	}
}
