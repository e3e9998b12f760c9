/*
 * A JavaFX controller that shows Statistik rows in a table and lets the cells be edited. The FXML
 * loader injects the fields and then calls initialize, which binds each column to a property of
 * its row and gives each column an EditingCell for that column's kind. setMainApp then supplies
 * the rows. setVisible both shows and hides the view. Hiding goes through the ribbon controller,
 * so setRibbonController must be called before setVisible(false).
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.enums.ColumnTypes;
import de.bratator.model.Statistik;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * The controller for the statistik view.
 */
public class StatistikController {
  /**
   * Reference to the main application.
   */
  private BrataTor mainApp;

  /**
   * Reference to the ribbon controller.
   */
  private RibbonController ribbonController;

  // elements from FXML
  @FXML
  private VBox statistikView;
  /**
   * The FXML loader injects these fields by matching fx:id before initialize runs. Each table row
   * is one Statistik object.
   */
  @FXML
  private TableView<Statistik> statistikTable;
  @FXML
  private TableColumn<Statistik, String> hoehleColumn;
  @FXML
  private TableColumn<Statistik, Number> ringColumn;
  @FXML
  private TableColumn<Statistik, String> ringschlussColumn;
  @FXML
  private TableColumn<Statistik, Number> messzuegeColumn;
  @FXML
  private TableColumn<Statistik, Number> laengeColumn;
  @FXML
  private TableColumn<Statistik, Number> fehlerColumn;
  @FXML
  private TableColumn<Statistik, Number> deltaColumn;
  @FXML
  private TableColumn<Statistik, Number> deltaXColumn;
  @FXML
  private TableColumn<Statistik, Number> deltaYColumn;
  @FXML
  private TableColumn<Statistik, Number> deltaZColumn;

  /**
   * Initializes the statistik table and its columns.
   */
  @FXML
  public void initialize() {
    // Single selection mode means at most one row can be selected at a time.
    statistikTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    // empty table placeholder
    statistikTable.setPlaceholder(new Label(""));

    // bind the columns to the statistik properties
    hoehleColumn.setCellValueFactory((TableColumn.CellDataFeatures<Statistik, String> features) -> {
      // The factory returns the row's property itself rather than a copy of its value, so the cell
      // observes it and redraws when that Statistik value changes.
      return features.getValue().höhleProperty();
    });
    ringColumn.setCellValueFactory((TableColumn.CellDataFeatures<Statistik, Number> features) -> {
      // The Number columns need a numeric observable from the row. A property of any other value
      // type would not compile against this column's type.
      return features.getValue().ringProperty();
    });
    ringschlussColumn
        .setCellValueFactory((TableColumn.CellDataFeatures<Statistik, String> features) -> {
          return features.getValue().ringschlussProperty();
        });
    messzuegeColumn
        .setCellValueFactory((TableColumn.CellDataFeatures<Statistik, Number> features) -> {
          return features.getValue().messzügeProperty();
        });
    laengeColumn.setCellValueFactory((TableColumn.CellDataFeatures<Statistik, Number> features) -> {
      return features.getValue().längeProperty();
    });
    fehlerColumn.setCellValueFactory((TableColumn.CellDataFeatures<Statistik, Number> features) -> {
      return features.getValue().fehlerProperty();
    });
    deltaColumn.setCellValueFactory((TableColumn.CellDataFeatures<Statistik, Number> features) -> {
      return features.getValue().deltaProperty();
    });
    deltaXColumn.setCellValueFactory((TableColumn.CellDataFeatures<Statistik, Number> features) -> {
      return features.getValue().deltaXProperty();
    });
    deltaYColumn.setCellValueFactory((TableColumn.CellDataFeatures<Statistik, Number> features) -> {
      return features.getValue().deltaYProperty();
    });
    deltaZColumn.setCellValueFactory((TableColumn.CellDataFeatures<Statistik, Number> features) -> {
      return features.getValue().deltaZProperty();
    });

    // set cell factories for editable cells
    hoehleColumn.setCellFactory(column -> new EditingCell<>(ColumnTypes.STRING));
    // Each cell gets its own EditingCell, built with the ColumnTypes constant for its column:
    // NATURAL for the ring and messzuege counts, FIX2 for length and the four deltas, PERCENT for
    // fehler and STRING for the two text columns.
    ringColumn.setCellFactory(column -> new EditingCell<>(ColumnTypes.NATURAL));
    ringschlussColumn.setCellFactory(column -> new EditingCell<>(ColumnTypes.STRING));
    messzuegeColumn.setCellFactory(column -> new EditingCell<>(ColumnTypes.NATURAL));
    laengeColumn.setCellFactory(column -> new EditingCell<>(ColumnTypes.FIX2));
    fehlerColumn.setCellFactory(column -> new EditingCell<>(ColumnTypes.PERCENT));
    deltaColumn.setCellFactory(column -> new EditingCell<>(ColumnTypes.FIX2));
    deltaXColumn.setCellFactory(column -> new EditingCell<>(ColumnTypes.FIX2));
    deltaYColumn.setCellFactory(column -> new EditingCell<>(ColumnTypes.FIX2));
    deltaZColumn.setCellFactory(column -> new EditingCell<>(ColumnTypes.FIX2));
  }

  /**
   * Sets the main application and fills the table with its statistik data.
   * 
   * @param mainApp the main application
   */
  public void setMainApp(BrataTor mainApp) {
    // The table is given the data model's sorted statistik list directly, so later changes to that
    // list show up without another call here.
    this.mainApp = mainApp;
    // set table
    statistikTable.setItems(mainApp.getDataModel().getSortedStatistik());
  }

  /**
   * Sets the ribbon controller.
   * 
   * @param ribbonController the ribbon controller
   */
  public void setRibbonController(RibbonController ribbonController) {
    // This reference is stored for setVisible, which uses it when the view is hidden.
    this.ribbonController = ribbonController;
  }

  /**
   * Shows or hides the statistik view; hiding also resets the ribbon's statistik toggle.
   * 
   * @param visible whether the view is shown
   */
  public void setVisible(boolean visible) {
    statistikView.setVisible(visible);
    if (visible) {
      // toFront moves the view above its siblings in the parent, so it covers any other view
      // stacked in the same place.
      statistikView.toFront();
    } else {
      // Hiding clears the ribbon's statistik toggle, so the toggle never stays on while the view
      // is hidden.
      ribbonController.setToggleAusgleichStatistik(false);
    }
  }
}
