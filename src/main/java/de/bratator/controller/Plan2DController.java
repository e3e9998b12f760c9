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
    private BrataTor mainApp;
    private Ansicht ansicht = null;
    private Plan2D plan = new Plan2D();
    private KeyModusTypes keyModus = KeyModusTypes.NONE;
    /**
     * This starts as null, so any drawing code that runs before a canvas is assigned has to handle
     * the null.
     */
    private Canvas canvas = null;
    private GraphicsContext gc = null;
    private double fitZoom;
    private double startX, startY;
    private double zoomX, zoomY;
    private double contextX, contextY;
    private Linie linieCursor = null;
    private Linie linieMess = null;
    private Linie linieAbstand = null;
    private Linie linieProfil = null;
    private ObservableList<Linie> caveData = null;
    private List<Point2D> selectionPolygon = new ArrayList<>();
    private boolean selectionLasso = false;
    /**
     * Selecting starts out enabled and lasso selection starts out disabled.
     */
    private boolean selectionSelect = true;
    private ObservableList<Linie> caveFrame;
    private ObservableList<Linie> caveGrid;
    private ObservableList<Linie> caveProfile;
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
    private boolean zoom = false;
    private boolean start = false;
    private boolean finish = false;
    private boolean redraw = false;
    private boolean change = false;
    private boolean undoEsc = false;

    ObservableList<Zeichnung> drawings = null;
    /**
     * A SortedList is a read-only view over its source list, so drawings must be added or removed
     * through the source list, not through this one.
     */
    SortedList<Zeichnung> sortedDrawings = null;

    ObservableList<Zeichnung> allDrawings = null;

    Zeichnung zeichnung = null;
    Zeichnung draftZeichnung = null;

    ArrayList<Point2D> line = new ArrayList<Point2D>();
    ArrayList<Point2D> pline = new ArrayList<Point2D>();

    ArrayList<Point2D> line1 = new ArrayList<Point2D>();
    ArrayList<Point2D> line2 = new ArrayList<Point2D>();
    ArrayList<Point2D> line3 = new ArrayList<Point2D>();
    ArrayList<Point2D> line4 = new ArrayList<Point2D>();
    ArrayList<Point2D> line5 = new ArrayList<Point2D>();
    ArrayList<Point2D> path = new ArrayList<Point2D>();
    ArrayList<Point2D> bezier = new ArrayList<Point2D>();

    double curve;
    Point2D tangente, startPosition, endPosition, polyPosition;
    Point2D startKoor, endKoor,  polyKoor, koor, zoomKoor;
    double rotateSum, angle, length;

    // Elementattribute für Zeichnungen
    double rockScale = 1.0;

    /**
     * These are the default line width and text scale for new elements.
     */
    double lineWidth = 3.0;
    double textScale = 12.0;

    DrawTypes type = DrawTypes.LINE_2;
    Symbol symbol = null;
    DrawModus modus = DrawModus.VIEW;
    Bezier b;

    Polyline polyline = new Polyline();
    /**
     * A Polyline never closes itself, so a closed outline needs its first point repeated at the
     * end.
     */
    Polyline polygon = new Polyline();
    Circle circle = new Circle();

    TextArea textField = new TextArea();
    Element textElement = null;
    Element textElementLast = null;

    TextField bezeichnungField = new TextField();
    Linie bezeichnungLinie = null;

    String drawFont;
    Color drawColor = Color.BLACK;
    Color backgroundColor = Color.WHITE;

    Image draftImage = null;

    // Sketches- Signs & Symbols
    ObservableList<Element> sketch = FXCollections.observableArrayList();
    private final SketchImporter sketchImporter = new SketchImporter();

    // Common Drawing Elements
    Color color = Color.BLACK;
    /**
     * With a transparent fill, shapes are drawn as outlines only until another fill color is
     * chosen.
     */
    Color colorFill = Color.TRANSPARENT;
    FontStyle style = FontStyle.NORMAL;
    FontAlign align = FontAlign.CENTER;

    boolean front = true;

    /**
     * These fields are filled by FXMLLoader, which matches each field name to an fx:id in the FXML
     * file, so renaming one means changing the FXML to match.
     */
    @FXML
    private VBox plan2DView;

    @FXML
    private Pane plan2D;

}
