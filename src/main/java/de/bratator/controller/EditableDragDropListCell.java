package de.bratator.controller;

import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Klasse für allgemeine Listenelement
 */
public abstract class EditableDragDropListCell<T> extends DragDropListCell<T> {
  private HBox hbox = null;
  private HBox hboxedit = null;
  private TextField textField = null;
  Label text = null;
  // The item whose name the field edits; a reused cell may show another item when the edit ends.
  private T editItem = null;

  public EditableDragDropListCell(String startTag, TransferMode... acceptedTransferModes) {
    super(startTag, acceptedTransferModes);
  }

  /**
   * Abstract Methode. Diese gibt den Pfad zu dem Icon als String zurück.
   * 
   * @return Pfad als String
   */
  protected abstract String getImagePath();

  /**
   * Abstract Methode. Diese liest den Namen aus dem Item aus. Die Implementation findet genau dort statt wo die
   * abstracte Klasse gebraucht wird.
   * 
   * @param item
   *          Listelement
   * @return Name als String
   */
  protected abstract String getItemLabel(T item);

  /**
   * Abstract Methode. Diese schreibt den Namen in das Item. Die Implementation findet genau dort statt wo die abstracte
   * Klasse gebraucht wird.
   * 
   * @param item
   *          Listelement
   * @param text
   *          Name als String
   */
  protected abstract void setItemLabel(T item, String text);

  @Override
  public void startEdit() {
    super.startEdit();
    editItem = getItem();
    // The edit row is built once and reused while the cell shows items; updateItem drops it on an
    // empty row, so the next edit rebuilds it.
    if (hboxedit == null) {
      createTextField();
    }
    setGraphic(hboxedit);
    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    // The field is refilled from the item on every edit because a reused field may still hold text
    // from an earlier item.
    textField.setText(getItemLabel(getItem()));
    textField.requestFocus();
    textField.selectAll();
  }

  @Override
  public void commitEdit(T item) {
    super.commitEdit(item);
    // The typed text is written into the item the edit started on first, so createText below reads
    // the new name when it rebuilds the display row.
    setItemLabel(editItem, textField.getText());
    text.setText(textField.getText());
    createText(getItem());
    setGraphic(hbox);
    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
  }

  @Override
  public void cancelEdit() {
    super.cancelEdit();
    // An editing row that becomes empty is cancelled after updateItem has nulled its field.
    if (textField == null) {
      return;
    }
    // Cancel also writes the field text back, into the item the edit started on. On Escape the
    // field was first reset to the shown label text, so the name stays as it was.
    setItemLabel(editItem, textField.getText());
    createText(getItem());
    setGraphic(hbox);
    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
  }

  @Override
  public void updateItem(T item, boolean empty) {
    super.updateItem(item, empty);

    if (empty) {
      setText(null);
      setGraphic(null);
      hboxedit = null;
      textField = null;
    } else {
      setText(null);
      createText(item);
      // A cell refreshed while it edits keeps its field, or the field would lose the focus and commit.
      setGraphic(isEditing() && hboxedit != null ? hboxedit : hbox);
      setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }
  }

  private void createText(T item) {
    // Normale Anzeige für Items in der Liste
    hbox = new HBox();
    hbox.getStyleClass().add("listItem");
    Image image = new Image(getImagePath());
    ImageView imageView = new ImageView();
    imageView.setImage(image);
    // The icon is scaled to 18 px width with its aspect ratio kept.
    imageView.setFitWidth(18);
    imageView.setPreserveRatio(true);
    Label label = new Label();
    // A two-space label acts as a gap between the icon and the name.
    label.setText("  ");
    text = new Label();
    text.setText(getItemLabel(item));
    hbox.getChildren().addAll(imageView, label, text);
  }

  private void createTextField() {
    // Anzeige für Editieren eines Items
    hboxedit = new HBox();
    hboxedit.getStyleClass().add("listItem");
    Image image = new Image(getImagePath());
    ImageView imageView = new ImageView();
    imageView.setImage(image);
    imageView.setFitWidth(18);
    imageView.setPreserveRatio(true);
    Label label = new Label();
    label.setText("  ");
    textField = new TextField();
    textField.setText(getItemLabel(getItem()));
    // The text field takes all remaining row width.
    HBox.setHgrow(textField, Priority.ALWAYS);
    hboxedit.getChildren().addAll(imageView, label, textField);
    textField.setOnKeyPressed(new EventHandler<KeyEvent>() {
      // auf tasten reagieren
      @Override
      public void handle(KeyEvent event) {
        keyEventhandler(event);
      }
    });
    textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
      // beim Verlassen der List den Text mit dem Quellelement nachziehen
      @Override
      public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
        if (!newPropertyValue) {
          // updateItem nulls the field when the row becomes empty, and a focus change from the old
          // field can still arrive after that.
          if (textField != null) {
            commitEdit(getItem());
          }
        }
      }
    });
  }

  /**
   * Reagiert auf allg. Tastatureingaben
   * 
   * @param event
   *          KeyEvent {@link KeyEvent}
   */
  private void keyEventhandler(KeyEvent event) {
    // auf tasten reagieren
    if (event.getCode() == KeyCode.ESCAPE) {
      textField.setText(text.getText());
      cancelEdit();
      event.consume();
    } else if (event.getCode() == KeyCode.ENTER) {
      commitEdit(getItem());
      event.consume();
    } else if (event.getCode() == KeyCode.DOWN) {
      event.consume();
      // Moves only if the selection is above the last row. For example, with 5 items and index 4
      // selected, nothing happens.
      if (getListView().getSelectionModel().getSelectedIndex() < getListView().getItems().size() - 1) {
        // A copied DOWN event is sent to the ListView so its own key handling moves the selection.
        // Then the newly selected row is put into edit mode.
        KeyEvent fakeEvent = new KeyEvent(event.getEventType(), "A", "A", KeyCode.DOWN, false, false, false, false);
        getListView().fireEvent(fakeEvent);
        getListView().edit(getListView().getSelectionModel().getSelectedIndex());
      }
    } else if (event.getCode() == KeyCode.UP) {
      event.consume();
      // Moves only if the selection is below the first row.
      if (getListView().getSelectionModel().getSelectedIndex() > 0) {
        KeyEvent fakeEvent = new KeyEvent(event.getEventType(), "A", "A", KeyCode.UP, false, false, false, false);
        getListView().fireEvent(fakeEvent);
        getListView().edit(getListView().getSelectionModel().getSelectedIndex());
      }
    }
  }
}
