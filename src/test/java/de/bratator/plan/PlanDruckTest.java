/*
 * Tests plan printing: paper size, orientation and scale in the Plan tab, selecting and printing
 * sub-sheets, the clipboard snapshot, and the printed page of the cave view. Sheet printing is
 * counted through status-line messages, one per printed sheet.
 */
package de.bratator.plan;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import de.bratator.Programm;
import de.bratator.enums.Maßstab;
import de.bratator.enums.Orientation;
import de.bratator.enums.PaperSize;
import de.bratator.model.Ansicht;
import de.bratator.model.Punkt;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.Clipboard;

class PlanDruckTest extends PlanBasis {

	@Test
	void papierAusrichtungMaßstabUndTeilblätter() throws Exception {
		öffne();
		Ansicht ansicht = dm().getAnsicht();
		// The Plan tab is selected before the layout handlers run.
		Programm.fxRun(() -> ((TabPane) feld(ribbon, "tabPane")).getSelectionModel().select((Tab) feld(ribbon, "tabPlan")));
		Programm.handler(ribbon, "handleLayout_Paper_A3");
		Programm.handler(ribbon, "handleLayout_Orientation_Landscape");
		assertEquals(PaperSize.A3, ansicht.getPaperSize());
		assertEquals(Orientation.LANDSCAPE, ansicht.getOrientation());
		// Setting the combo box value must pass the first scale on to the view settings.
		Programm.fxRun(() -> ((ComboBox<Maßstab>) feld(ribbon, "comboboxDrawMaßstab")).setValue(Maßstab.values()[0]));
		assertEquals(Maßstab.values()[0], ansicht.getMaßstab());
		Programm.handler(ribbon, "handleButton_File_Print_Select");
		ObservableList<Punkt> auswahl = feld(ansicht, "teilblattAuswahl");
		// Selecting sheets for this plan on landscape A3 gives at least four.
		assertTrue(auswahl.size() >= 4);
		// Drucken hinter der Prüfung der Vollversion: jedes gewählte Blatt wird eine Seite
		List<String> seiten = new CopyOnWriteArrayList<>();
		Label status = feld(feld(ribbon, "bratatorController"), "status");
		// Every non-empty status text is counted as one printed page.
		ChangeListener<String> zähler = (o, alt, neu) -> { if (!neu.isEmpty()) seiten.add(neu); };
		Programm.fxRun(() -> status.textProperty().addListener(zähler));
		assertTrue(Programm.fx(() -> {
			PrinterJob job = PrinterJob.createPrinterJob();
			boolean gedruckt = liste.printTeilblätter(job, 500, 700);
			// The job is cancelled after the call, so nothing reaches a printer.
			job.cancelJob();
			return gedruckt;
		}));
		Programm.fxRun(() -> status.textProperty().removeListener(zähler));
		assertEquals(auswahl.size(), seiten.size());
		Programm.handler(ribbon, "handleButton_File_Print_Delete");
		// Deleting the print selection empties the same list the sheets were added to.
		assertEquals(0, auswahl.size());
	}

	@Test
	void druckenSchnappschussUndVollversionsMeldungen() throws Exception {
		öffne();
		Programm.handler(ribbon, "handleButton_File_Snapshot");
		assertTrue(Programm.fx(() -> Clipboard.getSystemClipboard().hasImage()));
		// was "Grafik drucken" hinter der Druckerwahl druckt
		Node seite = Programm.fx(() -> liste.printCaves(500, 700));
		assertNotNull(seite);
		// ein noch nicht gespeichertes Projekt hat keine Datei, deren Namen die Legende zeigt
		Programm.fxRun(() -> app.setFile(null));
		assertNotNull(Programm.fx(() -> liste.printCaves(500, 700)));
		// Both handlers must only show the full-version message, which is answered with OK.
		for (String plan : new String[] { "handleButton_File_Print_Plan", "handleButton_File_Print_Übersicht" }) {
			Programm.Antwort antwort = Programm.antworte(ButtonData.OK_DONE);
			Programm.handler(ribbon, plan);
			assertEquals("Diese Funktion ist nur in der Vollversion verfügbar.", antwort.text);
		}
	}
}
