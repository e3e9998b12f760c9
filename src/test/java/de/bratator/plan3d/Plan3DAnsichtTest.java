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
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

/** 3D-Ansicht, Animation, Volumen und Karte, wie das Programm sie aus dem Ribbon aufruft. */
class Plan3DAnsichtTest {

	@TempDir
	Path dir;

	BrataTor app;
	RibbonController ribbon;
	Plan3DController p3d;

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
		Programm.fxRun(() -> Event.fireEvent(plan3D, new KeyEvent(KeyEvent.KEY_PRESSED, "", code.getName(), code, shift, ctrl, false, false)));
	}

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
		assertEquals((azimut + 355) % 360, anim().viewpos.Azimut, 1e-9);
		taste(KeyCode.UP, false, true);
		assertTrue(anim().viewpos.Abstand < abstand);
		taste(KeyCode.RIGHT, true, false);
		assertNotEquals(x, anim().viewpos.Zentrum.x);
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
		Programm.antworte(ButtonData.YES);
		Programm.handler(ribbon, "handleAnim_Neu");
		assertEquals(0, ansicht.getPositionen().size());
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
		taste(KeyCode.DOWN, false, false);
		double neigung = anim().viewpos.Neigung;
		Programm.handler(ribbon, "handleAnim_Speichern");
		assertEquals(neigung, ansicht.getPositionen().get(0).Neigung, 1e-9);
		Programm.handler(ribbon, "handleAnim_Entfernen");
		assertEquals(2, ansicht.getPositionen().size());
		warte(300);
		Programm.handler(ribbon, "handleAnim_Start");
		assertEquals(de.bratator.enums.AnimationModus.AUTO, anim().modus);
		Programm.handler(ribbon, "handleAnim_Start");
		assertEquals(de.bratator.enums.AnimationModus.MAUS, anim().modus);
		Programm.Antwort nein = Programm.antworte(ButtonData.NO);
		Programm.handler(ribbon, "handleAnim_360");
		assertEquals(2, ansicht.getPositionen().size(), nein.text);
		Programm.antworte(ButtonData.YES);
		Programm.handler(ribbon, "handleAnim_360");
		assertEquals(3, ansicht.getPositionen().size());
		double a = ansicht.getPositionen().get(0).Azimut;
		assertEquals((a + 240) % 360, ansicht.getPositionen().get(1).Azimut, 1e-9);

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
		app.getDataModel().getSetup().setVolumenFaces(8);
		Programm.handler(ribbon, "handleView_Plan_Volumen");
		warte(1000);
		Ansicht ansicht = app.getDataModel().getAnsichtVolumen();
		assertFalse(ansicht.getVolumes().isEmpty());
		assertEquals(ansicht.getVolumes().size(), ansicht.getVolumesLinien().size());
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
			File ordner = new File(f.getParentFile(), (String) k[1]);
			for (int i = 0; i < 100 && (ordner.list() == null || ordner.list().length == 0); i++)
				warte(100);
			assertTrue(ordner.list() != null && ordner.list().length > 0, ordner.getName());
		}
		for (String t : new String[] { "toggleViewUTM" }) {
			ToggleButton toggle = (ToggleButton) feld(ribbon, t);
			Programm.fxRun(() -> toggle.setSelected(true));
			Programm.handler(ribbon, "handleView_UTM");
		}
		assertTrue(app.getDataModel().getRibbon().isUtm());
	}
}
