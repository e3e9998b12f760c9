/*
 * Drives the running application with synthetic key, scroll and mouse events and checks the tab,
 * display type, toggle state, list size or animation position that follows. Each test first calls
 * öffne, which builds a three-shot cave through DataModel, saves it to a temporary directory and
 * opens it through the ribbon, because all tests share the one application instance that
 * Programm.start keeps for each JVM. taste fires the key on the FX thread and then queues an empty
 * task, so work that the handler posted with Platform.runLater finishes before the assertions run.
 * Dialogs are answered ahead of time with Programm.antworte, and private controls are reached by
 * field name through feld.
 */
package de.bratator;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bratator.animation.Animation;
import de.bratator.controller.Plan3DController;
import de.bratator.controller.RibbonController;
import de.bratator.enums.AnimationModus;
import de.bratator.enums.DisplayTypes;
import de.bratator.model.DataModel;
import de.bratator.model.Höhle;
import de.bratator.model.Linie;
import de.bratator.model.Sheet;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;

/** Tastenkürzel aus BrataTor.start, die Animationstasten der 3D-Ansicht und der Reiterwechsel mit dem Mausrad. */
class TastenkürzelTest {

	/**
	 * JUnit gives every test method its own temporary directory, so each test saves a fresh
	 * tasten.xml.
	 */
	@TempDir
	Path dir;
	BrataTor app;
	RibbonController ribbon;
	TabPane tabs;

	/** Öffnet eine Höhle mit drei Messzügen über den Programmweg. */
	void öffne() throws Exception {
		// Every call after the first returns the same instance, so the file a previous test left
		// open is replaced by openFile below.
		app = Programm.start();
		ribbon = feld(app, "ribbonController");
		tabs = feld(ribbon, "tabPane");
		File file = dir.resolve("tasten.xml").toFile();
		DataModel dm = new DataModel();
		dm.newFile();
		Höhle höhle = dm.newCave(FXCollections.observableArrayList());
		höhle.setHöhle("3");
		höhle.setName("Tastenhöhle");
		// Each row holds length, azimut and neigung for one shot; the loop chains the points in
		// gang 1 from 0 to 1, 1 to 2 and 2 to 3, so the third shot ends three legs away from the
		// start.
		double[][] d = { { 10, 30, -5 }, { 8, 120, 10 }, { 12, 200, 0 } };
		for (int i = 1; i <= d.length; i++) {
			Linie l = new Linie();
			l.setHöhle("3");
			l.setCave(höhle);
			l.setId(i);
			l.setRefGang(1);
			l.setRefPunkt("" + (i - 1));
			l.setGang(1);
			l.setPunkt("" + i);
			l.setLänge(d[i - 1][0]);
			l.setAzimut(d[i - 1][1]);
			l.setNeigung(d[i - 1][2]);
			l.setGerät(1);
			dm.getCaveData().add(l);
		}
		// Saving and then opening the file sends the data through the same loading path the
		// program uses.
		dm.saveFile(file);
		Programm.fxRun(() -> ribbon.openFile(file));
	}

	/** Holt den Fokus auf den Knoten, wie ein Klick hinein. */
	void fokus(Node n) throws Exception {
		// A focus request may not take effect at once, so it is retried up to 50 times at 50 ms,
		// about 2.5 seconds, asking the stage first so the window can pass focus to the node; when
		// the retries run out, the method returns quietly.
		for (int i = 0; i < 50 && !Programm.fx(() -> n.isFocused()); i++) {
			Programm.fxRun(() -> { app.getStage().requestFocus(); n.requestFocus(); });
			Thread.sleep(50);
		}
	}

	/** Drückt eine Taste, wie das Fenster sie empfängt: am Fokusknoten, sonst an der Szene. */
	void taste(KeyCode code, boolean shift, boolean ctrl) throws Exception {
		Programm.fxRun(() -> {
			Node n = app.getScene().getFocusOwner();
			// Only shift and ctrl are set, alt and meta are false, and the key's name serves as
			// its text.
			KeyEvent e = new KeyEvent(KeyEvent.KEY_PRESSED, "", code.getName(), code, shift, ctrl, false, false);
			if (n != null) n.fireEvent(e); else Event.fireEvent(app.getScene(), e);
		});
		// runLater runs tasks in order, so this empty task returns only after everything the key
		// handler queued has run.
		Programm.fxRun(() -> { });
	}

	Tab reiter() throws Exception {
		return Programm.fx(() -> tabs.getSelectionModel().getSelectedItem());
	}

	/**
	 * Read from the data model's ribbon state, not from a button.
	 */
	DisplayTypes anzeige() {
		return app.getDataModel().getRibbon().getDisplayType();
	}

	boolean an(String toggle) throws Exception {
		ToggleButton t = feld(ribbon, toggle);
		return Programm.fx(t::isSelected);
	}

	@Test
	void strgReiterAnsichtenÜbersichtUndKml() throws Exception {
		öffne();
		// Each pair holds a Ctrl key and the name of the Tab field expected afterwards; the Tab is
		// compared by identity.
		Object[][] reiter = { { KeyCode.D, "tabDaten" }, { KeyCode.G, "tabGrafik" }, { KeyCode.P, "tabPlan" }, { KeyCode.E, "tabElemente" }, { KeyCode.W, "tabZeichnung" } };
		for (Object[] r : reiter) {
			taste((KeyCode) r[0], false, true);
			assertSame(feld(ribbon, (String) r[1]), reiter(), (String) r[1]);
		}
		Object[][] ansichten = { { KeyCode.DIGIT1, DisplayTypes.GRUNDRISS }, { KeyCode.DIGIT2, DisplayTypes.LÄNGSSCHNITT }, { KeyCode.DIGIT3, DisplayTypes.PROFIL },
				{ KeyCode.DIGIT4, DisplayTypes.ANIMATION }, { KeyCode.DIGIT5, DisplayTypes.VOLUMEN }, { KeyCode.DIGIT6, DisplayTypes.OPENTOPO } };
		for (Object[] a : ansichten) {
			taste((KeyCode) a[0], false, true);
			assertEquals(a[1], anzeige());
			// The previous step left the drawing tab selected via Ctrl+W, so this asserts that
			// Ctrl+3 does not switch away from it.
			if (a[1] == DisplayTypes.PROFIL) assertSame(feld(ribbon, "tabZeichnung"), reiter(), "Ctrl+1..3 bleiben in der Zeichnung");
			if (a[1] == DisplayTypes.ANIMATION) {
				assertSame(feld(ribbon, "tabGrafik"), reiter());
				Animation anim = feld((Plan3DController) feld(ribbon, "plan3DController"), "anim");
				// Abstand is set to a nonzero value so that the reset to 0 by Ctrl+Shift+Z can be
				// seen.
				Programm.fxRun(() -> anim.viewpos.Abstand = 123);
				taste(KeyCode.Z, true, true);
				assertEquals(0, anim.viewpos.Abstand, 0, "Strg+Umschalt+Z zeigt die Übersicht");
			}
		}
		// Returning to the drawing tab first means that the switch to tabGrafik checked below
		// comes from Ctrl+7.
		taste(KeyCode.W, false, true);
		Programm.Antwort ok = Programm.antworte(ButtonData.OK_DONE);
		taste(KeyCode.DIGIT7, false, true);
		// taste returns only after the key handler, and so the dialog's showAndWait, has finished,
		// and the answering thread fills text before it fires the button, so text is set here.
		assertTrue(ok.text.contains("Vollversion"), ok.text);
		assertSame(feld(ribbon, "tabGrafik"), reiter());
		// Mausrad über dem Ribbon: nach unten der nächste Reiter, nach oben der vorige
		for (double delta : new double[] { -40, 40 }) {
			Tab vorher = reiter();
			// deltaY is -40 or 40; the assertion below expects a negative value to select the next
			// tab and a positive one the previous tab, so the two passes end on the starting tab.
			Programm.fxRun(() -> Event.fireEvent(tabs, new ScrollEvent(ScrollEvent.SCROLL, 5, 5, 5, 5, false, false, false, false, false, false, 0, delta, 0, delta,
					ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)));
			assertEquals(tabs.getTabs().indexOf(vorher) + (delta < 0 ? 1 : -1), tabs.getTabs().indexOf(reiter()));
		}
	}

	@Test
	void strgBBerechnetUndStrgUAktualisiertDasBlatt() throws Exception {
		öffne();
		taste(KeyCode.D, false, true);
		// The third shot's x depends on the shots before it, so making the first shot 30 instead
		// of 10 long should move it only after Ctrl+B recalculates.
		Linie l3 = app.getDataModel().getCaveData().get(2);
		double x = l3.getX();
		Programm.fxRun(() -> app.getDataModel().getCaveData().get(0).setLänge(30));
		taste(KeyCode.B, false, true);
		assertNotEquals(x, l3.getX(), 1e-6);
		taste(KeyCode.G, false, true);
		taste(KeyCode.DIGIT1, false, true);
		Programm.handler(ribbon, "handleSheet_New");
		ListView<Sheet> blätter = feld(feld(app, "cavesheetController"), "caveSheet");
		// edit(-1) ends the inline editing that the new sheet starts, so later keys do not go into
		// a text field.
		Programm.fxRun(() -> blätter.edit(-1));
		Sheet blatt = blätter.getSelectionModel().getSelectedItem();
		// The new sheet stores the display type that was active when it was made, here Grundriss
		// from Ctrl+1.
		assertEquals(DisplayTypes.GRUNDRISS, blatt.getControls().getDisplayType());
		taste(KeyCode.DIGIT2, false, true);
		// Ctrl+U writes the current Längsschnitt state into the selected sheet's controls.
		taste(KeyCode.U, false, true);
		assertEquals(DisplayTypes.LÄNGSSCHNITT, blatt.getControls().getDisplayType());
	}

	@Test
	void werkzeugTastenUndRückgängigInDerZeichnung() throws Exception {
		öffne();
		// The plan and drawing view are switched on directly, and the 2D pane gets the focus so
		// that letters without modifiers reach the drawing shortcuts.
		Programm.fxRun(() -> { ribbon.handleView_Plan_Grundriss(); ribbon.viewZeichnung(); });
		Programm.fxRun(() -> tabs.getSelectionModel().select(feld(ribbon, "tabZeichnung")));
		fokus(feld(feld(ribbon, "plan2DController"), "plan2D"));
		// Each plain letter should turn on one drawing-tool toggle and bring up tabElemente.
		Object[][] werkzeuge = { { KeyCode.W, "toggleDrawSelect" }, { KeyCode.E, "toggleDrawMove" }, { KeyCode.T, "toggleDrawChange" }, { KeyCode.Q, "toggleDrawElement" },
				{ KeyCode.B, "toggleDrawBack" }, { KeyCode.F, "toggleDrawFront" } };
		for (Object[] w : werkzeuge) {
			taste((KeyCode) w[0], false, false);
			assertTrue(an((String) w[1]), (String) w[1]);
			assertSame(feld(ribbon, "tabElemente"), reiter());
		}
		// After F selects Front, the Back toggle chosen just before is no longer on.
		assertFalse(an("toggleDrawBack"));
		// Each entry holds a key, the ctrl flag and a toggle that the key flips; the test compares
		// the state before and after each key.
		for (Object[] s : new Object[][] { { KeyCode.G, false, "toggleGridAnzeigen" }, { KeyCode.L, false, "toggleDrawMesslinien" }, { KeyCode.K, false, "toggleVorlageAnzeigen" } }) {
			boolean vorher = an((String) s[2]);
			taste((KeyCode) s[0], false, (Boolean) s[1]);
			assertEquals(!vorher, an((String) s[2]), (String) s[2]);
		}
		taste(KeyCode.L, false, true);
		// Ctrl+L turns on mirroring, fitting and showing the template together; Ctrl+K then turns
		// off only the fitting.
		assertTrue(an("toggleVorlageSpiegeln") && an("toggleVorlageAnpassen") && an("toggleVorlageAnzeigen"));
		taste(KeyCode.K, false, true);
		assertFalse(an("toggleVorlageAnpassen"));
		// I ohne Auswahl schaltet aufs Zeichnen zurück
		taste(KeyCode.W, false, false);
		taste(KeyCode.I, false, false);
		assertTrue(an("toggleDrawElement"));
		// Strg+Z / Strg+Y wirken auf die Zeichnung, wenn keine Tabelle sichtbar ist
		de.bratator.controller.Plan2DController plan = feld(ribbon, "plan2DController");
		de.bratator.draw.Zeichnung z = Programm.fx(plan::getZeichnung);
		ToggleButton punkt = feld(ribbon, "toggleDrawPoint");
		Programm.fxRun(punkt::fire);
		javafx.scene.layout.Pane pane = feld(plan, "plan2D");
		// A press and a release with the primary button at pane point (300, 300), converted to
		// scene coordinates, act as one click that places a point element.
		Programm.fxRun(() -> {
			for (var typ : java.util.List.of(javafx.scene.input.MouseEvent.MOUSE_PRESSED, javafx.scene.input.MouseEvent.MOUSE_RELEASED)) {
				javafx.geometry.Point2D p = pane.localToScene(300, 300);
				Event.fireEvent(pane, new javafx.scene.input.MouseEvent(typ, p.getX(), p.getY(), p.getX(), p.getY(), javafx.scene.input.MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, false, false, false, null));
			}
		});
		int n = z.getElements().size();
		assertTrue(n > 0);
		// Focus is restored because the synthetic clicks may have moved it away, and Ctrl+Z only
		// acts on the drawing when the focus is there.
		fokus(pane);
		taste(KeyCode.Z, false, true);
		// Undo removes exactly the one placed element and redo restores it, while the elements tab
		// stays selected.
		assertEquals(n - 1, z.getElements().size());
		taste(KeyCode.Y, false, true);
		assertEquals(n, z.getElements().size());
		assertSame(feld(ribbon, "tabElemente"), reiter());
	}

	@Test
	void entfLöschtHöhleBlattOderZeichnungJeNachFokus() throws Exception {
		öffne();
		taste(KeyCode.G, false, true);
		taste(KeyCode.DIGIT1, false, true);
		Programm.handler(ribbon, "handleSheet_New");
		ListView<?> blätter = feld(feld(app, "cavesheetController"), "caveSheet");
		Programm.fxRun(() -> blätter.edit(-1));
		ListView<?> höhlen = feld(feld(app, "cavelistController"), "caveList");
		ListView<?> zeichnungen = feld(feld(app, "drawingController"), "drawing");
		// All three lists go through the same steps; before the drawing list, a new drawing is
		// created on the drawing tab so that the list has an entry.
		for (ListView<?> liste : java.util.List.of(blätter, zeichnungen, höhlen)) {
			if (liste == zeichnungen)
				Programm.fxRun(() -> { tabs.getSelectionModel().select(feld(ribbon, "tabZeichnung")); ((de.bratator.controller.DrawingController) feld(app, "drawingController")).handleDrawing_New(); });
			else
				taste(KeyCode.G, false, true);
			Programm.fxRun(() -> liste.edit(-1));
			int n = liste.getItems().size();
			assertTrue(n > 0, liste.getId());
			fokus(liste);
			// Answering No first must still show a dialog (its text is set) and leave the count
			// unchanged; only the later Yes removes exactly one entry.
			Programm.Antwort nein = Programm.antworte(ButtonData.NO);
			taste(KeyCode.DELETE, false, false);
			assertNotNull(nein.text, liste.getId());
			assertEquals(n, liste.getItems().size());
			Programm.antworte(ButtonData.YES);
			// Focus is requested again because the dialog took it away from the list.
			fokus(liste);
			taste(KeyCode.DELETE, false, false);
			assertEquals(n - 1, liste.getItems().size());
		}
	}

	@Test
	void animationsTastenIn3D() throws Exception {
		öffne();
		taste(KeyCode.DIGIT4, false, true);
		Plan3DController p3d = feld(ribbon, "plan3DController");
		Animation anim = feld(p3d, "anim");
		fokus(feld(p3d, "plan3D"));
		var ansicht = app.getDataModel().getAnsichtAnimation();
		Programm.antworte(ButtonData.YES);
		Programm.handler(ribbon, "handleAnim_Neu");
		// Three times, Ctrl+Shift+E stores a position and a plain Left turns the view in between,
		// giving three positions with the last, index 2, current.
		for (int i = 0; i < 3; i++) {
			taste(KeyCode.E, true, true);
			taste(KeyCode.LEFT, false, false);
		}
		assertEquals(3, ansicht.getPositionen().size());
		assertEquals(2, ansicht.getPosition());
		// Ctrl+Shift with Home, Right, End and Left moves the current position to 0, 1, 2 and back
		// to 1.
		taste(KeyCode.HOME, true, true);
		assertEquals(0, ansicht.getPosition());
		taste(KeyCode.RIGHT, true, true);
		assertEquals(1, ansicht.getPosition());
		taste(KeyCode.END, true, true);
		assertEquals(2, ansicht.getPosition());
		taste(KeyCode.LEFT, true, true);
		assertEquals(1, ansicht.getPosition());
		double azimut = anim.viewpos.Azimut;
		// Ctrl+Shift+S overwrites the current position, index 1, with the viewpoint's azimut.
		taste(KeyCode.S, true, true);
		assertEquals(azimut, ansicht.getPositionen().get(1).Azimut, 1e-9);
		taste(KeyCode.A, true, true);
		assertEquals(AnimationModus.AUTO, anim.modus);
		// Space and Enter toggle between AUTO and MAUS, each flipping the mode once per press.
		taste(KeyCode.SPACE, false, false);
		assertEquals(AnimationModus.MAUS, anim.modus);
		taste(KeyCode.ENTER, false, false);
		assertEquals(AnimationModus.AUTO, anim.modus);
		taste(KeyCode.SPACE, false, false);
		assertEquals(AnimationModus.MAUS, anim.modus);
	}

	/** Neu (Strg+N) nimmt die Symbole aus "Symbol Import <LANG>.xml" im Arbeitsverzeichnis, ohne die Datei die eingebauten. */
	@Test
	void neuNimmtSymbolImportDatei() throws Exception {
		öffne();
		int eingebaut = app.getDataModel().getSymbole().size();
		// At least three built-in symbols are needed because rows 0 and 2 are exported below.
		assertTrue(eingebaut > 2, "" + eingebaut);
		de.bratator.controller.SetupController setup = feld(ribbon, "setupController");
		javafx.scene.control.TableView<de.bratator.model.Symbol> tabelle = feld(setup, "symbolTable");
		Programm.handler(ribbon, "handleView_Setup_Symbole");
		// The import file is looked up in the working directory under the default locale's
		// language code in upper case.
		File datei = new File("Symbol Import " + java.util.Locale.getDefault().getLanguage().toUpperCase() + ".xml");
		try {
			Programm.fxRun(() -> { tabelle.getSelectionModel().clearSelection(); tabelle.getSelectionModel().selectIndices(0, 2); setup.exportSymbole(datei); });
			java.util.List<String> namen = java.util.List.of(tabelle.getItems().get(0).getName(), tabelle.getItems().get(2).getName());
			Programm.antworte(ButtonData.NO);
			taste(KeyCode.N, false, true);
			// After Ctrl+N the symbols are exactly the two exported names, in table order.
			assertEquals(namen, app.getDataModel().getSymbole().stream().map(de.bratator.model.Symbol::getName).toList());
			assertEquals(1, app.getDataModel().getSymbole().get(1).getSymbol());
		} finally {
			// Deleting in finally keeps the import file from affecting later tests and runs.
			datei.delete();
		}
		Programm.antworte(ButtonData.NO);
		taste(KeyCode.N, false, true);
		// Without the file, Ctrl+N loads the built-in set again, so the count matches the one from
		// the start.
		assertEquals(eingebaut, app.getDataModel().getSymbole().size());
	}
}
