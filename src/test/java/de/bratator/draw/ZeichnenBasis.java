/*
 * Shared setup for the drawing tests. It opens a small cave through the program's own file path,
 * switches to the plan drawing, and provides helpers to pick ribbon tabs, fetch the current
 * drawing and replay mouse drags on the plan pane. öffne must run before the other helpers,
 * because it fills app, ribbon, drawings and plan. Every helper that touches the scene does its
 * work on the FX thread through Programm.
 */
package de.bratator.draw;

import static de.bratator.Programm.feld;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

import de.bratator.BrataTor;
import de.bratator.Programm;
import de.bratator.controller.DrawingController;
import de.bratator.controller.Plan2DController;
import de.bratator.controller.RibbonController;
import de.bratator.model.DataModel;
import de.bratator.model.Höhle;
import de.bratator.model.Linie;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

/** Gemeinsamer Aufbau der Tests zum Zeichnen: eigene kleine Höhlendatei im Grundriss öffnen. */
abstract class ZeichnenBasis {

	@TempDir
	Path dir;
	BrataTor app;
	RibbonController ribbon;
	DrawingController drawings;
	Plan2DController plan;

	/** Öffnet eine Höhle mit vier Messzügen über den Programmweg und zeigt den Grundriss. */
	void öffne() throws Exception {
		app = Programm.start();
		ribbon = feld(app, "ribbonController");
		drawings = feld(app, "drawingController");
		plan = feld(ribbon, "plan2DController");
		File file = dir.resolve("höhle.xml").toFile();
		DataModel dm = new DataModel();
		dm.newFile();
		Höhle höhle = dm.newCave(FXCollections.observableArrayList());
		höhle.setHöhle("7");
		höhle.setName("Testhöhle");
		dm.getGeräte().add(new de.bratator.model.Gerät(0));
		// Each row holds the length, azimuth and inclination of one leg. Leg i runs from point i-1
		// to point i in passage 1, so the four legs form one chain from 0 to 4.
		double[][] d = { { 10, 30, -5 }, { 8, 120, 10 }, { 12, 200, 0 }, { 6, 45, -20 } };
		for (int i = 1; i <= d.length; i++) {
			Linie linie = new Linie();
			linie.setHöhle("7");
			linie.setCave(höhle);
			linie.setId(i);
			linie.setRefGang(1);
			linie.setRefPunkt("" + (i - 1));
			linie.setGang(1);
			linie.setPunkt("" + i);
			linie.setLänge(d[i - 1][0]);
			linie.setAzimut(d[i - 1][1]);
			linie.setNeigung(d[i - 1][2]);
			dm.getCaveData().add(linie);
		}
		dm.saveFile(file);
		Programm.fxRun(() -> {
			ribbon.openFile(file);
			ribbon.handleView_Plan_Grundriss();
			ribbon.viewZeichnung();
		});
		tab("tabElemente");
		// Nach Dialogen früherer Tests den Fokus zurück ins Hauptfenster holen (Texte übernehmen bei Fokusverlust)
		Programm.fxRun(() -> { app.getStage().toFront(); app.getStage().requestFocus(); });
		// Waits at most 40 × 50 ms = 2 s for the window to gain focus, then continues either way.
		for (int i = 0; i < 40 && !Programm.fx(() -> app.getStage().isFocused()); i++)
			Thread.sleep(50);
	}

	/** Wählt einen Reiter des Ribbons, wie ein Klick darauf. */
	void tab(String name) throws Exception {
		javafx.scene.control.TabPane pane = feld(ribbon, "tabPane");
		javafx.scene.control.Tab tab = feld(ribbon, name);
		Programm.fxRun(() -> pane.getSelectionModel().select(tab));
	}

	Zeichnung zeichnung() throws Exception {
		return Programm.fx(() -> plan.getZeichnung());
	}

	/** Drückt die Maus bei (x0,y0) auf der Planfläche, zieht über die Punkte und lässt beim letzten los. */
	void maus(MouseButton button, double... xy) throws Exception {
		Pane pane = feld(plan, "plan2D");
		Programm.fxRun(() -> {
			// n is the number of (x,y) pairs, and an odd trailing value is ignored. The first pair
			// presses and each further pair drags. The release repeats the last pair, so a single
			// pair is a click in place.
			int n = xy.length / 2;
			for (int i = 0; i < n; i++) {
				Event.fireEvent(pane, event(i == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED, button, pane.localToScene(xy[2 * i], xy[2 * i + 1])));
			}
			Event.fireEvent(pane, event(MouseEvent.MOUSE_RELEASED, button, pane.localToScene(xy[2 * n - 2], xy[2 * n - 1])));
		});
	}

	private static MouseEvent event(javafx.event.EventType<MouseEvent> type, MouseButton b, javafx.geometry.Point2D p) {
		double x = p.getX(), y = p.getY();
		// The scene position is passed as both scene and screen coordinates; the button-down flag
		// matches the button, and the pick result stays null.
		return new MouseEvent(type, x, y, x, y, b, 1, false, false, false, false,
				b == MouseButton.PRIMARY, false, b == MouseButton.SECONDARY, false, false, false, null);
	}
}
