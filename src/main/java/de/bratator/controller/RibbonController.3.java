package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.Orientation;
import de.bratator.enums.PaperSize;
import de.bratator.model.Ansicht;
import de.bratator.view.AlertDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.fxml.FXML;
import javafx.print.JobSettings;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Ribbon handlers for printing, plan and overlay export, snapshot, contour lines and table import.
 * The printing flag blocks printing again and changing the sheet selection while a print run is in
 * progress.
 */
public class RibbonController {

	@FXML
	private ToggleButton 					toggleHöhenlinienAnzeigen;
	
	// Main Application
	private BrataTor 					mainApp;

	private BrataTorController 			bratatorController;
	private CaveDataTableController 		cavedatatableController;
	private Plan2DController 				plan2DController;
	private CaveListController 				cavelistController;
	
	private File 							file;
	private File 							dir;
	private String 							filePath;
	
	private Ansicht							ansicht = null;
	
	private boolean							isPrinting = false;
	
	/**
	 * Remembers the last printer, export, import and contour paths between sessions.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	

//bei 2D: Drucken
	@FXML
	private void handleButton_File_Print_Übersicht() {
		// The demo check comes first, so demo users get the hint even when no cave is selected.
		if(mainApp.getDataModel().getSetup().isDemo() == true) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.PlanDrucken")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion")); //$NON-NLS-1$
			alert.create();
			alert.showAndWait();
			return;
		}
		
		if(isPrinting) {
			return;
		}
		
		// With no cave selected it returns without any message.
		if(cavelistController.getSelectedCaves().size() == 0) {
			return;
		}
		
		// Printing is offered only for the 2D views: Grundriss, Längsschnitt and Profil. A missing
		// view gets the same hint.
		if(mainApp.getDataModel().getAnsicht() == null || (mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS && 
													  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && 
													  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.PROFIL)) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.PlanDrucken")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.DruckenNurBei2D")); //$NON-NLS-1$
			alert.create();
			alert.showAndWait();
			return;
		}
		
		PrinterJob job = PrinterJob.createPrinterJob();
		
		if(job == null) {
			return;
		}
		
		JobSettings settings = job.getJobSettings();
		
		PageLayout layout = settings.getPageLayout();
		
		// The layout is built from this printer, so the printable size passed on reflects that
		// printer's hardware margins.
		Printer printer = getPrinter();
		
		job.setPrinter(printer);
		
		// Only A3 or A4, landscape or portrait, are mapped. Any other combination falls back to A4
		// portrait. Minimum hardware margins give the largest printable area.
		if(ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
			layout = printer.createPageLayout(Paper.A3, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
		} else if(ansicht.getPaperSize() == PaperSize.A4 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
			layout = printer.createPageLayout(Paper.A4, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
		} else if(ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.PORTRAIT) {
			layout = printer.createPageLayout(Paper.A3, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
		} else {
			layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
		}
		
		settings.setPageLayout(layout);

		// The job name includes the loaded file name when there is one.
		if(mainApp.getFile() != null) {
			settings.setJobName("BrataTor - " + mainApp.getFile().getName()); //$NON-NLS-1$
		} else {
			settings.setJobName("BrataTor"); //$NON-NLS-1$
		}
		
		//Wenn 2D
		setPageSize();
		
		//Anzahl der Seiten berechnen
		plan2DController.calcTeilblätter();
		
		// Set only after all checks and dialogs have passed. While it is set, the print,
		// select-all and clear-sheet handlers return at once.
		isPrinting = true;
		
		//Drucken
		boolean success = cavelistController.printÜbersicht(job, layout.getPrintableWidth(), layout.getPrintableHeight());
		
		if(success) {
			// The job is ended only when printing reports success.
			job.endJob();
		}
		
		// Reset even when printing failed, so the handlers work again.
		isPrinting = false;
		
		//Seitenaufteilung löschen
		cavelistController.drawCaves();
	}

//bei 2D: Exportieren
	@FXML
	private void handleButton_File_Export() {
		if(mainApp.getDataModel().getSetup().isDemo() == true) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion")); //$NON-NLS-1$
			alert.create();
			alert.showAndWait();
			return;
		}
		
		if(cavelistController.getSelectedCaves().size() == 0) {
			return;
		}
		
		if(mainApp.getDataModel().getAnsicht() == null || (mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS && 
													  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && 
													  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.PROFIL)) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.ExportNurBei2D")); //$NON-NLS-1$
			alert.create();
			alert.showAndWait();
			return;
		}
		
		FileChooser fileChooser = new FileChooser();
		
		fileChooser.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("PDF-Format", "*.pdf"), //$NON-NLS-1$ //$NON-NLS-2$
                new FileChooser.ExtensionFilter("SVG-Format", "*.svg"), //$NON-NLS-1$ //$NON-NLS-2$
            	new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
        
        // The preference holds the last exported file path, and its folder seeds the chooser. If
        // no path is stored, or the folder is gone, the working directory is used.
        filePath = prefs.get("exportPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
		file = new File(filePath);
		dir = file.getParentFile();

		// PDF is the default name even though SVG is offered too.
		fileChooser.setInitialFileName(getDateiZeichung() + ".pdf"); //$NON-NLS-1$
		
	    if(dir != null && dir.exists()) {
	    	fileChooser.setInitialDirectory(dir);
	    } else {
	    	fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
	    }
        
		file = fileChooser.showSaveDialog(mainApp.getStage());
		
		if(file != null) {
			// Stored before the export runs, so the path is remembered even if deleting or
			// exporting fails.
			prefs.put("exportPath", file.getPath()); //$NON-NLS-1$

			// An existing target is deleted first. If that fails, the export stops with an error
			// and nothing is written.
			if(file.exists() == true) {
				if(file.delete() == false) {
					AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			        alert.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
			        alert.setContentText(String.format(Messages.getString("RibbonController.DateiSchreiben"), file.getPath())); //$NON-NLS-1$
			        alert.create();
			        alert.showAndWait();
					return;
				}
			}
			
			File svgFile = null;
			File pdfFile = null;
			File pngFile = null;
			File kmlFile = null;
			File kmzFile = null;

			//PDF
			if(file.getName().contains(".pdf")) { //$NON-NLS-1$
				svgFile = new File("BrataTor.svg"); //$NON-NLS-1$
				pdfFile = file;
			} else {
				svgFile = file;
			}
			
			// PNG, KML and KMZ stay null for a plan export.
			cavelistController.exportPlan(svgFile, pdfFile, pngFile, kmlFile, kmzFile);
		}
	}

	//bei Grundriss: Overlay exportieren
		@FXML
		private void handleButton_File_Overlay() {
			if(mainApp.getDataModel().getSetup().isDemo() == true) {
				AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
				alert.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
				alert.setContentText(Messages.getString("RibbonController.FunktionVollversion")); //$NON-NLS-1$
				alert.create();
				alert.showAndWait();
				return;
			}
			
			if(cavelistController.getSelectedCaves().size() == 0) {
				return;
			}
			
			// Overlays are only available in the Grundriss view.
			if(mainApp.getDataModel().getAnsicht() == null || mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS) {
				AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
				alert.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
				alert.setContentText(Messages.getString("RibbonController.ExportNurBeiGrundriss")); //$NON-NLS-1$
				alert.create();
				alert.showAndWait();
				return;
			}
			
			FileChooser fileChooser = new FileChooser();
			
			fileChooser.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
	        fileChooser.getExtensionFilters().addAll(
	                new FileChooser.ExtensionFilter("Google Earth Overlay", "*.kmz"), //$NON-NLS-1$ //$NON-NLS-2$
	                new FileChooser.ExtensionFilter("Bitmap", "*.png"), //$NON-NLS-1$ //$NON-NLS-2$
	            	new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
	        
	        // Shares the "exportPath" preference with the plan export.
	        filePath = prefs.get("exportPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
			file = new File(filePath);
			dir = file.getParentFile();

			fileChooser.setInitialFileName(getDateiZeichung() + ".kmz"); //$NON-NLS-1$
			
		    if(dir != null && dir.exists()) {
		    	fileChooser.setInitialDirectory(dir);
		    } else {
		    	fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
		    }
	        
			file = fileChooser.showSaveDialog(mainApp.getStage());
			
			if(file != null) {
				prefs.put("exportPath", file.getPath()); //$NON-NLS-1$

				if(file.exists() == true) {
					if(file.delete() == false) {
						AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				        alert.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
				        alert.setContentText(String.format(Messages.getString("RibbonController.DateiSchreiben"), file.getPath())); //$NON-NLS-1$
				        alert.create();
				        alert.showAndWait();
						return;
					}
				}
				
				File svgFile = null;
				File pdfFile = null;
				File pngFile = null;
				File kmlFile = null;
				File kmzFile = null;

				//kmz + png + kml
				if(file.getName().contains(".kmz")) { //$NON-NLS-1$
					svgFile = new File("BrataTor.svg"); //$NON-NLS-1$
					pngFile = new File("BrataTor.png"); //$NON-NLS-1$
					kmlFile = new File("BrataTor.kml"); //$NON-NLS-1$
					kmzFile = file;
				} else {
					svgFile = new File("BrataTor.svg"); //$NON-NLS-1$
					pngFile = file;
				}
				
				cavelistController.exportPlan(svgFile, pdfFile, pngFile, kmlFile, kmzFile);
			}
		}

//bei 2D: alle Blätter auswählen
	@FXML
	private void handleButton_File_Print_Select() {
		if(isPrinting) {
			return;
		}
		
		// Changing the sheet selection marks the model as unsaved.
		mainApp.getDataModel().setSaved(false);
		ansicht.selectAllTeilblätter();
		bratatorController.setStatus(""); //$NON-NLS-1$
		cavelistController.drawCaves();
	}

//bei 2D: Auswahl aller Blätter löschen
	@FXML
	private void handleButton_File_Print_Delete() {
		if(isPrinting) {
			return;
		}
		
		mainApp.getDataModel().setSaved(false);
		ansicht.deleteAllTeilblätter();
		bratatorController.setStatus(""); //$NON-NLS-1$
		cavelistController.drawCaves();
	}

	//Drucker auswählen
	private boolean showPrintDialog() {

		List<String> choices = new ArrayList<String>();

		// Printers are offered by name. The saved printer is preselected while it is still
		// installed; otherwise the default printer is.
		for (Printer p : Printer.getAllPrinters()) {
			choices.add(p.getName());
		}

		String choise = prefs.get("printer", Printer.getDefaultPrinter().getName()); //$NON-NLS-1$
		
		if(choices.contains(choise) == false) {
			choise = Printer.getDefaultPrinter().getName();
		}
		
		ChoiceDialog<String> dialog = new ChoiceDialog<String>(choise, choices);
		dialog.setTitle(Messages.getString("RibbonController.DruckerAuswählen")); //$NON-NLS-1$
		dialog.setHeaderText(null);
		dialog.setContentText(Messages.getString("RibbonController.Drucker")); //$NON-NLS-1$
		
		// Set the icon (must be included in the project).
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		stage.getIcons().add(new Image("/de/bratator/images/icon.png")); //$NON-NLS-1$
    	dialog.getDialogPane().getScene().getStylesheets().add("/de/bratator/view/BrataTor.css"); //$NON-NLS-1$
		
		if(BrataTor.darkMode == true) {
			dialog.getDialogPane().getStylesheets().add(getClass().getResource("/de/bratator/view/BrataTor_Dark.css").toExternalForm()); //$NON-NLS-1$
		}

		// No icon in the dialog.
		dialog.setGraphic(null);
		dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

		// On cancel the stored printer is left unchanged and false is returned.
		Optional<String> result = dialog.showAndWait();

		// Return the data if pressed.
		if (result.isPresent()) {
			prefs.put("printer", result.get()); //$NON-NLS-1$
			return true;
		}

		return false;
	}

	//Drucker auswählen
	private Printer getPrinter() {
		
		for (Printer p : Printer.getAllPrinters()) {
			// The stored name is compared against every installed printer. If none is stored or it
			// is no longer installed, the default printer is used.
			if (p.getName().equals(prefs.get("printer", Printer.getDefaultPrinter().getName()))) { //$NON-NLS-1$
				return p;
			}
		}

		return Printer.getDefaultPrinter();
	}

	@FXML
	public void handleButton_File_Snapshot() {
		
		// Snapshots are also allowed in the animation, volume and map views, not just the 2D
		// views.
		if(mainApp.getDataModel().getAnsicht() == null || (mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS && 
														  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && 
														  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.PROFIL && 
														  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.ANIMATION && 
														  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.VOLUMEN && 
														  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.OPENTOPO && 
														  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.MAPS)) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.Snapshot")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.SnapshotNurBei")); //$NON-NLS-1$
			alert.create();
			alert.showAndWait();
			return;
		}

		final Clipboard clipboard = Clipboard.getSystemClipboard();
		
		// Without a node the clipboard is emptied, so an earlier snapshot is not pasted by
		// mistake.
		Node node = cavelistController.snapshotCaves();
		
		if(node != null) {
			// Default parameters. Passing null makes snapshot allocate a new image.
			final WritableImage image = node.snapshot(new SnapshotParameters(), null);
			final ClipboardContent content = new ClipboardContent();
			content.putImage(image);
			clipboard.setContent(content);
		} else {
			clipboard.clear();
		}
	}

	@FXML
	public void handleHöhenlinienLaden() {
		// The contour object must already exist. It is checked again after the dialog before the
		// file is loaded.
		if(mainApp.getDataModel().getContour() != null) {
	        FileChooser fileChooser = new FileChooser();
	        fileChooser.setTitle(Messages.getString("RibbonController.HöhenlinienLaden")); //$NON-NLS-1$
	        fileChooser.getExtensionFilters().addAll(
	                new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Höhenlinien"), "*.gml"), //$NON-NLS-1$ //$NON-NLS-2$
	            	new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
	        
	        String contourPath = prefs.get("contourPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
			File contourFile = new File(contourPath);
			File contourDir = contourFile.getParentFile();
			
		    if(contourDir != null && contourDir.exists()) {
		    	fileChooser.setInitialDirectory(contourDir);
		    } else {
		    	fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
		    }
	        
	        contourFile = fileChooser.showOpenDialog(mainApp.getStage());
		    
		    if(contourFile != null) {
				prefs.put("contourPath", contourFile.getPath()); //$NON-NLS-1$

		        if(mainApp.getDataModel().getContour() != null) {
		        	mainApp.getDataModel().setSaved(false);
			        mainApp.getDataModel().getContour().setContourFile(contourFile.getPath());
			        mainApp.getDataModel().getContour().loadContour(contourFile);
			        // After loading, display is switched on and the ribbon toggle is set to match.
			        mainApp.getDataModel().getContour().setContourDisplay(true);
			        mainApp.getDataModel().getContour().setContourLoad(true);
			        setToggleHöhelinienAnzeigen(true);
			        
					cavelistController.drawCaves();
		        }
		    }
		}
	}

	@FXML
	public void handleHöhenlinienAnzeigen() {
		if(mainApp.getDataModel().getContour() != null) {
        	mainApp.getDataModel().setSaved(false);
	        // The toggle state drives the model. The toggle is then set from the model so both
	        // agree.
	        mainApp.getDataModel().getContour().setContourDisplay(toggleHöhenlinienAnzeigen.selectedProperty().get());
	        setToggleHöhelinienAnzeigen(mainApp.getDataModel().getContour().isContourDisplay());
			cavelistController.drawCaves();
		}
	}

	private void setToggleHöhelinienAnzeigen(boolean höhenlinienAnzeigen) {
		toggleHöhenlinienAnzeigen.selectedProperty().set(höhenlinienAnzeigen);
	}
	
	@FXML
	private void handleButton_Import_Tabelle() {
		// A zone value of 0 counts as no UTM zone set. Yes opens the setup and skips the import,
		// No imports anyway, and Cancel aborts.
		if(mainApp.getDataModel().getSetup().getZoneLat() == 0 || mainApp.getDataModel().getSetup().getZoneLon() == 0) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.ImportTabelle")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.UTMZone")); //$NON-NLS-1$
	        ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonBar.ButtonData.YES); //$NON-NLS-1$
	        ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonBar.ButtonData.NO); //$NON-NLS-1$
	        ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE); //$NON-NLS-1$
	        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
			alert.create();
			Optional<ButtonType> result = alert.showAndWait();
			
		    if (result.get() == buttonTypeYes) {
		        handleView_Setup_Allgemein();
				return;
		    } else if (result.get() == buttonTypeCancel) {
				return;
		    }
		}
		
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.ImportTabelle")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"), //$NON-NLS-1$ //$NON-NLS-2$
            	new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
        
        filePath = prefs.get("importPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
		file = new File(filePath);
		dir = file.getParentFile();

	    if(dir != null && dir.exists()) {
	    	fileChooser.setInitialDirectory(dir);
	    } else {
	    	fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
	    }
        
        file = fileChooser.showOpenDialog(mainApp.getStage());
	    
	    if(file != null) {
			prefs.put("importPath", file.getPath()); //$NON-NLS-1$

			mainApp.getDataModel().setSaved(false);
        	// The undo history is cleared after the import so undo cannot step back across it.
        	mainApp.getDataModel().importTabelle(file, false);
        	mainApp.getDataModel().clearUndo();

        	// The first cave is selected before calcAllCaves, which works on the current
        	// selection.
        	cavelistController.setSelectFirstCave();
    		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			
			handleView_Daten();
			
			cavelistController.requestFocus();
	    }
	}
	
	@FXML
	private void handleButton_Import_Excel() {
		// Confirmation is needed only when the current data did not come from Excel. Any answer
		// other than Yes aborts.
		if(mainApp.getDataModel().isExcel() == false) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.ExcelLaden")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.MessdatenÜberschreiben")); //$NON-NLS-1$
	        ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonBar.ButtonData.YES); //$NON-NLS-1$
	        ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonBar.ButtonData.NO); //$NON-NLS-1$
	        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
			alert.create();
			Optional<ButtonType> result = alert.showAndWait();
			
		    if (result.get() != buttonTypeYes) {
				return;
		    }
		}
		
		// Reads a fixed file from the working directory. The second argument marks this as the
		// Excel path.
		File file = new File("BrataTor.txt");  //$NON-NLS-1$
		
    	mainApp.getDataModel().importTabelle(file, true);
    	mainApp.getDataModel().clearUndo();
    	
    	cavelistController.setSelectFirstCave();
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
		cavelistController.requestFocus();
		
		cavedatatableController.selectedFirstLine();
		viewDaten();
		
    	mainApp.getDataModel().setSaved(false);
    	// Set last, so the next Excel import skips the overwrite confirmation.
    	mainApp.getDataModel().setExcel(true);
	}
}
