/*
 * Drives the 3D view with ribbon handlers and synthetic key and mouse events on the small cave
 * that Plan3DHöhle writes into a JUnit temp directory. Each test first calls öffne, which starts
 * the program, reaches the ribbon and 3D controllers through their fields, and opens the file. The
 * tests cover turning, zooming and panning; keyframe editing with save and reload; volumes; map
 * tiles on disk and in memory; the context menu; and lasso selection. Many steps need warte, which
 * gives timed work time to run before the next assertion.
 */
package de.bratator.plan3d;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.animation.Animation;
import de.bratator.controller.Plan3DController;
import de.bratator.controller.RibbonController;
import de.bratator.enums.Karte;
import de.bratator.model.Ansicht;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import de.bratator.model.Linie;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

/** 3D-Ansicht, Animation, Volumen und Karte, wie das Programm sie aus dem Ribbon aufruft. */
class Plan3DAnsichtTest {

	/**
	 * Fresh directory for each test. It holds the cave file and the tile folders that the map
	 * tests create next to it.
	 */
	@TempDir
	Path dir;

	/**
	 * These three fields are filled only by öffne, so every test must call it first.
	 */
	BrataTor app;
	RibbonController ribbon;
	Plan3DController p3d;

	/**
	 * The ribbon and 3D controller are read only after Programm.start has returned the app. The
	 * file is opened through Programm.fxRun, and it is returned so a test can open it again later.
	 */
	File öffne() throws Exception {
		app = Programm.start();
		File f = Plan3DHöhle.schreibe(dir.resolve("höhle.xml").toFile());
		ribbon = (RibbonController) feld(app, "ribbonController");
		p3d = (Plan3DController) feld(ribbon, "plan3DController");
		Programm.fxRun(() -> ribbon.openFile(f));
		return f;
	}

	Animation anim() throws Exception {
		return (Animation) feld(p3d, "anim");
	}

	void taste(KeyCode code, boolean shift, boolean ctrl) throws Exception {
		Pane plan3D = (Pane) feld(p3d, "plan3D");
		// Fires KEY_PRESSED straight at the plan3D pane, using the key name as text, with the
		// given shift and ctrl flags and with alt and meta off.
		Programm.fxRun(() -> Event.fireEvent(plan3D, new KeyEvent(KeyEvent.KEY_PRESSED, "", code.getName(), code, shift, ctrl, false, false)));
	}

	/**
	 * The sleep lets timed work go on for ms milliseconds. The empty Programm.fxRun call then
	 * makes one pass through the FX thread before the test goes on.
	 */
	void warte(int ms) throws Exception {
		Thread.sleep(ms);
		Programm.fxRun(() -> { });
	}

	@Test
	void ansicht3DDrehtVerschiebtZoomtUndSchaltetOptionen() throws Exception {
		öffne();
		Programm.handler(ribbon, "handleView_Plan_Animation");
		warte(500);
		assertTrue(anim().isAnimation());
		double azimut = anim().viewpos.Azimut, abstand = anim().viewpos.Abstand, x = anim().viewpos.Zentrum.x;
		taste(KeyCode.LEFT, false, false);
		// LEFT turns the azimuth by 5 degrees back, wrapped into 0 to 360. For example, 2 becomes
		// (2 + 355) % 360 = 357.
		assertEquals((azimut + 355) % 360, anim().viewpos.Azimut, 1e-9);
		// Ctrl+UP must shorten the view distance, and shift+RIGHT must move the centre's x.
		taste(KeyCode.UP, false, true);
		assertTrue(anim().viewpos.Abstand < abstand);
		taste(KeyCode.RIGHT, true, false);
		assertNotEquals(x, anim().viewpos.Zentrum.x);
		// Each pair holds a toggle name and its handler; the toggle is selected before the handler
		// runs.
		for (String[] t : new String[][] { { "toggleViewParallel", "handleView_Plan_Parallel" }, { "toggleViewLegende", "handleView_Legende" } }) {
			ToggleButton toggle = (ToggleButton) feld(ribbon, t[0]);
			Programm.fxRun(() -> toggle.setSelected(true));
			Programm.handler(ribbon, t[1]);
		}
		assertTrue(app.getDataModel().getRibbon().isParallel());
		assertTrue(app.getDataModel().getRibbon().isLegende());
	}

	@Test
	void keyframesWerdenBearbeitetGespeichertUndGelesen() throws Exception {
		File f = öffne();
		Programm.handler(ribbon, "handleView_Plan_Animation");
		warte(300);
		Ansicht ansicht = app.getDataModel().getAnsichtAnimation();
		assertEquals(3, ansicht.getPositionen().size());
		// Presets YES as the answer, so handleAnim_Neu empties the keyframe list.
		Programm.antworte(ButtonData.YES);
		Programm.handler(ribbon, "handleAnim_Neu");
		assertEquals(0, ansicht.getPositionen().size());
		// Three inserts with a LEFT turn between each give three keyframes. The current index is
		// then 2, the last one inserted.
		Programm.handler(ribbon, "handleAnim_Einfügen");
		taste(KeyCode.LEFT, false, false);
		Programm.handler(ribbon, "handleAnim_Einfügen");
		taste(KeyCode.LEFT, false, false);
		Programm.handler(ribbon, "handleAnim_Einfügen");
		assertEquals(3, ansicht.getPositionen().size());
		assertEquals(2, ansicht.getPosition());
		Programm.handler(ribbon, "handleAnim_Erste");
		assertEquals(0, ansicht.getPosition());
		Programm.handler(ribbon, "handleAnim_Nächste");
		assertEquals(1, ansicht.getPosition());
		Programm.handler(ribbon, "handleAnim_Vorherige");
		assertEquals(0, ansicht.getPosition());
		// DOWN changes the tilt of the live view. handleAnim_Speichern must then copy that tilt
		// into keyframe 0, the current one.
		taste(KeyCode.DOWN, false, false);
		double neigung = anim().viewpos.Neigung;
		Programm.handler(ribbon, "handleAnim_Speichern");
		assertEquals(neigung, ansicht.getPositionen().get(0).Neigung, 1e-9);
		// Removes the current keyframe, leaving two.
		Programm.handler(ribbon, "handleAnim_Entfernen");
		assertEquals(2, ansicht.getPositionen().size());
		warte(300);
		// Each handleAnim_Start call switches the mode, first to AUTO and then to MAUS.
		Programm.handler(ribbon, "handleAnim_Start");
		assertEquals(de.bratator.enums.AnimationModus.AUTO, anim().modus);
		Programm.handler(ribbon, "handleAnim_Start");
		assertEquals(de.bratator.enums.AnimationModus.MAUS, anim().modus);
		// With NO, handleAnim_360 must leave the two keyframes alone. The dialog text recorded in
		// nein serves as the failure message.
		Programm.Antwort nein = Programm.antworte(ButtonData.NO);
		Programm.handler(ribbon, "handleAnim_360");
		assertEquals(2, ansicht.getPositionen().size(), nein.text);
		Programm.antworte(ButtonData.YES);
		Programm.handler(ribbon, "handleAnim_360");
		assertEquals(3, ansicht.getPositionen().size());
		double a = ansicht.getPositionen().get(0).Azimut;
		assertEquals((a + 240) % 360, ansicht.getPositionen().get(1).Azimut, 1e-9);

		// The file is saved before the list is emptied, so opening it again must bring back all
		// three keyframes.
		Programm.handler(ribbon, "handleButton_File_Save");
		Programm.antworte(ButtonData.YES);
		Programm.handler(ribbon, "handleAnim_Neu");
		assertEquals(0, ansicht.getPositionen().size());
		Programm.fxRun(() -> ribbon.openFile(f));
		assertEquals(3, app.getDataModel().getAnsichtAnimation().getPositionen().size());
		assertEquals((a + 120) % 360, app.getDataModel().getAnsichtAnimation().getPositionen().get(2).Azimut, 1e-9);
	}

	@Test
	void volumenAusLrudUndSplaysMitÜbersicht() throws Exception {
		öffne();
		// The face count is set before the handler, and the 1000 ms wait gives the volumes time to
		// be built.
		app.getDataModel().getSetup().setVolumenFaces(8);
		Programm.handler(ribbon, "handleView_Plan_Volumen");
		warte(1000);
		Ansicht ansicht = app.getDataModel().getAnsichtVolumen();
		assertFalse(ansicht.getVolumes().isEmpty());
		// Each volume must have a matching entry in the volume lines.
		assertEquals(ansicht.getVolumes().size(), ansicht.getVolumesLinien().size());
		// A distance of 50 makes it visible that the overview puts the distance back to 0.
		anim().viewpos.Abstand = 50;
		// Übersicht geht nach der Art der Ansicht: auch im Volumen zurück auf den Abstand 0
		Programm.handler(ribbon, "handlePlan_Übersicht");
		assertEquals(0.0, anim().viewpos.Abstand);
	}

	@SuppressWarnings("unchecked")
	@Test
	void karteLädtKachelnJeKarteNebenDieDatei() throws Exception {
		File f = öffne();
		Programm.handler(ribbon, "handleView_Plan_OpenTopo");
		ComboBox<Karte> karte = (ComboBox<Karte>) feld(ribbon, "comboboxViewKarte");
		for (Object[] k : new Object[][] { { Karte.OPENTOPOMAP, "Top-o-Map" }, { Karte.CYCLOSM, "CyclOSM" },
				{ Karte.THUNDERFOREST, "Thunderforest" }, { Karte.WORLDIMAGERY, "EsriWorldImagery" } }) {
			Programm.fxRun(() -> karte.setValue((Karte) k[0]));
			// Each map has its own folder, named as in the pair, beside the cave file.
			File ordner = new File(f.getParentFile(), (String) k[1]);
			// list() is null while the folder does not exist yet. The loop polls up to 100 times
			// 100 ms for the first tile.
			for (int i = 0; i < 100 && (ordner.list() == null || ordner.list().length == 0); i++)
				warte(100);
			assertTrue(ordner.list() != null && ordner.list().length > 0, ordner.getName());
		}
		// The loop has one entry and follows the same toggle-then-handler pattern as above.
		for (String t : new String[] { "toggleViewUTM" }) {
			ToggleButton toggle = (ToggleButton) feld(ribbon, t);
			Programm.fxRun(() -> toggle.setSelected(true));
			Programm.handler(ribbon, "handleView_UTM");
		}
		assertTrue(app.getDataModel().getRibbon().isUtm());
		// Zurück zum Grundriss, damit keine Kachel mehr in den Ordner geschrieben wird, den JUnit löscht.
		Programm.handler(ribbon, "handleView_Plan_Grundriss");
		warte(1000);
	}

	@Test
	void karteEinesNochNichtGespeichertenProjektsLädtKacheln() throws Exception {
		öffne();
		// With no file set, the project has no folder beside it, so tiles can only land in the
		// memory caches.
		Programm.fxRun(() -> app.setFile(null));
		Object karte = feld(ribbon, "planopenTopoController");
		java.util.List<?> kacheln = feld(karte, "cacheTileImage");
		// Kacheln anderer Tests im Speicher leeren, am Ende auch diese, die in keinem Ordner liegen.
		Runnable leeren = () -> {
			((java.util.List<?>) feld(karte, "cacheTileURL")).clear();
			((java.util.List<?>) feld(karte, "cacheTileFile")).clear();
			// Clears all three caches on the FX thread: before the test, so tiles from other tests
			// don't count, and again at the end.
			kacheln.clear();
		};
		Programm.fxRun(leeren);
		Programm.handler(ribbon, "handleView_Plan_OpenTopo");
		// Programm.fx reads isEmpty on the FX thread, polling for up to 100 times 100 ms.
		for (int i = 0; i < 100 && Programm.fx(kacheln::isEmpty); i++)
			warte(100);
		assertFalse(Programm.fx(kacheln::isEmpty));
		Programm.handler(ribbon, "handleView_Plan_Grundriss");
		warte(1000);
		Programm.fxRun(leeren);
	}

	Linie station(long gang, String punkt) {
		// Returns the first cave line with this passage and point; orElseThrow fails the test if
		// the station is missing.
		return app.getDataModel().getCaveData().stream().filter(l -> l.getGang() == gang && l.getPunkt().equals(punkt)).findFirst().orElseThrow();
	}

	Point2D ort(Linie l) throws Exception {
		Pane view = (Pane) feld(p3d, "plan3DView");
		// Turns the drawn coordinates into pane pixels around the centre, with y flipped because
		// pixel y grows downwards. For example, an 800x600 view and a point at (10, 20) give (410,
		// 280).
		return new Point2D(view.getWidth() / 2 + l.getPunktDC().x, view.getHeight() / 2 - l.getPunktDC().y);
	}

	/** Maus im 3D-Fenster: Drücken an den Punkten, Ziehen über die weiteren, Loslassen am letzten. */
	void maus(MouseButton b, boolean ctrl, boolean alt, Point2D... p) throws Exception {
		Pane plan3D = (Pane) feld(p3d, "plan3D");
		Programm.fxRun(() -> {
			// Sends p.length + 1 events: PRESSED at p[0], DRAGGED at p[1] to the last point, then
			// RELEASED at the last point again. With one point this is just a press and release at
			// that point.
			for (int i = 0; i <= p.length; i++) {
				Point2D s = plan3D.localToScene(p[Math.min(i, p.length - 1)]);
				// The flags after the click count are shift off, ctrl, alt, meta off, primary
				// down, middle off, secondary down, not synthesized, no popup trigger, still since
				// press, and no pick result.
				Event.fireEvent(plan3D, new MouseEvent(i == 0 ? MouseEvent.MOUSE_PRESSED : i == p.length ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED,
						s.getX(), s.getY(), s.getX(), s.getY(), b, 1, false, ctrl, alt, false, b == MouseButton.PRIMARY, false, b == MouseButton.SECONDARY, false, false, true, null));
			}
		});
	}

	/**
	 * Right-clicks the station, requires the context menu to be showing, fires the item at index
	 * eintrag, hides the menu, and returns the status label text.
	 */
	String menü(Linie l, int eintrag) throws Exception {
		maus(MouseButton.SECONDARY, false, false, ort(l));
		ContextMenu menü = (ContextMenu) feld(p3d, "contextMenuGrafik");
		assertTrue(menü.isShowing());
		Programm.fxRun(() -> { menü.getItems().get(eintrag).fire(); menü.hide(); });
		return ((Label) feld(feld(p3d, "bratatorController"), "status")).getText();
	}

	@Test
	void klickAktionenDesKontextmenüsIn3D() throws Exception {
		öffne();
		Programm.handler(ribbon, "handleView_Plan_Animation");
		warte(500);
		maus(MouseButton.PRIMARY, false, false, new Point2D(2, 2)); // hält eine laufende Animation an
		warte(200);
		Linie l2 = station(1, "2"), l3 = station(1, "3");
		// Item 0 shows station 1/2 and the 6.00 of the shot that reaches it. String.format uses
		// the same locale for the number as the status text.
		assertTrue(menü(l2, 0).contains(": 1/2,") && menü(l2, 0).contains(String.format("%.2f", 6.0)));
		assertTrue(menü(l2, 5).endsWith(": 1/2"));
		// After item 5 on 1/2, a click on 1/3 must show 7.00 m and 10.00°, the length and
		// inclination of shot 1/2 to 1/3 in the test cave.
		maus(MouseButton.PRIMARY, false, false, ort(l3));
		String abstand = ((Label) feld(feld(p3d, "bratatorController"), "status")).getText();
		assertTrue(abstand.contains(String.format("%.2f m", 7.0)) && abstand.contains(String.format("%.2f°", 10.0)), abstand);
		maus(MouseButton.PRIMARY, false, false, new Point2D(2, 2)); // Klick ins Leere beendet die Messung
		assertEquals("", ((Label) feld(feld(p3d, "bratatorController"), "status")).getText());
		// The empty click must also clear the stored line of the distance measurement.
		assertEquals(null, (Object) feld(p3d, "linieAbstand"));
		menü(l3, 2);
		// Item 2 sets the line's status to "x".
		assertEquals("x", l3.getStatus());
		String koor = menü(l2, 4);
		// Item 4 copies coordinates: the latitude is the cave's 49.5 plus y metres at 111200 m per
		// degree, so y = 1112 gives 49.51.
		assertEquals(49.5 + l2.getY() / 111200, ((de.bratator.controller.CaveListController) feld(p3d, "cavelistController")).getClipboardKoor().getLat(), 1e-5, koor);
		double richtung = l2.getRichtung();
		// Item 7 must reverse the sign of the line's direction exactly.
		menü(l2, 7);
		assertEquals(-richtung, l2.getRichtung(), 0);
		Programm.fxRun(() -> app.getStage().requestFocus());
		menü(l2, 3);
		TextField feld = (TextField) feld(p3d, "bezeichnungField");
		assertTrue(feld.isVisible());
		Programm.fxRun(() -> feld.setText("Halle"));
		// Item 3 shows bezeichnungField; Enter sent to the 3D pane stores the typed name on l2.
		taste(KeyCode.ENTER, false, false);
		assertEquals("Halle", l2.getBezeichnung());
		menü(l2, 6);
		// Item 6 centres the view on the station: the centre x equals the station's 3D x plus the
		// cave's own x.
		assertEquals(l2.getPunkt3D().x + l2.getCave().getKoor().x, anim().viewpos.Zentrum.x, 1e-9);
		warte(300);
		menü(l2, 1);
		javafx.scene.control.TableView<?> tabelle = feld(feld(p3d, "cavedatatableController"), "dataTable");
		// Item 1 must select the same line in the data table.
		assertEquals(l2, tabelle.getSelectionModel().getSelectedItem());
	}

	/** Ein schmales Viereck um die Strecke a-b, 6 Pixel breit und über die Enden hinaus. */
	Point2D[] lasso(Point2D a, Point2D b) {
		// d is the direction from a to b scaled to 6 pixels, and n is d turned a quarter. The five
		// points lie 6 beyond each end and 6 to each side, and the last point closes the ring. For
		// example, a=(0,0) and b=(10,0) give (-6,6), (16,6), (16,-6), (-6,-6), (-6,6).
		Point2D d = b.subtract(a).normalize().multiply(6), n = new Point2D(-d.getY(), d.getX());
		return new Point2D[] { a.subtract(d).add(n), b.add(d).add(n), b.add(d).subtract(n), a.subtract(d).subtract(n), a.subtract(d).add(n) };
	}

	@Test
	void lassoWähltMitStrgAusUndMitAltAb() throws Exception {
		öffne();
		Programm.handler(ribbon, "handleView_Plan_Animation");
		warte(500);
		maus(MouseButton.PRIMARY, false, false, new Point2D(2, 2)); // hält eine laufende Animation an
		warte(200);
		Linie l2 = station(1, "2"), l3 = station(1, "3");
		// A ctrl lasso around 1/2 and 1/3 must select exactly these two, in data order, and switch
		// the rule to AUSWAHL.
		maus(MouseButton.PRIMARY, true, false, lasso(ort(l2), ort(l3)));
		assertEquals(java.util.List.of(l2, l3), app.getDataModel().getCaveData().stream().filter(Linie::isSelected).toList());
		assertEquals(de.bratator.enums.Regel.AUSWAHL, app.getDataModel().getRibbon().getRegel());
		maus(MouseButton.PRIMARY, false, true, ort(l2), ort(l3)); // nur zwei Punkte: wählt nichts ab
		assertTrue(l2.isSelected() && l3.isSelected());
		warte(300); // die Auswahl zeichnet neu
		// Pairing l3 with a point 1 pixel off gives the lasso a direction; around a single point
		// the box would shrink to nothing. Alt then deselects only 1/3.
		maus(MouseButton.PRIMARY, false, true, lasso(ort(l3), ort(l3).add(1, 1)));
		assertTrue(l2.isSelected() && !l3.isSelected());
	}
}
