package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawTypes;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.Orientation;
import de.bratator.enums.PaperSize;
import de.bratator.model.Ansicht;
import de.bratator.model.RecentFiles;
import de.bratator.model.Symbol;
import de.bratator.view.AlertDialog;
import java.io.File;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.print.JobSettings;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.stage.FileChooser;

public class RibbonController {

	private BrataTor mainApp;
	private BrataTorController bratatorController;
	private CaveDataTableController cavedatatableController;
	private Plan2DController plan2DController;
	private Plan3DController plan3DController;
	private PlanOpenTopoController planopenTopoController;
	private CaveSheetController cavesheetController;
	private CaveListController cavelistController;
	private CaveDataController cavedataController;
	private ElementController elementController;
	private DrawingController drawingController;
	private SetupController setupController;
	private StatistikController statistikController;

	private File file;
	private File dir;
	private String filePath;

	private Ansicht ansicht = null;

	private boolean isPrinting = false;

	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	private RecentFiles recentFiles = new RecentFiles();
	final ContextMenu contextMenu = new ContextMenu();

	@FXML
	private Button buttonRecent;
	@FXML
	private ColorPicker colorPicker;
	@FXML
	private ColorPicker colorPickerFill;
	@FXML
	private ToggleButton toggleDrawLineCont;
	@FXML
	private ToggleButton toggleDrawLine2;
	@FXML
	private ComboBox<Symbol> comboboxSymbol;

	/**
	 * Menüpunkt Recent
	 */
	@FXML
	public void handleButton_File_Recent() {

		//nicht gespeichert
		if (mainApp.getDataModel().isSaved() == false) {
			AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.Öffnen"));
			if (mainApp.getFile() != null) {
				alert.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
			} else {
				alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
			}
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
			alert.create();

			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes) {
				handleButton_File_Save();
				// This happens when the save is abandoned, for example when the Save As dialog is
				// cancelled. The model then stays unsaved, so the method stops here and keeps the
				// unsaved data.
				if (mainApp.getDataModel().isSaved() == false) {
					return;
				}
			} else if (result.get() == buttonTypeCancel) {
				return;
			}
		}

		// The current model is marked saved here because the user has already saved it or chosen
		// not to. Without this, the fallback to handleButton_File_Open below would ask the same
		// save question a second time.
		mainApp.getDataModel().setSaved(true);

		// A second click while the menu is showing closes it. The items are rebuilt on every
		// opening, so additions and removals in the list always appear.
		if (contextMenu.isShowing() == false) {
			contextMenu.getItems().removeAll(contextMenu.getItems());
			for (int i = 0; i < 10; i++) { //max 10 Einträge
				String mru = recentFiles.get(i);
				if (!mru.isEmpty()) {
					MenuItem item = new MenuItem(mru);
					// Mnemonic parsing is off so that underscores in file paths are shown as they
					// are.
					item.setMnemonicParsing(false);
					contextMenu.getItems().addAll(item);
					item.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent e) {
							recentFile(item.getText());
						}
					});
				} else {
					// An empty first slot means the list holds nothing. In that case the open
					// dialog is shown instead of an empty menu. Empty later slots are skipped and
					// do not end the loop.
					if (i == 0) {
						handleButton_File_Open();
						return;
					}
				}
			}

			// The menu is placed at the lower left corner of the button, in screen coordinates.
			Point2D point = buttonRecent.localToScreen(0, buttonRecent.getHeight());
			contextMenu.show(buttonRecent, point.getX(), point.getY());
		} else {
			contextMenu.hide();
		}
	}

	/**
	 * A file that no longer exists is removed from the recent list before the error is shown, so
	 * the next menu build leaves it out.
	 */
	private void recentFile(String mru) {

		File file = new File(mru);
		if(file.exists()) {
			openFile(file);
		}else {
			recentFiles.remove(mru);

			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle(Messages.getString("DataModel.Öffnen"));
			alert.setContentText(String.format(Messages.getString("DataModel.DateiLaden"), file.getName()));
			alert.create();
			alert.showAndWait();

			handleButton_File_New();
		}
	}

	/**
	 * Menüpunkt Öffnen
	 */
	@FXML
	public void handleButton_File_Open() {

		//nicht gespeichert
		if (mainApp.getDataModel().isSaved() == false) {
			AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.Öffnen"));
			if (mainApp.getFile() != null) {
				alert.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
			} else {
				alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
			}
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
			alert.create();

			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes) {
				handleButton_File_Save();
				if (mainApp.getDataModel().isSaved() == false) {
					return;
				}
			} else if (result.get() == buttonTypeCancel) {
				return;
			}
		}

		mainApp.getDataModel().setSaved(true);

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.Öffnen"));
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("BrataTor", "*.xml")); //$NON-NLS-1$ //$NON-NLS-2$

		//initiales Verzeichnis
		filePath = prefs.get("filePath", ""); //$NON-NLS-1$ //$NON-NLS-2$
		file = new File(filePath);
		dir = file.getParentFile();
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
		}

		file = fileChooser.showOpenDialog(mainApp.getStage());

		openFile(file);
	}
	
	@FXML
	public void handleCave_Import() {
		
		cavelistController.handleCave_Import();
	}
	
	@FXML
	public void handleCave_Export() {
		
		cavelistController.handleCave_Export();
	}

	/**
	 * A null file does nothing, which covers a cancelled open dialog. The path goes into the
	 * recent list and the preferences before the load is attempted.
	 */
	public void openFile(File file) {

		if (file != null) {
			//dem Recent-Menu hinzufügen
			recentFiles.add(file.getPath());
			//merken
			prefs.put("filePath", file.getPath()); //$NON-NLS-1$
			mainApp.setFile(file);

			// Sheet calculation is off while the file loads. It is switched back on only when
			// loading succeeds.
			cavesheetController.setCalcSheet(false);
			
			if(mainApp.getDataModel().openFile(file)) {
				
				cavesheetController.setCalcSheet(true);
				
				//zuerst Animation stoppen
				cavelistController.stopAnimation();

				//Symbol zurücksetzen
				setupController.loadSymbol(null);
				comboboxSymbol.setValue(null);

				// If a symbol tool was active in the 2D plan, the plan returns to the line tool
				// and both toggles are set to match it.
				if (plan2DController.getSymbol() != null) {
					plan2DController.setSymbol(null);
					plan2DController.setType(DrawTypes.LINE_2);
					toggleDrawLineCont.selectedProperty().set(true);
					toggleDrawLine2.selectedProperty().set(true);
				}
				
				cavesheetController.setSelections();
				
				//Ribbon-UI laden
				loadRibbon();
	
				cavedatatableController.setColumns();
	
				//Ansicht laden
				mainApp.getDataModel().loadAnsicht();
	
				cavelistController.loadSelections();
	
				drawingController.loadSelections();
	
				mainApp.getDataModel().loadFarben(colorPicker.getCustomColors(), colorPickerFill.getCustomColors());
	
				//alle Controller inaktiv
				plan2DController.setVisible(false);
				plan3DController.setVisible(false);
				planopenTopoController.setVisible(false);
				setupController.setVisible(false);
				statistikController.setVisible(false);
				cavedatatableController.setVisible(false);
				cavedataController.setVisible(false);
				elementController.setVisible(false);
				drawingController.setVisible(false);
				drawingController.setItems(null);
	
				// This is set after all loading steps, because those steps may mark the model as
				// changed.
				mainApp.getDataModel().setSaved(true);
				//Datei wurde geöffnet
				mainApp.getDataModel().setOpened(true);
	
				// Undo history is cleared so that undo cannot go back into the previous file.
				mainApp.getDataModel().clearUndo();
				mainApp.getDataModel().setExcel(false);
				mainApp.getDataModel().getRibbon().setLayoutTeilblätter(false);
				
				// The tab is selected on a later pulse, and the saved flag is set again after it.
				// Changes fired while the tab is shown then do not leave a freshly opened file
				// marked unsaved.
				Platform.runLater(() -> {
					setTab();
					mainApp.getDataModel().setSaved(true);					
				});
			}else {
				// A file that fails to load is removed from the recent list. Its path stays stored
				// in the preferences.
				recentFiles.remove(file.getPath());
				handleButton_File_New();
			}
		}
	}

	/**
	 * Menüpunkt Speichern
	 */
	@FXML
	public void handleButton_File_Save() {

		file = mainApp.getFile();

		// A file that is set but has been deleted on disk is handled like a new document and goes
		// through Save As.
		if (file != null && file.exists()) {
			mainApp.getDataModel().setSaved(true);
			//Ansicht
			mainApp.getDataModel().saveAnsicht();
			//Farben
			mainApp.getDataModel().saveFarben(colorPicker.getCustomColors(), colorPickerFill.getCustomColors());
			//Selection merken
			cavedatatableController.saveSelection();
			//keine Berechnung
			cavedatatableController.setCalcData(false);
			//alles in eine Datei speichern
			mainApp.getDataModel().saveFile(file);
			//Selection wiederherstellen
			cavedatatableController.restoreSelection();
			//Berechnung wiederherstellen
			cavedatatableController.setCalcData(true);
		} else {
			handleButton_File_Save_As();
		}
	}

	/**
	 * Menüpunkt Speichern unter
	 */
	@FXML
	private void handleButton_File_Save_As() {

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.Speichern"));
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("BrataTor", "*.xml")); //$NON-NLS-1$ //$NON-NLS-2$

		file = mainApp.getFile();
		if (file == null) {
			filePath = prefs.get("filePath", ""); //$NON-NLS-1$ //$NON-NLS-2$
			file = new File(filePath);
		}
		dir = file.getParentFile();
		//neue Datei?
		if (mainApp.getDataModel().isOpened()) {
			fileChooser.setInitialFileName(file.getName());
		}
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
		}

		// The dialog returns null on cancel. Nothing then changes and the saved flag stays as it
		// was, which callers check to abort.
		file = fileChooser.showSaveDialog(mainApp.getStage());

		if (file != null) {
			//dem Recent-Menu hinzufügen
			recentFiles.add(file.getPath());
			//merken
			prefs.put("filePath", file.getPath()); //$NON-NLS-1$
			mainApp.setFile(file);
			mainApp.getDataModel().setSaved(true);
			//Ansicht
			mainApp.getDataModel().saveAnsicht();
			//Farben
			mainApp.getDataModel().saveFarben(colorPicker.getCustomColors(), colorPickerFill.getCustomColors());
			//Selection merken
			cavedatatableController.saveSelection();
			//keine Berechnung
			cavedatatableController.setCalcData(false);
			//alles in eine Datei speichern
			mainApp.getDataModel().saveFile(file);
			//Selection wiederherstellen
			cavedatatableController.restoreSelection();
			//Berechnung wiederherstellen
			cavedatatableController.setCalcData(true);
			
			// From now on the document counts as opened, so a later Save As proposes this name.
			mainApp.getDataModel().setOpened(true);
		}
	}

	@FXML
	public void handleButton_File_Exit() {

		//nicht gespeichert
		if (mainApp.getDataModel().isSaved() == false) {
			AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.Schließen"));
			if (mainApp.getFile() != null) {
				alert.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
			} else {
				alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
			}
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
			alert.create();

			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes) {
				handleButton_File_Save();
				if (mainApp.getDataModel().isSaved() == false) {
					return;
				}
			} else if (result.get() == buttonTypeCancel) {
				return;
			}
		}
		//Fensterkoordinaten speichern
		double x = mainApp.getStage().getX();
		double y = mainApp.getStage().getY();
		double w = mainApp.getStage().getWidth();
		double h = mainApp.getStage().getHeight();

		prefs.putBoolean("windowMaximized", mainApp.getStage().isMaximized()); //$NON-NLS-1$
		// Position and size are stored only for a normal window, so a maximized or minimized state
		// does not overwrite the last normal bounds. The maximized flag is always stored.
		if (!mainApp.getStage().isMaximized() && !mainApp.getStage().isIconified()) {
			prefs.putDouble("windowX", x); //$NON-NLS-1$
			prefs.putDouble("windowY", y); //$NON-NLS-1$
			prefs.putDouble("windowWidth", w); //$NON-NLS-1$
			prefs.putDouble("windowHeight", h); //$NON-NLS-1$
		}

		Platform.exit();
		// System.exit ends the JVM even if non-daemon threads are still running after
		// Platform.exit.
		System.exit(0);
	}

	/**
	 * Drucker auswählen
	 */
	@FXML
	public void handleButton_Printer() {

		// Clicks are ignored while a print job is running.
		if (isPrinting == true) {
			return;
		}

		if (showPrintDialog()) {
			//alle Teilblätter neu erstellen
			ansicht.resetTeilblätter();
			cavelistController.drawCaves();
		}
	}

	/**
	 * Drucken
	 */
	@FXML
	public void handleButton_File_Print() {

		if (isPrinting == true) {
			return;
		}

		//keine Höhle ausgewählt
		if (cavelistController.getSelectedCaves().size() == 0) {
			return;
		}

		// Only these display types can be printed as a graphic. All others get an info message
		// instead.
		if (mainApp.getDataModel().getAnsicht() != null && (mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.GRUNDRISS || mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.LÄNGSSCHNITT || mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.PROFIL
				|| mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.ANIMATION || mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.VOLUMEN
				|| mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.OPENTOPO
				|| mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.MAPS)) {
			if (showPrintDialog() == false) {
				return;
			}

			PrinterJob job = PrinterJob.createPrinterJob();
			// createPrinterJob returns null when no printer is available.
			if (job == null) {
				return;
			}

			JobSettings settings = job.getJobSettings();
			PageLayout layout = settings.getPageLayout();

			Printer printer = getPrinter();
			job.setPrinter(printer);

			Node node;
			node = cavelistController.snapshotCaves();
			if (node == null) {
				return;
			}

			//Orientation
			if (node.getBoundsInParent().getWidth() > node.getBoundsInParent().getHeight()) {
				layout = printer.createPageLayout(layout.getPaper(), PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
			} else {
				layout = printer.createPageLayout(layout.getPaper(), PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
			}
			settings.setPageLayout(layout);
			if (mainApp.getFile() != null) {
				settings.setJobName("BrataTor - " + mainApp.getFile().getName()); //$NON-NLS-1$
			} else {
				settings.setJobName("BrataTor"); //$NON-NLS-1$
			}

			bratatorController.setStatus(Messages.getString("RibbonController.DruckeGrafik"));
			// From here on, every exit clears the status and resets isPrinting.
			isPrinting = true;

			//Bild neu erzeugen
			node = cavelistController.printCaves(layout.getPrintableWidth(), layout.getPrintableHeight());
			if (node == null) {
				bratatorController.setStatus(""); //$NON-NLS-1$
				isPrinting = false;
				return;
			}

			boolean success = job.printPage(node);
			// The job is ended only when the page printed.
			if (success) {
				job.endJob();
			}

			bratatorController.setStatus(""); //$NON-NLS-1$
			isPrinting = false;
		} else {

			AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.GrafikDrucken"));
			alert.setContentText(Messages.getString("RibbonController.DruckenNurBei3D"));
			alert.create();
			alert.showAndWait();
		}
	}

	/**
	 * Drucken Plan
	 */
	@FXML
	private void handleButton_File_Print_Plan() {

		//Demoversion?
		if (mainApp.getDataModel().getSetup().isDemo()) {

			AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion"));
			alert.create();
			alert.showAndWait();
			return;
		}

		if (isPrinting == true) {
			return;
		}

		//keine Höhle ausgewählt
		if (cavelistController.getSelectedCaves().size() == 0) {
			return;
		}

		// Plan printing works only in the 2D display types, and it needs at least one selected
		// sheet.
		if (mainApp.getDataModel().getAnsicht() != null && (mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.GRUNDRISS || mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.LÄNGSSCHNITT || mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.PROFIL)) {
			//Teilblätter definiert?
			if (mainApp.getDataModel().getAnsicht().getTeilblattAuswahl().size() == 0) {
				AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
				alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
				alert.setContentText(Messages.getString("RibbonController.KeineTeilblätter"));
				alert.create();
				alert.showAndWait();
				return;
			}

			PrinterJob job = PrinterJob.createPrinterJob();
			if (job == null) {
				return;
			}

			JobSettings settings = job.getJobSettings();
			PageLayout layout = settings.getPageLayout();

			Printer printer = getPrinter();
			job.setPrinter(printer);

			//Papiergröße und Orientierung
			if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
				layout = printer.createPageLayout(Paper.A3, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
			} else if (ansicht.getPaperSize() == PaperSize.A4 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
				layout = printer.createPageLayout(Paper.A4, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
			} else if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.PORTRAIT) {
				layout = printer.createPageLayout(Paper.A3, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
			} else {
				layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
			}
			settings.setPageLayout(layout);
			if (mainApp.getFile() != null) {
				settings.setJobName("BrataTor - " + mainApp.getFile().getName()); //$NON-NLS-1$
			} else {
				settings.setJobName("BrataTor"); //$NON-NLS-1$
			}

			setPageSize();

			plan2DController.calcTeilblätter();

			isPrinting = true;

			//Teilblätter drucken
			boolean success = cavelistController.printTeilblätter(job, layout.getPrintableWidth(), layout.getPrintableHeight());
			if (success) {
				job.endJob();
			}

			// isPrinting is reset whether or not the sheets printed.
			isPrinting = false;

			//Bild neu erzeugen
			cavelistController.drawCaves();

		} else {
			AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
			alert.setContentText(Messages.getString("RibbonController.DruckenNurBei2D"));
			alert.create();
			alert.showAndWait();
		}
	}

}
