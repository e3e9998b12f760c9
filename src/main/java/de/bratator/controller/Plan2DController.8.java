package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Matrix;
import de.bratator.animation.Plan2D;
import de.bratator.draw.DrawModus;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Farben;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Sheet;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;

/**
 * Controller of the 2D plan view. It draws the survey onto one canvas, with a background loop that
 * schedules a redraw every frame time while the plan animation runs.
 */
public class Plan2DController
{
    private BrataTor mainApp;         // Referenz auf Hauptprogramm
    
    private Ansicht ansicht = null;        // Referenz auf gemeinsame Daten fuer alle 2D/3D-Ansichten
    private Plan2D plan = new Plan2D();    // 2D-Plan
    
    private Canvas canvas = null;          // Zeichenflaeche 2D-Ansicht
    private GraphicsContext gc = null;     // Grafikcontext der Zeichenflaeche
    private double fitZoom;                // Zoom, um Hoehle ins Blatt einzupassen
    
    private Linie linieCursor = null;      // Cursor-Daten
    private Linie linieMess = null;        // fester Cursor
    
    private ObservableList<Linie> caveData = null;     // Vermessungsdaten der Hoehle
    private ObservableList<Linie> caveFrame;           // Hoehlenrahmen
    private ObservableList<Linie> caveGrid;            // Koordinatengitter
    private ObservableList<Linie> caveProfile;         // Hoehlenprofil
    
    private CaveDataTableController cavedatatableController;
    private ElementController       elementController;
    private RibbonController        ribbonController;
    
    private boolean status;                // Statusmeldung
    private boolean touch = false;         // für Touch-Funktion
    
    private boolean start = false;         // Animationsthread fuer 2D-Plan gestartet
        
    private boolean redraw = false;        // Nachzeichnen ausloesen
    
    ObservableList<Zeichnung> allDrawings = null;             // alle Vermessungszeichnungen
    Zeichnung zeichnung = null;                               // aktive Vermessungszeichnung
    Zeichnung draftZeichnung = null;                          // Zeichnung in Planung
    DrawModus modus = DrawModus.VIEW;                         // aktueller Zeichen-/Änderungsmodus
    Polyline polyline = new Polyline();                       // aktuell gezeichnete Linie
    Polyline polygon = new Polyline();                        // aktuell gezeichnetes Polygon
    Circle circle = new Circle();                             // aktuell gezeichneter Kreis
    TextArea textField = new TextArea();                      // aktuelles Textfeld
    Element textElement = null;                               // aktuelles Textfeld-Element    
    Element textElementLast = null;                           // Änderungen rückgängig machen
    TextField bezeichnungField = new TextField();             // aktuelles Zeichnungs-Bezeichnungsfeld
    Color drawColor = Color.BLACK;                            // Linienfarbe
    Color backgroundColor = Color.WHITE;                      // Hintergrundfarbe
    Image draftImage = null;                                  // Image für Drafts
    ObservableList<Element> sketch = FXCollections.observableArrayList();
    
    @FXML
    private VBox plan2DView;
    @FXML
    private Pane plan2D;
    
    
    /** Hauptdaten in 2D-Ansicht einlesen u. Plan starten.
     * 
     * @param caveSheet     Blattdaten inkl. Blattrahmen
     * @param caveList      Liste aller Hoehlendaten
     * @param caveData      Vermessungsdaten der Hoehle
     * @param grayData      graue Zusatzvermessungen
     * @param setup         Setup
     * @param ribbon        Anzeigefilter/Anzeigeformat
     * @param farben        Linienfarben fuer Vermessungsebenen
     */
    public void load2DLines( ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData,
                             Setup setup, Ribbon ribbon, Farben farben )
    {
        // This flag stays false until the render loop finishes a frame after this call.
        status = false;
        touch = false;
        // ** globales caveData aktualisieren
        this.caveData = caveData;
        
        // ** Wurde das 2D-Panel ausgewaehlt?
        if ( plan2D.isVisible() && caveList.size() > 0 )
        {
            plan.modus = PlanModus.MOVE;
            
            // ** Init?
            if ( ansicht.isInit() )
            {
                //** Plan initialisieren
                plan.Init( ribbon.getDisplayType() );
                // A zoom of 0.0 means no zoom has been set yet, so the overview picks one.
                if ( ansicht.getZoom() == 0.0 )
                {
                    // Plan Übersicht
                    ribbonController.handlePlan_Übersicht();
                }
                ansicht.setInit(false);
                // Center is cleared here so that the center block below does not run Init and the
                // overview a second time in the same call.
                ansicht.setCenter( false );
            }
            
            // ** Center(Zentrieren) initialisieren
            if ( ansicht.isCenter() )
            {
                // ** Plan initialisieren
                plan.Init( ribbon.getDisplayType() );
                // Plan Übersicht
                ribbonController.handlePlan_Übersicht();
                ansicht.setCenter( false );                
            }
            ansicht.setPrinting(false);
            
            // ** FitZoom fuer Anpassung an Zeichenflaeche berechnen
            fitZoom = calcFitZoom( plan2DView.getWidth(), plan2DView.getHeight() );
            
            // ** Teilblaetter vorberechnen
            calcTeilblätter();
                       
            // ** Ansichtsdaten initialisieren
            // Dateiname
            String filename = "";
            // Without a file, the legend gets an empty file name.
            if (mainApp.getFile() != null)
            {
                filename = mainApp.getFile().getName();
            }
            // Legende
            ansicht.prepare2DLegende( caveSheet, caveList, filename, ribbon );
            // Profil
            ansicht.prepareProfile( caveList, caveData, mainApp.getDataModel(), ansicht.getDisplayType(), ribbon, farben );
            // These must be read after prepareProfile. The running loop reads the fields each
            // frame, so a new load reaches an already running thread through them.
            caveFrame   = ansicht.getCaveFrame();
            caveGrid    = ansicht.getCaveGrid();
            caveProfile = ansicht.getCaveProfile();
            
            // ** Grundkonfiguration Grafikkontext 2D-Plan
            if ( canvas == null )
            {
                // The canvas is created only once, at the size the view has at that moment. Later
                // calls never recreate it.
                canvas = new Canvas(plan2DView.getWidth(), plan2DView.getHeight() );
                gc = canvas.getGraphicsContext2D();
                // Add order is paint order: the canvas goes first so that the drawing tools lie
                // above it.
                plan2D.getChildren().clear();
                plan2D.getChildren().add(canvas);
                plan2D.getChildren().add(polyline);
                plan2D.getChildren().add(polygon);
                plan2D.getChildren().add(circle);
                plan2D.getChildren().add(textField);
                plan2D.getChildren().add(bezeichnungField);
                ansicht.drawBackground( gc, plan2DView.getWidth(), plan2DView.getHeight(), ribbon );
            }
            // Zeichenwerkzeuge
            circle.setFill(Color.TRANSPARENT);
            circle.setRadius(-1);
            polygon.getPoints().clear();
            // toBack puts the polygon behind the canvas among the pane's children.
            polygon.toBack();
            textField.setVisible(false);
            // Any text edit in progress, and its undo state, is dropped on every load.
            textElement = null;
            textElementLast = null;
            bezeichnungField.setVisible(false);
            // Zeichnungsfarben
            if ( ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ )
            {
                farben.setRahmenfarbe( Color.LIGHTGRAY );
                drawColor = Color.WHITE;
                backgroundColor = Color.BLACK;
            }
            else if ( ribbon.getLayoutBackground() == LayoutBackground.GRAU )
            {
                farben.setRahmenfarbe( Color.BLACK );
                drawColor = Color.BLACK;
                backgroundColor = Color.WHITE;
            }
            else
            {
                farben.setRahmenfarbe( Color.DIMGRAY );
                drawColor = Color.BLACK;
                backgroundColor = Color.WHITE;
            }
            
            // **  Grafikwerkzeuge
            ansicht.calcLayout(caveList, caveData,                   ansicht.getDisplayType(), ribbon, farben);
            // The profile needs the same layout step as the survey lines, because both are drawn
            // by drawLines below.
            ansicht.calcLayout(caveList, caveProfile,                ansicht.getDisplayType(), ribbon, farben);
            
            // **  Cursor anfuegen
            linieCursor = cavedatatableController.getFirstSelectedLine();
            // The selected line only becomes the cursor if it belongs to the current survey data.
            if ( !caveData.contains( linieCursor ) )
                linieCursor = null;
            linieMess   = null;
            
            // ** neuen Animationsthread starten
            if ( !plan.isAnimation() )
            {
                // A thread is started only when no animation is running, so repeated loads never
                // start a second loop.
                plan.Start();
                
                // The thread captures caveList, caveData and grayData from the call that started
                // it. Later loads with other lists only reach the loop through the fields (frame,
                // grid, profile, drawings, cursor).
                new Thread( new Runnable()
                {
                    public void run()
                    {
                        while ( plan.isAnimation() )
                        {
                            try
                            {
                                // An interrupt does not end the loop. It is printed and the loop
                                // goes on while the animation flag holds.
                                Thread.sleep( setup.getFrameTime() );
                            }
                            catch (InterruptedException ex)
                            {
                                ex.printStackTrace();
                            }

                            // The flag is checked again after sleeping, so no frame is queued once
                            // the animation stopped during the sleep.
                            if (plan.isAnimation())
                            {
                                // All canvas work runs on the JavaFX application thread; the
                                // background thread only paces it.
                                Platform.runLater( new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        if ( gc == null ) return;
                                        // Ribbon, setup and colors are read fresh from the data
                                        // model every frame, shadowing the values passed to
                                        // load2DLines.
                                        Ribbon ribbon = mainApp.getDataModel().getRibbon();
                                        Setup setup = mainApp.getDataModel().getSetup();
                                        Farben farben = mainApp.getDataModel().getFarben();

                                        if ( plan.modus == PlanModus.MOVE )
                                        {
                                            
                                        }
                                        
                                        status = true;
                                       
                                        // ** naechste Aktion im Animationsthread
                                        Matrix m = plan.NaechstesBild( ansicht.getPunktZoom(), ansicht.getZoom()*fitZoom );
                                        // No matrix means there is nothing to draw this tick. The
                                        // negated comparison also skips frames whose diameter is
                                        // NaN, not only those below 0.01.
                                        if ( m == null || !( ansicht.getDiameter() >= 0.01 ) ) return;
                                        ansicht.setMatrix(m);
                                        
                                        // ** neue Liniendarstellung in Fenster berechnen
                                        ansicht.calcLinien( caveList, caveData, ansicht.getDisplayType(), ribbon, farben, setup );                                
                                        ansicht.calcLinien( caveList, grayData, ansicht.getDisplayType(), ribbon, farben, setup );                                
                                        // Areas are computed from the survey data only, not from
                                        // the gray lines.
                                        ansicht.calcAreas(caveData, setup, ribbon);
                                        ansicht.calcProfile( caveList, caveProfile, ribbon, farben );
                                        ansicht.calcFrame( caveList, caveFrame, farben );
                                        ansicht.calcGrid( caveList, caveGrid, farben );
                                        
                                        // ** Hintergrundzeichnung loeschen
                                        ansicht.setScale( 1.0 ); // Linienbreite zurücksetzen
                                        
                                        // The whole view is cleared every frame. Everything below
                                        // is painted again in this order, and later calls paint
                                        // over earlier ones.
                                        ansicht.drawBackground( gc, plan2DView.getWidth(), plan2DView.getHeight(), ribbon );
                                        
                                        // ** ggf. aktive Zeichnung anzeigen
                                        if ( zeichnung != null )
                                        {
                                            // ** ggf. Entwurf anzeigen
                                            if ( draftZeichnung != null
                                                    && ( !zeichnung.isFilter() || !ribbonController.isTabElemente() ) )
                                            {
                                                // The drawing scale is the effective zoom over 100.
                                                // For example, zoom 100 with fitZoom 0.5 gives 0.5.
                                                draftZeichnung.drawDraft( gc, plan2DView.getWidth(), plan2DView.getHeight(), calcDrawCenter(),
                                                                          ansicht.getZoom()*fitZoom/100.0, ansicht.getMaßstabDouble(),
                                                                          ribbon, draftImage, sketch );
                                            }
                                            // ** markierte Zeichnungen anzeigen
                                            if ( allDrawings != null )
                                            {
                                                // The list is walked backwards, so the first drawing
                                                // in the list is painted last and ends on top.
                                                for ( int i = allDrawings.size()-1; i >= 0; i-- )
                                                {
                                                    Zeichnung drawing = allDrawings.get( i );
                                                    // Only selected drawings are shown, only with the
                                                    // drawing layout on, and with the filter active only
                                                    // the current drawing.
                                                    if ( drawing.isSelected()
                                                            && mainApp.getDataModel().getRibbon().isLayoutZeichnung()
                                                            && ( !zeichnung.isFilter() || !ribbonController.isTabElemente() || drawing == zeichnung ) )
                                                    {
                                                        drawing.setModus( modus );
                                                        drawing.setEraseColor( backgroundColor );
                                                        // In any edit mode, drawings other than the active
                                                        // one are shown in gray.
                                                        if ( modus != DrawModus.VIEW && drawing != zeichnung )
                                                        {
                                                            drawing.setDefaultColor( Color.GRAY ); // andere Zeichnungen grau zeichnen
                                                        }
                                                        else
                                                        {
                                                            drawing.setDefaultColor( drawColor );
                                                        }
                                                        drawing.setMainApp( mainApp );
                                                        // The filter flag is set only on the active drawing,
                                                        // and only while the elements tab is open.
                                                        drawing.setFilter(drawing == zeichnung && zeichnung.isFilter() && ribbonController.isTabElemente() );
                                                        drawing.drawElements( gc, plan2DView.getWidth(), plan2DView.getHeight(), calcDrawCenter(),
                                                                              ansicht.getZoom()*fitZoom/100.0, ansicht.getMaßstabDouble(),
                                                                              setup, ribbon, mainApp.getDataModel().getSymbole() );
                                                    }
                                                }
                                            }
                                            // ** Gitter der aktiven Zeichnung anzeigen
                                            if ( zeichnung.isDrawGrid() && mainApp.getDataModel().getRibbon().isLayoutZeichnung()
                                                    && ( !zeichnung.isFilter() || !ribbonController.isTabElemente() ) )
                                            {
                                                zeichnung.drawGrid( gc, plan2DView.getWidth(), plan2DView.getHeight(), calcDrawCenter(),
                                                                    ansicht.getZoom()*fitZoom/100.0, ansicht.getMaßstabDouble(),
                                                                    drawColor );
                                            }
                                        }
                                        
                                        // ** Zeichnungs-Parameter initialisieren
                                        gc.setLineCap( StrokeLineCap.SQUARE );
                                        gc.setFont( Font.font("SansSerif", 12) );
                                        
                                        // ** Linien und Messpunkte zeichnen in z-Bahnen-Reihenfolge
                                        if ( zeichnung == null || !zeichnung.isFilter() || !ribbonController.isTabElemente() )
                                        {
                                            // graue Zusatzvermessungen
                                            ansicht.drawGrayLines( grayData, gc, plan2DView.getWidth(), plan2DView.getHeight(), ribbon );
                                            
                                            // Areas
                                            ansicht.drawAreas( gc, plan2DView.getWidth(), plan2DView.getHeight() );
                                            
                                            // Vermessung nach z-Bahnen sortieren
                                            ObservableList<Linie> zData = ansicht.zSortLines( caveData );
                                            // Lines are drawn in z-sorted order, so later lines
                                            // cover earlier ones. Markers follow, so they stay on
                                            // top of all lines.
                                            ansicht.drawLines( zData, gc, plan2DView.getWidth(), plan2DView.getHeight(), ribbon );
                                            ansicht.drawMarkers( caveData, gc, plan2DView.getWidth(), plan2DView.getHeight(), ribbon );
                                        }

                                        // Hoehlenprofil
                                        ansicht.drawLines( caveProfile, gc, plan2DView.getWidth(), plan2DView.getHeight(), ribbon );
                                        ansicht.drawMarkers( caveProfile, gc, plan2DView.getWidth(), plan2DView.getHeight(), ribbon );
                                        
                                        // Cursor
                                        ansicht.drawCursor( linieCursor, linieMess, gc, plan2DView.getWidth(), plan2DView.getHeight(), ribbon );
                                        
                                        // ** Plan-Frame
                                        ansicht.drawFrame( caveFrame, gc, plan2DView.getWidth(), plan2DView.getHeight(), ribbon );
                                        
                                        // ** Koordinaten-Gitter
                                        ansicht.drawGrid( caveGrid, gc, plan2DView.getWidth(), plan2DView.getHeight(), ribbon );
                                        
                                        // ** Ebenenfarblegende
                                        ansicht.drawFarbLegende( caveData, mainApp.getDataModel().getEbenen(), mainApp.getDataModel().getVermesser(),
                                                                 gc, plan2DView.getWidth(), plan2DView.getHeight(), ribbon, farben );
                                         
                                        // Ende Thread-Berechnungen
                                        if ( redraw )
                                        {
                                            // A pending redraw request is consumed once and puts
                                            // the plan back into MOVE.
                                            plan.modus = PlanModus.MOVE;
                                            redraw = false;
                                        }
                                        
                                        // ** ggf. Elementebereich aktualisieren
                                        if ( zeichnung != null )
                                        {
                                            // The element panel is refreshed on every frame while
                                            // a drawing is active.
                                            elementController.setElement( zeichnung, zeichnung.getLastSelectedElement() );
                                        }
                                    }
                                } ); // Platform
                            } // if (...)
                        } // while
                    }} ).start();
            }
        }
    }

    
} // Plan2DController
