/*
 * Shared setup for the plan tests. It writes a small ring cave to a temporary file, opens it
 * through the ribbon and shows its plan. Static fields hold the app and its controllers, and öffne
 * sets them again at the start of each test. station, status, rufe and klick then let tests find a
 * station, read the status line and trigger private context-menu actions at a station's screen
 * position.
 */
package de.bratator.plan;

import static de.bratator.Programm.feld;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.controller.CaveListController;
import de.bratator.controller.Plan2DController;
import de.bratator.controller.RibbonController;
import de.bratator.model.DataModel;
import de.bratator.model.Höhle;
import de.bratator.model.Linie;
import javafx.collections.FXCollections;

/**
 * Gemeinsame Testdaten der Plan-Tests: eine kleine Höhle mit Ring (1.0-1.1-1.2-1.3-1.0) und Abzweig
 * (1.1-2.1-2.2), über den Ribbon geöffnet.
 */
abstract class PlanBasis {

	static BrataTor app;
	static RibbonController ribbon;
	static CaveListController liste;
	static Plan2DController plan;

	static DataModel dm() {
		return app.getDataModel();
	}

	/**
	 * Every line is put in cave "1" with device 1 and fixed passage widths. Lines in passage 2 get
	 * direction -1, the others 1.
	 */
	static Linie linie(Höhle höhle, int id, int refGang, String refPunkt, int gang, String punkt, double länge,
			double azimut, double neigung) {
		Linie l = new Linie();
		l.setHöhle("1");
		l.setCave(höhle);
		l.setId(id);
		l.setRefGang(refGang);
		l.setRefPunkt(refPunkt);
		l.setGang(gang);
		l.setPunkt(punkt);
		l.setLänge(länge);
		l.setAzimut(azimut);
		l.setNeigung(neigung);
		l.setGerät(1);
		l.setRichtung(gang == 2 ? -1 : 1);
		l.setBezeichnung("B" + id);
		l.setLinks(1);
		l.setRechts(1.5);
		l.setOben(2);
		l.setUnten(0.5);
		return l;
	}

	/** Schreibt die Testhöhle in eine Datei. */
	static File schreibeHöhle() throws Exception {
		DataModel d = new DataModel();
		d.newFile();
		Höhle höhle = d.newCave(FXCollections.observableArrayList());
		höhle.setHöhle("1");
		höhle.setName("Ringhöhle");
		// The entrance row has zero length. Rows 1 to 4 form the ring 0-1-2-3-0, and rows 5 and 6
		// branch from 1.1 into passage 2 (2.1, 2.2).
		d.getCaveData().add(linie(höhle, 0, 1, "0", 1, "0", 0, 0, 0)); // Eingang
		d.getCaveData().add(linie(höhle, 1, 1, "0", 1, "1", 10, 0, 0));
		d.getCaveData().add(linie(höhle, 2, 1, "1", 1, "2", 10, 90, -10));
		d.getCaveData().add(linie(höhle, 3, 1, "2", 1, "3", 10, 180, 0));
		d.getCaveData().add(linie(höhle, 4, 1, "3", 1, "0", 10.3, 272, 9));
		d.getCaveData().add(linie(höhle, 5, 1, "1", 2, "1", 8, 315, -20));
		d.getCaveData().add(linie(höhle, 6, 2, "1", 2, "2", 6, 0, 5));
		File file = Files.createTempDirectory("plan").resolve("ring.xml").toFile();
		d.saveFile(file);
		return file;
	}

	/** Startet das Programm, öffnet die Testhöhle, wählt sie aus und zeigt den Grundriss. */
	static void öffne() throws Exception {
		app = Programm.start();
		File file = schreibeHöhle();
		// The controllers are read, and the file is opened and its first cave selected, all within
		// one FX call.
		Programm.fxRun(() -> {
			ribbon = feld(app, "ribbonController");
			liste = feld(app, "cavelistController");
			plan = feld(ribbon, "plan2DController");
			ribbon.openFile(file);
			javafx.scene.control.ListView<?> lv = feld(liste, "caveList");
			lv.getSelectionModel().select(0);
		});
		Programm.handler(ribbon, "handleView_Grafik");
		Programm.handler(ribbon, "handleView_Plan_Grundriss");
		Programm.handler(ribbon, "handlePlan_Übersicht");
		// The empty fxRun after the sleep acts as a sync point with the FX thread before tests
		// read plan positions.
		Thread.sleep(500); // der Plan zeichnet im nächsten Puls
		Programm.fxRun(() -> {
		});
	}

	/**
	 * Only methods declared on o's own class are searched. The first one with a matching name and
	 * argument count is invoked on the FX thread.
	 */
	static Object rufe(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return Programm.fx(() -> m.invoke(o, args));
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * This searches all data lines. The first match of passage and point is returned, or the test
	 * fails if none is found.
	 */
	static Linie station(int gang, String punkt) {
		return dm().getCaveData().stream().filter(l -> l.getGang() == gang && l.getPunkt().equals(punkt)).findFirst()
				.orElseThrow();
	}

	static String status() {
		return ((javafx.scene.control.Label) feld(feld(ribbon, "bratatorController"), "status")).getText();
	}

	/** Klick mit der linken Maustaste auf die Station im Plan, im Modus des Kontextmenüs. */
	static void klick(String modus, Linie linie) throws Exception {
		((java.util.prefs.Preferences) feld(plan, "prefs")).put("grafikContextMenu", modus);
		Programm.fxRun(() -> {
			javafx.scene.layout.Region view = feld(plan, "plan2DView");
			try {
				Field x = Plan2DController.class.getDeclaredField("startX");
				Field y = Plan2DController.class.getDeclaredField("startY");
				x.setAccessible(true);
				y.setAccessible(true);
				// startX and startY are where runContextMenuGrafik finds the click. The station's
				// plan offset from the view centre gives the position, with y flipped because
				// screen y grows downward.
				x.setDouble(plan, view.getWidth() / 2 + linie.getPunktDC().x);
				y.setDouble(plan, view.getHeight() / 2 - linie.getPunktDC().y);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		rufe(plan, "runContextMenuGrafik");
	}
}
