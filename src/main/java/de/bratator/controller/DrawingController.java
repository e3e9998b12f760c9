package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.Zeichnung;
import de.bratator.draw.ZeichnungWrapper;
import de.bratator.enums.DisplayTypes;
import de.bratator.model.Höhle;
import de.bratator.model.SelectDrawing;
import de.bratator.model.Sheet;
import de.bratator.view.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Comparator;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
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

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

/**
 * Die Kontrollklasse {@code DrawingController} verwaltet die ListView {@code drawing} mit den darin 
 * enthaltenen Elementen der Klasse {@link Zeichnung}. Die Liste der Zeichnungen ist als Observable 
 * auf die Property {@code drawing_id} konfiguriert.
 *
 */
public class DrawingController {

	private BrataTor mainApp;
	private Plan2DController plan2DController;
	private BrataTorController bratatorController;
	private CaveListController cavelistController;
	private RibbonController ribbonController;

	/**
	 * While false, setSelectedDrawing returns at once. This lets selection changes made by this
	 * class pass without writing selected flags back or redrawing the caves.
	 */
	private boolean calcdrawing = true;
	/**
	 * While false, setSelectedDrawing does not call ribbonController.setTab.
	 */
	private boolean settab = true;

	private ObservableList<Zeichnung> clipboardDrawings;
	/**
	 * Selection events are ignored until setMainApp has run, because setSelectedDrawing
	 * dereferences mainApp.
	 */
	private boolean init = true;

	/**
	 * The extractor makes the list report a change whenever a drawing's drawing_id changes. A
	 * SortedList on top of it then re-sorts.
	 */
	ObservableList<Zeichnung> drawings = FXCollections.observableArrayList((Zeichnung zeichnung) -> new Observable[] {zeichnung.drawing_idProperty()});
	SortedList<Zeichnung> sortedDrawings;
	Höhle höhle = null;
	Preferences prefs;

	@FXML
	private VBox drawingView;
	
	@FXML
	private ListView<Zeichnung> drawing;       	// Zeichnungenverzeichnis

	/**
	 * Der Konstruktor {@code DrawingController} lädt die {@code User Preferences Node}.
	 */
	public DrawingController() {
		prefs = Preferences.userNodeForPackage(BrataTor.class);
	}

	@FXML
	private void handleListHeader() {
		drawing.requestFocus();
	}

	/**
	 * Die Methode {@code initialize} initialisiert die ListView {@code drawing} mit den darin enthaltenen 
	 * Elementen der Klasse {@link Zeichnung}. Über einen Listener wird bei Selektion einer Zeichnung 
	 * die dazu gehörige Methode {@code setSelectedDrawing} aufgerufen.
	 */
	@FXML
	private void initialize() {

		drawing.setCellFactory(view -> new DrawingCell<Zeichnung>());		// Zellformatierung

		drawing.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		drawing.getSelectionModel().getSelectedIndices().addListener(new ListChangeListener<Integer>() { // Selections ListListener
			@Override
			public void onChanged(ListChangeListener.Change change) {
				if (!init)
					setSelectedDrawing();
			}		
		});

		// Klick auf eine selektierte Zelle bei Mehrfachselektion selektiert nur noch diese Zelle
		drawing.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {

			Node n = event.getPickResult().getIntersectedNode();
			// The picked node may be text or a graphic inside the cell, so the loop walks up the
			// parents to the enclosing ListCell. It ends with null if the click was outside any
			// cell.
			while( n != null && !( n instanceof ListCell) ) {
				n = n.getParent();
			}

			if( n instanceof ListCell) {
				final ListCell<?> cell = (ListCell<?>)n;
				final MultipleSelectionModel<?> selectionModel = cell.getListView().getSelectionModel();
				// This applies only when more than one row is selected and the clicked row is one
				// of them. Other clicks keep their normal selection behaviour.
				if( event.getButton() == MouseButton.PRIMARY && selectionModel.getSelectedItems().size() > 1 && selectionModel.isSelected(cell.getIndex())) {
					selectionModel.clearAndSelect(cell.getIndex()) ;
					event.consume();
				}
			}

		});
	}

	/**
	 * Die Methode {@code setMainApp} setzt die Hauptklasse {@link BrataTor} und beendet 
	 * die Initialisierungsphase.
	 * 
	 * @param mainApp Die Hauptklasse
	 */
	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
		this.init = false;
	}

	/**
	 * Die Methode {@code setItems} setzt die ListView {@code drawing} mit den darin enthaltenen 
	 * Elementen der Klasse {@link Zeichnung}.
	 * 
	 * @param list Liste der Zeichnungen
	 */
	public void setItems(ObservableList<Zeichnung> list) {
		// Replacing the items can change the selection, and those changes must not update the
		// drawings' selected flags.
		calcdrawing = false;
		drawing.setItems(list);
		calcdrawing = true;
	}

	/**
	 * Die Methode {@code setCalcDrawing} setzt das Flag für das Berechnen der Zeichnung.
	 * 
	 * @param calcdrawing Flag für das Berechnen der Zeichnung
	 */
	public void setCalcDrawing(boolean calcdrawing) {
		this.calcdrawing = calcdrawing;
	}

	/**
	 * Die Methode {@code requestFocus} gibt das Fokus an die ListView {@code drawing} weiter. 
	 */
	public void requestFocus() {
		drawing.requestFocus();
	}  

	/**
	 * Die Methode {@code isVisible} ermittelt, ob die View derzeit angezeigt wird oder nicht.
	 * 
	 * @return TRUE wenn die View angezeigt wird, ansonsten FALSE.
	 */
	public boolean isVisible() {
		return drawingView.isVisible();
	}

	/**
	 * Die Methode {@code isFocused} ermittelt, ob die ListView {@code drawing} fokussiert ist.
	 * 
	 * @return TRUE wenn die drawing-ListView fokussiert ist, ansonsten FALSE.
	 */
	public boolean isFocused() {
		return drawing.isFocused();
	}    

	/**
	 * Die Methode {@code getDrawings} ermittelt die darin enthaltenen Elemente der Klasse {@link Zeichnung}.
	 * 
	 * @return Drawings-Liste der Zeichnungen
	 */
	public ObservableList<Zeichnung> getDrawings() {
		return drawings;
	}

	/**
	 * Die Methode {@code getSortedDrawings} ermittelt die darin enthaltenen sortierten Elemente 
	 * der Klasse {@link Zeichnung}.
	 * 
	 * @return SortedDrawings-Liste der sortierten Zeichnungen
	 */
	public SortedList<Zeichnung> getSortedDrawings() {
		return sortedDrawings;
	}

	/**
	 * Die Methode {@code firstSelectedDrawing} scrollt zur ersten selektierten Zeichnung 
	 * in der ListView {@code drawing}. 
	 */
	public void firstSelectedDrawing() {
		// Requires at least one selected drawing; get(0) on an empty selection throws.
		drawing.scrollTo(drawing.getSelectionModel().getSelectedItems().get(0));
	}  

	/**
	 * Die Methode {@code getFirstSelectedDrawing} ermittelt die erste selektierte Zeichnung.
	 * 
	 * @return Drawing-Element, das an der ersten Stelle der Selektion steht
	 */
	public Zeichnung getFirstSelectedDrawing() {
		// Requires at least one selected drawing; get(0) on an empty selection throws.
		return drawing.getSelectionModel().getSelectedItems().get(0);
	}     

	/**
	 * Die Methode {@code setPlan2DController} stellt das {@link Plan2DController}-Objekt bereit
	 * 
	 * @param plan2DController Der {@link Plan2DController}
	 */
	public void setPlan2DController(Plan2DController plan2DController) {
		this.plan2DController = plan2DController;
	}

	/**
	 * Die Methode {@code setCaveListController} stellt das {@link CaveListController}-Objekt bereit.
	 * 
	 * @param cavelistController Der {@link CaveListController}
	 */
	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}

	/**
	 * Die Methode {@code setBrataTorController} stellt das {@link BrataTorController}-Objekt bereit.
	 * 
	 * @param bratatorController Der {@link BrataTorController}
	 */
	public void setBrataTorController(BrataTorController bratatorController) {
		this.bratatorController = bratatorController;
	}

	/**
	 * Die Methode {@code setRibbonController} stellt das Ribbon-Controller-Objekt bereit
	 * 
	 * @param ribbonController Der {@link RibbonController}
	 */
	public void setRibbonController(RibbonController ribbonController) {
		this.ribbonController = ribbonController;
	}

	/**
	 * Die Methode {@code getSelectedDrawings} ermittelt die selektierten Zeichnungen.
	 * 
	 * @return list Der selektierten Zeichnungen-Liste
	 */
	public ObservableList<Zeichnung> getSelectedDrawings() {
		return drawing.getSelectionModel().getSelectedItems();
	}

	/**
	 * Die Methode {@code loadDrawing} lädt die Zeichnungen der ersten übergebenen {@link Höhle} 
	 * anhand des aktuellen Display-Types auf die ListView {@code drawing}.
	 * 
	 * @param list Die {@link Höhle}-Liste
	 */
	public void loadDrawing(ObservableList<Höhle> list) {

		// All public operations here act only in plan, longitudinal section and profile views and
		// do nothing in other display types.
		if ( (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS) && (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT) && 
				(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) )
			return;

		// With no cave, only höhle is reset. The list view keeps its current items.
		if ( list.size() == 0 ) {
			höhle = null;
			return;
		}

		// wenn die Zeichnungen noch in der gemeinsamen Liste gespeichert sind - beim Laden auf die jeweilige Liste kopieren
		for (Zeichnung zeichnung : list.get(0).getDrawings()) {
			mainApp.getDataModel().setSaved(false);

			if (zeichnung.getDisplayType() == DisplayTypes.GRUNDRISS)
				list.get(0).getDrawing_plan().add(zeichnung);
			else if (zeichnung.getDisplayType() == DisplayTypes.LÄNGSSCHNITT)
				list.get(0).getDrawing_section().add(zeichnung);
			else if (zeichnung.getDisplayType() == DisplayTypes.PROFIL)
				list.get(0).getDrawing_profile().add(zeichnung);
		}

		// und Liste löschen
		list.get(0).getDrawings().clear();

		// Plan-Zeichnungen
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.GRUNDRISS)
			drawings = list.get(0).getDrawing_plan();

		else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT)
			drawings = list.get(0).getDrawing_section();
		
		else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL)
			drawings = list.get(0).getDrawing_profile();

		else
			return;

		// höhle is only set once a matching drawing list has been chosen.
		höhle = list.get(0);
		höhle.setZeichnung();
		// A null list leaves the previous items and sorted list in place.
		if (drawings == null)
			return;	

		// Zeichnungen sortieren
		sortedDrawings = new SortedList<>(drawings);
		// Nulls sort first, then drawing_id ascending. For example, ids 3, 1, 2 give 1, 2, 3.
		sortedDrawings.setComparator(new Comparator<Zeichnung>(){
			@Override
			public int compare(Zeichnung zeichnung1, Zeichnung zeichnung2) {
				if( zeichnung1 == null && zeichnung2 == null ) {
					return 0;
				} else if( zeichnung1 == null ) {
					return -1;
				} else if( zeichnung2 == null ) {
					return 1;
				} else {
					if (zeichnung1.getDrawing_id() < zeichnung2.getDrawing_id())         
						return -1; 
					else if (zeichnung1.getDrawing_id() > zeichnung2.getDrawing_id())         
						return 1; 
					else         
						return 0;
				}
			}   
		});  

		setItems(drawings);
		// Restores the view's selection from each drawing's stored selected flag.
		setSelections();
	}

	/**
	 * Die Methode {@code setSelectedDrawing} wird aufgerufen, wenn sich die Selektion in der 
	 * ListView {@code drawing} ändert. Der Eintrag der selektierten Zeichnungen wird in der Liste auf TRUE gesetzt.
	 */
	public void setSelectedDrawing() {

		if ( (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS) && (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT) && 
				(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) )
			return;

		if (drawing == null || drawing.getItems() == null || !calcdrawing)
			return;

		// wenn nur eine Zeichnung in der ListBox steht und diese nicht selektiert ist, wird sie hiermit selektiert
		if (drawing.getItems().size() == 1 && drawing.getSelectionModel().getSelectedItems().size() == 0)
			drawing.getSelectionModel().select(0);

		// Each drawing's selected flag mirrors the selection model after every change.
		for (Zeichnung zeichnung : drawing.getItems())
			zeichnung.setSelected(drawing.getSelectionModel().getSelectedItems().contains(zeichnung));
		mainApp.getDataModel().getRibbon().setLayoutZeichnung(true);
		mainApp.getDataModel().getRibbon().setLayoutTeilblätter(false);
		if (settab)
			ribbonController.setTab();
		mainApp.getDataModel().setSaved(false);
		cavelistController.drawCaves();
	}

	/**
	 * Die Methode {@code setSelections} setzt die Selektion der Zeichnungen in der ListView {@code drawing}.
	 */
	public void setSelections() {

		if ( (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS) && (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT) && 
				(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) )
			return;

		int i = 0;
		// Selecting a row fires the selection listener, so the flag stays false for the whole
		// loop. Otherwise the first select would run setSelectedDrawing, which would reset the
		// selected flag of every later drawing not yet selected, and those drawings would never be
		// selected here.
		calcdrawing = false;
		for (Zeichnung zeichnung : drawing.getItems()) {
			if (zeichnung.isSelected())
				drawing.getSelectionModel().select(i);
			i++;
		}
		calcdrawing = true;
	}

	/**
	 * Die Methode {@code saveSheetDrawings} übergibt die in der ListView {@code drawing} selektierten 
	 * Zeichnungen der Selektionsliste des {@link Sheet}.
	 * 
	 * @param sheet Das {@link Sheet}
	 */
	public void saveSheetDrawings(Sheet sheet) {

		if ( (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS) && (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT) && 
				(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) )
			return;

		if (drawing == null || drawing.getItems() == null) 
			return;

		// The sheet's list is rebuilt from the drawings' selected flags, not from the selection
		// model.
		sheet.getSelectDrawing().clear();
		for (Zeichnung zeichnung : drawing.getItems()) {
			if (zeichnung.isSelected())
				sheet.getSelectDrawing().add(new SelectDrawing(zeichnung));
		}   			
	}

	/**
	 * Die Methode {@code loadSheetDrawings} übernimmt die Selektion der Zeichnungen aus der 
	 * Selektionsliste des {@link Sheet} in die ListView {@code drawing}.
	 * 
	 * @param sheet Das {@link Sheet}
	 */
	public void loadSheetDrawings(Sheet sheet) {

		if ( (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS) && (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT) && 
				(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) )
			return;

		// An empty sheet selection leaves the current view selection untouched.
		if (sheet.getSelectDrawing().size() == 0 || drawing.getItems() == null)
			return;

		// Because calcdrawing is false, the listener's setSelectedDrawing returns early. The
		// selected flags are therefore set directly below.
		calcdrawing = false;
		// vorhandene Selektionen löschen
		for (Zeichnung zeichnung : drawing.getItems()) {
			zeichnung.setSelected(false);
		}
		drawing.getSelectionModel().clearSelection();

		for (SelectDrawing sdrawing: sheet.getSelectDrawing()) {
			// Sheet entries whose drawing is not in the current list are skipped.
			if (drawing.getItems().contains(sdrawing.getDrawing())) {
				drawing.getSelectionModel().select(sdrawing.getDrawing());			// löst setSelectedDrawing() aus
				sdrawing.getDrawing().setSelected(true);
			}
		}		

		if (drawing.getSelectionModel().getSelectedItems().size() > 0)
			drawing.scrollTo(drawing.getSelectionModel().getSelectedItems().get(0));

		calcdrawing = true;
	}

	/**
	 * Die Methode {@code loadSelections} scrollt zur ersten selektierten Zeichnung in der ListView 
	 * {@code drawing} oder selektiert die erste Zeichnung, wenn keine selektiert ist.
	 */
	public void loadSelections() {

		if ( (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS) && (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT) && 
				(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) )
			return;

		// The selection change made by clearAndSelect does not update flags or redraw.
		calcdrawing = false;
		if (drawing.getSelectionModel().getSelectedItems().size() > 0)
			drawing.scrollTo(drawing.getSelectionModel().getSelectedItems().get(0));
		else {
			drawing.getSelectionModel().clearAndSelect(0);
			drawing.scrollTo(0);
		}
		calcdrawing = true;
	}

	/**
	 * Die Methode {@code setVisible} blendet die View ein oder aus.
	 * 
	 * @param visible TRUE zum Anzeigen, FALSE zum Ausblenden
	 */
	public void setVisible(boolean visible) {
		drawingView.setVisible(visible);
	}    

	/**
	 * Die Methode {@code addFirstDrawing} legt eine neue Zeichnung an und setzt deren Bezeichnung 
	 * anhand des aktuellen Display-Types.
	 * 
	 * @return die neue Zeichnung oder null
	 */
	public Zeichnung addFirstDrawing() {

		if ( (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS) && (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT) && 
				(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) )
			return null;

		mainApp.getDataModel().setSaved(false);

		// The new drawing is derived from the current selection. If newDrawing returns null, no
		// name is set and null is returned.
		Zeichnung zeichnung = plan2DController.newDrawing(drawing.getSelectionModel().getSelectedItems());

		if (zeichnung != null) {
			if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.GRUNDRISS)
				zeichnung.setBezeichnung( Messages.getString("Plan2DController.Grundriss") );
			else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT)
				zeichnung.setBezeichnung( Messages.getString("Plan2DController.Längsschnitt") );
			else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL)
				zeichnung.setBezeichnung( Messages.getString("Plan2DController.Profil") );
		}
		return zeichnung;
	}

	/**
	 * Die Methode {@code handleDrawing_New} legt eine neue Zeichnung an, selektiert diese 
	 * und öffnet sie in der ListView {@code drawing} zur Bearbeitung.
	 */
	@FXML
	public void handleDrawing_New() {

		if ( (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS) && (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT) && 
				(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) )
			return;

		mainApp.getDataModel().setSaved(false);

		Zeichnung zeichnung = plan2DController.newDrawing(drawing.getSelectionModel().getSelectedItems());

		if (höhle != null)
			höhle.setZeichnung();

		if (zeichnung != null) {
			// The selection of the new drawing must not switch the ribbon tab.
			settab = false;	

			drawing.getSelectionModel().clearSelection();
			drawing.getSelectionModel().select(zeichnung);

			// The view scrolls only when the new drawing was appended at the end.
			if (zeichnung == drawing.getItems().getLast())
				drawing.scrollTo(zeichnung);

			settab = true;

			// Editing is deferred to a later pulse so it starts after the new selection and scroll
			// have been processed. It edits the first selected index, which is the new drawing. The
			// layout gives a first row its cell in the scene, so its field takes the focus.
			Platform.runLater(() -> {
				drawing.layout();
				drawing.edit(drawing.getSelectionModel().getSelectedIndices().get(0));
			});

		}
	}

	/**
	 * Die Methode {@code handleDrawing_Delete} löscht nach Bestätigung durch den Benutzer 
	 * die selektierten Zeichnungen.
	 */
	@FXML
	public void handleDrawing_Delete() {

		if ( (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.GRUNDRISS) && (mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.LÄNGSSCHNITT) && 
				(mainApp.getDataModel().getRibbon().getDisplayType() != DisplayTypes.PROFIL) )
			return;

		if (drawing.getSelectionModel().getSelectedItems().size() == 0)
			return;

		AlertDialog dialog = new AlertDialog(Alert.AlertType.CONFIRMATION);
		dialog.setTitle(Messages.getString("DrawingController.Löschen"));
		dialog.setContentText(Messages.getString("DrawingController.ZeichnungLöschen") );
		ButtonType Ja = new ButtonType(Messages.getString("DrawingController.Ja"), ButtonBar.ButtonData.YES);
		ButtonType Nein = new ButtonType(Messages.getString("DrawingController.Nein"), ButtonBar.ButtonData.NO);
		dialog.getButtonTypes().setAll(Ja, Nein);
		dialog.create();

		// Messagebox
		Optional<ButtonType> result = dialog.showAndWait();

		if (result.get() == Ja) {

			mainApp.getDataModel().setSaved(false);
			// The first selected drawing's position is recorded before deletion so that a
			// neighbour can be selected afterwards.
			int position = drawing.getItems().indexOf(drawing.getSelectionModel().getSelectedItems().get(0));

			// The selected-items list is a live view of the selection model, so it is copied
			// before clearSelection empties it.
			ObservableList<Zeichnung> list = FXCollections.observableArrayList(drawing.getSelectionModel().getSelectedItems());
			drawing.getSelectionModel().clearSelection();
			plan2DController.deleteDrawing(list);

			if (drawing.getItems().size() > 0) {
				// Clamps the old position to the shortened list. For example, with five drawings
				// and the ones at 3 and 4 deleted, position is 3 and three remain, so index 2 is
				// selected.
				int i = Math.min(position, drawing.getItems().size() - 1);
				drawing.getSelectionModel().select(i);
				// The view scrolls to the new selection only when ten or more drawings were
				// removed.
				if (list.size() >= 10)
					drawing.scrollTo(i);
			}

			if (höhle != null)
				höhle.setZeichnung();
		}
	}

	@FXML
	private void handleDrawing_Export() {
		ribbonController.handleDrawing_Export();
	}

	@FXML
	private void handleDrawing_Import() {
		ribbonController.handleDrawing_Import();
	}

	/**
	 * Die Methode {@code exportDrawing} exportiert die ausgewählten Zeichnungen in das übergebene XML-File.
	 * 
	 * @param file Die Zieldatei
	 */
	public void exportDrawing(File file) {
		// Nothing is written when no drawing is selected or no file was chosen.
		if (drawing.getSelectionModel().getSelectedItems().size() == 0 || file == null)
			return;

		// The selection is copied into a separate list before being handed to the wrapper.
		ObservableList<Zeichnung> list = FXCollections.observableArrayList(drawing.getSelectionModel().getSelectedItems());

		try {
			// Export
			JAXBContext context = JAXBContext.newInstance(ZeichnungWrapper.class);
			Marshaller m = context.createMarshaller();
			// Indented XML output.
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			ZeichnungWrapper wrapper = new ZeichnungWrapper();
			wrapper.setDrawings(list);

			m.marshal(wrapper, file);
		} catch( Exception e ) { 
			// Any failure is printed and shown with the target file's name. The file may already
			// have been partly written.
			System.out.println(e.toString()); 
			AlertDialog dialog = new AlertDialog(Alert.AlertType.ERROR);
			dialog.setTitle(Messages.getString("DrawingController.Export"));
			dialog.setContentText(String.format(Messages.getString("DrawingController.DateiExport"), file.getName()) );
			dialog.create();
			dialog.showAndWait();
		}	    
	}

	/**
	 * Die Methode {@code importDrawing} importiert Zeichnungen aus dem übergebenen XML-File und fügt sie 
	 * in die Liste der Zeichnungen ein, sofern der Display-Type ({@link DisplayTypes}) übereinstimmt. 
	 * In der View werden die importierten Zeichnungen selektiert.
	 * 
	 * @param file Die Quelldatei
	 */
	public void importDrawing(File file) {

		if (file == null)
			return;

		ObservableList<Zeichnung> list = FXCollections.observableArrayList();

		try {
			// Import
			JAXBContext context = JAXBContext.newInstance(ZeichnungWrapper.class);
			Unmarshaller um = context.createUnmarshaller();
			// XML ohne DTD und externe Entities einlesen
			XMLInputFactory xif = XMLInputFactory.newFactory();
			// Reading XML without DTD processing or external entities keeps the file from pulling
			// in other resources.
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			try (FileInputStream fis = new FileInputStream(file)) {
				XMLStreamReader xsr = xif.createXMLStreamReader(new StreamSource(fis, file.toURI().toString()));
				try {
					list = ((ZeichnungWrapper)um.unmarshal(xsr)).getDrawings();
				} finally {
					xsr.close();
				}
			}

			// Insertion index for the imported drawings. If the first selected drawing is at 2,
			// they go in from 3 onward. If it is at 0 or nothing is selected, they go in at 0,
			// before the existing ones.
			int i = 0;
			if (drawing.getSelectionModel().getSelectedItems().size() > 0 && drawings.size() > 0) {
				i = drawing.getItems().indexOf(drawing.getSelectionModel().getSelectedItems().get(0));
				if (i > 0)
					i++;
			}
			// Clearing here leaves only the imported drawings selected afterwards.
			drawing.getSelectionModel().clearSelection();

			for (Zeichnung zeichnung: list) {
				// Import nur zulassen, wenn der Typ den Import zuläßt
				if (zeichnung.getDisplayType() == mainApp.getDataModel().getRibbon().getDisplayType()) {
					drawings.add(i++, zeichnung);		
					drawing.getSelectionModel().select(zeichnung);			
				}
				else {
					AlertDialog dialog = new AlertDialog(Alert.AlertType.ERROR);
					dialog.setTitle(Messages.getString("DrawingController.Import"));
					dialog.setContentText(Messages.getString("DrawingController.DisplayType") );
					dialog.create();
					dialog.showAndWait();
					return;
				}
			}

		} catch( Exception e ) { 
			// Drawings inserted before the failure stay in the list.
			System.out.println(e.toString()); 
			AlertDialog dialog = new AlertDialog(Alert.AlertType.ERROR);
			dialog.setTitle(Messages.getString("DrawingController.Import"));
			dialog.setContentText(String.format(Messages.getString("DrawingController.DateiImport"), file.getName()) );
			dialog.create();
			dialog.showAndWait();
			return;
		}
	}
}
