package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutFrame;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;
import de.bratator.enums.Orientation;
import de.bratator.enums.PaperSize;
import de.bratator.model.Ansicht;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import javafx.fxml.FXML;
import javafx.print.JobSettings;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.control.ToggleButton;

/**
 * Der Controller für alle RibbonMenu-Aktionen.
 * <p>Verwendet BrataTor als mainApp und CaveListController als cavelistController.</p>
 */
public class RibbonController {
	// Referenz auf die Hauptanwendung.
	private BrataTor mainApp;
	private CaveListController cavelistController;
	private Ansicht ansicht = null;
	private boolean isPrinting = false;
	@FXML
	private ToggleButton toggleMarkerLinie;
	@FXML
	private ToggleButton toggleMarkerKreis;
	@FXML
	private ToggleButton toggleBackgroundSchwarz;
	@FXML
	private ToggleButton toggleBackgroundGrau;
	@FXML
	private ToggleButton toggleBackgroundWeiss;
	@FXML
	private ToggleButton toggleFrame;
	@FXML
	private ToggleButton toggleFrameGrid;
	@FXML
	private ToggleButton toggleNordpfeil;
	@FXML
	private ToggleButton toggleTitelFile;
	@FXML
	private ToggleButton toggleTitel;
	@FXML
	private ToggleButton toggleTitelSheet;
	@FXML
	private ToggleButton togglePaperA4;
	@FXML
	private ToggleButton togglePaperA3;
	@FXML
	private ToggleButton toggleOrientationPort;
	@FXML
	private ToggleButton toggleOrientationLand;

	/**
	 * Toggle: Marker Linie wurde geändert.
	 */
	@FXML
	private void handleMarkierung_Linie() {
		// Every ribbon change marks the data as unsaved before redrawing.
		mainApp.getDataModel().setSaved(false);
		if (toggleMarkerLinie.selectedProperty().get()) {
			mainApp.getDataModel().getRibbon().setLayoutMarkierung(LayoutMarkierung.LINIEN);
			// Line and circle markers exclude each other. Setting selected in code does not fire
			// onAction, so the circle handler does not run here.
			toggleMarkerKreis.selectedProperty().set(false);
			// Markers and cross sections never show together. ALLE becomes HILFSLINIEN,
			// QUERSCHNITTE becomes MESSLINIEN, and other line settings stay as they are.
			markierungQuerschnittAus();
		} else {
			// Turning one marker off means no marker, since the other one was already deselected
			// when this one was turned on.
			mainApp.getDataModel().getRibbon().setLayoutMarkierung(LayoutMarkierung.KEINE);
		}
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Marker Kreis wurde geändert.
	 */
	@FXML
	private void handleMarkierung_Kreis() {
		mainApp.getDataModel().setSaved(false);
		if (toggleMarkerKreis.selectedProperty().get()) {
			mainApp.getDataModel().getRibbon().setLayoutMarkierung(LayoutMarkierung.KREISE);
			toggleMarkerLinie.selectedProperty().set(false);
			markierungQuerschnittAus();
		} else {
			mainApp.getDataModel().getRibbon().setLayoutMarkierung(LayoutMarkierung.KEINE);
		}
		cavelistController.drawCaves();
	}

	/**
	 * Wenn die Marker aktiviert werden, werden die Querschnitte ausgeblendet.
	 */
	private void markierungQuerschnittAus() {
		LayoutLinien ll = mainApp.getDataModel().getRibbon().getLayoutLinien();
		if (ll == LayoutLinien.ALLE) {
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.HILFSLINIEN);
		} else if (ll == LayoutLinien.QUERSCHNITTE) {
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.MESSLINIEN);
		}
		// Line buttons are read back from the model, because the setting may have just changed.
		setToggleLine(mainApp.getDataModel().getRibbon().getLayoutLinien());
	}

	/**
	 * Toggle: Hintergrund setzen.
	 */
	private void setToggleBackgound(ToggleButton button) {
		// All three are cleared first, so they act like a radio group: one button selected, or
		// none when null is passed.
		toggleBackgroundSchwarz.selectedProperty().set(false);
		toggleBackgroundGrau.selectedProperty().set(false);
		toggleBackgroundWeiss.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	private void setToggleBackgound(LayoutBackground layoutBackground) {
		switch (layoutBackground) {
		case SCHWARZ:
			setToggleBackgound(toggleBackgroundSchwarz);
			break;
		case GRAU:
			setToggleBackgound(toggleBackgroundGrau);
			break;
		case WEISS:
			setToggleBackgound(toggleBackgroundWeiss);
			break;
		// An unknown background value falls back to the black button.
		default:
			setToggleBackgound(toggleBackgroundSchwarz);
			break;
		}
	}

	@FXML
	private void handleLayout_Schwarz() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutBackground(LayoutBackground.SCHWARZ);
		setToggleBackgound(toggleBackgroundSchwarz);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Grau() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutBackground(LayoutBackground.GRAU);
		setToggleBackgound(toggleBackgroundGrau);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Weiss() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutBackground(LayoutBackground.WEISS);
		setToggleBackgound(toggleBackgroundWeiss);
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Rahmen und Raster setzten.
	 *
	 * @param layoutFrame
	 */
	private void setToggleFrame(LayoutFrame layoutFrame) {
		// The frame state uses two buttons: RASTER turns on both frame and grid, RAHMEN only the
		// frame.
		switch (layoutFrame) {
		case KEIN:
			toggleFrame.selectedProperty().set(false);
			toggleFrameGrid.selectedProperty().set(false);
			break;
		case RAHMEN:
			toggleFrame.selectedProperty().set(true);
			toggleFrameGrid.selectedProperty().set(false);
			break;
		case RASTER:
			toggleFrame.selectedProperty().set(true);
			toggleFrameGrid.selectedProperty().set(true);
			break;
		default:
			toggleFrame.selectedProperty().set(true);
			toggleFrameGrid.selectedProperty().set(true);
			break;
		}
	}

	@FXML
	private void handleLayout_Frame() {
		mainApp.getDataModel().setSaved(false);
		// Turning the frame off gives KEIN even if the grid is on. The write-back below then
		// clears the grid button too.
		if (toggleFrame.selectedProperty().get() && toggleFrameGrid.selectedProperty().get()) {
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.RASTER);
		} else if (toggleFrame.selectedProperty().get()) {
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.RAHMEN);
		} else {
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.KEIN);
		}
		// Buttons are set from the stored model value, which corrects combinations the model
		// cannot hold.
		setToggleFrame(mainApp.getDataModel().getRibbon().getLayoutFrame());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_FrameGrid() {
		mainApp.getDataModel().setSaved(false);
		// Turning the grid on gives RASTER even while the frame is off, so the write-back below
		// also selects the frame: a grid implies a frame.
		if (toggleFrameGrid.selectedProperty().get()) {
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.RASTER);
		} else if (toggleFrame.selectedProperty().get()) {
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.RAHMEN);
		} else {
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.KEIN);
		}
		setToggleFrame(mainApp.getDataModel().getRibbon().getLayoutFrame());
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Nordpfeil anzeigen.
	 *
	 * @param layoutNordpfeil
	 */
	private void setToggleNordpfeil(boolean layoutNordpfeil) {
		toggleNordpfeil.selectedProperty().set(layoutNordpfeil);
	}

	@FXML
	private void handleLayout_Nordpfeil() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutNordpfeil(toggleNordpfeil.selectedProperty().get());
		// Re-read from the model so the button shows what was actually stored.
		setToggleNordpfeil(mainApp.getDataModel().getRibbon().isLayoutNordpfeil());
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Haupttitel anzeigen.
	 *
	 * @param layoutTitel
	 */
	private void setToggleTitel(boolean layoutTitel) {
		toggleTitel.selectedProperty().set(layoutTitel);
	}

	@FXML
	private void handleLayout_Titel() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTitel(toggleTitel.selectedProperty().get());
		setToggleTitel(mainApp.getDataModel().getRibbon().isLayoutTitel());
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Dateinamen anzeigen.
	 *
	 * @param layoutTitel
	 */
	private void setToggleTitelFile(boolean layoutTitel) {
		toggleTitelFile.selectedProperty().set(layoutTitel);
	}

	@FXML
	private void handleLayout_TitelFile() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTitelFile(toggleTitelFile.selectedProperty().get());
		setToggleTitelFile(mainApp.getDataModel().getRibbon().isLayoutTitelFile());
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Blatttitel anzeigen.
	 *
	 * @param layoutTitel
	 */
	private void setToggleTitelSheet(boolean layoutTitel) {
		toggleTitelSheet.selectedProperty().set(layoutTitel);
	}

	@FXML
	private void handleLayout_TitelSheet() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTitelSheet(toggleTitelSheet.selectedProperty().get());
		setToggleTitelSheet(mainApp.getDataModel().getRibbon().isLayoutTitelSheet());
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Orientierung setzen.
	 *
	 * @param button
	 */
	private void setToggleOrientation(ToggleButton button) {
		toggleOrientationPort.selectedProperty().set(false);
		toggleOrientationLand.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	private void setToggleOrientation(Orientation layoutOrientation) {
		switch (layoutOrientation) {
		case PORTRAIT:
			setToggleOrientation(toggleOrientationPort);
			break;
		case LANDSCAPE:
			setToggleOrientation(toggleOrientationLand);
			break;
		default:
			setToggleOrientation(toggleOrientationPort);
			break;
		}
	}

	@FXML
	private void handleLayout_Orientation_Portrait() {
		// While printing, orientation clicks are refused and the buttons are reset to the view's
		// current orientation, so the selection always matches the model.
		if (isPrinting) {
			setToggleOrientation(ansicht.getOrientation());
			return;
		}
		mainApp.getDataModel().setSaved(false);
		if (ansicht != null) {
			ansicht.setOrientation(Orientation.PORTRAIT);
			// Orientation and paper size both change the sheet format, so the partial sheets are
			// reset after either change before redrawing.
			ansicht.resetTeilblätter();
			cavelistController.drawCaves();
		}
		// Set even without a view, so exactly one orientation button stays selected.
		setToggleOrientation(toggleOrientationPort);
	}

	@FXML
	private void handleLayout_Orientation_Landscape() {
		if (isPrinting) {
			setToggleOrientation(ansicht.getOrientation());
			return;
		}
		mainApp.getDataModel().setSaved(false);
		if (ansicht != null) {
			ansicht.setOrientation(Orientation.LANDSCAPE);
			ansicht.resetTeilblätter();
			cavelistController.drawCaves();
		}
		setToggleOrientation(toggleOrientationLand);
	}

	/**
	 * Toggle: Papiergröße setzen.
	 *
	 * @param button
	 */
	private void setTogglePaper(ToggleButton button) {
		togglePaperA4.selectedProperty().set(false);
		togglePaperA3.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	private void setTogglePaper(PaperSize layoutPaper) {
		switch (layoutPaper) {
		case A4:
			setTogglePaper(togglePaperA4);
			break;
		case A3:
			setTogglePaper(togglePaperA3);
			break;
		default:
			setTogglePaper(togglePaperA4);
			break;
		}
	}

	@FXML
	private void handleLayout_Paper_A4() {
		if (isPrinting) {
			setTogglePaper(ansicht.getPaperSize());
			return;
		}
		mainApp.getDataModel().setSaved(false);
		if (ansicht != null) {
			ansicht.setPaperSize(PaperSize.A4);
			ansicht.resetTeilblätter();
			cavelistController.drawCaves();
		}
		setTogglePaper(togglePaperA4);
	}

	@FXML
	private void handleLayout_Paper_A3() {
		if (isPrinting) {
			setTogglePaper(ansicht.getPaperSize());
			return;
		}
		mainApp.getDataModel().setSaved(false);
		if (ansicht != null) {
			ansicht.setPaperSize(PaperSize.A3);
			ansicht.resetTeilblätter();
			cavelistController.drawCaves();
		}
		setTogglePaper(togglePaperA3);
	}

	/**
	 * Liest die Seitenmaße vom Drucker.
	 */
	private void setPageSize() {
		// If no printer job can be created, the page size of the view stays unchanged.
		PrinterJob job = PrinterJob.createPrinterJob();
		if (job == null) {
			return;
		}
		try {
			JobSettings settings = job.getJobSettings();
	        PageLayout layout = settings.getPageLayout();
	        Printer printer = getPrinter();
	    	job.setPrinter(printer);
			// Maps paper size and orientation to a printer layout. Any other combination falls
			// back to A4 portrait. HARDWARE_MINIMUM gives the largest printable area the printer
			// allows.
			if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
				layout = printer.createPageLayout(Paper.A3, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
			} else  if (ansicht.getPaperSize() == PaperSize.A4 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
				layout = printer.createPageLayout(Paper.A4, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
			} else if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.PORTRAIT) {
				layout = printer.createPageLayout(Paper.A3, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
			} else {
				layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
			}
			// Druckbare Seitenmaße von Punkt (1/72 Zoll) in cm umrechnen.
			ansicht.setPageWidth(layout.getPrintableWidth() / 72 * 2.54 );
			// Example: a printable height of 720 pt gives 720 / 72 * 2.54 = 25.4 cm.
			ansicht.setPageHeight(layout.getPrintableHeight() / 72 * 2.54);
			// The fixed margins of 2.0 are set only when a layout was obtained.
			ansicht.setMarginX(2.0);
			ansicht.setMarginY(2.0);
		} catch (Exception e) {
			ansicht.setPageWidth(0.0);
			ansicht.setPageHeight(0.0);
			ansicht.setMarginX(0.0);
			ansicht.setMarginY(0.0);
		}
	}

	/**
	 * Ruft die Projektseite auf.
	 */
	@FXML
	private void handleInfo_Homepage() {
		try {
			// A malformed address or a desktop without browse support ends here. The error is only
			// printed and nothing is shown to the user.
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Homepage")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	private void handleInfo_Release_Notes() {
		try {
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.ReleaseNotes")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	private void handleInfo_Forum() {
		try {
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Forum")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	private void handleInfo_Manual() {
        try {
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Manual")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ruft die Hilfeseite auf, lokal falls vorhanden, sonst online.
	 * Übergibt das aktuelle Design (hell/dunkel).
	 */
	@FXML
	private void handleInfo_Docu() {
        try {
            String mode = BrataTor.darkMode ? "dark" : "light";
            // A relative path, resolved against the working directory.
            File localDocPath = new File("doc/DE/index.html");

            if (localDocPath.exists()) {
                // The design mode is passed as a query parameter so the help page can match the
                // app's light or dark look.
                Desktop.getDesktop().browse(new URI(localDocPath.toURI() + "?mode=" + mode));
            } else {
                // The Docu message is used as a prefix, so it must end with a path separator for
                // index.html to append correctly.
                Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Docu") + "index.html?mode=" + mode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Starte Update-Prüfung.
	 */
	@FXML
	private void handleInfo_Update() {
		versionsUpdate(false);
	}


}
