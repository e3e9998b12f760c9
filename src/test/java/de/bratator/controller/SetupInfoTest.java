/*
 * Tests of the setup panes, the device, surveyor and level tables, colours, symbol import and
 * export, the ring statistics, licence and update dialogs, and the switch between languages and
 * formats. ribbon() and setup() fetch the controllers from the app returned by Programm.start(),
 * which the tests call again wherever they need the app or its DataModel. Almost every test begins
 * with öffneRingDatei, which builds a one-cave ring survey in a separate DataModel, saves it to
 * the temporary directory and opens it through the ribbon's openFile. Tests that write to
 * BrataTor's user Preferences node remove or reset those keys at the end.
 */
package de.bratator.controller;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.bundles.Messages;
import de.bratator.enums.Winkel;
import de.bratator.model.DataModel;
import de.bratator.model.DatumFormat;
import de.bratator.model.Höhle;
import de.bratator.model.Linie;
import de.bratator.model.Symbol;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;

/**
 * Setup panes, general settings, devices/surveyors/levels, colours, symbols, statistics, info and
 * update, and the program in EN/FR/CS.
 */
class SetupInfoTest {

	@TempDir
	Path dir;

	static RibbonController ribbon() throws Exception {
		return (RibbonController) feld(Programm.start(), "ribbonController");
	}

	static SetupController setup() throws Exception {
		return (SetupController) feld(ribbon(), "setupController");
	}

	/** Verlässt ein Feld, wie ein Fokuswechsel es tut. */
	static void verlasse(TextField t) throws Exception {
		// Node.setFocused is not public, so it is reached by reflection and made accessible;
		// setting it to true and then false sets off the focus listeners as a real focus loss
		// would.
		java.lang.reflect.Method m = javafx.scene.Node.class.getDeclaredMethod("setFocused", boolean.class);
		m.setAccessible(true);
		m.invoke(t, true);
		m.invoke(t, false);
	}

	/** Eine Höhle mit Startpunkt 1/0 und einem Ring 0-1-2-0 (Gang 1), geöffnet wie aus dem Menü. */
	File öffneRingDatei() throws Exception {
		Programm.start();
		// A separate DataModel writes the file, so the app's own model only sees the data through
		// openFile.
		DataModel dm = new DataModel();
		dm.newFile();
		Höhle höhle = dm.newCave(FXCollections.observableArrayList());
		höhle.setHöhle("1");
		höhle.setName("Ringhöhle");
		// Each row is from-point, to-point, length and azimuth: a zero start row at point 0, then
		// 0→1 10 m at 0°, 1→2 10 m at 120°, and 2→0 10.3 m at 241°, so the ring does not quite
		// close.
		double[][] züge = { { 0, 0, 0, 0 }, { 0, 1, 10, 0 }, { 1, 2, 10, 120 }, { 2, 0, 10.3, 241 } };
		for (int i = 0; i < züge.length; i++) {
			Linie l = new Linie();
			l.setHöhle("1");
			l.setCave(höhle);
			l.setId(i + 1);
			l.setRefGang(1);
			l.setRefPunkt("" + (int) züge[i][0]);
			l.setGang(1);
			l.setPunkt("" + (int) züge[i][1]);
			l.setLänge(züge[i][2]);
			l.setAzimut(züge[i][3]);
			l.setGerät(1);
			// Only the start row is outside the ring; the three legs make up ring 1.
			l.setRing(i == 0 ? 0 : 1);
			dm.getCaveData().add(l);
		}
		File file = dir.resolve("ring.xml").toFile();
		// The file is saved before it is opened through the ribbon, which reads it back from disk.
		dm.saveFile(file);
		RibbonController r = ribbon();
		Programm.fxRun(() -> r.openFile(file));
		return file;
	}

	@Test
	void setupPanesÖffnenSichVomRibbon() throws Exception {
		öffneRingDatei();
		// Each pair is the suffix of a ribbon handler "handleView_Setup_…" and the TitledPane
		// field that must be expanded after it.
		String[][] panes = { { "Allgemein", "setupViewAllgemein" }, { "Geräte", "setupViewGeräte" },
				{ "Farben", "setupViewFarben" }, { "Symbole", "setupViewSymbole" }, { "Schriftarten", "setupViewSchriftarten" },
				{ "Ebenen", "setupViewEbenen" }, { "Vermesser", "setupViewVermesser" } };
		for (String[] p : panes) {
			Programm.handler(ribbon(), "handleView_Setup_" + p[0]);
			assertTrue(Programm.fx(() -> ((TitledPane) feld(setup(), p[1])).isExpanded()), p[0]);
		}
		// Strg+Q: Datei-Register und allgemeine Einstellungen
		BrataTor app = Programm.start();
		// The KeyEvent arguments are shift, control, alt and meta, so this is Q with control down.
		Programm.fxRun(() -> app.getScene().getRoot().fireEvent(new javafx.scene.input.KeyEvent(
				javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", javafx.scene.input.KeyCode.Q, false, true, false, false)));
		assertTrue(Programm.fx(() -> ((TitledPane) feld(setup(), "setupViewAllgemein")).isExpanded()));
	}

	@Test
	void geräteVermesserEbenenNeuUndLöschen() throws Exception {
		öffneRingDatei();
		SetupController s = setup();
		DataModel dm = Programm.start().getDataModel();
		// Each pair is the infix of the handle…_New and handle…_Delete handlers and the table
		// field they change.
		for (String[] t : new String[][] { { "Device", "geraetTable" }, { "Vermesser", "vermesserTable" }, { "Ebene", "ebenenTable" } }) {
			TableView<?> table = (TableView<?>) feld(s, t[1]);
			// n is the row count before the two new rows, since the opened file may already bring
			// rows.
			int n = table.getItems().size();
			Programm.handler(s, "handle" + t[0] + "_New");
			Programm.handler(s, "handle" + t[0] + "_New");
			assertEquals(n + 2, table.getItems().size(), t[0]);
			// Adding rows leaves the model marked as unsaved.
			assertTrue(!dm.isSaved());
			// Nein lässt alles stehen, Ja löscht die markierte (neueste) Zeile
			Programm.antworte(ButtonData.NO);
			Programm.handler(s, "handle" + t[0] + "_Delete");
			assertEquals(n + 2, table.getItems().size(), t[0]);
			Programm.antworte(ButtonData.YES);
			Programm.handler(s, "handle" + t[0] + "_Delete");
			assertEquals(n + 1, table.getItems().size(), t[0]);
		}
		// The device table shows the model's own device list.
		assertEquals(dm.getGeräte(), ((TableView<?>) feld(s, "geraetTable")).getItems());
	}

	@Test
	void schriftvorschauBehältSchriftUndGrößeNachDemÖffnenEinerListe() throws Exception {
		öffneRingDatei();
		SetupController s = setup();
		Programm.handler(ribbon(), "handleView_Setup_Schriftarten");
		// feld is assigned here without a cast, so its result adopts the declared type.
		javafx.scene.control.ComboBox<String> font1 = feld(s, "font1"), font2 = feld(s, "font2");
		Label vorschau = feld(s, "labelFont2");
		// The last font in font2's list is chosen so the preview gets a known family.
		Programm.fxRun(() -> font2.setValue(font2.getItems().get(font2.getItems().size() - 1)));
		// ein Klick in eine andere Liste: Fokus und Aufklappen setzen die Stile neu
		Programm.fxRun(() -> { font1.requestFocus(); font1.show(); });
		// The pause gives the opened font1 list time to show before it is hidden.
		Thread.sleep(300);
		Programm.fxRun(font1::hide);
		// After the other list has been opened and closed, the preview still shows font2's family
		// at size 24.
		assertEquals(javafx.scene.text.Font.font(font2.getValue(), 24), Programm.fx(vorschau::getFont));
	}

	@Test
	void farbenAllerSechzehnFelderWerdenGespeichert() throws Exception {
		öffneRingDatei();
		SetupController s = setup();
		Programm.handler(ribbon(), "handleView_Setup_Farben");
		Programm.fxRun(() -> {
			try {
				// Picker i gets rgb(i, 2i, 3i), so all sixteen colours differ; the largest,
				// rgb(16, 32, 48), stays within 0–255.
				for (int i = 1; i <= 16; i++) {
					((ColorPicker) feld(s, "colorPicker" + i)).setValue(Color.rgb(i, 2 * i, 3 * i));
				}
				((ColorPicker) feld(s, "colorPickerLinien")).setValue(Color.rgb(9, 8, 7));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// handleFarben copies the picker values into the model's colours.
		Programm.handler(s, "handleFarben");
		DataModel dm = Programm.start().getDataModel();
		for (int i = 1; i <= 16; i++) {
			// The pickers count from 1, getFarbe_1 from 0, so picker i is read at index i - 1.
			assertEquals(Color.rgb(i, 2 * i, 3 * i), dm.getFarben().getFarbe_1(i - 1), "Farbe " + i);
		}
		assertEquals(Color.rgb(9, 8, 7), dm.getFarben().getLinienFarbe());
	}

	@Test
	void symbolBearbeitenExportierenUndImportieren() throws Exception {
		öffneRingDatei();
		SetupController s = setup();
		Programm.handler(ribbon(), "handleView_Setup_Symbole");
		DataModel dm = Programm.start().getDataModel();
		@SuppressWarnings("unchecked")
		TableView<Symbol> table = (TableView<Symbol>) feld(s, "symbolTable");
		int n = dm.getSymbole().size();
		// With no row selected beforehand, the new symbol is the table's selected item afterwards.
		Programm.fxRun(() -> table.getSelectionModel().clearSelection());
		Programm.handler(s, "handleSymbole_New");
		assertEquals(n + 1, dm.getSymbole().size());
		Symbol neu = table.getSelectionModel().getSelectedItem();
		Programm.fxRun(() -> {
			try {
				((TextField) feld(s, "svgName")).setText("Tropfen");
				((TextArea) feld(s, "svgPath")).setText("M 0 0 L 5 5 L 0 5 Z");
				((ToggleButton) feld(s, "displayPattern")).setSelected(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Programm.handler(s, "handleDisplay");
		assertEquals("Tropfen", neu.getName());
		assertEquals("M 0 0 L 5 5 L 0 5 Z", neu.getPath());
		File file = dir.resolve("symbole.xml").toFile();
		Programm.fxRun(() -> s.exportSymbole(file));
		// The export must be non-empty and contain the text "BrataTor-Symbole".
		assertTrue(file.length() > 0 && java.nio.file.Files.readString(file.toPath()).contains("BrataTor-Symbole"));
		Programm.antworte(ButtonData.YES);
		// Deleting with YES brings the count back to n, and the import then adds the symbol again
		// and selects it.
		Programm.handler(s, "handleSymbole_Delete");
		assertEquals(n, dm.getSymbole().size());
		Programm.fxRun(() -> s.importSymbole(file));
		assertEquals(n + 1, dm.getSymbole().size());
		assertEquals("Tropfen", table.getSelectionModel().getSelectedItem().getName());
		// keine Symboldatei: Fehlermeldung, Symbole bleiben
		File falsch = dir.resolve("falsch.xml").toFile();
		// A file holding plain text instead of XML.
		java.nio.file.Files.writeString(falsch.toPath(), "kein xml");
		// The answer object records the dialog, so its text can be checked after the failed
		// import.
		Programm.Antwort a = Programm.antworte(ButtonData.OK_DONE);
		Programm.fxRun(() -> s.importSymbole(falsch));
		// The error message names the file, and the symbol count stays at n + 1.
		assertTrue(a.text.contains("falsch.xml"));
		assertEquals(n + 1, dm.getSymbole().size());
	}

	@Test
	void ringStatistikZeigtDenRingschluss() throws Exception {
		öffneRingDatei();
		RibbonController r = ribbon();
		CaveListController cl = (CaveListController) feld(r, "cavelistController");
		Programm.fxRun(() -> {
			try {
				((javafx.scene.control.ListView<?>) feld(cl, "caveList")).getSelectionModel().selectFirst();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// The statistics toggle is turned on before the handler reads it.
			r.setToggleAusgleichStatistik(true);
		});
		Programm.handler(r, "handleAusgleichStatistik");
		DataModel dm = Programm.start().getDataModel();
		assertEquals(1, dm.getSortedStatistik().size());
		// Three legs are counted, the start row not among them, with length 10 + 10 + 10.3 = 30.3.
		assertEquals(3, dm.getSortedStatistik().get(0).messzügeProperty().get());
		assertEquals(30.3, dm.getSortedStatistik().get(0).längeProperty().get(), 1e-9);
		// Legs of 10 m at 0°, 120° and 240° would close an equilateral triangle; 10.3 m at 241°
		// misses the start, so the closure delta is above zero.
		assertTrue(dm.getSortedStatistik().get(0).deltaProperty().get() > 0);
	}

	@Test
	void lizenzfelderLassenDieDemoversionUndVollversionÄndertNichts() throws Exception {
		öffneRingDatei();
		SetupController s = setup();
		RibbonController r = ribbon();
		Programm.handler(r, "handleView_Setup_Allgemein");
		Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
		Programm.fxRun(() -> {
			try {
				for (String[] f : new String[][] { { "benutzername", "Erik Tester" }, { "freischaltcode", "abcd-1234" } }) {
					TextField t = (TextField) feld(s, f[0]);
					t.setText(f[1]);
					// Each field is committed by leaving it, as a focus change would.
					verlasse(t);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("Erik Tester", prefs.get("licenseUser", ""));
		// The user name is stored as typed, the code in upper case.
		assertEquals("ABCD-1234", prefs.get("licenseCode", ""));
		// After entering these values the setup still reports the demo version, and the version
		// label ends with the demo text.
		assertTrue(Programm.start().getDataModel().getSetup().isDemo());
		assertTrue(((Label) feld(r, "version")).getText().endsWith(Messages.getString("RibbonController.Demoversion")));
		// Each info handler shows a dialog, identified here by its title, and neither changes the
		// demo state.
		Programm.Antwort a = Programm.antworte(ButtonData.OK_DONE);
		Programm.handler(r, "handleInfo_Vollversion");
		assertEquals(Messages.getString("RibbonController.DialogAktivieren"), a.titel);
		Programm.Antwort b = Programm.antworte(ButtonData.OK_DONE);
		Programm.handler(r, "handleInfo_Spende");
		assertEquals(Messages.getString("RibbonController.DialogSpenden"), b.titel);
		assertTrue(Programm.start().getDataModel().getSetup().isDemo());
		// The licence keys are removed so later runs start without them.
		prefs.remove("licenseUser");
		prefs.remove("licenseCode");
	}

	@Test
	void updatePrüfungBeimStandInServer() throws Exception {
		öffneRingDatei();
		Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
		// Removing latestVersion first means the later wait only ends once the handler has written
		// it again.
		prefs.remove("latestVersion");
		Programm.Antwort a = Programm.antworte(ButtonData.NO);
		Programm.handler(ribbon(), "handleInfo_Update");
		// Waits up to 100 × 100 ms = 10 s for the dialog text.
		for (int i = 0; i < 100 && a.text == null; i++) Thread.sleep(100);
		assertTrue(a.text.contains("26.1.5"), a.text);
		// Waits up to 50 × 100 ms = 5 s for the preference to be written after the NO answer.
		for (int i = 0; i < 50 && prefs.get("latestVersion", null) == null; i++) Thread.sleep(100);
		// Nein: diese Version überspringen
		assertEquals("26.1.5", prefs.get("latestVersion", null));
	}

	/** Sprache und Format nach dem Neustart (BrataTor.reinitialize); zuletzt wieder Deutsch. */
	@Test
	void spracheUndFormatNachNeustart() throws Exception {
		öffneRingDatei();
		BrataTor app = Programm.start();
		Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
		// Each row holds the language code, the expected text of Winkel.GRAD, the device table's
		// first column header, and the device delete question.
		String[][] fälle = { { "EN", "Degrees", "Instrument", "Delete the selected instruments?" },
				{ "FR", "Degrés", "Instrument", "Supprimer les instruments sélectionnés ?" },
				{ "CS", "Stupně", "Přístroj", "Smazat vybrané přístroje?" },
				{ "DE", "Grad", "Gerät", "Sollen die ausgewählten Geräte gelöscht werden?" } };
		try {
			for (String[] f : fälle) {
				prefs.put("language", f[0]);
				// Only English uses the EN format; every other language keeps DE.
				prefs.put("format", f[0].equals("EN") ? "EN" : "DE");
				Programm.neustart(app);
				assertEquals(f[1], Winkel.GRAD.toString());
				SetupController s = setup();
				assertEquals(f[2], ((TableView<?>) feld(s, "geraetTable")).getColumns().get(0).getText());
				// The EN format writes dates month first with slashes, DE day first with dots.
				assertEquals(f[0].equals("EN") ? "MM/dd/yyyy" : "dd.MM.yyyy", DatumFormat.getDateFormatWrite());
				Programm.handler(ribbon(), "handleView_Setup_Geräte");
				// With NO the delete is declined, and the answer object still records the question
				// text.
				Programm.Antwort a = Programm.antworte(ButtonData.NO);
				Programm.handler(s, "handleDevice_Delete");
				assertEquals(f[3], a.text);
			}
		} finally {
			// German is restored even if an assertion fails; a restart follows only when the angle
			// text shows another language still in use.
			prefs.put("language", "DE");
			prefs.put("format", "DE");
			if (!"Grad".equals(Winkel.GRAD.toString())) Programm.neustart(app);
		}
	}
}
