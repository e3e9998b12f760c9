package de.bratator.view;

import de.bratator.BrataTor;

import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Alert im Stil der Anwendung: ohne Kopfzeile und Grafik, mit Icon und Stylesheets.
 */
public class AlertDialog extends Alert {

	public AlertDialog(AlertType alertType) {
		super(alertType);
	}

	/**
	 * Wird vor showAndWait() aufgerufen, nachdem Titel, Text und Buttons gesetzt sind.
	 */
	public void create() {
		setHeaderText(null);

		Stage stage = (Stage) getDialogPane().getScene().getWindow();
		stage.getIcons().add(new Image("/de/bratator/images/icon.png")); //$NON-NLS-1$
		getDialogPane().getScene().getStylesheets().add(getClass().getResource("/de/bratator/view/BrataTor.css").toExternalForm()); //$NON-NLS-1$

		if(BrataTor.darkMode == true) {
			getDialogPane().getStylesheets().add(getClass().getResource("/de/bratator/view/BrataTor_Dark.css").toExternalForm()); //$NON-NLS-1$
		}

		// No icon in the dialog.
		setGraphic(null);
		getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
	}
}
