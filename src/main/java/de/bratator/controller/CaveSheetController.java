/*
 * Keeps a multi-select list of worksheets bound to the data model and loads the selected sheet's
 * saved state into the application. A change of selection runs setSelectedSheet, which writes each
 * Sheet's selected flag. loadSelections then installs the first selected sheet's ribbon, contour
 * and view clones in the model and has the cave list and drawing controllers load its caves and
 * drawings, after which the ribbon, table and view are refreshed. The sibling controllers must be
 * injected through the setters before setMainApp clears init, because later selection changes call
 * them unguarded. The new, delete and update handlers store the model's current state into sheets.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.Regel;
import de.bratator.model.Sheet;
import de.bratator.view.AlertDialog;

import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class CaveSheetController {
	
	// Reference to the main application.
	private BrataTor	mainApp;
	private CaveListController cavelistController;
	private CaveDataTableController cavedatatableController;
	private CaveDataController cavedataController;
	private BrataTorController bratatorController;
	private DrawingController drawingController;
	private RibbonController ribbonController;
	
	/**
	 * When false, setSelectedSheet returns at once; loadSelections and setSelections clear it
	 * while they select rows, so the selection listener does not start a nested reload.
	 */
	private boolean	calcSheet = true;
	
	private ObservableList<Sheet> clipboardSheets;
	
	/**
	 * Stays true until setMainApp has bound the items, so selection events before then, when
	 * mainApp and the controllers are still unset, are ignored.
	 */
	private boolean	init = true;
	
	Preferences	prefs = Preferences.userNodeForPackage( BrataTor.class);
	
	@FXML
	private VBox	caveSheetView;
	@FXML
	private ListView<Sheet>	caveSheet;
	
	@FXML
	private void handleListHeader() {
		caveSheet.requestFocus();
	}
	
	public CaveSheetController() {
	}
	
	/**
	 * Initializes the controller class. This method is automatically called
	 * after the fxml file has been loaded.
	 */
	@FXML
	private void initialize() {
		caveSheet.setCellFactory( x -> new CaveSheetCell<Sheet>());
		
		caveSheet.getSelectionModel().setSelectionMode( SelectionMode.MULTIPLE);
		
		// Fires on every change of the selected indices, including the programmatic select and
		// clearSelection calls made elsewhere in this class.
		caveSheet.getSelectionModel().getSelectedIndices().addListener( new ListChangeListener<Integer>() {
			@Override
			public void onChanged( Change<? extends Integer> c) {
				if( !init)
					setSelectedSheet();
			}
		});
		
		// A primary press on a row that is already part of a multi-row selection reduces the
		// selection to that row and consumes the event, so the default handling does not change it
		// again; for example, with rows 1, 2 and 4 selected, pressing row 2 leaves only row 2.
		caveSheet.addEventFilter( MouseEvent.MOUSE_PRESSED, (e) -> {
			Node intersectedNode = e.getPickResult().getIntersectedNode();
			// Walks up from the picked node to the enclosing cell; a press outside any cell ends
			// with null and is left alone.
			while( intersectedNode != null && !(intersectedNode instanceof ListCell<?>)) {
				intersectedNode = intersectedNode.getParent();
			}
			if( intersectedNode instanceof ListCell) {
				ListCell<?> c = (ListCell<?>) intersectedNode;
				MultipleSelectionModel<?> sm = c.getListView().getSelectionModel();
				if( e.getButton() == MouseButton.PRIMARY && sm.getSelectedItems().size() > 1 && sm.isSelected( c.getIndex())) {
					sm.clearAndSelect( c.getIndex());
					e.consume();
				}
			}
		});
	}
	
	/**
	 * Is called by the main application to give a reference back to itself.
	 * 
	 * @param mainApp
	 */
	public void setMainApp( BrataTor mainApp) {
		this.mainApp = mainApp;
		caveSheet.setItems( mainApp.getDataModel().getCaveSheet());
		// Runs while init is still true, so this initial selection does not trigger
		// setSelectedSheet.
		caveSheet.getSelectionModel().clearAndSelect( 0);
		caveSheet.scrollTo( 0);
		clipboardSheets = mainApp.getDataModel().getClipboardSheets();
		// From here on, every selection change reloads through setSelectedSheet.
		init = false;
	}
	
	public void setCalcSheet( boolean calcSheet) {
		this.calcSheet = calcSheet;
	}
	
	public void requestFocus() {
		caveSheet.requestFocus();
	}
	
	public boolean isFocused() {
		return caveSheet.isFocused();
	}
	
	public void firstSelectetSheet() {
		// Expects at least one selected sheet, since get(0) on an empty selection throws.
		caveSheet.scrollTo( caveSheet.getSelectionModel().getSelectedItems().get( 0));
	}
	
	public void setCaveListController( CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}

	public void setCaveDataTableController( CaveDataTableController cavedatatableController) {
		this.cavedatatableController = cavedatatableController;
	}
	
	public void setCaveDataController( CaveDataController cavedataController) {
		this.cavedataController = cavedataController;
	}
	
	public void setBrataTorController( BrataTorController bratatorController) {
		this.bratatorController = bratatorController;
	}
	
	public void setRibbonController( RibbonController ribbonController) {
		this.ribbonController = ribbonController;
	}
	
	public void setDrawingController( DrawingController drawingController) {
		this.drawingController = drawingController;
	}
	
	// liefert ausgewählte Arbeitsblätter zurück
	
	public ObservableList<Sheet> getSelectedSheets() {
		// Returns the selection model's live list, which changes as the selection changes.
		return caveSheet.getSelectionModel().getSelectedItems();
	}

	// ausgewählte Blätter laden
	
	public void setSelectedSheet() {
		if( !calcSheet)
			return;
		
		// With a single sheet and nothing selected, that sheet is re-selected; the select call
		// fires the listener, which re-enters this method before the rest of this call continues.
		if( caveSheet.getItems().size() == 1 && caveSheet.getSelectionModel().getSelectedItems().size() == 0)
			caveSheet.getSelectionModel().select( 0);
		
		// Mirrors the selection into each Sheet's flag, which loadSelections and setSelections
		// read back to restore the selection.
		for( Sheet sheet : caveSheet.getItems())
			sheet.setSelected( caveSheet.getSelectionModel().getSelectedItems().contains( sheet));
		
		mainApp.getDataModel().setSaved( false);

		cavelistController.stopAnimation();
		// Filter state, rule and choice are captured before loadSelections replaces the ribbon, so
		// they can be compared with the new ribbon's values.
		boolean filter = mainApp.getDataModel().getRibbon().isFilter();
		Regel regel = mainApp.getDataModel().getRibbon().getRegel();
		String auswahl = mainApp.getDataModel().getRibbon().getAuswahl();

		loadSelections();

		boolean filter_ = mainApp.getDataModel().getRibbon().isFilter();
		Regel regel_ = mainApp.getDataModel().getRibbon().getRegel();
		String auswahl_ = mainApp.getDataModel().getRibbon().getAuswahl();

		boolean dif = true;
		// dif is false only when the rule is the same object and the choice strings are equal,
		// with two nulls counting as equal.
		if( regel == regel_ && (auswahl == null ? auswahl_ == null : auswahl.equals( auswahl_)))
			dif = false;

		// Selected caves are recalculated when filtering was switched on or off, or when filtering
		// is on in either ribbon and the rule or choice differs. For example, with filter on in
		// both and only the choice changed, it recalculates; with filter off in both, it never
		// does.
		if( filter != filter_ || ((filter || filter_) && dif))
			mainApp.getDataModel().calcSelectedCaves( cavelistController.getSelectedCaves());

		ribbonController.loadRibbon();
		cavedatatableController.setColumns();
		mainApp.getDataModel().loadAnsicht();
		mainApp.getDataModel().centerCaves();
		cavelistController.loadSelectedCaves();
		mainApp.getDataModel().getRibbon().setLayoutTeilblätter( false);
		ribbonController.setTab();
		ribbonController.loadView( mainApp.getDataModel().getRibbon().getDisplayType());
		requestFocus();
	}

	// Blatt auswählen
	
	public void loadSelections() {
		int count = 0;
		// Keeps the select calls below from re-entering setSelectedSheet through the listener.
		calcSheet = false;
		for( Sheet sheet : caveSheet.getItems()) {
			if( sheet.isSelected())
				caveSheet.getSelectionModel().select( count);
			count++;
		}
		if( caveSheet.getSelectionModel().getSelectedItems().size() > 0) {
			// Only the first selected sheet supplies the ribbon, contour and view; the clone()
			// results of its parts are installed in the model.
			mainApp.getDataModel().setRibbon( caveSheet.getSelectionModel().getSelectedItems().get( 0).getControls().clone());
			// The contour file name before the switch is kept so that a contour naming a different
			// file can have its load flag cleared.
			String oldContour = mainApp.getDataModel().getContour().getContourFile();
			mainApp.getDataModel().setContour( caveSheet.getSelectionModel().getSelectedItems().get( 0).getContour().clone());
			if( !oldContour.equals( mainApp.getDataModel().getContour().getContourFile()))
				mainApp.getDataModel().getContour().setContourLoad( false);
			mainApp.getDataModel().setAnsicht( caveSheet.getSelectionModel().getSelectedItems().get( 0).getView().clone());
			cavelistController.loadSheetCaves( caveSheet.getSelectionModel().getSelectedItems().get( 0));
			drawingController.loadDrawing( cavelistController.getSelectedCaves());
			drawingController.loadSelections();
		}
		calcSheet = true;
	}
	
	/**
	 * Restores the selection from the sheets' flags like loadSelections, without loading anything
	 * into the model.
	 */
	public void setSelections() {
		int count = 0;
		calcSheet = false;
		for( Sheet sheet : caveSheet.getItems()) {
			if( sheet.isSelected())
				caveSheet.getSelectionModel().select( count);
			count++;
		}
		calcSheet = true;
	}
	
	// neues Arbeitsblatt anlegen

	@FXML
	public void handleSheet_New() {
		mainApp.getDataModel().setSaved( false);
		
		// A null result means no sheet was created, and nothing else happens.
		Sheet newSheet = mainApp.getDataModel().newSheet( caveSheet.getSelectionModel().getSelectedItems());
		if( newSheet != null) {
			// The new sheet receives clones of the current ribbon and contour, of the view when
			// one exists, and, through the sibling controllers, the cave and drawing state.
			newSheet.setControls( mainApp.getDataModel().getRibbon().clone());
			newSheet.setContour( mainApp.getDataModel().getContour().clone());
			if( mainApp.getDataModel().getAnsicht() != null)
				newSheet.setView( mainApp.getDataModel().getAnsicht().clone());
			cavelistController.saveSheetCaves( newSheet);
			drawingController.saveSheetDrawings( newSheet);
			// Clearing first leaves only the new sheet selected; since calcSheet is normally true,
			// these calls reload through the listener.
			caveSheet.getSelectionModel().clearSelection();
			caveSheet.getSelectionModel().select( newSheet);
			// Scrolls only when the new sheet ended up last in the list.
			if( newSheet == caveSheet.getItems().getLast())
				caveSheet.scrollTo( newSheet);
			// Run later so the list has processed the new item and selection before editing its
			// cell; the layout gives a first row its cell in the scene, so its field takes the focus.
			Platform.runLater( () -> { caveSheet.layout(); caveSheet.edit( caveSheet.getSelectionModel().getSelectedIndices().get( 0)); });
		}
	}

	// Blatt löschen

	@FXML
	public void handleSheet_Delete() {
		if( caveSheet.getSelectionModel().getSelectedItems().size() == 0)
			return;
		
		AlertDialog alertLöschen = new AlertDialog( Alert.AlertType.CONFIRMATION);
		alertLöschen.setTitle( Messages.getString( "CaveSheetController.Löschen"));
		alertLöschen.setContentText( Messages.getString( "CaveSheetController.ArbeitsblätterLöschen"));
		
		ButtonType buttonJa = new ButtonType( Messages.getString( "CaveSheetController.Ja"), ButtonBar.ButtonData.YES);
		ButtonType buttonNein = new ButtonType( Messages.getString( "CaveSheetController.Nein"), ButtonBar.ButtonData.NO);
		
		alertLöschen.getButtonTypes().setAll( buttonJa, buttonNein);
		alertLöschen.create();
		Optional< ButtonType> auswahl = alertLöschen.showAndWait();
		if( auswahl.get() == buttonJa) {

			mainApp.getDataModel().setSaved( false);

			// The first selected sheet's position is remembered to choose the row to select after
			// deletion.
			int selection = caveSheet.getItems().indexOf( caveSheet.getSelectionModel().getSelectedItems().get( 0));

			// A snapshot is needed because clearSelection empties the live selected-items list.
			ObservableList<Sheet> sheets = FXCollections.observableArrayList( caveSheet.getSelectionModel().getSelectedItems());
			caveSheet.getSelectionModel().clearSelection();
			mainApp.getDataModel().deleteSheets( sheets);
			if( caveSheet.getItems().size() > 0) {
				// Clamps to the new last row; for example, with 5 sheets and rows 3 and 4 deleted,
				// 3 sheets remain and selection becomes min(3, 2) = 2.
				selection = Math.min( selection, caveSheet.getItems().size()-1);
				caveSheet.getSelectionModel().select( selection);
				// Scrolls only when 10 or more sheets were deleted.
				if( sheets.size() >= 10)
					caveSheet.scrollTo( selection);
			}
		}
	}
	
	// ausgewählte Blätter aktualisieren
	
	@FXML
	public void handleSheet_Update() {
		if( caveSheet.getSelectionModel().getSelectedItems().size() == 0)
			return;
		
		mainApp.getDataModel().setSaved( false);
				
		// Each selected sheet is overwritten with clones of the model's current ribbon, contour
		// and view, and with its cave and drawing state.
		for( Sheet sheet : caveSheet.getSelectionModel().getSelectedItems()) {
			sheet.setControls( mainApp.getDataModel().getRibbon().clone());
			sheet.setContour( mainApp.getDataModel().getContour().clone());
			if( mainApp.getDataModel().getAnsicht() != null)
				sheet.setView( mainApp.getDataModel().getAnsicht().clone());
			cavelistController.saveSheetCaves( sheet);
			drawingController.saveSheetDrawings( sheet);
		}
	}
}
