/*
 * Exercises the file commands of the running application. Each test starts it with Programm.start,
 * writes project files with datei into a JUnit temporary directory, and drives the ribbon by
 * direct calls or through Programm.handler, answering dialogs in advance with Programm.antworte.
 * Results are checked in the data model, the window title, the user preferences and the ribbon's
 * recent-files list, read through RecentFilesSicht. The static helpers datei, ribbon, öffne and
 * namen are also used by AussenDiensteTest, so changing them affects that test too.
 */
package de.bratator.controller;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.bundles.Messages;
import de.bratator.model.DataModel;
import de.bratator.model.Höhle;
import de.bratator.model.Linie;
import de.bratator.model.Sheet;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;

/** Start with a file, New, Open, Recent, Save, Exit, import and export of caves. */
class DateiJobTest {

	@TempDir
	Path dir;

	/** Writes a project file with one cave (and one line) per name and one sheet. */
	static File datei(Path dir, String datei, String... namen) {
		DataModel dm = new DataModel();
		dm.newFile();
		// Each name gets one cave plus one line of length 5 from point 0 to point 1 in passage 1,
		// tied to the cave by its code and by object, so a file with n names holds n lines; the
		// start test checks 2 for A and B.
		for (String name : namen) {
			Höhle h = dm.newCave(FXCollections.observableArrayList());
			h.setHöhle(name);
			h.setName("Höhle " + name);
			Linie l = new Linie();
			l.setHöhle(name);
			l.setCave(h);
			l.setId(1);
			l.setRefGang(1);
			l.setRefPunkt("0");
			l.setGang(1);
			l.setPunkt("1");
			l.setLänge(5.0);
			dm.getCaveData().add(l);
		}
		// The single sheet's title carries the file name, which lets a test tell which file was
		// loaded.
		Sheet s = dm.newSheet(FXCollections.observableArrayList());
		s.setBezeichnung("Blatt " + datei);
		File file = dir.resolve(datei).toFile();
		// The file is written by the model's own save, so it has exactly the form that openFile
		// reads.
		dm.saveFile(file);
		return file;
	}

	/**
	 * Both accessors fetch controller fields of the app by name through Programm.feld, so renaming
	 * those fields breaks every test that uses them.
	 */
	static RibbonController ribbon(BrataTor app) throws Exception {
		return (RibbonController) feld(app, "ribbonController");
	}

	static CaveListController liste(BrataTor app) throws Exception {
		return (CaveListController) feld(app, "cavelistController");
	}

	static void öffne(BrataTor app, File file) throws Exception {
		RibbonController rc = ribbon(app);
		// openFile runs on the FX thread, and the empty Programm.fx call after it lets queued
		// follow-up work finish before the caller checks anything.
		Programm.fxRun(() -> rc.openFile(file));
		Programm.fx(() -> null); // der runLater aus openFile ist gelaufen
	}

	static List<String> namen(DataModel dm) {
		// Cave codes in sorted-list order, the order all list assertions compare against.
		return dm.getSortedCaveList().stream().map(Höhle::getHöhle).toList();
	}

	@Test
	void startMitDateiÖffnetSieMitTitelUndMerktSie() throws Exception {
		BrataTor app = Programm.start();
		File file = datei(dir, "start.xml", "A", "B");
		// start() ends with ribbonController.openFile(loadFile), the file given on the command line
		öffne(app, file);
		// The title is the application name plus the file name without its directory.
		assertEquals("BrataTor - start.xml", app.getStage().getTitle());
		assertEquals(List.of("A", "B"), namen(app.getDataModel()));
		assertEquals(2, app.getDataModel().getCaveData().size());
		assertEquals("Blatt start.xml", app.getDataModel().getCaveSheet().get(0).getBezeichnung());
		assertTrue(app.getDataModel().isSaved());
		// Opening a file stores its full path under the filePath preference key.
		assertEquals(file.getPath(), Preferences.userNodeForPackage(BrataTor.class).get("filePath", ""));
	}

	@Test
	void startMitSpracheEnZeigtEnglischeTexte() throws Exception {
		Programm.start();
		Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
		// setAccessible allows the call whatever the method's visibility; invoke(null) works
		// because getSettings is static.
		Method settings = BrataTor.class.getDeclaredMethod("getSettings");
		settings.setAccessible(true);
		Locale vorher = Locale.getDefault();
		try {
			prefs.put("language", "EN");
			settings.invoke(null);
			assertEquals("Latitude", Messages.getString("CaveListController.Breite"));
			prefs.put("language", "XX"); // unknown language falls back to DE
			settings.invoke(null);
			assertEquals("DE", prefs.get("language", ""));
			assertEquals("Breite", Messages.getString("CaveListController.Breite"));
		} finally {
			// The language and the previous default locale are restored so that later tests in the
			// same JVM see German texts again.
			prefs.put("language", "DE");
			Locale.setDefault(vorher);
			Messages.setLocale(vorher);
		}
	}

	@Test
	void neuFragtNachSpeichernUndAbbrechenBehältDaten() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "neu.xml", "A", "B"));
		RibbonController rc = ribbon(app);
		// The model is marked unsaved so that New has to ask about saving first.
		app.getDataModel().setSaved(false);
		// The prepared answer cancels the coming dialog, and the returned Antwort receives its
		// text, which must name the open file.
		Programm.Antwort abbrechen = Programm.antworte(ButtonData.CANCEL_CLOSE);
		Programm.handler(rc, "handleButton_File_New");
		assertTrue(abbrechen.text.contains("neu.xml"));
		assertEquals(2, app.getDataModel().getCaveList().size());

		// Answering No discards the changes: the model is emptied, no file is set, the title falls
		// back to the bare application name and the new project counts as saved.
		Programm.antworte(ButtonData.NO);
		Programm.handler(rc, "handleButton_File_New");
		assertTrue(app.getDataModel().getCaveList().isEmpty());
		assertNull(app.getFile());
		assertEquals("BrataTor", app.getStage().getTitle());
		assertTrue(app.getDataModel().isSaved());
	}

	@Test
	void öffnenEinerKaputtenDateiMeldetFehlerUndFängtNeuAn() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "gut.xml", "A"));
		File kaputt = dir.resolve("kaputt.xml").toFile();
		// A truncated XML document with unclosed elements, so loading it fails.
		Files.writeString(kaputt.toPath(), "<BrataTor><caveList>");
		Programm.Antwort fehler = Programm.antworte(ButtonData.OK_DONE);
		öffne(app, kaputt);
		// The error text is the DataModel.DateiLaden message filled in with the file name alone,
		// without its directory.
		assertEquals(String.format(Messages.getString("DataModel.DateiLaden"), "kaputt.xml"), fehler.text);
		// After the failure the model is an empty project, and the broken path is not kept in the
		// recent list.
		assertTrue(app.getDataModel().getCaveList().isEmpty());
		RecentFilesSicht recent = new RecentFilesSicht(ribbon(app));
		assertFalse(recent.enthält(kaputt.getPath()));
	}

	@Test
	void zuletztGeöffnetÖffnetEintragUndEntferntFehlende() throws Exception {
		BrataTor app = Programm.start();
		File a = datei(dir, "ra.xml", "A");
		File b = datei(dir, "rb.xml", "B", "C");
		öffne(app, a);
		öffne(app, b);
		RibbonController rc = ribbon(app);
		ContextMenu menu = (ContextMenu) feld(rc, "contextMenu");

		// The most recently opened file is listed first, so b comes before a.
		Programm.handler(rc, "handleButton_File_Recent");
		assertEquals(b.getPath(), menu.getItems().get(0).getText());
		assertEquals(a.getPath(), menu.getItems().get(1).getText());
		MenuItem eintragA = menu.getItems().get(1);
		// The menu is hidden before the item fires, as a real click would close it; the empty fx
		// call then waits for the queued open to run.
		Programm.fxRun(() -> { menu.hide(); eintragA.fire(); });
		Programm.fx(() -> null);
		assertEquals(List.of("A"), namen(app.getDataModel()));

		// The deleted file keeps its entry, now at index 1 because reopening a moved a to the top.
		Files.delete(b.toPath());
		Programm.handler(rc, "handleButton_File_Recent");
		MenuItem eintragB = menu.getItems().get(1);
		assertEquals(b.getPath(), eintragB.getText());
		Programm.Antwort fehler = Programm.antworte(ButtonData.OK_DONE);
		// Firing the stale entry reports an error naming rb.xml, removes the entry from the list
		// and leaves an empty model.
		Programm.fxRun(() -> { menu.hide(); eintragB.fire(); });
		assertTrue(fehler.text.contains("rb.xml"));
		assertFalse(new RecentFilesSicht(rc).enthält(b.getPath()));
		assertTrue(app.getDataModel().getCaveList().isEmpty());
	}

	@Test
	void speichernLegtBakDerAltenDateiAn() throws Exception {
		BrataTor app = Programm.start();
		File file = datei(dir, "sp.xml", "A", "B");
		// The bytes from before any change are kept for comparison with the backup.
		byte[] alt = Files.readAllBytes(file.toPath());
		öffne(app, file);
		// Index 1 of the sorted list is cave B.
		Programm.fxRun(() -> app.getDataModel().getSortedCaveList().get(1).setName("Umbenannt"));
		app.getDataModel().setSaved(false);
		Programm.handler(ribbon(app), "handleButton_File_Save");
		// Saving keeps the previous content under the same base name with .bak in place of .xml,
		// here sp.bak, and writes the new content to sp.xml.
		assertArrayEquals(alt, Files.readAllBytes(dir.resolve("sp.bak")));
		assertTrue(Files.readString(file.toPath()).contains("<name>Umbenannt</name>"));
		assertTrue(app.getDataModel().isSaved());
		// A separate model reads the saved file back, so the rename is checked after a full save
		// and load.
		DataModel neu = new DataModel();
		assertTrue(neu.openFile(file));
		assertEquals("Umbenannt", neu.getSortedCaveList().get(1).getName());
	}

	@Test
	void beendenMitAbbrechenBleibtOffenUndSpeichertKeineFenstermaße() throws Exception {
		// Yes/No end in System.exit, so only the cancel branch runs here; the exit itself and
		// the stored bounds were checked by hand.
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "ende.xml", "A"));
		Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
		// A marker width of 123.0: if Exit stored the window bounds despite the cancel, this value
		// would be overwritten.
		prefs.putDouble("windowWidth", 123.0);
		app.getDataModel().setSaved(false);
		Programm.Antwort abbrechen = Programm.antworte(ButtonData.CANCEL_CLOSE);
		Programm.handler(ribbon(app), "handleButton_File_Exit");
		assertTrue(abbrechen.text.contains("ende.xml"));
		assertEquals(123.0, prefs.getDouble("windowWidth", 0));
		assertFalse(app.getDataModel().isSaved());
		// Cancel keeps the application running: the model stays unsaved and the stage stays
		// visible.
		assertTrue(app.getStage().isShowing());
	}

	@Test
	void importFügtHöhlenVorDerAusgewähltenEinUndWähltSieAus() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "basis.xml", "A", "B", "C"));
		File fremd = datei(dir, "fremd.xml", "X", "Y");
		CaveListController clc = liste(app);
		@SuppressWarnings("unchecked")
		ListView<Höhle> lv = (ListView<Höhle>) feld(clc, "caveList");
		// Selecting index 1, cave B, makes the imported caves go in front of B.
		Programm.fxRun(() -> lv.getSelectionModel().clearAndSelect(1));
		// what handleCave_Import does with the file from its chooser
		Programm.fxRun(() -> {
			assertTrue(app.getDataModel().importFile(fremd));
			app.getDataModel().setSaved(false);
			clc.loadSelections();
			clc.setSelectedCaves();
		});
		assertEquals(List.of("A", "X", "Y", "B", "C"), namen(app.getDataModel()));
		// Cave ids are renumbered 0 to 4 in the new order, instead of X and Y keeping the ids 0
		// and 1 they had in their own file.
		assertEquals(List.of(0L, 1L, 2L, 3L, 4L), app.getDataModel().getSortedCaveList().stream().map(Höhle::getCave_id).toList());
		assertEquals(List.of("X", "Y"), Programm.fx(() -> clc.getSelectedCaves().stream().map(Höhle::getHöhle).toList()));
		// Each of the five caves brings its one line: three from the base file and two imported.
		assertEquals(5, app.getDataModel().getCaveData().size());
	}

	@Test
	void exportSchreibtNurDieAusgewähltenHöhlenMitIhrenLinien() throws Exception {
		BrataTor app = Programm.start();
		öffne(app, datei(dir, "voll.xml", "A", "B", "C"));
		CaveListController clc = liste(app);
		@SuppressWarnings("unchecked")
		ListView<Höhle> lv = (ListView<Höhle>) feld(clc, "caveList");
		// Indices 0 and 2 select A and C and leave B out.
		Programm.fxRun(() -> lv.getSelectionModel().selectIndices(0, 2));
		// the save dialog suggests the first cave's name with the extension; Enter accepts it
		File export = dir.resolve("A Höhle A.xml").toFile();
		// The handler is queued with runLater because it opens a file dialog that waits for input;
		// this thread answers the dialog with key presses instead.
		javafx.application.Platform.runLater(clc::handleCave_Export);
		javafx.stage.Stage stage = app.getStage();
		java.awt.Robot robot = new java.awt.Robot();
		// Up to 20 attempts, each about 1.1 s of sleeps, ending as soon as the file exists.
		for (int i = 0; i < 20 && !export.exists(); i++) {
			// with no window manager the keys reach the native dialog under the mouse only once
			// the focus falls back to the root: a short-lived AWT frame takes it and gives it back
			Thread.sleep(500);
			java.awt.Frame frame = new java.awt.Frame();
			frame.setVisible(true);
			Thread.sleep(300);
			frame.dispose();
			Thread.sleep(300);
			// The mouse is moved to the middle of the main window, where the dialog is expected to
			// appear.
			robot.mouseMove((int) (stage.getX() + stage.getWidth() / 2), (int) (stage.getY() + stage.getHeight() / 2));
			robot.keyPress(java.awt.event.KeyEvent.VK_ENTER);
			robot.keyRelease(java.awt.event.KeyEvent.VK_ENTER);
		}
		assertTrue(export.exists());
		Programm.fxRun(() -> { }); // the handler has written the file
		DataModel neu = new DataModel();
		assertTrue(neu.openFile(export));
		assertEquals(List.of("A", "C"), namen(neu));
		// The export numbers its caves from 0 again, and each written line still belongs to its
		// own cave.
		assertEquals(List.of(0L, 1L), neu.getSortedCaveList().stream().map(Höhle::getCave_id).toList());
		assertEquals(List.of("A", "C"), neu.getSortedCaveData().stream().map(l -> l.getCave().getHöhle()).toList());
		// Exporting leaves all three caves in the open project.
		assertEquals(3, app.getDataModel().getCaveList().size());
	}

	/** Reads the recent list the ribbon keeps. */
	record RecentFilesSicht(RibbonController rc) {
		/**
		 * Only the first ten slots of the ribbon's RecentFiles are compared with the path.
		 */
		boolean enthält(String pfad) throws Exception {
			de.bratator.model.RecentFiles r = (de.bratator.model.RecentFiles) feld(rc, "recentFiles");
			for (int i = 0; i < 10; i++)
				if (r.get(i).equals(pfad))
					return true;
			return false;
		}
	}
}
