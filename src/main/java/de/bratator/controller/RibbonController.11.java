package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.Regel;
import de.bratator.model.ColorTemplate;
import de.bratator.model.Symbol;
import de.bratator.view.AlertDialog;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;

public class RibbonController {
	
	private BrataTor mainApp;
	private CaveDataTableController cavedatatableController;
	private Plan2DController plan2DController;
	private CaveListController cavelistController;
	private ElementController elementController;
	private DrawingController drawingController;
	private SetupController setupController;
	
	private boolean ansichtLaden = false;
	
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	
	private Zeichnung zeichnung;
	
	@FXML
	private TabPane tabPane;
	@FXML
	private Tab tabDaten;
	@FXML
	private Tab tabGrafik;
	@FXML
	private Tab tabZeichnung;
	@FXML
	private Tab tabElemente;
	
	@FXML
	private ComboBox<Regel> comboboxRibbonRegel;
	
	@FXML
	private ToggleButton toggleRibbonExpand;
	
	@FXML
	private ToggleButton toggleDrawElement;
	@FXML
	private ToggleButton toggleDrawChange;
	@FXML
	private ToggleButton toggleDrawSelect;
	@FXML
	private ToggleButton toggleDrawMove;
	@FXML
	private ToggleButton toggleDrawDelete;
	@FXML
	private ToggleButton toggleDrawBack;
	@FXML
	private ToggleButton toggleDrawFront;
	
	@FXML
	private ComboBox<ColorTemplate> comboboxColorTemplate;
	@FXML
	private ColorPicker colorPicker;
	@FXML
	private ColorPicker colorPickerFill;
	
	@FXML
	private ToggleButton toggleDrawMesslinien;
	@FXML
	private ToggleButton toggleVorlageAnpassen;
	@FXML
	private ToggleButton togglePolyline;
	@FXML
	private ToggleButton toggleDrawUmrandung;
	@FXML
	private ToggleButton toggleDrawClose;
	@FXML
	private ToggleButton toggleDrawFloodFill;

	@FXML
	private ComboBox<Symbol> comboboxSymbol;
	@FXML
	private ToggleButton toggleSymbole;
	@FXML
	private ToggleButton toggleMuster;

	
	/**
	 * Clears the five tool toggles and toggleVorlageAnpassen, then selects only the given button;
	 * null leaves all of them off. Front/Back, Messlinien and the polyline and fill toggles are
	 * left untouched.
	 */
	private void setToggleDraw(ToggleButton draw) {
		toggleDrawElement.selectedProperty().set(false);
		toggleDrawChange.selectedProperty().set(false);
		toggleDrawSelect.selectedProperty().set(false);
		toggleDrawMove.selectedProperty().set(false);
		toggleDrawDelete.selectedProperty().set(false);
		
		toggleVorlageAnpassen.selectedProperty().set(false);
		
		if (draw != null)
			draw.selectedProperty().set(true);
	}

	@FXML
	public void handleDrawView() {
		// Acts only on the drawing tab. All tool toggles are cleared, leaving the view mode with
		// the default cursor.
		if (tabPane.getSelectionModel().getSelectedItem() != tabZeichnung)
			return;

		setToggleDraw(null);

		plan2DController.switchModus(DrawModus.VIEW);
		plan2DController.setCursor(Cursor.DEFAULT);
	}

		
	public boolean isTabElemente() {
		if (tabPane.getSelectionModel().getSelectedItem() == tabElemente)
			return true;
		else		
			return false;
	}

	public boolean isTabGrafik() {
		if (tabPane.getSelectionModel().getSelectedItem() == tabGrafik)
			return true;
		else		
			return false;
	}

	public boolean isTabZeichnung() {
		if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung)
			return true;
		else		
			return false;
	}
	
	public boolean isZeichnen() {
		// True only on the element tab; the toggle state is ignored on every other tab.
		if (tabPane.getSelectionModel().getSelectedItem() == tabElemente && toggleDrawElement.selectedProperty().getValue())
			return true;
		else		
			return false;
	}	

	public boolean isAuswahl() {
		if (tabPane.getSelectionModel().getSelectedItem() == tabElemente && toggleDrawSelect.selectedProperty().getValue())
			return true;
		else		
			return false;
	}
	
	public boolean isVerschieben() {
		if (tabPane.getSelectionModel().getSelectedItem() == tabElemente && toggleDrawMove.selectedProperty().getValue())
			return true;
		else		
			return false;
	}
	
	public boolean isGrafikExpand() {
		return toggleRibbonExpand.isSelected();
	}
	
	public void toggleGrafikExpand() {
		// setSelected does not fire the button's action, so the expand handler is called by hand
		// to keep the view in step.
		toggleRibbonExpand.setSelected(! toggleRibbonExpand.isSelected());
		handleAuswahlExpand();
	}
	

	public void setRegelAuswahl() {		
		// The combo box is only touched when the model's rule is not already AUSWAHL.
		if (mainApp.getDataModel().getRibbon().getRegel() != Regel.AUSWAHL) {
			comboboxRibbonRegel.setValue(Regel.AUSWAHL);
		}
	}

	public void loadSymbole() {
		mainApp.getDataModel().setFilteredSymbole(true);
		
		comboboxSymbol.getItems().clear();
		comboboxSymbol.getItems().addAll(FXCollections.observableArrayList(mainApp.getDataModel().getFilteredSymbole()));
		// Shows at most 16 rows, fewer for short lists: 5 symbols give 5 rows, 40 give 16, and an
		// empty list gives 0.
		comboboxSymbol.setVisibleRowCount(Math.min(16, mainApp.getDataModel().getFilteredSymbole().size()));
	}

	public void selectSymbol(Symbol symbol) {
		loadSymbole();

		// A symbol that no longer passes the filter is not selected, and the previous selection is
		// kept.
		if (comboboxSymbol.getItems().contains(symbol)) {
			comboboxSymbol.getSelectionModel().select(symbol);
		}
	}
	
	@FXML
	public void handleSymbole() {
		// wechsle den Tab-Modus
		if (toggleSymbole.isSelected()) {
			// Symbol übergeben, wenn ausgewählt
			Symbol symbol = null;
			if (comboboxSymbol.getValue() != null)
				symbol = comboboxSymbol.getValue();
			
			handleView_Setup_Symbole();
			setupController.selectSymbol(symbol);			
			
		}  else {
			viewElemente();
		}
	}

	@FXML
	public void handleSymbole_Showing() {
		ansichtLaden = true;
		// Captured before the items are cleared, then restored only if it still passes the filter;
		// otherwise the selection is cleared.
		Symbol auswahl = comboboxSymbol.getValue();

		loadSymbole();
		if (mainApp.getDataModel().getFilteredSymbole().indexOf(auswahl) < 0)
			comboboxSymbol.getSelectionModel().clearSelection();
		else
			comboboxSymbol.getSelectionModel().select(auswahl);					
		ansichtLaden = false;
	}

	@FXML
	public void handleMuster() {
		mainApp.getDataModel().getRibbon().setMuster(toggleMuster.isSelected());
		
		// The draw tool is switched on only when no element is selected, so an existing selection
		// is not dropped. The symbol list is then reloaded for the new pattern setting.
		if (zeichnung == null || !zeichnung.isElementSelected())
			handleDrawElement();
		selectSymbol(comboboxSymbol.getValue());
	}
	
	@FXML
	public void handlePolyline() {
		mainApp.getDataModel().getRibbon().setPolyline(togglePolyline.isSelected());
		plan2DController.setPolyline(togglePolyline.isSelected());
	}
	
	@FXML
	public void handleDrawUmrandung() {
		plan2DController.setFilter(toggleDrawUmrandung.isSelected());
		
		// suche umrandungen, sonst keine sinnvolle Nutzungsmöglichkeit
		if (toggleDrawUmrandung.isSelected()) {
			// fire() toggles flood fill and runs its action handler, just as a click would. It is
			// used only when neither fill mode is already on.
			if (! toggleDrawFloodFill.isSelected() && ! toggleDrawClose.isSelected())
				toggleDrawFloodFill.fire();
		}
	}
	
	public void loadColorTemplates() {
		comboboxColorTemplate.getItems().clear();
		comboboxColorTemplate.getItems().addAll(FXCollections.observableArrayList(mainApp.getDataModel().getSortedColorTemplates()));
		// The row count is fixed at 16 whatever the number of templates.
		comboboxColorTemplate.setVisibleRowCount(16);
	}

	public void handleColorTemplates_Showing() {
		ansichtLaden = true;
		ColorTemplate auswahl = comboboxColorTemplate.getValue();

		loadColorTemplates();
		// The previous choice is kept only if it is still among the sorted templates; otherwise
		// the selection is cleared.
		if (mainApp.getDataModel().getSortedColorTemplates().indexOf(auswahl) < 0)
			comboboxColorTemplate.getSelectionModel().clearSelection();
		else
			comboboxColorTemplate.getSelectionModel().select(auswahl);					
		ansichtLaden = false;
	}

	@FXML
	public void handleDrawElement() {
		// wechsle den Tab-Modus
		if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) 
			tabPane.getSelectionModel().select(tabElemente);
		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;
		
		// Unlike the other tool handlers, this one is not deferred, so its toggle and mode are
		// applied at once.
		setToggleDraw(toggleDrawElement);
		
		if (plan2DController.getZeichnung() == null)
			return;

		plan2DController.switchModus(DrawModus.DRAW);
		plan2DController.setCursor(Cursor.TEXT);
	}

	@FXML
	public void handleDrawChange() {
		// wechsle den Tab-Modus
		if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) 
			tabPane.getSelectionModel().select(tabElemente);
		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;
		
		// The toggle state and mode are applied only after the current event has finished, so they
		// run after the tab switch above and after anything else that handles the same event.
		Platform.runLater(new Runnable() {
		    @Override
		    public void run() {
				setToggleDraw(toggleDrawChange);

				if (plan2DController.getZeichnung() == null)
					return;

				plan2DController.switchModus(DrawModus.CHANGE);
				plan2DController.setCursor(Cursor.TEXT);
		    };
		});
	}

	@FXML
	public void handleDrawMove() {
		// wechsle den Tab-Modus
		if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) 
			tabPane.getSelectionModel().select(tabElemente);
		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;
		
		Platform.runLater(new Runnable() {
		    @Override
		    public void run() {
				setToggleDraw(toggleDrawMove);

				if (plan2DController.getZeichnung() == null)
					return;
				
				// wenn nichts selektiert, dann Verschieben (Modus 1)
				if (! plan2DController.getZeichnung().isElementSelected()) {
					plan2DController.switchModus(DrawModus.MOVE_1);
					plan2DController.getZeichnung().setModus(DrawModus.MOVE_1);
				} else {
					plan2DController.setModus(DrawModus.MOVE);				
				}
				plan2DController.setCursor(Cursor.HAND);
		    };
		});
	}

	@FXML
	public void handleDrawDelete() {
		// wechsle den Tab-Modus
		if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) 
			tabPane.getSelectionModel().select(tabElemente);
		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;

		if (plan2DController.getZeichnung() == null)
			return;
		
		Platform.runLater(new Runnable() {
		    @Override
		    public void run() {
		    	// Captured before setToggleDraw, which clears toggleDrawElement and would make
		    	// isZeichnen() return false from then on.
		    	boolean isZeichnen = isZeichnen();
		    	
				setToggleDraw(toggleDrawDelete);

				// A drawing in MOVE_1 is treated like one with no selection, so the delete tool is
				// armed instead of removing anything at once.
				if (! plan2DController.getZeichnung().isElementSelected() || plan2DController.getZeichnung().getModus() == DrawModus.MOVE_1) {
					// wenn kein Element ausgewählt,  wechsle in Lösch Mode
					plan2DController.switchModus(DrawModus.DELETE);
					Image cursorImage = new Image("/de/bratator/images/cursor_delete.png");
					plan2DController.setCursor(new ImageCursor(cursorImage, 16, 16));
				} else {
					// wenn Element ausgewählt, dann nur löschen
					
					if (! isZeichnen) {
						// nur Auswählen
						plan2DController.getZeichnung().removeSelected();
	
						setToggleDraw(toggleDrawSelect);
	
						plan2DController.switchModus(DrawModus.SELECT);
						plan2DController.setCursor(Cursor.CROSSHAIR);
					} else {
						// zeichnen
						plan2DController.getZeichnung().removeSelected();
	
						// The element toggle is switched back on, so isZeichnen() still holds
						// after the selected element is removed.
						setToggleDraw(toggleDrawElement);
						
						plan2DController.switchModus(DrawModus.SELECT);
						Image cursorImage = new Image("/de/bratator/images/cursor_draw.png");
						plan2DController.setCursor(new ImageCursor(cursorImage, 4, 28));
					}
				}
		    };
		});
	}

	@FXML
	public void handleDrawCut() {
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;

		if (plan2DController.getZeichnung() == null)
			return;

		elementController.setVisible(false);
		plan2DController.cutDraw();
	}

	@FXML
	public void handleDrawCopy() {
		// Unlike paste, cut and copy do not switch away from the drawing tab; they act only while
		// the element tab is showing.
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;

		if (plan2DController.getZeichnung() == null)
			return;

		elementController.setVisible(false);
		plan2DController.copyDraw();
	}

	@FXML
	public void handleDrawPaste() {
		// wechsle den Tab-Modus
		if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) 
			tabPane.getSelectionModel().select(tabElemente);
		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;

		if (plan2DController.getZeichnung() == null)
			return;

		elementController.setVisible(false);

		Platform.runLater(new Runnable() {
		    @Override
		    public void run() {
		    	plan2DController.pasteDraw();
		    	
				// After pasting, the move tool is active with the hand cursor.
				setToggleDraw(toggleDrawMove);
				plan2DController.setModus(DrawModus.MOVE);				
				plan2DController.setCursor(Cursor.HAND);
		    };
		});
	}

	@FXML
	public void handleDrawSelect() {
		// wechsle den Tab-Modus
		if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) 
			tabPane.getSelectionModel().select(tabElemente);
		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;
		
		Platform.runLater(new Runnable() {
		    @Override
		    public void run() {
				setToggleDraw(toggleDrawSelect);

				if (plan2DController.getZeichnung() == null)
					return;

				plan2DController.switchModus(DrawModus.SELECT);
				plan2DController.setCursor(Cursor.CROSSHAIR);
		    };
		});
	}

	public void handleDrawClip(KeyModusTypes keyModus) {		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;

		if (plan2DController.getZeichnung() == null)
			return;
		
		// Clipping needs exactly one selected element; for zero or several, the select tool is
		// switched on instead.
		if (plan2DController.getZeichnung().countElementSelected() == 1) {
			plan2DController.getZeichnung().clipSelected(plan2DController.getStartKoor(), keyModus);
			plan2DController.draw();
		} else {
			setToggleDraw(toggleDrawSelect);

			plan2DController.switchModus(DrawModus.SELECT);
			plan2DController.setCursor(Cursor.CROSSHAIR);
		}
	}

	public void handleDrawDeletePoint() {		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;

		if (plan2DController.getZeichnung() == null)
			return;
		
		if (plan2DController.getZeichnung().countElementSelected() == 1) {
			plan2DController.getZeichnung().deletePoint(plan2DController.getStartKoor());
			plan2DController.draw();
		} else {
			setToggleDraw(toggleDrawSelect);

			plan2DController.switchModus(DrawModus.SELECT);
			plan2DController.setCursor(Cursor.CROSSHAIR);
		}
	}

	public void handleDrawConnect() {		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;

		if (plan2DController.getZeichnung() == null)
			return;
		
		// Connecting needs exactly two selected elements; any other count falls back to the select
		// tool.
		if (plan2DController.getZeichnung().countElementSelected() == 2) {
			plan2DController.getZeichnung().connectLines();
			plan2DController.draw();
		} else {
			setToggleDraw(toggleDrawSelect);

			plan2DController.switchModus(DrawModus.SELECT);
			plan2DController.setCursor(Cursor.CROSSHAIR);
		}
	}

	@FXML
	public void handleUndo() {
		
		// The data table takes priority over the plan view. The matching tab is selected before
		// undoing, and if neither view is visible nothing happens.
		if (cavedatatableController.isVisible()) {
			if (tabPane.getSelectionModel().getSelectedItem() != tabDaten)
				tabPane.getSelectionModel().select(tabDaten);

			mainApp.getDataModel().undo();
			cavedatatableController.refreshTable();		
			
		} else if (plan2DController.isVisible()) {
			if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
				tabPane.getSelectionModel().select(tabElemente);

			elementController.setVisible(false);
			plan2DController.undoDraw();			
		}
	}

	@FXML
	public void handleRedo() {
		
		if (cavedatatableController.isVisible()) {
			if (tabPane.getSelectionModel().getSelectedItem() != tabDaten)
				tabPane.getSelectionModel().select(tabDaten);

			mainApp.getDataModel().redo();
			cavedatatableController.refreshTable();
			
		} else if (plan2DController.isVisible()) {
			if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
				tabPane.getSelectionModel().select(tabElemente);

			elementController.setVisible(false);
			plan2DController.redoDraw();			
		}	
	}

	@FXML
	public void handleDrawColor() {
		plan2DController.changeColor(colorPicker.getValue());
		// Focus returns to the plan view once a colour has been chosen.
		plan2DController.requestFocus();
	}

	@FXML
	public void handleDrawColorFill() {
		plan2DController.changeColorFill(colorPickerFill.getValue());
		plan2DController.requestFocus();
	}

	@FXML
	public void handleDrawFront() {
		// Both buttons are set explicitly, so exactly one of front and back is selected after
		// either handler.
		toggleDrawFront.selectedProperty().set(true);
		toggleDrawBack.selectedProperty().set(false);

		plan2DController.setFront(true);
	}

	@FXML
	public void handleDrawBack() {
		toggleDrawFront.selectedProperty().set(false);
		toggleDrawBack.selectedProperty().set(true);

		plan2DController.setFront(false);
	}

	@FXML
	public void handleDrawAlign() {
		plan2DController.alignSelected();
	}

	@FXML
	public void handleDrawInvert() {
		plan2DController.setInvert();
	}
	
	private void setToggleDrawMesslinien(boolean drawMesslinien) {		
		toggleDrawMesslinien.selectedProperty().set(drawMesslinien);
	}

	@FXML
	private void handleDraw_Messlinien() {
		// Acts only while the plan view is visible and a drawing exists. Toggling marks the model
		// as unsaved.
		if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
			mainApp.getDataModel().setSaved(false);			

			toggleDrawMesslinien.requestFocus();

			zeichnung.setDrawMesslinien(toggleDrawMesslinien.selectedProperty().get());
			cavelistController.drawCaves();
		}
	}
	
	@FXML
	private void handleDraw_Wizard() {
		// A first drawing is created from the selected caves only when none exists yet and at
		// least one cave is selected.
		if (plan2DController != null && plan2DController.isVisible() && cavelistController.getSelectedCaves().size() >= 1
				&& zeichnung == null) {
			zeichnung = drawingController.addFirstDrawing();
			drawingController.loadDrawing(cavelistController.getSelectedCaves());
		}

		if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
			
			// logische Auswahl
			// Linien ersetzen ?
			// Linienfarben übernehmen ?

		    AlertDialog alert = new AlertDialog(Alert.AlertType.NONE);
			alert.setTitle(Messages.getString("RibbonController.Übernehmen"));

			ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);

			alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);

			
			CheckBox cb1 = new CheckBox(Messages.getString("RibbonController.Wizard"));
			CheckBox cb2 = new CheckBox(Messages.getString("RibbonController.Linienfarben"));
			
			cb1.setSelected(prefs.getBoolean("LinienÜberschreiben", true));
			cb2.setSelected(prefs.getBoolean("LinienFarben", true));
			
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.add(cb1, 0, 0);
			grid.add(cb2, 0, 1);
			alert.getDialogPane().setContent(grid);
			
		    alert.create();
		    
		    Optional<ButtonType> result = alert.showAndWait();
			
			// Both choices are stored before the result is checked, so they are kept even when the
			// dialog is cancelled.
			prefs.putBoolean("LinienÜberschreiben", cb1.isSelected());
			prefs.putBoolean("LinienFarben", cb2.isSelected());
			
			if (result.get() == buttonTypeCancel)
		    	return;
			
			cavelistController.drawCaves();
			// Farben setzen
			colorPicker.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(2L));
			plan2DController.setColor(mainApp.getDataModel().getFarben().getSymbolFarbe(2L));
			// Front is selected before the wizard runs, so the generated lines follow that
			// setting.
			handleDrawFront();
			// The choices are read back from the preferences, which at this point hold the values
			// just stored.
			plan2DController.drawWizard(prefs.getBoolean("LinienÜberschreiben", true), prefs.getBoolean("LinienFarben", true));

			mainApp.getDataModel().setSaved(false);			
			// Measurement lines are switched off after the wizard, and the caves are drawn again
			// to reflect it.
			zeichnung.setDrawMesslinien(false);				
			cavelistController.drawCaves();		
		}		
	}

}
