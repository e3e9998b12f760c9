package de.bratator.controller;

import de.bratator.BrataTor;

import java.util.prefs.Preferences;

import javafx.scene.control.ListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * Simple wrapper class for a ListCell implementing drag &amp; drop support
 * 
 * @param <T>
 */
public abstract class DragDropListCell<T> extends ListCell<T> {
	
	/**
	 * The darkMode preference is read each time a drag enters a cell.
	 */
	protected Preferences	prefs = Preferences.userNodeForPackage( BrataTor.class);

	/**
	 * Creates wrapper ListCell, implements drag &amp; drop functionality
	 * 
	 * @param dragKey
	 *            Custom key for the Dragboard
	 * @param modes
	 *            TransferModes accepted for drag &amp; drop
	 */
	public DragDropListCell( String dragKey, TransferMode... modes) {
		super();

		// init all EventHandlers
		setOnDragDetected( event -> {
			// The dragboard only carries dragKey, which marks which kind of list a drag belongs
			// to. Drop handlers work from the list's current selection.
			Dragboard dragboard = startDragAndDrop( modes);

			ClipboardContent content = new ClipboardContent();
			content.putString( dragKey);
			dragboard.setContent( content);

			event.consume();
		});
		setOnDragOver( event -> {

			Dragboard dragboard = event.getDragboard();

			// Drops are accepted only with the same key and only on non-empty cells that are not
			// selected. So dragged items cannot be dropped onto themselves.
			if( dragboard.hasString() && dragboard.getString().equals( dragKey) && !isEmpty() && !isSelected())
				event.acceptTransferModes( modes);

			event.consume();
		});
		setOnDragEntered( event -> {
			Dragboard dragboard = event.getDragboard();

			if( dragboard.hasString() && dragboard.getString().equals( dragKey) && !isEmpty() && !isSelected()) {
				if( prefs.getBoolean( "darkMode", false))
					setStyle( "-fx-background-color: linear-gradient(#a318ff 0%, #7300bf 100%);");
				else
					setStyle( "-fx-background-color: linear-gradient(#e2b8fd 0%, #d191fb 100%);");
			}
		});
		// Always clears the inline style, whatever set it.
		setOnDragExited( event -> setStyle( ""));
		setOnDragDropped( event -> handleDragDropped( event));
	}

	/**
	 * Method is called when an item is dropped. For you to implement. You need
	 * to call event.setDropCompleted() with true if the Dragboard
	 * contains a valid string!
	 * 
	 * @param event
	 *            DragEvent from javafx.scene.input.DragEvent
	 */
	protected abstract void handleDragDropped( final DragEvent event);
}
