/*
 * Table cell that edits one column of a JavaFX TableView, using a text field or a combo box chosen
 * by the ColumnTypes value given at construction. startEdit snapshots the row's Linie and shows
 * the editor. Enter, Tab, arrow keys, focus loss and popup closes all end in commitEdit, which
 * applies the value, pushes an undo step built from the snapshot and, outside normal editing,
 * marks the data model unsaved and recalculates caves. _toString and _fromString convert between
 * cell value and editor text for each column type. updateItem paints error highlighting from the
 * row's status and error.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.ColumnTypes;
import de.bratator.enums.ErrorTypes;
import de.bratator.model.DatumFormat;
import de.bratator.model.Linie;
import de.bratator.undo.EditCommand;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

public class EditingCell<S, T> extends TableCell<S, T> {

	/**
	 * Created lazily on first edit and dropped again in updateItem when the cell becomes empty, so
	 * a reused cell builds fresh editors.
	 */
	private TextField textField = null;
	private ComboBox comboBox = null;
	/**
	 * Selects the editor kind in startEdit and the text conversion in _toString and _fromString.
	 */
	private ColumnTypes columnType;
	/**
	 * When set, updateItem highlights this cell if the row's Linie reports this same error.
	 */
	private ErrorTypes errorType = null;
	/**
	 * Choices handed to every combo box this cell creates; stays null when the constructor used
	 * takes no list.
	 */
	private ObservableList<T> items = null;
	/**
	 * Set by getNextColumn when Tab wraps past the last or first column, and read and reset by the
	 * Tab branch of keyEventhandler to move one row down or up.
	 */
	private boolean rowDown = false;
	private boolean rowUp = false;
	/**
	 * Set by Escape so a commit arriving after editing has ended is ignored; commitEdit resets it.
	 */
	private boolean cancel = false;
	/**
	 * True while a dropdown or date picker popup is open, so the text field's focus loss does not
	 * commit and the arrow keys stay with the list.
	 */
	private boolean numberBoxDropdown = false;
	private boolean stringBoxDropdown = false;
	private boolean datePickerOpen = false;
	private BrataTor mainApp = null;
	private CaveListController cavelistController = null;
	/**
	 * When true and no cave list controller is given, a commit made after editing has ended
	 * recalculates all caves.
	 */
	private boolean calcAll = false;

	/**
	 * Copy of the row taken in startEdit, used as the before state of the undo step;
	 * lineBeforeSource keeps the live object so recordEditUndo can check that the row still holds
	 * it.
	 */
	private Linie lineBefore = null;
	private Linie lineBeforeSource = null;

	/**
	 * Read in updateItem for the darkMode flag that picks the highlight colours.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	/**
	 * The constructors differ only in which optional collaborators they set; fields left unset
	 * stay null or false and switch off the matching behaviour.
	 */
	public EditingCell(ColumnTypes columnType) {
		this.columnType = columnType;
	}

	public EditingCell(BrataTor mainApp,ColumnTypes columnType) {
		this.mainApp = mainApp;
		this.columnType = columnType;
	}

	public EditingCell(BrataTor mainApp,boolean calcAll, ColumnTypes columnType) {
		this.mainApp = mainApp;
		this.columnType = columnType;
		this.calcAll = calcAll;
	}

	public EditingCell(BrataTor mainApp, boolean calcAll, ColumnTypes columnType, ObservableList<T> items) {
		this.mainApp = mainApp;
		this.columnType = columnType;
		this.calcAll = calcAll;
		this.items = items;
	}

	public EditingCell(BrataTor mainApp, CaveListController cavelistController, ColumnTypes columnType) {
		this.mainApp = mainApp;
		this.cavelistController = cavelistController;
		this.columnType = columnType;
	}

	public EditingCell(BrataTor mainApp, CaveListController cavelistController, ColumnTypes columnType, ErrorTypes errorType) {
		this.mainApp = mainApp;
		this.cavelistController = cavelistController;
		this.columnType = columnType;
		this.errorType = errorType;
	}

	public EditingCell(BrataTor mainApp, CaveListController cavelistController, ColumnTypes columnType, ObservableList<T> items) {
		this.mainApp = mainApp;
		this.cavelistController = cavelistController;
		this.columnType = columnType;
		this.items = items;
	}

	public EditingCell(BrataTor mainApp, CaveListController cavelistController, ColumnTypes columnType, ObservableList<T> items, ErrorTypes errorType) {
		this.mainApp = mainApp;
		this.cavelistController = cavelistController;
		this.columnType = columnType;
		this.items = items;
		this.errorType = errorType;
	}

	@Override
	public void startEdit() {
		// The snapshot is taken before super.startEdit so it holds the values from before any
		// edit; it is only needed when an undo manager can be reached through mainApp.
		if (mainApp != null && getTableRow() != null && getTableRow().getItem() instanceof Linie) {
			lineBefore = ((Linie) getTableRow().getItem()).clone();
			lineBeforeSource = (Linie) getTableRow().getItem();
		}
		super.startEdit();
		if (columnType == ColumnTypes.DATE) {
			if (textField == null) {
				createTextField();
			}
			// The handler below is installed again on every edit of a DATE cell and replaces the
			// earlier one.
			textField.setText(_toString());
			textField.setOnMouseClicked(event -> {
				if (event.getClickCount() == 2) {
					LocalDate current;
					try {
						DateTimeFormatter fmt = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead());
						// Commas become dots and expandYear runs first, so typed input in the read
						// format is accepted. If parsing fails, the picker opens on today and the
						// field is cleared.
						current = LocalDate.parse(DatumFormat.expandYear(textField.getText().replace(",", ".")), fmt);
						textField.setText(DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite()).format(current));
					} catch (Exception ex) {
						current = LocalDate.now();
						textField.setText("");
					}
					// Keeps the focus listener from committing while the picker holds focus; both
					// the select and the cancel callbacks clear it again.
					datePickerOpen = true;
					DatePickerPopup.show(textField, current, selected -> {
						datePickerOpen = false;
						DateTimeFormatter writeFormatter = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
						textField.setText(writeFormatter.format(selected));
						// Focus is requested later, after the popup has closed, so the field gets
						// focus back once the popup is gone.
						Platform.runLater(() -> {
							textField.requestFocus();
							textField.selectAll();
						});
					}, () -> {
						datePickerOpen = false;
						Platform.runLater(() -> textField.requestFocus());
					});
					event.consume();
				}
			});
			setGraphic(textField);
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			textField.requestFocus();
			textField.selectAll();
		} else if (columnType == ColumnTypes.COMBOBOX || columnType == ColumnTypes.NUMBERBOX || columnType == ColumnTypes.STRINGBOX) {
			// NUMBERBOX and STRINGBOX edit in a text field, and the combo box only appears on
			// double-click. The text field must exist before the combo box is built, because the
			// combo box setup installs the field's mouse handler.
			if (columnType == ColumnTypes.NUMBERBOX) {
				if (textField == null) {
					createTextField();
				}
				if (comboBox == null) {
					createNumberBoxComboBox();
				}
				textField.setText(_toString());
				setGraphic(textField);
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				textField.requestFocus();
				textField.selectAll();
			} else if (columnType == ColumnTypes.STRINGBOX) {
				if (textField == null) {
					createTextField();
				}
				if (comboBox == null) {
					createStringBoxComboBox();
				}
				textField.setText(_toString());
				setGraphic(textField);
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				textField.requestFocus();
				textField.selectAll();
			} else {
				if (comboBox == null) {
					createComboBox();
				}
				comboBox.setValue(getItem());
				setGraphic(comboBox);
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				comboBox.show();
				comboBox.requestFocus();
			}
		} else {
			if (textField == null) {
				createTextField();
			}
			textField.setText(_toString());
			setGraphic(textField);
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			textField.requestFocus();
			textField.selectAll();
		}
	}

	@Override
	public void cancelEdit() {
		// After Escape the snapshot is dropped so no undo step can be recorded for this edit.
		if (cancel) {
			lineBefore = null;
		}
		super.cancelEdit();
		// COMBOBOX cells, and cells with no text field yet, only reset the combo box if one
		// exists.
		if (columnType == ColumnTypes.COMBOBOX || textField == null) {
			if (comboBox != null) {
				setText(_toString());
				comboBox.setValue(getItem());
				setContentDisplay(ContentDisplay.TEXT_ONLY);
			}
		} else {
			setText(_toString());
			textField.setText(_toString());
			setContentDisplay(ContentDisplay.TEXT_ONLY);
		}
	}

	@Override
	public void commitEdit(T item) {
		// A focus-loss commit can arrive after the table has already ended editing. The base
		// commit would do nothing then, so the edit-commit event is built and fired by hand
		// against this row and column.
		if (!isEditing()) {
			if (!cancel) {
				final TableView table = getTableView();
				if (table != null) {
					final TablePosition position = new TablePosition(getTableView(), getTableRow().getIndex(), getTableColumn());
					final TableColumn.CellEditEvent editEvent = new TableColumn.CellEditEvent(table, position, TableColumn.editCommitEvent(), item);
					Event.fireEvent(getTableColumn(), editEvent);
					recordEditUndo();
					if (mainApp != null) {
						// Only this path marks the model unsaved and starts recalculation: for the
						// selected caves when a cave list controller is set, otherwise for all
						// caves if calcAll is true.
						mainApp.getDataModel().setSaved(false);
						if (cavelistController != null) {
							mainApp.getDataModel().setExcel(false);
							mainApp.getDataModel().editSelectedCaves(cavelistController.getSelectedCaves());
						} else if (calcAll) {
							mainApp.getDataModel().editAllCaves();
						}
					}
				}
				// Shows the committed value right away, since the table did not refresh the cell
				// through its own editing path.
				updateItem(item, false);
			}
		} else {
			// super.commitEdit fires the column's edit-commit event, so any handler that writes
			// the value has run before recordEditUndo snapshots the row.
			super.commitEdit(item);
			recordEditUndo();
		}
		cancel = false;
	}

	/**
	 * Pushes an undo step only when a snapshot exists, the row still holds the same Linie object
	 * that was copied in startEdit, and at least one field differs. Every path leaves lineBefore
	 * null, so one edit records at most once.
	 */
	private void recordEditUndo() {
		if (mainApp == null || lineBefore == null) {
			return;
		}
		if (!(getTableRow().getItem() instanceof Linie)) {
			return;
		}
		// Reference comparison: a reused cell can show another Linie by now, and pairing its state
		// with the old snapshot would give a wrong undo step.
		if (getTableRow().getItem() != lineBeforeSource) {
			lineBefore = null;
			return;
		}
		Linie lineAfter = ((Linie) getTableRow().getItem()).clone();
		if (fieldsEqual(lineBefore, lineAfter)) {
			lineBefore = null;
			return;
		}
		mainApp.getDataModel().getUndoManager().push(new EditCommand(Collections.singletonList(lineBefore), Collections.singletonList(lineAfter)));
		lineBefore = null;
	}

	/**
	 * Field-by-field comparison of two Linie copies: == for fields compared by value,
	 * Objects.equals for the others, so null on both sides counts as equal.
	 */
	private boolean fieldsEqual(Linie a, Linie b) {
		return Objects.equals(a.getStatus(), b.getStatus())
			&& Objects.equals(a.getRefHöhle(), b.getRefHöhle())
			&& a.getRefGang() == b.getRefGang()
			&& Objects.equals(a.getRefPunkt(), b.getRefPunkt())
			&& a.getGang() == b.getGang()
			&& Objects.equals(a.getPunkt(), b.getPunkt())
			&& Objects.equals(a.getStart(), b.getStart())
			&& Objects.equals(a.getEnde(), b.getEnde())
			&& a.getLänge() == b.getLänge()
			&& a.getAzimut() == b.getAzimut()
			&& a.getNeigung() == b.getNeigung()
			&& a.getTiefe() == b.getTiefe()
			&& a.getRefTiefe() == b.getRefTiefe()
			&& Objects.equals(a.getQuerschnitt(), b.getQuerschnitt())
			&& a.getLinks() == b.getLinks()
			&& a.getRechts() == b.getRechts()
			&& a.getOben() == b.getOben()
			&& a.getUnten() == b.getUnten()
			&& a.getGerät() == b.getGerät()
			&& a.getRichtung() == b.getRichtung()
			&& a.getGewicht() == b.getGewicht()
			&& a.getRing() == b.getRing()
			&& a.getFarbe() == b.getFarbe()
			&& a.getEbene() == b.getEbene()
			&& Objects.equals(a.getDatum(), b.getDatum())
			&& a.getVermesser() == b.getVermesser()
			&& Objects.equals(a.getBezeichnung(), b.getBezeichnung())
			&& Objects.equals(a.getInfo(), b.getInfo())
			&& Objects.equals(a.getMaterial(), b.getMaterial())
			&& Objects.equals(a.getMaßnahmen(), b.getMaßnahmen())
			&& Objects.equals(a.getBemerkung(), b.getBemerkung())
			&& a.getRefX() == b.getRefX()
			&& a.getRefY() == b.getRefY()
			&& a.getRefZ() == b.getRefZ()
			&& a.getX() == b.getX()
			&& a.getY() == b.getY()
			&& a.getZ() == b.getZ()
			&& Objects.equals(a.getProfil(), b.getProfil())
			&& a.getProfilX() == b.getProfilX()
			&& a.getProfilY() == b.getProfilY()
			&& Objects.equals(a.getLinked(), b.getLinked());
	}

	@Override
	public void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		// Empty rows clear text, style and tooltip, and discard both editors.
		if (empty) {
			setText(null);
			setGraphic(null);
			setStyle("");
			setTooltip(null);
			textField = null;
			comboBox = null;
		} else {
			// During editing the existing editor is shown again; a new one is filled from the item
			// only when it had to be created here.
			if (isEditing()) {
				if (columnType == ColumnTypes.COMBOBOX) {
					if (comboBox == null) {
						createComboBox();
						comboBox.setValue(getItem());
					}
					setGraphic(comboBox);
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				} else {
					if (textField == null) {
						createTextField();
						textField.setText(_toString());
					}
					setGraphic(textField);
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				}
			} else {
				setText(_toString());
				setContentDisplay(ContentDisplay.TEXT_ONLY);
			}
			if (errorType != null) {
				TableRow currentRow = getTableRow();
				Linie linie = (currentRow == null ? null : (Linie) currentRow.getItem());
				// A row with status x (any case) paints the REFERENZ column blue as deactivated.
				// For other statuses, a cell whose errorType equals the row's error turns red with
				// the error as tooltip, and anything else is reset.
				if (linie != null && linie.getStatus().toLowerCase().equals("x") && errorType == ErrorTypes.REFERENZ) {
					if (prefs.getBoolean("darkMode", false)) {
						setStyle("-fx-background-color: linear-gradient(#016fe0 0%, #0053a8 100%);");
					} else {
						setStyle("-fx-background-color: linear-gradient(#8fbae6 0%, #6ea9e6 100%)");
					}
					setTooltip(new Tooltip(Messages.getString("CaveDataTableController.StatusDeaktiviert")));
				} else if (linie != null && !linie.getStatus().toLowerCase().equals("x") && errorType == linie.getError()) {
					if (prefs.getBoolean("darkMode", false)) {
						setStyle("-fx-background-color: linear-gradient(#b40023 0%, #89011b 100%);");
					} else {
						setStyle("-fx-background-color: linear-gradient(#e68396 0%, #e5657e 100%)");
					}
					setTooltip(new Tooltip(linie.getError().toString()));
				} else {
					setStyle("");
					setTooltip(null);
				}
				// Runs after the block above and overrides it: status y paints the LÄNGE column
				// blue with the total tooltip.
				if (linie != null && linie.getStatus().toLowerCase().equals("y") && errorType == ErrorTypes.LÄNGE) {
					if (prefs.getBoolean("darkMode", false)) {
						setStyle("-fx-background-color: linear-gradient(#016fe0 0%, #0053a8 100%);");
					} else {
						setStyle("-fx-background-color: linear-gradient(#8fbae6 0%, #6ea9e6 100%)");
					}
					setTooltip(new Tooltip(Messages.getString("CaveDataTableController.StatusTotal")));
				}
			}
		}
	}

	private void createTextField() {
		textField = new TextField(_toString());
		// Fills the cell's width minus the graphic-text gap on both sides.
		textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
		textField.setAlignment(this.getAlignment());
		textField.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent keyEvent) {
				keyEventhandler(keyEvent);
			}
		});
		textField.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Leaving the field commits its parsed text, except while a dropdown or date
				// picker is open, because opening them takes focus from the field.
				if (!newValue && textField != null && !numberBoxDropdown && !stringBoxDropdown && !datePickerOpen) {
					commitEdit(_fromString());
				}
			}
		});
	}

	private void createComboBox() {
		comboBox = new ComboBox<>(items);
		comboBox.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent keyEvent) {
				keyEventhandler(keyEvent);
			}
		});
		comboBox.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// A COMBOBOX cell commits its selected value as soon as the box loses focus.
				if (!newValue && comboBox != null) {
					commitEdit(_fromString());
				}
			}
		});
	}

	/**
	 * Needs textField to be set already, because it installs the field's double-click handler.
	 */
	private void createNumberBoxComboBox() {
		comboBox = new ComboBox<>(items);
		comboBox.setVisibleRowCount(16);
		comboBox.showingProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// When the list closes, only the part before the first space goes into the field:
				// choosing "12 North" writes "12". A space at index 0 leaves the string whole.
				if (!newValue) {
					numberBoxDropdown = false;
					String s;
					if (comboBox.getValue() != null && textField != null) {
						s = comboBox.getValue().toString();
						int pos = 0;
						if ((pos = s.indexOf(" ")) >= 1) {
							s = s.substring(0, pos);
						}
						textField.setText(s);
					}
					setGraphic(textField);
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
					textField.requestFocus();
				}
			}
		});
		textField.setOnMouseClicked(new EventHandler() {

			@Override
			public void handle(Event event) {
				// Double-click preselects the first item starting with the field text plus a
				// space, so "12" matches "12 North" but not "123 East".
				if (((MouseEvent) event).getClickCount() == 2) {
					numberBoxDropdown = true;
					comboBox.setValue(null);
					comboBox.getSelectionModel().clearSelection();
					for (int i = 0; i < comboBox.getItems().size(); i++) {
						if (comboBox.getItems().get(i).toString().startsWith(textField.getText() + " ")) {
							comboBox.getSelectionModel().select(i);
							break;
						}
					}
					setGraphic(comboBox);
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
					comboBox.show();
					comboBox.requestFocus();
				}
			}
		});
	}

	private void createStringBoxComboBox() {
		comboBox = new ComboBox<>(items);
		comboBox.setVisibleRowCount(16);
		comboBox.showingProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// On close the full text of the chosen item is copied, unlike the number box,
				// which keeps only the leading token.
				if (!newValue) {
					stringBoxDropdown = false;
					String s;
					if (comboBox.getValue() != null && textField != null) {
						s = comboBox.getValue().toString();
						textField.setText(s);
					}
					setGraphic(textField);
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
					textField.requestFocus();
				}
			}
		});
		textField.setOnMouseClicked(new EventHandler() {

			@Override
			public void handle(Event event) {
				if (((MouseEvent) event).getClickCount() == 2) {
					if (mainApp != null) {
						mainApp.getDataModel().getHöhlenNummern();
					}
					stringBoxDropdown = true;
					comboBox.setValue(null);
					comboBox.getSelectionModel().clearSelection();
					for (int i = 0; i < comboBox.getItems().size(); i++) {
						// Items are matched by their whole text here, not by prefix.
						if (comboBox.getItems().get(i).toString().equals(textField.getText())) {
							comboBox.getSelectionModel().select(i);
							break;
						}
					}
					setGraphic(comboBox);
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
					comboBox.show();
					comboBox.requestFocus();
				}
			}
		});
	}

	private void keyEventhandler(KeyEvent keyEvent) {
		if (keyEvent.getCode() == KeyCode.ESCAPE) {
			cancel = true;
			cancelEdit();
			keyEvent.consume();
		} else if (keyEvent.getCode() == KeyCode.ENTER) {
			commitEdit(_fromString());
			keyEvent.consume();
			// Focus goes back to the table so the keyboard keeps working after Enter.
			getTableView().requestFocus();
		} else if (keyEvent.getCode() == KeyCode.TAB) {
			commitEdit(_fromString());
			keyEvent.consume();
			// Shift+Tab moves backward. getNextColumn may set rowDown or rowUp as a side effect,
			// so it must be called before those flags are read.
			TableColumn<S, ?> nextColumn = getNextColumn(!keyEvent.isShiftDown());
			if (nextColumn != null) {
				if (rowDown) {
					KeyEvent k = null;
					rowDown = false;
					// A synthetic DOWN key moves the table's selection, and edit then opens the
					// first column of the next row. The index is clamped, so on the last row
					// editing stays on that row.
					k = new KeyEvent(keyEvent.getEventType(), "A", "A", KeyCode.DOWN, false, false, false, false);
					if (getTableRow().getIndex() < getTableView().getItems().size() - 1) {
						getTableView().fireEvent(k);
					}
					getTableView().scrollToColumn(nextColumn);
					getTableView().edit(Math.min(getTableRow().getIndex() + 1, getTableView().getItems().size() - 1), nextColumn);
				} else if (rowUp) {
					KeyEvent k = null;
					rowUp = false;
					k = new KeyEvent(keyEvent.getEventType(), "A", "A", KeyCode.UP, false, false, false, false);
					if (getTableRow().getIndex() > 0) {
						getTableView().fireEvent(k);
					}
					getTableView().scrollToColumn(nextColumn);
					getTableView().edit(Math.max(getTableRow().getIndex() - 1, 0), nextColumn);
				} else {
					getTableView().scrollToColumn(nextColumn);
					getTableView().edit(getTableRow().getIndex(), nextColumn);
				}
			}
		} else if (keyEvent.getCode() == KeyCode.DOWN && !numberBoxDropdown && !stringBoxDropdown && columnType != ColumnTypes.COMBOBOX) {
			commitEdit(_fromString());
			keyEvent.consume();
			if (getTableRow().getIndex() < getTableView().getItems().size() - 1) {
				KeyEvent k = new KeyEvent(keyEvent.getEventType(), "A", "A", KeyCode.DOWN, false, false, false, false);
				getTableView().fireEvent(k);
			}
			getTableView().edit(Math.min(getTableRow().getIndex() + 1, getTableView().getItems().size() - 1), getTableColumn());
		} else if (keyEvent.getCode() == KeyCode.UP && !numberBoxDropdown && !stringBoxDropdown && columnType != ColumnTypes.COMBOBOX) {
			commitEdit(_fromString());
			keyEvent.consume();
			if (getTableRow().getIndex() > 0) {
				KeyEvent k = new KeyEvent(keyEvent.getEventType(), "A", "A", KeyCode.UP, false, false, false, false);
				getTableView().fireEvent(k);
			}
			getTableView().edit(Math.max(getTableRow().getIndex() - 1, 0), getTableColumn());
		}
	}

	/**
	 * Collects the editable, visible leaf columns in display order and steps one position with
	 * wraparound. With 5 such columns, Tab from index 4 gives 0 and sets rowDown. Fewer than two
	 * columns returns null, so Tab only commits.
	 */
	private TableColumn<S, ?> getNextColumn(boolean forward) {
		List<TableColumn<S, ?>> columns = new ArrayList<>();
		for (TableColumn<S, ?> column : getTableView().getColumns()) {
			columns.addAll(getLeaves(column));
		}
		if (columns.size() < 2) {
			return null;
		}
		int currentIndex = columns.indexOf(getTableColumn());
		// If the current column is not in the list, indexOf gives -1: forward then lands on index
		// 0 without rowDown, and backward wraps to the last column and sets rowUp.
		int nextIndex = currentIndex;
		if (forward) {
			nextIndex++;
			if (nextIndex > columns.size() - 1) {
				nextIndex = 0;
				rowDown = true;
			}
		} else {
			nextIndex--;
			if (nextIndex < 0) {
				nextIndex = columns.size() - 1;
				rowUp = true;
			}
		}
		return columns.get(nextIndex);
	}

	/**
	 * Recurses through nested columns; only columns with no children can be edit targets.
	 */
	private List<TableColumn<S, ?>> getLeaves(TableColumn<S, ?> parent) {
		List<TableColumn<S, ?>> columns = new ArrayList<>();
		if (parent.getColumns().isEmpty()) {
			if (parent.isEditable() && parent.isVisible()) {
				columns.add(parent);
			}
			return columns;
		} else {
			for (TableColumn<S, ?> column : parent.getColumns()) {
				columns.addAll(getLeaves(column));
			}
			return columns;
		}
	}

	/**
	 * DecimalFormat uses the default locale's separators, so "0.00" can print a comma; _fromString
	 * turns commas back into dots before parsing. Examples: DECIMAL2 prints 3.456 as 3.46, and
	 * DECIMAL1 prints 2.0 as 2.
	 */
	private String _toString() {
		DecimalFormat df = null;
		if (columnType == ColumnTypes.NATURAL || columnType == ColumnTypes.NUMBER) {
			df = new DecimalFormat("0");
			return getItem() == null ? "" : df.format(getItem());
		} else if (columnType == ColumnTypes.FIX2) {
			df = new DecimalFormat("0.00");
			return getItem() == null ? "" : df.format(getItem());
		} else if (columnType == ColumnTypes.DECIMAL1) {
			df = new DecimalFormat("0.#");
			return getItem() == null ? "" : df.format(getItem());
		} else if (columnType == ColumnTypes.DECIMAL2) {
			df = new DecimalFormat("0.##");
			return getItem() == null ? "" : df.format(getItem());
		} else if (columnType == ColumnTypes.DECIMAL3) {
			df = new DecimalFormat("0.###");
			return getItem() == null ? "" : df.format(getItem());
		} else if (columnType == ColumnTypes.PERCENT) {
			// The percent sign in the pattern multiplies by 100, so 0.125 displays as 12.5 %.
			df = new DecimalFormat("0.## %");
			return getItem() == null ? "" : df.format(getItem());
		} else if (columnType == ColumnTypes.DATE) {
			DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
			return getItem() == null ? "" : dateFormat.format((TemporalAccessor) getItem());
		} else if (columnType == ColumnTypes.STRING) {
			return getItem() == null ? "" : getItem().toString();
		} else if (columnType == ColumnTypes.COMBOBOX || columnType == ColumnTypes.NUMBERBOX || columnType == ColumnTypes.STRINGBOX) {
			return getItem() == null ? "" : getItem().toString();
		} else {
			return "";
		}
	}

	/**
	 * Each numeric branch turns commas into dots and parses as double. Any parse failure gives
	 * Integer.valueOf(0), DATE gives null, and column types without a branch here, PERCENT among
	 * them, also give null.
	 */
	private T _fromString() {
		if (columnType == ColumnTypes.NATURAL) {
			try {
				String s = textField.getText();
				s = s.replace(",", ".");
				// Rounds, then clamps at zero: "-3,6" gives -3.6, rounds to -4 and becomes 0.
				return (T) Long.valueOf(Math.max(0, Math.round(Double.parseDouble(s))));
			} catch (Exception ex) {
				return (T) Integer.valueOf(0);
			}
		} else if (columnType == ColumnTypes.NUMBER) {
			try {
				String s = textField.getText();
				s = s.replace(",", ".");
				return (T) Long.valueOf(Math.round(Double.parseDouble(s)));
			} catch (Exception ex) {
				return (T) Integer.valueOf(0);
			}
		} else if (columnType == ColumnTypes.DECIMAL1) {
			try {
				String s = textField.getText();
				s = s.replace(",", ".");
				// Rounds to one decimal by scaling: "1,26" gives 12.6, rounds to 13, then 1.3.
				return (T) Double.valueOf((Math.round(10 * Double.parseDouble(s)) / 10.0));
			} catch (Exception ex) {
				return (T) Integer.valueOf(0);
			}
		} else if (columnType == ColumnTypes.DECIMAL2 || columnType == ColumnTypes.FIX2) {
			try {
				String s = textField.getText();
				s = s.replace(",", ".");
				return (T) Double.valueOf((Math.round(100 * Double.parseDouble(s)) / 100.0));
			} catch (Exception ex) {
				return (T) Integer.valueOf(0);
			}
		} else if (columnType == ColumnTypes.DECIMAL3) {
			try {
				String s = textField.getText();
				s = s.replace(",", ".");
				return (T) Double.valueOf((Math.round(1000 * Double.parseDouble(s)) / 1000.0));
			} catch (Exception ex) {
				return (T) Integer.valueOf(0);
			}
		} else if (columnType == ColumnTypes.DATE) {
			try {
				DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead());
				return (T) (LocalDate.parse(DatumFormat.expandYear(textField.getText().replace(",", ".")), dateFormat));
			} catch (Exception ex) {
				return null;
			}
		} else if (columnType == ColumnTypes.STRING) {
			return (T) textField.getText();
		} else if (columnType == ColumnTypes.COMBOBOX) {
			return (T) comboBox.getValue();
		} else if (columnType == ColumnTypes.NUMBERBOX) {
			try {
				String s = textField.getText();
				s = s.replace(",", ".");
				int pos = 0;
				// Drops anything after the first space, so "12 North" parses as 12; text that is
				// not an integer, such as "12.5", falls into the catch and gives 0.
				if ((pos = s.indexOf(" ")) >= 1) {
					s = s.substring(0, pos);
				}
				return (T) Long.valueOf(Long.parseLong(s));
			} catch (Exception ex) {
				return (T) Integer.valueOf(0);
			}
		} else if (columnType == ColumnTypes.STRINGBOX) {
			return (T) textField.getText();
		} else {
			return null;
		}
	}
}
