/*
 * Shows a calendar popup below an anchor node and reports the picked date through a callback,
 * clamped to 1900-01-01 through 2099-12-31. A DatePicker is created only for its skin's popup
 * content, which is placed in an auto-hiding Popup with the application's stylesheets. Two paths
 * report a date: a listener for value changes and a click handler on day cells. Both set a shared
 * flag, so the optional no-selection callback runs on hide only when neither path reported a date.
 */
package de.bratator.controller;

import de.bratator.BrataTor;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.function.Consumer;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.skin.DatePickerSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;

public class DatePickerPopup
{
	// Mindest- und Höchst-Datum festlegen
	
	private static final LocalDate	MIN_DATE = LocalDate.parse( "1900-01-01");
	private static final LocalDate	MAX_DATE = LocalDate.parse( "2099-12-31");
	
	// Default-Methode
	
	public static void show( Node anchor, LocalDate currentDate, Consumer<LocalDate> onDateSelected)
	{
		show( anchor, currentDate, onDateSelected, null);
	}
	
	// Methode für Kalender-Auswahl-Popup, optional mit Rückruf, wenn kein Datum ausgewählt wurde
	
	public static void show( Node anchor, LocalDate currentDate, Consumer<LocalDate> onDateSelected, Runnable dateNotSelected)
	{
		// DatePicker-Instanz
		
		final DatePicker datePicker = new DatePicker();
		datePicker.setShowWeekNumbers( false);
		
		datePicker.setDayCellFactory(picker -> new DateCell() {
			@Override
			public void updateItem( LocalDate date, boolean empty) {
				super.updateItem( date, empty);
				if( !empty && date != null && date.getDayOfWeek() == DayOfWeek.SUNDAY)
					getStyleClass().add( "sunday");
			}
		});

		// A null current date falls back to today, so the value listener fires only for a
		// different date.
		datePicker.setValue( currentDate != null ? currentDate : LocalDate.now());
		
		// DatePicker-Skin holen
		
		final DatePickerSkin datePickerSkin = new DatePickerSkin( datePicker);
		Node popupContent = datePickerSkin.getPopupContent();
		
		// Passende CSS-Datei laden
		
		if( popupContent instanceof Parent) {
			((Parent) popupContent).getStylesheets().add( DatePickerPopup.class.getResource( "/de/bratator/view/BrataTor.css").toExternalForm());
			if( BrataTor.darkMode)
				((Parent) popupContent).getStylesheets().add( DatePickerPopup.class.getResource( "/de/bratator/view/BrataTor_Dark.css").toExternalForm());
		}
		
		// Popup erzeugen
		
		final Popup popup = new Popup();
		popup.getContent().add( popupContent);
		popup.setAutoHide( true);
		
		// A one-element array lets the lambdas below change this flag, which they could not do
		// with a plain local variable.
		final boolean[] dateSelected = {false};
		
		// keyPressed-Handler ESC
		
		popupContent.setOnKeyPressed( event -> {
			if( event.getCode() == KeyCode.ESCAPE)
				popup.hide();
		});
		
		// mouseClicked-Handler zum Bestätigen per Klick mit der Maustaste auf DateCell
		
		popupContent.addEventHandler( MouseEvent.MOUSE_CLICKED, event -> {
			Node target = (Node)event.getTarget();
			
			// Climbs from the clicked node up to the popup content, looking for an enclosing day
			// cell.
			while( target != null && target != popupContent) {
				if( target instanceof DateCell) {
					// Covers a click on the date that is already set, which leaves the value
					// unchanged and so never reaches the value listener; the flag limits this path
					// to reporting once.
					if( !dateSelected[0]) {
						LocalDate date = datePicker.getValue();
						if( date != null) {
							dateSelected[0] = true;
							// Out-of-range dates are pulled to the nearest bound, so 1899-12-31
							// becomes 1900-01-01.
							if( date.compareTo( MIN_DATE) < 0)
								date = MIN_DATE;
							else
								if( date.compareTo( MAX_DATE) > 0)
									date = MAX_DATE;
							onDateSelected.accept( date);
							popup.hide();
						}
					}
					return;
				}
				target = target.getParent();
			}
		});
		
		// valueProperty-Listener zum Bestätigen einer geänderten Auswahl
		
		datePicker.valueProperty().addListener((obs, oldDate, newDate) -> {
			// A null value is not reported; otherwise every change is reported regardless of the
			// flag.
			if( newDate != null) {
				dateSelected[0] = true;
				if( newDate.compareTo( MIN_DATE) < 0)
					newDate = MIN_DATE;
				else
					if( newDate.compareTo( MAX_DATE) > 0)
						newDate = MAX_DATE;
				onDateSelected.accept( newDate);
				popup.hide();
			}
		});
		
		// optional: onHidden, wenn kein Datum ausgewählt wurde
		
		if( dateNotSelected != null) {
			// Hiding by Escape, auto-hide or after a selection all arrive here; the flag separates
			// a dismissal from a selection.
			popup.setOnHidden(event -> {
				if( !dateSelected[0])
					dateNotSelected.run();
			});
		}
		
		// Popup anzeigen
		
		Bounds bounds = anchor.localToScreen( anchor.getBoundsInLocal());
		// Places the popup at the anchor's bottom-left corner in screen coordinates.
		popup.show( anchor, bounds.getMinX(), bounds.getMaxY());
	}
}
