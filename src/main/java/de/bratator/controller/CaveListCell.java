/*
 * List cell that shows each cave as an icon picked from its two flags beside its title, and on a
 * drop renumbers all cave ids so the selected caves sit directly above or below the cave under the
 * cell.
 */
package de.bratator.controller;

import de.bratator.model.Höhle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;

public class CaveListCell<T> extends DragDropListCell<T> {

	public CaveListCell() {
		super("Cave", TransferMode.MOVE);
	}

	/**
	 * Nummeriert die Höhlen neu, sodass die ausgewählten Einträge an der
	 * Position der Zielzelle eingefügt werden.
	 */
	@Override
	protected void handleDragDropped(DragEvent event) {
		boolean completed = false;
		if (event.getDragboard().hasString()) {
			if (getListView().getSelectionModel().getSelectedItems().size() >= 1) {
				ObservableList<Höhle> targetList = (ObservableList<Höhle>) FXCollections
						.observableArrayList(getListView().getItems());
				ObservableList<Höhle> sourceList = (ObservableList<Höhle>) FXCollections
						.observableArrayList(getListView().getSelectionModel().getSelectedItems());
				// targetId holds the first selected cave's id and sourceId the id of the cave
				// under this cell; if sourceId is smaller the selection goes above that cave, if
				// larger below it.
				long targetId = sourceList.get(0).getCave_id();
				long sourceId = ((Höhle) getItem()).getCave_id();
				Höhle innerCaveTarget = (Höhle) getItem();
				targetList.removeAll(sourceList);
				int i = 0;
				
				// Example: caves A to E with ids 0 to 4, D selected and dropped on B; 1 < 3, so
				// the ids become A 0, D 1, B 2, C 3, E 4. Only ids change here, not the list
				// order.
				for (Höhle cave : targetList) {
					if (innerCaveTarget == cave && sourceId < targetId) { // über
						for (Höhle insertItem : sourceList) {
							insertItem.setCave_id(i);
							i++;
						}
					}
					cave.setCave_id(i);
					i++;
					if (innerCaveTarget == cave && sourceId > targetId) { // unter
						for (Höhle insertItem : sourceList) {
							insertItem.setCave_id(i);
							i++;
						}
					}
				}
				
			}
			// The drop is reported completed whenever the dragboard holds a string, even with
			// nothing selected.
			completed = true;
		}

		event.setDropCompleted(completed);
		event.consume();
	}

	@Override
	public void updateItem(T item,boolean empty) {
		super.updateItem(item, empty);

		// Cells are reused, so an empty cell must drop the graphic of its previous cave.
		if (empty) {
			setText(null);
			setGraphic(null);
		}
		else {
			setText(null);
			HBox hBox = new HBox();
			hBox.getStyleClass().add("listItem");
			Image icon;
			// Verbindung picks the cross icon over the cave icon and Zeichnung the _edit variant,
			// giving four images.
			if (((Höhle) item).isVerbindung() && ((Höhle) item).isZeichnung()) {
				icon = new Image("/de/bratator/images/crossicon_edit.png");
			}
			else if (((Höhle) item).isVerbindung() && !((Höhle) item).isZeichnung()) {
				icon = new Image("/de/bratator/images/crossicon.png");
			}
			else if (!((Höhle) item).isVerbindung() && ((Höhle) item).isZeichnung()) {
				icon = new Image("/de/bratator/images/caveicon_edit.png");
			}
			else {
				icon = new Image("/de/bratator/images/caveicon.png");
			}
			ImageView imageView=new ImageView();
			imageView.setImage(icon);
			imageView.setFitWidth(18);
			imageView.setPreserveRatio(true);
			Label label = new Label();
			label.setText("  " + ((Höhle) item).getTitel());
			hBox.getChildren().addAll(new Node[]{imageView,label});			
			setGraphic(hBox);
		}
	}
}
