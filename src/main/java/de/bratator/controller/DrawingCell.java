package de.bratator.controller;

import de.bratator.draw.Zeichnung;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

/**
 * Implements an draw list cell
 */
public class DrawingCell<T> extends EditableDragDropListCell<T> {
	
	/**
	 * Create a drawing cell for the drawings ListView
	 */
	public DrawingCell() {
		// The key "Draw" limits drops to cells created with that key.
		super( "Draw", TransferMode.MOVE);
	}
	
	@Override
	protected String getImagePath() {
		return "/de/bratator/images/pencil.png";
	}
	
	@Override
	protected String getItemLabel( T item) {
		return ((Zeichnung) item).getBezeichnung();
	}
	
	@Override
	protected void setItemLabel( T item, String label) {
		((Zeichnung) item).setBezeichnung( label);
	}

	/**
	 * Callback to allow drag &amp; drop reordering of drawings
	 */
	@Override
	protected void handleDragDropped( DragEvent event) {
		// Reported as completed whenever the dragboard has a string, even if nothing was moved.
		boolean dragCompleted = false;
		
		if( event.getDragboard().hasString()) {
			if( getListView().getSelectionModel().getSelectedItems().size() >= 1) {
				// Kopie der ListView erzeugen
				
				ObservableList<T> items = FXCollections.observableArrayList( getListView().getItems());
				
				// Objekt(e) mit der Drag & Drop-Aktion ermitteln
				
				ObservableList<T> dragObject = FXCollections.observableArrayList( getListView().getSelectionModel().getSelectedItems());
				
				// vgl. Höhe des Objekts mit dem Objekt auf das gedroppt wurde
				
				long sourceHight = ((Zeichnung) dragObject.get( 0)).getDrawing_id();
				// Drawing ids give list positions. Dropping onto a lower id inserts the dragged
				// drawings before the target; dropping onto a higher id inserts them after it.
				long targetHight = ((Zeichnung) getItem()).getDrawing_id();
				
				// Objekt, auf das gedroppt wurde
				
				Zeichnung dropHight = ((Zeichnung) getItem());
				
				// ListView löschen
				
				getListView().getItems().removeAll( items);
				
				// Objekt(e) aus Kopie der ListView löschen
				
				items.removeAll( dragObject);
				
				// ListView neu befüllen mit und ohne Objekt(en)
				
				int drawingid = 0;
				// The list is rebuilt from the copy, renumbering ids from 0. Example: A0 B1 C2 D3
				// E4, with B dragged onto D (3 > 1), gives A0 C1 D2 B3 E4.
				for( Zeichnung drawing : (ObservableList<Zeichnung>) items) {
					// Objekt(e) einfügen - s.o.
					
					if( dropHight == drawing && (targetHight < sourceHight)) {
						for( Zeichnung drawing_item : (ObservableList<Zeichnung>) dragObject) {
							drawing_item.setDrawing_id( drawingid);
							getListView().getItems().add( (T) drawing_item);
							// Dragged drawings are selected again at their new place.
							getListView().getSelectionModel().select( (T) drawing_item);
							drawingid++;
						}
					}
					drawing.setDrawing_id( drawingid);
					getListView().getItems().add( (T) drawing);
					drawingid++;
					
					// Objekt(e) einfügen - s.o.
					
					if( dropHight == drawing && (targetHight > sourceHight)) {
						for( Zeichnung drawing_item : (ObservableList<Zeichnung>) dragObject) {
							drawing_item.setDrawing_id( drawingid);
							getListView().getItems().add( (T) drawing_item);
							getListView().getSelectionModel().select( (T) drawing_item);
							drawingid++;
						}
					}
				}
			}
			
			dragCompleted = true;
		}
		
		event.setDropCompleted( dragCompleted);
		event.consume();
	}
}
