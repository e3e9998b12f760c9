/*
 * Drives the 2D cave plan. JavaFX mouse, scroll, touch, zoom, rotate and key events become panning
 * and zooming of the view, lasso or polygon selection of survey points, context-menu actions on
 * the survey line under the pointer, and new or edited elements in the active drawing. Painting is
 * requested by setting plan.modus to MOVE through draw(). The thread started in load2DLines then
 * posts a frame to the FX thread after each frame-time sleep, recalculating lines through ansicht
 * and repainting the canvas. Screen and world coordinates are linked by world = (pixel -
 * viewSize/2) / (zoom * fitZoom / 100) + punktZoom, with y inverted. Collaborators, mainApp and
 * ansicht come in through the setters and must be set before events arrive.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Plan2D;
import de.bratator.draw.Bezier;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.KeyModusTypes;
import de.bratator.model.Ansicht;
import de.bratator.model.Linie;
import de.bratator.model.Symbol;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;

import de.bratator.animation.Matrix;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawGroup;
import de.bratator.draw.FloodFill;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.GrafikContextMenu;
import de.bratator.enums.HöhenBezug;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.PlanContextMenu;
import de.bratator.enums.PlanModus;
import de.bratator.enums.Regel;
import de.bratator.model.Farben;
import de.bratator.model.Höhle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Punkt;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Sheet;
import de.bratator.model.Vermesser;
import de.bratator.view.AlertDialog;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.RotateEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

/**
 * Controller for the 2D plan view: the drawing canvas, zoom and pointer
 * positions, the selection and drawing modes, the line and path buffers,
 * and the FXML nodes.
 */
public class Plan2DController {
    /**
     * This node is keyed to the package of BrataTor, so any class in that package that asks
     * for its package node reads and writes the same settings.
     */
    Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
    /**
     * Set by setMainApp. The handlers reach the data model, ribbon, setup and stage through it
     * without a null check, so it must be set before the view gets its first event.
     */
    private BrataTor mainApp;
    /**
     * View state shared with the rest of the application: zoom percentage, punktZoom (the world
     * point shown at the canvas centre), the transform matrix and the sub-sheet layout. It is null
     * until setAnsicht runs; calcFitZoom returns 1 while it is null, and the event handlers
     * dereference it directly.
     */
    private Ansicht ansicht = null;
    /**
     * Animation state. Handlers set plan.modus to MOVE to request a frame, and isAnimation keeps
     * the repaint loop of load2DLines alive until Stop is called.
     */
    private Plan2D plan = new Plan2D();
    /**
     * Generation number of the repaint loop. Each start increments it, and the new thread captures
     * the new value. An older thread compares its captured value on each pass and stops posting
     * frames once a newer loop exists. It is volatile because the loop thread reads it.
     */
    private volatile int animationRun = 0;
    /**
     * Modifier combination computed by updateKeyModus on key and scroll events. It decides whether
     * the wheel zooms, rotates or scales. It is reset to NONE when the pane loses focus, because
     * the key-released event would then reach another node.
     */
    private KeyModusTypes keyModus = KeyModusTypes.NONE;
    /**
     * Created once in load2DLines at the view size and resized by the size listeners. It is set
     * back to null when the view is hidden, so the next load builds a fresh one.
     */
    private Canvas canvas = null;
    /**
     * Graphics context of canvas; the repaint task returns early while it is null.
     */
    private GraphicsContext gc = null;
    /**
     * Pixels per world metre at zoom 100, chosen by calcFitZoom so that the overview extent fills
     * 90 % of the view. Every screen/world conversion uses the product zoom * fitZoom / 100.
     */
    private double fitZoom;
    /**
     * Pixel position of the last press. Panning and draft moving overwrite it with each drag
     * sample, so the next delta is incremental. The context actions convert it to world
     * coordinates, which works because a click leaves it at the press position.
     */
    private double startX, startY;
    /**
     * Pinch focus of the previous zoom event. The first event of a gesture only stores it; later
     * events pan by how far the focus moved since then.
     */
    private double zoomX, zoomY;
    /**
     * Screen coordinates of the press. The release handler compares them for exact equality with
     * its own screen position. Only a release without any pointer movement counts as a click,
     * which opens a menu or repeats the last menu action.
     */
    private double contextX, contextY;
    /**
     * Survey line marked as cursor; drawCursor paints it together with linieMess on every frame.
     */
    private Linie linieCursor = null;
    /**
     * Second marked line, the end point of a distance measurement.
     */
    private Linie linieMess = null;
    /**
     * Start of a distance measurement. When it is null, the next ABSTAND click picks the start;
     * otherwise the click measures from it. It stays set across further clicks and is cleared by a
     * click on empty space or by choosing the menu item again.
     */
    private Linie linieAbstand = null;
    /**
     * Line waiting for a profile offset. A PROFIL click on a line without a profile sets it, and
     * the next PROFIL click on empty space consumes it.
     */
    private Linie linieProfil = null;
    /**
     * Survey lines searched by clicks and drawn by the repaint loop. load2DLines and both print
     * methods replace it, and it becomes null when the view is hidden.
     */
    private ObservableList<Linie> caveData = null;
    /**
     * Screen-space vertices of a survey selection in VIEW mode. An empty list means no selection
     * is in progress, and the press, drag and release handlers test this before their other
     * branches.
     */
    private List<Point2D> selectionPolygon = new ArrayList<>();
    /**
     * True for a primary-button selection, where each drag sample becomes a vertex (freehand
     * lasso). False for the secondary button, where one vertex is added per release and a rubber
     * band follows the pointer.
     */
    private boolean selectionLasso = false;
    /**
     * True when Ctrl started the selection, which selects points and draws in blue. False when
     * only Alt did, which deselects points and draws in red.
     */
    private boolean selectionSelect = true;
    /**
     * Frame, grid and profile lines produced by ansicht in load2DLines or in the print methods.
     * The repaint task reads these fields on every frame, so a print call also replaces what the
     * screen shows until the next load.
     */
    private ObservableList<Linie> caveFrame;
    private ObservableList<Linie> caveGrid;
    private ObservableList<Linie> caveProfile;
    /**
     * Collaborating controllers injected through the setters. The handlers call them without null
     * checks, so each one in use must be set before events arrive.
     */
    private CaveListController cavelistController;
    private CaveSheetController cavesheetController;
    private BrataTorController bratatorController;
    private CaveDataTableController cavedatatableController;
    private ElementController elementController;
    private DrawingController drawingController;
    private RibbonController ribbonController;

    // Kontextmenu für Messungen
    final ContextMenu contextMenuGrafik = new ContextMenu();

    // ContextMenu für Plan2D
    final ContextMenu contextMenuPlan = new ContextMenu();

    // Kontextmenu für Zeichnungen
    final ContextMenu contextMenuDraw = new ContextMenu();

    private boolean status;

    // Elemente für Zeichnungen
    private boolean touch = false;
    /**
     * True between zoom start and zoom finish. The drag handler ignores events meanwhile, so a
     * pinch does not also pan.
     */
    private boolean zoom = false;
    /**
     * Marks the first zoom event of a gesture, which only records the focus point.
     */
    private boolean start = false;
    /**
     * Set when a pinch ends. The next drag event only re-bases startX/startY, so the view does not
     * jump by the distance the fingers travelled during the pinch.
     */
    private boolean finish = false;
    /**
     * Set by redraw(). The frame that sees it requests one further frame and then clears it.
     */
    private boolean redraw = false;
    /**
     * Armed by a press, a touch and setModus(MOVE). The first move, rotate or scale step calls
     * changeSelected and clears it, so a gesture calls changeSelected once rather than once per
     * event.
     */
    private boolean change = false;
    /**
     * True right after a release or a text commit added a new element; a plain Esc then undoes
     * that element. It is cleared on every release, on focus loss, and by the clipboard and undo
     * methods.
     */
    private boolean undoEsc = false;

    /**
     * Drawings list from the drawing controller. newDrawing, deleteDrawing, upDrawing and
     * downDrawing rebuild it with renumbered ids.
     */
    ObservableList<Zeichnung> drawings = null;
    /**
     * Sorted view of the drawings. A snapshot of it gives the order used when ids are renumbered.
     */
    SortedList<Zeichnung> sortedDrawings = null;

    /**
     * Drawings of the selected caves for the current display type, built by getAllDrawings. Each
     * frame paints them from the last index down to the first.
     */
    ObservableList<Zeichnung> allDrawings = null;

    /**
     * Active drawing. It receives new elements and selection changes; while it is null, the
     * drawing branches of the handlers do nothing.
     */
    Zeichnung zeichnung = null;
    /**
     * Drawing whose draft image or sketch is shown beneath the others; loadDrawing sets it to the
     * same drawing as zeichnung.
     */
    Zeichnung draftZeichnung = null;

    /**
     * Points of the current stroke, each relative to startKoor in world metres. It is cleared on
     * each press in a drawing mode and filled by the drag handler.
     */
    ArrayList<Point2D> line = new ArrayList<Point2D>();
    /**
     * Polygon vertices relative to polyKoor. Unlike line, it survives several press/release cycles
     * until the polygon is closed or ended.
     */
    ArrayList<Point2D> pline = new ArrayList<Point2D>();

    /**
     * Scratch lists for shading strokes; line1 to line3 receive the three strokes of a ROCK and
     * are cleared before each rock is built.
     */
    ArrayList<Point2D> line1 = new ArrayList<Point2D>();
    ArrayList<Point2D> line2 = new ArrayList<Point2D>();
    ArrayList<Point2D> line3 = new ArrayList<Point2D>();
    ArrayList<Point2D> line4 = new ArrayList<Point2D>();
    ArrayList<Point2D> line5 = new ArrayList<Point2D>();
    /**
     * Point list produced by b.filter; it is reassigned before every element is created from a
     * stroke.
     */
    ArrayList<Point2D> path = new ArrayList<Point2D>();
    /**
     * Result of b.interpolate for the element being created.
     */
    ArrayList<Point2D> bezier = new ArrayList<Point2D>();

    /**
     * Smoothing value passed to b.interpolate for drawn lines: 0 in polyline mode, 0.1 for LINE_P,
     * 0.25 otherwise. The rock branch declares its own local value instead.
     */
    double curve;
    /**
     * tangente is the drag vector in pixels. startPosition and endPosition are the press pixel and
     * the latest drag pixel. polyPosition is the pixel of the first polygon vertex, used for the
     * close-by test.
     */
    Point2D tangente, startPosition, endPosition, polyPosition;
    /**
     * World counterparts: startKoor at the press (possibly snapped), endKoor at the latest drag,
     * polyKoor at the first polygon vertex, koor a scratch value, and zoomKoor the pinch focus.
     */
    Point2D startKoor, endKoor,  polyKoor, koor, zoomKoor;
    /**
     * rotateSum accumulates rotation steps for the status line and returns to 0 when all modifiers
     * are up. angle is in degrees.
     */
    double rotateSum, angle, length;

    // Elementattribute für Zeichnungen
    double rockScale = 1.0;

    /**
     * Line width for new frames, circles, polygons, straight lines and CURVE strokes;
     * setFrameWidth changes it.
     */
    double lineWidth = 3.0;
    /**
     * Point size of new texts; the on-screen editor converts it to pixels with textWidth.
     */
    double textScale = 12.0;

    /**
     * Current drawing tool; it decides which release branch builds the element.
     */
    DrawTypes type = DrawTypes.LINE_2;
    /**
     * Symbol chosen for the SYMBOL tool. A pattern symbol combined with the ribbon's Muster
     * setting turns the stroke into a PATTERN area instead of a single symbol.
     */
    Symbol symbol = null;
    /**
     * Interaction mode. VIEW means navigation and survey selection; the other values route presses
     * into the active drawing.
     */
    DrawModus modus = DrawModus.VIEW;
    /**
     * Assigned from zeichnung.getB() in loadDrawing. The release handler calls its filter and
     * interpolate on the point lists it turns into elements.
     */
    Bezier b;

    /**
     * Overlay preview for lines, rectangles and selection polygons. It is added to the pane after
     * the canvas, so it shows above the painted plan.
     */
    Polyline polyline = new Polyline();
    /**
     * Overlay holding the vertices of a polygon or selection polygon being built. It is brought to
     * the front while in use and sent to the back when cleared.
     */
    Polyline polygon = new Polyline();
    /**
     * Circle preview; a radius of -1 hides it.
     */
    Circle circle = new Circle();

    /**
     * On-canvas text editor. Its text is written into the element only when it loses focus, in the
     * listener registered in initialize.
     */
    TextArea textField = new TextArea();
    /**
     * textElement is the text currently in the editor. textElementLast keeps the previous one
     * while a new text is started, so the focus-lost commit can still store it.
     */
    Element textElement = null;
    Element textElementLast = null;

    /**
     * One-line editor for the label of a survey line; it is committed on focus loss.
     */
    TextField bezeichnungField = new TextField();
    /**
     * Line whose label the editor changes.
     */
    Linie bezeichnungLinie = null;

    /**
     * Font family for the text editor, chosen per text type from the setup fonts.
     */
    String drawFont;
    /**
     * Default colour for drawings and the erase colour, set from the layout background in
     * load2DLines.
     */
    Color drawColor = Color.BLACK;
    Color backgroundColor = Color.WHITE;

    /**
     * Bitmap shown as draft; it stays null when the draft file is not a JPG or PNG.
     */
    Image draftImage = null;

    // Sketches- Signs & Symbols
    ObservableList<Element> sketch = FXCollections.observableArrayList();
    /**
     * Reads draft files. loadBitmap returns an image; the DXF, SVG and CSV readers fill sketch.
     */
    private final SketchImporter sketchImporter = new SketchImporter();

    // Common Drawing Elements
    Color color = Color.BLACK;
    /**
     * Fill colour of new elements, TRANSPARENT by default.
     */
    Color colorFill = Color.TRANSPARENT;
    /**
     * Style and alignment for new texts; setTextStyle and setTextAlign apply the stored value to
     * the selection.
     */
    FontStyle style = FontStyle.NORMAL;
    FontAlign align = FontAlign.CENTER;

    /**
     * Passed to zeichnung.getOrder so that new elements take the front or back order; setFront
     * also reorders the selection.
     */
    boolean front = true;

    /**
     * Outer box. Its width and height define the canvas size and the screen centre used in every
     * coordinate conversion.
     */
    @FXML
    private VBox plan2DView;

    /**
     * Pane holding the canvas and the overlays. It takes focus on press, so key events reach the
     * key handlers.
     */
    @FXML
    private Pane plan2D;

    
    /**
     * Wird mit fxml automatisch aufgerufen
     */
    @FXML
    private void initialize() {
    	// Pane background follows the darkMode preference, which defaults to false.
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
		  		        // Uses the box's current width and height rather than the value passed in,
		  		        // recomputing fitZoom for both dimensions. A plan in MAUS mode is switched
		  		        // to MOVE so that a frame is painted at the new size.
		  		        fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());
		  		        if (plan.modus == PlanModus.MAUS) plan.modus = PlanModus.MOVE;
		  		        // The canvas exists only after the first load2DLines.
		  		        if (canvas != null) canvas.setWidth(plan2DView.getWidth());
		  		    }
		  		});
		
		// Listener Höhe
		plan2D.heightProperty().addListener(
		  		   new ChangeListener<Number>() {
		  		    @Override
		  		    public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
		  		        // Same as the width listener, applied to the height.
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
		  		        // Focus lost: key-released events will go to another node, so the
		  		        // modifiers and the pending Esc undo are reset here.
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
		// Each item of this menu stores its action name under grafikContextMenu and then runs it.
		// The stored value stays, so a later left click without movement in VIEW mode repeats the
		// last chosen action on the line under the pointer. INFORMATION is stored as the default
		// above.
		final MenuItem itemInfo = new MenuItem(Messages.getString("Plan2DController.Information"));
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
				// Clearing the start first makes the run below take the clicked line as a new
				// measurement start.
				prefs.put("grafikContextMenu",GrafikContextMenu.ABSTAND.toString());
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
				// Zooms to the overview through the ribbon and marks the model unsaved, as the
				// other view changes here do.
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
		contextMenuGrafik.getItems().addAll(itemInfo,itemDaten,itemDeaktivieren,itemBezeichnung,itemKoordinaten,itemAbstand,itemRichtung,itemProfil,separator1,itemÜbersicht,itemZeichnen);
		
		// Items of the plan menu, shown while sub-sheets are laid out, store planContextMenu. A
		// later left click without movement repeats the stored action.
		final MenuItem itemSeiten = new MenuItem(Messages.getString("Plan2DController.Teilblattposition"));
		itemSeiten.setGraphic(new ImageView(new Image("/de/bratator/images/frame_pages.png",16,16,true,true)));
		itemSeiten.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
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
				// Calls redoLast on the active drawing. This menu is only shown from the drawing
				// branch of the release handler, where zeichnung is non-null.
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
				// If a selection exists outside MOVE_1, the first use clears the selection;
				// otherwise it undoes the last change.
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
				// Switches the ribbon tool first, then clears the selection, so the new tool
				// starts without selected elements.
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
				// The three clip entries share handleDrawClip and pick the variant by passing a
				// modifier type: NONE, SHIFT or CTRL.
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
				// Mirrors the selection about startKoor, the world position of the right click
				// that opened the menu, then switches to moving.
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
				// Pastes at startKoor, the world position where the menu was opened, and switches
				// to moving so the pasted elements can be placed.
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
		
		contextMenuDraw.getItems().addAll(itemZeichnen3,itemSelect,itemMove,itemDelete,itemCopy,itemPaste,itemChange,subMenuClip,itemConnect,itemMirror,itemRedo,itemUndo,separator3,itemDrawÜbersicht,itemGrafik);
		
		// Textfeld
		textField.focusedProperty().addListener(
		  		   new ChangeListener<Boolean>() {
		  		    @Override
		  		    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		  		        // Commit when the editor loses focus. In DRAW mode the element is new:
		  		        // non-empty text adds it and arms Esc-undo, and empty text discards it.
		  		        // Outside DRAW the element is already in the drawing: change records it
		  		        // when the text differs, the text is written, and empty text removes it.
		  		        // textElementLast is handled first, because starting a new text moves the
		  		        // previous one there before focus leaves the editor.
		  		        if (!newValue) {
		  		        	// Änderung Textfeld
		  		        	if (modus == DrawModus.DRAW) {
		  		        		if (textElementLast != null) {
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
		  		        			if (!textElementLast.getText().equals(textField.getText())) zeichnung.change(textElementLast);
		  		        			textElementLast.setText(textField.getText());
		  		        			if (textField.getText().isEmpty()) zeichnung.remove(textElementLast);
		  		        			textElementLast = null;  		        			
		  		        		} else if (textElementLast == null && textElement != null){
		  		        			if (!textElement.getText().equals(textField.getText())) zeichnung.change(textElement);
		  		        			textElement.setText(textField.getText());
		  		        			if (textField.getText().isEmpty()) zeichnung.remove(textElement);
		  		        			textElement = null;
		  		        		}
		  		        	} 		        	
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
		  		        // Label commit on focus loss. It marks the model unsaved, writes the field
		  		        // text to bezeichnungLinie when one is set, hides the field, and repaints
		  		        // both the plan and the cave list.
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

	/**
	 * Setzt den Cursor
	 *
	 */
	public void setCursor(Cursor cursor) {
		// In DRAW mode with a non-text tool, the TEXT cursor is replaced by a pencil image with
		// its hotspot at pixel (4, 28). Text tools and other modes keep the requested cursor.
		if (modus == DrawModus.DRAW && cursor == Cursor.TEXT && getType() != DrawTypes.TEXT_A
				&& getType() != DrawTypes.TEXT_T && getType() != DrawTypes.TEXT_C) {
			Image image = new Image("/de/bratator/images/cursor_draw.png");
			plan2D.setCursor(new ImageCursor(image, 4, 28));
		} else {
			plan2D.setCursor(cursor);
		}
	}

	/**
	 * Setzt den Style
	 *
	 */
	public void setStyle(FontStyle style) {
		// Only stores the style for new texts; setTextStyle applies it to the selection.
		this.style = style;
	}

	/**
	 * Setzt die Textausrichtung
	 *
	 */
	public void setAlign(FontAlign align) {
		this.align = align;
	}

	/**
	 * Führt die Kontextmenüfunktion je nach Einstellung durch
	 *
	 */
	private void runContextMenuPlan() {
		// Kontextmenü Plan
		String planContextMenu = prefs.get("planContextMenu", "");
		// TEILBLATT moves the sub-sheet origin to the clicked world point. Example: view 800 x
		// 600, zoom 100, fitZoom 2, punktZoom (10, 20) and click (500, 200) give x = (500 - 400) /
		// 2 + 10 = 60 and y = (-200 + 300) / 2 + 20 = 70. The y term is negated because screen y
		// grows downwards.
		if (planContextMenu.equals(PlanContextMenu.TEILBLATT.toString())) {
			mainApp.getDataModel().setSaved(false);
			// Transformation Bildschirmkoordinaten auf Weltkoordinaten
			double offsetX = (startX - plan2DView.getWidth() / 2)
					/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x;
			double offsetY = (-startY + plan2DView.getHeight() / 2)
					/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y;
			// Ursprungsverschiebung
			ansicht.setOffsetX(offsetX);
			ansicht.setOffsetY(offsetY);
			bratatorController.setStatus("");
			cavelistController.drawCaves();
		} else if (planContextMenu.equals(PlanContextMenu.AUSWAHL.toString())) {
			// Selects the sub-sheet containing the clicked world point, converted as above.
			mainApp.getDataModel().setSaved(false);
			// Transformation Bildschirmkoordinaten auf Weltkoordinaten
			double auswahlX = (startX - plan2DView.getWidth() / 2)
					/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x;
			double auswahlY = (-startY + plan2DView.getHeight() / 2)
					/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y;
			// Teilblatt auswählen
			ansicht.selectTeilblatt(new Punkt(auswahlX, auswahlY, 0d));
			bratatorController.setStatus("");
			cavelistController.drawCaves();
		} else if (planContextMenu.equals(PlanContextMenu.SNAPSHOT.toString())) {
			// Copies the sub-sheet at the clicked world point through the cave list controller.
			mainApp.getDataModel().setSaved(false);
			// Transformation Bildschirmkoordinaten auf Weltkoordinaten
			double auswahlX = (startX - plan2DView.getWidth() / 2)
					/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x;
			double auswahlY = (-startY + plan2DView.getHeight() / 2)
					/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y;
			// Snapshot Teilblatt
			cavelistController.copyTeilblatt(auswahlX, auswahlY);
			bratatorController.setStatus("");
			cavelistController.drawCaves();
		}
	}

	/**
	 * Führt die Kontextmenüfunktion je nach Einstellung durch
	 *
	 */
	private void runContextMenuGrafik() {
		// Kontextmenü Grafik
		String grafikContextMenu = prefs.get("grafikContextMenu", "");

		// Finds the survey line near the press position in the displayed data. startX/startY still
		// hold that press, because a click does not move the pointer.
		Linie linie = ansicht.searchLine(caveData, startX, startY, plan2DView.getWidth(),
				plan2DView.getHeight(), mainApp.getDataModel().getRibbon());

		// Grayed-out lines are searched only when no regular line matched.
		if (linie == null) {
			// Ausgegraute Daten durchsuchen
			linie = ansicht.searchLine(mainApp.getDataModel().getFilteredGrayData(), startX, startY,
					plan2DView.getWidth(), plan2DView.getHeight(), mainApp.getDataModel().getRibbon());
		}

		// Marker update before the action. BEZEICHNUNG clears both markers. ABSTAND with a start
		// already set marks the hit as end point, or clears the markers when nothing was hit.
		// Other actions move the cursor to the hit, and a miss clears it.
		if (grafikContextMenu.equals(GrafikContextMenu.BEZEICHNUNG.toString())) {
			// Markierte Punkte zurücksetzen
			linieCursor = null;
			linieMess = null;
			draw();
		} else if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString())
				&& linieAbstand != null) {
			if (linieAbstand != null && linie != null) {
				if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString()) && linieAbstand != null) {
					// Endpunkt der Messung markieren
					linieMess = linie;
					draw();
				}
			} else {
				// Markierte Punkte zurücksetzen
				linieCursor = null;
				linieMess = null;
				draw();
			}
		} else {
			// Gefundenen Punkt markieren
			linieCursor = linie;
			linieMess = null;
			draw();
		}
		
		// The branches below act on a hit line; a click on empty space goes to the final else
		// branch.
		if (linie != null) {
			if (grafikContextMenu.equals(GrafikContextMenu.DATENSATZ.toString())) {
				// Hauptobjekt Gang anwählen
				cavedatatableController.searchLine(linie);
				// Sprung in das Tabellenblatt
				ribbonController.handleView_Daten();
			} else if (grafikContextMenu.equals(GrafikContextMenu.DEAKTIVIEREN.toString())) {
				// Aktueller Status der Daten
				if (linie.getStatus().toLowerCase().equals("x")) {
					// Ausgeblendete Messdaten bei linie einblenden, Status leer
					linie.setStatus("");
				} else {
					// Messdaten bei linie ausblenden, Status x
					linie.setStatus("x");
				}
				// Daten speichern, Berechnung starten und Höhle neu zeichnen
				mainApp.getDataModel().setSaved(false);
				// Toggling the x status hides or shows the measurement, so the cave is
				// recalculated before the redraw.
				mainApp.getDataModel().calcCave(linie.getCave());
				cavelistController.drawCaves();
			} else if (grafikContextMenu.equals(GrafikContextMenu.INFORMATION.toString())) {
				// Tiefe bzw. Höhe
				String höhenbezug = Messages.getString("Plan2DController.Tiefe"); //$NON-NLS-1$
				// With the SEEHÖHE height reference the value is labelled as height, otherwise as
				// depth.
				if (mainApp.getDataModel().getRibbon().getHöhenBezug() == HöhenBezug.SEEHÖHE) {
					höhenbezug = Messages.getString("Plan2DController.Höhe"); //$NON-NLS-1$
				}
				// The absolute elevation adds the cave's z offset to the line's z. The azimuth is
				// converted from radians and shifted by 360 before the modulo so negative angles
				// land in 0 to 360: -π/2 gives -90 + 360 = 270°. The last item shows the Ausgleich
				// factor as a percentage and multiplied by the line length in metres.
				bratatorController.setStatus(linie.getCave().getTitel()+", "+ //$NON-NLS-1$
						Messages.getString("Plan2DController.Punkt")+": "+linie.getNummer()+", "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
						höhenbezug+": "+String.format("%.2f",linie.getZ()+linie.getCave().getKoor().z)+" m, "+ //$NON-NLS-1$
						Messages.getString("Plan2DController.BerechneteLänge")+": "+String.format("%.2f",linie.getLinieLänge())+" m, "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						Messages.getString("Plan2DController.BerechneterAzimut")+": "+String.format("%.2f",(linie.getLinieAzimutOrig()/Math.PI*180+360)%360)+"°, "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						Messages.getString("Plan2DController.BerechneterNeigung")+": "+String.format("%.2f",linie.getLinieNeigungOrig()/Math.PI*180)+"°, "+ //$NON-NLS-1$ //$NON-NLS-2$
						Messages.getString("Plan2DController.Ausgleich")+": "+String.format("%.1f",linie.getAusgleich()*100)+" % ("+String.format("%.2f",linie.getAusgleich()*linie.getLänge())+" m)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			} else if (grafikContextMenu.equals(GrafikContextMenu.KOORDINATEN.toString())) {
				// Koordinaten
				Koordinaten koor = cavedatatableController.getLocation(linie);
				// The clipboard coordinate is replaced even when the lookup returns null.
				cavelistController.setClipboardKoor(koor);
				if (koor != null) {
					String status = Messages.getString("Plan2DController.Breite") + ": " //$NON-NLS-1$ //$NON-NLS-2$
							+ String.format("%.7f", koor.getLat()) + "°, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ Messages.getString("Plan2DController.Länge") + ": " //$NON-NLS-1$ //$NON-NLS-2$
							+ String.format("%.7f", koor.getLon()) + "°, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ Messages.getString("Plan2DController.Höhe") + ": " //$NON-NLS-1$ //$NON-NLS-2$
							+ String.format("%.2f", koor.getAlt()) + " m"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// Status and clipboard get the same text first; a surface value may be
					// appended to the status later.
					bratatorController.setClipboard(status);
					bratatorController.setStatus(status);
					// Final copies for the lambda below, which may run after this method has
					// returned.
					String statusBase = status;
					Höhle cave = linie.getCave();
					double koorLat = koor.getLat();
					double koorLon = koor.getLon();
					double koorAlt = koor.getAlt();
					// The elevation lookup runs in a Task on a separate thread, so the FX thread
					// is not blocked by it. onSucceeded is delivered on the FX thread, where the
					// status can be updated.
					Task<Double> elevTask = new Task<Double>() {
						@Override
						protected Double call() {
							return cave.getElevationService(koorLat, koorLon);
						}
					};
					elevTask.setOnSucceeded(e -> {
						double dem = elevTask.getValue();
						// Nur wenn Höhendaten für die Korrektur vorhanden sind
						if (cave.getDem() > 0 && dem > 0) {
							// Oberfläche = (terrain at the point - terrain stored for the cave) -
							// point altitude + cave altitude. Example: dem 1200, cave dem 1150,
							// point 1100, cave altitude 1160 give 50 - 1100 + 1160 = 110 m.
							// Nothing is appended unless both terrain values are positive.
							double oberfläche = (dem - cave.getDem()) - koorAlt + cave.getAlt();
							bratatorController.setStatus(statusBase + ", " //$NON-NLS-1$
									+ Messages.getString("Plan2DController.Oberfläche") + ": " //$NON-NLS-1$ //$NON-NLS-2$
									+ String.format("%.2f", oberfläche) + " m"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					});
					// No failure handler is registered, so a failing lookup leaves the status as
					// set above.
					new Thread(elevTask).start();
				}
			} else if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString())) {
				// Abstand
				if (linieAbstand == null) {
					// First ABSTAND click: remember the start and show its number.
					linieAbstand = linie;
					bratatorController.setStatus(Messages.getString("Plan2DController.Startpunkt")+": "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							linieAbstand.getNummer());
				} else {
					// Second click: weg gets an extra path length only when calcWeg returns true.
					String weg = ""; //$NON-NLS-1$
					if (mainApp.getDataModel().calcWeg(linieAbstand, linie)) {
						weg = ", "+Messages.getString("Plan2DController.Weg")+": "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
								String.format("%.2f", mainApp.getDataModel().getWeg()) + " m"; //$NON-NLS-1$ //$NON-NLS-2$
					}

					// The differences use absolute positions (line plus its cave's koor), so
					// points of different caves share one frame. Azimuth is atan2(dx, dy),
					// measured from +y towards +x and shifted into 0 to 360; incline is atan2(dz,
					// horizontal). Example dx 3, dy 4, dz 0: distance 5 m, azimuth 36.87°, incline
					// 0°, horizontal 5 m, vertical 0 m. linieAbstand stays set, so further clicks
					// measure from the same start.
					bratatorController.setStatus(Messages.getString("Plan2DController.Startpunkt")+": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
							+ linieAbstand.getNummer() + ", " + Messages.getString("Plan2DController.Endpunkt")+": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							+ linie.getNummer() + ", " + Messages.getString("Plan2DController.Abstand")+": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							+ String.format("%.2f", Math.sqrt(Math.pow(linie.getX() + linie.getCave().getKoor().x //$NON-NLS-1$
									- linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2) //$NON-NLS-1$
							+ Math.pow(linie.getY() + linie.getCave().getKoor().y //$NON-NLS-1$
									- linieAbstand.getY() - linieAbstand.getCave().getKoor().y, 2) //$NON-NLS-1$
							+ Math.pow(linie.getZ() + linie.getCave().getKoor().z //$NON-NLS-1$
									- linieAbstand.getZ() - linieAbstand.getCave().getKoor().z, 2))) //$NON-NLS-1$
							+ " m" + ", " + Messages.getString("Plan2DController.Azimut")+": " + String.format("%.2f", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									(Math.atan2(linie.getX() + linie.getCave().getKoor().x //$NON-NLS-1$
											- linieAbstand.getX() - linieAbstand.getCave().getKoor().x, //$NON-NLS-1$
											linie.getY() + linie.getCave().getKoor().y //$NON-NLS-1$
													- linieAbstand.getY() - linieAbstand.getCave().getKoor().y) //$NON-NLS-1$
									/ Math.PI * 180 + 360) % 360)
							+ "°" + ", " + Messages.getString("Plan2DController.Neigung")+": " + String.format("%.2f", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									Math.atan2(linie.getZ() + linie.getCave().getKoor().z - linieAbstand.getZ() //$NON-NLS-1$
											- linieAbstand.getCave().getKoor().z,
											Math.sqrt(Math.pow(linie.getX() + linie.getCave().getKoor().x //$NON-NLS-1$
													- linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2)
													+ Math.pow(linie.getY() + linie.getCave().getKoor().y //$NON-NLS-1$
															- linieAbstand.getY() - linieAbstand.getCave().getKoor().y,
														2)))
							/ Math.PI * 180) + "°" + ", " + Messages.getString("Plan2DController.Horizontal")+": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
							+ String.format("%.2f",
									Math.sqrt(Math.pow(linie.getX() + linie.getCave().getKoor().x - linieAbstand.getX() //$NON-NLS-1$
											- linieAbstand.getCave().getKoor().x, 2)
											+ Math.pow(linie.getY() + linie.getCave().getKoor().y //$NON-NLS-1$
											- linieAbstand.getY() - linieAbstand.getCave().getKoor().y, 2)))
							+ " m" + ", " + Messages.getString("Plan2DController.Vertikal")+": " + String.format("%.2f", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
									linie.getZ() + linie.getCave().getKoor().z - linieAbstand.getZ() //$NON-NLS-1$
									- linieAbstand.getCave().getKoor().z)
							+ " m" + weg); //$NON-NLS-1$
				}
			} else if (grafikContextMenu.equals(GrafikContextMenu.BEZEICHNUNG.toString())) {
				//Kontextfeld aufrufen
				bezeichnungField.setText(linie.getBezeichnung());
				// The editor width follows the label: text width plus 40 px, at least 100 px.
				// punktDC is the point's offset from the canvas centre with y up, so the field is
				// placed at centre + x and centre - y, 24 px above the point.
				Text text = new Text(linie.getBezeichnung());
				double len = Math.max(100, text.getLayoutBounds().getWidth() + 40);
				bezeichnungField.setPrefWidth(len);
				bezeichnungField
						.setTranslateX(plan2DView.getWidth() / 2.0 + linie.getPunktDC().x - 1);
				bezeichnungField
						.setTranslateY(plan2DView.getHeight() / 2.0 - linie.getPunktDC().y - 24);
				bezeichnungField.setVisible(true);
				bezeichnungField.requestFocus();
				// Remembered so the focus-lost listener knows which line to relabel.
				bezeichnungLinie = linie;
			} else if (grafikContextMenu.equals(GrafikContextMenu.RICHTUNG.toString())) {			
				// Richtung wechseln für linie und Referenzlinie
				if (linie.getCave() != null && !linie.getPunkt().isEmpty()) {
					// Richtung wechseln
					linie.setRichtung(-linie.getRichtung());
					// Richtung der Referenz wechseln
					mainApp.getDataModel().setFilteredCalcData(linie.getCave());
					// Lines of the same cave whose reference gang and point equal this line's gang
					// and point, and which have no point name of their own, have their direction
					// flipped too.
					for (Linie hilfsLinie : mainApp.getDataModel().getFilteredCalcData()) {
						if (linie.getGang() == hilfsLinie.getRefGang()
								&& linie.getPunkt().equals(hilfsLinie.getRefPunkt()) && hilfsLinie.getPunkt().isEmpty()) {
							// Richtung wechseln
							hilfsLinie.setRichtung(-hilfsLinie.getRichtung());
						}
					}
					// Daten speichern, Berechnung starten und Höhle neu zeichnen
					mainApp.getDataModel().setSaved(false);
					// The cave is recalculated with the new directions before the redraw.
					mainApp.getDataModel().calcCave(linie.getCave());
					cavelistController.drawCaves();
				}
			} else if (grafikContextMenu.equals(GrafikContextMenu.PROFIL.toString())) {
				// Schnittprofil
				if (linie.getCave() != null && !linie.getPunkt().isEmpty()) {
					// A stored profile (both offsets non-zero) is offered for deletion after
					// confirmation. Otherwise the line is remembered, and the next PROFIL click on
					// empty space places its profile.
					if (linie.getProfilX() != 0 && linie.getProfilY() != 0) {
						// Yes Button
						AlertDialog alert = new AlertDialog(
								Alert.AlertType.CONFIRMATION);
						alert.setTitle(Messages.getString("CaveListController.Löschen")); //$NON-NLS-1$
						alert.setContentText(Messages.getString("Plan2DController.ProfilLöschen")); //$NON-NLS-1$
						javafx.scene.control.ButtonType buttonTypeYes = new javafx.scene.control.ButtonType(
								Messages.getString("BrataTor.Ja"), //$NON-NLS-1$
								javafx.scene.control.ButtonBar.ButtonData.YES);
						// No Button
						javafx.scene.control.ButtonType buttonTypeNo = new javafx.scene.control.ButtonType(
								Messages.getString("BrataTor.Nein"), //$NON-NLS-1$
								javafx.scene.control.ButtonBar.ButtonData.NO);
						// Remove default ButtonTypes
						alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
						alert.create();
						// Show the Alert and Wait for User Response
						Optional<javafx.scene.control.ButtonType> result = alert.showAndWait();
						if (result.get() == buttonTypeYes) {
							// Schnitt löschen
							linie.setProfil(0L);
							linie.setProfilX(0.0);
							linie.setProfilY(0.0);
							mainApp.getDataModel().setSaved(false);
							cavelistController.drawCaves();
							bratatorController.setStatus(""); //$NON-NLS-1$
						}
					} else {
						// Profil eintragen
						linieProfil = linie;
						bratatorController.setStatus(Messages.getString("Plan2DController.ProfilEinfügen")+": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
								+ linie.getNummer());
					}
				}
			}
		} else {
			// Profil ausführen
			if (grafikContextMenu.equals(GrafikContextMenu.PROFIL.toString())
					&& linieProfil != null) {
				// Transformation Bildschirmkoordinaten auf Weltkoordinaten
				double profilX = (startX - plan2DView.getWidth() / 2)
						/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x;
				double profilY = (-startY + plan2DView.getHeight() / 2)
						/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y;
				// The offset is stored relative to the line's position in the current display:
				// getL and z for the longitudinal section, getP and z for the profile, x and y
				// otherwise. setProfil receives 1, 2 or 0 for these three cases.
				if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
					// Profilkoordinaten
					linieProfil.setProfilX(profilX - linieProfil.getL() - linieProfil.getCave().getLg());
					linieProfil.setProfilY(profilY - linieProfil.getZ() - linieProfil.getCave().getZ());
					linieProfil.setProfil(1L);
				} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
						// Profilkoordinaten
						linieProfil.setProfilX(profilX - linieProfil.getP() - linieProfil.getCave().getPg());
						linieProfil.setProfilY(profilY - linieProfil.getZ() - linieProfil.getCave().getZ());
						linieProfil.setProfil(2L);
				} else {
					// Profilkoordinaten
					linieProfil.setProfilX(profilX - linieProfil.getX() - linieProfil.getCave().getX());
					linieProfil.setProfilY(profilY - linieProfil.getY() - linieProfil.getCave().getY());
					linieProfil.setProfil(0L);
				}
				// Consumed, so the next placement needs a new PROFIL click on a line. Profiles are
				// switched on in the ribbon so the placed one is shown.
				linieProfil = null;
				// Profile anzeigen
				mainApp.getDataModel().getRibbon().setLayoutProfile(true);
				ribbonController.setToggleProfil(true);
				mainApp.getDataModel().setSaved(false);
				cavelistController.drawCaves();
			}
			// Abstandslinie löschen
			linieAbstand = null;
			// Status leeren
			bratatorController.setStatus(""); //$NON-NLS-1$
			// A click on empty space also ends a distance measurement and clears the status and
			// clipboard text.
			bratatorController.setClipboard(""); //$NON-NLS-1$
			if (grafikContextMenu.equals(GrafikContextMenu.KOORDINATEN.toString())) {
				cavelistController.setClipboardKoor(null);
			}
		}
	}


    /**
     * Abandons the selection polygon and its previews; does nothing when no selection is in
     * progress.
     */
    public void clearSelectionPolygon() {
        if (!selectionPolygon.isEmpty()) {
            polygon.getPoints().clear();
            polygon.toBack();
            polyline.getPoints().clear();
            selectionPolygon.clear();
            this.draw();
        }
    }

    /**
     * Applies a finished polygon. Survey points whose screen position lies inside get select as
     * their new state, in both the regular and the grayed-out data.
     */
    private void selectLinesInPolygon(boolean select) {
        double width = plan2DView.getWidth();
        double height = plan2DView.getHeight();

        // Unless the ribbon rule is already AUSWAHL, the selection starts from a clean state. A
        // select polygon first clears every filtered line; a deselect polygon first selects every
        // displayed line, so the polygon then removes points from the whole set. With AUSWAHL the
        // polygon adds to or removes from the existing selection.
        if (mainApp.getDataModel().getRibbon().getRegel() != Regel.AUSWAHL) {
            if (selectionSelect) {
                for (Linie linie : mainApp.getDataModel().getFilteredCaveData()) {
                    linie.setSelected(false);
                }
            } else {
                for (Linie linie : caveData) {
                    linie.setSelected(true);
                }
            }
        }

        // punktDC is the point's offset from the canvas centre with y up, so its screen position
        // is centre + x, centre - y.
        for (Linie linie : caveData) {
            double sx = width / 2 + linie.getPunktDC().x;
            double sy = height / 2 - linie.getPunktDC().y;

            if (isPointInSelectionPolygon(sx, sy)) {
                linie.setSelected(select);
            }
        }
        for (Linie linie : mainApp.getDataModel().getFilteredGrayData()) {
            double sx = width / 2 + linie.getPunktDC().x;
            double sy = height / 2 - linie.getPunktDC().y;

            if (isPointInSelectionPolygon(sx, sy)) {
                linie.setSelected(select);
            }
        }

        // The table takes over the new flags, the plan is redrawn, and the rule becomes AUSWAHL so
        // the next selection extends this one.
        cavedatatableController.restoreSelection();
        cavelistController.drawCaves();
        ribbonController.setRegelAuswahl();
    }

    /**
     * Even-odd ray casting. For each edge, with j trailing i around the closed polygon, that
     * straddles the horizontal through the point, the crossing x is computed, and the flag toggles
     * when the point lies left of it. For the square (0,0)-(10,0)-(10,10)-(0,10) and point (5,5),
     * only the edge at x = 10 toggles, so the point is inside. The division runs only for
     * straddling edges, whose y values differ.
     */
    private boolean isPointInSelectionPolygon(double px, double py) {
        boolean inside = false;
        int n = selectionPolygon.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = selectionPolygon.get(i).getX(), yi = selectionPolygon.get(i).getY();
            double xj = selectionPolygon.get(j).getX(), yj = selectionPolygon.get(j).getY();
            if (((yi > py) != (yj > py)) &&
                    (px < (xj - xi) * (py - yi) / (yj - yi) + xi)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Single-click selection: collects the survey points, regular or grayed-out, within 8 px of
     * the click; overlapping points are hit together.
     */
    private void selectLineAtPoint(double px, double py, boolean select) {
        double width = plan2DView.getWidth();
        double height = plan2DView.getHeight();
        List<Linie> hits = new ArrayList<>();

        for (Linie linie : caveData) {
            double sx = width / 2 + linie.getPunktDC().x;
            double sy = height / 2 - linie.getPunktDC().y;
            if (Math.hypot(sx - px, sy - py) <= 8) {
                hits.add(linie);
            }
        }

        for (Linie linie : mainApp.getDataModel().getFilteredGrayData()) {
            double sx = width / 2 + linie.getPunktDC().x;
            double sy = height / 2 - linie.getPunktDC().y;
            if (Math.hypot(sx - px, sy - py) <= 8) {
                hits.add(linie);
            }
        }

        // Nothing changes when no point is within reach. With rule KEINE every filtered line is
        // first set to the opposite state, so a select click leaves only the hits selected and a
        // deselect click leaves all others selected. Rules other than KEINE and AUSWAHL clear the
        // filtered lines and select the displayed ones first.
        if (!hits.isEmpty()) {
            if (mainApp.getDataModel().getRibbon().getRegel() == Regel.KEINE) {
                for (Linie linie : mainApp.getDataModel().getFilteredCaveData()) {
                    linie.setSelected(!selectionSelect);
                }
            } else if (mainApp.getDataModel().getRibbon().getRegel() != Regel.AUSWAHL) {
                for (Linie linie : mainApp.getDataModel().getFilteredCaveData()) {
                    linie.setSelected(false);
                }
                for (Linie linie : caveData) {
                    linie.setSelected(true);
                }
            }

            for (Linie linie : hits) {
                linie.setSelected(select);
            }
            cavedatatableController.restoreSelection();
            cavelistController.drawCaves();
            ribbonController.setRegelAuswahl();
        }
    }

    /**
     * Schließt offene Kontextmenüs und beginnt je nach Modus eine Auswahl oder eine Zeichenaktion
     */
    @FXML
    private void handle_Mouse_Pressed(MouseEvent event) {
        // A fresh press arms the one-time changeSelected call for the coming move, rotate or
        // scale.
        change = true;
        contextMenuGrafik.hide();
        contextMenuDraw.hide();
        contextMenuPlan.hide();
        // Focus moves to the pane, so key handlers work and an open text or label editor loses
        // focus and commits.
        plan2D.requestFocus();

        // Press positions: the pixel position for drags, the screen position for the click test in
        // the release handler.
        startX = event.getX();
        startY = event.getY();
        contextX = event.getScreenX();
        contextY = event.getScreenY();

        // Template mode only hides the circle preview; a primary drag then moves the draft.
        if (modus == DrawModus.VORLAGE) {
            circle.setRadius(-1);
        } else if (modus == DrawModus.VIEW &&
                (event.isControlDown() || event.isAltDown()) &&
                (event.getButton() == MouseButton.PRIMARY || event.getButton() == MouseButton.SECONDARY)) {
            // Ctrl or Alt with the primary or secondary button in VIEW mode starts a survey
            // selection. A new polygon is opened only when none is in progress. In polygon mode,
            // later presses just reset startPosition and endPosition, which the release handler
            // uses to tell a click from a drag.
            startPosition = new Point2D(event.getX(), event.getY());
            endPosition = new Point2D(event.getX(), event.getY());

            if (selectionPolygon.isEmpty()) {
                selectionLasso = (event.getButton() == MouseButton.PRIMARY);
                selectionSelect = event.isControlDown();
                Color selColor = selectionSelect ? Color.BLUE : Color.RED;
                selectionPolygon.add(new Point2D(event.getX(), event.getY()));
                polygon.toFront();
                polygon.getPoints().add(event.getX());
                polygon.getPoints().add(event.getY());
                polygon.setStroke(selColor);
                polygon.setStrokeWidth(1.5);
                polygon.setFill(Color.TRANSPARENT);
                polyline.setStroke(selColor);
                polyline.setStrokeWidth(1.5);
            }
        } else if (zeichnung != null && modus != DrawModus.VIEW) {
            // detail is pixels per world metre. textWidth converts a text size in points to pixels
            // at the drawing scale, using 72 points and 2.54 cm per inch.
            double detail = ansicht.getZoom() / 100 * fitZoom;
            double textWidth = ansicht.getZoom() / 100 * fitZoom * ansicht.getMaßstabDouble() / 100 / 72 * 2.54;
            startPosition = new Point2D(event.getX(), event.getY());
            endPosition = new Point2D(event.getX(), event.getY());
            // World position of the press; strokes are stored relative to it.
            startKoor = new Point2D(
                    (event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
                    (-event.getY() + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
            endKoor = new Point2D(startKoor.getX(), startKoor.getY());
            line.clear();
            polyline.getPoints().clear();
            polyline.getPoints().add(event.getX());
            polyline.getPoints().add(event.getY());

            // Preview colour is red for selection and editing modes and blue while drawing.
            if (modus != DrawModus.DRAW) {
                polyline.setStroke(Color.RED);
                polyline.setStrokeWidth(1.5);
                polygon.setStroke(Color.RED);
                polygon.setStrokeWidth(1.5);
                circle.setStroke(Color.RED);
                circle.setStrokeWidth(1.5);
            } else {
                polyline.setStroke(Color.BLUE);
                polyline.setStrokeWidth(1.5);
                polygon.setStroke(Color.BLUE);
                polygon.setStrokeWidth(1.5);
                circle.setStroke(Color.BLUE);
                circle.setStrokeWidth(1.5);
            }
            this.mainApp.getDataModel().setSaved(false);

            // LEARN seeds a fixed diamond of four points 100 units from the origin, plus a point
            // just short of the first. The drag handler returns early for LEARN, so the stroke is
            // not extended.
            if (type == DrawTypes.LEARN) {
                line.add(new Point2D(0, -100));
                line.add(new Point2D(-100, 0));
                line.add(new Point2D(0, 100));
                line.add(new Point2D(100, 0));
                line.add(new Point2D(0, -99));
            } else {
                // MOVE_1 picks the single element under the press as the one to move.
                if (modus == DrawModus.MOVE_1) {
                    zeichnung.deselectAll();
                    zeichnung.setSelectedPoint(new Point2D(startPosition.getX(), startPosition.getY()), new Point2D(startKoor.getX(), startKoor.getY()));
                    this.draw();
                }

                // A primary-button draw snaps the start to an existing point within max(2 *
                // textWidth, 10) pixels, divided by detail to get metres; detail 4 and textWidth 3
                // give 10 / 4 = 2.5 m. The origin (0, 0) then starts the relative stroke; a
                // secondary press adds no origin.
                if (modus == DrawModus.DRAW && event.getButton() == MouseButton.PRIMARY) {
                    Point2D p = zeichnung.findClosest(new Point2D(startKoor.getX(), startKoor.getY()), Math.max(textWidth * 2, 10) / detail, type);
                    if (p != null) {
                        startKoor = p;
                    }
                    line.add(new Point2D(0, 0));
                }

                // The first press of a polygon stores its first vertex and origin. Later presses
                // of the same polygon leave them alone, because the preview already holds points.
                if (type == DrawTypes.POLY || type == DrawTypes.POLY_FILL) {
                    if (polygon.getPoints().size() == 0) {
                        polygon.getPoints().add(startPosition.getX());
                        polygon.getPoints().add(startPosition.getY());
                        pline.clear();
                        pline.add(new Point2D(0, 0));
                        polyPosition = new Point2D(event.getX(), event.getY());
                        polyKoor = new Point2D(startKoor.getX(), startKoor.getY());
                    }
                }
            }
        }
    }

	@FXML
	private void handle_Mouse_Released(MouseEvent event) {
		// Hide the context menus when the button has been released
		contextMenuGrafik.hide();
		contextMenuDraw.hide();
		contextMenuPlan.hide();
		// Esc-undo applies only to an element added by this release; the branches below set it
		// again when they add one.
		undoEsc = false;

		// nothing to do in template mode
		if (modus != DrawModus.VORLAGE) {
			// Was button released for sub sheets ?
			if (mainApp.getDataModel().getRibbon().isLayoutTeilblätter()) {
				// Context menu active
				if ((contextX == event.getScreenX() &&
						contextY == event.getScreenY())) {
					// start of menu
					if (event.getButton() == MouseButton.SECONDARY) {
						// A secondary click opens the plan menu, and a primary click repeats the
						// stored plan action. While sub-sheets are laid out, no drawing or survey
						// selection happens on release.
						contextMenuPlan.show(plan2D, event.getScreenX(),
								event.getScreenY());
					} else if (event.getButton() == MouseButton.PRIMARY) {
						runContextMenuPlan();
					}
				}
			} else if (modus == DrawModus.VIEW) {
				// Are we using the selection polygon?
				if (!selectionPolygon.isEmpty() &&
						(event.getButton() == MouseButton.PRIMARY ||
								event.getButton() == MouseButton.SECONDARY)) {
					// A lasso ends on release. Three or more vertices select by polygon, a single
					// vertex (a click without drag) selects the point under it, and two vertices
					// select nothing.
					if (!selectionPolygon.isEmpty()) {
						// lasso selection
						if (selectionLasso) {
							polygon.getPoints().clear();
							polygon.toBack();
							polyline.getPoints().clear();
							if (selectionPolygon.size() >= 3) {
								selectLinesInPolygon(selectionSelect);
							} else if (selectionPolygon.size() == 1) {
								selectLineAtPoint(startX, startY, selectionSelect);
							}
							selectionPolygon.clear();
							draw();
							// polygon ends when released near its first point
						} else if (startPosition.distance(endPosition) >= 4 &&
								endPosition.distance(selectionPolygon.get(0)) <= 10) {
							// Polygon mode: a drag of at least 4 px that ends within 10 px of the
							// first vertex closes and applies the polygon.
							polygon.getPoints().clear();
							polygon.toBack();
							polyline.getPoints().clear();
							selectLinesInPolygon(selectionSelect);
							selectionPolygon.clear();
							draw();
							// add a point to the selection polygon
						} else if (startPosition.distance(endPosition) >= 4) {
							// A longer drag ending elsewhere adds its end as a new vertex and
							// keeps the polygon open.
							selectionPolygon.add(new Point2D(event.getX(),
									event.getY()));
							polygon.getPoints().add(event.getX());
							polygon.getPoints().add(event.getY());
							polyline.getPoints().clear();
							// click without movement ends the selection
						} else {
							// A click without movement finishes the polygon, which is then treated
							// like the end of a lasso.
							polygon.getPoints().clear();
							polygon.toBack();
							polyline.getPoints().clear();
							if (selectionPolygon.size() >= 3) {
								selectLinesInPolygon(selectionSelect);
							} else if (selectionPolygon.size() == 1) {
								selectLineAtPoint(startX, startY, selectionSelect);
							}
							selectionPolygon.clear();
							draw();
						}
					}
					// Menu action when mouse remains at start position
				} else if ((contextX == event.getScreenX() &&
						contextY == event.getScreenY())) {
					// start of context menu
					if (event.getButton() == MouseButton.SECONDARY &&
							!event.isControlDown() && !event.isAltDown()) {
						// A click without movement: the secondary button without modifiers opens
						// the survey menu, and the primary button repeats the last stored menu
						// action.
						contextMenuGrafik.show(plan2D, event.getScreenX(),
								event.getScreenY());
					} else if (event.getButton() == MouseButton.PRIMARY) {
						runContextMenuGrafik();
					}
				}
			}
			// Result after drawing with mouse
			else if (zeichnung != null) {
				// From here on a drawing exists and the mode is neither VIEW nor VORLAGE.
				polyline.getPoints().clear();
				double detail = ansicht.getZoom() / 100.0 * fitZoom; // required points for Bezier optimization
				// factor from text scale to screen pixels
				double textWidth = ansicht.getZoom() / 100.0 * fitZoom *
						ansicht.getMaßstabDouble() / 100 / 72 * 2.54;

				// Right button: a click opens the drawing menu. A right drag has already panned
				// the view in the drag handler and adds nothing.
				if (event.getButton() == MouseButton.SECONDARY) {
					if ((contextX == event.getScreenX() &&
							contextY == event.getScreenY())) {
						// start of context menu
						contextMenuDraw.show(plan2D, event.getScreenX(),
								event.getScreenY());
					}
					
				}
				// changing a text
				else if (modus == DrawModus.CHANGE) {
					// result from start
					Element element = zeichnung.getFirstText(new Point2D(startKoor.getX(),
							startKoor.getY()), ansicht.getMaßstabDouble(),
							mainApp.getDataModel().getSetup());
					// is text found ?
					if (element != null && endPosition.distance(startPosition) <= 4) {
						// register text element
						textElementLast = textElement;
						// The previously edited text moves to textElementLast, so the focus change
						// below commits it before this one is loaded.
						textElement = element;
						// no selection possible
						plan2D.requestFocus();
						// set font
						drawFont = mainApp.getDataModel().getSetup().getFont1();
						// Font family by text type: TEXT_T and TEXT_C use the second and third
						// setup fonts, TEXT_N uses Arial, and others use the first.
						if (textElement.getType() == DrawTypes.TEXT_T) {
							drawFont = mainApp.getDataModel().getSetup().getFont2();
						} else if (textElement.getType() == DrawTypes.TEXT_C) {
							drawFont = mainApp.getDataModel().getSetup().getFont3();
						} else if (textElement.getType() == DrawTypes.TEXT_N) {
							drawFont = "Arial";
						}
						// calculate value
						double fieldTextScale = Math.max(9, Math.min(144,
								textElement.getScale() * textWidth));
						// set text edit field properties
						textField.setFont(new Font(drawFont, fieldTextScale));
						// The pixel size is the element's scale times textWidth, clamped to
						// 9..144; scale 12 with textWidth 2 gives 24 px.
						textField.setText(textElement.getText());
						textField.setPadding(new Insets(0.1 * fieldTextScale));
						/* find number of rows */
						Text text = new Text(textElement.getText());
						text.setFont(new Font(drawFont, fieldTextScale));
						// The width is the rendered text width plus three font sizes. rows counts
						// line breaks plus one, and the height allows rows + 1 lines, clamped to
						// 2..20.
						double len = fieldTextScale * 3 + text.getLayoutBounds().getWidth();
						int rows = 1;
						for (int i = 0; i < textElement.getText().length(); i++) {
							if (textElement.getText().charAt(i) == '\n') {
								rows++;
							}
						}
						textField.setPrefWidth(len);
						textField.setPrefHeight(10 + fieldTextScale * 1.3 * Math.max(2, Math.min(20, rows + 1)));
						// translate coordinates
						Point2D center = calcDrawCenter();
						
						// Inverse of the screen-to-world conversion, with calcDrawCenter as the
						// world point at the canvas centre.
						double x = (-center.getX() + textElement.getX()) *
								ansicht.getZoom() * fitZoom / 100 + plan2DView.getWidth() / 2;
						double y = (center.getY() - textElement.getY()) *
								ansicht.getZoom() * fitZoom / 100 + plan2DView.getHeight() / 2;
						
						double xPos = 0;
						// The text is anchored at its left, right or middle depending on
						// alignment, so the field is shifted left by 0, the full text width or
						// half of it.
						if (textElement.getAlign() == FontAlign.LEFT) {
							xPos = 0;
						} else if (textElement.getAlign() == FontAlign.RIGHT) {
							xPos = -text.getLayoutBounds().getWidth();
						} else {
							xPos = -text.getLayoutBounds().getWidth() / 2;
						}

						Point2D fieldPos = new Point2D(x, y);
						
						// Small offsets place the field's text over the drawn text; the y offset
						// grows with the row count.
						textField.setTranslateX(fieldPos.getX()
								- 8 - fieldTextScale * 0.1 + xPos);
						textField.setTranslateY(fieldPos.getY()
								- 6 - fieldTextScale * 0.6 * rows);
						// set field visible
						textField.setVisible(true);
						// request focus
						textField.requestFocus();
					}
				}
				// group moving was active
				else if (modus == DrawModus.MOVE || modus == DrawModus.MOVE_1) {
				}
				// selection was done
				else if (modus == DrawModus.SELECT || modus == DrawModus.DELETE) {
					// selection Point
					if (endPosition.distance(startPosition) <= 4) {
						// startPosition
						zeichnung.setSelectedPoint(
								new Point2D(startPosition.getX(), startPosition.getY()),
								new Point2D(startKoor.getX(), startKoor.getY()));
						// A click of 4 px or less selects the element at the press.
						draw();
					} else {
						// selection rectangle
						// Draw selection
						gc.beginPath();
						// Drag: the rectangle between press and release is built as the current
						// path on gc and stroked before selectPath is called with that context.
						gc.moveTo(startPosition.getX(), startPosition.getY());
						gc.lineTo(endPosition.getX(), startPosition.getY());
						gc.lineTo(endPosition.getX(), endPosition.getY());
						gc.lineTo(startPosition.getX(), endPosition.getY());
						gc.lineTo(startPosition.getX(), startPosition.getY());
						gc.stroke();
						// Select
						zeichnung.selectPath(gc, plan2DView.getWidth(),
								plan2DView.getHeight(), calcDrawCenter(),
								ansicht.getZoom() * fitZoom / 100);
					}
				}
				// new text
				else if (zeichnung.getDrawGroup(type) == DrawGroup.TEXT) {
					// text orientation
					angle = 0;
					// Text orientation follows a drag of more than 4 px. Screen y grows downwards,
					// so angles run clockwise.
					if (endPosition.distance(startPosition) > 4) {
						tangente = endPosition.subtract(startPosition);
						angle = (Math.atan2(tangente.getY(), tangente.getX()) / Math.PI) * 180;
					}
					// snap text rotation to multiples of 90 degrees
					if (Math.abs(angle % 90) < 10 || Math.abs(angle % 90) > 80) {
						// Snap example: 85° gives |85 % 90| = 85 > 80, so round(85 / 90) * 90 =
						// 90°. -5° gives 5 < 10 and rounds to 0°. 45° stays 45°.
						angle = Math.round(angle / 90) * 90;
					}
					/* register as text element */
					// set former element
					textElementLast = textElement;
					// The new text is not yet in the drawing; the focus-lost listener adds it when
					// the editor closes with non-empty text.
					textElement = new Element(startKoor.getX(), startKoor.getY(), type,
							zeichnung.getOrder(front), color,
							colorFill, "", style, align, angle, textScale);
					// set font
					drawFont = mainApp.getDataModel().getSetup().getFont1();
					if (textElement.getType() == DrawTypes.TEXT_T) {
						drawFont = mainApp.getDataModel().getSetup().getFont2();
					} else if (textElement.getType() == DrawTypes.TEXT_C) {
						drawFont = mainApp.getDataModel().getSetup().getFont3();
					} else if (textElement.getType() == DrawTypes.TEXT_N) {
						drawFont = "Arial";
					}
					// no drag of sheet
					plan2D.requestFocus();
					// The pane took focus just before, which commits a still-open previous text
					// (now textElementLast). Only then does focus move to the new, empty editor.
					textField.setVisible(true);
					textField.requestFocus();
					double fieldTextScale = Math.max(9, Math.min(144,
							textScale * textWidth)); // limited to 9 - 144
					textField.setFont(new Font(drawFont, fieldTextScale));
					textField.setText("");
					// Empty editor: eight font sizes wide, room for two lines, placed at the press
					// point.
					textField.setPrefWidth(fieldTextScale * 8);
					textField.setPrefHeight(10 + fieldTextScale * 2.6);
					textField.setTranslateX(startPosition.getX()
							- 8 - fieldTextScale * 0.1);
					textField.setTranslateY(startPosition.getY()
							- 6 - fieldTextScale * 0.6);
				}
				// for stone and rock special drawing
				else if (type == DrawTypes.DEBRIS ||
						type == DrawTypes.STONE ||
						type == DrawTypes.ROCK) {
					// Rock, debris and stone: a drag of 10 px or more sets the orientation and
					// stretches the outline along it by z = drag length / rockScale, clamped to
					// 1..4. A 5 m drag with rockScale 2 gives 2.5. A click gets a random
					// orientation instead.
					tangente = endPosition.subtract(startPosition);
					double z = 1; // z - stretch
					// line stretch of rock
					if (endPosition.distance(startPosition) >= 10) {
						// angle in whole degrees
						angle = Math.round((Math.atan2(tangente.getY(), tangente.getX()) / Math.PI) * 180);
						// vertical stretch of rock
						z = Math.max(1, Math.min(4, endKoor.distance(startKoor) / rockScale));
						// draw random rock orientation
					} else {
						// random angle in whole degrees
						angle = Math.round(Math.random() * 360);
					}
					// Create rock, debris or stone
					// register this into undoGroup
					int undoGroup = zeichnung.getNextUndoGroup();
					// Outline and shading strokes share one undo group obtained above.
					line.clear();
					line1.clear();
					line2.clear();
					line3.clear();
					line4.clear();
					line5.clear();
					int max;
					double fractal;
					double curve;
					// different rock shapes
					if (type == DrawTypes.DEBRIS) {
						// 4-5 random points
						max = (int) (4 + Math.random() * 2);
						// Debris has 4 or 5 outline points (4 + random * 2, truncated), stone 8
						// and rock 12. fractal is the random spread of the radius, which is
						// rockScale/2 + fractal * (random - 0.5). A rock with rockScale 2
						// therefore gets radii between 0.75 and 1.25.
						fractal = 0.75 * rockScale;
						curve = 0.15;
					} else if (type == DrawTypes.STONE) {
						// 8 random points
						max = 8;
						fractal = 0.50 * rockScale;
						curve = 0.20;
					} else {
						// 12 random points
						max = 12;
						fractal = 0.25 * rockScale;
						curve = 0.25;
					}
					// random outline around the start point
					for (double t = 0; t < max; t += 1) {
						// distances in local coordinates
						double x1 = z * Math.sin(t / max * 2.0 * Math.PI) *
								(fractal * Math.random() + rockScale / 2 - fractal / 2);
						// Only the x component is stretched by z, before the point is rotated by
						// angle.
						double y1 = Math.cos(t / max * 2.0 * Math.PI) *
								(fractal * Math.random() + rockScale / 2 - fractal / 2);
						// rotate by the rock angle
						double x = x1 * Math.cos(angle / 180 * Math.PI) +
								y1 * Math.sin(angle / 180 * Math.PI);
						double y = -x1 * Math.sin(angle / 180 * Math.PI) +
								y1 * Math.cos(angle / 180 * Math.PI);
						// add to line
						line.add(new Point2D(x, y));
					}
					// close the outline next to the first point
					line.add(new Point2D(line.get(0).getX(), line.get(0).getY() + 0.01));
					// Optimize line to reduce the number of points
					path = b.filter(line, 0.01, 0.02);
					// Rock outlines use fixed filter values of 0.01 and 0.02 m instead of the
					// zoom-dependent pixel tolerances of hand strokes, and the curve value of
					// their shape.
					bezier = b.interpolate(path, curve);
					// create the new object
					long order = zeichnung.getOrder(front);
					// When front is false, the outline takes one less than getOrder; the shading
					// strokes use order + 1.
					if (!front) {
						order--;
					}
					// enable undo
					undoEsc = true;
					// add element with undo group
					zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
							type, order, color,
							colorFill, curve, path, bezier), undoGroup);
					// additional shading lines
					if (type == DrawTypes.ROCK) {
						// shading line 1
						line1.add(line.get(9));
						// Three shading strokes run from outline points 9, 5 and 1 through a
						// jittered halfway point to the centre. These indices exist because a rock
						// outline has 12 points.
						line1.add(new Point2D(line.get(9).getX() / 2 +
								fractal / 2 * (Math.random() - 0.5),
								line.get(9).getY() / 2 +
										fractal / 2 * (Math.random() - 0.5)));
						line1.add(new Point2D(0, 0));
						path = b.filter(line1, 0.01, 0);
						bezier = b.interpolate(path, curve);
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								type, order + 1, color,
								colorFill, curve, path, bezier), undoGroup);
						// shading line 2
						line2.add(line.get(5));
						line2.add(new Point2D(line.get(5).getX() / 2 +
								fractal / 2 * (Math.random() - 0.5),
								line.get(5).getY() / 2 +
										fractal / 2 * (Math.random() - 0.5)));
						line2.add(new Point2D(0, 0));
						path = b.filter(line2, 0.01, 0);
						bezier = b.interpolate(path, curve);
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								type, order + 1, color,
								colorFill, curve, path, bezier), undoGroup);
						// shading line 3
						line3.add(line.get(1));
						line3.add(new Point2D(line.get(1).getX() / 2 +
								fractal / 2 * (Math.random() - 0.5),
								line.get(1).getY() / 2 +
										fractal / 2 * (Math.random() - 0.5)));
						line3.add(new Point2D(0, 0));
						path = b.filter(line3, 0.01, 0);
						bezier = b.interpolate(path, curve);
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								type, order + 1, color,
								colorFill, curve, path, bezier), undoGroup);
					}
				}

				// single symbol placement
				else if (zeichnung.getDrawGroup(type).toString().contains("SYMBOL") &&
						!(type == DrawTypes.SYMBOL && mainApp.getDataModel()
								.getRibbon().isMuster() && symbol != null && symbol.isPattern())) {
					// Single symbols. A pattern SYMBOL with the Muster setting is excluded here
					// and handled by the area branches below.
					tangente = endPosition.subtract(startPosition);
					String text = ""; // text of symbol
					double scale; // scale of symbol

					// free draw group for crack and entry with fixed scale
					if (zeichnung.getDrawGroup(type) == DrawGroup.SYMBOL_FREE) {
						// angle in whole degrees
						angle = Math.round((Math.atan2(tangente.getY(), tangente.getX()) / Math.PI) * 180);
						// Free symbols follow the drag direction at a fixed scale: 16 by default,
						// 6 for CRACK, 24 for ENTRY.
						scale = 16.0;
						if (type == DrawTypes.CRACK) {
							scale = 6.0;
						} else if (type == DrawTypes.ENTRY) {
							scale = 24.0;
						}
					}
					
					// random draw group
					else if (zeichnung.getDrawGroup(type) == DrawGroup.SYMBOL_RANDOM &&
							endPosition.distance(startPosition) >= 10) {
						// angle in whole degrees
						angle = Math.round((Math.atan2(tangente.getY(), tangente.getX()) / Math.PI) * 180);
						// Random-group symbols use rockScale. A drag of 10 px or more sets the
						// angle; a click picks a random one.
						scale = rockScale;
					} else if (zeichnung.getDrawGroup(type) == DrawGroup.SYMBOL_RANDOM) {
						// random angle
						angle = Math.round(Math.random() * 360);
						scale = rockScale;
					} else if (zeichnung.getDrawGroup(type) == DrawGroup.SYMBOL_LEGENDE) {
						// for legend
						angle = 0.0;
						// add meridian correction to north symbol if grid is active 
						if (type == DrawTypes.NORTH && mainApp.getDataModel()
								.getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER) {
							// Needs at least one selected cave, with the first of them a Höhle.
							// The grid meridian convergence is subtracted from the north arrow.
							angle = -((Höhle) cavelistController.getSelectedCaves().get(0)).getMeridiankonvergenz();
						}
						// Legend symbols are placed upright at scale 1. Under grid north, a NORTH
						// arrow is turned by the negative meridian convergence of the first
						// selected cave.
						scale = 1.0;
					} else if (type == DrawTypes.SYMBOL && symbol != null) {
						// A library symbol keeps its name as text and its own scale. It rotates
						// with the drag only when the drag is 10 px or more and the symbol allows
						// rotation.
						text = symbol.getName();
						angle = 0; // standard is no rotation
						if (endPosition.distance(startPosition) >= 10 && symbol.isRotate()) {
							// calc angle
							angle = Math.round((Math.atan2(tangente.getY(), tangente.getX()) / Math.PI) * 180);
						}
						scale = symbol.getScale();
					} else {
						// Other fixed symbols get scale 6, with POINT 1.5, SAND 1, and the five
						// listed types 10.
						angle = 0;
						scale = 6.0;
						if (type == DrawTypes.POINT) {
							scale = 1.50;
						} else if (type == DrawTypes.SAND) {
							scale = 1.0;
						} else if (type == DrawTypes.TITE ||
								type == DrawTypes.MITE ||
								type == DrawTypes.NATE ||
								type == DrawTypes.STRAW ||
								type == DrawTypes.HELIC ) {
							scale = 10.0;
						}
					}
					// enable undo and select new item
					undoEsc = true;
					// add new element
					zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
							type, zeichnung.getOrder(front),
							color, colorFill, text, angle, scale));
				}
				// drawn line or area outline
				else if ((zeichnung.getDrawGroup(type) == DrawGroup.LINE ||
						type == DrawTypes.FLOOD ||
						(type == DrawTypes.SYMBOL &&
								mainApp.getDataModel().getRibbon().isMuster() &&
								symbol != null && symbol.isPattern()))
						&&
						(line.size() > 4 || (startPosition.distance(endPosition) >= 10))) {
							// areas keep the start point as end point
							if (type == DrawTypes.FLOOD ||
									type == DrawTypes.LAKE ||
									type == DrawTypes.SIPHON ||
									type == DrawTypes.GRID ||
									type == DrawTypes.GRID_P ||
									type == DrawTypes.SYMBOL) {
										// A stroke reaches this branch with more than four points
										// or 10 px of travel, so clicks fall through to the fill
										// branch. Area types end on their start point, (0, 0) in
										// relative coordinates.
										line.add(new Point2D(0, 0));
									} else {
										// snap the end point to a close point
										Point2D p = zeichnung.findClosest(new Point2D(endKoor.getX(),
												endKoor.getY()), Math.max(textWidth * 2, 10) / detail,
												type);
										if (p != null) {
											// Other lines snap their end to an existing point
											// within the same distance as the start. Without one,
											// the stroke ends at its last drag sample.
											line.add(p.subtract(startKoor));
										}
									}
							// Filter tolerances of 4 and 10 pixels, divided by detail to get
							// metres at the current zoom.
							path = b.filter(line, 4.0 / detail, 10.0 / detail);

							if (zeichnung.getDrawGroup(type) == DrawGroup.LINE &&
									mainApp.getDataModel().getRibbon().isPolyline()) {
										curve = 0;
									}
									else
									if (type == DrawTypes.LINE_P) {
										curve = 0.1;
									} else {
										curve = 0.25;
									}

							// create optimized bezier from path
							bezier = b.interpolate(path, curve);
							// create the new object
							if (bezier.size() > 1) {
								// enable undo and select new item
								undoEsc = true;
								// add new element
								if (type == DrawTypes.SYMBOL &&
										mainApp.getDataModel().getRibbon().isMuster() &&
										symbol != null && symbol.isPattern()) {
											// An element is created only when interpolation
											// produced more than one point. Pattern symbols become
											// PATTERN areas carrying the symbol name.
											zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
													DrawTypes.PATTERN, zeichnung.getOrder(front),
													color, colorFill, symbol.getName(), curve, path, bezier));
										} else if (type == DrawTypes.CURVE) {
											// CURVE elements also store lineWidth.
											zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
													type, zeichnung.getOrder(front),
													color, colorFill, curve, path, bezier, lineWidth));
										} else if (type == DrawTypes.FLOOD) {
											// A hand-drawn FLOOD stroke is stored as an AREA.
											zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
													DrawTypes.AREA, zeichnung.getOrder(front),
													color, colorFill, curve, path, bezier));
										} else if (zeichnung.getDrawGroup(type) == DrawGroup.LINE &&
												mainApp.getDataModel().getRibbon().isPolyline()) {
													// In polyline mode the element receives an extra
													// true flag.
													zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
															type, zeichnung.getOrder(front),
															color, colorFill, curve, path, bezier, true));
												} else {
													zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
															type, zeichnung.getOrder(front),
															color, colorFill, curve, path, bezier));
												}
							}
						}
				// place a bit map (first point to original point)
				else if ((type == DrawTypes.BITMAP ||
						type == DrawTypes.BITMAP_FIT) && (startPosition.distance(endPosition) >= 10)) {
					// p0 -> p1
					line.add(new Point2D(0, 0));
					// p1 -> p2
					line.add(new Point2D(endKoor.getX() -
							startKoor.getX(), 0));
					// p2 -> p3
					line.add(new Point2D(endKoor.getX() - startKoor.getX(),
							endKoor.getY() - startKoor.getY()));
					// p3 -> p4
					line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
					// p4 -> reference point
					line.add(new Point2D(0, 1.0 / detail));
					// The outline runs through the rectangle corners from press to release and
					// ends one pixel above the start (1/detail metres). The list has five points,
					// so the size check holds.
					if (line.size() >= 2) {
						path = b.filter(line, 4.0 / detail, 10.0 / detail);
						undoEsc = true;
						// open dialog and search file name
						FileChooser fileChooser = new FileChooser();
						fileChooser.setTitle(Messages.getString("Bitmap"));
						fileChooser.getExtensionFilters().addAll(
								new FileChooser.ExtensionFilter("Bitmap", "*.jpg", "*.png"),
								new FileChooser.ExtensionFilter(
										Messages.getString("RibbonController.AlleDateien"),
										"*.*"));
						// The dialog opens in the directory of the last chosen bitmap, or in the
						// working directory when that does not exist.
						String bitmapPath = prefs.get("bitmapPath", "");
						File bitmap = (new File(bitmapPath));
						// Show open file dialog
						File bitmapDir = bitmap.getParentFile();
						if (bitmapDir != null && bitmapDir.exists()) {
							fileChooser.setInitialDirectory(bitmapDir);
						} else {
							fileChooser.setInitialDirectory(new File("."));
						}
						bitmap = fileChooser.showOpenDialog(mainApp.getStage());
						// add new bitmap element
						if (bitmap != null) {
							// The chosen path is stored for next time. The bitmap element gets
							// transparent colours and the file path; cancelling the dialog adds
							// nothing.
							prefs.put("bitmapPath", bitmap.getPath());
							zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), type,
									zeichnung.getOrder(front), Color.TRANSPARENT,
									Color.TRANSPARENT, bitmap.getPath(), path, 0.0));
						}
					}
				}
				// place an elliptical shape
				else
				if ((type == DrawTypes.CIRCLE ||
						type == DrawTypes.CIRCLE_FILL) && (startPosition.distance(endPosition) >= 10)) {
					// add diagonal points
					// p0 -> p1 center of circle
					line.add(new Point2D(0, 0));
					// A circle is stored as its centre (the press) and the offset to the release
					// point.
					line.add(new Point2D(endKoor.getX() -
							startKoor.getX(), endKoor.getY() - startKoor.getY()));
					// Optimize line to reduce the number of points
					if (line.size() >= 2) {
						path = b.filter(line, 4.0 / detail, 10.0 / detail);
						undoEsc = true;
						// add new area element
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								type, zeichnung.getOrder(front),
								color, colorFill, path, lineWidth));
					}
				}
				// place a rectangle
				else
				if ((type == DrawTypes.FRAME ||
						type == DrawTypes.FRAME_FILL) && (startPosition.distance(endPosition) >= 10)) {
					// reference point
					line.add(new Point2D(0, 0));
					// p1 -> p2
					line.add(new Point2D(endKoor.getX() -
							startKoor.getX(), 0));
					// p2 -> p3
					line.add(new Point2D(endKoor.getX() - startKoor.getX(),
							endKoor.getY() - startKoor.getY()));
					// p3 -> p4
					line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
					// p4 -> reference point
					line.add(new Point2D(0, 1.0 / detail));
					// Optimize line to reduce the number of points
					if (line.size() >= 2) {
						// A frame stores the same five-point outline as a bitmap, with lineWidth.
						path = b.filter(line, 4.0 / detail, 10.0 / detail);
						undoEsc = true;
						// add new area element
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								type, zeichnung.getOrder(front), color,
								colorFill, path, lineWidth));
					}
				}
				// place a title block
				else
				if ((type == DrawTypes.HEADER) && (startPosition.distance(endPosition) >= 10)) {
					// reference point
					line.add(new Point2D(0, 0));
					// p1 -> p2
					line.add(new Point2D(endKoor.getX() -
							startKoor.getX(), 0));
					// p2 -> p3
					line.add(new Point2D(endKoor.getX() - startKoor.getX(),
							endKoor.getY() - startKoor.getY()));
					// p3 -> p4
					line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
					// p4 -> reference point
					line.add(new Point2D(0, 1.0 / detail));
					if (line.size() >= 2) {
						// A title block is a frame plus thirteen texts, all in one undo group.
						path = b.filter(line, 4.0 / detail, 10.0 / detail);
						undoEsc = true;
						int undoGroup = zeichnung.getNextUndoGroup();
						// add frame element
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								DrawTypes.FRAME, zeichnung.getOrder(front),
								color, colorFill, path, lineWidth), undoGroup);
						// add title texts
						double width = Math.abs(endKoor.getX() - startKoor.getX());
						double height = Math.abs(endKoor.getY() - startKoor.getY());
						// x0 is the left edge and y0 the top edge, because world y grows upwards.
						double x0 = Math.min(endKoor.getX(), startKoor.getX());
						double y0 = Math.max(endKoor.getY(), startKoor.getY());
						double[] x = new double[13];
						double[] y = new double[13];
						String[] text = new String[13];
						double[] size = new double[13];
						// calcPlankopf fills positions, texts and sizes. Index 0 is the centred
						// title; 1 to 12 are left-aligned.
						calcPlankopf(x0, y0, width, height, x, y, text, size);
						// add centered object
						zeichnung.add(new Element(x[0], y[0], DrawTypes.TEXT_T,
								zeichnung.getOrder(front), Color.BLACK,
								Color.TRANSPARENT, text[0], FontStyle.NORMAL, FontAlign.CENTER, 0, size[0]),
								undoGroup);
						// add left aligned texts
						for (int i = 1; i <= 12; i++) {
							zeichnung.add(new Element(x[i], y[i], DrawTypes.TEXT_T,
									zeichnung.getOrder(front), Color.BLACK,
									Color.TRANSPARENT, text[i], FontStyle.NORMAL, FontAlign.LEFT, 0, size[i]),
									undoGroup);
						}

					}
				}
				// mouse up - polygon will be continued or closed
				else
				if ((type == DrawTypes.POLY ||
						type == DrawTypes.POLY_FILL)) {
							// released near the polygon start: close polygon
							if (startPosition
									.distance(endPosition) >= 4 &&
									endPosition.distance(polyPosition) <= 10) {
										// remove polygon preview
										polygon.getPoints().clear();
										// Closing: a point one pixel above the first vertex is
										// appended, and the polygon is stored at polyKoor.
										polygon.toBack();
										pline.add(new Point2D(0, 1.0 / detail));
										if (pline.size() >= 2) {
											path = b.filter(pline, 4.0 / detail, 10.0 / detail);
											undoEsc = true;
											// add new area element
											zeichnung.add(new Element(polyKoor.getX(), polyKoor.getY(),
													type, zeichnung.getOrder(front),
													color, colorFill, path, lineWidth));
										}
										// add a polygon point
									} else if (startPosition.distance(endPosition) >= 4) {
										// A drag of 4 px or more ending elsewhere adds the release
										// point as a new vertex, relative to polyKoor.
										polygon.toFront();
										polygon.getPoints().add(event.getX());
										polygon.getPoints().add(event.getY());
										pline.add(new Point2D(endKoor.getX() - polyKoor.getX(),
												endKoor.getY() - polyKoor.getY()));
									} else {
										// click without movement ends the polygon
										polygon.getPoints().clear();
										// A click without movement ends the polygon as it stands,
										// provided it has at least two points.
										polygon.toBack();
										if (pline.size() >= 2) {
											path = b.filter(pline, 4.0 / detail, 10.0 / detail);
											undoEsc = true;
											// add new area element
											zeichnung.add(new Element(polyKoor.getX(), polyKoor.getY(),
													type, zeichnung.getOrder(front),
													color, colorFill, path, lineWidth));
										}
									}
						}
				// place a flood fill or a lake
				else
				if (type == DrawTypes.FLOOD ||
						((type == DrawTypes.LAKE ||
						type == DrawTypes.SIPHON ||
						type == DrawTypes.GRID ||
						type == DrawTypes.GRID_P ||
						(type == DrawTypes.SYMBOL &&
								mainApp.getDataModel().getRibbon().isMuster() &&
								symbol != null && symbol.isPattern()))
						&&
						line.size() <= 2)) {
									// Reached by FLOOD after a click, and by lake, siphon, grid
									// and pattern types when the stroke has at most two points.
									// The region around the press pixel is flood-filled in a
									// snapshot of the canvas, against the background colour.
									boolean found = false;
									// start flood fill if no area has been selected
									int x = (int) startPosition.getX();
									int y = (int) startPosition.getY();
									// The snapshot holds what is currently painted, so the fill is
									// bounded by the drawn plan and drawings.
									WritableImage image = canvas.snapshot(new SnapshotParameters(), null);
									FloodFill flood = new FloodFill();
									flood.setImage(image);
									flood.setColor(ansicht.calcBackground(mainApp.getDataModel().getRibbon()));
									flood.setX(x);
									flood.setY(y);
									// run flood fill
									found = flood.startFlood();
									// fill found - try closing the area
									if (found) {
										// closeFlood runs only after a successful fill. The
										// boundary needs at least three points to become an
										// element.
										found = flood.closeFlood();
									}
									// fill was ok
									if (found && flood.getLine().size() >= 3) {
										// calculate startKoor
										startKoor = new Point2D(
												(((Point2D) flood.getLine().get(0)).getX() + 0.5 -
														plan2DView.getWidth() / 2) /
														(ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
												(-((Point2D) flood.getLine().get(0)).getY() - 0.5 +
														plan2DView.getHeight() / 2) /
														(ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
										// copy all points to line array
										// first point is startKoor
										for (int i = 0; i < flood.getLine().size(); i++) {
											// Each boundary pixel is converted through its centre
											// (+0.5) to world coordinates relative to the first
											// one, which became startKoor.
											koor = new Point2D(
													(((Point2D) flood.getLine().get(i)).getX() + 0.5 -
															plan2DView.getWidth() / 2) /
															(ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
													(-((Point2D) flood.getLine().get(i)).getY() - 0.5 +
															plan2DView.getHeight() / 2) /
															(ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
											// add calculated koor
											line.add(koor.subtract(startKoor));
										}
										// Optimize line to reduce the number of points
										path = b.filter(line, 1.5 / detail, 10.0 / detail);
										// A finer 1.5 px tolerance keeps the outline close to the
										// filled pixels.
										undoEsc = true;
										// add element
										if (type == DrawTypes.SYMBOL &&
												mainApp.getDataModel().getRibbon().isMuster() &&
												symbol != null && symbol.isPattern()) {
													// Filled areas use getOrder(false) regardless of
													// front, with a fixed width of 0.75.
													zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
															DrawTypes.PATTERN, zeichnung.getOrder(false),
															color, colorFill, symbol.getName(), path,
															0.75));
												} else {
													zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
															type, zeichnung.getOrder(false),
															color, colorFill, path, 0.75));
												}
									}
								}
				// straight line
				else if (zeichnung.getDrawGroup(type) == DrawGroup.STRAIGHT &&
						startPosition.distance(endPosition) >= 4) {
					// snap the end point to a close point
					Point2D p = zeichnung.findClosest(new Point2D(endKoor.getX(),
							endKoor.getY()), Math.max(textWidth * 2, 10) / detail,
							type);
					// Straight lines: a nearby point wins. Otherwise, except for survey, dashed
					// survey, profile and pointer lines, a line whose one component is under 10 %
					// of the other snaps to vertical or horizontal. Example dx 0.5 m, dy 10 m: 0.5
					// < 1, so the line becomes vertical.
					if (p != null) {
						line.add(p.subtract(startKoor));
					} else if (type != DrawTypes.SURVEY && type != DrawTypes.SURVEY_DASH &&
							type != DrawTypes.PROFIL && type != DrawTypes.POINTER) {
						// snap nearly vertical or horizontal lines
						if (Math.abs(endKoor.getX() - startKoor.getX()) <
								0.1 * Math.abs(endKoor.getY() - startKoor.getY())) {
							line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
						} else if (Math.abs(endKoor.getY() - startKoor.getY()) <
								0.1 * Math.abs(endKoor.getX() - startKoor.getX())) {
							line.add(new Point2D(endKoor.getX() - startKoor.getX(), 0));
						} else {
							line.add(new Point2D(endKoor.getX() - startKoor.getX(),
									endKoor.getY() - startKoor.getY()));
						}
					} else {
						line.add(new Point2D(endKoor.getX() - startKoor.getX(),
								endKoor.getY() - startKoor.getY()));
					}
					// The press added the origin, so the line has two points here.
					if (line.size() >= 2) {
						path = b.filter(line, 4.0 / detail, 10.0 / detail);
						undoEsc = true;
						// add new line element
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								type, zeichnung.getOrder(front),
								color, colorFill, path, lineWidth));
					}
				}
				// Asks the repaint loop for one additional frame after the next.
				redraw();
			}
		}
		// after mouse up the drawing circle is reset
		circle.setRadius(-1.0);
	}

	
	@FXML
	private void handle_Mouse_Moved(MouseEvent event) {

		// While drawing, the status line shows the pointer's world position in metres.
		if (zeichnung != null && modus != DrawModus.VIEW && modus != DrawModus.VORLAGE) {
			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().y);
			bratatorController.setStatus(String.format("%.2f m, %.2f m", koor.getX(), koor.getY()));
		}
	}


	@FXML
	private void handle_Mouse_Dragged(MouseEvent event) {

		// The first drag after a pinch only re-bases the start, so the view does not jump.
		if (finish) { // Nach einem Zoom nur die Startposition neu setzen
			startX = event.getX();
			startY = event.getY();
			finish = false;
			return;
		}

		if (zoom)
			return;

		// Any drag marks the model unsaved, including a pure view change.
		mainApp.getDataModel().setSaved(false);

		// Zoom mit der mittleren Maustaste
		if (modus == DrawModus.VIEW && event.getButton() == MouseButton.MIDDLE) {
			// A middle-button drag in VIEW zooms: 50 px below the start gives the factor 1 - 0.05
			// = 0.95. startY moves with each sample in the panning branch below, so each step is
			// relative.
			ansicht.setZoom(ansicht.getZoom() * (1.0 - 0.001 * (event.getY() - startY)));

		}

		// Ende auf dem Plan in Pixel
		endPosition = new Point2D(event.getX(), event.getY());

		// Ende auf dem Plan in Koordinaten (Linksklick, Drag)
		endKoor = new Point2D(
				(event.getX() - plan2DView.getWidth() / 2.0)
						/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().x,
				(-event.getY() + plan2DView.getHeight() / 2.0)
						/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().y);

		// Status aktualisieren
		if (zeichnung != null && modus != DrawModus.VIEW && modus != DrawModus.VORLAGE) { // Zeichnen
			// While drawing, the status shows the position and, for frames, bitmaps, circles and
			// straight lines, also the size on paper.
			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().y);

			// Paper size: pixels / (zoom * fitZoom / 100) gives metres, and dividing by
			// Maßstab/100 gives centimetres. 200 px at 4 px/m is 50 m, which with Maßstab 500 is
			// 50 / 5 = 10 cm.
			if (type == DrawTypes.FRAME || type == DrawTypes.FRAME_FILL || type == DrawTypes.HEADER
					|| type == DrawTypes.BITMAP || type == DrawTypes.BITMAP_FIT)
				bratatorController.setStatus(String.format("%.2f m, %.2f m; %s: %.2f cm, %.2f cm",
						koor.getX(), koor.getY(), Messages.getString("Plan2DController.Rahmen"), 
						Math.abs(endPosition.getX() - startPosition.getX()) / (ansicht.getZoom() * fitZoom / 100.0)
								/ (ansicht.getMaßstabDouble() / 100.0),
						Math.abs(endPosition.getY() - startPosition.getY()) / (ansicht.getZoom() * fitZoom / 100.0)
								/ (ansicht.getMaßstabDouble() / 100.0)));

			else if (type == DrawTypes.CIRCLE || type == DrawTypes.CIRCLE_FILL)
				bratatorController.setStatus(
						String.format("%.2f m, %.2f m; %s: %.2f cm", koor.getX(), koor.getY(), Messages.getString("Plan2DController.Kreis"), 
								2 * Math.abs(endPosition.distance(startPosition)) / (ansicht.getZoom() * fitZoom / 100.0)
										/ (ansicht.getMaßstabDouble() / 100.0)));
			else if (type == DrawTypes.STRAIGHT)
				bratatorController.setStatus(
						String.format("%.2f m, %.2f m; %s: %.2f cm", koor.getX(), koor.getY(), Messages.getString("Plan2DController.Gerade"), 
								Math.abs(endPosition.distance(startPosition)) / (ansicht.getZoom() * fitZoom / 100.0)
										/ (ansicht.getMaßstabDouble() / 100.0)));
			else
				bratatorController.setStatus(String.format("%.2f m, %.2f m", koor.getX(), koor.getY()));
		}

		// Template mode: a primary drag moves the draft by the pixel delta converted to metres,
		// with y inverted, and re-bases the start at each sample.
		if (zeichnung != null && modus == DrawModus.VORLAGE && event.getButton() == MouseButton.PRIMARY) { // Image
			// verschieben

			double x = event.getX();
			double y = event.getY();

			double delta = 100.00 / ansicht.getZoom() / fitZoom;

			zeichnung.setDraftX(zeichnung.getDraftX() + delta * (x - startX));
			zeichnung.setDraftY(zeichnung.getDraftY() - delta * (y - startY));

			startX = x;
			startY = y;

			plan.modus = PlanModus.MOVE;
			return;
		}

		// A survey selection is in progress. The lasso takes each sample as a vertex; polygon mode
		// draws a rubber band from the last vertex to the pointer.
		if (modus == DrawModus.VIEW && !selectionPolygon.isEmpty()
				&& (event.getButton() == MouseButton.PRIMARY || event.getButton() == MouseButton.SECONDARY)) { // Selektion

			endPosition = new Point2D(event.getX(), event.getY());
			if (selectionLasso) {
				selectionPolygon.add(new Point2D(event.getX(), event.getY()));

				polygon.getPoints().add(event.getX());
				polygon.getPoints().add(event.getY());
			} else {
				// Prüfe ob weitere Polygone möglich sind
				if (polygon.getPoints().size() >= 2) {
					polyline.getPoints().clear();
					polyline.getPoints().add((Double) polygon.getPoints().get(polygon.getPoints().size() - 2)); // x
					polyline.getPoints().add((Double) polygon.getPoints().get(polygon.getPoints().size() - 1)); // y
					polyline.getPoints().add(event.getX());
					polyline.getPoints().add(event.getY());
				} else {
					// No vertex in the preview: the selection is abandoned.
					selectionPolygon.clear();
					polyline.getPoints().clear();
				}
			}
			return;
		}

		// Panning in VIEW mode, or with the right button in the other modes. punktZoom moves
		// opposite to the pointer so the plan follows it; at 0.25 m per pixel, a 40 px drag to the
		// right lowers x by 10 m.
		if (modus == DrawModus.VIEW || event.getButton() == MouseButton.SECONDARY) { // Ansicht verschieben

			endPosition = new Point2D(event.getX(), event.getY());

			double x = event.getX();
			double y = event.getY();

			double delta = 100.00 / ansicht.getZoom() / fitZoom;

			// Only primary or secondary drags move the view; a middle drag here only re-bases
			// after its zoom above.
			if (event.getButton() == MouseButton.PRIMARY || event.getButton() == MouseButton.SECONDARY) {
				ansicht.getPunktZoom().x -= delta * (x - startX);
				ansicht.getPunktZoom().y += delta * (y - startY);
			}

			startX = x;
			startY = y;

			plan.modus = PlanModus.MOVE;

		} else if (modus != DrawModus.VIEW && event.getButton() != MouseButton.SECONDARY) { // Zeichnen

			// LEARN strokes and a missing drawing get no preview and no change.
			if (zeichnung == null || modus == DrawModus.VIEW || modus == DrawModus.VORLAGE || type == DrawTypes.LEARN)
				return;

			// Freehand tools append each sample relative to startKoor and extend the preview. Rock
			// types are excluded because they are shaped at release.
			if (modus == DrawModus.DRAW && (zeichnung.getDrawGroup(type) == DrawGroup.LINE || type == DrawTypes.FLOOD
					|| (type == DrawTypes.SYMBOL && mainApp.getDataModel().getRibbon().isMuster() && symbol != null
							&& symbol.isPattern()))
					&& type != DrawTypes.DEBRIS && type != DrawTypes.STONE && type != DrawTypes.ROCK) {

				line.add(endKoor.subtract(startKoor));

				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());

			} else if (modus == DrawModus.SELECT || modus == DrawModus.DELETE
					|| (modus == DrawModus.DRAW && zeichnung.getDrawGroup(type) == DrawGroup.FRAME)) {
				// Rectangle preview for selection, deletion and the frame group, drawn as a closed
				// five-point outline.
				polyline.getPoints().clear();
				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(startPosition.getY());

				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(event.getY());

				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());

				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(startPosition.getY());

				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(startPosition.getY());
			} else if (modus == DrawModus.DRAW && (type == DrawTypes.POLY || type == DrawTypes.POLY_FILL)) {
				// Polygon preview from the last stored vertex to the pointer; the press already
				// stored at least one vertex.
				polyline.getPoints().clear();
				polyline.getPoints().add((Double) polygon.getPoints().get(polygon.getPoints().size() - 2)); // x
				polyline.getPoints().add((Double) polygon.getPoints().get(polygon.getPoints().size() - 1)); // y

				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());
			} else if (modus == DrawModus.DRAW && (type == DrawTypes.CIRCLE || type == DrawTypes.CIRCLE_FILL)) {
				// Circle preview centred on the press.
				circle.setCenterX(startPosition.getX());
				circle.setCenterY(startPosition.getY());
				circle.setRadius(Math.abs(endPosition.distance(startPosition)));
			} else if (modus == DrawModus.MOVE || modus == DrawModus.MOVE_1) {
				// Moving: changeSelected runs once per gesture. The selection then moves by the
				// world delta since the last sample, and startKoor advances so the next delta is
				// incremental.
				if (change && zeichnung.isElementSelected()) {
					change = false;
					zeichnung.changeSelected();
				}

				zeichnung.moveSelected(endKoor.subtract(startKoor));
				startKoor = endKoor;
				draw();

			} else if (modus == DrawModus.CHANGE || zeichnung.getDrawGroup(type) == DrawGroup.SYMBOL_FIX) {
				// keine Hilfslinie anzeigen
			} else {
				// Other tools show a straight line from the press to the pointer.
				polyline.getPoints().clear();
				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(startPosition.getY());

				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());
			}
		}

	}


	@FXML
	private void handle_Scroll(ScrollEvent event) {

		// After any touch press, wheel events are ignored until the next load2DLines clears touch.
		if (touch)
			return;

		updateKeyModus(event.isShiftDown(), event.isControlDown(), event.isAltDown());

		// Scroll events from a touch screen, or inertia after a swipe, are consumed without
		// effect.
		if (event.isDirect() || event.isInertia()) {
			event.consume();
			return;
		}

		contextMenuGrafik.hide();
		plan2D.requestFocus();

		mainApp.getDataModel().setSaved(false);

		// Aktuelle Mausposition
		double x = event.getX();
		double y = event.getY();

		// Step sizes: scaling 0.5 % per notch, 10 % with Shift+Ctrl; rotation 0.1°, 2° with
		// Alt+Ctrl.
		double drawDelta = 0.005;
		if (keyModus == KeyModusTypes.SHIFT_CTRL)
			drawDelta = 0.1;

		double drawRotate = 0.1;
		if (keyModus == KeyModusTypes.ALT_CTRL)
			drawRotate = 2;

		// Without modifiers the wheel zooms by ±10 % per notch and shifts punktZoom so the world
		// point under the pointer stays put. With the new zoom z', the shift 0.1 * sign * 100 /
		// (z' * fitZoom) * offset equals offset * 100 / fitZoom * (1/z - 1/z'). Example: offset
		// 200 px, fitZoom 1, zoom 100 to 110 gives 200 - 181.82 = 18.18 m.
		if (keyModus == KeyModusTypes.NONE) { //  Zoom
			ansicht.setZoom(ansicht.getZoom() * (1.0 + 0.1 * Math.signum(event.getDeltaY())));

			double delta = 100.00 / ansicht.getZoom() / fitZoom;

			ansicht.getPunktZoom().x += 0.1 * Math.signum(event.getDeltaY()) * delta
					* (x - plan2DView.getWidth() / 2.0);
			ansicht.getPunktZoom().y -= 0.1 * Math.signum(event.getDeltaY()) * delta
					* (y - plan2DView.getHeight() / 2.0);
		} else if (modus == DrawModus.VORLAGE && (keyModus == KeyModusTypes.ALT || keyModus == KeyModusTypes.ALT_CTRL)
				){ // Image drehen

			// Alt or Alt+Ctrl in template mode rotates the draft; the accumulated angle is shown
			// with one decimal.
			zeichnung.setDraftAngle(zeichnung.getDraftAngle() + drawRotate * Math.signum(event.getDeltaY()));
			rotateSum += drawRotate * Math.signum(event.getDeltaY());
			bratatorController.setStatus(String.format("%.1f\u00b0", Math.round(rotateSum * 10) / 10.f));
		} else if (modus == DrawModus.VORLAGE
				&& (keyModus == KeyModusTypes.SHIFT || keyModus == KeyModusTypes.SHIFT_CTRL)
				) { // Image Skalieren

			// Shift or Shift+Ctrl scales the draft by the sign of the horizontal scroll delta,
			// then moves its origin by the step times the pointer's offset from the draft origin.
			zeichnung.setDraftZoom(zeichnung.getDraftZoom() * (1.0 + drawDelta * Math.signum(event.getDeltaX())));

			Point2D draftCenter = new Point2D(
					-zeichnung.getDraftX() + ansicht.getPunktZoom().x + (x - plan2DView.getWidth() / 2.0)
					/ ansicht.getZoom() / fitZoom * 100.0,
					-zeichnung.getDraftY() + ansicht.getPunktZoom().y - (y - plan2DView.getHeight() / 2.0)
					/ ansicht.getZoom() / fitZoom * 100.0);

			zeichnung.setDraftX(zeichnung.getDraftX() - drawDelta * Math.signum(event.getDeltaX()) *  draftCenter.getX());
			zeichnung.setDraftY(zeichnung.getDraftY() - drawDelta * Math.signum(event.getDeltaX()) *  draftCenter.getY());

		} else if (modus == DrawModus.MOVE && (keyModus == KeyModusTypes.ALT || keyModus == KeyModusTypes.ALT_CTRL)) { // Selektion drehen
			// Alt in MOVE rotates the selection about startKoor, the last press position.
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}

			zeichnung.rotateSelectedCursor(startKoor, drawRotate * Math.signum(event.getDeltaY()));
			rotateSum += drawRotate * Math.signum(event.getDeltaY());
			bratatorController.setStatus(String.format("%.1f\u00b0", Math.round(rotateSum * 10) / 10.f));

		} else if (modus == DrawModus.MOVE && (keyModus == KeyModusTypes.SHIFT || keyModus == KeyModusTypes.SHIFT_CTRL)) { // Selektion skalieren
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}

			// Shift in MOVE scales the selection about startKoor.
			zeichnung.scaleSelectedCursor(startKoor, drawDelta * Math.signum(event.getDeltaX()));
		}
		// Requests a frame for every scroll that reached this point.
		plan.modus = PlanModus.MOVE;
	}

	@FXML
	private void handle_Touch_Pressed(TouchEvent event) {
		// Stays set until load2DLines resets it, which disables wheel handling meanwhile.
		touch = true;
		change = true;
	}

	@FXML
	private void handle_Zoom_Started(ZoomEvent event) {
		zoom = true;
		start = true;
	}

	@FXML
	private void handle_Zoom_Finished(ZoomEvent event) {
		zoom = false;
		finish = true;
	}

	@FXML
	private void handle_Zoom(ZoomEvent event) {

		// The first zoom event only records the focus; zoomX/zoomY are updated after each later
		// event.
		if (start) {
			zoomX = event.getX();
			zoomY = event.getY();
			start = false;
			return;
		}

		mainApp.getDataModel().setSaved(false);

		double x = event.getX();
		double y = event.getY();

		// Metres per pixel before this event's zoom change.
		double delta = 100.00 / ansicht.getZoom() / fitZoom;

		if (modus == DrawModus.VORLAGE && draftImage != null) {

			// Template mode with a draft image: the draft is scaled and moved with the focus.
			zeichnung.setDraftZoom(zeichnung.getDraftZoom() * event.getZoomFactor());

			Point2D draftCenter = new Point2D(
					delta * (x - zoomX),
					-delta * (y - zoomY));

			zeichnung.setDraftX(zeichnung.getDraftX() + event.getZoomFactor() * draftCenter.getX());
			zeichnung.setDraftY(zeichnung.getDraftY() + event.getZoomFactor() * draftCenter.getY());
		} else if (modus == DrawModus.MOVE) {
			// MOVE mode: the selection scales about the focus, then follows the focus movement
			// since the last event.
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}

			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().y);

			zeichnung.scaleSelectedCursor(koor,
					(event.getZoomFactor() - 1.0));

			zoomKoor = new Point2D(
					(zoomX - plan2DView.getWidth() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().x,
					(-zoomY + plan2DView.getHeight() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().y);

			zeichnung.moveSelected(
					(koor.subtract(zoomKoor)));
		} else if (modus != DrawModus.VORLAGE ){
			
			// View: pans by the focus movement, then zooms and shifts punktZoom by (factor - 1)
			// times the focus offset from the centre, so the area under the fingers stays roughly
			// in place.
			ansicht.setZoom(ansicht.getZoom() * event.getZoomFactor());

			ansicht.getPunktZoom().x -= delta * (x - zoomX);
			ansicht.getPunktZoom().y += delta * (y - zoomY);

			ansicht.getPunktZoom().x += (event.getZoomFactor() - 1.0) * delta * (x - plan2DView.getWidth() / 2.0);
			ansicht.getPunktZoom().y -= (event.getZoomFactor() - 1.0) * delta * (y - plan2DView.getHeight() / 2.0);
		}

		zoomX = x;
		zoomY = y;

		plan.modus = PlanModus.MOVE;

	}

    @FXML
    private void handle_Rotate(RotateEvent event) {
        // Template mode rotates the draft by the gesture angle; MOVE rotates the selection about
        // the gesture position in world coordinates.
        if( modus == DrawModus.VORLAGE ) { // Vorlage drehen
            mainApp.getDataModel().setSaved(false);
            zeichnung.setDraftAngle(zeichnung.getDraftAngle() + event.getAngle());
            plan.modus = PlanModus.MOVE;
        } else if( modus == DrawModus.MOVE ) { // ausgewählte Elemente um den Cursor drehen
            if( change ) {
                change = false;
                zeichnung.changeSelected();
            }
            // Bildschirmposition in Plankoordinaten umrechnen
            koor = new Point2D( (event.getX() - plan2DView.getWidth() / 2.0) / (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().x,
                    (-event.getY() + plan2DView.getHeight() / 2.0) / (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().y );
            zeichnung.rotateSelectedCursor(koor, event.getAngle());
        }
    }

    @FXML
    private void handle_Key_Released(KeyEvent event) {
        
        // Aktualisiere keyModus entsprechend der aktuellen Shift, Control und Alt Status
        updateKeyModus(event.isShiftDown(), event.isControlDown(), event.isAltDown());

        // Releasing a modifier leaves the temporary mode. With the draw tool, SELECT without
        // modifiers returns to DRAW, and MOVE or MOVE_1 with only Ctrl still held goes to SELECT.
        // Otherwise MOVE returns to DRAW, and MOVE_1 also clears its single selection.
        if( ribbonController.isZeichnen() ) {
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
                getZeichnung().deselectAll();
                setModus(DrawModus.DRAW);
                setCursor(Cursor.TEXT);
            }
            draw(); // neu Zeichnen wegen Anzeige Messlinie oder Cursor
        } else if( ribbonController.isAuswahl() ) {
            // With the selection tool, releasing all modifiers changes MOVE or MOVE_1 back to
            // SELECT.
            if( modus == DrawModus.MOVE && keyModus == KeyModusTypes.NONE ) { // ursprünglichen Auswahlmodus wieder herstellen
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            } else if( modus == DrawModus.MOVE_1 && keyModus == KeyModusTypes.NONE ) { // ursprünglichen Auswahlmodus wieder herstellen
                getZeichnung().deselectAll();
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
            }
        } else if( ribbonController.isVerschieben() ) {
            // With the move tool, releasing Ctrl returns from SELECT to moving: MOVE_1 when
            // nothing is selected, MOVE otherwise.
            if( modus == DrawModus.SELECT && keyModus == KeyModusTypes.NONE ) {
                if( !getZeichnung().isElementSelected() ) {
                    switchModus(DrawModus.MOVE_1); 
                    getZeichnung().setModus(DrawModus.MOVE_1);
                } else setModus(DrawModus.MOVE);
                setCursor(Cursor.HAND);
            }
        }
        
        // With all modifiers up, the rotation sum and the status line reset.
        if( keyModus == KeyModusTypes.NONE ) {
            rotateSum = 0; // Wieder auf 0 setzen
            bratatorController.setStatus("");
        }
    }

    
    @FXML
    private void handle_Key_Pressed(KeyEvent event) {
        // getName gives key names such as Esc, Enter and Left, which are compared below.
        String key = event.getCode().getName();

        // Aktualisiere keyModus entsprechend der aktuellen Shift, Control und Alt Status
        updateKeyModus(event.isShiftDown(), event.isControlDown(), event.isAltDown());
        
        // Draw tool with no text open: Ctrl switches to SELECT. Shift or Alt switches to MOVE, or
        // to MOVE_1 through switchModus when nothing is selected; switchModus also clears the
        // selection and the overlays.
        if( ribbonController.isZeichnen() && textElement == null ) {
            if( modus == DrawModus.DRAW && keyModus == KeyModusTypes.CTRL ) {
                setModus(DrawModus.SELECT);
                setCursor(Cursor.CROSSHAIR);
                draw();
            }else if( keyModus == KeyModusTypes.SHIFT || keyModus == KeyModusTypes.ALT) {
                if( getZeichnung() == null || getZeichnung().isElementSelected() ) setModus(DrawModus.MOVE);
                else {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                }
                setCursor(Cursor.HAND);
            }
            // Outside DRAW the circle preview is hidden.
            if( zeichnung==null || modus!=DrawModus.DRAW ) { // Beim Zeichnen Tastenkominination unverändert lassen (x,y)
                circle.setRadius(-1);
            } 
        } else if( ribbonController.isAuswahl() ) {
            // Selection tool: Shift or Alt, alone or with Ctrl, switches to moving in the same
            // way.
            if( keyModus == KeyModusTypes.SHIFT || keyModus == KeyModusTypes.ALT || keyModus == KeyModusTypes.SHIFT_CTRL || keyModus == KeyModusTypes.ALT_CTRL) {
                if( getZeichnung() == null || getZeichnung().isElementSelected() ) setModus(DrawModus.MOVE);
                else {
                    switchModus(DrawModus.MOVE_1);
                    getZeichnung().setModus(DrawModus.MOVE_1);
                }
                setCursor(Cursor.HAND);
            }
        } else if( ribbonController.isVerschieben() ) {
            // Move tool: Ctrl alone switches to selecting; Shift+Ctrl or Alt+Ctrl switches to
            // moving.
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

        if( key.equals("Esc") ) {
            // Esc acts on the first case that applies: close the text editor and drop its element
            // references, abandon a polygon, cancel the label editor, clear the selection, undo
            // the element just added, or clear the distance markers.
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
            // Every Esc also hides the element panel and resets the modifier state.
            elementController.setVisible(false);
            keyModus = KeyModusTypes.NONE;
        } else if( key.equals("Enter") ) {
            // Enter moves focus to the pane, which commits the open text or label through its
            // focus listener.
            if( textField.isVisible() ) { // wenn Textfeld sichtbar wird dies verlassen ohne den gesamten Prozess (x,y) zu unterbrechen
                plan2D.requestFocus();
                event.consume();
            } else if( bezeichnungField.isVisible() ) { // wenn Bezeichnungsfeld sichtbar wird dies verlassen ohne den gesamten Prozess (x,y) zu unterbrechen
                plan2D.requestFocus();
                event.consume();
            }
            keyModus = KeyModusTypes.NONE;
        } else if( keyModus == KeyModusTypes.NONE && zeichnung != null ) {
            // Arrow keys without modifiers move the selection by one screen pixel in metres
            // (1/detail); at 4 px per metre that is 0.25 m. changeSelected runs once, armed by the
            // last press.
            if( key.equals("Left") ) {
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
            }
        } else if( keyModus == KeyModusTypes.CTRL ) {
                if( key.equals("Left") ) {
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if( key.equals("Right") ) {
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if( key.equals("Down") ) {
                    // Ctrl+Down and Ctrl+Up zoom out and in by 10 %.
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
        } else if( keyModus == KeyModusTypes.SHIFT ) {
            // Shift+arrow pans by 40 pixels' worth of metres; zoom 100 and fitZoom 2 give 20 m.
            // Raising punktZoom.x moves the plan left on screen, so each arrow moves the plan in
            // its own direction.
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
     * Priority: Shift+Ctrl, then Alt+Ctrl, then Shift, Ctrl and Alt alone. Shift+Alt yields SHIFT,
     * and all three together yield SHIFT_CTRL.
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
     * Builds survey elements from the filtered draw data. For each named point it adds a SURVEY
     * line from the reference point, a POINT marker and, when the line has text, a TEXT_N label.
     * With profiles shown, it also adds a dashed line to the profile position. It needs a drawing
     * and at least one selected cave.
     */
    public void drawWizard( boolean delete, boolean farbe ) { // Erzeuge Vorlage auf Basis der gefilterten Liste
        if( zeichnung!=null && cavelistController.getSelectedCaves().size() != 0 ) {
            long order = zeichnung.getOrder(front);
            // All removals and additions share one undo group and one order value.
            int undoGroup = zeichnung.undoGroup();
            // The loop iterates over a copy taken before any removal.
            ObservableList <Element> elements = FXCollections.observableArrayList( zeichnung.getElements() ); // vorhandene elemente als Kopie
            Color surveyColor = color;

            // delete first removes SURVEY, SURVEY_DASH, POINT and TEXT_N elements, including
            // hand-drawn ones of those types.
            if( delete ) {
                for( Element element: elements ) {
                    if( element.getType() == DrawTypes.SURVEY || element.getType() == DrawTypes.SURVEY_DASH || element.getType() == DrawTypes.POINT || element.getType() == DrawTypes.TEXT_N ) zeichnung.remove( element, undoGroup );
                }
            }
            
            // Reused for every line; the elements receive their x and y as numbers.
            Punkt pRef = new Punkt();
            Punkt p = new Punkt();
            Punkt profil = new Punkt();
            for( Linie linie: mainApp.getDataModel().getFilteredDrawData() ) {
                // Lines without a point name are skipped.
                if( !linie.getPunkt().isEmpty() ) {
                    // Coordinates per display: getL/getRefL with z for the section, getP/getRefP
                    // with z for the profile, x and y for the plan, each plus the cave's offset.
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

                    // With farbe, the line's own colour replaces the drawing colour.
                    if( farbe ) { // Farbe der Linie statt der Zeichenfarbe verwenden
                        surveyColor = linie.getColor();
                    }

                    // Anlass Linie
                    path = new ArrayList<>();
                    path.add( new Point2D( 0 , 0 ) );
                    path.add( new Point2D( p.x - pRef.x, p.y - pRef.y ) );
                    zeichnung.add(new Element(pRef.x, pRef.y, DrawTypes.SURVEY, order, surveyColor, colorFill, path, 1), undoGroup); // Erstelle neues Draw Element
                    zeichnung.add(new Element(p.x, p.y, DrawTypes.POINT, order, surveyColor, colorFill, "", 0, 1.5), undoGroup); // Erstelle neues Draw Element
                    String text = linie.getText();
                    // The label offset grows with text length: Maßstab 500 and four characters
                    // give 5 * (0.125 + 0.2) = 1.625 m to the right and 0.625 m up.
                    if ( !text.isEmpty() ) zeichnung.add(new Element(p.x + ansicht.getMaßstabDouble() / 100.0 * (0.125 + (0.05*text.length())), p.y + ansicht.getMaßstabDouble() / 100.0 * 0.125, DrawTypes.TEXT_N, order, surveyColor, colorFill, text, 0, 6), undoGroup); // Erstelle neues Draw Element

                    // Profil Linie
                    if( mainApp.getDataModel().getRibbon().isLayoutProfile() ) { // Profil
                        // A profile offset of (0, 0) means that no profile is set.
                        if( !(linie.getProfilX() == 0 && linie.getProfilY() == 0) ) {
                            if( mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT ) { // Längsschnitt
                                profil.x = linie.getCave().getLg() + linie.getL() + linie.getProfilX();
                                profil.y = linie.getCave().getZ() + linie.getZ() + linie.getProfilY();
                            } else if( mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL ) { // Profil
                                profil.x = linie.getCave().getPg() + linie.getP() + linie.getProfilX();
                                profil.y = linie.getCave().getZ() + linie.getZ() + linie.getProfilY();
                            } else { // Grundriss
                                profil.x = linie.getCave().getX() + linie.getX() + linie.getProfilX();
                                profil.y = linie.getCave().getY() + linie.getY() + linie.getProfilY();
                            }
                            path = new ArrayList<>();
                            path.add( new Point2D( 0 , 0 ) );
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
    public void load2DLines( ObservableList<Sheet> caveSheet, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData,
                             Setup setup, Ribbon ribbon, Farben farben )
    {
        // Clearing touch re-enables wheel handling.
        status = false;
        touch = false;
        // ** globales caveData aktualisieren
        this.caveData = caveData;
        
        // ** Wurde das 2D-Panel ausgewaehlt?
        if ( plan2D.isVisible() && caveList.size() > 0 )
        {
            // Requests a frame for the new data.
            plan.modus = PlanModus.MOVE;
            
            // ** Init?
            if ( ansicht.isInit() )
            {
                //** Plan initialisieren
                plan.Init( ribbon.getDisplayType() );
                // A zoom of 0 means no view has been set up yet, so the overview is chosen.
                if ( ansicht.getZoom() == 0.0 )
                {
                    // Plan Übersicht
                    ribbonController.handlePlan_Übersicht();
                }
                // Initialisation also covers centring, so the centre flag is cleared too.
                ansicht.setInit(false);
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
            // Leaves the print mode that the print methods switch on.
            ansicht.setPrinting(false);
            
            // ** FitZoom fuer Anpassung an Zeichenflaeche berechnen
            fitZoom = calcFitZoom( plan2DView.getWidth(), plan2DView.getHeight() );
            
            // ** Teilblaetter vorberechnen
            calcTeilblätter();
                       
            // ** Ansichtsdaten initialisieren
            // Dateiname
            String filename = "";
            // The file name is shown in the legend; it is empty when no file is open.
            if (mainApp.getFile() != null)
            {
                filename = mainApp.getFile().getName();
            }
            // Legende
            ansicht.prepare2DLegende( caveSheet, caveList, filename, ribbon );
            // Profil
            ansicht.prepareProfile( caveList, caveData, mainApp.getDataModel(), ansicht.getDisplayType(), ribbon, farben );
            caveFrame   = ansicht.getCaveFrame();
            caveGrid    = ansicht.getCaveGrid();
            caveProfile = ansicht.getCaveProfile();
            
            // ** Grundkonfiguration Grafikkontext 2D-Plan
            if ( canvas == null )
            {
                // The canvas is built once, and the overlays are added after it so previews and
                // editors stay above the painting.
                canvas = new Canvas(plan2DView.getWidth(), plan2DView.getHeight() );
                gc = canvas.getGraphicsContext2D();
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
            // Previews, polygons and editors in progress are discarded on reload.
            circle.setRadius(-1);
            polygon.getPoints().clear();
            polygon.toBack();
            textField.setVisible(false);
            textElement = null;
            textElementLast = null;
            bezeichnungField.setVisible(false);
            // Zeichnungsfarben
            if ( ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ )
            {
                // A black background gives light gray frames and white drawings with black as
                // erase colour. Other backgrounds give black drawings on white, with a black frame
                // for GRAU and dim gray otherwise.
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
            ansicht.calcLayout(caveList, caveProfile,                ansicht.getDisplayType(), ribbon, farben);
            
            // **  Cursor anfuegen
            linieCursor = cavedatatableController.getFirstSelectedLine();
            // The table's first selected line becomes the cursor only if it is in the displayed
            // data.
            if ( !caveData.contains( linieCursor ) )
                linieCursor = null;
            linieMess   = null;
            
            // ** neuen Animationsthread starten
            if ( !plan.isAnimation() )
            {
                // A thread is started only when no animation is running, so repeated loads never
                // start a second loop. A thread from an earlier start ends when it sees a later one.
                plan.Start();
                // Captured generation. The loop runs while the plan animates and no newer loop has
                // started.
                final int run = ++animationRun;
                
                new Thread( new Runnable()
                {
                    public void run()
                    {
                        while ( plan.isAnimation() && run == animationRun )
                        {
                            try
                            {
                                // Sleeps the frame time of the setup passed to this load; an
                                // interruption is printed and the loop continues.
                                Thread.sleep( setup.getFrameTime() );
                            }
                            catch (InterruptedException ex)
                            {
                                ex.printStackTrace();
                            }

                            if (plan.isAnimation() && run == animationRun)
                            {
                                // Painting runs on the FX thread. The survey lists passed to this
                                // load are captured; ribbon, setup and colours are re-read from
                                // the model each frame, and the frame, grid and profile lists come
                                // from the fields.
                                Platform.runLater( new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        // The view may have been hidden since the frame was
                                        // posted.
                                        if ( gc == null ) return;
                                        Ribbon ribbon = mainApp.getDataModel().getRibbon();
                                        Setup setup = mainApp.getDataModel().getSetup();
                                        Farben farben = mainApp.getDataModel().getFarben();

                                        if ( plan.modus == PlanModus.MOVE )
                                        {
                                            
                                        }
                                        
                                        status = true;
                                       
                                        // ** naechste Aktion im Animationsthread
                                        Matrix m = plan.NaechstesBild( ansicht.getPunktZoom(), ansicht.getZoom()*fitZoom );
                                        // The frame is skipped when NaechstesBild returns null or
                                        // the diameter is below 0.01 or not a number.
                                        if ( m == null || !( ansicht.getDiameter() >= 0.01 ) ) return;
                                        ansicht.setMatrix(m);
                                        
                                        // ** neue Liniendarstellung in Fenster berechnen
                                        ansicht.calcLinien( caveList, caveData, ansicht.getDisplayType(), ribbon, farben, setup );                                
                                        // Survey, gray data, areas, profiles, frame and grid are
                                        // recalculated with the new matrix before anything is
                                        // drawn.
                                        ansicht.calcLinien( caveList, grayData, ansicht.getDisplayType(), ribbon, farben, setup );                                
                                        ansicht.calcAreas(caveData, setup, ribbon);
                                        ansicht.calcProfile( caveList, caveProfile, ribbon, farben );
                                        ansicht.calcFrame( caveList, caveFrame, farben );
                                        ansicht.calcGrid( caveList, caveGrid, farben );
                                        
                                        // ** Hintergrundzeichnung loeschen
                                        ansicht.setScale( 1.0 ); // Linienbreite zurücksetzen
                                        
                                        // The background is painted first, covering the previous
                                        // frame.
                                        ansicht.drawBackground( gc, plan2DView.getWidth(), plan2DView.getHeight(), ribbon );
                                        
                                        // ** ggf. aktive Zeichnung anzeigen
                                        if ( zeichnung != null )
                                        {
                                            // ** ggf. Entwurf anzeigen
                                            if ( draftZeichnung != null
                                                    && ( !zeichnung.isFilter() || !ribbonController.isTabElemente() ) )
                                            {
                                                // The draft is hidden while the active drawing is
                                                // filtered in the elements tab.
                                                draftZeichnung.drawDraft( gc, plan2DView.getWidth(), plan2DView.getHeight(), calcDrawCenter(),
                                                                          ansicht.getZoom()*fitZoom/100.0, ansicht.getMaßstabDouble(),
                                                                          ribbon, draftImage, sketch );
                                            }
                                            // ** markierte Zeichnungen anzeigen
                                            if ( allDrawings != null )
                                            {
                                                // Drawn from last to first, so earlier entries end
                                                // up on top.
                                                for ( int i = allDrawings.size()-1; i >= 0; i-- )
                                                {
                                                    Zeichnung drawing = allDrawings.get( i );
                                                    if ( drawing.isSelected()
                                                            && mainApp.getDataModel().getRibbon().isLayoutZeichnung()
                                                            && ( !zeichnung.isFilter() || !ribbonController.isTabElemente() || drawing == zeichnung ) )
                                                    {
                                                        drawing.setModus( modus );
                                                        drawing.setEraseColor( backgroundColor );
                                                        if ( modus != DrawModus.VIEW && drawing != zeichnung )
                                                        {
                                                            // While editing, drawings other than the active one
                                                            // are drawn gray.
                                                            drawing.setDefaultColor( Color.GRAY ); // andere Zeichnungen grau zeichnen
                                                        }
                                                        else
                                                        {
                                                            drawing.setDefaultColor( drawColor );
                                                        }
                                                        drawing.setMainApp( mainApp );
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
                                            // Lines are drawn in z order, then the markers.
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
                                            // redraw requests one further frame after this one.
                                            plan.modus = PlanModus.MOVE;
                                            redraw = false;
                                        }
                                        
                                        // ** ggf. Elementebereich aktualisieren
                                        if ( zeichnung != null )
                                        {
                                            // The element panel shows the last selected element of
                                            // the active drawing.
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

	
	/**
	 * Generates a 2D graphic node for printing.
	 */
	public Node print2DLines(ObservableList<Sheet> caveSheet, ObservableList<Höhle> caveList, 
			ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben, double width, double height, double scale) {
		// Local canvas and context, so the live view's canvas is untouched. null is returned when
		// the view is hidden or there are no caves.
		Canvas canvas = null;
		GraphicsContext gc = null;
		Matrix m;
		
		this.caveData = caveData;
		if (plan2D.isVisible() && caveList.size() > 0) {
			
			// fit plan to panel
			double fitZoom = calcFitZoom(width, height);
			
			// make caveframe and caveprofile
			ansicht.setPrinting(true);
			// Print mode and a dim gray frame colour; load2DLines resets print mode on the next
			// load.
			farben.setRahmenfarbe(Color.DIMGRAY);
			ansicht.prepare2DLegende(caveSheet, caveList, mainApp.getFile() != null ? mainApp.getFile().getName() : "", ribbon);
			ansicht.prepareProfile(caveList, caveData, mainApp.getDataModel(), ansicht.getDisplayType(),ribbon, farben);
			// These fields are overwritten with the print versions; the next load rebuilds them.
			caveFrame = ansicht.getCaveFrame();
			caveGrid = ansicht.getCaveGrid();
			caveProfile = ansicht.getCaveProfile();			
			
			canvas = new Canvas(width, height);
			gc = canvas.getGraphicsContext2D();
			// Transform for the current centre and zoom, fitted to the given width and height.
			m = plan.MatrixPlan2D(ansicht.getPunktZoom(), ansicht.getZoom() * fitZoom);
			
			if ((m != null) && (ansicht.getDiameter() >= 0.01)) {
				ansicht.calcLayout(caveList, caveData, ansicht.getDisplayType(), ribbon, farben);
				ansicht.calcLayout(caveList, caveProfile, ansicht.getDisplayType(), ribbon, farben);
				ansicht.setMatrix(m);
				ansicht.calcLinien(caveList, caveData, ansicht.getDisplayType(), ribbon, farben, setup); // Vermessungslinien in die Zeichnung einberechnen
				ansicht.calcLinien(caveList, grayData, ansicht.getDisplayType(), ribbon, farben, setup);
				ansicht.calcAreas(caveData, setup, ribbon);
				
				ansicht.calcProfile(caveList, caveProfile, ribbon, farben);
				ansicht.calcFrame(caveList, caveFrame, farben);
				ansicht.calcGrid(caveList, caveGrid, farben);
				
				// Lines are printed at 0.71 times scale and the font at 8.52 times scale below.
				ansicht.setScale(0.71 * scale); 

				// zeichnen
				if (zeichnung != null) {
					if (draftZeichnung != null) draftZeichnung.drawDraft(gc, width, height, calcDrawCenter(), ansicht.getZoom() * fitZoom / 100, ansicht.getMaßstabDouble(), ribbon, draftImage, sketch);
					// Selected drawings are printed in black on white, from last to first.
					for (int i = allDrawings.size()-1; i >= 0; i--) {
						Zeichnung drawing = (Zeichnung) allDrawings.get(i);
						if (drawing.isSelected() && mainApp.getDataModel().getRibbon().isLayoutZeichnung()) {
							drawing.setModus(modus);
							drawing.setDefaultColor(Color.BLACK);
							drawing.setEraseColor(Color.WHITE);
							drawing.setMainApp(mainApp);
							drawing.drawElements(gc, width, height, calcDrawCenter(), ansicht.getZoom() * fitZoom / 100, ansicht.getMaßstabDouble(), setup, ribbon, mainApp.getDataModel().getSymbole());
						}
					}
				}
				
				gc.setFont(Font.font("SansSerif", 8.52*scale));
				gc.setLineCap(StrokeLineCap.SQUARE);
				ansicht.drawGrayLines(grayData, gc, width, height, ribbon);
				ansicht.drawAreas(gc, width, height);
				// Survey lines are drawn in list order here, not z-sorted as on screen.
				ansicht.drawLines(caveData, gc, width, height, ribbon);
				ansicht.drawMarkers(caveData, gc, width, height, ribbon);
				
				ansicht.drawLines(caveProfile, gc, width, height, ribbon);
				ansicht.drawMarkers(caveProfile, gc, width, height, ribbon);
				ansicht.drawFrame(caveFrame, gc, width, height, ribbon);
				ansicht.drawGrid(caveGrid, gc, width, height, ribbon);
			}
		}
		return canvas;
	}

	
	/**
	 * Generates a graphic node for the sheet section between pmin and pmax.
	 */
	public Node printTeilblatt(ObservableList<Sheet> caveSheet, ObservableList<Höhle> caveList, 
			ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben, double width, double height, double scale, Punkt pmin, Punkt pmax, boolean printing) {
		
		Canvas canvas = null;
		GraphicsContext gc = null;
		Matrix m;
		double zoom;
		
		this.caveData = caveData;

		if (plan2D.isVisible() && caveList.size() > 0) {
			
			// make caveframe and caveprofile
			ansicht.setPrinting(true);
			farben.setRahmenfarbe(Color.DIMGRAY);
			ansicht.prepareTeilblattLegende(caveSheet, caveList, mainApp.getFile() != null ? mainApp.getFile().getName() : "", ribbon, pmin, pmax);
			ansicht.prepareProfile(caveList, caveData, mainApp.getDataModel(), ansicht.getDisplayType(),ribbon, farben);
			caveFrame = ansicht.getCaveFrame();
			caveGrid = ansicht.getCaveGrid();
			caveProfile = ansicht.getCaveProfile();			
			
			canvas = new Canvas(width, height);
			gc = canvas.getGraphicsContext2D();
			// margins are given in cm and converted to points
			if (printing) {
				// Zoom fits pmin..pmax into the sheet. When printing, the margins in cm are
				// converted to points (scale / 2.54 * 72) and subtracted first; width 595, margin
				// 2 cm and scale 1 leave 595 - 56.7 = 538.3 points for the extent.
				zoom = Math.min((width - ansicht.getMarginX()*scale/2.54*72)/(pmax.x - pmin.x), (height-ansicht.getMarginY()*scale/2.54*72)/(pmax.y - pmin.y));
			} else {
				zoom = Math.min(width/(pmax.x - pmin.x), height/(pmax.y - pmin.y));				
			}
			// Transform for the sub-sheet rectangle at that zoom.
			m = plan.MatrixTeilblatt(pmin, pmax, zoom);
			
			if ((m != null) && (ansicht.getDiameter() >= 0.01)) {
				ansicht.calcLayout(caveList, caveData, ansicht.getDisplayType(), ribbon, farben);
				ansicht.calcLayout(caveList, caveProfile, ansicht.getDisplayType(), ribbon, farben);
				ansicht.setMatrix(m);
				ansicht.calcLinien(caveList, caveData, ansicht.getDisplayType(), ribbon, farben, setup); // Vermessungslinien in die Zeichnung einberechnen
				ansicht.calcLinien(caveList, grayData, ansicht.getDisplayType(), ribbon, farben, setup);
				ansicht.calcAreas(caveData, setup, ribbon);
				
				ansicht.calcProfile(caveList, caveProfile, ribbon, farben);
				ansicht.calcFrame(caveList, caveFrame, farben);
				ansicht.calcGrid(caveList, caveGrid, farben);
				
				ansicht.setScale(0.71 * scale); 

				// zeichnen
				if (zeichnung != null) {
					// Drawings are centred on the middle of the sub-sheet, at the sub-sheet zoom.
					if (draftZeichnung != null) draftZeichnung.drawDraft(gc, width, height, new Point2D((pmin.x + pmax.x) / 2, (pmin.y + pmax.y) / 2), zoom, ansicht.getMaßstabDouble(), ribbon, draftImage, sketch);
					for (int i = allDrawings.size()-1; i >= 0; i--) {
						Zeichnung drawing = (Zeichnung) allDrawings.get(i);
						if (drawing.isSelected() && mainApp.getDataModel().getRibbon().isLayoutZeichnung()) {
							drawing.setModus(modus);
							drawing.setDefaultColor(Color.BLACK);
							drawing.setEraseColor(Color.WHITE);
							drawing.setMainApp(mainApp);
							drawing.drawElements(gc, width, height, new Point2D((pmin.x + pmax.x) / 2, (pmin.y + pmax.y) / 2), zoom, ansicht.getMaßstabDouble(), setup, ribbon, mainApp.getDataModel().getSymbole());
						}
					}
				}
				
				gc.setFont(Font.font("SansSerif", 8.52*scale));
				gc.setLineCap(StrokeLineCap.SQUARE);
				ansicht.drawGrayLines(grayData, gc, width, height, ribbon);
				ansicht.drawAreas(gc, width, height);
				ansicht.drawLines(caveData, gc, width, height, ribbon);
				ansicht.drawMarkers(caveData, gc, width, height, ribbon);
				
				ansicht.drawLines(caveProfile, gc, width, height, ribbon);
				ansicht.drawMarkers(caveProfile, gc, width, height, ribbon);
				ansicht.drawFrame(caveFrame, gc, width, height, ribbon);
				// Printing adds the clipping marks for the margins.
				if (printing) ansicht.drawClipping(gc, width, height, ansicht.getMarginX()*scale/2.54*72, ansicht.getMarginY()*scale/2.54*72);
				ansicht.drawGrid(caveGrid, gc, width, height, ribbon);
			}
		}
		return canvas;
	}

	
	/**
	 * Exportiert Plan als SVG
	 */
	public boolean exportPlan(File file, ObservableList<Sheet> caveSheet, ObservableList<Höhle> caveList, 
			ObservableList<Linie> caveData, Setup setup, Ribbon ribbon, Farben farben, Point2D pmin, Point2D pmax) {
		
		// Nothing is written when the view is hidden or no cave exists.
		if (!plan2D.isVisible() || caveList.size() == 0) return false;
		
		PrintWriter pWriter = null;
		String command;
		
		// Center of export
		Point2D center = new Point2D(0,0);
		// Coordinates are written relative to the first cave's position in the current display.
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.GRUNDRISS) {
			center = new Point2D(caveList.get(0).getX(), caveList.get(0).getY());
		} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
			center = new Point2D(caveList.get(0).getLx(), caveList.get(0).getZ());
		} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
			center = new Point2D(caveList.get(0).getP(), caveList.get(0).getZ());
		}
		
		// A margin of 1 % of the width on each side; a 200 m extent becomes 204 m wide.
		double rand = (pmax.getX() - pmin.getX()) * 0.01;
		double width = pmax.getX() - pmin.getX() + 2 * rand;
		double height = - pmin.getY() + pmax.getY() + 2 * rand;
		
		// A flat extent is refused.
		if ( width == 0d || height == 0d ) return false;
		
		try {
			pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			
			pWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// Document size in cm is metres / Maßstab * 100, so 204 m with Maßstab 500 gives 40.8
			// cm. The viewBox starts at the left edge minus the margin, relative to the centre,
			// with y flipped so the top of the extent comes first.
			command = String.format("<svg width=\"%.2fcm\" height=\"%.2fcm\" viewBox=\"%.2f %.2f %.2f %.2f\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" >", (width / ansicht.getMaßstabDouble() * 100), (height / ansicht.getMaßstabDouble() * 100), - center.getX() + pmin.getX() - rand, (center.getY() - pmax.getY()) - rand, width, height);
			// String.format uses the default locale. Decimal commas are turned into points; the
			// template itself contains no commas.
			pWriter.println(command.replace(",", "."));
			pWriter.println("<!-- " + mainApp.getDataModel().getCopyright_c() + " -->");
			pWriter.println("	<title>BrataTor</title>");

			// Each selected drawing becomes a group named by its label, exported from last to
			// first in black on white.
			if (allDrawings != null) {
				for (int i = allDrawings.size()-1; i >= 0; i--) {
					Zeichnung drawing = (Zeichnung) allDrawings.get(i);
					if (!drawing.isSelected()) continue;
					
					pWriter.println("<g id=\"" + drawing.utf8(drawing.getBezeichnung()) + "\">");
					drawing.setDefaultColor(Color.BLACK);
					drawing.setEraseColor(Color.WHITE);
					drawing.exportElements(pWriter, center, 100, ansicht.getMaßstabDouble(), setup, ribbon, mainApp.getDataModel().getSymbole());
					pWriter.println("</g>");
				}
			}
			
			pWriter.println("</svg>");
			pWriter.flush();
				
			return true;
			
		} catch (Exception ex) {
			  // Any failure shows an error and returns false; the writer is closed in either case.
			  AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			  alert.setTitle("Export SVG");
			  alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
			  alert.create();
			  alert.showAndWait();
			} finally {
			  if ( pWriter != null ) pWriter.close();
			}
		return false;
	}

	
	public ObservableList<Zeichnung> getAllDrawings(ObservableList<Höhle> selectedcaves) {
		
		// For each selected cave, takes its drawings for the current display type and sets their
		// cave and position offset. Selected drawings are returned, and a cave with no selected
		// drawing gets its first drawing selected.
		ObservableList<Zeichnung> allDrawings = FXCollections.observableArrayList();
		
		for (Höhle höhle : selectedcaves) {
			ObservableList<Zeichnung> drawings = null;	
			
			if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.GRUNDRISS) {
				drawings = höhle.getDrawing_plan();
			} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
				drawings = höhle.getDrawing_section();
			} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
				drawings = höhle.getDrawing_profile();
			}
			
			if (drawings != null) {
				boolean selected = false;
				for (Zeichnung zeichnung : drawings) {
					zeichnung.setHöhle(höhle);
					zeichnung.setxZeichnung(0);
					zeichnung.setyZeichnung(0);
					// Plan with geographic north: drawings are shifted by the cave position.
					if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.GRUNDRISS && mainApp.getDataModel().getRibbon().getNordAusrichtung() == NordAusrichtung.GEOGRAPHISCH) {
						zeichnung.setxZeichnung(höhle.getX());
						zeichnung.setyZeichnung(höhle.getY());
					}
					// Section or profile with the entrance height reference: the y offset is the
					// cave's z.
					if ((mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) && mainApp.getDataModel().getRibbon().getHöhenBezug() == HöhenBezug.EINGANG) {
						zeichnung.setyZeichnung(höhle.getZ());
					}
					// Section: the x offset is getLg minus getL; profile: getPg minus getP.
					if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
						zeichnung.setxZeichnung(höhle.getLg()-höhle.getL());
					}
					if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
						zeichnung.setxZeichnung(höhle.getPg()-höhle.getP());
					}
					if (zeichnung.isSelected()) {
						allDrawings.add(zeichnung);
						selected = true;
					}
				}
				// set first zeichnung in liste as selected, wenn noch keine zeichnung selektiert dieser höhle
				if (!selected && drawings.size() >= 1) {
					drawings.get(0).setSelected(true);
					allDrawings.add(drawings.get(0));
				}
			}
		}	
		return allDrawings;
	}

	
	/**
	 * Fits the graphic to the size of the view.
	 */
	public void grafikÜbersicht() {
		// view on the total graphics
		Punkt pmin = new Punkt();
		// Zoom 100 with a recomputed fitZoom shows the whole overview at 90 % of the view, centred
		// on its middle.
		Punkt pmax = new Punkt();
		ansicht.calcÜbersicht(pmin, pmax);
		fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight()); 
		ansicht.setZoom(100.0);
		ansicht.getPunktZoom().Set(new Punkt((pmin.x + pmax.x)/2, (pmin.y + pmax.y)/2));
		plan.modus = PlanModus.MOVE;
	}

	/**
	 * Zooms so that the drawings' extent fills the view. fitZoom fits the overview extent, so zoom
	 * = 100 * overview / drawing extent along the limiting axis. An overview 100 m wide with
	 * drawings 50 m wide, both width-limited, gives 200.
	 */
	public void drawÜbersicht() {
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		Punkt minDraw = new Punkt();
		Punkt maxDraw = new Punkt();
		ansicht.calcÜbersicht(pmin, pmax);
		calcDrawings();
		minDraw = ansicht.getMinDraw();
		maxDraw = ansicht.getMaxDraw();

		double zoom;
		// Any flat extent falls back to zoom 100, centred on the overview.
		if (maxDraw.x == minDraw.x || maxDraw.y == minDraw.y || pmax.x == pmin.x || pmax.y == pmin.y) {
			zoom = 100;
			minDraw = pmin;
			maxDraw = pmax;
		} else if ((pmax.y - pmin.y) / (pmax.x - pmin.x) > plan2DView.getHeight() / plan2DView.getWidth()) {
			if ((maxDraw.y - minDraw.y) / (maxDraw.x - minDraw.x) > plan2DView.getHeight() / plan2DView.getWidth())
				zoom = 100 * (pmax.y - pmin.y) / (maxDraw.y - minDraw.y);
			else
				zoom = 100 * (pmax.y - pmin.y) / plan2DView.getHeight() * plan2DView.getWidth() / (maxDraw.x - minDraw.x);
		} else if ((maxDraw.y - minDraw.y) / (maxDraw.x - minDraw.x) > plan2DView.getHeight() / plan2DView.getWidth())
			zoom = 100 * (pmax.x - pmin.x) / plan2DView.getWidth() * plan2DView.getHeight() / (maxDraw.y - minDraw.y);
		else
			zoom = 100 * (pmax.x - pmin.x) / (maxDraw.x - minDraw.x);

		fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());

		ansicht.setZoom(zoom);
		ansicht.getPunktZoom().Set(new Punkt(0.5 * (minDraw.x + maxDraw.x), 0.5 * (minDraw.y + maxDraw.y)));

		plan.modus = PlanModus.MOVE;
	}

	/**
	 * Same fit as drawÜbersicht, with the sub-sheet extent from ansicht as the target.
	 */
	public void planÜbersicht() {
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		Punkt minDraw = new Punkt(ansicht.getTeilblattMinX(), ansicht.getTeilblattMinY());
		Punkt maxDraw = new Punkt(ansicht.getTeilblattMaxX(), ansicht.getTeilblattMaxY());

		ansicht.calcÜbersicht(pmin, pmax);
		calcDrawings();

		double zoom;
		if (maxDraw.x == minDraw.x || maxDraw.y == minDraw.y || pmax.x == pmin.x || pmax.y == pmin.y) {
			zoom = 100;
			minDraw = pmin;
			maxDraw = pmax;
		} else if ((pmax.y - pmin.y) / (pmax.x - pmin.x) > plan2DView.getHeight() / plan2DView.getWidth()) {
			if ((maxDraw.y - minDraw.y) / (maxDraw.x - minDraw.x) > plan2DView.getHeight() / plan2DView.getWidth())
				zoom = 100 * (pmax.y - pmin.y) / (maxDraw.y - minDraw.y);
			else
				zoom = 100 * (pmax.y - pmin.y) / plan2DView.getHeight() * plan2DView.getWidth() / (maxDraw.x - minDraw.x);
		} else if ((maxDraw.y - minDraw.y) / (maxDraw.x - minDraw.x) > plan2DView.getHeight() / plan2DView.getWidth())
			zoom = 100 * (pmax.x - pmin.x) / plan2DView.getWidth() * plan2DView.getHeight() / (maxDraw.y - minDraw.y);
		else
			zoom = 100 * (pmax.x - pmin.x) / (maxDraw.x - minDraw.x);

		fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());

		ansicht.setZoom(zoom);
		ansicht.getPunktZoom().Set(new Punkt(0.5 * (minDraw.x + maxDraw.x), 0.5 * (minDraw.y + maxDraw.y)));

		plan.modus = PlanModus.MOVE;
	}

	/**
	 * Scale so the overview fills 90 % of the limiting view side. An overview of 200 x 100 m in an
	 * 800 x 600 view is width-limited (0.5 < 0.75) and gives 0.9 * 800 / 200 = 3.6 px/m. 100 x 200
	 * m is height-limited and gives 0.9 * 600 / 200 = 2.7. Zero width gives 1.
	 */
	public double calcFitZoom(double width, double height) {
		if (ansicht == null)
			return 1;

		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		ansicht.calcÜbersicht(pmin, pmax);

		if (pmax.x != pmin.x && pmax.y != pmin.y && (pmax.y - pmin.y) / (pmax.x - pmin.x) > height / width)
			return 0.9 * height / (pmax.y - pmin.y);
		if (pmax.x != pmin.x)
			return 0.9 * width / (pmax.x - pmin.x);
		return 1;
	}

	public DrawTypes getType() {
		return type;
	}

	/**
	 * A new tool abandons a polygon in progress and the open text editor.
	 */
	public void setType(DrawTypes type) {
		this.type = type;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * Ignored while the view is hidden or without a drawing. Otherwise it sets the mode on both
	 * controller and drawing, clears overlays, editor and selection, and repaints.
	 */
	public void switchModus(DrawModus modus) {
		if (!plan2D.isVisible())
			return;
		
		if (zeichnung == null) {
			return;
		}

		this.modus = modus;
		zeichnung.setModus(modus);

		plan2D.requestFocus();
		if (zeichnung == null || modus != DrawModus.DRAW)
			circle.setRadius(-1);

		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;

		zeichnung.deselectAll();
		draw();
	}

	public void setModus(DrawModus modus) {
		// Unlike switchModus, it keeps overlays and selection; MOVE arms the one-time
		// changeSelected call.
		this.modus = modus;
		if(modus == DrawModus.MOVE) {
			change = true;
		}
	}

	public DrawModus getModus() {
		return modus;
	}

	/**
	 * Stores the size, discards overlays and editor, then calls the ribbon's draw-element handler.
	 */
	public void setRockScale(double rockScale) {
		this.rockScale = rockScale;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;
		ribbonController.handleDrawElement();
	}

	public void setFrameWidth(double frameWidth) {
		lineWidth = frameWidth;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;

		// With a selection, the width changes the selected elements instead of going to the
		// ribbon.
		if (zeichnung != null && zeichnung.isElementSelected()) {
			zeichnung.changeWidthSelected(frameWidth);
			draw();
			return;
		}

		ribbonController.handleDrawElement();
	}

	public void setTextScale(double textScale) {
		this.textScale = textScale;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;

		// With a selection, the text size changes the selected elements instead of going to the
		// ribbon.
		if (zeichnung != null && zeichnung.isElementSelected()) {
			zeichnung.changeScaleSelected(textScale);
			draw();
			return;
		}

		ribbonController.handleDrawElement();
	}

	/**
	 * Lays out the title block inside the frame and fills its texts from the first selected cave;
	 * the arrays need 13 entries.
	 */
	void calcPlankopf(double x0, double y0, double width, double height, double[] x, double[] y, String[] text, double[] size) {
		Höhle höhle = (Höhle) cavelistController.getSelectedCaves().get(0);

		// Planformat: 1 Zoll = 2,54 cm
		double pt = Math.max(6, Math.min(144, height / 5 * ansicht.getMaßstabDouble() / 72 * 2.54)); // Punkt
		// Title size is a fifth of the frame height at paper scale in points, clamped to 6..144
		// and rounded to steps of 1.5, 3, 6, 12 or 24. Example: height 2 m with Maßstab 500 gives
		// 0.4 * 500 / 72 * 2.54 = 7.06, rounded to 1.5 * 5 = 7.5 pt.
		if (pt < 9)
			pt = 1.5 * Math.round(pt / 1.5);
		else if (pt < 18)
			pt = 3 * Math.round(pt / 3.);
		else if (pt < 36)
			pt = 6 * Math.round(pt / 6.);
		else if (pt < 72)
			pt = 12 * Math.round(pt / 12.);
		else
			pt = 24 * Math.round(pt / 24.);

		// Wider than four heights: the title, then three rows of four columns, with body text at
		// half the title size and at least 6.
		if (width > 4 * height) {
			// 3 Zeilen, 4 Textspalten

			size[0] = pt;
			pt = Math.max(6, pt / 2);
			for (int i = 1; i <= 12; i++)
				size[i] = pt;

			x[0] = x0 + width / 12 * 6;
			y[0] = y0 - height / 12 * 2.75;

			x[1] = x0 + width / 12 * 0.5;
			x[2] = x0 + width / 12 * 3.5;
			x[3] = x0 + width / 12 * 6.5;
			x[4] = x0 + width / 12 * 9.5;
			x[5] = x0 + width / 12 * 0.5;
			x[6] = x0 + width / 12 * 3.5;
			x[7] = x0 + width / 12 * 6.5;
			x[8] = x0 + width / 12 * 9.5;
			x[9] = x0 + width / 12 * 0.5;
			x[10] = x0 + width / 12 * 3.5;
			x[11] = x0 + width / 12 * 6.5;
			x[12] = x0 + width / 12 * 9.5;

			y[1] = y0 - height / 12 * 6;
			y[2] = y0 - height / 12 * 6;
			y[3] = y0 - height / 12 * 6;
			y[4] = y0 - height / 12 * 6;
			y[5] = y0 - height / 12 * 8;
			y[6] = y0 - height / 12 * 8;
			y[7] = y0 - height / 12 * 8;
			y[8] = y0 - height / 12 * 8;
			y[9] = y0 - height / 12 * 10;
			y[10] = y0 - height / 12 * 10;
			y[11] = y0 - height / 12 * 10;
			y[12] = y0 - height / 12 * 10;
		}
		// 6 Zeilen, 2 Textspalten
		else if (width > 1.5 * height) {
			// Wider than 1.5 heights: six rows of two columns, with the title and the body each
			// halved once more.
			pt = Math.max(6, pt / 2);
			size[0] = pt;
			pt = Math.max(6, pt / 2);
			for (int i = 1; i <= 12; i++)
				size[i] = pt;

			x[0] = x0 + width / 12 * 6;
			y[0] = y0 - height / 12 * 1.75;

			x[1] = x0 + width / 12 * 0.5;
			x[2] = x0 + width / 12 * 6.5;
			x[3] = x0 + width / 12 * 0.5;
			x[4] = x0 + width / 12 * 6.5;
			x[5] = x0 + width / 12 * 0.5;
			x[6] = x0 + width / 12 * 6.5;
			x[7] = x0 + width / 12 * 0.5;
			x[8] = x0 + width / 12 * 6.5;
			x[9] = x0 + width / 12 * 0.5;
			x[10] = x0 + width / 12 * 6.5;
			x[11] = x0 + width / 12 * 0.5;
			x[12] = x0 + width / 12 * 6.5;

			y[1] = y0 - height / 12 * 3.5;
			y[2] = y0 - height / 12 * 3.5;
			y[3] = y0 - height / 12 * 5;
			y[4] = y0 - height / 12 * 5;
			y[5] = y0 - height / 12 * 6.5;
			y[6] = y0 - height / 12 * 6.5;
			y[7] = y0 - height / 12 * 8;
			y[8] = y0 - height / 12 * 8;
			y[9] = y0 - height / 12 * 9.5;
			y[10] = y0 - height / 12 * 9.5;
			y[11] = y0 - height / 12 * 11;
			y[12] = y0 - height / 12 * 11;
		}
		// 12 Zeilen, 1 Textspalte
		else {
			// Otherwise twelve rows in one column; a portrait frame quarters the title size.
			if (width < height)
				pt = Math.max(6, pt / 4);
			else
				pt = Math.max(6, pt / 2);
			size[0] = pt;
			pt = Math.max(6, pt / 2);
			for (int i = 1; i <= 12; i++)
				size[i] = pt;

			x[0] = x0 + width / 12 * 6;
			y[0] = y0 - height / 12 * 1.5;

			x[1] = x0 + width / 12 * 1.5;
			x[2] = x0 + width / 12 * 1.5;
			x[3] = x0 + width / 12 * 1.5;
			x[4] = x0 + width / 12 * 1.5;
			x[5] = x0 + width / 12 * 1.5;
			x[6] = x0 + width / 12 * 1.5;
			x[7] = x0 + width / 12 * 1.5;
			x[8] = x0 + width / 12 * 1.5;
			x[9] = x0 + width / 12 * 1.5;
			x[10] = x0 + width / 12 * 1.5;
			x[11] = x0 + width / 12 * 1.5;
			x[12] = x0 + width / 12 * 1.5;

			y[1] = y0 - height / 12 * 3;
			y[2] = y0 - height / 12 * 3.75;
			y[3] = y0 - height / 12 * 4.5;
			y[4] = y0 - height / 12 * 5.25;
			y[5] = y0 - height / 12 * 6;
			y[6] = y0 - height / 12 * 6.75;
			y[7] = y0 - height / 12 * 7.5;
			y[8] = y0 - height / 12 * 8.25;
			y[9] = y0 - height / 12 * 9;
			y[10] = y0 - height / 12 * 9.75;
			y[11] = y0 - height / 12 * 10.5;
			y[12] = y0 - height / 12 * 11.25;
		}

		text[0] = höhle.getName();
		// File name without .xml, empty when no file is open.
		text[1] = String.format("%s: %s", Messages.getString("Höhle.Gebiet"), mainApp.getFile() != null ? mainApp.getFile().getName().replace(".xml", "") : "");
		text[2] = String.format("%s: %s", Messages.getString("Höhle.Höhle"), höhle.getHöhle());
		text[3] = String.format("%s: ", Messages.getString("Höhle.Vermessung"));
		// Surveyor name of the first filtered line, if there is one.
		if (mainApp.getDataModel().getFilteredCaveData().size() > 0) {
			for (Vermesser v : mainApp.getDataModel().getVermesser())
				if (v.getVermesser() == ((Linie) mainApp.getDataModel().getFilteredCaveData().get(0)).getVermesser()) {
					text[3] += v.getName();
					break;
				}
		}
		// Drawer name from the licenseUser preference.
		text[4] = String.format("%s: %s", Messages.getString("Höhle.Zeichnung"), prefs.get("licenseUser", ""));
		text[5] = String.format("%s: %.5f°/%.5f°", Messages.getString("Höhle.WGS"), höhle.getLat(), höhle.getLon());
		text[6] = String.format("%s: %d %s %.0f %.0f", Messages.getString("Höhle.UTM"), höhle.getZoneLon(), höhle.getZoneLat(), höhle.getUtmX(), höhle.getUtmY());
		text[7] = String.format("%s", Messages.getString("Höhle.Genauigkeit"));
		// Date line with the current month and year.
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("MMMM yyyy");
		LocalDate localDate = LocalDate.now();
		text[8] = String.format("%s: ", Messages.getString("Höhle.Stand")) + dtf.format(localDate);
		text[9] = String.format("%s: %.0f m", Messages.getString("Höhle.Höhe"), höhle.getAlt());
		text[10] = String.format("%s: %.2f m", Messages.getString("Höhle.Gesamtlänge"), höhle.getGesamtlänge());
		// Depth is the negated z range; max and min are appended when max z is not 0.
		text[11] = String.format("%s: %.2f m", Messages.getString("Höhle.Gesamttiefe"), -(höhle.getMaxz() - höhle.getMinz()));
		if (höhle.getMaxz() != 0)
			text[11] += String.format(" (+%.2f m, %.2f m)", höhle.getMaxz(), höhle.getMinz());
		text[12] = String.format("%s: %.2f m", Messages.getString("Höhle.Ausdehnung"), höhle.getHülle().getExtension());
	}

	/**
	 * The drawings use punktZoom as their centre, matching the survey transform.
	 */
	public Point2D calcDrawCenter() {
		return new Point2D(ansicht.getPunktZoom().x, ansicht.getPunktZoom().y);
	}

	/**
	 * Only flags a frame; painting happens on the next loop tick, so several calls within one
	 * event lead to one frame.
	 */
	public void draw() {
		plan.modus = PlanModus.MOVE;
	}

	/**
	 * Flags a frame plus one more after it.
	 */
	public void redraw() {
		redraw = true;
		plan.modus = PlanModus.MOVE;
	}

	public void cutDraw() {
		// Copies, then removes the selection; Esc-undo is disarmed and a polygon in progress is
		// dropped.
		undoEsc = false;

		polygon.getPoints().clear();
		polygon.toBack();

		zeichnung.copySelected();
		zeichnung.removeSelected();

		draw();
	}

	public void copyDraw() {
		undoEsc = false;

		polygon.getPoints().clear();
		polygon.toBack();

		zeichnung.copySelected();
	}

	/**
	 * Pastes after clearing the selection and orders the pasted elements by front through
	 * orderSelectedNoUndo.
	 */
	public void pasteDraw() {
		undoEsc = false;

		polygon.getPoints().clear();
		polygon.toBack();

		zeichnung.deselectAll();
		zeichnung.pasteSelected();
		zeichnung.orderSelectedNoUndo(front);

		draw();
	}

    /**
     * Same as pasteDraw, but placed at startKoor.
     */
    public void pasteDrawCursor() {
    	undoEsc = false;
		polygon.getPoints().clear();
		polygon.toBack();
    	
		// change selected objects
		zeichnung.deselectAll();
		zeichnung.pasteSelectedCursor(startKoor);
		zeichnung.orderSelectedNoUndo(front);
		draw();
    }

	
	/**
	 * Mirrors the selection about startKoor.
	 */
	public void mirrorDraw() {
    	undoEsc = false;
		polygon.getPoints().clear();
		polygon.toBack();
    	
		// change selected objects
		zeichnung.mirrorSelectedCursor(startKoor);
		draw();
	}

	
	/**
	 * Acts only with a visible view, a drawing and a drawing mode. A polygon in progress is
	 * dropped instead of undoing; otherwise the editor is closed and the last change is undone.
	 */
	public void undoDraw() {
		undoEsc = false;
		if (plan2D.isVisible()) {
			if (zeichnung != null && modus != DrawModus.VIEW) {
				
				if (polygon.getPoints().size() > 0) {
					polygon.getPoints().clear();
					polygon.toBack();
					return;
				}
				
				textField.setVisible(false);
				textElement = null;
				textElementLast = null;
				
				zeichnung.undoLast();
				
				draw();
			}
		}
	}

	/**
	 * Clears overlays and the editor, then redoes.
	 */
	public void redoDraw() {
		undoEsc = false;
		if (plan2D.isVisible()) {
			if (zeichnung != null && modus != DrawModus.VIEW) {
				polygon.getPoints().clear();
				polygon.toBack();
				textField.setVisible(false);
				textElement = null;
				textElementLast = null;
				
				zeichnung.redoLast();
				
				draw();
			}
		}
	}

	
	/**
	 * Resets the draft state and collects the selected drawings of the selected caves. The first
	 * selected one becomes both the active and the draft drawing; without one, the ribbon gets
	 * null. Curves are then computed, b is taken from the active drawing, and the draft file is
	 * loaded by its extension.
	 */
	public void loadDrawing(ObservableList<Höhle> caveList) {
		zeichnung = null;
		draftZeichnung = null;
		
		draftImage = null;
		sketch.clear();

		drawings = drawingController.getDrawings();
		sortedDrawings = drawingController.getSortedDrawings();
		allDrawings = getAllDrawings(caveList);
		
		if (allDrawings.size() == 0) {
			ribbonController.loadZeichnung(null);
			return;
		}

		// find main zeichnung
		for (Zeichnung drawing : allDrawings) {
			// Clipboards of all drawings are reset; only the active one gets the shared clipboard
			// below.
			drawing.setClipboardElements(null);
			if (drawing.isSelected() && zeichnung == null) {
				zeichnung = drawing;
				draftZeichnung = drawing;
			}
		}

		// now if main zeichnung can be selected
		if (zeichnung == null) {
			ribbonController.loadZeichnung(null);
			return;
		}

		// create B lines
		for (Zeichnung drawing : allDrawings)
			drawing.calcBezier();

		b = zeichnung.getB();
		
		zeichnung.setModus(modus);
		zeichnung.setClipboardElements(mainApp.getDataModel().getClipboardElements());
		ribbonController.loadZeichnung(zeichnung);

		// load draft file
		if (!draftZeichnung.getDraftFile().isEmpty()) {
			// A draft path that does not exist is looked up by name in the directory of the open
			// data file.
			File draft = new File(draftZeichnung.getDraftFile());
			if (draft != null) {
				if (!draft.exists() && mainApp.getFile() != null) 
					draft = new File(mainApp.getFile().getParent(), draft.getName());
				if (draft != null && draft.exists()) {
					// JPG/PNG set draftImage; DXF, SVG, CSV and TXT fill sketch; other extensions
					// load nothing.
					if (draft.getPath().toLowerCase().endsWith(".jpg") ||
							draft.getPath().toLowerCase().endsWith(".png"))
						loadBitmap(draft);
					else if (draft.getPath().toLowerCase().endsWith(".dxf"))
						loadDXF(draft);
					else if (draft.getPath().toLowerCase().endsWith(".svg"))
						loadSVG(draft);
					else if (draft.getPath().toLowerCase().endsWith(".csv") ||
							draft.getPath().toLowerCase().endsWith(".txt"))
						loadCSV(draft);
				}
			}
		}
	}

	/**
	 * Stores the combined extent of the selected drawings in ansicht, or zeros when none is
	 * selected. Does nothing before drawings are loaded.
	 */
	public void calcDrawings() {
		if (allDrawings == null)
			return;

		Punkt minDraw = new Punkt(Double.MAX_VALUE, Double.MAX_VALUE);
		Punkt maxDraw = new Punkt( -Double.MAX_VALUE, -Double.MAX_VALUE);
		for (Zeichnung drawing : allDrawings) {
			if (drawing.isSelected()) {
				drawing.calcZeichnung(mainApp.getDataModel().getSetup(), ansicht.getMaßstabDouble());
				minDraw.x = Math.min(drawing.getMinx(), minDraw.x);
				minDraw.y = Math.min(drawing.getMiny(), minDraw.y);
				maxDraw.x = Math.max(drawing.getMaxx(), maxDraw.x);
				maxDraw.y = Math.max(drawing.getMaxy(), maxDraw.y);
			}
		}
		if (minDraw.x == Double.MAX_VALUE) {
			minDraw.x = 0.0;
			minDraw.y = 0.0;
			maxDraw.x = 0.0;
			maxDraw.y = 0.0;
		}
		ansicht.setDrawMinMax(minDraw, maxDraw);
	}

	/**
	 * With drawings shown, the overview is the extent of the selected drawings (zeros if none is
	 * selected); otherwise the model's ansicht computes it.
	 */
	public void calcÜbersicht(Punkt pmin, Punkt pmax) {
		if (mainApp.getDataModel().getRibbon().isLayoutZeichnung() && zeichnung != null &&
				allDrawings != null) {
			pmin.x = Double.MAX_VALUE;
			pmin.y = Double.MAX_VALUE;
			pmax.x = -Double.MAX_VALUE;
			pmax.y = -Double.MAX_VALUE;
			for (Zeichnung drawing : allDrawings) {
				if (drawing.isSelected()) {
					drawing.calcZeichnung(mainApp.getDataModel().getSetup(), ansicht.getMaßstabDouble());
					pmin.x = Math.min(drawing.getMinx(), pmin.x);
					pmin.y = Math.min(drawing.getMiny(), pmin.y);
					pmax.x = Math.max(drawing.getMaxx(), pmax.x);
					pmax.y = Math.max(drawing.getMaxy(), pmax.y);
				}
			}
	    	if (pmin.x == Double.MAX_VALUE) {
				pmin.x = 0.0;
				pmin.y = 0.0;
				pmax.x = 0.0;
				pmax.y = 0.0;
			}
			return;
		}
		mainApp.getDataModel().getAnsicht().calcÜbersicht(pmin, pmax);
	}

	/**
	 * Sub-sheets are laid out over the current overview extent.
	 */
	public void calcTeilblätter() {
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();

		calcÜbersicht(pmin, pmax);
		mainApp.getDataModel().getAnsicht().calcTeilblätter(pmin, pmax);
	}

	/**
	 * Creates a drawing for the current display and scale; returns null before drawings are
	 * loaded.
	 */
	public Zeichnung newDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i = 0;
		
		if (drawings == null)
			return null;
		
		Zeichnung newDrawing = new Zeichnung();

		if (selectedDrawings.size() > 0 && drawings.size() > 0) {
			Zeichnung selectedDrawing = selectedDrawings.get(0);
			// Selected drawing is the last one: append with id = size, as the case without a
			// selection at the end does.
			if (selectedDrawing == drawings.get(drawings.size() - 1)) {
				newDrawing.setDrawing_id(drawings.size());
				newDrawing.setDisplayType(ansicht.getDisplayType());
				newDrawing.setMaßstab(ansicht.getMaßstab());
				newDrawing.setRegel(Regel.KEINE);
				newDrawing.setAuswahl("");
				drawings.add(newDrawing);
				
				return newDrawing;
			}

			// not last drawing
			ObservableList<Zeichnung> drawingsToUpdate = 
					FXCollections.observableArrayList(sortedDrawings);
			
		    // Otherwise the drawings are removed and re-added in sorted order with consecutive
		    // ids, the new one inserted before the selected one. Sorted A0, B1, C2 with B selected
		    // gives A0, new 1, B2, C3.
		    drawings.removeAll(drawingsToUpdate);
		    
		    for (Zeichnung drawing : drawingsToUpdate) {
		    	if (selectedDrawing == drawing) {
		    		newDrawing.setDrawing_id(i);
		    		newDrawing.setDisplayType(ansicht.getDisplayType());
		    		newDrawing.setMaßstab(ansicht.getMaßstab());
		    		newDrawing.setRegel(Regel.KEINE);
		    		newDrawing.setAuswahl("");
		    		drawings.add(newDrawing);
		    		i++;
		    	}
		    	drawing.setDrawing_id(i);
		    	drawings.addAll(drawing);
		    	i++;
		    }
			return newDrawing;
		}

		newDrawing.setDrawing_id(drawings.size());
		newDrawing.setDisplayType(ansicht.getDisplayType());
		newDrawing.setMaßstab(ansicht.getMaßstab());
		newDrawing.setRegel(Regel.KEINE);
		newDrawing.setAuswahl("");
		drawings.add(newDrawing);

		return newDrawing;
	}

	/**
	 * Removes the selected drawings and renumbers the rest 0, 1, 2 in sorted order.
	 */
	public void deleteDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i;

		if (selectedDrawings.size() > 0 && 
				drawings.size() > 0) {
			drawings.removeAll(selectedDrawings);
			
			ObservableList<Zeichnung> drawingsToUpdate = 
					FXCollections.observableArrayList(sortedDrawings);
			
		    drawings.removeAll(drawingsToUpdate);
		    
		    i = 0;
		    for (Zeichnung drawing : drawingsToUpdate) {
		    	drawing.setDrawing_id(i);
		    	drawings.add(drawing);
		    	i++;
		    }
		}
	}

	/**
	 * Moves the selected block up one place. The drawing just above gets its id raised by the
	 * block size, the block ids drop by one, then all are renumbered in sorted order. Ids A0, B1,
	 * C2 with C selected become B2, C1, giving A0, C1, B2.
	 */
	public void upDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i;
		Zeichnung top;

		if (selectedDrawings.size() > 0 && 
				drawings.size() > 0) {
			top = null;
			for (Zeichnung drawing : drawings)
				if (drawing == selectedDrawings.get(0))
					break;
				else
					top = drawing;

			//wen top==null, then select is all to top.
			if (top != null)
				top.setDrawing_id(top.getDrawing_id() + selectedDrawings.size());

			for (Zeichnung drawing : selectedDrawings)
				drawing.setDrawing_id(drawing.getDrawing_id() - 1);
		}
		else
			return;
			
			ObservableList<Zeichnung> drawingsToUpdate = 
					FXCollections.observableArrayList(sortedDrawings);
			
		    drawings.removeAll(drawingsToUpdate);
		    
		    i = 0;
		    for (Zeichnung drawing : drawingsToUpdate) {
		    	drawing.setDrawing_id(i);
		    	drawings.add(drawing);
		    	i++;
		    }
	}

	
	/**
	 * Counterpart of upDrawing. The drawing after the last selected one loses the block size, the
	 * block gains one, then all are renumbered in sorted order.
	 */
	public void downDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i;
		Zeichnung bottom;

		if (selectedDrawings.size() > 0 && 
				drawings.size() > 0) {
			bottom = null;
			boolean found = false;
			
			for (Zeichnung drawing : drawings) {
				if (found) {
					bottom = drawing;
					break;
				}
				if (drawing == selectedDrawings.get(selectedDrawings.size() - 1))
					found = true;
			}

			//wen bottom==null, then select is all to bottom.
			if (bottom != null)
				bottom.setDrawing_id(bottom.getDrawing_id() - selectedDrawings.size());

			for (Zeichnung drawing : selectedDrawings)
				drawing.setDrawing_id(drawing.getDrawing_id() + 1);
		}
		else
			return;
			
			ObservableList<Zeichnung> drawingsToUpdate = 
					FXCollections.observableArrayList(sortedDrawings);
			
		    drawings.removeAll(drawingsToUpdate);
		    
		    i = 0;
		    for (Zeichnung drawing : drawingsToUpdate) {
		    	drawing.setDrawing_id(i);
		    	drawings.add(drawing);
		    	i++;
		    }
	}

    /**
     * Replaces the draft image; sketch is left unchanged.
     */
    public void loadBitmap(File file) {
    	draftImage = sketchImporter.loadBitmap(file);
    }

    
    public void loadDXF(File file) {
    	sketchImporter.loadDXF(file, sketch);
    }

    
    public void loadSVG(File file) {
    	sketchImporter.loadSVG(file, sketch);
    }

    
    public void loadCSV(File file) {
    	// The CloudMax preference, default 5000, is passed to the CSV reader.
    	sketchImporter.loadCSV(file, sketch, prefs.getInt("CloudMax", 5000));
    }

    
    /**
     * Only stores the colour for new elements; changeColor also recolours the selection.
     */
    public void setColor(Color color) {
    	this.color = color;
    }

    
    public void setColorFill(Color colorFill) {
    	this.colorFill = colorFill;
    }

    
    /**
     * With a selection the colour is applied to it; otherwise the ribbon's draw-element handler
     * runs.
     */
    public void changeColor(Color color) {
    	this.color = color;
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.colorSelected(color);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    
    public void changeColorFill(Color colorFill) {
    	this.colorFill = colorFill;
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.colorFillSelected(colorFill);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    
    /**
     * With a selection the selected elements are reordered to the front or back.
     */
    public void setFront(boolean front) {
    	this.front = front;
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.orderSelected(front);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    public void alignSelected() {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.alignSelected();
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    
    public void setInvert() {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.invertSelected();
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    /**
     * The selected elements take the current tool type, and the drawing's curves are recomputed.
     */
    public void setLineType() {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.changeTypeSelected(type);
    		zeichnung.calcBezier();
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    public void setSmallLineType(boolean small) {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.changeSmallLineSelected(small);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    public void setEntryLineType(boolean entry) {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.changeEntryLineSelected(entry);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    public void setPolyline(boolean polyline) {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.changePolylineSelected(polyline);
    		zeichnung.calcBezier();
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    
    /**
     * Ignored without a drawing; the repaint loop reads the filter to hide survey data and other
     * drawings.
     */
    public void setFilter(boolean filter) {
    	if (zeichnung == null)
    		return;

    	zeichnung.setFilter(filter);
    	draw();
    }

    
    public void setTextStyle() {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.changeStyleSelected(style);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    public void setTextAlign() {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.changeAlignSelected(align);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    
    public int findFloodSart(int x, int y, int k) {
    	return 1;
    }

    
    public int findFloodNext(int x, int y, int k) {
        return 1;
    }

    
    /**
     * World position of the last drawing press, used for pasting and mirroring.
     */
    public Point2D getStartKoor() {
    	return startKoor;
    }

    public Zeichnung getZeichnung() {
    	return zeichnung;
    }

    /**
     * Is called by the main application to give a reference back to itself.
     * 
     * @param mainApp
     */
    public void setMainApp(BrataTor mainApp) {
        this.mainApp = mainApp;
    }

    public void setCaveListController(CaveListController cavelistController) {
    	this.cavelistController = cavelistController;
    }

    public void setCaveSheetController(CaveSheetController cavesheetController) {
    	this.cavesheetController = cavesheetController;
    }

    public void setBrataTorController(BrataTorController bratatorController) {
    	this.bratatorController = bratatorController;
    }

    public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
    	this.cavedatatableController = cavedatatableController;
    }

    public void setElementController(ElementController elementController) {
    	this.elementController = elementController;
    }

    public void setDrawingController(DrawingController drawingController) {
    	this.drawingController = drawingController;
    }

    
    public void setRibbonController(RibbonController ribbonController) {
    	this.ribbonController = ribbonController;
    } 

    /**
     * Must be called before load2DLines, because the handlers dereference ansicht without a check.
     */
    public void setAnsicht(Ansicht ansicht) {
    	this.ansicht = ansicht;
    }

    
	/**
	 * Stopping the plan ends the repaint loop at its next check.
	 */
	public void stopAnimation() {
		plan.Stop();
	}

	public Node getNode() {
		return plan2D;
	}

    /**
     * Hiding drops the canvas and its context, stops the loop and forgets caveData; the next
     * load2DLines rebuilds the canvas.
     */
    public void setVisible(boolean visible) {
    	plan2D.setVisible(visible);
    	if (visible) {
    		plan2DView.toFront();
    	}
    	else {
    		plan2D.getChildren().clear();
    		canvas = null;
    		gc = null;
    		plan.Stop();
    		caveData = null;
    	}
    }

    public boolean isVisible() {
    	return plan2D.isVisible();
    }

    public boolean isFocused() {
    	return plan2D.isFocused();
    }

    public void requestFocus() {
    	plan2D.requestFocus();
    }
}
