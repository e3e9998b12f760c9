/*
 * Drives the line data table of the running application. öffne writes a small project, opens it
 * through the ribbon and switches to the data view, keeping the app, ribbon, table controller and
 * table in static fields that every helper and test shares. Edits go through the table's own
 * editing cell (edit, type, Enter) or through ribbon and controller handlers, and results are read
 * back as compact row strings from zeilen. Most tests then undo and redo to show that each action
 * is one undo step, and the last test checks the undo manager's limit on its own, without the UI.
 */
package de.bratator.controller;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.enums.FillColumns;
import de.bratator.model.DataModel;
import de.bratator.model.Höhle;
import de.bratator.model.Linie;
import de.bratator.undo.EditCommand;
import de.bratator.undo.UndoManager;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class DatenTabelleTest {

	/**
	 * These fields are reassigned by every öffne call, so each test must call öffne before using
	 * any helper.
	 */
	static BrataTor app;
	static RibbonController ribbon;
	static CaveDataTableController cdt;
	static TableView<Linie> table;

	static void öffne() throws Exception {
		öffne(false);
	}

	/** Schreibt eine kleine Datei mit Höhle 7 (Bezug, zwei Messlinien, eine Hilfslinie), auf Wunsch dazu Höhle 8 mit Lücke in den Ids, öffnet sie und zeigt die Tabelle. */
	@SuppressWarnings("unchecked")
	static void öffne(boolean zweiHöhlen) throws Exception {
		app = Programm.start();
		ribbon = (RibbonController) feld(app, "ribbonController");
		cdt = (CaveDataTableController) feld(app, "cavedatatableController");
		table = (TableView<Linie>) feld(cdt, "dataTable");
		DataModel dm = new DataModel();
		dm.newFile();
		// Each row is refGang, refPunkt, gang, punkt, length, with ids 0 to 3 in sequence; row 3's
		// empty target point marks it as the auxiliary line, which later tests filter for.
		höhle(dm, "7", new long[] { 0, 1, 2, 3 }, new String[][] { { "1", "0", "1", "0", "0" }, { "1", "0", "1", "1", "10" }, { "1", "1", "1", "2", "5" }, { "1", "2", "1", "", "2" } });
		// Cave 8 uses ids 0 and 2, the gap that the two-cave delete test needs.
		if (zweiHöhlen)
			höhle(dm, "8", new long[] { 0, 2 }, new String[][] { { "2", "0", "2", "1", "3" }, { "2", "1", "2", "2", "4" } });
		// The file goes to the system temp directory, since this static helper has no access to a
		// JUnit temporary directory.
		File f = Files.createTempFile("dt", ".xml").toFile();
		dm.saveFile(f);
		// Opening, switching to the data view and requesting focus run in one FX task, so the
		// table is filled and able to receive key events before the test continues.
		Programm.fxRun(() -> {
			ribbon.openFile(f);
			ribbon.handleView_Daten();
			app.getStage().requestFocus();
		});
	}

	static void höhle(DataModel dm, String nr, long[] ids, String[][] z) {
		Höhle h = dm.newCave(FXCollections.observableArrayList());
		h.setHöhle(nr);
		h.setName("Höhle " + nr);
		h.setSelected(true);
		for (int i = 0; i < z.length; i++) {
			Linie l = new Linie();
			l.setHöhle(nr);
			l.setCave(h);
			// Each line is linked to its cave both by object and by the cave's id.
			l.setCave_id(h.getCave_id());
			l.setId(ids[i]);
			l.setRefGang(Long.parseLong(z[i][0]));
			l.setRefPunkt(z[i][1]);
			l.setGang(Long.parseLong(z[i][2]));
			l.setPunkt(z[i][3]);
			l.setLänge(Double.parseDouble(z[i][4]));
			l.setGerät(1);
			l.setRichtung(1);
			dm.getCaveData().add(l);
		}
		// The cave's size is set to its line count; handleLine_New later keeps it current,
		// reaching 7 after two inserts.
		h.setSize(z.length);
	}

	static List<String> zeilen() throws Exception {
		// Row format id:refGang/refPunkt>gang/punkt:status, e.g. 1:1/0>1/1: for the first measured
		// line with an empty status.
		return Programm.fx(() -> table.getItems().stream()
				.map(l -> l.getId() + ":" + l.getRefGang() + "/" + l.getRefPunkt() + ">" + l.getGang() + "/" + l.getPunkt() + ":" + l.getStatus())
				.collect(Collectors.toList()));
	}

	/** Bearbeitet eine Zelle so, wie die Tabelle es tut: edit, Text eintippen, Enter. */
	static void tippe(int zeile, String spalte, String text) throws Exception {
		Programm.fxRun(() -> {
			// Columns are found by id, which matches the names the tests pass, such as Länge or
			// Datum.
			TableColumn<Linie, ?> col = table.getColumns().stream().filter(c -> spalte.equals(c.getId())).findFirst().get();
			// Layout, scrolling to the row and column, then layout again makes sure the target
			// cell exists as a node before edit, because the table only builds cells for its
			// visible part.
			table.layout();
			table.scrollTo(zeile);
			table.scrollToColumn(col);
			table.layout();
			table.edit(zeile, col);
			// The editing cell is located among the built cells; its text field gets the text, and
			// an Enter key press commits the edit the way a keyboard user would.
			for (Node n : table.lookupAll(".table-cell")) {
				if (n instanceof EditingCell<?, ?> c && c.isEditing()) {
					try {
						TextField tf = (TextField) feld(c, "textField");
						tf.setText(text);
						tf.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
						return;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
			// The failure message shows the editing cell, the focus owner and the stage's focus,
			// to explain why no cell started editing.
			fail("keine Zelle im Bearbeiten: " + table.getEditingCell() + " focus " + app.getScene().getFocusOwner() + " " + app.getStage().isFocused());
		});
	}

	static Linie zeile(int i) throws Exception {
		return Programm.fx(() -> table.getItems().get(i));
	}

	static void wähle(int... i) throws Exception {
		Programm.fxRun(() -> {
			// The selection is cleared first so that the given indices become the whole selection.
			table.getSelectionModel().clearSelection();
			for (int j : i)
				table.getSelectionModel().select(j);
		});
	}

	@Test
	void zellenBearbeitenUndFehleingabe() throws Exception {
		öffne();
		// 12,345 is stored as 12.35, rounded to two decimals, as the assertion below expects.
		tippe(1, "Länge", "12,345");
		tippe(2, "Azimut", "380,5");
		tippe(2, "Neigung", "-12,25");
		// 3.4.85 is read as day.month.two-digit year and becomes 3 April 1985.
		tippe(1, "Datum", "3.4.85");
		tippe(1, "Punkt", "1a");
		tippe(2, "Gerät", "2 Theo");
		tippe(2, "Länge", "abc"); // Fehleingabe: zählt als 0
		assertEquals(12.35, zeile(1).getLänge(), 1e-9);
		assertEquals("1a", zeile(1).getPunkt());
		assertEquals(LocalDate.of(1985, 4, 3), zeile(1).getDatum());
		assertEquals(380.5, zeile(2).getAzimut(), 1e-9);
		assertEquals(-12.25, zeile(2).getNeigung(), 1e-9);
		assertEquals(2, zeile(2).getGerät());
		assertEquals(0, zeile(2).getLänge(), 1e-9);
		assertFalse(app.getDataModel().isSaved());
		// One undo reverts only the last edit: the length goes back to 5 while the device stays at
		// 2.
		Programm.fxRun(() -> ribbon.handleUndo());
		assertEquals(5, zeile(2).getLänge(), 1e-9);
		assertEquals(2, zeile(2).getGerät());
	}

	@Test
	void neueZeilenNachDerAuswahl() throws Exception {
		öffne();
		// With row 1 selected, New adds one line; the five rows are renumbered 0 to 4, and two of
		// them now run from 1/1 to 1/2.
		wähle(1);
		Programm.handler(ribbon, "handleLine_New");
		assertEquals(List.of("0:1/0>1/0:", "1:1/0>1/1:", "2:1/1>1/2:", "3:1/1>1/2:", "4:1/2>1/:"), zeilen());
		// Two selected rows add two lines, 5 + 2 = 7, and the cave's size follows.
		wähle(1, 2);
		Programm.handler(ribbon, "handleLine_New");
		assertEquals(7, zeilen().size());
		assertEquals(7, zeile(0).getCave().getSize());
		// Two undos remove both inserts and bring back the original ids.
		Programm.fxRun(() -> ribbon.handleUndo());
		Programm.fxRun(() -> ribbon.handleUndo());
		assertEquals(List.of("0:1/0>1/0:", "1:1/0>1/1:", "2:1/1>1/2:", "3:1/2>1/:"), zeilen());
	}

	@Test
	void löschenNurNachJa() throws Exception {
		öffne();
		wähle(1, 2);
		// The No answer leaves all four rows in place; the recorded dialog text shows the question
		// was asked.
		Programm.Antwort nein = Programm.antworte(ButtonData.NO);
		Programm.handler(ribbon, "handleLine_Delete");
		assertNotNull(nein.text);
		assertEquals(4, zeilen().size());
		Programm.antworte(ButtonData.YES);
		// The Delete key goes to whichever node holds focus, so the loop waits up to 50 × 100 ms
		// for the table to take it.
		for (int i = 0; i < 50 && !Programm.fx(() -> table.isFocused()); i++) {
			Programm.fxRun(() -> { app.getStage().requestFocus(); table.requestFocus(); });
			Thread.sleep(100);
		}
		Programm.fxRun(() -> {
			app.getScene().getFocusOwner().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
		});
		// Rows 1 and 2 are gone and the rest is renumbered, so the old row 3 becomes id 1.
		assertEquals(List.of("0:1/0>1/0:", "1:1/2>1/:"), zeilen());
		Programm.fxRun(() -> ribbon.handleUndo());
		assertEquals(List.of("0:1/0>1/0:", "1:1/0>1/1:", "2:1/1>1/2:", "3:1/2>1/:"), zeilen());
	}

	@Test
	void ausschneidenKopierenEinfügenÜberSystemablage() throws Exception {
		öffne();
		wähle(1);
		// Cut removes row 1 and puts it on the system clipboard as XML with the
		// BrataTor-LineClipboard root.
		Programm.handler(ribbon, "handleLine_Cut");
		assertEquals(List.of("0:1/0>1/0:", "1:1/1>1/2:", "2:1/2>1/:"), zeilen());
		String xml = Programm.fx(() -> Clipboard.getSystemClipboard().getString());
		assertTrue(xml.contains("BrataTor-LineClipboard"), xml);
		wähle(1);
		// Paste with row 1 selected brings back the four original rows, so the cut line returns to
		// where it was.
		Programm.handler(ribbon, "handleLine_Paste");
		assertEquals(List.of("0:1/0>1/0:", "1:1/0>1/1:", "2:1/1>1/2:", "3:1/2>1/:"), zeilen());
		// Die interne Liste ist leer, die Zeilen kommen aus der Systemablage.
		Programm.fxRun(() -> app.getDataModel().getClipboardLines().clear());
		wähle(0, 1);
		Programm.handler(ribbon, "handleLine_Copy");
		// The internal list is cleared again after Copy, so only the system clipboard can supply
		// the two lines.
		Programm.fxRun(() -> app.getDataModel().getClipboardLines().clear());
		wähle(3);
		Programm.handler(ribbon, "handleLine_Paste");
		assertEquals(6, zeilen().size());
		// Dropping the id prefix, the fifth row is a line from 1/0 to 1/0, one of the two copied
		// rows.
		assertEquals("1/0>1/0:", zeilen().get(4).substring(2));
		// Gewöhnlicher Text in der Ablage: die interne Liste gilt.
		Programm.fxRun(() -> {
			ClipboardContent c = new ClipboardContent();
			c.putString("<x>kein BrataTor</x>");
			Clipboard.getSystemClipboard().setContent(c);
		});
		wähle(0);
		Programm.handler(ribbon, "handleLine_Paste");
		// Two more rows, 6 + 2 = 8, are pasted even though the clipboard text is not line XML.
		assertEquals(8, zeilen().size());
	}

	@Test
	void deaktivierenUndAusDerLänge() throws Exception {
		öffne();
		wähle(1, 2);
		// handleLine_Inactivate toggles: the first call sets status x on both rows, and the second
		// clears it again.
		Programm.handler(cdt, "handleLine_Inactivate");
		assertEquals("x", zeile(1).getStatus());
		assertEquals("x", zeile(2).getStatus());
		Programm.handler(cdt, "handleLine_Inactivate");
		assertEquals("", zeile(1).getStatus());
		wähle(2);
		// handleLine_Total sets status y, and undo and redo switch it between empty and y.
		Programm.handler(cdt, "handleLine_Total");
		assertEquals("y", zeile(2).getStatus());
		Programm.fxRun(() -> ribbon.handleUndo());
		assertEquals("", zeile(2).getStatus());
		Programm.fxRun(() -> ribbon.handleRedo());
		assertEquals("y", zeile(2).getStatus());
	}

	@SuppressWarnings("unchecked")
	@Test
	void suchenUndErsetzen() throws Exception {
		öffne();
		// Find searches for point 1/2, and Replace turns it into 3/5.
		Programm.fxRun(() -> {
			try {
				((TextField) feld(ribbon, "fieldFindGang")).setText("1");
				((TextField) feld(ribbon, "fieldFindPunkt")).setText("2");
				((TextField) feld(ribbon, "fieldReplaceGang")).setText("3");
				((TextField) feld(ribbon, "fieldReplacePunkt")).setText("5");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		wähle(0);
		// Starting from row 0, Find selects the next row that uses 1/2: first row 2, where it is
		// the target, then row 3, where it is the reference.
		Programm.handler(ribbon, "handleButton_Find");
		assertEquals(List.of(2), Programm.fx(() -> List.copyOf(table.getSelectionModel().getSelectedIndices())));
		Programm.handler(ribbon, "handleButton_Find");
		assertEquals(List.of(3), Programm.fx(() -> List.copyOf(table.getSelectionModel().getSelectedIndices())));
		wähle(2, 3);
		// Replacing on rows 2 and 3 changes row 2's target and row 3's reference.
		Programm.handler(ribbon, "handleButton_Replace");
		assertEquals(List.of("0:1/0>1/0:", "1:1/0>1/1:", "2:1/1>3/5:", "3:3/5>3/:"), zeilen());
		// One undo brings row 3 back to reference 1/2.
		Programm.fxRun(() -> ribbon.handleUndo());
		assertEquals("3:1/2>1/:", zeilen().get(3));
	}

	@SuppressWarnings("unchecked")
	@Test
	void spalteFüllen() throws Exception {
		öffne();
		ComboBox<FillColumns> combo = (ComboBox<FillColumns>) feld(ribbon, "comboboxFill");
		TextField wert = (TextField) feld(ribbon, "fieldFill");
		wähle(1, 2);
		// DATUM with 17.12.26 gives 17 December 2026 on both selected rows.
		Programm.fxRun(() -> { combo.setValue(FillColumns.DATUM); wert.setText("17.12.26"); });
		Programm.handler(ribbon, "handleButton_Fill");
		// GANG_RELATIV with 2 adds 2 to the passage numbers: 1 becomes 3 in both reference and
		// target of rows 1 and 2.
		Programm.fxRun(() -> { combo.setValue(FillColumns.GANG_RELATIV); wert.setText("2"); });
		Programm.handler(ribbon, "handleButton_Fill");
		Programm.fxRun(() -> { combo.setValue(FillColumns.FARBE); wert.setText("vier"); }); // Fehleingabe
		Programm.handler(ribbon, "handleButton_Fill");
		assertEquals(LocalDate.of(2026, 12, 17), zeile(1).getDatum());
		assertEquals(LocalDate.of(2026, 12, 17), zeile(2).getDatum());
		assertEquals(List.of("0:1/0>1/0:", "1:3/0>3/1:", "2:3/1>3/2:", "3:1/2>1/:"), zeilen());
		// The row strings show no dates, so these two undos are checked only against the restored
		// passage numbers.
		Programm.fxRun(() -> { ribbon.handleUndo(); ribbon.handleUndo(); });
		assertEquals(List.of("0:1/0>1/0:", "1:1/0>1/1:", "2:1/1>1/2:", "3:1/2>1/:"), zeilen());
		// Richtung ändern dreht die Hilfslinie am Punkt 1/2 mit, Rückgängig dreht beide zurück
		wähle(2);
		// Row 2 ends at 1/2, where the auxiliary line in row 3 starts.
		Programm.fxRun(() -> combo.setValue(FillColumns.RICHTUNG_ÄNDERN));
		Programm.handler(ribbon, "handleButton_Fill");
		// Reversing the direction of row 2 also sets row 3 to -1.
		assertEquals(-1, zeile(3).getRichtung());
		Programm.fxRun(ribbon::handleUndo);
		assertEquals(1, zeile(2).getRichtung());
		assertEquals(1, zeile(3).getRichtung());
	}

	/** Doppelklick auf ein Feld, wie die Maus ihn schickt. */
	static void doppelklick(Node n) {
		// Click count 2 with the primary button, every modifier and button flag false and
		// stillSincePress true, the form a real double click arrives in.
		javafx.event.Event.fireEvent(n, new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1,
				javafx.scene.input.MouseButton.PRIMARY, 2, false, false, false, false, false, false, false, false, false, true, null));
	}

	/** Das offene Popup (Datum oder Codeliste), sonst null. */
	static javafx.stage.Popup popup() {
		// Returns the first showing Popup among all windows.
		return (javafx.stage.Popup) javafx.stage.Window.getWindows().stream().filter(w -> w instanceof javafx.stage.Popup && w.isShowing()).findFirst().orElse(null);
	}

	/** Klickt im offenen Datums-Popup auf den Tag. */
	static void klickeTag(LocalDate tag) {
		// Cells of the neighbouring months show the same day numbers and are skipped by style
		// class, so only the day in the shown month is double-clicked; if none matches, nothing
		// happens.
		popup().getContent().get(0).lookupAll(".date-cell").stream().map(n -> (javafx.scene.control.DateCell) n)
				.filter(c -> tag.equals(c.getItem()) && !c.getStyleClass().contains("previous-month") && !c.getStyleClass().contains("next-month"))
				.findFirst().ifPresent(c -> doppelklick(c));
	}

	/** Startet das Bearbeiten der Zelle und schickt ihrem Textfeld gleich den Doppelklick. */
	static EditingCell<?, ?> doppelklickInZelle(int zeile, String spalte, String text) throws Exception {
		return Programm.fx(() -> {
			TableColumn<Linie, ?> col = table.getColumns().stream().filter(c -> spalte.equals(c.getId())).findFirst().get();
			table.scrollToColumn(col);
			table.layout();
			table.edit(zeile, col);
			// Only a cell whose editor graphic is attached to the scene counts, so a cell still
			// marked as editing but not shown is skipped.
			EditingCell<?, ?> z = (EditingCell<?, ?>) table.lookupAll(".table-cell").stream().filter(n -> n instanceof EditingCell<?, ?> c && c.isEditing() && c.getGraphic().getParent() != null).findFirst().get();
			TextField tf = (TextField) feld(z, "textField");
			tf.setText(text);
			// The double click goes straight to the text field, which opens the date popup or the
			// code list for the column.
			doppelklick(tf);
			return z;
		});
	}

	static void enter(EditingCell<?, ?> z) throws Exception {
		Programm.fxRun(() -> ((TextField) feld(z, "textField")).fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
	}

	@SuppressWarnings("unchecked")
	@Test
	void datumsPopupUndCodelistenPerDoppelklick() throws Exception {
		öffne();
		LocalDate tag = LocalDate.of(2021, 2, 17);
		EditingCell<?, ?> zelle = doppelklickInZelle(1, "Datum", "31.2.21"); // Fehleingabe: der 31.2. wird der 28.2.
		// The invalid 31.2.21 already shows as 28.02.2021, with a four-digit year, once the popup
		// opens.
		assertEquals("28.02.2021", Programm.fx(() -> ((TextField) feld(zelle, "textField")).getText()));
		Programm.fxRun(() -> klickeTag(tag));
		assertEquals("17.02.2021", Programm.fx(() -> ((TextField) feld(zelle, "textField")).getText()));
		assertNull(Programm.fx(() -> popup()), "das Popup schließt nach der Wahl");
		enter(zelle);
		assertEquals(tag, zeile(1).getDatum());

		EditingCell<?, ?> gerät = doppelklickInZelle(2, "Gerät", "1");
		ComboBox<Object> liste = (ComboBox<Object>) feld(gerät, "comboBox");
		// Choosing the second entry and closing the list writes its code 2 into the text field,
		// and Enter then stores device 2.
		Programm.fxRun(() -> { liste.setValue(liste.getItems().get(1)); liste.hide(); });
		assertEquals("2", Programm.fx(() -> ((TextField) feld(gerät, "textField")).getText()));
		enter(gerät);
		assertEquals(2, zeile(2).getGerät());

		ComboBox<FillColumns> combo = (ComboBox<FillColumns>) feld(ribbon, "comboboxFill");
		TextField wert = (TextField) feld(ribbon, "fieldFill");
		// In the ribbon's fill field with DATUM chosen, a double click opens the date popup, and
		// picking the 1st of the current month writes it as dd.MM.yyyy.
		Programm.fxRun(() -> { combo.setValue(FillColumns.DATUM); wert.setText(""); doppelklick(wert); klickeTag(LocalDate.now().withDayOfMonth(1)); });
		assertEquals(LocalDate.now().withDayOfMonth(1).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")), Programm.fx(wert::getText));
		Programm.fxRun(() -> { combo.setValue(FillColumns.GERÄT); wert.setText("1"); doppelklick(wert); });
		// For GERÄT the popup's first content node is the code list itself.
		Programm.fxRun(() -> { ComboBox<Object> cb = (ComboBox<Object>) popup().getContent().get(0); cb.setValue(cb.getItems().get(1)); cb.hide(); });
		assertEquals("2", Programm.fx(wert::getText));
		assertNull(Programm.fx(() -> popup()));
	}

	@Test
	void spaltenUndZeilenfilter() throws Exception {
		öffne();
		// Each row filter shows only its kind of line: the auxiliary line (id 3), the reference
		// line (id 0) or the three measured lines; changing a filter also marks the project
		// unsaved.
		Programm.handler(ribbon, "handleButton_DataTable_Row_Hilfslinien");
		assertEquals(List.of("3:1/2>1/:"), zeilen());
		assertFalse(app.getDataModel().isSaved());
		Programm.handler(ribbon, "handleButton_DataTable_Row_Referenzen");
		assertEquals(List.of("0:1/0>1/0:"), zeilen());
		Programm.handler(ribbon, "handleButton_DataTable_Row_Messlinien");
		assertEquals(3, zeilen().size());
		Programm.handler(ribbon, "handleButton_DataTable_Row_Alle");
		assertEquals(4, zeilen().size());
		Programm.handler(ribbon, "handleButton_DataTable_Col_Koordinaten");
		List<String> sichtbar = Programm.fx(() -> table.getColumns().stream().filter(TableColumn::isVisible).map(TableColumn::getId).collect(Collectors.toList()));
		// The coordinates view keeps the identifying columns and adds the reference and target
		// coordinates.
		assertEquals(List.of("Höhle", "ID", "RefGang", "RefPunkt", "Gang", "Punkt", "RefHöhle", "RefX", "RefY", "RefZ", "X", "Y", "Z"), sichtbar);
		Programm.handler(ribbon, "handleButton_DataTable_Col_Alle");
		assertTrue(Programm.fx(() -> table.getColumns().stream().allMatch(TableColumn::isVisible)));
	}

	@Test
	void rückgängigUndWiederholenMitTasten() throws Exception {
		öffne();
		tippe(1, "Länge", "11");
		wähle(1);
		Programm.handler(ribbon, "handleLine_New");
		Programm.fxRun(() -> {
			// The fourth boolean of KeyEvent is the control key, so this is Ctrl+Z: the first
			// press undoes the insert (back to four rows), the second the length edit (back to
			// 10), and Ctrl+Y redoes it (11).
			app.getScene().getFocusOwner().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Z, false, true, false, false));
		});
		assertEquals(4, zeilen().size());
		Programm.fxRun(() -> app.getScene().getFocusOwner().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Z, false, true, false, false)));
		assertEquals(10, zeile(1).getLänge(), 1e-9);
		Programm.fxRun(() -> app.getScene().getFocusOwner().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Y, false, true, false, false)));
		assertEquals(11, zeile(1).getLänge(), 1e-9);
	}
	/** Löschen über zwei Höhlen, eine davon mit Lücke in den Ids: ein Schritt rückgängig stellt beide wieder her. */
	@Test
	void löschenÜberZweiHöhlenIstEinRückgängigSchritt() throws Exception {
		öffne(true);
		List<String> vorher = zeilen();
		assertEquals(6, vorher.size(), vorher.toString());
		// Rows 1 and 5 lie in different caves: row 5 is cave 8's line with id 2.
		wähle(1, 5);
		Programm.antworte(ButtonData.YES);
		Programm.handler(ribbon, "handleLine_Delete");
		// Ids are renumbered per cave, so cave 8's remaining line keeps id 0.
		assertEquals(List.of("0:1/0>1/0:", "1:1/1>1/2:", "2:1/2>1/:", "0:2/0>2/1:"), zeilen());
		Programm.fxRun(() -> ribbon.handleUndo());
		// One undo restores all six rows with their original ids, including the gap in cave 8.
		assertEquals(vorher, zeilen());
		Programm.fxRun(() -> ribbon.handleRedo());
		assertEquals(4, zeilen().size());
	}

	/** Ablage-XML mit DTD und externer Entität wird nicht gelesen; es gilt die interne Liste. */
	@Test
	void ablageMitExternerEntitätWirdNichtGelesen() throws Exception {
		öffne();
		wähle(0);
		Programm.handler(ribbon, "handleLine_Copy");
		// A temporary file whose text would appear in punkt if the entity were expanded.
		String geheim = Files.createTempFile("geheim", ".txt").toString();
		Files.writeString(Path.of(geheim), "GEHEIM");
		Programm.fxRun(() -> {
			ClipboardContent c = new ClipboardContent();
			c.putString("<?xml version=\"1.0\"?><!DOCTYPE BrataTor-LineClipboard [<!ENTITY e SYSTEM \"file://" + geheim
					+ "\">]><BrataTor-LineClipboard><line><punkt>&e;</punkt></line></BrataTor-LineClipboard>");
			Clipboard.getSystemClipboard().setContent(c);
		});
		wähle(2);
		Programm.handler(ribbon, "handleLine_Paste");
		// The pasted row is the copied row 0 (1/0>1/0) in front of row 2, and no row holds the
		// file's text.
		assertEquals(List.of("0:1/0>1/0:", "1:1/0>1/1:", "2:1/0>1/0:", "3:1/1>1/2:", "4:1/2>1/:"), zeilen());
	}

	/** Höchstens 50 Schritte; ein neuer Schritt verwirft, was wiederholt werden könnte. */
	@Test
	void rückgängigHältFünfzigSchritte() {
		// Each push records a change from length i-1 to length i on clones of l.
		UndoManager um = new UndoManager();
		javafx.collections.ObservableList<Linie> daten = FXCollections.observableArrayList();
		Linie l = new Linie();
		l.setHöhle("7");
		daten.add(l);
		// 55 pushes against a limit of 50 drop the five oldest steps, so undoing everything that
		// remains ends with step 6's before value, length 5.
		for (int i = 1; i <= 55; i++) {
			Linie a = l.clone();
			a.setLänge(i - 1);
			Linie b = l.clone();
			b.setLänge(i);
			um.push(new EditCommand(List.of(a), List.of(b)), 2);
		}
		int n = 0;
		while (um.canUndo()) {
			um.undo(daten);
			n++;
		}
		assertEquals(50, n);
		assertEquals(5, l.getLänge(), 1e-9);
		// Redo reapplies step 6, giving length 6.
		um.redo(daten);
		assertEquals(6, l.getLänge(), 1e-9);
		// A new push after an undo leaves nothing to redo.
		um.push(new EditCommand(List.of(l.clone()), List.of(l.clone())), 2);
		assertFalse(um.canRedo());
	}
}
