/*
 * Runs the editable table of survey lines for the caves picked in the cave list. It binds every
 * column to a Linie property through a typed editing cell, filters rows and columns by the ribbon
 * settings, and turns insert, paste, cut, delete, drag-and-drop, status toggles and bulk fills
 * into changes on the shared data model. Structural changes follow one pattern: choose per cave
 * between a delta and a full before/after snapshot, change the model through updateCaveData,
 * renumber ids, push a command onto the model's undo manager, then reselect the new rows.
 * setMainApp and the three controller setters must be called before any handler runs.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.ColumnTypes;
import de.bratator.enums.DataTableFilters;
import de.bratator.enums.ErrorTypes;
import de.bratator.enums.FillColumns;
import de.bratator.enums.LinkTypes;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.QuerschnittTypes;
import de.bratator.enums.Vertik;
import de.bratator.enums.Winkel;
import de.bratator.model.DatumFormat;
import de.bratator.model.Gerät;
import de.bratator.model.Höhle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Linie;
import de.bratator.model.LinieClipboardWrapper;
import de.bratator.undo.EditCommand;
import de.bratator.undo.MultiStructuralCommand;
import de.bratator.undo.StructuralCommand;
import de.bratator.undo.UndoableCommand;
import de.bratator.view.AlertDialog;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class CaveDataTableController {
    /**
     * Receives the status-bar text that reports how many rows are selected.
     */
    private BrataTorController bratatorController;
    private CaveListController cavelistController;
    private RibbonController ribbonController;
    /**
     * Taken from the data model in setMainApp, so this is the model's own list and not a private
     * copy; copy and cut fill it with clones of the selected rows, never with the live rows.
     */
    private ObservableList<Linie> clipboardLines;
    private BrataTor mainApp;
    /**
     * Wraps the model's filtered cave data; its predicate starts as reject-all and is replaced by
     * the row filter in setSelectedLines.
     */
    private FilteredList<Linie> filteredLinieData;
    /**
     * While false, the selection listener stops writing the selected-row count, so the many
     * programmatic selection steps during refiltering and searching don't each update the status
     * bar.
     */
    private boolean calcData;

    /**
     * Read here only for the darkMode flag, which picks the highlight colours shown while a row
     * drag hovers over a drop target.
     */
    Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

    @FXML
    private VBox caveDataTableView;
    @FXML
    private TableView<Linie> dataTable;
    @FXML
    private TableColumn<Linie, String> hoehleColumn;
    @FXML
    private TableColumn<Linie, Number> idColumn;
    @FXML
    private TableColumn<Linie, Number> refGangColumn;
    @FXML
    private TableColumn<Linie, String> refPunktColumn;
    @FXML
    private TableColumn<Linie, Number> gangColumn;
    @FXML
    private TableColumn<Linie, String> punktColumn;
    @FXML
    private TableColumn<Linie, Number> startColumn;
    @FXML
    private TableColumn<Linie, Number> endeColumn;
    @FXML
    private TableColumn<Linie, Number> tiefeColumn;
    @FXML
    private TableColumn<Linie, Number> laengeColumn;
    @FXML
    private TableColumn<Linie, Number> azimutColumn;
    @FXML
    private TableColumn<Linie, Number> neigungColumn;
    @FXML
    private TableColumn<Linie, Number> querschnittColumn;
    @FXML
    private TableColumn<Linie, Number> linksColumn;
    @FXML
    private TableColumn<Linie, Number> rechtsColumn;
    @FXML
    private TableColumn<Linie, Number> obenColumn;
    @FXML
    private TableColumn<Linie, Number> untenColumn;
    @FXML
    private TableColumn<Linie, Number> gerätColumn;
    @FXML
    private TableColumn<Linie, Number> richtungColumn;
    @FXML
    private TableColumn<Linie, Number> gewichtColumn;
    @FXML
    private TableColumn<Linie, Number> ringColumn;
    @FXML
    private TableColumn<Linie, Number> farbeColumn;
    @FXML
    private TableColumn<Linie, Number> ebeneColumn;
    @FXML
    private TableColumn<Linie, LocalDate> datumColumn;
    @FXML
    private TableColumn<Linie, Number> vermesserColumn;
    @FXML
    private TableColumn<Linie, String> bezeichnungColumn;
    @FXML
    private TableColumn<Linie, String> infoColumn;
    @FXML
    private TableColumn<Linie, String> materialColumn;
    @FXML
    private TableColumn<Linie, String> maßnahmenColumn;
    @FXML
    private TableColumn<Linie, String> bemerkungColumn;
    @FXML
    private TableColumn<Linie, String> refHöhleColumn;
    @FXML
    private TableColumn<Linie, Number> refxColumn;
    @FXML
    private TableColumn<Linie, Number> refyColumn;
    @FXML
    private TableColumn<Linie, Number> refzColumn;
    @FXML
    private TableColumn<Linie, Number> xColumn;
    @FXML
    private TableColumn<Linie, Number> yColumn;
    @FXML
    private TableColumn<Linie, Number> zColumn;

    /**
     * Writes the selected-row count to the status bar, or clears it when nothing is selected, and
     * pulls keyboard focus into the table so shortcuts act on it.
     */
    @FXML
    private void handleMousePressed() {
        int n = dataTable.getSelectionModel().getSelectedItems().size();
        bratatorController.setStatus(n > 0 ? Messages.getString("CaveDataTableController.AusgewählteDatensätze") + ": " + n : "");
        dataTable.requestFocus();
    }

    /**
     * Called once by the FXML loader after injection and before setMainApp, so it may only wire up
     * columns, rows and listeners; nothing here touches the data model directly.
     */
    @FXML
    private void initialize() {

        // Each cell shows a live property of its Linie, so an edit in a cell writes straight into
        // the model line and changes made elsewhere appear without reloading the table.
        hoehleColumn.setCellValueFactory(cellData -> cellData.getValue().höhleProperty());
        idColumn.setCellValueFactory(cellData -> cellData.getValue().idProperty());
        refGangColumn.setCellValueFactory(cellData -> cellData.getValue().refGangProperty());
        refPunktColumn.setCellValueFactory(cellData -> cellData.getValue().refPunktProperty());
        gangColumn.setCellValueFactory(cellData -> cellData.getValue().gangProperty());
        punktColumn.setCellValueFactory(cellData -> cellData.getValue().punktProperty());
        startColumn.setCellValueFactory(cellData -> cellData.getValue().startProperty());
        endeColumn.setCellValueFactory(cellData -> cellData.getValue().endeProperty());
        tiefeColumn.setCellValueFactory(cellData -> cellData.getValue().tiefeProperty());
        laengeColumn.setCellValueFactory(cellData -> cellData.getValue().längeProperty());
        azimutColumn.setCellValueFactory(cellData -> cellData.getValue().azimutProperty());
        neigungColumn.setCellValueFactory(cellData -> cellData.getValue().neigungProperty());
        querschnittColumn.setCellValueFactory(cellData -> cellData.getValue().querschnittProperty());
        linksColumn.setCellValueFactory(cellData -> cellData.getValue().linksProperty());
        rechtsColumn.setCellValueFactory(cellData -> cellData.getValue().rechtsProperty());
        obenColumn.setCellValueFactory(cellData -> cellData.getValue().obenProperty());
        untenColumn.setCellValueFactory(cellData -> cellData.getValue().untenProperty());
        gerätColumn.setCellValueFactory(cellData -> cellData.getValue().gerätProperty());
        richtungColumn.setCellValueFactory(cellData -> cellData.getValue().richtungProperty());
        gewichtColumn.setCellValueFactory(cellData -> cellData.getValue().gewichtProperty());
        ringColumn.setCellValueFactory(cellData -> cellData.getValue().ringProperty());
        farbeColumn.setCellValueFactory(cellData -> cellData.getValue().farbeProperty());
        ebeneColumn.setCellValueFactory(cellData -> cellData.getValue().ebeneProperty());
        datumColumn.setCellValueFactory(cellData -> cellData.getValue().datumProperty());
        vermesserColumn.setCellValueFactory(cellData -> cellData.getValue().vermesserProperty());
        bezeichnungColumn.setCellValueFactory(cellData -> cellData.getValue().bezeichnungProperty());
        infoColumn.setCellValueFactory(cellData -> cellData.getValue().infoProperty());
        materialColumn.setCellValueFactory(cellData -> cellData.getValue().materialProperty());
        maßnahmenColumn.setCellValueFactory(cellData -> cellData.getValue().maßnahmenProperty());
        bemerkungColumn.setCellValueFactory(cellData -> cellData.getValue().bemerkungProperty());
        refHöhleColumn.setCellValueFactory(cellData -> cellData.getValue().refHöhleProperty());
        refxColumn.setCellValueFactory(cellData -> cellData.getValue().refxProperty());
        refyColumn.setCellValueFactory(cellData -> cellData.getValue().refyProperty());
        refzColumn.setCellValueFactory(cellData -> cellData.getValue().refzProperty());
        xColumn.setCellValueFactory(cellData -> cellData.getValue().xProperty());
        yColumn.setCellValueFactory(cellData -> cellData.getValue().yProperty());
        zColumn.setCellValueFactory(cellData -> cellData.getValue().zProperty());

        // These lambdas read mainApp and cavelistController each time the table creates a cell,
        // not while initialize runs; the combo lists for device, layer, surveyor and reference
        // cave come from the data model, so setMainApp has to run before the table builds its
        // cells. The ColumnTypes value chooses the editor and number format of each column.
        hoehleColumn.setCellFactory((TableColumn<Linie, String> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING));
        idColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.NATURAL));
        refGangColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.NATURAL, ErrorTypes.REFERENZ));
        refPunktColumn.setCellFactory((TableColumn<Linie, String> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING, ErrorTypes.REFERENZ));
        gangColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.NATURAL, ErrorTypes.REFERENZ));
        punktColumn.setCellFactory((TableColumn<Linie, String> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING, ErrorTypes.REFERENZ));
        startColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBER));
        endeColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBER));
        tiefeColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2, ErrorTypes.TIEFE));
        laengeColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2, ErrorTypes.LÄNGE));
        azimutColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.DECIMAL2));
        neigungColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.DECIMAL2));
        // The raw ObservableList casts let one EditingCell constructor take choice lists of
        // different element types: the cross-section enum values here, model lists for the later
        // combo columns.
        querschnittColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBERBOX, (ObservableList) FXCollections.observableArrayList(QuerschnittTypes.values())));
        linksColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
        rechtsColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
        obenColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
        untenColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
        gerätColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBERBOX, (ObservableList) mainApp.getDataModel().getGeräte(), ErrorTypes.GERÄT));
        richtungColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.DECIMAL2));
        gewichtColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.DECIMAL2));
        ringColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBER, ErrorTypes.RING));
        farbeColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBER));
        ebeneColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBERBOX, (ObservableList) mainApp.getDataModel().getEbenen(), ErrorTypes.EBENE));
        datumColumn.setCellFactory((TableColumn<Linie, LocalDate> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.DATE));
        vermesserColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.NUMBERBOX, (ObservableList) mainApp.getDataModel().getVermesser(), ErrorTypes.VERMESSER));
        bezeichnungColumn.setCellFactory((TableColumn<Linie, String> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING));
        infoColumn.setCellFactory((TableColumn<Linie, String> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING));
        materialColumn.setCellFactory((TableColumn<Linie, String> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING));
        maßnahmenColumn.setCellFactory((TableColumn<Linie, String> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING));
        bemerkungColumn.setCellFactory((TableColumn<Linie, String> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRING));
        refHöhleColumn.setCellFactory((TableColumn<Linie, String> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.STRINGBOX, (ObservableList) mainApp.getDataModel().getHöhlenNummern(), ErrorTypes.HÖHLE));
        refxColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
        refyColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
        refzColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
        xColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
        yColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));
        zColumn.setCellFactory((TableColumn<Linie, Number> column) ->
                new EditingCell<>(mainApp, cavelistController, ColumnTypes.FIX2));

        // Every row carries its own drag handlers; dragging any row moves or copies the whole
        // current selection, which is read again when the drop happens.
        dataTable.setRowFactory(tv -> {
            TableRow<Linie> row = new TableRow<>();
            row.setOnDragDetected(event -> {
                Dragboard db = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
                ClipboardContent content = new ClipboardContent();
                // The fixed string only marks the drag as a row drag from this table; the lines
                // themselves are taken from the selection at drop time, not from the dragboard.
                content.putString("Data");
                db.setContent(content);
                event.consume();
            });
            row.setOnDragOver(event -> {
                Dragboard db = event.getDragboard();
                // A drop is accepted only on a filled row that is not itself selected, so a block
                // of rows can never be dropped onto one of its own rows.
                if (db.hasString() && db.getString().equals("Data") && (!row.isEmpty() && ! row.isSelected())) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
                event.consume();
            });
            row.setOnDragEntered(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasString() && db.getString().equals("Data") && (! row.isEmpty() && ! row.isSelected())) {
                    // The highlight gradient depends on the stored darkMode preference; the
                    // drag-exit handler below resets the style to empty again.
                    if (prefs.getBoolean("darkMode", false)) {
                        row.setStyle("-fx-background-color: linear-gradient(#a318ff 0%, #7300bf 100%);");
                    } else {
                        row.setStyle("-fx-background-color: linear-gradient(#e2b8fd 0%, #d191fb 100%);");
                    }
                }
            });
            row.setOnDragExited(event -> {
                row.setStyle("");
            });
            row.setOnDragDropped(event -> {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasString()) {
                    // With no selection nothing changes, yet the drop is still reported as
                    // completed because the dragboard held a string.
                    if (dataTable.getSelectionModel().getSelectedItems().size() >= 1) {
                        ribbonController.handleButton_DataTable_Row_Alle();
                        ObservableList<Linie> newLines = FXCollections.observableArrayList();
                        // Copied into a new list because the selection is cleared further down
                        // while these lines are still needed for removal, cloning and undo.
                        ObservableList<Linie> linesToMove = FXCollections.observableArrayList(dataTable.getSelectionModel().getSelectedItems());
                        // Both indices are read before any data changes: a drop index above the
                        // drag index means the drag went downward, and the block is then inserted
                        // after the target row instead of at its id.
                        int dragIndex = dataTable.getItems().indexOf(linesToMove.get(0));
                        int dropIndex = dataTable.getItems().indexOf(row.getItem());
                        Höhle _ddTargetHöhle = row.getItem().getCave();
                        // Groups the dragged lines by cave name in first-seen order and adds the
                        // target cave; one undo command is built per entry, and the ids per cave
                        // are kept for undo.
                        Map<String, Höhle> _ddCaves = new LinkedHashMap<>();
                        Map<String, List<Long>> _ddUndoIdsMap = new LinkedHashMap<>();
                        for (Linie l : linesToMove) {
                            _ddCaves.putIfAbsent(l.getHöhle(), l.getCave());
                            _ddUndoIdsMap.computeIfAbsent(l.getHöhle(), k -> new ArrayList<>()).add(l.getId());
                        }
                        _ddCaves.putIfAbsent(_ddTargetHöhle.getHöhle(), _ddTargetHöhle);
                        boolean _ddDelta = true;
                        // Delta recording is used only if every involved cave is contiguous; one
                        // non-contiguous cave switches all of them to full snapshots.
                        for (String _ddName : _ddCaves.keySet()) if (!mainApp.getDataModel().isCaveContiguous(_ddName)) { _ddDelta = false; break; }
                        Map<String, List<Linie>> _ddDeletedMap = new LinkedHashMap<>();
                        for (Linie l : linesToMove) _ddDeletedMap.computeIfAbsent(l.getHöhle(), k -> new ArrayList<>()).add(l);
                        Map<String, List<Linie>> _ddBeforeMap = new LinkedHashMap<>();
                        Map<String, Long> _ddSizeBeforeMap = new LinkedHashMap<>();
                        for (Map.Entry<String, Höhle> _ddE : _ddCaves.entrySet()) {
                            // Full cave snapshots are taken only in snapshot mode and before any
                            // line moves; the sizes before the change are always recorded because
                            // both command kinds need them.
                            if (!_ddDelta) _ddBeforeMap.put(_ddE.getKey(), mainApp.getDataModel().snapshotCave(_ddE.getKey()));
                            _ddSizeBeforeMap.put(_ddE.getKey(), _ddE.getValue().getSize());
                        }
                        dataTable.getSelectionModel().clearSelection();
                        mainApp.getDataModel().setSaved(false);
                        mainApp.getDataModel().setExcel(false);
                        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
                        // For a move the dragged lines are removed first and their caves
                        // renumbered, so the target id read below already reflects the closed gap.
                        // Example: ids 0..9, moving 2 and 3 onto the row with id 7; after
                        // renumbering that row has id 5, the insertion id becomes 6, and the moved
                        // lines end up right after it.
                        if (event.getTransferMode() == TransferMode.MOVE) {
                            mainApp.getDataModel().updateCaveData(linesToMove, Collections.emptyList(), () -> {}, Collections.emptyList());
                            Set<Höhle> _ddSourceCaves = new LinkedHashSet<>();
                            for (Linie l : linesToMove) _ddSourceCaves.add(l.getCave());
                            renumberCaves(_ddSourceCaves);
                        }
                        Höhle höhle = row.getItem().getCave();
                        mainApp.getDataModel().setFilteredCalcCaveData(höhle);
                        long id = row.getItem().getId();
                        // Example for a copy, where nothing is removed: ids 0..9, dragging ids 2
                        // and 3 down onto the row with id 7 gives id 8; old ids 8 and 9 become 10
                        // and 11 and the copies take 8 and 9. Dragging upward keeps the target's
                        // own id, so the copies go in before it.
                        if (dropIndex > dragIndex) {
                            id += 1;
                        }
                        int count = linesToMove.size();
                        List<Linie> linesToUpdate = new ArrayList<>();
                        // Every line of the target cave at or after the insertion id is collected
                        // here and shifted by the inserted count inside the update callback, which
                        // opens a gap of exactly that many ids for the clones.
                        for (Linie linie : mainApp.getDataModel().getFilteredCalcData()) {
                            if (linie.getId() >= id) {
                                linesToUpdate.add(linie);
                            }
                        }
                        int i = 0;
                        for (Linie linie : linesToMove) {
                            // Clones are attached to the target cave and numbered consecutively
                            // from the insertion id, so a drop into another cave copies the line
                            // data but takes over that cave's object, id and name.
                            Linie pasteLine = linie.clone();
                            pasteLine.setCave(höhle);
                            pasteLine.setCave_id(höhle.getCave_id());
                            pasteLine.setHöhle(höhle.getHöhle());
                            pasteLine.setId(id + i);
                            ++i;
                            newLines.add(pasteLine);
                        }
                        int _ddCount = count;
                        mainApp.getDataModel().updateCaveData(Collections.emptyList(), linesToUpdate, () -> {
                            for (Linie linie1 : linesToUpdate) {
                                linie1.setId(linie1.getId() + _ddCount);
                            }
                        }, newLines);
                        // The target size grows by the inserted count; for a move, the source
                        // caves already had their sizes reset by renumberCaves.
                        höhle.setSize(höhle.getSize() + count);
                        List<Long> _ddRedoIds = newLines.stream()
                                .map(Linie::getId).collect(Collectors.toList());
                        boolean _ddMove = (event.getTransferMode() == TransferMode.MOVE);
                        List<StructuralCommand> _ddCmds = new ArrayList<>();
                        int _ddLines = 0;
                        for (Map.Entry<String, Höhle> _ddE : _ddCaves.entrySet()) {
                            String _ddName = _ddE.getKey();
                            Höhle _ddH = _ddE.getValue();
                            List<Long> _ddUndoIds = _ddUndoIdsMap.get(_ddName);
                            // Only the target cave's command receives the new ids for redo; caves
                            // that were only a source get null.
                            List<Long> _ddRedo = _ddName.equals(_ddTargetHöhle.getHöhle()) ? _ddRedoIds : null;
                            StructuralCommand _ddCmd;
                            if (_ddDelta) {
                                // In delta mode a cave lists removed lines only for a move, and
                                // only the target cave lists inserted lines, handed over as a copy
                                // of newLines.
                                List<Linie> _ddDel = _ddMove && _ddDeletedMap.containsKey(_ddName) ? _ddDeletedMap.get(_ddName) : Collections.emptyList();
                                List<Linie> _ddIns = _ddName.equals(_ddTargetHöhle.getHöhle()) ? new ArrayList<>(newLines) : Collections.emptyList();
                                _ddCmd = StructuralCommand.delta(_ddH, _ddDel, _ddIns, _ddSizeBeforeMap.get(_ddName), _ddH.getSize(), _ddUndoIds, _ddRedo);
                            } else {
                                _ddCmd = new StructuralCommand(_ddH, _ddBeforeMap.get(_ddName), mainApp.getDataModel().snapshotCave(_ddName), _ddSizeBeforeMap.get(_ddName), _ddH.getSize(), _ddUndoIds, _ddRedo);
                            }
                            // The stored line counts of all per-cave commands are added up and
                            // passed to push together with the combined command.
                            _ddLines += _ddCmd.getStoredLineCount();
                            _ddCmds.add(_ddCmd);
                        }
                        mainApp.getDataModel().getUndoManager().push(new MultiStructuralCommand(_ddCmds), _ddLines);
                        // The clones are looked up in the filtered table items; if the current row
                        // filter hides them, indexOf gives -1 and the selection stays cleared.
                        int _ddFirstIndex = newLines.isEmpty() ? -1 : dataTable.getItems().indexOf(newLines.get(0));
                        if (_ddFirstIndex >= 0) {
                            dataTable.getSelectionModel().clearAndSelect(_ddFirstIndex);
                            if (newLines.size() > 1) {
                                dataTable.getSelectionModel().selectRange(_ddFirstIndex, dataTable.getItems().indexOf(newLines.get(newLines.size() - 1)) + 1);
                            }
                        }
                        dataTable.refresh();
                    }
                    success = true;
                }
                event.setDropCompleted(success);
                event.consume();
            });
            return row;
        });
        // Multiple selection is what makes block moves, copies, bulk fills and the multi-row
        // inserts elsewhere in this controller possible.
        dataTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Set before the listener is attached, so selection changes update the status bar from the
        // start.
        calcData = true;
        dataTable.getSelectionModel().getSelectedIndices().addListener(new ListChangeListener<Integer>() {
            @Override
            public void onChanged(Change change) {
                // Skipped while calcData is false, so refilters and searches that change the
                // selection many times don't rewrite the status text on every step.
                if (calcData) {
                    int n = dataTable.getSelectionModel().getSelectedItems().size();
                    bratatorController.setStatus(n > 0 ? Messages.getString("CaveDataTableController.AusgewählteDatensätze") + ": " + n : "");
                }
            }
        });

        // Refreshes the count whenever the table gains focus, since another view may have changed
        // the status text; losing focus leaves it as it is.
        dataTable.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    int n = dataTable.getSelectionModel().getSelectedItems().size();
                    bratatorController.setStatus(n > 0 ? Messages.getString("CaveDataTableController.AusgewählteDatensätze") + ": " + n : "");
                }
            }
        });
        Image img = new Image("/de/bratator/images/BrataTor.png");
        dataTable.setPlaceholder(new ImageView(img));

        // The logo placeholder stays for three seconds after start-up and is then swapped for an
        // empty label, so an empty table shows nothing from then on.
        PauseTransition hideLogo = new PauseTransition(Duration.seconds(3));
        hideLogo.setOnFinished(e -> dataTable.setPlaceholder(new Label("")));
        hideLogo.play();

    }

    /**
     * Must run after initialize and before any handler. The reject-all predicate keeps the table
     * empty until setSelectedLines installs the row filter, and clipboardLines is bound to the
     * model's list here.
     */
    public void setMainApp(BrataTor mainApp) {
        this.mainApp = mainApp;
        filteredLinieData = new FilteredList<>(mainApp.getDataModel().getFilteredCaveData(), p -> false);
        dataTable.setItems(filteredLinieData);
        clipboardLines = mainApp.getDataModel().getClipboardLines();
    }

    public void setCalcData(boolean calcData) {
        this.calcData = calcData;
    }

    /**
     * Marks each visible line with whether it is selected, so the choice survives a predicate
     * change that rebuilds the table indices; lines hidden by the current filter keep whatever
     * flag they had before.
     */
    public void saveSelection() {
        Set<Linie> currentSelection = new HashSet<>(dataTable.getSelectionModel().getSelectedItems());
        for (Linie linie : filteredLinieData) {
            linie.setSelected(currentSelection.contains(linie));
        }
    }

    /**
     * Order matters: saveSelection must run before the model's filtered lists are rebuilt for the
     * given caves, then the predicate is set again and the selection is restored from the flags.
     * Setting a new predicate is what makes a changed ribbon row filter take effect.
     */
    public void setSelectedLines(ObservableList<Höhle> selectedcaves) {
        calcData = false;
        saveSelection();
        mainApp.getDataModel().setFilteredCaveData(selectedcaves);
        mainApp.getDataModel().setFilteredDrawData(selectedcaves);
        // The filter is read on each evaluation. ROW_ALLE keeps every line; ROW_FEHLER keeps only
        // lines with an error; a line with empty Punkt is kept only by ROW_HILFSLINIEN; a line
        // whose Gang and Punkt equal its RefGang and RefPunkt is kept by ROW_REFERENZEN and
        // ROW_MESSLINIEN; any other line only by ROW_MESSLINIEN.
        filteredLinieData.setPredicate(linie -> {
            DataTableFilters rowFilter = mainApp.getDataModel().getRibbon().getRowFilter();
            if (rowFilter == DataTableFilters.ROW_ALLE) {
                return true;
            } else if (rowFilter == DataTableFilters.ROW_FEHLER && linie.getError() != null) {
                return true;
            } else if (linie.getPunkt().isEmpty()) {
                if (rowFilter == DataTableFilters.ROW_HILFSLINIEN) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Example: RefGang 3, RefPunkt "A", Gang 3, Punkt "A" counts as a reference line
                // and appears under ROW_REFERENZEN; with Punkt "B" the same line appears only
                // under ROW_MESSLINIEN.
                if (linie.getGang() == linie.getRefGang() && linie.getPunkt().equals(linie.getRefPunkt())) {
                    if (rowFilter == DataTableFilters.ROW_REFERENZEN || rowFilter == DataTableFilters.ROW_MESSLINIEN) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return rowFilter == DataTableFilters.ROW_MESSLINIEN;
                }
            }
        });

        // If no visible line carries a selected flag, the first row is selected, focused and
        // scrolled to; an empty view leaves the selection untouched.
        if (filteredLinieData.size() > 0) {
            dataTable.getSelectionModel().clearSelection();

            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < filteredLinieData.size(); i++) {
                if (filteredLinieData.get(i).isSelected()) indices.add(i);
            }

            if (!indices.isEmpty()) {
                int first = indices.get(0);
                // selectIndices takes the first index separately and the remaining ones as
                // varargs, which is why the collected list is split this way.
                int[] rest = indices.stream().skip(1).mapToInt(Integer::intValue).toArray();
                dataTable.getSelectionModel().selectIndices(first, rest);
                if (!isIndexVisible(first)) {
                    dataTable.scrollTo(first);
                }
            } else {
                dataTable.getSelectionModel().clearAndSelect(0);
                dataTable.getSelectionModel().focus(0);
                dataTable.scrollTo(0);
            }
        }
        // Status updates resume only here, so the selection rebuilt above is not reported until
        // the next selection change or focus gain.
        calcData = true;
    }

    /**
     * Selects and shows the first row; does nothing when the table is empty.
     */
    public void selectedFirstLine() {
        if (dataTable.getItems().size() > 0) {
            dataTable.getSelectionModel().clearAndSelect(0);
            dataTable.scrollTo(0);
        }
    }

    /**
     * Rebuilds the table selection from the selected flags, falling back to the first row when no
     * visible line is flagged. Unlike setSelectedLines it leaves calcData alone, so these steps do
     * update the status bar.
     */
    public void restoreSelection() {
        dataTable.getSelectionModel().clearSelection();
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < filteredLinieData.size(); i++) {
            if (filteredLinieData.get(i).isSelected()) indices.add(i);
        }
        if (!indices.isEmpty()) {
            int first = indices.get(0);
            int[] rest = indices.stream().skip(1).mapToInt(Integer::intValue).toArray();
            dataTable.getSelectionModel().selectIndices(first, rest);
            if (!isIndexVisible(first)) {
                dataTable.scrollTo(first);
            }
        } else if (filteredLinieData.size() > 0) {
            dataTable.getSelectionModel().clearAndSelect(0);
            dataTable.scrollTo(0);
        }
    }

    /**
     * Selects exactly the given line with status updates suppressed and scrolls only if that row
     * lies outside the visible range; a null line does nothing.
     */
    public void searchLine(Linie linie) {
        if (linie != null) {
            calcData = false;
            int index = dataTable.getItems().indexOf(linie);
            dataTable.getSelectionModel().clearAndSelect(index);
            if (!isIndexVisible(index)) {
                dataTable.scrollTo(linie);
            }
            calcData = true;
        }
    }

    /**
     * Writes the cave's current getHöhle value into every line of that cave through the model's
     * update path instead of plain setters, after scrolling the table back to its first column.
     */
    public void updateLines(Höhle höhle) {
        dataTable.scrollToColumnIndex(0);
        mainApp.getDataModel().setFilteredCalcCaveData(höhle);
        ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getFilteredCalcData());
        mainApp.getDataModel().updateCaveData(Collections.emptyList(), linesToUpdate, () -> {
            for (Linie linie : linesToUpdate) {
                linie.setHöhle(höhle.getHöhle());
            }
        }, Collections.emptyList());
    }

    /**
     * Returns a line only when exactly one row is selected, that row is not the first row of the
     * table, and its status is not x in either case; otherwise null.
     */
    public Linie getFirstSelectedLine() {
        if (dataTable.getSelectionModel().getSelectedItems().size() == 1
                && dataTable.getSelectionModel().getSelectedItems().get(0) != dataTable.getItems().get(0)
                && !dataTable.getSelectionModel().getSelectedItems().get(0).getStatus().toLowerCase().equals("x")) {
            return dataTable.getSelectionModel().getSelectedItems().get(0);
        } else {
            return null;
        }
    }

    /**
     * Inserts new lines, either one default line into an empty selection's cave or as many lines
     * as are selected next to the selection, then records one undo step and selects the new block.
     */
    @FXML
    public void handleLine_New() {
        ObservableList<Linie> newLines = FXCollections.observableArrayList();

        // Without a selected cave one is created through the cave list, so there is always a
        // target cave for get(0) below.
        if (cavelistController.getSelectedCaves().size() == 0) {
            cavelistController.addFirstCave();
        }

        ribbonController.handleButton_DataTable_Row_Alle();

        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().setExcel(false);
        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
        Höhle höhle;
        long id;
        int count;
        // With no selected row, one line goes in at id 0 of the first selected cave: station and
        // reference both 0/"0", and direction, device, colour and layer set to 1.
        if (dataTable.getSelectionModel().getSelectedItems().size() == 0) {
            höhle = cavelistController.getSelectedCaves().get(0);
            mainApp.getDataModel().setFilteredCalcCaveData(höhle);
            id = 0;
            count = 1;
            Linie template = new Linie();
            template.setCave(höhle);
            template.setCave_id(höhle.getCave_id());
            template.setHöhle(höhle.getHöhle());
            template.setId(0);
            template.setRichtung(1.0);
            template.setGerät(1);
            template.setFarbe(1);
            template.setEbene(1);
            template.setRefGang(0);
            template.setGang(0);
            template.setRefPunkt("0");
            template.setPunkt("0");
            newLines = mainApp.getDataModel().newLines(template, id, count, false);
        } else {
            höhle = dataTable.getSelectionModel().getSelectedItems().get(0).getCave();
            mainApp.getDataModel().setFilteredCalcCaveData(höhle);
            id = dataTable.getSelectionModel().getSelectedItems().get(0).getId();
            count = dataTable.getSelectionModel().getSelectedItems().size();
            // Example with ids 0..10: selecting id 5 with two rows gives 5 + 2 ≤ 10, so id 6 and
            // the new lines come after it; selecting id 9 with two rows gives 11 > 10, so id 11
            // and they are appended; selecting id 0 keeps id 0, so they go in before it.
            long lastID = mainApp.getDataModel().getFilteredCalcData().get(mainApp.getDataModel().getFilteredCalcData().size() - 1).getId();
            if (id + count > lastID) {
                id = lastID + 1;
            } else if (id > 0) {
                id += 1;
            }
            // The last argument to newLines is true when the table's first row is selected in a
            // table of more than one row, or when several rows are selected.
            if ((dataTable.getSelectionModel().getSelectedItems().get(0).equals(dataTable.getItems().get(0)) && dataTable.getItems().size() > 1) || (count > 1)) {
                newLines = mainApp.getDataModel().newLines(dataTable.getSelectionModel().getSelectedItems().get(0), id, count, true);
            } else {
                newLines = mainApp.getDataModel().newLines(dataTable.getSelectionModel().getSelectedItems().get(0), id, count, false);
            }
        }
        // Delta or snapshot mode is decided, and the before snapshot taken, while the cave is
        // still unchanged; after updateCaveData the old state is no longer available.
        boolean _newDelta = mainApp.getDataModel().isCaveContiguous(höhle.getHöhle());
        List<Linie> _newBefore = _newDelta ? null : mainApp.getDataModel().snapshotCave(höhle.getHöhle());
        long _newSizeBefore = höhle.getSize();
        // All lines at or after the insertion id move down by the inserted count, which frees
        // exactly the ids that newLines was built with.
        List<Linie> linesToUpdate = new ArrayList<>();
        for (Linie linie : mainApp.getDataModel().getFilteredCalcData()) {
            if (linie.getId() >= id) {
                linesToUpdate.add(linie);
            }
        }
        int _newCount = count;
        mainApp.getDataModel().updateCaveData(Collections.emptyList(), linesToUpdate, () -> {
            for (Linie linie : linesToUpdate) {
                linie.setId(linie.getId() + _newCount);
            }
        }, newLines);
        // The size is kept in step by hand with the number of inserted lines.
        höhle.setSize(höhle.getSize() + count);
        List<Long> _newRedoIds = newLines.stream()
                .map(Linie::getId)
                .collect(Collectors.toList());
        // New lines carry no undo ids (null) because nothing existed there before; their ids are
        // kept so redo can find them again.
        StructuralCommand _newCmd = _newDelta
                ? StructuralCommand.delta(höhle, Collections.emptyList(), new ArrayList<>(newLines), _newSizeBefore, höhle.getSize(), null, _newRedoIds)
                : new StructuralCommand(höhle, _newBefore, mainApp.getDataModel().snapshotCave(höhle.getHöhle()), _newSizeBefore, höhle.getSize(), null, _newRedoIds);
        mainApp.getDataModel().getUndoManager().push(_newCmd, _newCmd.getStoredLineCount());
        // The new rows are selected as one block; the table scrolls to them only when they are the
        // last rows of the table.
        int _newFirstIndex = dataTable.getItems().indexOf(newLines.get(0));
        if (_newFirstIndex >= 0) {
            dataTable.getSelectionModel().clearAndSelect(_newFirstIndex);
            if (newLines.size() > 1) {
                dataTable.getSelectionModel().selectRange(_newFirstIndex, dataTable.getItems().indexOf(newLines.get(newLines.size() - 1)) + 1);
            }
        }
        // getLast compares by identity with the table's last item, so the scroll happens only when
        // the inserted block ends the table.
        if (newLines.getLast() == dataTable.getItems().getLast()) {
            dataTable.scrollTo(newLines.getLast());
        }
        dataTable.refresh();
    }

    // Renumbers the lines of each cave consecutively from 0, starting at the first gap
    private void renumberCaves(Collection<Höhle> caves) {
        for (Höhle höhle : caves) {
            mainApp.getDataModel().setFilteredCalcCaveData(höhle);
            List<Linie> linesToUpdate = new ArrayList<>();
            long id = 0;
            for (Linie linie : mainApp.getDataModel().getFilteredCalcData()) {
                // From the first line whose id differs from its position, that line and all later
                // ones are collected. Example: ids 0,1,3,4 collect the lines with ids 3 and 4;
                // with size 4, _startId is 2, so they become 2 and 3.
                if (!linesToUpdate.isEmpty() || linie.getId() != id) {
                    linesToUpdate.add(linie);
                }
                ++id;
            }
            long size = id;
            if (!linesToUpdate.isEmpty()) {
                long _startId = size - linesToUpdate.size();
                mainApp.getDataModel().updateCaveData(Collections.emptyList(), linesToUpdate, () -> {
                    long newId = _startId;
                    for (Linie linie : linesToUpdate) {
                        linie.setId(newId);
                        ++newId;
                    }
                }, Collections.emptyList());
            }
            // The size is set to the number of lines counted, also when no renumbering was needed.
            höhle.setSize(size);
        }
    }

    /**
     * Removes the selected lines after copying them to both clipboards, renumbers the affected
     * caves and pushes one combined undo step covering every cave involved.
     */
    @FXML
    public void handleLine_Cut() {
        if ((cavelistController.getSelectedCaves().size() == 0) || (dataTable.getSelectionModel().getSelectedItems().size() == 0)) {
            return;
        }
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().setExcel(false);
        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
        ribbonController.handleButton_DataTable_Row_Alle();
        // The clipboard is filled before anything is removed, because the selection and the lines
        // are gone afterwards.
        clipboardLines.clear();
        for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
            Linie cutLine = linie.clone();
            clipboardLines.add(cutLine);
        }
        writeToSystemClipboard();
        Map<String, Höhle> _cutCaveMap = new LinkedHashMap<>();
        for (Linie l : dataTable.getSelectionModel().getSelectedItems()) _cutCaveMap.putIfAbsent(l.getHöhle(), l.getCave());
        boolean _cutDelta = true;
        for (String _cName : _cutCaveMap.keySet()) if (!mainApp.getDataModel().isCaveContiguous(_cName)) { _cutDelta = false; break; }
        // Before snapshots, one per distinct cave, are taken only in snapshot mode and before the
        // removal.
        Map<String, List<Linie>> _cutBeforeMap = _cutDelta ? null : snapshotCavesBefore(dataTable.getSelectionModel().getSelectedItems());
        Map<String, Long> _cutSizeBeforeMap = new LinkedHashMap<>();
        for (Linie l : dataTable.getSelectionModel().getSelectedItems()) _cutSizeBeforeMap.putIfAbsent(l.getHöhle(), l.getCave().getSize());
        // The index of the first selected item is kept; after removal the row now at that place is
        // selected, clamped to the last row. Example: removing rows 8 and 9 of ten leaves eight
        // rows, so row 7 is selected.
        int nextFocus = dataTable.getItems().indexOf(dataTable.getSelectionModel().getSelectedItems().get(0));
        ObservableList<Linie> deleteLines = FXCollections.observableArrayList(dataTable.getSelectionModel().getSelectedItems());
        dataTable.getSelectionModel().clearSelection();
        mainApp.getDataModel().updateCaveData(deleteLines, Collections.emptyList(), () -> {}, Collections.emptyList());
        Set<Höhle> _cutCaves = new LinkedHashSet<>();
        for (Linie l : deleteLines) _cutCaves.add(l.getCave());
        renumberCaves(_cutCaves);
        Map<String, List<Long>> _cutIdsMap = new LinkedHashMap<>();
        Map<String, List<Linie>> _cutDeletedMap = new LinkedHashMap<>();
        // Ids and removed lines per cave are gathered after removal and renumbering, from the
        // lines that were taken out.
        for (Linie l : deleteLines) { _cutIdsMap.computeIfAbsent(l.getHöhle(), k -> new ArrayList<>()).add(l.getId()); _cutDeletedMap.computeIfAbsent(l.getHöhle(), k -> new ArrayList<>()).add(l); }
        List<StructuralCommand> _cutCmds = new ArrayList<>();
        int _cutLines = 0;
        for (Map.Entry<String, Höhle> _cE : _cutCaveMap.entrySet()) {
            String _cName = _cE.getKey();
            Höhle _cH = _cE.getValue();
            StructuralCommand _cCmd;
            // Delta mode gives each cave its removed lines, its size before and after and the ids
            // of the removed lines; snapshot mode gives its before and after snapshots instead.
            if (_cutDelta) {
                _cCmd = StructuralCommand.delta(_cH, _cutDeletedMap.get(_cName), Collections.emptyList(), _cutSizeBeforeMap.get(_cName), _cH.getSize(), _cutIdsMap.get(_cName), null);
            } else {
                _cCmd = new StructuralCommand(_cH, _cutBeforeMap.get(_cName), mainApp.getDataModel().snapshotCave(_cName), _cutSizeBeforeMap.get(_cName), _cH.getSize(), _cutIdsMap.get(_cName));
            }
            _cutLines += _cCmd.getStoredLineCount();
            _cutCmds.add(_cCmd);
        }
        mainApp.getDataModel().getUndoManager().push(new MultiStructuralCommand(_cutCmds), _cutLines);
        if (dataTable.getItems().size() > 0) {
            nextFocus = Math.min(nextFocus, dataTable.getItems().size() - 1);
            dataTable.getSelectionModel().clearAndSelect(nextFocus);
        }
    }

    /**
     * Same steps as cut, except that neither clipboard is touched and a yes/no confirmation comes
     * first; any answer other than Yes leaves the data as it is.
     */
    @FXML
    public void handleLine_Delete() {
        if ((cavelistController.getSelectedCaves().size() == 0) || (dataTable.getSelectionModel().getSelectedItems().size() == 0)) {
            return;
        }
        ribbonController.handleButton_DataTable_Row_Alle();

        // The ribbon handler runs before the dialog, so the row view is reset even if the user
        // then says No.
        AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
        alert.setTitle(Messages.getString("CaveDataTableController.Löschen"));
        alert.setContentText(Messages.getString("CaveDataTableController.DatenLöschen"));
        ButtonType buttonTypeYes = new ButtonType(Messages.getString("CaveDataTableController.Ja"), ButtonBar.ButtonData.YES);
        ButtonType buttonTypeNo = new ButtonType(Messages.getString("CaveDataTableController.Nein"), ButtonBar.ButtonData.NO);
        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
        alert.create();

        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == buttonTypeYes) {
            mainApp.getDataModel().setSaved(false);
            mainApp.getDataModel().setExcel(false);
            mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
            Map<String, Höhle> _delCaveMap = new LinkedHashMap<>();
            for (Linie l : dataTable.getSelectionModel().getSelectedItems()) _delCaveMap.putIfAbsent(l.getHöhle(), l.getCave());
            boolean _delDelta = true;
            for (String _dName : _delCaveMap.keySet()) if (!mainApp.getDataModel().isCaveContiguous(_dName)) { _delDelta = false; break; }
            Map<String, List<Linie>> _delBeforeMap = _delDelta ? null : snapshotCavesBefore(dataTable.getSelectionModel().getSelectedItems());
            Map<String, Long> _delSizeBeforeMap = new LinkedHashMap<>();
            for (Linie l : dataTable.getSelectionModel().getSelectedItems()) _delSizeBeforeMap.putIfAbsent(l.getHöhle(), l.getCave().getSize());
            int nextFocus = dataTable.getItems().indexOf(dataTable.getSelectionModel().getSelectedItems().get(0));
            ObservableList<Linie> deleteLines = FXCollections.observableArrayList(dataTable.getSelectionModel().getSelectedItems());
            dataTable.getSelectionModel().clearSelection();
            mainApp.getDataModel().updateCaveData(deleteLines, Collections.emptyList(), () -> {}, Collections.emptyList());
            Set<Höhle> _delCaves = new LinkedHashSet<>();
            for (Linie l : deleteLines) _delCaves.add(l.getCave());
            renumberCaves(_delCaves);
            Map<String, List<Long>> _delIdsMap = new LinkedHashMap<>();
            Map<String, List<Linie>> _delDeletedMap = new LinkedHashMap<>();
            for (Linie l : deleteLines) { _delIdsMap.computeIfAbsent(l.getHöhle(), k -> new ArrayList<>()).add(l.getId()); _delDeletedMap.computeIfAbsent(l.getHöhle(), k -> new ArrayList<>()).add(l); }
            List<StructuralCommand> _delCmds = new ArrayList<>();
            int _delLines = 0;
            for (Map.Entry<String, Höhle> _dE : _delCaveMap.entrySet()) {
                String _dName = _dE.getKey();
                Höhle _dH = _dE.getValue();
                StructuralCommand _dCmd;
                if (_delDelta) {
                    _dCmd = StructuralCommand.delta(_dH, _delDeletedMap.get(_dName), Collections.emptyList(), _delSizeBeforeMap.get(_dName), _dH.getSize(), _delIdsMap.get(_dName), null);
                } else {
                    _dCmd = new StructuralCommand(_dH, _delBeforeMap.get(_dName), mainApp.getDataModel().snapshotCave(_dName), _delSizeBeforeMap.get(_dName), _dH.getSize(), _delIdsMap.get(_dName));
                }
                _delLines += _dCmd.getStoredLineCount();
                _delCmds.add(_dCmd);
            }
            mainApp.getDataModel().getUndoManager().push(new MultiStructuralCommand(_delCmds), _delLines);
            if (dataTable.getItems().size() > 0) {
                nextFocus = Math.min(nextFocus, dataTable.getItems().size() - 1);
                dataTable.getSelectionModel().clearAndSelect(nextFocus);
            }
        }
    }

    /**
     * Marshals the lines inside a LinieClipboardWrapper to indented XML through JAXB; a
     * JAXBException gives null, which writeToSystemClipboard treats as nothing to write.
     */
    private String linienToXml(List<Linie> linien) {
        try {
            LinieClipboardWrapper wrapper = new LinieClipboardWrapper();
            wrapper.setLinien(linien);
            JAXBContext context = JAXBContext.newInstance(LinieClipboardWrapper.class);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            StringWriter sw = new StringWriter();
            m.marshal(wrapper, sw);
            return sw.toString();
        } catch (JAXBException e) {
            return null;
        }
    }

    private List<Linie> xmlToLinien(String xml) {
        // A plain substring test comes first: text without the marker string gives null at once,
        // so ordinary copied text never reaches the parser.
        if (xml == null || !xml.contains("BrataTor-LineClipboard")) {
            return null;
        }
        try {
            JAXBContext context = JAXBContext.newInstance(LinieClipboardWrapper.class);
            Unmarshaller um = context.createUnmarshaller();
            // Clipboard content is untrusted: no DTDs or external entities
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // The JAXB unmarshaller reads from a StAX reader so that the factory settings above
            // apply; any binding or stream error also gives null.
            XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(xml));
            LinieClipboardWrapper wrapper = (LinieClipboardWrapper) um.unmarshal(xsr);
            return wrapper.getLinien();
        } catch (JAXBException | XMLStreamException e) {
            return null;
        }
    }

    /**
     * Puts the XML on the system clipboard as plain text; if marshalling fails, only the in-memory
     * buffer holds the copy.
     */
    private void writeToSystemClipboard() {
        String xml = linienToXml(new ArrayList<>(clipboardLines));
        if (xml != null) {
            ClipboardContent content = new ClipboardContent();
            content.putString(xml);
            Clipboard.getSystemClipboard().setContent(content);
        }
    }

    /**
     * Fills both buffers with clones of the selected rows; the data is not changed, so no undo
     * step is pushed and the saved flag is left alone.
     */
    @FXML
    public void handleLine_Copy() {
        if ((cavelistController.getSelectedCaves().size() == 0) || (dataTable.getSelectionModel().getSelectedItems().size() == 0)) {
            return;
        }
        ribbonController.handleButton_DataTable_Row_Alle();
        clipboardLines.clear();
        for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
            Linie copyLine = linie.clone();
            clipboardLines.add(copyLine);
        }
        writeToSystemClipboard();
    }

    /**
     * Inserts clones of the clipboard lines into one cave at or after the selected row, records
     * one undo step and selects the pasted block.
     */
    @FXML
    public void handleLine_Paste() {
        ObservableList<Linie> newLines = FXCollections.observableArrayList();

        ribbonController.handleButton_DataTable_Row_Alle();

        // A system clipboard that parses into a non-empty line list replaces the in-memory buffer;
        // otherwise the buffer from the last copy or cut is used, and with both empty nothing
        // happens.
        Clipboard systemClipboard = Clipboard.getSystemClipboard();
        if (systemClipboard.hasString()) {
            List<Linie> fromSystem = xmlToLinien(systemClipboard.getString());
            if (fromSystem != null && !fromSystem.isEmpty()) {
                clipboardLines.clear();
                clipboardLines.addAll(fromSystem);
            }
        }
        if (clipboardLines.size() == 0) {
            return;
        }

        if (cavelistController.getSelectedCaves().size() == 0) {
            cavelistController.addFirstCave();
        }

        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().setExcel(false);
        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
        Höhle höhle;
        long id;
        // Unlike a new-line insert, pasting goes in at the selected line's id and pushes it down,
        // except when the last line is selected. Example with ids 0..10: selecting id 4 puts the
        // pasted lines at 4 onward and old 4..10 move by the count; selecting id 10 gives id 11.
        if (dataTable.getSelectionModel().getSelectedItems().size() == 0) {
            höhle = cavelistController.getSelectedCaves().get(0);
            mainApp.getDataModel().setFilteredCalcCaveData(höhle);
            id = 0;
        } else {
            höhle = dataTable.getSelectionModel().getSelectedItems().get(0).getCave();
            mainApp.getDataModel().setFilteredCalcCaveData(höhle);
            id = dataTable.getSelectionModel().getSelectedItems().get(0).getId();
            long lastID = mainApp.getDataModel().getFilteredCalcData().get(mainApp.getDataModel().getFilteredCalcData().size() - 1).getId();
            if (id == lastID) {
                id = lastID + 1;
            }
        }
        int count = clipboardLines.size();
        boolean _pasteDelta = mainApp.getDataModel().isCaveContiguous(höhle.getHöhle());
        List<Linie> _pasteBefore = _pasteDelta ? null : mainApp.getDataModel().snapshotCave(höhle.getHöhle());
        long _pasteSizeBefore = höhle.getSize();
        List<Linie> linesToUpdate = new ArrayList<>();
        for (Linie linie : mainApp.getDataModel().getFilteredCalcData()) {
            if (linie.getId() >= id) {
                linesToUpdate.add(linie);
            }
        }
        int i = 0;
        // Each paste clones again, so pasting twice yields independent lines; the clones are
        // attached to the target cave and numbered from the insertion id.
        for (Linie linie : clipboardLines) {
            Linie pasteLine = linie.clone();
            pasteLine.setCave(höhle);
            pasteLine.setCave_id(höhle.getCave_id());
            pasteLine.setHöhle(höhle.getHöhle());
            pasteLine.setId(id + i);
            ++i;
            newLines.add(pasteLine);
        }
        int _pasteCount = count;
        mainApp.getDataModel().updateCaveData(Collections.emptyList(), linesToUpdate, () -> {
            for (Linie linie : linesToUpdate) {
                linie.setId(linie.getId() + _pasteCount);
            }
        }, newLines);
        höhle.setSize(höhle.getSize() + count);
        List<Long> _pasteRedoIds = newLines.stream()
                .map(Linie::getId)
                .collect(Collectors.toList());
        StructuralCommand _pasteCmd = _pasteDelta
                ? StructuralCommand.delta(höhle, Collections.emptyList(), new ArrayList<>(newLines), _pasteSizeBefore, höhle.getSize(), null, _pasteRedoIds)
                : new StructuralCommand(höhle, _pasteBefore, mainApp.getDataModel().snapshotCave(höhle.getHöhle()), _pasteSizeBefore, höhle.getSize(), null, _pasteRedoIds);
        mainApp.getDataModel().getUndoManager().push(_pasteCmd, _pasteCmd.getStoredLineCount());
        int _pasteFirstIndex = newLines.isEmpty() ? -1 : dataTable.getItems().indexOf(newLines.get(0));
        if (_pasteFirstIndex >= 0) {
            dataTable.getSelectionModel().clearAndSelect(_pasteFirstIndex);
            if (newLines.size() > 1) {
                dataTable.getSelectionModel().selectRange(_pasteFirstIndex, dataTable.getItems().indexOf(newLines.get(newLines.size() - 1)) + 1);
            }
        }
        dataTable.refresh();
    }

    /**
     * Toggles status x on all selected rows, records the change as an edit step and rebuilds the
     * filtered view.
     */
    @FXML
    public void handleLine_Inactivate() {
        if ((dataTable.getSelectionModel().getSelectedItems().size() == 0)) {
            return;
        }
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
        List<Linie> _inactivateBefore = mainApp.getDataModel().snapshotLines(dataTable.getSelectionModel().getSelectedItems());
        // The first selected line decides for all: if it is x in either case every selected line
        // is cleared, otherwise every one becomes x. Example: a first line with "" and a second
        // with "X" both end up as "x".
        String status = dataTable.getSelectionModel().getSelectedItems().get(0).getStatus().toLowerCase();
        for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
            if (status.equals("x")) {
                linie.setStatus("");
            } else {
                linie.setStatus("x");
            }

        }
        List<Linie> _inactivateAfter = mainApp.getDataModel().snapshotLines(dataTable.getSelectionModel().getSelectedItems());
        mainApp.getDataModel().getUndoManager().push(new EditCommand(_inactivateBefore, _inactivateAfter), _inactivateBefore.size() + _inactivateAfter.size());
        // setSelectedLines rebuilds the row filter and the selection after the status change,
        // keeping the selection through the selected flags.
        setSelectedLines(cavelistController.getSelectedCaves());
        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
    }

    /**
     * Toggles status y the same way: if the first selected line is y in either case all selected
     * lines are cleared, otherwise all become y.
     */
    @FXML
    public void handleLine_Total() {
        if ((dataTable.getSelectionModel().getSelectedItems().size() == 0)) {
            return;
        }
        mainApp.getDataModel().setSaved(false);

        List<Linie> _totalBefore = mainApp.getDataModel().snapshotLines(dataTable.getSelectionModel().getSelectedItems());
        String status = dataTable.getSelectionModel().getSelectedItems().get(0).getStatus().toLowerCase();
        for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
            if (status.equals("y")) {
                linie.setStatus("");
            } else {
                linie.setStatus("y");
            }
        }
        List<Linie> _totalAfter = mainApp.getDataModel().snapshotLines(dataTable.getSelectionModel().getSelectedItems());
        mainApp.getDataModel().getUndoManager().push(new EditCommand(_totalBefore, _totalAfter), _totalBefore.size() + _totalAfter.size());
        setSelectedLines(cavelistController.getSelectedCaves());
        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
    }

    /**
     * Writes coordinates copied in the cave list into one selected line, only when that line is
     * its own reference and the user confirms overwriting; a null clipboard value ends at once.
     */
    public void handleKoor_Paste() {
        Koordinaten koor = cavelistController.getClipboardKoor();
        if (koor == null) return;
        if (dataTable.getSelectionModel().getSelectedItems().size() == 1) {
            Linie linie = dataTable.getSelectionModel().getSelectedItems().get(0);
            if (linie.getGang() == linie.getRefGang() && linie.getPunkt().equals(linie.getRefPunkt())) {

                AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
                alert.setTitle(Messages.getString("CaveDataTableController.KoordinatenSetzen"));
                alert.setContentText(Messages.getString("CaveDataTableController.KoordinatenÜberschreiben"));
                ButtonType buttonTypeYes = new ButtonType(Messages.getString("CaveDataTableController.Ja"), ButtonBar.ButtonData.YES);
                ButtonType buttonTypeNo = new ButtonType(Messages.getString("CaveDataTableController.Nein"), ButtonBar.ButtonData.NO);
                alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
                alert.create();

                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == buttonTypeYes) {

                    mainApp.getDataModel().setSaved(false);
                    mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
                    List<Linie> _koorBefore = mainApp.getDataModel().snapshotLines(Collections.singletonList(linie));
                    // Grid north: X and Y are plain offsets from the cave's UTM origin. Otherwise
                    // the offset is rotated by the cave's meridian convergence in degrees, the
                    // reverse of the rotation in getLocation. Example: convergence 0 gives sin 0
                    // and cos 1, which matches the grid case.
                    if (mainApp.getDataModel().getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER) {
                        linie.setX(koor.getX() - linie.getCave().getUtmX());
                        linie.setY(koor.getY() - linie.getCave().getUtmY());
                    } else {
                        double meridiankonvergenz = linie.getCave().getMeridiankonvergenz();
                        double sinAzim = Math.sin(meridiankonvergenz * Math.PI / 180);
                        double cosAzim = Math.cos(meridiankonvergenz * Math.PI / 180);

                        double x = koor.getX() - linie.getCave().getUtmX();
                        double y = koor.getY() - linie.getCave().getUtmY();
                        linie.setX(cosAzim * x + sinAzim * y);
                        linie.setY(-sinAzim * x + cosAzim * y);
                    }
                    // Height is stored relative to the cave's altitude, the same reference
                    // getLocation adds back.
                    linie.setZ(koor.getAlt() - linie.getCave().getAlt());
                    List<Linie> _koorAfter = mainApp.getDataModel().snapshotLines(Collections.singletonList(linie));
                    mainApp.getDataModel().getUndoManager().push(new EditCommand(_koorBefore, _koorAfter), _koorBefore.size() + _koorAfter.size());
                }
            }
        }
    }

    /**
     * Order matters: the selected caves are computed first, then the table is refiltered from the
     * new values, then the view data is computed and loaded into the ribbon.
     */
    @FXML
    public void handleBerechnen() {
        mainApp.getDataModel().calcSelectedCaves(cavelistController.getSelectedCaves());
        setSelectedLines(cavelistController.getSelectedCaves());
        mainApp.getDataModel().getAnsichtDaten().calcAnsicht(cavelistController.getSelectedCaves());
        ribbonController.loadAnsicht(mainApp.getDataModel().getAnsichtDaten());
    }

    /**
     * Replaces the selection with lines produced by calcZusammenfassen, renumbers the whole cave
     * and records either a delta with an attached edit step or full cave snapshots.
     */
    @FXML
    public void handleBerechnen_Zusammenfassen() {
        ObservableList<Linie> newLines = FXCollections.observableArrayList();

        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
        if (dataTable.getSelectionModel().getSelectedItems().size() == 0) {
            return;
        }
        Höhle höhle = dataTable.getSelectionModel().getSelectedItems().get(0).getCave();
        boolean _zfDelta = mainApp.getDataModel().isCaveContiguous(höhle.getHöhle());
        List<Linie> _zfBefore = _zfDelta ? null : mainApp.getDataModel().snapshotCave(höhle.getHöhle());
        // In delta mode the selected lines are snapshotted too, so changes calcZusammenfassen
        // makes to them can be undone through the EditCommand carried inside the delta command.
        List<Linie> _zfEditLines = new ArrayList<>(dataTable.getSelectionModel().getSelectedItems());
        List<Linie> _zfEditBefore = _zfDelta ? mainApp.getDataModel().snapshotLines(_zfEditLines) : null;
        long _zfSizeBefore = höhle.getSize();
        newLines = mainApp.getDataModel().calcZusammenfassen(dataTable.getSelectionModel().getSelectedItems());
        if (newLines.size() > 0) {
            // New lines are added to the raw cave data directly, then the whole cave is renumbered
            // 0..n-1 in its filtered order and its size set to n; the new lines' ids are known
            // only after this step.
            mainApp.getDataModel().getCaveData().addAll(newLines);
            mainApp.getDataModel().setFilteredCalcCaveData(höhle);
            ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getFilteredCalcData());
            mainApp.getDataModel().updateCaveData(Collections.emptyList(), linesToUpdate, () -> {
                long id = 0;
                for (Linie linie : linesToUpdate) {
                    linie.setId(id);
                    ++id;
                }
            }, Collections.emptyList());
            höhle.setSize(linesToUpdate.size());
            // The redo ids are read after renumbering, so they match the ids the new lines really
            // carry.
            List<Long> _zfRedoIds = newLines.stream()
                    .map(Linie::getId)
                    .collect(Collectors.toList());
            StructuralCommand _zfCmd = _zfDelta
                    ? StructuralCommand.delta(höhle, Collections.emptyList(), new ArrayList<>(newLines), _zfSizeBefore, höhle.getSize(), null, _zfRedoIds,
                    new EditCommand(_zfEditBefore, mainApp.getDataModel().snapshotLines(_zfEditLines)))
                    : new StructuralCommand(höhle, _zfBefore, mainApp.getDataModel().snapshotCave(höhle.getHöhle()), _zfSizeBefore, höhle.getSize(), null, _zfRedoIds);
            mainApp.getDataModel().getUndoManager().push(_zfCmd, _zfCmd.getStoredLineCount());
            int _zfFirstIndex = dataTable.getItems().indexOf(newLines.get(0));
            if (_zfFirstIndex >= 0) {
                dataTable.getSelectionModel().clearAndSelect(_zfFirstIndex);
                if (newLines.size() > 1) {
                    dataTable.getSelectionModel().selectRange(_zfFirstIndex, dataTable.getItems().indexOf(newLines.get(newLines.size() - 1)) + 1);
                }
                if (!isIndexVisible(_zfFirstIndex)) {
                    scrollRowIntoView(_zfFirstIndex);
                }
            }
        }
        dataTable.refresh();
        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
    }

    /**
     * The caves are recomputed first so the cross-section step sees current values; the undo entry
     * covers only the selected lines changed by calcQuerschnittAusHilfslinien, while
     * calcQuerschnitte runs afterwards for the selected caves.
     */
    @FXML
    public void handleBerechnen_Querschnitt() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().calcSelectedCaves(cavelistController.getSelectedCaves());
        List<Linie> _qsBefore = mainApp.getDataModel().snapshotLines(dataTable.getSelectionModel().getSelectedItems());
        mainApp.getDataModel().calcQuerschnittAusHilfslinien(dataTable.getSelectionModel().getSelectedItems());
        List<Linie> _qsAfter = mainApp.getDataModel().snapshotLines(dataTable.getSelectionModel().getSelectedItems());
        mainApp.getDataModel().getUndoManager().push(new EditCommand(_qsBefore, _qsAfter), _qsBefore.size() + _qsAfter.size());
        mainApp.getDataModel().calcQuerschnitte(cavelistController.getSelectedCaves());
        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
    }

    /**
     * Same shape as the cross-section handler: recompute, snapshot the selected lines, apply
     * calcRichtungHilfslinien to them, snapshot again and push the pair as one edit step.
     */
    @FXML
    public void handleBerechnen_Hilfslinien() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().calcSelectedCaves(cavelistController.getSelectedCaves());
        List<Linie> _hlBefore = mainApp.getDataModel().snapshotLines(dataTable.getSelectionModel().getSelectedItems());
        mainApp.getDataModel().calcRichtungHilfslinien(dataTable.getSelectionModel().getSelectedItems());
        List<Linie> _hlAfter = mainApp.getDataModel().snapshotLines(dataTable.getSelectionModel().getSelectedItems());
        mainApp.getDataModel().getUndoManager().push(new EditCommand(_hlBefore, _hlAfter), _hlBefore.size() + _hlAfter.size());
        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
    }

    @FXML
    public void handleView_Grafik() {
        ribbonController.handleView_Grafik();
    }

    /**
     * After the model undoes its last command, refreshTable selects the lines that command
     * touched.
     */
    @FXML
    public void handleUndo() {
        mainApp.getDataModel().undo();
        refreshTable();
    }

    @FXML
    public void handleRedo() {
        mainApp.getDataModel().redo();
        refreshTable();
    }

    /**
     * The selection is set before refresh, so redrawn cells already show the affected rows as
     * selected.
     */
    public void refreshTable() {
        selectAffectedLines();
        dataTable.refresh();
    }

    /**
     * Replaces the selected flag of every visible line with membership in the given list, then
     * rebuilds the table selection from those flags; hidden lines keep their flags.
     */
    public void selectLines(ObservableList<Linie> linesToSelect) {
        Set<Linie> selectSet = new HashSet<>(linesToSelect);
        for (Linie linie : filteredLinieData) {
            linie.setSelected(selectSet.contains(linie));
        }
        restoreSelection();
    }

    // Selects the lines touched by the last undo or redo
    private void selectAffectedLines() {
        // The last command is asked which lines it touched, resolved against the current cave data
        // and the direction of the last step; no command or no affected lines leaves the selection
        // alone.
        UndoableCommand cmd = mainApp.getDataModel().getUndoManager().getLastCommand();
        if (cmd == null) return;

        boolean wasUndo = mainApp.getDataModel().getUndoManager().getLastWasUndo();
        List<Linie> affected = cmd.getAffectedLines(mainApp.getDataModel().getCaveData(), wasUndo);
        if (affected.isEmpty()) return;

        Set<Linie> affectedSet = new HashSet<>(affected);
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < dataTable.getItems().size(); i++) {
            if (affectedSet.contains(dataTable.getItems().get(i))) {
                indices.add(i);
            }
        }
        // Affected lines that the row filter hides are skipped; if none are visible the selection
        // is cleared rather than left on unrelated rows.
        if (indices.isEmpty()) {
            dataTable.getSelectionModel().clearSelection();
            return;
        }

        int first = indices.get(0);
        int[] rest = indices.stream().skip(1).mapToInt(Integer::intValue).toArray();
        // clearAndSelect drops the old selection and selectIndices adds the others; the first
        // index is passed again only because selectIndices needs it as its first argument.
        dataTable.getSelectionModel().clearAndSelect(first);
        if (rest.length > 0) {
            dataTable.getSelectionModel().selectIndices(first, rest);
        }
        if (!isIndexVisible(first)) {
            dataTable.scrollTo(first);
        }
    }

    // Looks up the skin's VirtualFlow by reflection to read the visible cell range
    private boolean isIndexVisible(int index) {
        // Any failure, whether another skin type, no VirtualFlow child or a missing method,
        // returns false, so callers scroll; the worst outcome is an extra scroll, never a missed
        // one.
        if (!(dataTable.getSkin() instanceof SkinBase)) return false;
        try {
            for (Node child : ((SkinBase<?>) dataTable.getSkin()).getChildren()) {
                if (child.getClass().getSimpleName().contains("VirtualFlow")) {
                    Object first = child.getClass().getMethod("getFirstVisibleCell").invoke(child);
                    Object last = child.getClass().getMethod("getLastVisibleCell").invoke(child);
                    if (first == null || last == null) return false;
                    int firstIdx = (int) first.getClass().getMethod("getIndex").invoke(first);
                    int lastIdx = (int) last.getClass().getMethod("getIndex").invoke(last);
                    // Both ends count as visible, including cells that are only partly on screen.
                    return index >= firstIdx && index <= lastIdx;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    // Scrolls via the skin's VirtualFlow, falling back to TableView.scrollTo
    private void scrollRowIntoView(int index) {
        if (dataTable.getSkin() instanceof SkinBase) {
            try {
                for (Node child : ((SkinBase<?>) dataTable.getSkin()).getChildren()) {
                    if (child.getClass().getSimpleName().contains("VirtualFlow")) {
                        // A successful reflective call returns at once; an exception or a missing
                        // VirtualFlow falls through to TableView.scrollTo below.
                        child.getClass().getMethod("scrollTo", int.class).invoke(child, index);
                        return;
                    }
                }
            } catch (Exception e) {
            }
        }
        dataTable.scrollTo(index);
    }

    /**
     * Finds the next row, after the last selected one and wrapping around, whose station or
     * reference matches the given Gang and Punkt texts; it needs a visible view, rows and a
     * selection, and with no match nothing changes.
     */
    public void findNextColumn(String gang, String punkt) {
        if (! caveDataTableView.isVisible() || (dataTable.getItems().size() == 0)) {
            return;
        }
        if ((dataTable.getSelectionModel().getSelectedItems().size() > 0)) {
            Linie searchLine = null;
            boolean found = false;
            int count = 0;
            // The search starts after the last item in selection order, wrapping to row 0 past the
            // end.
            int startIndex = dataTable.getItems().indexOf(dataTable.getSelectionModel().getSelectedItems().get(dataTable.getSelectionModel().getSelectedItems().size() - 1));
            int searchIndex = startIndex + 1;
            if (searchIndex >= dataTable.getItems().size()) {
                searchIndex = 0;
            }
            // At most one pass over all rows; the starting row itself is tested last, so a single
            // match there is found again.
            while (! found && count < dataTable.getItems().size()) {
                searchLine = dataTable.getItems().get(searchIndex);
                // Empty Gang: matches any row when Punkt is also empty, else rows whose Punkt or
                // RefPunkt equals it. Empty Punkt: rows whose Gang or RefGang equals it as text.
                // Both given: the pair must match the reference or the station together. Example:
                // "3" and "A" match RefGang 3 with RefPunkt "A".
                if ((gang.isEmpty() && (punkt.isEmpty() || punkt.equals(searchLine.getPunkt()) || punkt.equals(searchLine.getRefPunkt()))) ||
                        (punkt.isEmpty() &&  (gang.equals(String.valueOf(searchLine.getGang())) || gang.equals(String.valueOf(searchLine.getRefGang())))) ||
                        (!gang.isEmpty() && !punkt.isEmpty() && ((gang.equals(String.valueOf(searchLine.getRefGang())) && punkt.equals(searchLine.getRefPunkt()))
                                || (gang.equals(String.valueOf(searchLine.getGang())) && punkt.equals(searchLine.getPunkt()))))) {
                    found = true;
                }
                count += 1;
                searchIndex += 1;
                if (searchIndex >= dataTable.getItems().size()) {
                    searchIndex = 0;
                }
            }
            if (found) {
                int index = dataTable.getItems().indexOf(searchLine);
                dataTable.getSelectionModel().clearAndSelect(index);
                scrollRowIntoView(index);
                dataTable.requestFocus();
            }
        }
    }

    /**
     * Renames a station from the old Gang/Punkt to the new one in the selected lines only, after
     * warning once if the new station already exists among the visible rows.
     */
    public void replaceStation(String sOldGang, String oldPunkt, String sNewGang, String newPunkt) {
        if (! caveDataTableView.isVisible() || (dataTable.getItems().size() == 0)) {
            return;
        }
        // All four texts must be non-blank; whitespace is trimmed only for the number parse, not
        // for the Punkt comparisons.
        if (sOldGang.trim().isEmpty() || oldPunkt.trim().isEmpty() || sNewGang.trim().isEmpty() || newPunkt.trim().isEmpty()) return;
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
        try {
            // A Gang that is not a whole number throws here; the catch below returns without
            // changing any line or pushing an undo step.
            long oldGang = Long.parseLong(sOldGang.trim());
            long newGang = Long.parseLong(sNewGang.trim());

            // The first visible row that already uses the new station raises one question: Yes
            // stops the scan and goes on, No leaves everything as it is.
            for (Linie linie : dataTable.getItems()) {
                if ((linie.getRefGang() == newGang && linie.getRefPunkt().equals(newPunkt)) || (linie.getGang() == newGang && linie.getPunkt().equals(newPunkt))) {

                    AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
                    alert.setTitle(Messages.getString("CaveDataTableController.Ersetzen"));
                    alert.setContentText(Messages.getString("CaveDataTableController.ErsetzenFehler"));
                    ButtonType buttonTypeYes = new ButtonType(Messages.getString("CaveDataTableController.Ja"), ButtonBar.ButtonData.YES);
                    ButtonType buttonTypeNo = new ButtonType(Messages.getString("CaveDataTableController.Nein"), ButtonBar.ButtonData.NO);
                    alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
                    alert.create();

                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() == buttonTypeYes) {
                        break;
                    } else {
                        return;
                    }
                }
            }
            List<Linie> _replaceBefore = mainApp.getDataModel().snapshotLines(dataTable.getSelectionModel().getSelectedItems());
            for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                // Reference and station are checked separately, so one line can have both renamed;
                // a reference match on a line with empty Punkt also sets its Gang to the new
                // value.
                if (linie.getRefGang() == oldGang && linie.getRefPunkt().equals(oldPunkt)) {
                    linie.setRefGang(newGang);
                    linie.setRefPunkt(newPunkt);
                    if (linie.getPunkt().isEmpty()) {
                        linie.setGang(newGang);
                    }
                }
                if (linie.getGang() == oldGang && linie.getPunkt().equals(oldPunkt)) {
                    linie.setGang(newGang);
                    linie.setPunkt(newPunkt);
                }
            }
            List<Linie> _replaceAfter = mainApp.getDataModel().snapshotLines(dataTable.getSelectionModel().getSelectedItems());
            mainApp.getDataModel().getUndoManager().push(new EditCommand(_replaceBefore, _replaceAfter), _replaceBefore.size() + _replaceAfter.size());
        } catch (Exception e) {
            return;
        }
    }

    /**
     * One full snapshot per distinct cave name, taken in first-seen order; later lines of a cave
     * already present are skipped.
     */
    private Map<String, List<Linie>> snapshotCavesBefore(Iterable<Linie> lines) {
        Map<String, List<Linie>> map = new LinkedHashMap<>();
        for (Linie l : lines) {
            String name = l.getHöhle();
            if (! map.containsKey(name)) {
                map.put(name, mainApp.getDataModel().snapshotCave(name));
            }
        }
        return map;
    }

    /**
     * Writes one value into a field of every selected line, or runs one of the direction or
     * reversal operations, and records all touched lines as a single edit step.
     */
    public void fillColumns(FillColumns column, String value) {
        // An empty value is allowed only for the three operations that need no input; a null
        // column or a hidden view returns at once.
        if (column == null || (value.isEmpty() && ! (column == FillColumns.RICHTUNG_AZIMUT || column == FillColumns.RICHTUNG_ÄNDERN || column == FillColumns.MESSLINIE)) || ! caveDataTableView.isVisible()) {
            return;
        }
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
        // The selected lines are snapshotted for this undo step, and for the direction fills also
        // the auxiliary lines at their stations.
        Set<Linie> _fillLineSet = new LinkedHashSet<>(dataTable.getSelectionModel().getSelectedItems());
        // Auxiliary lines are matched by RefGang/RefPunkt equal to a selected line's Gang/Punkt
        // with an empty Punkt, searched in the model's current filtered calculation list.
        if (column == FillColumns.RICHTUNG || column == FillColumns.RICHTUNG_ÄNDERN || column == FillColumns.RICHTUNG_AZIMUT) {
            for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                if (!linie.getPunkt().isEmpty()) {
                    for (Linie hilfsLinie : mainApp.getDataModel().getFilteredCalcData()) {
                        if (linie.getGang() == hilfsLinie.getRefGang() && linie.getPunkt().equals(hilfsLinie.getRefPunkt()) && hilfsLinie.getPunkt().isEmpty()) {
                            _fillLineSet.add(hilfsLinie);
                        }
                    }
                }
            }
        }
        List<Linie> _fillBefore = mainApp.getDataModel().snapshotLines(_fillLineSet);
        // Each case parses the value first; a parse failure breaks out before the loop, so no line
        // changes, while the before and after snapshots are still pushed.
        switch (column) {
            case DATUM:
                DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead());
                try {
                    // Commas become dots and a short year is expanded through DatumFormat before
                    // parsing with the read pattern.
                    LocalDate datum = LocalDate.parse(DatumFormat.expandYear(value.replace(",", ".").trim()), dateFormat);
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        linie.setDatum(datum);
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            case GANG:
                try {
                    // An absolute value sets both RefGang and Gang, so station and reference end
                    // up in the same passage number.
                    long gang = Long.parseLong(value.trim());
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        linie.setRefGang(gang);
                        linie.setGang(gang);
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            case GANG_RELATIV:
                try {
                    // Adds the value to both numbers. Example: "-2" turns RefGang 5 and Gang 6
                    // into 3 and 4.
                    long gangRelativ = Long.parseLong(value.trim());
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        linie.setRefGang(linie.getRefGang() + gangRelativ);
                        linie.setGang(linie.getGang() + gangRelativ);
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            case EBENE:
                try {
                    long ebene = Long.parseLong(value.trim());
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        linie.setEbene(ebene);
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            case VERMESSER:
                try {
                    long vermesser = Long.parseLong(value.trim());
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        linie.setVermesser(vermesser);
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            case GEWICHT:
                try {
                    // Comma or dot is accepted as decimal separator here, unlike the whole-number
                    // fields.
                    double gewicht = Double.parseDouble(value.replace(",", ".").trim());
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        linie.setGewicht(gewicht);
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            case RING:
                try {
                    long ring = Long.parseLong(value.trim());
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        linie.setRing(ring);
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            case FARBE:
                try {
                    long farbe = Long.parseLong(value.trim());
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        linie.setFarbe(farbe);
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            case GERÄT:
                try {
                    long gerät = Long.parseLong(value.trim());
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        linie.setGerät(gerät);
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            case QUERSCHNITT:
                try {
                    long querschnitt = Long.parseLong(value.trim());
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        linie.setQuerschnitt(querschnitt);
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            // Reverses each selected survey line with non-empty Punkt: station and reference are
            // swapped, then the angles are flipped in the units of a device whose number matches
            // the line's. Lines with length, azimuth and inclination all zero, or with no matching
            // device, keep their angles.
            case MESSLINIE:
                try {
                    linieLoop:
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        if ( !linie.getPunkt().isEmpty() ) {
                            String punktTemp = linie.getPunkt();
                            linie.setPunkt(linie.getRefPunkt());
                            linie.setRefPunkt(punktTemp);

                            long gang = linie.getGang();
                            linie.setGang(linie.getRefGang());
                            linie.setRefGang(gang);

                            // Reverse the measurement using the angle units of the first matching device
                            for (Gerät g : mainApp.getDataModel().getGeräte()) {

                                if (g.getGerät() != linie.getGerät() || (linie.getLänge()==0 && linie.getAzimut()==0 && linie.getNeigung()==0)) {
                                    continue ;
                                }
                                // Half a circle in the device's unit: 200 for GON, else 180.
                                // Example: in degrees an azimuth of 30 becomes 210 and 250 becomes
                                // 70; in GON 350 becomes 150.
                                double azimutWinkel = (g.getAzimut() == Winkel.GON) ? 200 : 180;
                                double neigungWinkel = (g.getNeigung() == Winkel.GON) ? 200 : 180;

                                if (linie.getAzimut() < azimutWinkel) linie.setAzimut(linie.getAzimut() + azimutWinkel);
                                else linie.setAzimut(linie.getAzimut() - azimutWinkel);

                                // A horizontally referenced inclination is negated, so 12 becomes
                                // -12; otherwise it is mirrored against the half circle, so 80
                                // becomes 180 - 80 = 100 in degrees.
                                if (g.getVertik() == Vertik.HORIZONTAL) linie.setNeigung(-linie.getNeigung());
                                else linie.setNeigung(neigungWinkel - linie.getNeigung());

                                // The labeled continue moves to the next selected line, so at most
                                // one device flips each line.
                                continue linieLoop;
                            }
                        }
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            // Sets the direction value of each survey line; its auxiliary lines change only if the
            // sign changes. Example: 1.0 to -1.0 negates them, 1.0 to 2.0 leaves them alone.
            case RICHTUNG:
                try {
                    double richtung = Double.parseDouble(value.replace(",", ".").trim());
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        if (!linie.getPunkt().isEmpty()) {
                            double richtungAlt = linie.getRichtung();
                            linie.setRichtung(richtung);
                            if ((richtungAlt < 0 && richtung >= 0) || (richtungAlt >= 0 && richtung < 0)) {
                                for (Linie hilfsLinie : mainApp.getDataModel().getFilteredCalcData()) {
                                    if ((linie.getGang() == hilfsLinie.getRefGang() && linie.getPunkt().equals(hilfsLinie.getRefPunkt()) && hilfsLinie.getPunkt().isEmpty())) {
                                        hilfsLinie.setRichtung(-hilfsLinie.getRichtung());
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            // Negates the direction of each selected survey line and of its auxiliary lines, so
            // applying it twice restores the values.
            case RICHTUNG_ÄNDERN:
                try {
                    for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {
                        if (!linie.getPunkt().isEmpty()) {
                            linie.setRichtung(-linie.getRichtung());
                            for (Linie hilfsLinie : mainApp.getDataModel().getFilteredCalcData()) {
                                if ((linie.getGang() == hilfsLinie.getRefGang() && linie.getPunkt().equals(hilfsLinie.getRefPunkt()) && hilfsLinie.getPunkt().isEmpty())) {
                                    hilfsLinie.setRichtung(-hilfsLinie.getRichtung());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            // An empty or unparsable value falls back to the getSchnittg value of the first
            // selected line's cave, or to 0 with no selection.
            case RICHTUNG_AZIMUT:
                double azimut = 0;
                try {
                    azimut = Double.parseDouble(value.replace(",", ".").trim());
                } catch (Exception e) {
                    if (dataTable.getSelectionModel().getSelectedItems().size() >= 1) {
                        azimut = dataTable.getSelectionModel().getSelectedItems().get(0).getCave().getSchnittg();
                    }
                }
                // Runs the full computation first so getLinieAzimut reflects current data; that
                // also refilters the table, which keeps the selection through the selected flags.
                handleBerechnen();
                for (Linie linie : dataTable.getSelectionModel().getSelectedItems()) {

                    if (!linie.getPunkt().isEmpty()) {
                        double richtung = 1;
                        // getLinieAzimut is in radians and is turned into degrees before
                        // comparing. Example: reference 0 and a line at 1.5π (270°) give diff 270
                        // > 180, so -1; a line at 90° gives +1. A line linked RÜCKWÄRTS gets the
                        // opposite sign.
                        double diff = linie.getLinieAzimut() / Math.PI * 180 - azimut;
                        if (diff < 0) diff += 360;
                        if (diff < 0) diff += 360;
                        if (diff > 180) richtung = -1;
                        if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) richtung = -richtung;
                        linie.setRichtung(richtung);
                        for (Linie hilfsLinie : mainApp.getDataModel().getFilteredCalcData()) {
                            if (linie.getGang() == hilfsLinie.getRefGang() && linie.getPunkt().equals(hilfsLinie.getRefPunkt()) && hilfsLinie.getPunkt().isEmpty()) {
                                // Each auxiliary line gets the station's direction scaled by the
                                // cosine of the angle between the two lines: parallel keeps the
                                // value, perpendicular gives 0, opposite flips it.
                                hilfsLinie.setRichtung(linie.getRichtung() * Math.cos(linie.getLinieAzimut() - hilfsLinie.getLinieAzimut()));
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The after snapshot covers the same set as the before one, including the auxiliary lines
        // gathered at the start.
        List<Linie> _fillAfter = mainApp.getDataModel().snapshotLines(_fillLineSet);
        mainApp.getDataModel().getUndoManager().push(new EditCommand(_fillBefore, _fillAfter), _fillBefore.size() + _fillAfter.size());
    }

    public void requestFocus() {
        dataTable.requestFocus();
    }

    /**
     * Showing the view brings it to the front and asks for table focus on a later pulse, after the
     * visibility change has been processed.
     */
    public void setVisible(boolean visible) {
        caveDataTableView.setVisible(visible);
        if (visible) {
            caveDataTableView.toFront();
            Platform.runLater(() -> dataTable.requestFocus());
        }
    }

    public boolean isVisible() {
        return caveDataTableView.isVisible();
    }

    public boolean isFocused() {
        return dataTable.isFocused();
    }

    /**
     * Uses the first selected line, or returns null with no selection.
     */
    public Koordinaten getLocation() {
        if (dataTable.getSelectionModel().getSelectedItems().size() == 0) {
            return null;
        }
        Linie linie = dataTable.getSelectionModel().getSelectedItems().get(0);
        return getLocation(linie);
    }

    public Koordinaten getLocation(Linie linie) {
        Höhle höhle = linie.getCave();
        // A cave whose latitude and longitude are both 0 gives null instead of a position.
        if (höhle.getLat() == 0 && höhle.getLon() == 0) {
            return null;
        }
        Koordinaten koor = new Koordinaten(höhle.getZoneLon(), höhle.getZoneLat());
        // Reverse of handleKoor_Paste: the line's X and Y are rotated back by the convergence and
        // added to the cave's UTM origin. Example: convergence 90° gives sin 1 and cos 0, so the
        // result is (utmX - Y, utmY + X).
        if (mainApp.getDataModel().getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER) {
            koor.setUTM(höhle.getUtmX() + linie.getX(), höhle.getUtmY() + linie.getY());
        } else {
            double meridiankonvergenz = höhle.getMeridiankonvergenz();
            double sinAzim = Math.sin(meridiankonvergenz * Math.PI / 180);
            double cosAzim = Math.cos(meridiankonvergenz * Math.PI / 180);

            koor.setUTM(höhle.getUtmX() + cosAzim * linie.getX() - sinAzim * linie.getY(),
                    höhle.getUtmY() + sinAzim * linie.getX() + cosAzim * linie.getY());
        }
        koor.setAlt(höhle.getAlt() + linie.getZ());
        return koor;
    }

    /**
     * Visibility follows each column's FXML id and the ribbon column filter. COL_ALLE shows all;
     * otherwise ID, Höhle and the four station columns always show, and each remaining group only
     * under its filter.
     */
    public void setColumns() {
        DataTableFilters colFilter = mainApp.getDataModel().getRibbon().getColFilter();
        for (TableColumn<Linie, ?> column : dataTable.getColumns()) {
            if (colFilter == DataTableFilters.COL_ALLE) {
                column.setVisible(true);
            } else if (column.getId().equals("ID")) {
                column.setVisible(true);
            } else if (column.getId().equals("Höhle")) {
                column.setVisible(true);
            } else if (column.getId().equals("RefGang") || column.getId().equals("RefPunkt") || column.getId().equals("Gang") || column.getId().equals("Punkt")) {
                column.setVisible(true);
            } else if (column.getId().equals("Start") || column.getId().equals("Ende") || column.getId().equals("Höhe")) {
                column.setVisible(false);
            } else if (colFilter == DataTableFilters.COL_MESSDATEN && (column.getId().equals("Länge") || column.getId().equals("Azimut") || column.getId().equals("Neigung"))) {
                column.setVisible(true);
            } else if (colFilter == DataTableFilters.COL_MESSDATEN && (column.getId().equals("Querschnitt") || column.getId().equals("Links") || column.getId().equals("Rechts") || column.getId().equals("Oben") || column.getId().equals("Unten"))) {
                column.setVisible(true);
            } else if (colFilter == DataTableFilters.COL_DARSTELLUNG && column.getId().equals("Gerät")) {
                column.setVisible(true);
            } else if (colFilter == DataTableFilters.COL_DARSTELLUNG && (column.getId().equals("Richtung") || column.getId().equals("Gewicht") || column.getId().equals("Ring") || column.getId().equals("Farbe") || column.getId().equals("Ebene") || column.getId().equals("Datum") || column.getId().equals("Vermesser"))) {
                column.setVisible(true);
            } else if ((colFilter == DataTableFilters.COL_MESSDATEN || colFilter == DataTableFilters.COL_ZUSATZDATEN) && column.getId().equals("Bezeichnung")) {
                column.setVisible(true);
            } else if (colFilter == DataTableFilters.COL_ZUSATZDATEN && (column.getId().equals("Info") || column.getId().equals("Material") || column.getId().equals("Maßnahmen") || column.getId().equals("Bemerkung"))) {
                column.setVisible(true);
            } else if (colFilter == DataTableFilters.COL_KOORDINATEN && (column.getId().equals("RefHöhle") || column.getId().equals("RefX") || column.getId().equals("RefY") || column.getId().equals("RefZ") || column.getId().equals("X") || column.getId().equals("Y") || column.getId().equals("Z"))) {
                column.setVisible(true);
            } else {
                column.setVisible(false);
            }
        }
    }

    /**
     * Wired by the owning code after loading; the status updates in this controller use it.
     */
    public void setBrataTorController(BrataTorController bratatorController) {
        this.bratatorController = bratatorController;
    }

    public void setCaveListController(CaveListController cavelistController) {
        this.cavelistController = cavelistController;
    }

    public void setRibbonController(RibbonController ribbonController) {
        this.ribbonController = ribbonController;
    }

}
