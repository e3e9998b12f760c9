/*
 * Controls the cave list pane, a multi-select ListView bound to the data model's sorted cave list.
 * The current selection decides which caves the other panels compute, draw, print and export.
 * Every selection change goes through setSelectedCaves, which marks each cave's selected flag,
 * reloads drawing and table data, recomputes and centres the caves, and then calls drawCaves to
 * feed the panel for the display type chosen in the ribbon. The calc flag switches that
 * recomputation off while code sets selections, for example when restoring a sheet's layout. The
 * other methods create, delete, import and export caves, copy and paste coordinates, print whole
 * plans or sub-sheets, export plans to SVG, PDF, PNG, overlay or zip, and pass animation commands
 * to the 3D panel. The controller references come in through the setters after FXML loading and
 * are used without null checks, so they must be set before the first selection change.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Position;
import de.bratator.bundles.Messages;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.GrafikContextMenu;
import de.bratator.enums.NordAusrichtung;
import de.bratator.model.Höhle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Punkt;
import de.bratator.model.Select;
import de.bratator.model.Sheet;
import de.bratator.model.svg2pdf;
import de.bratator.model.svg2png;
import de.bratator.view.AlertDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Optional;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.stage.FileChooser;

/**
 * Controllerklasse des Pane mit der Höhlenliste.
 */
public class CaveListController {
	/**
	 * Per-user preference node keyed to the package of the BrataTor class. This controller reads
	 * and writes the keys "filePath", "printdpi", "exportOpen" and "grafikContextMenu" in it, so
	 * the path chosen in the export dialog also decides where the import dialog starts.
	 */
	Preferences prefs = Preferences.userNodeForPackage(de.bratator.BrataTor.class);
	
	private BrataTor mainApp;
	private CaveSheetController cavesheetController;
	private CaveDataTableController cavedatatableController;
	private CaveDataController cavedataController;
	private ElementController elementController;
	private DrawingController drawingController;
	private BrataTorController bratatorController;
	private Plan2DController plan2DController;
	private Plan3DController plan3DController;
	private PlanOpenTopoController planopenTopoController;
	private RibbonController ribbonController;
	
	/**
	 * When false, setSelectedCaves only updates the cave data panel, the ribbon toggle and the
	 * status line, and skips all recomputation and drawing. Methods that change the selection in
	 * code set it to false around their changes, so the selection listener does not redraw for
	 * each intermediate step.
	 */
	private boolean calc = true;
	/**
	 * True only while setSelectedCaves runs drawCaves. The ANIMATION and VOLUMEN branches use it
	 * to move the view position to the centre point after a new selection, but not on an ordinary
	 * redraw.
	 */
	private boolean caveSelected = false;
	/**
	 * Coordinates stored by handleKoor_Copy and applied by handleKoor_Paste. Null means there is
	 * nothing to paste, and the paste handler then does nothing.
	 */
	private Koordinaten clipboardKoor = null;
	
	/**
	 * Display type seen by the previous drawData or drawCaves call. It stays null until the first
	 * call, so the first call never triggers the grid-north recalculation and only records the
	 * type.
	 */
	private DisplayTypes lastDisplayType = null;
	
	@FXML
	private VBox caveListView;
	@FXML
	private ListView<Höhle> caveList;
	
	/**
	 * Aktion, wenn auf den Höhlenlisten Header geklickt wird.
	 */
	@FXML
	private void handleListHeader() {
		// Shows the number of selected caves in the status line, then hands keyboard focus back to
		// the list.
		bratatorController.setStatus(Messages.getString("CaveListController.AusgewählteHöhlen") + ": " + caveList.getSelectionModel().getSelectedItems().size());
		caveList.requestFocus();
	}

	/**
	 * Called by the FXML loader once caveList is injected. The list has no items until setMainApp
	 * runs. The selection listener registered here fires on every change, whether from the user or
	 * from code, which is why the calc flag exists.
	 */
	@FXML
	private void initialize() {
		// Listenauswahl auf mehrere Einträge setzen
		caveList.setCellFactory(view -> new CaveListCell<>());
		// With multiple selection, several caves can be drawn, printed and exported together.
		// Where only one cave is needed, such as the data panel, the export file name or
		// getLocation, the first selected item is used.
		caveList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		caveList.getSelectionModel().getSelectedIndices().addListener(new ListChangeListener<Integer>(){
			@Override
            public void onChanged(ListChangeListener.Change change) {
				// Every change to the selected indices leads here, so whether it recomputes is
				// decided inside setSelectedCaves by the calc flag.
				setSelectedCaves();
            }
        });
		caveList.focusedProperty().addListener(new ChangeListener<Boolean>() {
		    @Override
		    public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
		        // Only gaining focus refreshes the status line. Losing focus leaves in place
		        // whatever status another panel has set.
		        if (newPropertyValue) {
		        	bratatorController.setStatus(Messages.getString("CaveListController.AusgewählteHöhlen") + ": " + caveList.getSelectionModel().getSelectedItems().size());
		        }
		    }
		});
	}
	
	/**
	 * Stellt eine Referenz auf das Hauptprogramm bereit.
	 * Diese Methode wird von der BrataTor-Main-Klasse aufgerufen.
	 * 
	 * @param mainApp Referenz auf das Hauptprogramm.
	 */
	public void setMainApp(BrataTor mainApp) {
		// The list shows the data model's sorted cave list directly. Caves added or removed
		// through the data model therefore appear in the list without further calls, and every
		// index used in this class is a position in that sorted order.
		this.mainApp = mainApp;
		caveList.setItems(mainApp.getDataModel().getSortedCaveList());	}

	/**
	 * Stellt eine Referenz auf den zugehörigen Schichtenauswahl-Controller bereit.
	 * 
	 * @param cavesheetController Referenz auf den zugehörigen Schichtenauswahl-Controller.
	 */
	public void setCaveSheetController(CaveSheetController cavesheetController) {
		this.cavesheetController = cavesheetController;
	}
	
	/**
	 * Stellt eine Referenz auf den zugehörigen Daten-Tabellen-Controller bereit.
	 * 
	 * @param cavedatatableController Referenz auf den zugehörigen Daten-Tabellen-Controller.
	 */
	public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
		this.cavedatatableController = cavedatatableController;
	}
	
	/**
	 * Stellt eine Referenz auf den zugehörigen Daten-Controller bereit.
	 * 
	 * @param cavedataController Referenz auf den zugehörigen Daten-Controller.
	 */
	public void setCaveDataController(CaveDataController cavedataController) {
		this.cavedataController = cavedataController;
	}
	
	/**
	 * Stellt eine Referenz auf den zugehörigen Höhlenelement-Controller bereit.
	 * 
	 * @param elementController Referenz auf den zugehörigen Höhlenelement-Controller.
	 */
	public void setElementController(ElementController elementController) {
		this.elementController = elementController;
	}
	
	/**
	 * Stellt eine Referenz auf den zugehörigen Grundlagen-Controller bereit.
	 * 
	 * @param drawingController Referenz auf den zugehörigen Grundlagen-Controller.
	 */
	public void setDrawingController(DrawingController drawingController) {
		this.drawingController = drawingController;
	}
	
	/**
	 * Stellt eine Referenz auf den zugehörigen Hauptfenster-Controller bereit.
	 * 
	 * @param bratatorController Referenz auf den zugehörigen Hauptfenster-Controller.
	 */
	public void setBrataTorController(BrataTorController bratatorController) {
		// Used for the status line and for the text placed on the system clipboard.
		this.bratatorController = bratatorController;
	}
	
	/**
	 * Stellt eine Referenz auf den zugehörigen Plan2DController bereit.
	 * 
	 * @param plan2DController Referenz auf den zugehörigen Plan2DController.
	 */
	public void setPlan2DController(Plan2DController plan2DController) {
		this.plan2DController = plan2DController;
	}
	
	/**
	 * Stellt eine Referenz auf den zugehörigen Plan3DController bereit.
	 * 
	 * @param plan3DController Referenz auf den zugehörigen Plan3DController.
	 */
	public void setPlan3DController(Plan3DController plan3DController) {
		this.plan3DController = plan3DController;
	}

	/**
	 * Stellt eine Referenz auf den zugehörigen PlanOpenTopoController bereit.
	 * 
	 * @param planopenTopoController Referenz auf den zugehörigen PlanOpenTopoController.
	 */
	public void setPlanOpenTopoController(PlanOpenTopoController planopenTopoController) {
		this.planopenTopoController = planopenTopoController;
	}
	
	/**
	 * Stellt eine Referenz auf den zugehörigen RibbonController bereit.
	 * 
	 * @param ribbonController Referenz auf den zugehörigen RibbonController.
	 */
	public void setRibbonController(RibbonController ribbonController) {
		this.ribbonController = ribbonController;
	}
	
	/**
	 * Wählt die nächste Höhle in der Liste aus.
	 */
	public void selectNextCave() {
		// Fires a synthetic DOWN key press at the list, so the ListView's own keyboard handling
		// moves the selection as the arrow key would. The resulting selection change then runs
		// setSelectedCaves through the listener.
		caveList.fireEvent(new KeyEvent( KeyEvent.KEY_PRESSED, "", "", KeyCode.DOWN, false, false, false, false ));
	}
	
	/**
	 * Wählt die vorherige Höhle in der Liste aus.
	 */
	public void selectPreviousCave() {
		// Same as selectNextCave, with the UP key.
		caveList.fireEvent(new KeyEvent( KeyEvent.KEY_PRESSED, "", "", KeyCode.UP, false, false, false, false ));
	}
	
	/**
	 * Setzt die Einträge der Höhlenliste ausgelwählt.
	 */
	public void setSelectedCaves() {
		Long time = System.currentTimeMillis();

		// The undo history is cleared on every selection change, before the calc check, so even a
		// change whose recomputation is suppressed drops it.
		mainApp.getDataModel().clearUndo();
		
		// The first selected cave is shown in the cave data panel, and its ring adjustment setting
		// drives the ribbon toggle. With an empty selection neither is touched, and the panel
		// keeps the previous cave.
		if (caveList.getSelectionModel().getSelectedItems().size() >= 1) {
			cavedataController.setSelectedCave(caveList.getSelectionModel().getSelectedItems().get(0));
			ribbonController.setToggleAusgleich(caveList.getSelectionModel().getSelectedItems().get(0).getRingAusgleich());
		}
		// The status is set before the early returns, so the count stays correct even when
		// recomputation is skipped.
		bratatorController.setStatus(Messages.getString("CaveListController.AusgewählteHöhlen") + ": " + caveList.getSelectionModel().getSelectedItems().size());
		// Selection changes made in code with calc false end here. This applies to loadSheetCaves,
		// loadSelections, setSelectFirstCave, the deletion step of handleCave_Delete and
		// setCalc(false), and it avoids a full redraw for each of them.
		if (!calc) {
			return;
		}
		if (caveList.getSelectionModel().getSelectedItems().size() == 0) {
			return;
		}
		// Without a current view from the data model there is nothing to draw into, so nothing
		// below runs and the data stays marked as it was.
		if (mainApp.getDataModel().getAnsicht() == null) {
			return;
		}
		// A real selection change marks the data as unsaved. setExcel(false) is also applied here,
		// as it is on deletion, while handleCave_New sets it to true.
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().setExcel(false);
		
		// Ausgewählte Höhlen auch in den einzelnen Höhleneinträgen als ausgewählt markieren
		ObservableList<Höhle> selectedCaves = caveList.getSelectionModel().getSelectedItems();			
		// Copies the list selection into each cave's own selected flag, which loadSelections later
		// reads back. For example, with caves A, B and C and only B selected, only B.isSelected()
		// is true afterwards.
		for (Höhle cave : caveList.getItems()) {
			cave.setSelected(selectedCaves.contains(cave));
		}
		
		// The drawing elements and their selections are loaded for the selected caves, and then
		// the data table lines, before anything is recomputed.
		drawingController.loadDrawing(caveList.getSelectionModel().getSelectedItems());
		drawingController.loadSelections();
		cavedatatableController.setSelectedLines(caveList.getSelectionModel().getSelectedItems());

		// The focus request is deferred with runLater, so it runs after the current selection
		// event has finished and the table has taken its new lines.
		if (ribbonController.isTabDatenSelected()) {
			Platform.runLater(() -> cavedatatableController.requestFocus());
		}
		
		// Paneldaten für alle ausgewählten Höhlen berechnen
		mainApp.getDataModel().calcCaves(caveList.getSelectionModel().getSelectedItems());
		// Höhlen auf das Zentrum im Zeichenbereich setzen und Ansichten neu zentrieren
		mainApp.getDataModel().centerCaves();
		mainApp.getDataModel().getAnsichtAnimation().setCenter(false);
		mainApp.getDataModel().getAnsichtVolumen().setCenter(false);
		// Set only for the drawCaves call below and reset at the end of this method, so drawCaves
		// can tell a fresh selection from a plain redraw.
		caveSelected = true;
		
		// Sub-sheets built for the previous selection are deleted and reset before drawing, and
		// the ribbon's selection buttons are reset with them.
		mainApp.getDataModel().getAnsicht().deleteAllTeilblätter();
		mainApp.getDataModel().getAnsicht().resetTeilblätter();
		ribbonController.resetAuswahlButtons();
		
		// Rufe die Grafikzeichenroutine für das aktuelle Panel auf
		drawCaves();
		
		// The filtered draw data is set again after drawing. This keeps it matched to the
		// selection even for the default display type, whose drawCaves branch does not set it.
		mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
		
		// The ribbon's overview handler runs before caveSelected is reset, so any redraw it causes
		// still counts as part of the new selection.
		ribbonController.handlePlan_Übersicht();
		
		caveSelected = false;
	}
	
	/**
	 * Lädt die Einträge für die ausgewählte Höhle in der Tabelle für die Höhlendaten.
	 */
	public void loadSelectedCaves() {
		// Refreshes only the data table. Unlike setSelectedCaves, nothing is recomputed or drawn.
		cavedatatableController.setSelectedLines(caveList.getSelectionModel().getSelectedItems());
	}

	/**
	 * Speichert das aktuelle Layout auf dem Übergebenen Schichtenblatt.
	 * 
	 * @param sheet Das Schichtenblatt, für das das Layout gespeichert werden soll.
	 */
	public void saveSheetCaves(Sheet sheet) {
		// Replaces the sheet's stored selection completely, with one Select per selected cave in
		// selection order. With nothing selected, the sheet ends up with an empty list.
		sheet.getSelect().clear();
		for (Höhle cave : caveList.getSelectionModel().getSelectedItems()) {
			sheet.getSelect().add(new Select(cave));
		}
	}
	
	/**
	 * Lädt die Layouteinträge der Höhleneinträge für das Übergebene Schichtenblatt.
	 * 
	 * @param sheet Das Schichtenblatt, für das das Layout geladen werden soll.
	 */
	public void loadSheetCaves(Sheet sheet) {
		// calc stays false until the end, so the single select calls below do not each start a
		// recomputation. Nothing is redrawn by this method.
		calc = false;
		// All selected flags are cleared first, so caves that are not stored in the sheet lose
		// their mark.
		for (Höhle cave : caveList.getItems()) {
			cave.setSelected(false);
		}
		caveList.getSelectionModel().clearSelection();
		for (Select select : sheet.getSelect()) {
			// Stored entries whose cave is no longer in the list, for example because it was
			// deleted after the layout was saved, are skipped.
			if (caveList.getItems().contains(select.getCave())) {
				caveList.getSelectionModel().select(select.getCave());
				select.getCave().setSelected(true);
			}
		}
		// Scrolle nach oben, wenn keine Höhle ausgewählt sind.
		if (caveList.getSelectionModel().getSelectedItems().size() > 0) {
			// If no stored cave matched, the first entry is selected instead, so the panels have a
			// cave to show. Unlike the matched caves, its selected flag is not set here.
			caveList.scrollTo(caveList.getSelectionModel().getSelectedItems().get(0));
		} else {
			caveList.getSelectionModel().clearAndSelect(0);
			caveList.scrollTo(0);
		}
		// calc is switched back on only after the selection is complete, and the change that turns
		// it back on does not itself trigger setSelectedCaves.
		calc = true;
	}
	
	/**
	 * Setzt die ausgewählten Höhleneinträge.
	 */
	public void loadSelections() {
		// indexCounter follows the list's sorted order, so each cave is selected by its current
		// position rather than by object.
		int indexCounter = 0;
		calc = false;
		// Works the other way round from the marking in setSelectedCaves: each cave's selected
		// flag decides whether its row is selected. handleCave_Import calls this after a
		// successful import and then calls setSelectedCaves itself.
		caveList.getSelectionModel().clearSelection();
		for (Höhle cave : caveList.getItems()) {
			if (cave.isSelected()) {
				caveList.getSelectionModel().select(indexCounter);
			}
			indexCounter++;
		}
		// Scrolle nach oben, wenn keine Höhle ausgewählt sind.
		if (caveList.getSelectionModel().getSelectedItems().size() > 0) {
			caveList.scrollTo(caveList.getSelectionModel().getSelectedItems().get(0));
		} else {
			// Uses the same fallback as loadSheetCaves: the first entry is selected without
			// changing its selected flag.
			caveList.getSelectionModel().clearAndSelect(0);
			caveList.scrollTo(0);
		}
		calc = true;
	}
	
	/**
	 * Fügt eineb leere Höhle in den Höhleneinträgen ein.
	 */
	public void addFirstCave() {
	    // Acts only on an empty list. When caves already exist, the call does nothing.
	    if (caveList.getItems().size() == 0) {
	    	// The selection is necessarily empty here, since the list is empty, and it is passed
	    	// to newCave as it is.
	    	Höhle newHöhle = mainApp.getDataModel().newCave(caveList.getSelectionModel().getSelectedItems());
	    	newHöhle.setName(Messages.getString("CaveListController.Höhle"));
			// Selecting index 0 goes through the selection listener and therefore through
			// setSelectedCaves, with whatever value calc has at that moment.
			caveList.getSelectionModel().clearAndSelect(0);
			drawingController.setVisible(false);
			cavedataController.setVisible(true);
			elementController.setVisible(false);
		    // Bearbeiten Feld erhält den Focus
			Platform.runLater(new Runnable() {
		        @Override
		        public void run() {
		        	cavedataController.requestFocus();
		        }
		    });
	    }
	}
	
	/**
	 * Wählt den ersten vorhandenen Höhleneintag in der Höhlenliste aus.
	 */
	public void setSelectFirstCave() {
		// Focus moves to the list even when the selection is left unchanged.
		caveList.requestFocus();
		// Acts only when nothing is selected and there is at least one cave. An existing selection
		// is kept as it is.
		if (caveList.getSelectionModel().getSelectedItems().size() == 0 && caveList.getItems().size() > 0) {
			// Selecting with calc false updates the data panel and the status line, but does not
			// recompute or draw.
			calc = false;
			caveList.getSelectionModel().clearAndSelect(0);
			caveList.scrollTo(0);
			calc = true;
			// Ausgewählte Höhlen auch in den einzelnen Höhleneinträgen als ausgewählt markieren
			for (Höhle cave : caveList.getItems() ) {
				cave.setSelected(false);
			}
			caveList.getItems().get(0).setSelected(true);
		}
	}
	
	/**
	 * Aktion, wenn auf "Löschen" geklickt wird.
	 */
	@FXML
	public void handleCave_Delete() {
		// With nothing selected there is nothing to delete, and no dialog is shown.
		if (caveList.getSelectionModel().getSelectedItems().size() == 0) {
			return;
		}
		// Zeige Alert-Dialogfenster
    	AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
		alert.setTitle(Messages.getString("CaveListController.Löschen"));
		alert.setContentText(Messages.getString("CaveListController.HöhlenLöschen"));
		ButtonType buttonTypeOne = new ButtonType(Messages.getString("CaveListController.Ja"), ButtonData.YES);
		ButtonType buttonTypeTwo = new ButtonType(Messages.getString("CaveListController.Nein"), ButtonData.NO);
		alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo);
		alert.create();
		Optional<ButtonType> result = alert.showAndWait();
	    // Only the Yes button deletes. No leaves the caves and the selection unchanged.
	    if (result.get() == buttonTypeOne){
			mainApp.getDataModel().setSaved(false);
			mainApp.getDataModel().setExcel(false);
			// calc is false while the selection is cleared and the caves are deleted, so these
			// intermediate selection changes do not recompute a partly deleted state.
			calc = false;
			// Position of the first selected cave. It is used to put the selection back near the
			// same place once the caves are gone.
			int caveIndex = caveList.getItems().indexOf(caveList.getSelectionModel().getSelectedItems().get(0));
			// The selection list is live and is cleared on the next line, so it is copied first to
			// keep the caves that are to be deleted.
			ObservableList<Höhle> caves = FXCollections.observableArrayList(caveList.getSelectionModel().getSelectedItems()); 
			caveList.getSelectionModel().clearSelection();
			mainApp.getDataModel().deleteCaves(caves);
			calc = true;
		    if (caveList.getItems().size() > 0) {
		    	// Clamps to the new last index. For example, with 5 caves and the last one (index
		    	// 4) deleted, 4 caves remain and index 3 is selected. This select runs with calc
		    	// true, so it redraws.
		    	caveIndex = Math.min(caveIndex, caveList.getItems().size()-1);
		        caveList.getSelectionModel().select(caveIndex);
		        // The list scrolls only when ten or more caves were deleted. For smaller deletions
		        // the view stays where it was.
		        if (caves.size() >= 10) {
		        	caveList.scrollTo(caveIndex);
		        }
			} else {
				// With the list empty, the drawing, data and element panels and both plan panels
				// are hidden, and the drawing items are cleared.
				drawingController.setVisible(false);
				cavedataController.setVisible(false);
				elementController.setVisible(false);
				drawingController.setItems(null);
				// Alle anderen Panels auf unsichtbar setzen
				plan2DController.setVisible(false);
				plan3DController.setVisible(false);
			}
		}	    
	}
	
	/**
	 * Aktion, wenn auf den "Neu"-Button geklickt wird.
	 */
	@FXML
	public void handleCave_New() {
		// The data is marked unsaved, and the ribbon switches to the data view before the cave is
		// created.
		mainApp.getDataModel().setSaved(false);
		ribbonController.handleView_Daten();
		// newCave receives the current selection. Afterwards the new cave is the only selected
		// entry, and the listener processes that change.
		Höhle newHöhle = mainApp.getDataModel().newCave(caveList.getSelectionModel().getSelectedItems());
		caveList.getSelectionModel().clearSelection();
		caveList.getSelectionModel().select(newHöhle);
		// Scrolls only when the new cave has been sorted to the end of the list.
		if (newHöhle == caveList.getItems().getLast()) {
			caveList.scrollTo(newHöhle);
		}
		drawingController.setVisible(false);
		cavedataController.setVisible(true);
		cavedataController.requestFocus();
		elementController.setVisible(false);
		// Sets the flag to true here, whereas selection changes and deletion set it to false.
		mainApp.getDataModel().setExcel(true);
	}
	
	/**
	 * Liefert den Standort der ersten ausgewählten Höhle
	 * 
	 * @return Standort der ersten ausgewählten Höhle
	 */
	public Koordinaten getLocation() {
		// Returns null when nothing is selected.
		if (caveList.getSelectionModel().getSelectedItems().size() == 0) {
			return null;
		}
		double Bg = caveList.getSelectionModel().getSelectedItems().get(0).getLat();
		double Lg = caveList.getSelectionModel().getSelectedItems().get(0).getLon();
		double Höhe = caveList.getSelectionModel().getSelectedItems().get(0).getAlt();
		// Latitude and longitude both exactly 0.0 count as no location, so null is returned. A
		// cave with only one of the two at zero still gets coordinates.
		if (Bg == 0.0 && Lg == 0.0) {
			return null;
		}
		// Built from the WGS latitude, longitude and altitude of the first selected cave only.
		Koordinaten koor = new Koordinaten();
		koor.setWGS(Bg, Lg);
		koor.setAlt(Höhe);
		return koor;
	}
	
	/**
	 * Aktion, wenn auf den "Import"-Button geklickt wird.
	 */
	@FXML
	public void handleCave_Import() {
		FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.Import"));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("BrataTor", "*.xml")
        );
        
        // The dialog starts in the folder of the last path stored under "filePath". With no stored
        // path, a bare file name or a folder that no longer exists, it falls back to the working
        // directory ".".
        String filePath = prefs.get("filePath", "");
		File fileDirectory = new File(filePath).getParentFile();
		if (fileDirectory == null || !fileDirectory.exists()) {
			fileDirectory = new File(".");
			fileChooser.setInitialDirectory(fileDirectory);
		} else {
			fileChooser.setInitialDirectory(fileDirectory);        
		}

        File file = fileChooser.showOpenDialog(mainApp.getStage());
        if (file != null) {
        	// Importiere Datei und lade Höhlendaten
			if (mainApp.getDataModel().importFile(file)) {
				// State changes only after a successful import. The data is marked unsaved and the
				// selection is restored from the caves' flags with calc off. setSelectedCaves is
				// then called explicitly to recompute and draw that selection.
				mainApp.getDataModel().setSaved(false);
				loadSelections();
				setSelectedCaves();
				ribbonController.handleView_Daten();
				requestFocus();
			}
        }
	}
	
	/**
	 * Exportiert die ausgewählte Höhle.
	 */
	@FXML
	public void handleCave_Export() {
		// With nothing selected there is nothing to export, and no dialog opens.
		if (caveList.getSelectionModel().getSelectedItems().size() == 0) {
			return;
		}
		FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.ExportHöhlen"));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("BrataTor", "*.xml")
        );
        
        // The starting folder is that of the currently open file, or else that of the last stored
        // path.
        File file = mainApp.getFile();
        if (file == null) {
            String filePath = prefs.get("filePath", "");
			file = new File(filePath);
        }
        File fileDirectory = file.getParentFile(); 
        // The suggested file name joins getHöhle() and getName() of the first selected cave with a
        // space. All selected caves are still exported.
        String höhleName = (caveList.getSelectionModel().getSelectedItems().get(0).getHöhle()+" "+caveList.getSelectionModel().getSelectedItems().get(0).getName());

        // A "/" would be read as a path separator, so it becomes "_". For example, "1234/5 Name"
        // gives the suggested name "1234_5 Name.xml".
        höhleName = höhleName.replace("/", "_");
        fileChooser.setInitialFileName(höhleName + ".xml");
		if (fileDirectory == null || !fileDirectory.exists()) {
			fileDirectory = new File(".");
			fileChooser.setInitialDirectory(fileDirectory);
		} else {
			fileChooser.setInitialDirectory(fileDirectory);        
		}

        file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			// The chosen path is stored, so the next import and export dialogs start in its
			// folder.
			prefs.put("filePath", file.getPath());
			mainApp.getDataModel().exportFile(file, caveList.getSelectionModel().getSelectedItems());
		}
	}
	
	/**
	 * Kopiert die Koordinaten einer ausgewählten Höhle in den Clipboard.
	 */
	@FXML
	public void handleKoor_Copy() {
		// The source of the coordinates is chosen by priority. The first selected cave is used
		// when the sheet list, the cave data panel or this list has focus. Otherwise the data
		// table is used when visible, then the map view, and finally the 2D and 3D plans.
		if (cavesheetController.isFocused() || cavedataController.isFocused() || this.isFocused()) {
			if (caveList.getSelectionModel().getSelectedItems().size() > 0) {
		        Höhle höhle = caveList.getSelectionModel().getSelectedItems().get(0);
				// Copies only when the cave has a location, meaning its latitude or longitude is
				// non-zero. Otherwise the status line, the clipboard and clipboardKoor keep their
				// earlier values.
				if (höhle.getLat() != 0 || höhle.getLon() != 0) {
					// The copy is built from the cave's zone values and UTM position. The text
					// then reads latitude and longitude back from that object, with seven
					// decimals, and the altitude with two decimals.
					clipboardKoor = new Koordinaten(höhle.getZoneLon(), höhle.getZoneLat());
					clipboardKoor.setUTM(höhle.getUtmX(), höhle.getUtmY());
					clipboardKoor.setAlt(höhle.getAlt());
					String coorString = Messages.getString("CaveListController.Breite") + ": " + String.format("%.7f", clipboardKoor.getLat()) + "°, " + Messages.getString("CaveListController.Länge") + ": " + String.format("%.7f", clipboardKoor.getLon()) + "°, " + Messages.getString("CaveListController.Höhe") + ": " + String.format("%.2f", clipboardKoor.getAlt()) + " m";
					bratatorController.setStatus(coorString);
					bratatorController.setClipboard(coorString);
				}
			}
		} else if (cavedatatableController.isVisible()) {
			// clipboardKoor takes whatever the table returns. A null result therefore also removes
			// earlier copied coordinates, while the status line and clipboard text stay unchanged.
			clipboardKoor = cavedatatableController.getLocation();
			if (clipboardKoor != null) {
				String coorString = Messages.getString("CaveListController.Breite") + ": " + String.format("%.7f", clipboardKoor.getLat()) + "°, " + Messages.getString("CaveListController.Länge") + ": " + String.format("%.7f", clipboardKoor.getLon()) + "°, " + Messages.getString("CaveListController.Höhe") + ": " + String.format("%.2f", clipboardKoor.getAlt()) + " m";
				bratatorController.setStatus(coorString);
				bratatorController.setClipboard(coorString);
			}
		} else if (planopenTopoController.isVisible()) {
			clipboardKoor = planopenTopoController.getLocation();
			// A map location has no altitude yet. The text without height goes to the status line
			// and the clipboard at once, and it is extended when the lookup returns.
			if (clipboardKoor != null) {
				Koordinaten koor = clipboardKoor;
				String coorString = Messages.getString("CaveListController.Breite") + ": " + String.format("%.7f", koor.getLat()) + "°, " + Messages.getString("CaveListController.Länge") + ": " + String.format("%.7f", koor.getLon()) + "°";
				bratatorController.setStatus(coorString);
				bratatorController.setClipboard(coorString);
				// Setze Höhe mit ElevationService
				final String tempCoorstring = coorString;
				// The elevation lookup runs on its own thread, so the interface does not wait for
				// it. A temporary Höhle is created only to call getElevationService.
				Task<Double> task = new Task<Double>() {
					@Override
					protected Double call() {
						Höhle tempHöhle = new Höhle();
						Double value = tempHöhle.getElevationService(koor.getLat(), koor.getLon());
						return value;
					}
				};
				// onSucceeded runs on the JavaFX application thread, so the status line and
				// clipboard can be updated here. koor is the object that was stored in
				// clipboardKoor, so a later paste also gets the altitude. If the task fails, the
				// text stays without height.
				task.setOnSucceeded((WorkerStateEvent t) -> {
						double value = task.getValue();
						koor.setAlt(value);
						String coorString2 = tempCoorstring + ", " + Messages.getString("CaveListController.Höhe") + ": " + String.format("%.2f", value) + " m";
						bratatorController.setStatus(coorString2);
						bratatorController.setClipboard(coorString2);
				});
				Thread th = new Thread(task);
				th.start();
			}
		} else if (plan2DController.isVisible() || plan3DController.isVisible()) {
			// In the 2D and 3D plans no coordinates are copied here. The graphics context-menu
			// preference is set to KOORDINATEN, and the copied coordinates and clipboard text are
			// cleared.
			prefs.put("grafikContextMenu", GrafikContextMenu.KOORDINATEN.toString());
			clipboardKoor = null;
			bratatorController.setStatus("");
			bratatorController.setClipboard("");
		} else {
			// In any other view the copied coordinates, the status line and the clipboard text are
			// all cleared.
			clipboardKoor = null;
			bratatorController.setStatus("");
			bratatorController.setClipboard("");
		}
	}
	
	/**
	 * Übernimmt die Koordinaten aus dem Clipboard für die ausgewählte Höhle.
	 */
	@FXML
	public void handleKoor_Paste() {
		// Nothing happens without copied coordinates or without a selected cave.
		if (clipboardKoor != null && caveList.getSelectionModel().getSelectedItems().size() > 0) {
			// Zeige Alert-Dialogfenster
	    	AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("CaveListController.KoordinatenSetzen"));
			alert.setContentText(Messages.getString("CaveListController.KoordinatenÜberschreiben"));
			ButtonType buttonTypeOne = new ButtonType(Messages.getString("CaveListController.Ja"), ButtonData.YES);
			ButtonType buttonTypeTwo = new ButtonType(Messages.getString("CaveListController.Nein"), ButtonData.NO);
			alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo);
			alert.create();
			Optional<ButtonType> result = alert.showAndWait();
		    if (result.get() == buttonTypeOne){
		        mainApp.getDataModel().setSaved(false);
				// Runs only after Yes. The coordinates are handed to the cave data panel, which
				// applies them.
				cavedataController.setLocation(clipboardKoor);
			}	    
		}
	}

	public Koordinaten getClipboardKoor() {
		return clipboardKoor;
	}
	/**
	 * Replaces the copied coordinates. Passing null switches paste off.
	 */
	public void setClipboardKoor(Koordinaten clipboardKoor) {
		this.clipboardKoor = clipboardKoor;
	}
	
	/**
	 * Setzt den Fokus auf die Höhlenliste und zeigt diesen in einer Statuszeile an.
	 */
	public void requestFocus() {
		// The status line is updated first, as it is when the list gains focus.
		bratatorController.setStatus(Messages.getString("CaveListController.AusgewählteHöhlen") + ": " + caveList.getSelectionModel().getSelectedItems().size());
		caveList.requestFocus();
	}
	
	/**
	 * Gibt alle ausgewählten Höhleneinträge zurück.
	 * 
	 * @return Liste der ausgewählten Höhleneinträge.
	 */
	public ObservableList<Höhle> getSelectedCaves() {
		// This is the list view's live selection list. It changes whenever the selection changes,
		// so callers that modify the selection while using it must copy it first, as
		// handleCave_Delete does.
		return caveList.getSelectionModel().getSelectedItems();
	}
	
	/**
	 * Berechnet die ausgewählten Höhlen bei Wechsel der Darstellungsart neu.
	 */
	public void drawData() {
		
		// Bei Gitter-Nordausrichtung alle ausgewählten Höhlen neu berechnen, wenn zwischen Kartenansicht und anderer Ansicht gewechselt wird.
		if (lastDisplayType != null && mainApp.getDataModel().getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER &&  (((lastDisplayType != DisplayTypes.OPENTOPO && lastDisplayType != DisplayTypes.MAPS) && (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.OPENTOPO || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.MAPS)) || ((lastDisplayType == DisplayTypes.OPENTOPO || lastDisplayType == DisplayTypes.MAPS) && (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.OPENTOPO && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.MAPS)))){
			// Recomputes only under grid-north alignment when switching between a map view
			// (OPENTOPO or MAPS) and a non-map view. For example, GRUNDRISS to OPENTOPO
			// recomputes, while MAPS to OPENTOPO does not, since both are map views. Under any
			// other north alignment it never recomputes here.
			mainApp.getDataModel().calcSelectedCaves(caveList.getSelectionModel().getSelectedItems());
		}
		// Always recorded, even when nothing was recomputed, so the next call compares against the
		// current type.
		lastDisplayType = mainApp.getDataModel().getRibbon().getDisplayType();
	}
	
	/**
	 * Zeichnet alle ausgewählten Höhlen.
	 */
	public void drawCaves() {
		
		Long time = System.currentTimeMillis();

		// Bei Gitter-Nordausrichtung alle ausgewählten Höhlen neu berechnen, wenn zwischen Kartenansicht und anderer Ansicht gewechselt wird.
		if (lastDisplayType != null && mainApp.getDataModel().getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER &&  (((lastDisplayType != DisplayTypes.OPENTOPO && lastDisplayType != DisplayTypes.MAPS) && (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.OPENTOPO || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.MAPS)) || ((lastDisplayType == DisplayTypes.OPENTOPO || lastDisplayType == DisplayTypes.MAPS) && (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.OPENTOPO && mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.MAPS)))){
			// Same grid-north check as in drawData. When drawData has just recorded the same type,
			// nothing is recomputed here.
			mainApp.getDataModel().calcSelectedCaves(caveList.getSelectionModel().getSelectedItems());
		}
		lastDisplayType = mainApp.getDataModel().getRibbon().getDisplayType();
		
		// Each branch sets the view on its panel and on the ribbon, sets the filtered draw and
		// gray data, computes the view for the selected caves, and loads the panel. The filtered
		// data is set before the panel reads it back through getFilteredDrawData and
		// getFilteredGrayData.
		switch (mainApp.getDataModel().getRibbon().getDisplayType()) {
			case GRUNDRISS: 
				plan2DController.setAnsicht(mainApp.getDataModel().getAnsichtGrundriss());
				ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtGrundriss());
				// Drawing elements are loaded into the 2D panel only when the ribbon's drawing
				// layout is switched on.
				if (mainApp.getDataModel().getRibbon().isLayoutZeichnung()) {
					plan2DController.loadDrawing(caveList.getSelectionModel().getSelectedItems());
				}
				mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().getAnsichtGrundriss().calcAnsicht(caveList.getSelectionModel().getSelectedItems());

				ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtGrundriss());
				plan2DController.load2DLines(cavesheetController.getSelectedSheets(), caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
				break;
			case LÄNGSSCHNITT: 
				plan2DController.setAnsicht(mainApp.getDataModel().getAnsichtLängsschnitt());
				ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtLängsschnitt());
				if (mainApp.getDataModel().getRibbon().isLayoutZeichnung()) {
					plan2DController.loadDrawing(caveList.getSelectionModel().getSelectedItems());
				}
				mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().getAnsichtLängsschnitt().calcAnsicht(caveList.getSelectionModel().getSelectedItems());

				ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtLängsschnitt());
				plan2DController.load2DLines(cavesheetController.getSelectedSheets(), caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
				break;
			case PROFIL: 
				plan2DController.setAnsicht(mainApp.getDataModel().getAnsichtProfil());
				ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtProfil());
				if (mainApp.getDataModel().getRibbon().isLayoutZeichnung()) {
					plan2DController.loadDrawing(caveList.getSelectionModel().getSelectedItems());
				}
				mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().getAnsichtProfil().calcAnsicht(caveList.getSelectionModel().getSelectedItems());

				ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtProfil());
				plan2DController.load2DLines(cavesheetController.getSelectedSheets(), caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
				break;
			case ANIMATION: 
				// The 3D and map branches first clear the drawing list and reset the ribbon's
				// drawing state.
				drawingController.setItems(null);
	            ribbonController.resetZeichnung();
	            plan3DController.setAnsicht(mainApp.getDataModel().getAnsichtAnimation());
	            ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtAnimation());
				mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().getAnsichtAnimation().calcAnsicht(caveList.getSelectionModel().getSelectedItems());

	            ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtAnimation());
	            // After a new selection, the view position is moved to the view's centre point. On
	            // a plain redraw it keeps its place.
	            if (caveSelected) {
		            mainApp.getDataModel().getAnsicht().getViewpos().Set(mainApp.getDataModel().getAnsicht().getPunktZentrum());
	            }
	            
	            // Wenn in einer anderen Ansicht die Positionen der Animation übernommen werden sollen
				if (mainApp.getDataModel().getAnsichtVolumen() != null && !mainApp.getDataModel().getAnsichtVolumen().isInit() && mainApp.getDataModel().getAnsichtAnimation().isSync()) {
					mainApp.getDataModel().getAnsicht().setViewpos(mainApp.getDataModel().getAnsichtVolumen().getViewpos());
					mainApp.getDataModel().getAnsicht().setPositionen(mainApp.getDataModel().getAnsichtVolumen().getPositionen());
					mainApp.getDataModel().getAnsicht().setPosition(0L);
					if (mainApp.getDataModel().getAnsicht().getPositionen().size() == 0) {
						// If the list taken over is empty, three default positions are added, all
						// pointing at the centre point.
						mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(30, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
						mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(270, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
						mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(150, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
					}
					// The animation view's center, init and sync flags are cleared, so the
					// takeover happens only once until sync is set again.
					mainApp.getDataModel().getAnsichtAnimation().setCenter(false);
					mainApp.getDataModel().getAnsichtAnimation().setInit(false);
					mainApp.getDataModel().getAnsichtAnimation().setSync(false);
				}
				
	            plan3DController.load3DLines(caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben(), mainApp.getDataModel().getContour());
				break;
			case VOLUMEN: 
				drawingController.setItems(null);
	            ribbonController.resetZeichnung();
	            plan3DController.setAnsicht(mainApp.getDataModel().getAnsichtVolumen());
	            ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtVolumen());
				mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().getAnsichtVolumen().calcAnsicht(caveList.getSelectionModel().getSelectedItems());

	            ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtVolumen());
	            if (caveSelected) {
		            mainApp.getDataModel().getAnsicht().getViewpos().Set(mainApp.getDataModel().getAnsicht().getPunktZentrum());
	            }

				// Wenn in einer anderen Ansicht die Positionen der Animation übernommen werden sollen
				if (mainApp.getDataModel().getAnsichtAnimation() != null && !mainApp.getDataModel().getAnsichtAnimation().isInit() && mainApp.getDataModel().getAnsichtVolumen().isSync()) {
					mainApp.getDataModel().getAnsicht().setViewpos(mainApp.getDataModel().getAnsichtAnimation().getViewpos());
					mainApp.getDataModel().getAnsicht().setPositionen(mainApp.getDataModel().getAnsichtAnimation().getPositionen());
					mainApp.getDataModel().getAnsicht().setPosition(0L);
					if (mainApp.getDataModel().getAnsicht().getPositionen().size() == 0) {
						mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(30, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
						mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(270, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
						mainApp.getDataModel().getAnsicht().getPositionen().add(new Position(150, -45, 0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
					}
					mainApp.getDataModel().getAnsichtVolumen().setCenter(false);
					mainApp.getDataModel().getAnsichtVolumen().setInit(false);
					mainApp.getDataModel().getAnsichtVolumen().setSync(false);
				}
				
	            plan3DController.load3DLines(caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben(), mainApp.getDataModel().getContour());
				break;
			case OPENTOPO: 
				drawingController.setItems(null);
	            ribbonController.resetZeichnung();
	            planopenTopoController.setAnsicht(mainApp.getDataModel().getAnsichtOpenTopo());
	            ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtOpenTopo());
				mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().getAnsichtOpenTopo().calcAnsicht(caveList.getSelectionModel().getSelectedItems());
				
	            ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtOpenTopo());
				// The two map views share the zoom and zoom point instead of positions. OPENTOPO
				// takes them from MAPS when MAPS exists, its isInit() is false and syncMap is set,
				// then clears its own flags so this happens once.
				if (mainApp.getDataModel().getAnsichtMaps() != null && !mainApp.getDataModel().getAnsichtMaps().isInit() && mainApp.getDataModel().getAnsichtOpenTopo().isSyncMap()) {
					mainApp.getDataModel().getAnsicht().setPunktZoom(mainApp.getDataModel().getAnsichtMaps().getPunktZoom());
					mainApp.getDataModel().getAnsicht().setZoom(mainApp.getDataModel().getAnsichtMaps().getZoom());
					mainApp.getDataModel().getAnsichtOpenTopo().setCenter(false);
					mainApp.getDataModel().getAnsichtOpenTopo().setInit(false);
					mainApp.getDataModel().getAnsichtOpenTopo().setSyncMap(false);
				}

	            planopenTopoController.loadOpenTopo(cavesheetController.getSelectedSheets(), caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
				break;
			case MAPS: 
				drawingController.setItems(null);
	            ribbonController.resetZeichnung();
	            planopenTopoController.setAnsicht(mainApp.getDataModel().getAnsichtMaps());
	            ribbonController.setAnsicht(mainApp.getDataModel().getAnsichtMaps());
				mainApp.getDataModel().setFilteredDrawData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().setFilteredGrayData(caveList.getSelectionModel().getSelectedItems());
				mainApp.getDataModel().getAnsichtMaps().calcAnsicht(caveList.getSelectionModel().getSelectedItems());
				
	            ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtMaps());
				// Mirror of the OPENTOPO branch: MAPS takes the zoom from OPENTOPO.
				if (mainApp.getDataModel().getAnsichtOpenTopo() != null && !mainApp.getDataModel().getAnsichtOpenTopo().isInit() && mainApp.getDataModel().getAnsichtMaps().isSyncMap()) {
					mainApp.getDataModel().getAnsicht().setPunktZoom(mainApp.getDataModel().getAnsichtOpenTopo().getPunktZoom());
					mainApp.getDataModel().getAnsicht().setZoom(mainApp.getDataModel().getAnsichtOpenTopo().getZoom());
					mainApp.getDataModel().getAnsichtMaps().setCenter(false);
					mainApp.getDataModel().getAnsichtMaps().setInit(false);
					mainApp.getDataModel().getAnsichtMaps().setSyncMap(false);
				}
	            planopenTopoController.loadOpenTopo(cavesheetController.getSelectedSheets(), caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
				break;
			default:
				// For any other display type only the data view is computed and loaded into the
				// ribbon. No plan panel is loaded.
				drawingController.setItems(null);
	            ribbonController.resetZeichnung();
				mainApp.getDataModel().getAnsichtDaten().calcAnsicht(caveList.getSelectionModel().getSelectedItems());
	 			ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtDaten());
				break;
		}
	}

	/**
	 * Rückgabe der Node zum Drucken eines Blattes
	 * 
	 * @param width Seitenbreite in pt
	 * @param height Seitenhöhe in pt
	 * @return zu druckende Node
	 */
	public Node printCaves(double width, double height) {
		// Returns null when nothing is selected. It also returns null for display types without a
		// print branch.
		if (caveList.getSelectionModel().getSelectedItems().size() == 0) {
			return null;
		}
		switch (mainApp.getDataModel().getRibbon().getDisplayType()) {
			case GRUNDRISS: 
			case LÄNGSSCHNITT: 
			case PROFIL: 
				// DPI wählen
				double dpiFaktor = prefs.getInt("printdpi", 300) / 72.0;
				
				// Zeichnen
				Node node = plan2DController.print2DLines(cavesheetController.getSelectedSheets(), caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben(), width*dpiFaktor, height*dpiFaktor, dpiFaktor);
				
				// Skalieren
				node.getTransforms().add(new Scale(1/dpiFaktor, 1/dpiFaktor));
				
				// Before returning, the node was shrunk by 1/dpiFaktor, so the high-resolution
				// drawing fits the page size in points.
				return node;
			case ANIMATION: 
				// DPI wählen
				dpiFaktor = prefs.getInt("printdpi", 300) / 72.0;
				
				// Zeichnen
				node = plan3DController.print3DLines(caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben(), mainApp.getDataModel().getContour(), width*dpiFaktor, height*dpiFaktor, dpiFaktor);
				
				// Skalieren
				node.getTransforms().add(new Scale(1/dpiFaktor, 1/dpiFaktor));
				
				return node;
			case VOLUMEN: 
				// Node mit Snapshot statt zeichnen
				Node rootNode = plan3DController.getNode();

				// Erstelle Kopie der Node
				WritableImage image = rootNode.snapshot(new SnapshotParameters(), null);
				// The image is drawn onto a new Canvas, so the returned node is a separate copy
				// and the live panel is neither moved nor transformed.
				Canvas rootcanvas = new Canvas(image.getWidth(), image.getHeight());
				GraphicsContext rootgc = rootcanvas.getGraphicsContext2D();
				rootgc.drawImage(image, 0, 0);
				Node rootNode2 = rootcanvas;
				
				// Skalieren
				double scaleX = width / ((double) rootNode2.getBoundsInParent().getWidth());
				double scaleY = height / ((double) rootNode2.getBoundsInParent().getHeight());
				// Fits the page with the smaller factor, so the aspect ratio is kept. For example,
				// a 1000×500 image on a 500×800 page gives factors 0.5 and 1.6, so 0.5 is used.
				double scale = Math.min(scaleX, scaleY);
				
				// Mittig ausrichten
				rootNode2.getTransforms().add(new Translate((width-scale*rootNode2.getBoundsInParent().getWidth())/2, (height-scale*rootNode2.getBoundsInParent().getHeight())/2));
				rootNode2.getTransforms().add(new Scale(scale, scale, 0, 0));
				
				return rootNode2;
			case OPENTOPO: 
			case MAPS: 
				// Node mit Snapshot statt zeichnen
				rootNode = planopenTopoController.getNode();

				// Erstelle Kopie der Node
				image = rootNode.snapshot(new SnapshotParameters(), null);
				rootcanvas = new Canvas(image.getWidth(), image.getHeight());
				rootgc = rootcanvas.getGraphicsContext2D();
				rootgc.drawImage(image, 0, 0);
				rootNode2 = rootcanvas;
				
				// Skalieren
				scaleX = width / ((double) rootNode2.getBoundsInParent().getWidth());
				scaleY = height / ((double) rootNode2.getBoundsInParent().getHeight());
				scale = Math.min(scaleX, scaleY);
				
				// Mittig ausrichten
				rootNode2.getTransforms().add(new Translate((width-scale*rootNode2.getBoundsInParent().getWidth())/2, (height-scale*rootNode2.getBoundsInParent().getHeight())/2));
				rootNode2.getTransforms().add(new Scale(scale, scale, 0, 0));
				
				return rootNode2;
				
			default: 
				// Any other display type prints nothing.
				return null;
		}
	}
	
	/**
	 * Drucken der Teilblätter eines Planes
	 * 
	 * @param printJob PrintJob vom Hauptfenster
	 * @param width Seitenbreite in pt
	 * @param height Seitenhöhe in pt
	 * @return true bei erfolgreichem Druck
	 */
	public boolean printTeilblätter(PrinterJob printJob, double width, double height) {
		// Kein Druck ohne Höhlen
		if (caveList.getSelectionModel().getSelectedItems().size() == 0) {
			// Nothing is printed without a selected cave, and the return value is false.
			return false;
		}
		// DPI wählen
		double dpiFaktor = prefs.getInt("printdpi", 300) / 72.0;
		
		// Nummer des Teilblattes
		int sheetNr = 1;
		
		// Grundriss Drucken
		for (double minY = mainApp.getDataModel().getAnsicht().getTeilblattMaxY() - mainApp.getDataModel().getAnsicht().getTeilblattY(); minY >= mainApp.getDataModel().getAnsicht().getTeilblattMinY() - mainApp.getDataModel().getAnsicht().getTeilblattY() + 0.01; minY = minY - mainApp.getDataModel().getAnsicht().getTeilblattY()) {
			// Rows run from the top (maxY − Y) downward and columns from left to right. The 0.01
			// margin keeps a row or column that would only touch the border from being added. For
			// example, X=10, minX=0 and maxX=25 give columns at 0, 10 and 20, while maxX=20 gives
			// only 0 and 10. With Y=10, minY=0 and maxY=30 the rows start at 20, 10 and 0.
			for (double minX = mainApp.getDataModel().getAnsicht().getTeilblattMinX(); minX <= mainApp.getDataModel().getAnsicht().getTeilblattMaxX() - 0.01; minX = minX + mainApp.getDataModel().getAnsicht().getTeilblattX()) {
				// Prüfe, ob sich Linien in dem Blatt befinden
				boolean inSheet = false;
				for (Punkt p : mainApp.getDataModel().getAnsicht().getTeilblattAuswahl()) {
					// Intervals are half-open, so a point on a shared border belongs to one sheet
					// only. A sheet is printed as soon as one point of the sub-sheet selection
					// lies inside it.
					if (p.x >= minX && p.x < minX + mainApp.getDataModel().getAnsicht().getTeilblattX() && p.y >= minY && p.y < minY + mainApp.getDataModel().getAnsicht().getTeilblattY()) {
						inSheet = true;
						break;
					}
				}
				// Drucken, wenn ein Punkt im Blatt liegt
				if (inSheet) {
					// The current number is shown and then incremented, so the first printed sheet
					// is 1.
					bratatorController.setStatus(Messages.getString("CaveListController.DruckePlanseite") + ": " + (sheetNr++));
					Punkt punktMin = new Punkt(minX, minY);
					Punkt punktMax = new Punkt(minX + mainApp.getDataModel().getAnsicht().getTeilblattX(), minY + mainApp.getDataModel().getAnsicht().getTeilblattY());
					Node rootnode = plan2DController.printTeilblatt(cavesheetController.getSelectedSheets(), caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben(), width*dpiFaktor, height*dpiFaktor, dpiFaktor, punktMin, punktMax, true);
					rootnode.getTransforms().add(new Scale(1/dpiFaktor, 1/dpiFaktor));
					// Stops at the first page the printer job refuses, clears the status line and
					// returns false. Later sheets are not attempted.
					if (!printJob.printPage(rootnode)) {
						bratatorController.setStatus("");
						return false;
					}
				}
			}
		}
		bratatorController.setStatus("");
		return true;
	}

	/**
	 * Kopiert das Teilblatt an der übergebenen Position als Bild in die Zwischenablage.
	 * 
	 * @param xPointer x-Koordinate der Position
	 * @param yPointer y-Koordinate der Position
	 * @return false, wenn keine Höhle ausgewählt ist oder das Kopieren fehlschlägt
	 */
	public boolean copyTeilblatt(double xPointer, double yPointer) {
		// Kein Druck ohne Höhlen
		if (caveList.getSelectionModel().getSelectedItems().size() == 0) {
			return false;
		}
		// Berechne Größe eines Teilblattes in Punkt
		double width = mainApp.getDataModel().getAnsicht().getTeilblattX() / mainApp.getDataModel().getAnsicht().getMaßstabDouble() * 100 / 2.54 * 72;
		double height = mainApp.getDataModel().getAnsicht().getTeilblattY() / mainApp.getDataModel().getAnsicht().getMaßstabDouble() * 100 / 2.54 * 72;
		// DPI wählen
		double dpiFaktor = prefs.getInt("printdpi", 300) / 72.0;
		
		// Grundriss kopieren
		for (double minY = mainApp.getDataModel().getAnsicht().getTeilblattMaxY() - mainApp.getDataModel().getAnsicht().getTeilblattY(); minY >= mainApp.getDataModel().getAnsicht().getTeilblattMinY() - mainApp.getDataModel().getAnsicht().getTeilblattY() + 0.01; minY = minY - mainApp.getDataModel().getAnsicht().getTeilblattY()) {
			// Uses the same grid as printTeilblätter, but only the sheet that contains the pointer
			// is rendered.
			for (double minX = mainApp.getDataModel().getAnsicht().getTeilblattMinX(); minX <= mainApp.getDataModel().getAnsicht().getTeilblattMaxX() - 0.01; minX = minX + mainApp.getDataModel().getAnsicht().getTeilblattX()) {
				if (xPointer >= minX && xPointer < minX + mainApp.getDataModel().getAnsicht().getTeilblattX() && yPointer >= minY && yPointer < minY + mainApp.getDataModel().getAnsicht().getTeilblattY()) {
					Punkt punktMin = new Punkt(minX, minY);
					Punkt punktMax = new Punkt(minX + mainApp.getDataModel().getAnsicht().getTeilblattX(), minY + mainApp.getDataModel().getAnsicht().getTeilblattY());
					// Rendered like a printed sub-sheet, but with false as the last argument where
					// printing passes true.
					Node rootnode = plan2DController.printTeilblatt(cavesheetController.getSelectedSheets(), caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben(), width*dpiFaktor, height*dpiFaktor, dpiFaktor, punktMin, punktMax, false);
					Clipboard clipboard = Clipboard.getSystemClipboard();
					// A null node clears the clipboard instead, so no stale image remains on it.
					if (rootnode != null) {
						try {
							WritableImage image = rootnode.snapshot(new SnapshotParameters(), null);
							ClipboardContent content = new ClipboardContent();
							content.putImage(image);
							clipboard.setContent(content);
						} catch (Exception ex) {
							// If the snapshot or the clipboard update throws, an error dialog is
							// shown, the general setup view is opened and false is returned.
							System.out.println(ex.toString());
							// Zeige Alert-Dialogfenster
					    	AlertDialog alert = new AlertDialog(AlertType.ERROR);
							alert.setTitle(Messages.getString("CaveListController.Fehler"));
							alert.setContentText(Messages.getString("CaveListController.FehlerSpeicher"));
							alert.create();
							alert.showAndWait();
							ribbonController.handleView_Setup_Allgemein();
							return false;
						}
					} else {
						clipboard.clear();
					}
					// break leaves only the inner loop. The grid cells do not overlap, so no later
					// row can match the pointer again.
					break;
				}
			}
		}
		// Also returns true when the pointer lies in no sheet and nothing was copied.
		return true;
	}

	/**
	 * Drucken der Übersicht eines Planes
	 * 
	 * @param printJob PrintJob vom Hauptfenster
	 * @param width Seitenbreite in pt
	 * @param height Seitenhöhe in pt
	 * @return true bei erfolgreichem Druck
	 */
	public boolean printÜbersicht(PrinterJob printJob, double width, double height) {
		// Kein Druck ohne Höhlen
		if (caveList.getSelectionModel().getSelectedItems().size() == 0) {
			return false;
		}
		// DPI wählen
		double dpiFaktor = prefs.getInt("printdpi", 300) / 72.0;
		
		// Both fresh points are passed to calcÜbersicht, and the overview is then printed between
		// them as a single page.
		Punkt punktMin = new Punkt();
		Punkt punktMax = new Punkt();
		
		plan2DController.calcÜbersicht(punktMin, punktMax);
		bratatorController.setStatus(Messages.getString("CaveListController.DruckeÜbersicht"));
		Node rootnode = plan2DController.printTeilblatt(cavesheetController.getSelectedSheets(), caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben(), width*dpiFaktor, height*dpiFaktor, dpiFaktor, punktMin, punktMax, true);
		// Skalieren
		rootnode.getTransforms().add(new Scale(1/dpiFaktor, 1/dpiFaktor));
		// A refused page clears the status line and returns false, as in printTeilblätter.
		if (!printJob.printPage(rootnode)) {
			bratatorController.setStatus("");
			return false;
		}
		bratatorController.setStatus("");
		
		return true;
	}
	
	/**
	 * Exportiert einen Plan in eine SVG-Datei, PDF-Datei oder PNG-Datei
	 * 
	 * @param svgFile Zielfile für SVG, wenn null wird keine SVG erzeugt
	 * @param pdfFile Zielfile für PDF, wenn null wird keine PDF erzeugt
	 * @param pngFile Zielfile für PNG, wenn null wird keine PNG erzeugt
	 * @param overlayFile Zielfile für OV, wenn null wird keine OV erzeugt
	 * @param zipFile Zielfile für CZ, wenn null wird keine CZ erzeugt
	 */
	public void exportPlan(File svgFile, File pdfFile, File pngFile, File overlayFile, File zipFile) {
		if (caveList.getSelectionModel().getSelectedItems().size() == 0) {
			return;
		}
		Punkt min = new Punkt();
		Punkt max = new Punkt();
		// The drawing extents are computed first. The plan bounds are then taken from the current
		// view and passed to the SVG export and, where made, to the overlay.
		plan2DController.calcDrawings();
		min = mainApp.getDataModel().getAnsicht().getMinDraw();
		max = mainApp.getDataModel().getAnsicht().getMaxDraw();
		// SVG-Datei erzeugen
		if (!plan2DController.exportPlan(svgFile, cavesheetController.getSelectedSheets(), caveList.getSelectionModel().getSelectedItems(), mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben(), new Point2D(min.x, min.y), new Point2D(max.x, max.y))) {
			return;
		}
		// Wenn PDF
		if (pdfFile != null) {
			// Erzeugen der PDF-Datei
			svg2pdf tran = new svg2pdf(svgFile.toString(), pdfFile.toString());
			// PDF anzeigen
			if (prefs.getBoolean("exportOpen", true)) {
				// The result is opened with the desktop's default application only when
				// "exportOpen" is true, which is the default. A failure to open is only printed to
				// the console.
				try {
					Desktop.getDesktop().open(pdfFile);
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		} else if (zipFile != null) {
			// PNG erzeugen
			svg2png tran = new svg2png(svgFile.toString(), pngFile.toString());
			// Erzeugen der OV-Datei
			mainApp.getDataModel().exportOverlay(overlayFile, pngFile, getSelectedCaves(), new Point2D(min.x, min.y), new Point2D(max.x, max.y));
			// CZ-Datei erzeugen
			// The CZ branch needs pngFile and overlayFile to be set as well. The archive holds the
			// OV file first and then the PNG, each stored under its plain file name.
			try (FileOutputStream fos = new FileOutputStream(zipFile);
					ZipOutputStream zos = new ZipOutputStream(fos);
					FileInputStream fis = new FileInputStream (overlayFile);
					FileInputStream fis2 = new FileInputStream (pngFile)) {
				ZipEntry e = new ZipEntry(overlayFile.getName());
				zos.putNextEntry(e);
				// Data is copied in 1024-byte chunks. read returns −1 at the end, and each write
				// passes only the c bytes actually read.
				byte[] buf = new byte[1024];
				int c;
				while ((c = fis.read(buf)) >= 0) {
					zos.write(buf, 0, c);
				}
				fis.close();
				ZipEntry e2 = new ZipEntry(pngFile.getName());
				zos.putNextEntry(e2);
				while ((c = fis2.read(buf)) >= 0) {
					zos.write(buf, 0, c);
				}
				fis2.close();
				zos.close();
				fos.close();
	        } catch (Exception e) { 
	            // Any I/O error is printed and shown in an error dialog. The CZ file may then be
	            // left incomplete, so it is not opened.
	            e.printStackTrace();
	            AlertDialog alert = new AlertDialog(AlertType.ERROR);
	            alert.setTitle(Messages.getString("CaveListController.Fehler"));
	            alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), zipFile.getPath()));
	            alert.create();
	            alert.showAndWait();
	            return;
	        }
			// CZ anzeigen
			if (prefs.getBoolean("exportOpen", true)) {
				try {
					Desktop.getDesktop().open(zipFile);
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		} else if (overlayFile != null) {
			// PNG erzeugen
			svg2png tran = new svg2png(svgFile.toString(), pngFile.toString());
			// Erzeugen der OV-Datei
			mainApp.getDataModel().exportOverlay(overlayFile, pngFile, getSelectedCaves(), new Point2D(min.x, min.y), new Point2D(max.x, max.y));
			// OV anzeigen
			if (prefs.getBoolean("exportOpen", true)) {
				try {
					Desktop.getDesktop().open(overlayFile);
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		} else if (pngFile != null) {
			// Erzeugen der PNG-Datei
			svg2png tran = new svg2png(svgFile.toString(), pngFile.toString());
			// PNG anzeigen
			if (prefs.getBoolean("exportOpen", true)) {
				try {
					Desktop.getDesktop().open(pngFile);
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		} else if (svgFile != null) {
			// SVG anzeigen
			if (prefs.getBoolean("exportOpen", true)) {
				// Only the SVG is made, and it is opened directly.
				try {
					Desktop.getDesktop().open(svgFile);
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		} 
	}
	
	/**
	 * Gibt die Node der aktuellen Zeichnung zurück.
	 * 
	 * @return Node der aktuellen Zeichnung oder null
	 */
	public Node snapshotCaves() {
		if (caveList.getSelectionModel().getSelectedItems().size() == 0) {
			// Returns null when nothing is selected.
			return null;
		}
		switch (mainApp.getDataModel().getRibbon().getDisplayType()) {
			case GRUNDRISS: 
			case LÄNGSSCHNITT: 
			case PROFIL: 
				// Unlike printCaves, these return the panels' live nodes rather than copies. The
				// 3D case returns getViewNode instead of getNode.
				return plan2DController.getNode();
			case ANIMATION: 
			case VOLUMEN: 
				return plan3DController.getViewNode();
			case OPENTOPO: 
			case MAPS: 
				return planopenTopoController.getNode();
			default:
				return null;
		}
	}
	
	/**
	 * Startet die Animation des aktuellen Modells.
	 */
	public void startAnimation() {
		// Animation commands reach the 3D panel only in ANIMATION or VOLUMEN. In any other view
		// the call does nothing, and the other animation methods below follow the same rule.
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN) {
			plan3DController.startAnimation();
		}
	}
	
	/**
	 * Erzeugt eine 360-Grad Animation des aktuellen Modells.
	 */
	public void animation360() {
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN) {
			plan3DController.animation360();
		}
	}
	
	/**
	 * Setzt die Animation auf Anfang.
	 */
	public void animationNew() {
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN) {
			plan3DController.animationNew();
		}
	}
	
	/**
	 * Springt an den Anfang der Animation.
	 */
	public void animationFirst() {
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN) {
			plan3DController.animationFirst();
		}
	}
	
	/**
	 * Springt an die vorherige Position in der Animation. 
	 */
	public void animationLeft() {
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN) {
			plan3DController.animationLeft();
		}
	}
	
	/**
	 * Springt an die nächste Position in der Animation.
	 */
	public void animationRight() {
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN) {
			plan3DController.animationRight();
		}
	}
	
	/**
	 * Geht ans Ende der Animation.
	 */
	public void animationLast() {
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN) {
			plan3DController.animationLast();
		}
	}
	
	/**
	 * Fügt eine neue Animationsposition statt der ausgewählten in der Animation ein.
	 */
	public void animationInsert() {
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN) {
			plan3DController.animationInsert();
		}
	}
	
	/**
	 * Aktualisiert die aktuelle Animationsposition.
	 */
	public void animationUpdate() {
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN) {
			plan3DController.animationUpdate();
		}
	}
	
	/**
	 * Löscht die aktuelle Animationsposition.
	 */
	public void animationRemove() {
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.ANIMATION || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.VOLUMEN) {
			plan3DController.animationRemove();
		}
	}
	
	/**
	 * Stoppt die möglicherweise laufende Animation des aktuellen Modells.
	 */
	public void stopAnimation() {
		// All three panels are stopped regardless of the current display type.
		planopenTopoController.stopAnimation();
		plan2DController.stopAnimation();
		plan3DController.stopAnimation();
	}

	/**
	 * Gibt an ob der aktuelle Fokus auf der Höhlenliste liegt.
	 * 
	 * @return true, wenn die Höhlenliste den Fokus hat
	 */
	public boolean isFocused() {
		// Only the list control itself counts, not the rest of the pane.
		return caveList.isFocused();
	}

	/**
	 * Setzt die calc Variable.
	 * 
	 * @param calc neuer Wert
	 */
	public void setCalc(boolean calc) {
		// External switch for the same suppression used inside this class. A caller that sets it
		// to false must set it back to true, or later selection changes will never recompute or
		// draw.
		this.calc = calc;
	}	
}
