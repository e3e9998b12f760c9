/*
 * List cell for sheets labelled with their Bezeichnung; a drop rebuilds the list view with clones
 * of the selected sheets placed above or below the sheet under the cell, numbering every sheet
 * consecutively and selecting the clones.
 */
package de.bratator.controller;

import de.bratator.model.Sheet;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

public class CaveSheetCell<T> extends EditableDragDropListCell<T> {

	public CaveSheetCell() {
		super("Sheet", TransferMode.COPY_OR_MOVE);
	}

	@Override
	protected String getImagePath() {
		return "/de/bratator/images/document_empty.png";
	}

	@Override
	protected String getItemLabel(T t) {
		return ((Sheet) t).getBezeichnung();
	}

	@Override
	protected void setItemLabel(T t,String s) {
		((Sheet) t).setBezeichnung(s);
	}

	/**
	 * Baut die Liste neu auf und fügt Kopien der ausgewählten Blätter an der
	 * Position der Zielzelle ein; beim Verschieben entfallen die Originale.
	 */
	@Override
	protected void handleDragDropped(DragEvent event) {
		boolean completed = false;
		if (event.getDragboard().hasString()) {
			if (getListView().getSelectionModel().getSelectedItems().size() >= 1) {
				ObservableList<Sheet> targetList = (ObservableList<Sheet>) FXCollections
						.observableArrayList(getListView().getItems());
				ObservableList<Sheet> sourceList = (ObservableList<Sheet>) FXCollections
						.observableArrayList(getListView().getSelectionModel().getSelectedItems());
				// targetId is the first selected sheet's number and sourceId that of the sheet
				// under this cell; a smaller sourceId puts the clones above it, a larger one
				// below.
				long targetId = sourceList.get(0).getSheet();
				long sourceId = ((Sheet) getItem()).getSheet();
				Sheet innerSheetTarget = (Sheet) getItem();
				// targetList holds every item, so this empties the list view; the loop re-adds all
				// sheets in their new order.
				getListView().getItems().removeAll(targetList);
				// On a move the originals leave the list and only their clones return; on a copy
				// both stay.
				if (event.getTransferMode() == TransferMode.MOVE) {
					targetList.removeAll(sourceList);
				}
				int i = 0;
				
				// Example: S3 dropped on S1 among S0 to S3 as a move gives S0, clone of S3, S1, S2
				// numbered 0 to 3; as a copy S3 also stays as number 4.
				for (Sheet sheet : targetList) {
					if (innerSheetTarget == sheet && sourceId < targetId) { // über
						for (Sheet insertItem : sourceList) {
							insertItem = insertItem.clone();
							insertItem.setSheet(i);
							getListView().getItems().add((T) insertItem);
							getListView().getSelectionModel().select((T) insertItem);
							i++;
						}
					}
					sheet.setSheet(i);
					getListView().getItems().add((T) sheet);
					i++;
					if (innerSheetTarget == sheet && sourceId > targetId) { // unter
						for (Sheet insertItem : sourceList) {
							insertItem = insertItem.clone();
							insertItem.setSheet(i);
							getListView().getItems().add((T) insertItem);
							getListView().getSelectionModel().select((T) insertItem);
							i++;
						}
					}
				}
				
			}
			completed = true;
		}

		event.setDropCompleted(completed);
		event.consume();
	}
}
