package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Plan2D;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import de.bratator.model.Punkt;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.RotateEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;

/**
 * Controller of the 2D plan view. It handles rotate and key events, switches between draw, select
 * and move modes, and builds a drawing template from the filtered survey data.
 */
public class Plan2DController{

    private BrataTor mainApp;

    private Ansicht ansicht = null;
    private Plan2D plan = new Plan2D();
    
    private KeyModusTypes keyModus = KeyModusTypes.NONE;
    private double fitZoom;
    private Linie linieCursor = null;
    private Linie linieMess = null;
    private List<Point2D> selectionPolygon = new ArrayList<>();
   
    private CaveListController cavelistController;
    private BrataTorController bratatorController;
    private ElementController elementController;
    private RibbonController ribbonController;
    private boolean change = false;
    private boolean undoEsc = false;

    Zeichnung zeichnung = null;
    ArrayList<Point2D> path = new ArrayList<>();
    Point2D koor;
    double rotateSum;
    
    DrawModus modus = DrawModus.VIEW;
    Polyline polyline = new Polyline();
    Polyline polygon = new Polyline();
    Circle circle = new Circle();
    TextArea textField = new TextArea();
    Element textElement = null; // gefundenes Draw Element
    Element textElementLast = null; 
    TextField bezeichnungField = new TextField();
    Linie bezeichnungLinie = null;

    Color color = Color.BLACK;
    Color colorFill = Color.TRANSPARENT;
    boolean front = true;
    
    @FXML
    private VBox plan2DView;
    @FXML
    private Pane plan2D;

    @FXML
    private void handle_Rotate(RotateEvent event) {
        if( modus == DrawModus.VORLAGE ) { // Vorlage drehen
            mainApp.getDataModel().setSaved(false);
            zeichnung.setDraftAngle(zeichnung.getDraftAngle() + event.getAngle());
            plan.modus = PlanModus.MOVE;
        } else if( modus == DrawModus.MOVE ) { // ausgewählte Elemente um den Cursor drehen
            // changeSelected runs only once after element data was changed, before the first
            // transformation. Clearing the flag first keeps repeated rotate events from calling it
            // again.
            if( change ) {
                change = false;
                zeichnung.changeSelected();
            }
            // Bildschirmposition in Plankoordinaten umrechnen
            koor = new Point2D( (event.getX() - plan2DView.getWidth() / 2.0) / (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().x,
                    (-event.getY() + plan2DView.getHeight() / 2.0) / (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().y );
            // The conversion above subtracts half the view size and divides by the pixel scale; y
            // is negated because screen y grows downward. With width 800, x 500, zoom 100 and
            // fitZoom 2, the plan x is 50 plus the view centre's x.
            zeichnung.rotateSelectedCursor(koor, event.getAngle());
        }
    }

    @FXML
    private void handle_Key_Released(KeyEvent event) {
        
        // Aktualisiere keyModus entsprechend der aktuellen Shift, Control und Alt Status
        updateKeyModus(event.isShiftDown(), event.isControlDown(), event.isAltDown());

        if( ribbonController.isZeichnen() ) {
            // Releasing the modifiers returns each ribbon tool to its own base mode.
            if( modus == DrawModus.SELECT && keyModus == KeyModusTypes.NONE ) { // ursprünglicher Zeichenmodus wieder herstellen
                setModus( DrawModus.DRAW );
                setCursor(Cursor.TEXT);
            } else if( (modus == DrawModus.MOVE || modus == DrawModus.MOVE_1) && keyModus == KeyModusTypes.CTRL ) {
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            } else if( modus == DrawModus.MOVE ) { // ursprünglicher Zeichenmodus wieder herstellen
                setModus(DrawModus.DRAW);
                setCursor(Cursor.TEXT);
            } else if( modus == DrawModus.MOVE_1 ) { // ursprünglicher Zeichenmodus wieder herstellen
                // Leaving MOVE_1 deselects all elements, so a selection made while in it does not
                // persist.
                getZeichnung().deselectAll();
                setModus(DrawModus.DRAW);
                setCursor(Cursor.TEXT);
            }
            draw(); // neu Zeichnen wegen Anzeige Messlinie oder Cursor
        } else if( ribbonController.isAuswahl() ) {
            if( modus == DrawModus.MOVE && keyModus == KeyModusTypes.NONE ) { // ursprünglichen Auswahlmodus wieder herstellen
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            } else if( modus == DrawModus.MOVE_1 && keyModus == KeyModusTypes.NONE ) { // ursprünglichen Auswahlmodus wieder herstellen
                getZeichnung().deselectAll();
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            }
        } else if( ribbonController.isVerschieben() ) {
            if( modus == DrawModus.SELECT && keyModus == KeyModusTypes.NONE ) {
                if( !getZeichnung().isElementSelected() ) {
                    // MOVE_1 is entered only when nothing is selected. It is set on both the
                    // controller and the drawing.
                    switchModus(DrawModus.MOVE_1); 
                    getZeichnung().setModus(DrawModus.MOVE_1);
                } else setModus(DrawModus.MOVE);
                setCursor(Cursor.HAND);
            }
        }
        
        // Only when all modifiers are released are the rotation sum and the status text cleared.
        if( keyModus == KeyModusTypes.NONE ) {
            rotateSum = 0; // Wieder auf 0 setzen
            bratatorController.setStatus("");
        }
    }
    
    @FXML
    private void handle_Key_Pressed(KeyEvent event) {
        String key = event.getCode().getName();

        // Aktualisiere keyModus entsprechend der aktuellen Shift, Control und Alt Status
        updateKeyModus(event.isShiftDown(), event.isControlDown(), event.isAltDown());
        
        // While a text element is being edited, modifier keys do not switch the mode.
        if( ribbonController.isZeichnen() && textElement == null ) {
            if( modus == DrawModus.DRAW && keyModus == KeyModusTypes.CTRL ) {
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
                draw();
            }else if( keyModus == KeyModusTypes.SHIFT || keyModus == KeyModusTypes.ALT) {
                // With no drawing, MOVE is chosen, which keeps the else branch from calling into a
                // null drawing.
                if( getZeichnung() == null || getZeichnung().isElementSelected() ) setModus(DrawModus.MOVE);
                else {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                }
                setCursor(Cursor.HAND);
            }
            if( zeichnung==null || modus!=DrawModus.DRAW ) { // Beim Zeichnen Tastenkominination unverändert lassen (x,y)
                circle.setRadius(-1);
            } 
        } else if( ribbonController.isAuswahl() ) {
            if( keyModus == KeyModusTypes.SHIFT || keyModus == KeyModusTypes.ALT || keyModus == KeyModusTypes.SHIFT_CTRL || keyModus == KeyModusTypes.ALT_CTRL) {
                if( getZeichnung() == null || getZeichnung().isElementSelected() ) setModus(DrawModus.MOVE);
                else {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                }
                setCursor(Cursor.HAND);
            }
        } else if( ribbonController.isVerschieben() ) {
            if( keyModus == KeyModusTypes.CTRL ) {
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            } else if( keyModus == KeyModusTypes.SHIFT_CTRL || keyModus == KeyModusTypes.ALT_CTRL ) {
                if( getZeichnung() == null || getZeichnung().isElementSelected() ) setModus(DrawModus.MOVE);
                else {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                }
                setCursor(Cursor.HAND);
            }
        }

        // Esc cancels only the innermost open action, in this order: text field, selection
        // polygon, label field, selection, pending undo, then measuring line. In every case the
        // element panel is hidden and keyModus is reset.
        if( key.equals("Esc") ) {
            if( textField.isVisible() ) { // im Textfeld
                textField.setVisible(false);
                textElement = null;
                textElementLast = null;
                plan2D.requestFocus();
                event.consume();
            } else if( polygon.getPoints().size() > 0 ) { // im Polygon
                polygon.getPoints().clear();
                polygon.toBack();
                selectionPolygon.clear();
                polyline.getPoints().clear();
                event.consume();
            } else if( bezeichnungField.isVisible() ) { // im Bezeichnungsfeld
                bezeichnungField.setVisible(false);
                // The field text is reset to the line's current label, so edits are discarded.
                if( bezeichnungLinie != null) bezeichnungField.setText(bezeichnungLinie.getBezeichnung());
                bezeichnungLinie = null;
                plan2D.requestFocus();
                event.consume();
            } else if( zeichnung != null && zeichnung.isElementSelected() && modus != DrawModus.MOVE_1) {
                zeichnung.deselectAll();
                event.consume();
                draw();
            } else if( undoEsc ) {
                undoDraw();
                undoEsc = false;
            } else { // im Modus Distanz
                linieCursor = null;
                linieMess = null;
                draw();
            }
            elementController.setVisible(false);
            keyModus = KeyModusTypes.NONE;
        } else if( key.equals("Enter") ) {
            if( textField.isVisible() ) { // wenn Textfeld sichtbar wird dies verlassen ohne den gesamten Prozess (x,y) zu unterbrechen
                plan2D.requestFocus();
                event.consume();
            } else if( bezeichnungField.isVisible() ) { // wenn Bezeichnungsfeld sichtbar wird dies verlassen ohne den gesamten Prozess (x,y) zu unterbrechen
                plan2D.requestFocus();
                event.consume();
            }
            keyModus = KeyModusTypes.NONE;
        } else if( keyModus == KeyModusTypes.NONE && zeichnung != null ) {
            if( key.equals("Left") ) {
                // Screen pixels per plan unit, so a step of 1/detail moves the selection by
                // exactly one pixel. With zoom 100 and fitZoom 4, detail is 4 and each press moves
                // 0.25 units.
                double detail = ansicht.getZoom() / 100.0 * fitZoom;
                if( change ) { 
                    change = false;
                    if( zeichnung != null ) zeichnung.changeSelected(); // jeweils nur bei einer Änderung von Element Daten ausführen
                }
                zeichnung.moveSelected(new Point2D( -1.0 / detail, 0) );
                draw();
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if( key.equals("Right") ) {
                double detail = ansicht.getZoom() / 100.0 * fitZoom;
                if( change ) {  
                    change = false;
                    zeichnung.changeSelected();
                }
                zeichnung.moveSelected(new Point2D( 1.0 / detail, 0) );
                draw();
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if( key.equals("Down") ) {
                double detail = ansicht.getZoom() / 100.0 * fitZoom;
                if( change ) { 
                    change = false;
                    zeichnung.changeSelected();
                }
                zeichnung.moveSelected(new Point2D( 0, -1.0 / detail) );
                draw();
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if( key.equals("Up") ) {
                double detail = ansicht.getZoom() / 100.0 * fitZoom;
                if( change ) {
                    change = false;
                    zeichnung.changeSelected();
                }
                zeichnung.moveSelected(new Point2D( 0, 1.0 / detail) );
                draw();
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if( keyModus == KeyModusTypes.CTRL ) {
                if( key.equals("Left") ) {
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if( key.equals("Right") ) {
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if( key.equals("Down") ) {
                    // Zoom steps are 0.9 and 1.1, which are not inverse. One Up followed by one
                    // Down leaves 99 % of the starting zoom.
                    ansicht.setZoom( ansicht.getZoom() * 0.9);
                    plan.modus = PlanModus.MOVE;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if( key.equals("Up") ) {
                    ansicht.setZoom( ansicht.getZoom() * 1.1);
                    plan.modus = PlanModus.MOVE;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                }
            }
        } else if( keyModus == KeyModusTypes.SHIFT ) {
            // Forty screen pixels expressed in plan units, the inverse of the scale used for the
            // cursor conversion. With zoom 100 and fitZoom 2, delta is 100/100/2*40 = 20 units.
            // Raising the view centre's x shifts the drawing left on screen and raising y shifts
            // it down, so each arrow moves the drawing in its own direction.
            double delta = 100.0 / ansicht.getZoom() / fitZoom * 40.0;
            if( key.equals("Left") ) {
                ansicht.getPunktZoom().x += delta;
                plan.modus = PlanModus.MOVE;
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if( key.equals("Right") ) {
                ansicht.getPunktZoom().x -= delta;
                plan.modus = PlanModus.MOVE;
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if( key.equals("Down") ) {
                ansicht.getPunktZoom().y += delta;
                plan.modus = PlanModus.MOVE;
                mainApp.getDataModel().setSaved(false);
                event.consume();
            } else if( key.equals("Up") ) {
                ansicht.getPunktZoom().y -= delta;
                plan.modus = PlanModus.MOVE;
                mainApp.getDataModel().setSaved(false);
                event.consume();
            }
        } 
        
    }

    /**
     * Shift+Ctrl wins over Alt+Ctrl, and Shift wins over Ctrl and Alt alone. All three pressed
     * give SHIFT_CTRL, and Shift+Alt without Ctrl gives SHIFT. Press and release both call this,
     * so keyModus follows the modifiers still held after the event.
     */
    private void updateKeyModus(boolean shiftDown, boolean ctrlDown, boolean altDown) {
    if(shiftDown && ctrlDown) {
        keyModus = KeyModusTypes.SHIFT_CTRL;
    } else if(altDown && ctrlDown) {
        keyModus = KeyModusTypes.ALT_CTRL;
    } else if(shiftDown) {
        keyModus = KeyModusTypes.SHIFT;
    } else if(ctrlDown) {
        keyModus = KeyModusTypes.CTRL;
    } else if(altDown) {
        keyModus = KeyModusTypes.ALT;
    } else {
        keyModus = KeyModusTypes.NONE;
    }
    }

    /**
     * Nothing happens without a drawing or without at least one selected cave.
     */
    public void drawWizard( boolean delete, boolean farbe ) { // Erzeuge Vorlage auf Basis der gefilterten Liste
        if( zeichnung!=null && cavelistController.getSelectedCaves().size() != 0 ) {
            long order = zeichnung.getOrder(front);
            // All elements added or removed here share one undo group, so a single undo reverts
            // the whole template. They also share one draw order.
            int undoGroup = zeichnung.undoGroup();
            // The loop iterates over a copy, so remove() can change the drawing's own list while
            // the loop runs.
            ObservableList <Element> elements = FXCollections.observableArrayList( zeichnung.getElements() ); // vorhandene elemente als Kopie
            Color surveyColor = color;

            // Only the types this method creates are removed. Everything else in the drawing is
            // kept.
            if( delete ) {
                for( Element element: elements ) {
                    if( element.getType() == DrawTypes.SURVEY || element.getType() == DrawTypes.SURVEY_DASH || element.getType() == DrawTypes.POINT || element.getType() == DrawTypes.TEXT_N ) zeichnung.remove( element, undoGroup );
                }
            }
            
            // These objects are reused for every line. Their fields are overwritten before use and
            // only their numbers are passed on.
            Punkt pRef = new Punkt();
            Punkt p = new Punkt();
            Punkt profil = new Punkt();
            for( Linie linie: mainApp.getDataModel().getFilteredDrawData() ) {
                // Lines with an empty point field produce no elements.
                if( !linie.getPunkt().isEmpty() ) {
                    // Each position is the cave's offset plus the line's own coordinate in the
                    // axes of the current display type.
                    if( mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT ) { // Längsschnitt
                        pRef.x = linie.getCave().getLg() + linie.getRefL();
                        pRef.y = linie.getCave().getZ() + linie.getRefZ();
                       p.x = linie.getCave().getLg() + linie.getL();
                       p.y = linie.getCave().getZ() + linie.getZ();
                    } else if( mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL ) { // Profil
                        pRef.x = linie.getCave().getPg() + linie.getRefP();
                        pRef.y = linie.getCave().getZ() + linie.getRefZ();
                        p.x = linie.getCave().getPg() + linie.getP();
                        p.y = linie.getCave().getZ() + linie.getZ();
                    } else { // Grundriss
                        pRef.x = linie.getCave().getX() + linie.getRefX();
                        pRef.y = linie.getCave().getY() + linie.getRefY();
                        p.x = linie.getCave().getX() + linie.getX();
                        p.y = linie.getCave().getY() + linie.getY();
                    }

                    // Without farbe, surveyColor keeps the draw colour for all lines. With it,
                    // each line uses its own colour.
                    if( farbe ) { // Farbe der Linie statt der Zeichenfarbe verwenden
                        surveyColor = linie.getColor();
                    }

                    // Anlass Linie
                    path = new ArrayList<>();
                    // Path points are relative to the element origin pRef, so the second point is
                    // the offset from pRef to p.
                    path.add( new Point2D( 0 , 0 ) );
                    path.add( new Point2D( p.x - pRef.x, p.y - pRef.y ) );
                    zeichnung.add(new Element(pRef.x, pRef.y, DrawTypes.SURVEY, order, surveyColor, colorFill, path, 1), undoGroup); // Erstelle neues Draw Element
                    zeichnung.add(new Element(p.x, p.y, DrawTypes.POINT, order, surveyColor, colorFill, "", 0, 1.5), undoGroup); // Erstelle neues Draw Element
                    String text = linie.getText();
                    // The label offset grows with the scale and the text length. With scale 100
                    // and a 4-character text, the label sits 0.125+0.2 = 0.325 units right and
                    // 0.125 units up from the point.
                    if ( !text.isEmpty() ) zeichnung.add(new Element(p.x + ansicht.getMaßstabDouble() / 100.0 * (0.125 + (0.05*text.length())), p.y + ansicht.getMaßstabDouble() / 100.0 * 0.125, DrawTypes.TEXT_N, order, surveyColor, colorFill, text, 0, 6), undoGroup); // Erstelle neues Draw Element

                    // Profil Linie
                    if( mainApp.getDataModel().getRibbon().isLayoutProfile() ) { // Profil
                        // A profile offset of exactly (0,0) means no profile line or profile point
                        // is drawn.
                        if( !(linie.getProfilX() == 0 && linie.getProfilY() == 0) ) {
                            if( mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT ) { // Längsschnitt
                                profil.x = ((Huf6hle) cavelistController.getSelectedCaves().get(0)).getLg() + linie.getL() + linie.getProfilX();
                                profil.y = ((Huf6hle) cavelistController.getSelectedCaves().get(0)).getZ() + linie.getZ() + linie.getProfilY();
                            } else if( mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL ) { // Profil
                                profil.x = ((Huf6hle) cavelistController.getSelectedCaves().get(0)).getPg() + linie.getP() + linie.getProfilX();
                                profil.y = ((Huf6hle) cavelistController.getSelectedCaves().get(0)).getZ() + linie.getZ() + linie.getProfilY();
                            } else { // Grundriss
                                profil.x = ((Huf6hle) cavelistController.getSelectedCaves().get(0)).getX() + linie.getX() + linie.getProfilX();
                                profil.y = ((Huf6hle) cavelistController.getSelectedCaves().get(0)).getY() + linie.getY() + linie.getProfilY();
                            }
                            path = new ArrayList<>();
                            path.add( new Point2D( 0 , 0 ) );
                            // A dashed connector runs from the survey point to the profile
                            // position, with its origin at p.
                            path.add( new Point2D( profil.x - p.x, profil.y - p.y ) );
                            zeichnung.add(new Element(p.x, p.y, DrawTypes.SURVEY_DASH, order, surveyColor, colorFill, path, 1), undoGroup); // Erstelle neues Draw Element
                            zeichnung.add(new Element(profil.x, profil.y, DrawTypes.POINT, order, surveyColor, colorFill, "", 0, 1.5), undoGroup); // Erstelle neues Draw Element
                            if ( !text.isEmpty() ) zeichnung.add(new Element(profil.x + ansicht.getMaßstabDouble() / 100.0 * (0.125 + (0.05*text.length())), profil.y + ansicht.getMaßstabDouble() / 100.0 * 0.125, DrawTypes.TEXT_N, order, surveyColor, colorFill, text, 0, 6), undoGroup); // Erstelle neues Draw Element
                        }
                    }
                }
            }

        }
    }
}
