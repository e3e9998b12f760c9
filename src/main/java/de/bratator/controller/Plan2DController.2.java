package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Plan2D;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.GrafikContextMenu;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.PlanContextMenu;
import de.bratator.enums.PlanModus;
import de.bratator.model.Linie;
import java.util.prefs.Preferences;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Controller for the 2D plan pane. It owns three context menus (graphic, plan, drawing), a
 * floating text area for drawing texts and a text field for line labels. All of them are built
 * once in initialize().
 */
public class Plan2DController {
	
	/**
	 * Shared preference node of the application package. The context menu handlers write the
	 * chosen action here under "grafikContextMenu" or "planContextMenu" before calling the run
	 * method, so that key must be written before the call.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	
	// Reference to the main application.
    private BrataTor mainApp;
    
    // Plan2D
    private Plan2D plan = new Plan2D();
    
    // Keyboard
    private KeyModusTypes keyModus = KeyModusTypes.NONE;
 
    // Canvas
    private Canvas canvas = null;
    /**
     * Recomputed from plan2DView's width and height on every size change of the pane, whichever
     * dimension changed.
     */
    private double fitZoom;
    
    /**
     * Reset to null whenever distance measuring is picked from the menu, so a new measurement does
     * not continue an old one.
     */
    private Linie linieAbstand = null;
    
    private CaveListController cavelistController;
    private BrataTorController bratatorController;
    private RibbonController ribbonController;
    
    final ContextMenu contextMenuGrafik = new ContextMenu();
    final ContextMenu contextMenuPlan = new ContextMenu();
    final ContextMenu contextMenuDraw = new ContextMenu ();
    
    // Zeichnen
    private boolean change = false; // Wenn eine Zeichnung verändert wurde
    /**
     * Set when a text element is committed to the drawing; cleared again when the pane loses
     * focus.
     */
    private boolean undoEsc = false;
	Zeichnung zeichnung = null;		// Zeichnung
	DrawModus modus = DrawModus.VIEW; // Zeichenmodus
	/**
	 * Multi-line TextArea despite the field name; it is shown over the canvas for text elements
	 * and hidden again on focus loss.
	 */
	TextArea textField = new TextArea ();
	Element textElement = null;
	Element textElementLast = null;
	TextField bezeichnungField = new TextField ();
	/**
	 * Line whose label is edited in bezeichnungField; when null, losing focus only hides the field
	 * and redraws.
	 */
	Linie bezeichnungLinie = null;
    
    @FXML
    private VBox plan2DView;
    @FXML
    private Pane plan2D;
    
    /**
     * Wird mit fxml automatisch aufgerufen
     */
    @FXML
    private void initialize() {
    	// Dark mode is read only here, so a changed preference takes effect the next time the view
    	// is loaded.
    	if (prefs.getBoolean("darkMode", false)) {
			plan2D.setStyle("-fx-background-color: #2e2e2e;");
    	} else {
    		plan2D.setStyle("-fx-background-color: #f4f4f4;");
    	}
    	
    	// Plan anhalten
		plan.Stop();
    	
    	// Listener Breite
		plan2D.widthProperty().addListener(
		  		   new ChangeListener<Number>() {
		  		    @Override
		  		    public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
		  		        // Both size listeners read plan2DView, not the new value passed in, so
		  		        // fitZoom always uses the current pair of dimensions.
		  		        fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());
		  		        // A resize always leaves MAUS mode and switches to MOVE.
		  		        if (plan.modus == PlanModus.MAUS) plan.modus = PlanModus.MOVE;
		  		        // The canvas may not exist yet; then only fitZoom is updated.
		  		        if (canvas != null) canvas.setWidth(plan2DView.getWidth());
		  		    }
		  		});
		
		// Listener Höhe
		plan2D.heightProperty().addListener(
		  		   new ChangeListener<Number>() {
		  		    @Override
		  		    public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
		  		        fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());
		  		        if (plan.modus == PlanModus.MAUS) plan.modus = PlanModus.MOVE;
		  		        if (canvas != null) canvas.setHeight(plan2DView.getHeight());
		  		    }
		  		});
		
		// Listener für Focus, wichtig für Tastenbelegung
		plan2D.focusedProperty().addListener(
		  		   new ChangeListener<Boolean>() {
		  		    @Override
		  		    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		  		        // Key events go only to the focused node, so a modifier released elsewhere
		  		        // would never reach this pane. Losing focus therefore drops the key mode
		  		        // and the undoEsc flag.
		  		        if (!newValue) {
		  		        	keyModus = KeyModusTypes.NONE;
		      		    	undoEsc = false;
		  		        }
		  		    }
		  		});
		
		/*
		 * Context Menü Grafik
		 */
		// Information
		prefs.put("grafikContextMenu", GrafikContextMenu.INFORMATION.toString());
		final MenuItem itemInfo = new MenuItem(Messages.getString("Plan2DController.Information"));
		// Icons are scaled to 16x16, keeping their aspect ratio, with smooth filtering.
		itemInfo.setGraphic(new ImageView(new Image("/de/bratator/images/message.png",16,16,true,true)));
		itemInfo.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				prefs.put("grafikContextMenu",GrafikContextMenu.INFORMATION.toString());
				runContextMenuGrafik();
			}
		});
		// Datensatz
		final MenuItem itemDaten = new MenuItem(Messages.getString("Plan2DController.Datensatz"));
		itemDaten.setGraphic(new ImageView(new Image("/de/bratator/images/vector_line.png",16,16,true,true)));
		itemDaten.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				prefs.put("grafikContextMenu",GrafikContextMenu.DATENSATZ.toString());
				runContextMenuGrafik();
			}
		});
		// Deaktivieren
		final MenuItem itemDeaktivieren = new MenuItem(Messages.getString("Plan2DController.Deaktivieren"));
		itemDeaktivieren.setGraphic(new ImageView(new Image("/de/bratator/images/switch_on.png",16,16,true,true)));
		itemDeaktivieren.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				prefs.put("grafikContextMenu",GrafikContextMenu.DEAKTIVIEREN.toString());
				runContextMenuGrafik();
			}
		});
		// Bezeichnung
		final MenuItem itemBezeichnung = new MenuItem(Messages.getString("Plan2DController.Bezeichnung"));
		itemBezeichnung.setGraphic(new ImageView(new Image("/de/bratator/images/symbol_letter.png",16,16,true,true)));
		itemBezeichnung.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				prefs.put("grafikContextMenu",GrafikContextMenu.BEZEICHNUNG.toString());
				runContextMenuGrafik();
			}
		});
		// Koordinaten
		final MenuItem itemKoordinaten = new MenuItem(Messages.getString("Plan2DController.Koordinaten"));
		itemKoordinaten.setGraphic(new ImageView(new Image("/de/bratator/images/location_pin.png",16,16,true,true)));
		itemKoordinaten.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				prefs.put("grafikContextMenu",GrafikContextMenu.KOORDINATEN.toString());
				runContextMenuGrafik();
			}
		});		
		// Abstand
		final MenuItem itemAbstand = new MenuItem(Messages.getString("Plan2DController.Abstandsmessung"));
		itemAbstand.setGraphic(new ImageView(new Image("/de/bratator/images/tape_measure.png",16,16,true,true)));
		itemAbstand.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				prefs.put("grafikContextMenu",GrafikContextMenu.ABSTAND.toString());
				// The start line is cleared and the status text emptied before the tool runs, so
				// the first click starts a fresh measurement.
				linieAbstand = null;
				bratatorController.setStatus("");
				runContextMenuGrafik();
			}
		});
		// Richtung
		final MenuItem itemRichtung = new MenuItem(Messages.getString("Plan2DController.Richtung"));
		itemRichtung.setGraphic(new ImageView(new Image("/de/bratator/images/signpost2.png",16,16,true,true)));
		itemRichtung.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				prefs.put("grafikContextMenu",GrafikContextMenu.RICHTUNG.toString());
				bratatorController.setStatus("");
				runContextMenuGrafik();
			}
		});
		// Profil
		final MenuItem itemProfil = new MenuItem(Messages.getString("Plan2DController.Profil"));
		itemProfil.setGraphic(new ImageView(new Image("/de/bratator/images/vector_profil.png",16,16,true,true)));
		itemProfil.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				prefs.put("grafikContextMenu",GrafikContextMenu.PROFIL.toString());
				bratatorController.setStatus("");
				runContextMenuGrafik();
			}
		});
		// Übersicht
		final MenuItem itemÜbersicht = new MenuItem(Messages.getString("Plan2DController.Übersicht"));
		itemÜbersicht.setGraphic(new ImageView(new Image("/de/bratator/images/view_1_1.png",16,16,true,true)));
		itemÜbersicht.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				mainApp.getDataModel().setSaved(false);
				ribbonController.handlePlan_Übersicht();
			}
		});
		// Zeichnen
		final MenuItem itemZeichnen = new MenuItem(Messages.getString("Plan2DController.Zeichnen"));
		itemZeichnen.setGraphic(new ImageView(new Image("/de/bratator/images/pencil.png",16,16,true,true)));
		itemZeichnen.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ribbonController.handleView_Elements();
			}
		});
		final SeparatorMenuItem separator1 = new SeparatorMenuItem();
		// Order in this call is the order shown in the menu; the separator splits the graphic
		// tools from the view switches.
		contextMenuGrafik.getItems().addAll(itemInfo,itemDaten,itemDeaktivieren,itemBezeichnung,itemKoordinaten,itemAbstand,itemRichtung,itemProfil,separator1,itemÜbersicht,itemZeichnen);
		
		final MenuItem itemSeiten = new MenuItem(Messages.getString("Plan2DController.Teilblattposition"));
		itemSeiten.setGraphic(new ImageView(new Image("/de/bratator/images/frame_pages.png",16,16,true,true)));
		itemSeiten.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// The plan sheet actions mark the model unsaved before running, even if the user
				// then cancels.
				mainApp.getDataModel().setSaved(false);
				prefs.put("planContextMenu",PlanContextMenu.TEILBLATT.toString());
				runContextMenuPlan();
			}
		});
		final MenuItem itemAuswahl = new MenuItem(Messages.getString("Plan2DController.TeilblattAuswählen"));
		itemAuswahl.setGraphic(new ImageView(new Image("/de/bratator/images/frame_pages_select.png",16,16,true,true)));
		itemAuswahl.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				mainApp.getDataModel().setSaved(false);
				prefs.put("planContextMenu",PlanContextMenu.AUSWAHL.toString());
				runContextMenuPlan();
			}
		});
		final MenuItem itemKopieren = new MenuItem(Messages.getString("Plan2DController.TeilblattKopieren"));
		itemKopieren.setGraphic(new ImageView(new Image("/de/bratator/images/clipboard_empty.png",16,16,true,true)));
		itemKopieren.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				mainApp.getDataModel().setSaved(false);
				prefs.put("planContextMenu",PlanContextMenu.SNAPSHOT.toString());
				runContextMenuPlan();
			}
		});
		// Each context menu gets its own Übersicht item; one MenuItem instance is not shared
		// between menus here.
		final MenuItem itemÜbersicht2 = new MenuItem(Messages.getString("Plan2DController.Übersicht"));
		itemÜbersicht2.setGraphic(new ImageView(new Image("/de/bratator/images/view_1_1.png",16,16,true,true)));
		itemÜbersicht2.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				mainApp.getDataModel().setSaved(false);
				ribbonController.handlePlan_Übersicht();
			}
		});
		final SeparatorMenuItem separator2 = new SeparatorMenuItem();
		// Menu order differs from creation order: Auswahl is listed before Teilblattposition.
		contextMenuPlan.getItems().addAll(itemAuswahl,itemSeiten,itemKopieren,separator2,itemÜbersicht2);
		
		// Zeichnen
		final MenuItem itemZeichnen3 = new MenuItem(Messages.getString("Plan2DController.Zeichnen"));
		itemZeichnen3.setGraphic(new ImageView(new Image("/de/bratator/images/pencil.png",16,16,true,true)));
		itemZeichnen3.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ribbonController.handleDrawElement();
			}
		});
		// Redo
		final MenuItem itemUndo = new MenuItem(Messages.getString("Plan2DController.Wiederholen"));
		itemUndo.setGraphic(new ImageView(new Image("/de/bratator/images/redo.png",16,16,true,true)));
		itemUndo.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				zeichnung.redoLast();
				draw();
			}
		});
		// Undo
		final MenuItem itemRedo = new MenuItem(Messages.getString("Plan2DController.Rückgängig"));
		itemRedo.setGraphic(new ImageView(new Image("/de/bratator/images/undo.png",16,16,true,true)));
		itemRedo.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// With a selection outside MOVE_1, the first undo only clears the selection; a
				// second undo then reverts the last step. In MOVE_1, undo always reverts.
				if (zeichnung.isElementSelected() && modus != DrawModus.MOVE_1) zeichnung.deselectAll();
				else zeichnung.undoLast();
				draw();
			}
		});
		// Select
		final MenuItem itemSelect = new MenuItem(Messages.getString("Plan2DController.Auswählen"));
		itemSelect.setGraphic(new ImageView(new Image("/de/bratator/images/selection.png",16,16,true,true)));
		itemSelect.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ribbonController.handleDrawSelect();
				zeichnung.deselectAll();
				draw();
			}
		});
		// Change
		final MenuItem itemChange = new MenuItem(Messages.getString("Plan2DController.Ändern"));
		itemChange.setGraphic(new ImageView(new Image("/de/bratator/images/draw_text_arial.png",16,16,true,true)));
		itemChange.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ribbonController.handleDrawChange();
				zeichnung.deselectAll();
				draw();
			}
		});
		// Move
		final MenuItem itemMove = new MenuItem(Messages.getString("Plan2DController.Verschieben"));
		itemMove.setGraphic(new ImageView(new Image("/de/bratator/images/hand_point_up.png",16,16,true,true)));
		itemMove.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ribbonController.handleDrawMove();
			}
		});
		// Clip
		final MenuItem itemClipShort = new MenuItem(Messages.getString("Plan2DController.Kurz"));
		itemClipShort.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// The clip variant is passed as a key mode: NONE is short, SHIFT is long and CTRL
				// is cut, the same encoding the modifier keys use.
				ribbonController.handleDrawClip(KeyModusTypes.NONE);
			}
		});
		// Clip
		final MenuItem itemClipLong = new MenuItem(Messages.getString("Plan2DController.Lang"));
		itemClipLong.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ribbonController.handleDrawClip(KeyModusTypes.SHIFT);
			}
		});
		// Clip
		final MenuItem itemClipCut = new MenuItem(Messages.getString("Plan2DController.Trennen"));
		itemClipCut.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ribbonController.handleDrawClip(KeyModusTypes.CTRL);
			}
		});
		// Clip
		final MenuItem itemDeletePoint = new MenuItem(Messages.getString("Plan2DController.PunktLöschen"));
		itemDeletePoint.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ribbonController.handleDrawDeletePoint();
			}
		});
		// Connect
		final MenuItem itemConnect = new MenuItem(Messages.getString("Plan2DController.Verbinden"));
		itemConnect.setGraphic(new ImageView(new Image("/de/bratator/images/schluss.png",16,16,true,true)));
		itemConnect.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ribbonController.handleDrawConnect();
			}
		});
		// Mirror
		final MenuItem itemMirror = new MenuItem(Messages.getString("Plan2DController.Spiegeln"));
		itemMirror.setGraphic(new ImageView(new Image("/de/bratator/images/mirror_horizontally.png",16,16,true,true)));
		itemMirror.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// After mirroring, and after pasting below, the move tool is switched on, so the
				// affected elements can be placed right away.
				mirrorDraw(); 
				ribbonController.handleDrawMove();
			}
		});
		// Delete
		final MenuItem itemDelete = new MenuItem(Messages.getString("Plan2DController.Löschen"));
		itemDelete.setGraphic(new ImageView(new Image("/de/bratator/images/delete.png",16,16,true,true)));
		itemDelete.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ribbonController.handleDrawDelete();
			}
		});
		// Copy
		final MenuItem itemCopy = new MenuItem(Messages.getString("Plan2DController.Kopieren"));
		itemCopy.setGraphic(new ImageView(new Image("/de/bratator/images/clipboard_empty.png",16,16,true,true)));
		itemCopy.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				copyDraw(); 
			}
		});
		// Paste
		final MenuItem itemPaste = new MenuItem(Messages.getString("Plan2DController.Einfügen"));
		itemPaste.setGraphic(new ImageView(new Image("/de/bratator/images/clipboard_paste.png",16,16,true,true)));
		itemPaste.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				pasteDrawCursor(); 
				ribbonController.handleDrawMove();
			}
		});
		// Übersicht
		final MenuItem itemDrawÜbersicht = new MenuItem(Messages.getString("Plan2DController.Übersicht"));
		itemDrawÜbersicht.setGraphic(new ImageView(new Image("/de/bratator/images/view_1_1.png",16,16,true,true)));
		itemDrawÜbersicht.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				mainApp.getDataModel().setSaved(false);
				ribbonController.handlePlan_Übersicht();
			}
		});
		// Grafik
		final MenuItem itemGrafik = new MenuItem(Messages.getString("Plan2DController.Grafik"));
		itemGrafik.setGraphic(new ImageView(new Image("/de/bratator/images/magnifying_glass.png",16,16,true,true)));
		itemGrafik.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ribbonController.handleView_Grafik();
			}
		});
		final SeparatorMenuItem separator3 = new SeparatorMenuItem();
		
		Menu subMenuClip = new Menu(Messages.getString("Plan2DController.Abschneiden"));
		subMenuClip.setGraphic(new ImageView(new Image("/de/bratator/images/army_knife.png",16,16,true,true)));
		subMenuClip.getItems().addAll(itemClipShort,itemClipLong,itemClipCut,itemDeletePoint);
		
		// Order here is the menu order; the undo item (itemRedo) comes before the redo item
		// (itemUndo).
		contextMenuDraw.getItems().addAll(itemZeichnen3,itemSelect,itemMove,itemDelete,itemCopy,itemPaste,itemChange,subMenuClip,itemConnect,itemMirror,itemRedo,itemUndo,separator3,itemDrawÜbersicht,itemGrafik);
		
		// Textfeld
		textField.focusedProperty().addListener(
		  		   new ChangeListener<Boolean>() {
		  		    @Override
		  		    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		  		        // Text is committed only when the text area loses focus. textElementLast
		  		        // takes priority over textElement, and whichever was used is set to null
		  		        // so a later focus loss cannot apply it twice.
		  		        if (!newValue) {
		  		        	// Änderung Textfeld
		  		        	if (modus == DrawModus.DRAW) {
		  		        		if (textElementLast != null) {
		  		        			// While drawing, an empty text is discarded and the element is
		  		        			// never added to the drawing.
		  		        			if (!textField.getText().isEmpty()) {
		  		        				textElementLast.setText(textField.getText());
		  		        				undoEsc = true;
		  		        				zeichnung.add(textElementLast);
		  		        			}
		  		        			textElementLast = null;  		        			
		  		        		} else if (textElementLast == null && textElement != null){
		  		        			if (!textField.getText().isEmpty()) {
		  		        				textElement.setText(textField.getText());
		  		        				undoEsc = true;
		  		        				zeichnung.add(textElement);
		  		        			}
		  		        			textElement = null;
		  		        		}
		  		        	} else {
		  		        		if (textElementLast != null) {
		  		        			// In other modes the element already belongs to the drawing.
		  		        			// change() is called only if the text differs, and before
		  		        			// setText, while the element still holds its old text.
		  		        			if (!textElementLast.getText().equals(textField.getText())) zeichnung.change(textElementLast);
		  		        			textElementLast.setText(textField.getText());
		  		        			// Clearing the text of an existing element removes it from the
		  		        			// drawing.
		  		        			if (textField.getText().isEmpty()) zeichnung.remove(textElementLast);
		  		        			textElementLast = null;  		        			
		  		        		} else if (textElementLast == null && textElement != null){
		  		        			if (!textElement.getText().equals(textField.getText())) zeichnung.change(textElement);
		  		        			textElement.setText(textField.getText());
		  		        			if (textField.getText().isEmpty()) zeichnung.remove(textElement);
		  		        			textElement = null;
		  		        		}
		  		        	} 		        	
		  		        	// Hidden and redrawn in every mode, also when nothing was committed.
		  		        	textField.setVisible(false);
		  		        	draw();
		  		        }
		  		    }
		  		});
		// Textfeld Bezeichnung
		bezeichnungField.focusedProperty().addListener(
		  		   new ChangeListener<Boolean>() {
		  		    @Override
		  		    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		  		        // On focus loss the model is marked unsaved even if the label was not
		  		        // changed. Both the plan and the cave list are redrawn so they show the
		  		        // same label.
		  		        if (!newValue) {
		  		        	// Als ungespeichert markieren
		  		        	mainApp.getDataModel().setSaved(false);
		  		        	// If a line is set, change its label
		  		        	if (bezeichnungLinie != null) bezeichnungLinie.setBezeichnung(bezeichnungField.getText());
		  		        	bezeichnungField.setVisible(false);
		  		        	draw();
		  		        	cavelistController.drawCaves();
		  		        }
		  		    }
		  		});

	}
}
