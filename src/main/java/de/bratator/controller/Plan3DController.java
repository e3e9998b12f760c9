/*
 * Drives an interactive 3D view of the cave survey data in a JavaFX pane, either as lines painted
 * on a Canvas every frame or as TriangleMesh volumes in a SubScene with a Canvas overlay.
 * load3DLines prepares the Ansicht, the materials and the nodes, then starts a background thread
 * that sleeps anim.time milliseconds and posts each frame to the FX thread, where the scene is
 * rebuilt from anim.viewpos. Mouse, scroll, touch, gesture and key handlers mostly change
 * anim.viewpos and anim.modus and leave the drawing to the next frame. Clicks rerun the action
 * last chosen in the context menu, stored under the preference key grafikContextMenu, and Ctrl or
 * Alt drags build lasso or polygon selections. The animation methods edit the keyframe list that
 * anim and ansicht share, and setVisible(false) stops the loop and empties the pane until
 * load3DLines runs again.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Animation;
import de.bratator.animation.Matrix;
import de.bratator.animation.Position;
import de.bratator.bundles.Messages;
import de.bratator.enums.AnimationModus;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.GrafikContextMenu;
import de.bratator.enums.HöhenBezug;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.Regel;
import de.bratator.model.Ansicht;
import de.bratator.model.Contour;
import de.bratator.model.Farben;
import de.bratator.model.Höhle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Linie;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.view.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.RotateEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Plan3D View: 3D plan view of the model.
 */
public class Plan3DController {
    
    // Java Preferences:
    Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

    // Reference to the main application.
    private BrataTor mainApp;

    /**
     * Shared view model holding the keyframe positions, the stored view position, the display type
     * and the computed lines, volumes and legends that every frame draws. It must be set through
     * setAnsicht before load3DLines or any handler runs, since nearly all of them dereference it.
     */
    private Ansicht ansicht = null;

    /**
     * Owns the camera position (viewpos), the keyframe list, the frame counters and the mode
     * (modus) that the render loop and every input handler read and write. It is stopped in
     * initialize and in setVisible(false), and started in load3DLines.
     */
    private Animation anim = new Animation();
    /**
     * Generation number of the render thread: each start in load3DLines increments it and the
     * thread keeps its own copy, so a thread from an earlier start sees a mismatch and ends. It is
     * volatile because the background thread reads it while the FX thread writes it.
     */
    private volatile int animationRun = 0;

    // Global:
    private double startX, startY, zoomX, zoomY, contextX, contextY;

    /**
     * Line highlighted by drawCursor in the line display; set by a click in runContextMenu or from
     * the first selected table row in load3DLines, and cleared by Esc.
     */
    private Linie linieCursor = null;
    /**
     * Second highlighted line, used as the end point of a distance measurement while linieCursor
     * stays on the start line.
     */
    private Linie linieMess = null;
    /**
     * Start line of the ABSTAND measurement. While it is null the next hit becomes the start;
     * after that each hit is measured against it, until a click on empty space or picking ABSTAND
     * or RICHTUNG in the menu resets it.
     */
    private Linie linieAbstand = null;
    /**
     * Modifier state kept by updateKeyModus; it decides whether arrow keys rotate, pan, change
     * Abstand or navigate keyframes, and whether scrolling uses the fine step.
     */
    private KeyModusTypes keyModus = KeyModusTypes.NONE;
    
    // 2D Graphics:
    private Canvas canvas = null;
    /**
     * Drawing context of the on-screen canvas; it is null while the view is hidden, which the
     * per-frame runnable checks before drawing anything.
     */
    private GraphicsContext gc = null;

    /**
     * Lines currently shown, as handed to load3DLines; hit tests and selections run over this list
     * plus the data model's filtered gray data.
     */
    private ObservableList<Linie> caveData = null;
    /**
     * Frame and grid lines come from ansicht.prepare3DLegende; the grid list is fetched only in
     * the line display and when printing.
     */
    private ObservableList<Linie> caveFrame;
    private ObservableList<Linie> caveGrid;
    
    /**
     * One material per export colour index 0 to 39, recreated on every load3DLines in the volume
     * display and chosen by a volume line's colour index.
     */
    private PhongMaterial color[] = new PhongMaterial[40];
    /**
     * Further volume materials: texture receives a texture image, frame and gray serve colour
     * indices 35 and 36, and tiefe carries the scale image when lines are coloured by TIEFE.
     */
    private PhongMaterial texture = new PhongMaterial();
    private PhongMaterial frame = new PhongMaterial();
    private PhongMaterial gray = new PhongMaterial();
    private PhongMaterial tiefe = new PhongMaterial();

    // 3D Graphics:
    private Group root = null;
    /**
     * 3D scene of the volume display; its camera distance and clip planes are reset every frame
     * from anim.viewpos and ansicht.getDiameter().
     */
    private SubScene subScene = null;
    private PerspectiveCamera camera = null;

    /**
     * Peer controllers injected through the setters; runContextMenu and the selection methods call
     * into them, so all of them must be set before the view takes input.
     */
    private CaveListController cavelistController;
    private BrataTorController bratatorController;
    private CaveDataTableController cavedatatableController;
    private RibbonController ribbonController;

    /**
     * Right-click menu built once in initialize; each item stores its action key and then runs it.
     */
    final ContextMenu contextMenuGrafik = new ContextMenu();
    /**
     * Kept as a field so handle_Mouse_Released can hide it before showing the menu in the volume
     * display, where lines cannot be deactivated.
     */
    private MenuItem itemDeaktivieren;
    /**
     * False right after a redraw request; the first frame then skips the Azimut/Neigung status
     * text so a message set by an action stays visible, and sets the flag to true unless the mode
     * is SPRINGE.
     */
    private boolean status;
    /**
     * Set on the first touch press and reset in load3DLines; while it is true, scroll events are
     * ignored so touch drags are not handled twice.
     */
    private boolean touch = false;
    /**
     * True during a pinch gesture, so drag events arriving meanwhile neither rotate nor pan.
     */
    private boolean zoom = false;
    /**
     * start makes the next zoom event only record the gesture position; finish makes the next drag
     * only rebase startX/startY, so the jump between gesture and pointer position is not turned
     * into a rotation.
     */
    private boolean start = false;
    private boolean finish = false;
    
    // text field for naming lines:    
    TextField bezeichnungField = new TextField();
    /**
     * Line whose Bezeichnung is being edited; the focus listener writes the field text into it,
     * and Esc clears it so nothing is written.
     */
    Linie bezeichnungLinie = null;

    // Selection polygon (lasso selection):
    private List<Point2D> selectionPolygon = new ArrayList<>();
    /**
     * True for a lasso started with the primary button, false for a click-by-click polygon started
     * with the secondary button.
     */
    private boolean selectionLasso = false;
	/**
	 * True when Ctrl started the selection (select, blue outline), false when Alt started it
	 * (deselect, red outline).
	 */
	private boolean selectionSelect = true;

    /**
     * polygon shows the vertices collected so far; polyline is the rubber band from the last
     * vertex to the pointer in polygon mode.
     */
    private Polyline polygon = new Polyline();
    private Polyline polyline = new Polyline();
    
    /**
     * Pointer position at the last press and during the latest selection drag; their distance
     * tells a click (under 4 pixels) from a drag when a polygon vertex is released.
     */
    private Point2D startPosition = new Point2D(0, 0);
    private Point2D endPosition = new Point2D(0, 0);

    // Panes:
    @FXML
    private VBox plan3DView;
    /**
     * plan3D holds the canvas, the subScene and the overlays; the size of the surrounding
     * plan3DView is what every drawing and hit test uses.
     */
    @FXML
    private Pane plan3D;

    /**
     * Init function: called automatically by the FXMLLoader.
     */
    @FXML
    private void initialize() {
        // Starts the pane with the dark or light background from the darkMode preference;
        // load3DLines later sets the background of the chosen layout in the volume display.
        if (prefs.getBoolean("darkMode", false))
        	plan3DView.setStyle("-fx-background-color: #2e2e2e;");
        else
        	plan3DView.setStyle("-fx-background-color: #f4f4f4;");

        // Keeps the animation off until load3DLines starts it together with its render thread.
        anim.Stop();

        // auto resize canvas:
        plan3D.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth,
                    Number newSceneWidth) {
                // A paused view (MAUS) is switched to MOVE, the mode draw() sets to request a
                // redraw, so the view is drawn again at its new size; both drawing surfaces then
                // follow the width of plan3DView.
                if (anim.modus == AnimationModus.MAUS)
                	anim.modus = AnimationModus.MOVE;
                if (canvas != null) {
                    canvas.setWidth(plan3DView.getWidth());
                }
                if (subScene != null) {
                    subScene.setWidth(plan3DView.getWidth());
                }
            }
        });
        // Same handling as the width listener, applied to the height.
        plan3D.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneHeight,
                    Number newSceneHeight) {
                if (anim.modus == AnimationModus.MAUS)
                	anim.modus = AnimationModus.MOVE;
                if (canvas != null) {
                    canvas.setHeight(plan3DView.getHeight());
                }
                if (subScene != null) {
                    subScene.setHeight(plan3DView.getHeight());
                }
            }
        });

        // Makes INFORMATION the default action, so a plain left click before any menu choice
        // reports the hit line.
        prefs.put("grafikContextMenu", GrafikContextMenu.INFORMATION.toString());
        MenuItem itemInfo = new MenuItem(Messages.getString("Plan3DController.Information"));
        itemInfo.setGraphic(new ImageView(new Image("/de/bratator/images/message.png", 16, 16, true, true)));
        // Each menu item stores its key under grafikContextMenu and runs runContextMenu at once;
        // later plain left clicks rerun the stored action on whatever lies under the pointer.
        itemInfo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                prefs.put("grafikContextMenu", GrafikContextMenu.INFORMATION.toString());
                runContextMenu();
            }
        });
        MenuItem itemDaten = new MenuItem(Messages.getString("Plan3DController.Datensatz"));
        itemDaten.setGraphic(new ImageView(new Image("/de/bratator/images/magnifying_glass.png", 16, 16, true, true)));
        itemDaten.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                prefs.put("grafikContextMenu", GrafikContextMenu.DATENSATZ.toString());
                runContextMenu();
            }
        });
		itemDeaktivieren = new MenuItem(Messages.getString("Plan3DController.Deaktivieren"));
		itemDeaktivieren.setGraphic(new ImageView(new Image("/de/bratator/images/switch_on.png", 16, 16, true, true)));
        itemDeaktivieren.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                prefs.put("grafikContextMenu", GrafikContextMenu.DEAKTIVIEREN.toString());
                runContextMenu();
            }
        });
        MenuItem itemBezeichnung = new MenuItem(Messages.getString("Plan3DController.Bezeichnung"));
        itemBezeichnung.setGraphic(new ImageView(new Image("/de/bratator/images/symbol_letter.png", 16, 16, true, true)));
        itemBezeichnung.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                prefs.put("grafikContextMenu", GrafikContextMenu.BEZEICHNUNG.toString());
                runContextMenu();
            }
        });
        MenuItem itemKoordinaten = new MenuItem(Messages.getString("Plan3DController.Koordinaten"));
        itemKoordinaten.setGraphic(new ImageView(new Image("/de/bratator/images/location_pin.png", 16, 16, true, true)));
        itemKoordinaten.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                prefs.put("grafikContextMenu", GrafikContextMenu.KOORDINATEN.toString());
                runContextMenu();
            }
        });
        MenuItem itemZentrieren = new MenuItem(Messages.getString("Plan3DController.Zentrieren"));
        itemZentrieren.setGraphic(new ImageView(new Image("/de/bratator/images/reticle.png", 16, 16, true, true)));
        itemZentrieren.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                prefs.put("grafikContextMenu", GrafikContextMenu.ZENTRIEREN.toString());
                runContextMenu();
            }
        });
        MenuItem itemAbstand = new MenuItem(Messages.getString("Plan3DController.Abstandsmessung"));
        itemAbstand.setGraphic(new ImageView(new Image("/de/bratator/images/tape_measure.png", 16, 16, true, true)));
        itemAbstand.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                prefs.put("grafikContextMenu", GrafikContextMenu.ABSTAND.toString());
                // Drops any earlier start, so the line under the right click that opened the menu
                // becomes the new measurement start.
                linieAbstand = null;
                bratatorController.setStatus("");
                runContextMenu();
            }
        });
        MenuItem itemRichtung = new MenuItem(Messages.getString("Plan2DController.Richtung"));
        itemRichtung.setGraphic(new ImageView(new Image("/de/bratator/images/signpost2.png", 16, 16, true, true)));
        itemRichtung.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                prefs.put("grafikContextMenu", GrafikContextMenu.RICHTUNG.toString());
                // Also resets the measurement start and the status before the direction of the
                // clicked line is reversed.
                linieAbstand = null;
                bratatorController.setStatus("");
                runContextMenu();
            }
        });
        MenuItem itemÜbersicht = new MenuItem(Messages.getString("Plan3DController.Übersicht"));
        itemÜbersicht.setGraphic(new ImageView(new Image("/de/bratator/images/view_1_1.png", 16, 16, true, true)));
        itemÜbersicht.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
            	// Only moves the camera to the model centre; the stored action key stays
            	// unchanged, so left clicks keep their earlier action.
            	mainApp.getDataModel().setSaved(false);
                animationÜbersicht();
            }
        });
        MenuItem item360 = new MenuItem("360°");
        item360.setGraphic(new ImageView(new Image("/de/bratator/images/arrow_circle.png", 16, 16, true, true)));
        item360.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                // The ribbon handles the 360 command; the stored action key stays unchanged here
                // too.
                ribbonController.handleAnim_360();
            }
        });
        
        SeparatorMenuItem separator = new SeparatorMenuItem();

        // The separator divides the actions on a hit line from the two camera commands.
        contextMenuGrafik.getItems().addAll(itemInfo, itemDaten, itemDeaktivieren, itemBezeichnung, itemKoordinaten,
                itemAbstand, itemZentrieren, itemRichtung, separator, itemÜbersicht, item360);
        
        // When the label field loses focus, through Enter, Esc or a press in the pane, the text
        // goes to bezeichnungLinie if one is set, the field is hidden and the caves are redrawn.
        bezeichnungField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                	mainApp.getDataModel().setSaved(false);
                    if (bezeichnungLinie != null)
                    	bezeichnungLinie.setBezeichnung(bezeichnungField.getText());
                    bezeichnungField.setVisible(false);
                    anim.modus = AnimationModus.MOVE;
                    cavelistController.drawCaves();
                }
            }
        });
    }

    /**
     * Finds the line under the last press and applies the action stored under grafikContextMenu.
     * In the line display the hit test uses the press position in pane coordinates, first on the
     * shown lines and then on the gray lines; in the volume display it uses screen coordinates,
     * the space in which the render loop stores each volume's centre in PunktDC. It first updates
     * the highlighted lines, then runs the action only when a line was hit; a miss clears the
     * measurement start, the status and the clipboard.
     */
    private void runContextMenu() {
        String grafikContextMenu = prefs.get("grafikContextMenu", "");
        Linie linie;
        if (ansicht.getDisplayType() == DisplayTypes.ANIMATION) {
            linie = ansicht.searchLine(caveData, startX, startY, plan3DView.getWidth(), plan3DView.getHeight(), mainApp.getDataModel().getRibbon());
            if (linie == null)
                linie = ansicht.searchLine(mainApp.getDataModel().getFilteredGrayData(), startX, startY, plan3DView.getWidth(), plan3DView.getHeight(),
                        mainApp.getDataModel().getRibbon());
        } else {
            linie = ansicht.searchVolume(caveData, contextX, contextY);
        }
        // Cursor handling: labelling shows no cursor; a measurement whose start is set keeps
        // linieCursor on the start and puts linieMess on the hit, or clears both on a miss; every
        // other case highlights the hit alone.
        if (grafikContextMenu.equals(GrafikContextMenu.BEZEICHNUNG.toString())) {
            linieCursor = null;
            linieMess = null;
            draw();
        } else if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString()) && linieAbstand != null) {
            if (linieAbstand == null || linie == null) {
                linieCursor = null;
                linieMess = null;
                draw();
            } else {
                if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString()) && linieAbstand != null) {
                    linieMess = linie;
                    draw();
                }
            }
        } else {
            linieCursor = linie;
            linieMess = null;
            draw();
        }
        if (linie != null) {
            if (grafikContextMenu.equals(GrafikContextMenu.DATENSATZ.toString())) {
                cavedatatableController.searchLine(linie);
                ribbonController.handleView_Daten();
            } else if (grafikContextMenu.equals(GrafikContextMenu.DEAKTIVIEREN.toString()) && ansicht.getDisplayType() != DisplayTypes.VOLUMEN) {
            	// Toggles the deactivation mark: "x" in either case becomes empty and anything
            	// else becomes "x"; the cave is then recalculated and redrawn. Volumes are
            	// excluded, and their menu hides this item as well.
            	if (linie.getStatus().toLowerCase().equals("x"))
            		linie.setStatus("");
            	else
            		linie.setStatus("x");
            	mainApp.getDataModel().setSaved(false);
                mainApp.getDataModel().calcCave(linie.getCave());
                cavelistController.drawCaves();
            } else if (grafikContextMenu.equals(GrafikContextMenu.INFORMATION.toString())) {
                // Only the label of the height depends on HöhenBezug; the value is the line's Z
                // plus its cave's Koor z in both cases.
                String höhenbezug = Messages.getString("Plan3DController.Tiefe");
                if (mainApp.getDataModel().getRibbon().getHöhenBezug() == HöhenBezug.SEEHÖHE)
                    höhenbezug = Messages.getString("Plan3DController.Höhe");
                // The azimuth is converted from radians and folded into 0 to 360, so -π/2 gives
                // -90 + 360 = 270. Ausgleich is shown as a percentage and as metres over Länge:
                // 0.015 on a 20 m line reads 1.5 % (0.30 m).
                bratatorController.setStatus(
                        linie.getCave().getTitel() + ", " + Messages.getString("Plan3DController.Punkt") + ": " + linie.getNummer() + 
                        ", " + höhenbezug + ": " + String.format("%.2f", (linie.getZ() + linie.getCave().getKoor().z)) + " m" +
                        ", " + Messages.getString("Plan3DController.BerechneteLänge") + ": " + String.format("%.2f", linie.getLinieLänge()) + " m" +
                        ", " + Messages.getString("Plan3DController.BerechneterAzimut") + ": "
                        + String.format("%.2f", (((linie.getLinieAzimutOrig() / Math.PI * 180.0 + 360.0) % 360.0))) + "°" + ", " +
                        Messages.getString("Plan3DController.BerechneterNeigung") + ": " + String.format("%.2f", (linie.getLinieNeigungOrig() / Math.PI * 180.0)) + "°" +
                        ", " + Messages.getString("Plan3DController.Ausgleich") + ": " + String.format("%.1f", linie.getAusgleich() * 100.00) + " % (" +
                        String.format("%.2f", linie.getAusgleich() * linie.getLänge()) + " m)");
            } else if (grafikContextMenu.equals(GrafikContextMenu.BEZEICHNUNG.toString())) {
                // Places the field over the line's point: PunktDC is measured from the pane centre
                // with y pointing up, so y is subtracted, and the field sits 24 pixels higher. The
                // width is the text width plus 40, at least 100 pixels.
                bezeichnungField.setText(linie.getBezeichnung());                
                Text text = new Text(linie.getBezeichnung());
                double len = Math.max(100, text.getLayoutBounds().getWidth() + 40);
                bezeichnungField.setPrefWidth(len);
                bezeichnungField.setTranslateX(plan3DView.getWidth() / 2 + linie.getPunktDC().x - 1);
                bezeichnungField.setTranslateY(plan3DView.getHeight() / 2 - linie.getPunktDC().y - 24);
                bezeichnungField.setVisible(true);
                // Focus moves to the field; when it leaves again, the focus listener commits the
                // text to bezeichnungLinie set just below.
                bezeichnungField.requestFocus();
                bezeichnungLinie = linie;
            } else if (grafikContextMenu.equals(GrafikContextMenu.KOORDINATEN.toString())) {
                // Geographic location of the line point, also kept as the clipboard coordinates; a
                // null result skips the status text and the elevation lookup.
                Koordinaten koor = cavedatatableController.getLocation(linie);
                cavelistController.setClipboardKoor(koor);
                if (koor != null) {
                    String status = Messages.getString("Plan3DController.Breite") + ": " + String.format("%.7f", koor.getLat()) + "°, "
                            + Messages.getString("Plan3DController.Länge") + ": " + String.format("%.7f", koor.getLon()) + "°, " + Messages.getString("Plan3DController.Höhe") + ": "
                            + String.format("%.2f", koor.getAlt()) + " m";
                    bratatorController.setClipboard(status);
                    bratatorController.setStatus(status);

                    // optional: Get DEM at location:
                    String statusBase = status;
                    Höhle cave = linie.getCave();
                    double koorLat = koor.getLat(); // Kopie für Lambda
                    double koorLon = koor.getLon(); // Kopie für Lambda
                    double koorAlt = koor.getAlt(); // Kopie für Lambda
                    
                    // The elevation lookup runs off the FX thread; setOnSucceeded handlers run on
                    // the FX thread, so the status can be updated there. If the task fails, the
                    // status keeps the coordinates only.
                    Task<Double> elevTask = new Task<Double>() {
                        @Override
                        protected Double call() {
                            return cave.getElevationService(koorLat, koorLon);
                        }
                    };
                    
                    elevTask.setOnSucceeded(e -> {
                    	double dem = elevTask.getValue();
                        // Both elevation values must be positive. Example: dem 820, cave DEM 800,
                        // point altitude 750 and cave altitude 790 give 820 - 800 - 750 + 790 = 60
                        // m.
                        if (cave.getDem() > 0 && dem > 0) {
                        	double oberfläche = dem - cave.getDem() - koorAlt + cave.getAlt(); // surface height above the point
                            bratatorController.setStatus(statusBase + ", " + Messages.getString("Plan3DController.Oberfläche")
                                    + ": " + String.format("%.2f", oberfläche) + " m");
                        }
                    });

                    // A plain thread runs the task once; the menu action returns at once and the
                    // surface height is appended to the status later.
                    new Thread(elevTask).start();
                }
            } else if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString())) {
                // The first hit sets the start and reports it; each later hit reports its spatial
                // relation to that start, which stays set for further measurements.
                if (linieAbstand == null) {
                    linieAbstand = linie;
                    bratatorController.setStatus(Messages.getString("Plan3DController.Startpunkt") + ": " + linieAbstand.getNummer());
                } else {
                	// The path length is appended only when calcWeg finds a path between the two
                	// lines.
                	String weg = "";
                	if (mainApp.getDataModel().calcWeg(linieAbstand, linie))
                			weg = ", " + Messages.getString("Plan3DController.Weg") + ": " + String.format("%.2f", mainApp.getDataModel().getWeg()) + " m";
                    // All differences use absolute coordinates (line plus its cave's Koor), so
                    // lines of different caves can be compared. Example: dx 3, dy 4 and dz -12
                    // give Abstand 13, Horizontal 5, Vertikal -12, Azimut atan2(3, 4) = 36.87°,
                    // which is 0° along +y and 90° along +x, and Neigung atan2(-12, 5) = -67.38°.
                    bratatorController.setStatus(Messages.getString("Plan3DController.Startpunkt") + ": " + linieAbstand.getNummer()
                            + ", " + Messages.getString("Plan3DController.Endpunkt") + ": " + linie.getNummer()
                            + ", " + Messages.getString("Plan3DController.Abstand") + ": " + String.format("%.2f",
                                    Math.sqrt(Math.pow(linie.getX() + linie.getCave().getKoor().x - linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2)
                                    + Math.pow(linie.getY() + linie.getCave().getKoor().y - linieAbstand.getY() - linieAbstand.getCave().getKoor().y, 2)
                                    + Math.pow(linie.getZ() + linie.getCave().getKoor().z - linieAbstand.getZ() - linieAbstand.getCave().getKoor().z, 2)))
                            + " m" + ", " + Messages.getString("Plan3DController.Azimut") + ": "
                            + String.format("%.2f", ((Math.atan2(linie.getX() + linie.getCave().getKoor().x - linieAbstand.getX() - linieAbstand.getCave().getKoor().x,
                                    linie.getY() + linie.getCave().getKoor().y - linieAbstand.getY() - linieAbstand.getCave().getKoor().y) / Math.PI * 180.0 + 360.0) % 360.0))
                            + "°" + ", " + Messages.getString("Plan3DController.Neigung") + ": " + String.format("%.2f",
                                    (Math.atan2(
                                    		linie.getZ() + linie.getCave().getKoor().z - linieAbstand.getZ() - linieAbstand.getCave().getKoor().z,
                                    		Math.sqrt(Math.pow(linie.getX() + linie.getCave().getKoor().x - linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2) + 
                                    				Math.pow(linie.getY() + linie.getCave().getKoor().y - linieAbstand.getY() - linieAbstand.getCave().getKoor().y, 2)))) / Math.PI * 180.0)
                            + "°" + ", " + Messages.getString("Plan3DController.Horizontal") + ": "
                            + String.format("%.2f",
                                    Math.sqrt(Math.pow(linie.getX() + linie.getCave().getKoor().x - linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2)
                                    + Math.pow(linie.getY() + linie.getCave().getKoor().y - linieAbstand.getY() - linieAbstand.getCave().getKoor().y, 2)))
                            + " m" + ", " + Messages.getString("Plan3DController.Vertikal") + ": "
                            + String.format("%.2f", linie.getZ() + linie.getCave().getKoor().z - linieAbstand.getZ() - linieAbstand.getCave().getKoor().z) + " m" + weg);
                }
            } else if (grafikContextMenu.equals(GrafikContextMenu.ZENTRIEREN.toString())) {
                // Moves the view centre to the line's absolute 3D point; MOVE requests the redraw.
                anim.viewpos.Set(linie.getPunkt3D().Add(linie.getCave().getKoor()));
                anim.modus = AnimationModus.MOVE;
            } else if (grafikContextMenu.equals(GrafikContextMenu.RICHTUNG.toString()) && linie.getCave() != null && !linie.getPunkt().isEmpty()) {
                // Requires a cave and a non-empty Punkt. Reverses the line, then every line of the
                // same cave that refers to this Gang and Punkt and has an empty Punkt of its own,
                // and recalculates the cave.
                linie.setRichtung(-linie.getRichtung());
                mainApp.getDataModel().setFilteredCalcData(linie.getCave());
                for (Linie hilfsLinie : mainApp.getDataModel().getFilteredCalcData()) {
                    if (linie.getGang() == hilfsLinie.getRefGang() && linie.getPunkt().equals(hilfsLinie.getRefPunkt()) && hilfsLinie.getPunkt().isEmpty()) {
                        hilfsLinie.setRichtung(-hilfsLinie.getRichtung());
                    }
                }
                mainApp.getDataModel().setSaved(false);
                mainApp.getDataModel().calcCave(linie.getCave());
                cavelistController.drawCaves();
                return; // keine weiteren Daten ausgeben
            }
        } else {
            // A click on empty space ends any measurement and clears the status and the clipboard;
            // with KOORDINATEN the stored clipboard coordinates are cleared as well.
            linieAbstand = null;
            bratatorController.setStatus("");
            bratatorController.setClipboard("");
            if (grafikContextMenu.equals(GrafikContextMenu.KOORDINATEN.toString()))
                cavelistController.setClipboardKoor(null);
        }
    }

    /**
     * Clear current selection polygon.
     */
    public void clearSelectionPolygon() {
        // Acts only on a selection in progress, hiding both outlines and dropping the collected
        // vertices.
        if (!selectionPolygon.isEmpty()) {
            polygon.getPoints().clear();
            polygon.setVisible(false);
            polyline.getPoints().clear();
            polyline.setVisible(false);
            selectionPolygon.clear();
        }
    }

    /**
     * Select/deselect all lines whose screen coordinates are inside the current
     * selection polygon.
     */
    private void selectLinesInPolygon(boolean select) {
        double width = plan3DView.getWidth();
        double height = plan3DView.getHeight();
        // Unless the rule is AUSWAHL, the selection starts afresh: selecting first clears every
        // filtered line, while deselecting first marks every shown line, so the polygon then
        // removes lines from a full set. With AUSWAHL the polygon adds to or removes from the
        // current selection.
        if (mainApp.getDataModel().getRibbon().getRegel() != Regel.AUSWAHL) {
            if (selectionSelect) {
                for (Linie linie : mainApp.getDataModel().getFilteredCaveData())
                    linie.setSelected(false);
            } else {
                for (Linie linie : caveData)
                    linie.setSelected(true);
            }
        }
        // Each shown and gray line point is converted to pane coordinates by moving the origin
        // from the centre to the top left and flipping y, then tested against the polygon.
        for (Linie linie : caveData) {
            // 3D screen coordinates of the line point:
            double sx = width / 2 + linie.getPunktDC().x;
            double sy = height / 2 - linie.getPunktDC().y;
            if (isPointInSelectionPolygon(sx, sy))
                linie.setSelected(select);
        }
        for (Linie linie : mainApp.getDataModel().getFilteredGrayData()) {
            // 3D screen coordinates of the line point:
            double sx = width / 2 + linie.getPunktDC().x;
            double sy = height / 2 - linie.getPunktDC().y;
            if (isPointInSelectionPolygon(sx, sy))
                linie.setSelected(select);
        }
        // Syncs the table with the new flags, redraws the caves and updates the rule in the
        // ribbon.
        cavedatatableController.restoreSelection();
        cavelistController.drawCaves();
        ribbonController.setRegelAuswahl();
    }

    /**
     * Standard ray-casting point-in-polygon test against selectionPolygon.
     */
    private boolean isPointInSelectionPolygon(double px, double py) {
        // Casts a ray to the right of the point and flips inside at each edge it crosses, so an
        // odd count means inside. Example: square (0,0), (10,0), (10,10), (0,10) and point (5,5):
        // only the right edge is crossed, at x = 10 > 5, so the result is true. Edges with both
        // ends on one side of py are skipped, which also keeps yj - yi from being zero; fewer than
        // 3 vertices never enclose a point, and an empty list gives false.
        boolean inside = false;
        int n = selectionPolygon.size();
        // j trails i by one and starts at the last vertex, so the closing edge from the last to
        // the first vertex is included.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = selectionPolygon.get(i).getX(), yi = selectionPolygon.get(i).getY();
            double xj = selectionPolygon.get(j).getX(), yj = selectionPolygon.get(j).getY();
            if (((yi > py) != (yj > py)) && (px < (xj - xi) * (py - yi) / (yj - yi) + xi)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Select/deselect all lines whose screen coordinates are close to the clicked point.
     */
    private void selectLineAtPoint(double px, double py, boolean select) {
        // Collects every shown or gray line whose point lies within 8 pixels of the click, so
        // points lying on top of each other are all affected.
        double width = plan3DView.getWidth();
        double height = plan3DView.getHeight();
        List<Linie> hits = new ArrayList<>();
        for (Linie linie : caveData) {
            // 3D screen coordinates of the line point:
            double sx = width / 2 + linie.getPunktDC().x;
            double sy = height / 2 - linie.getPunktDC().y;
            if (Math.hypot(sx - px, sy - py) <= 8)
                hits.add(linie);
        }
        for (Linie linie : mainApp.getDataModel().getFilteredGrayData()) {
            // 3D screen coordinates of the line point:
            double sx = width / 2 + linie.getPunktDC().x;
            double sy = height / 2 - linie.getPunktDC().y;
            if (Math.hypot(sx - px, sy - py) <= 8)
                hits.add(linie);
        }
        // A miss changes nothing. With rule KEINE all filtered lines first get the opposite of the
        // requested state; with any rule other than AUSWAHL all are cleared and then the shown
        // lines are marked; with AUSWAHL only the hits change.
        if (!hits.isEmpty()) {
            if (mainApp.getDataModel().getRibbon().getRegel() == Regel.KEINE) {
                for (Linie linie : mainApp.getDataModel().getFilteredCaveData())
                    linie.setSelected(!selectionSelect);
            } else if (mainApp.getDataModel().getRibbon().getRegel() != Regel.AUSWAHL) {
                for (Linie linie : mainApp.getDataModel().getFilteredCaveData())
                    linie.setSelected(false);
                for (Linie linie : caveData)
                    linie.setSelected(true);
            }
            for (Linie linie : hits)
                linie.setSelected(select);
            cavedatatableController.restoreSelection();
            cavelistController.drawCaves();
            ribbonController.setRegelAuswahl();
        }
    }

    /**
     * Handle mouse pressed event: context menu / lines in canvas.
     * 
     * @param event the mouse event
     */
    @FXML
    private void handle_Mouse_Pressed(MouseEvent event) {
        // hide context menu, if open
        contextMenuGrafik.hide();
        // Taking focus lets key events reach the view and also pulls focus from the label field,
        // which commits an open label edit.
        plan3D.requestFocus();

        // A press pauses automatic playback: AUTO first stores the current position, then every
        // mode except MOVE becomes MAUS.
        if (anim.isAnimation()) {
        	if (anim.modus == AnimationModus.AUTO)
        		anim.MausPositionSetzen();
        	if (anim.modus != AnimationModus.MOVE)
        		anim.modus = AnimationModus.MAUS;
            // startX/startY are pane coordinates used for drags and hit tests; contextX/contextY
            // are screen coordinates, compared on release to detect a click and used to place the
            // menu.
            startX = event.getX();
            startY = event.getY();
            contextX = event.getScreenX();
            contextY = event.getScreenY();
            startPosition = new Point2D(event.getX(), event.getY());
            endPosition = new Point2D(event.getX(), event.getY());
            // Clears the momentum left by an earlier drag.
            anim.pitch = 0;
            // Start selection: left button = lasso, right button = polygon; Ctrl = select, Alt = deselect:
            if ((event.isControlDown() || event.isAltDown()) && (event.getButton() == MouseButton.PRIMARY || event.getButton() == MouseButton.SECONDARY) && selectionPolygon.isEmpty()) {
                // A selection starts only when none is in progress; later presses in polygon mode
                // only set startPosition for the next vertex.
                selectionLasso = (event.getButton() == MouseButton.PRIMARY);
                selectionSelect = event.isControlDown();
                Color selColor = selectionSelect ? Color.BLUE : Color.RED;
                selectionPolygon.add(new Point2D(event.getX(), event.getY()));
                polygon.setVisible(true);
                polygon.getPoints().add(event.getX());
                polygon.getPoints().add(event.getY());
                polygon.setStroke(selColor);
                polygon.setStrokeWidth(1.5);
                polygon.setFill(Color.TRANSPARENT);
                polyline.setVisible(false);
                polyline.setStroke(selColor);
                polyline.setStrokeWidth(1.5);
            }
        }
    }

    /**
     * Handle mouse released event: finish selection, open context menu or run
     * the current context menu action.
     * 
     * @param event the mouse event
     */
    @FXML
    private void handle_Mouse_Released(MouseEvent event) {
        // hide context menu, if open
        contextMenuGrafik.hide();

        // A selection in progress handles the release first; otherwise a press released at the
        // same screen point is a click, and a moved press in MOVE mode hands over to PITCH.
        if (!selectionPolygon.isEmpty() && (event.getButton() == MouseButton.PRIMARY || event.getButton() == MouseButton.SECONDARY)) {
            // Lasso mode: close the polygon and select/deselect lines inside (or single line at click point):
            if (selectionLasso) {
                polygon.getPoints().clear();
                polygon.setVisible(false);
                polyline.getPoints().clear();
                polyline.setVisible(false);
                // Three or more points form an area; a single point, from a press with no drag,
                // selects at the click; exactly two points select nothing.
                if (selectionPolygon.size() >= 3)
                    selectLinesInPolygon(selectionSelect);
                else if (selectionPolygon.size() == 1)
                    selectLineAtPoint(startX, startY, selectionSelect);
                selectionPolygon.clear();
                // polygon mode: dragging back to the first point closes the polygon
            } else if (startPosition.distance(endPosition) >= 4 && endPosition.distance(selectionPolygon.get(0)) <= 10) {
                polygon.getPoints().clear();
                polygon.setVisible(false);
                polyline.getPoints().clear();
                polyline.setVisible(false);
                selectLinesInPolygon(selectionSelect);
                selectionPolygon.clear();
            } else if (startPosition.distance(endPosition) >= 4) {  // add polygon vertex
                // Adds the release point as a vertex; the rubber band stays hidden until the next
                // drag.
                selectionPolygon.add(new Point2D(event.getX(), event.getY()));
                polygon.getPoints().add(event.getX());
                polygon.getPoints().add(event.getY());
                polyline.getPoints().clear();
                polyline.setVisible(false);
            } else {
                // A press and release less than 4 pixels apart finishes a polygon-mode selection
                // with the vertices collected so far.
                polygon.getPoints().clear();
                polygon.setVisible(false);
                polyline.getPoints().clear();
                polyline.setVisible(false);
                if (selectionPolygon.size() >= 3)
                    selectLinesInPolygon(selectionSelect);
                else if (selectionPolygon.size() == 1)
                    selectLineAtPoint(startX, startY, selectionSelect);
                selectionPolygon.clear();
            }
        } else if (contextX == event.getScreenX() && contextY == event.getScreenY()) {
            // A plain right click opens the menu at the press position and a plain left click
            // reruns the stored action; right clicks with Ctrl or Alt are left to the selection.
            if (event.getButton() == MouseButton.SECONDARY && !event.isControlDown() && !event.isAltDown()) {
                itemDeaktivieren.setVisible(ansicht.getDisplayType() != DisplayTypes.VOLUMEN); // volumes cannot be deactivated
                contextMenuGrafik.show(plan3D, contextX, contextY);
            } else if (event.getButton() == MouseButton.PRIMARY) {
                runContextMenu();
            }
        } else if (anim.isAnimation() && anim.modus == AnimationModus.MOVE) {
        	// After a drag in MOVE mode the view switches to PITCH, with the anim.pitch value set
        	// by the last drag step.
        	anim.modus = AnimationModus.PITCH;
        }
    }

    /**
     * Handle mouse dragged event: rotate, move or zoom the view, or extend the
     * selection polygon.
     * 
     * @param event the mouse event
     */
    @FXML
    private void handle_Mouse_Dragged(MouseEvent event) {
        // The first drag after a pinch gesture only rebases the start point, so the offset between
        // gesture and pointer is not turned into a rotation.
        if (finish) {
            startX = event.getX();
            startY = event.getY();
            finish = false;
            return;
        }
        if (zoom) // use pinch zoom
            return;

        if (anim.isAnimation()) {
        	mainApp.getDataModel().setSaved(false);
            double x = event.getX();
            double y = event.getY();
            // World distance per pixel of drag: max(D / 5, D + Abstand) / zoom / height * 115,
            // with D = ansicht.getDiameter(). For D 100, Abstand 0, zoom 1 and a 600 pixel view
            // this is 100 / 600 * 115 ≈ 19.2; the D / 5 floor keeps the step above zero as Abstand
            // approaches -D.
            double delta = Math.max(ansicht.getDiameter() / 5.0, ansicht.getDiameter() + anim.viewpos.Abstand) / anim.zoom /  plan3DView.getHeight() * 115;
            if (!selectionPolygon.isEmpty() && (event.getButton() == MouseButton.PRIMARY || event.getButton() == MouseButton.SECONDARY)) {
                endPosition = new Point2D(x, y);
                // Lasso mode: keep adding polygon vertices; polygon mode: show live rubber-band line:
                if (selectionLasso) {
                    // The lasso records every drag position as a vertex.
                    selectionPolygon.add(new Point2D(x, y));
                    polygon.getPoints().add(x);
                    polygon.getPoints().add(y);
                } else if (polygon.getPoints().size() >= 2 && startPosition.distance(endPosition) >= 8) {
                    // Rubber band from the last stored vertex to the pointer, shown once the
                    // pointer is at least 8 pixels from the press.
                    polyline.getPoints().clear();
                    polyline.getPoints().add(polygon.getPoints().get(polygon.getPoints().size() - 2));
                    polyline.getPoints().add(polygon.getPoints().get(polygon.getPoints().size() - 1));
                    polyline.getPoints().add(x);
                    polyline.getPoints().add(y);
                    polyline.setVisible(true);
                } else if (polygon.getPoints().size() >= 2) {
                    polyline.getPoints().clear();
                    polyline.setVisible(false);
                } else {
                    // With no first vertex in the outline the selection is dropped.
                    selectionPolygon.clear();
                    polyline.getPoints().clear();
                    polyline.setVisible(false);
                }
            } else if (event.getButton() == MouseButton.PRIMARY) { // rotation
                // One pixel turns one degree. Neigung is clamped to -90..90 and Azimut wrapped
                // into 0..360, then both are rounded: Azimut 350 dragged 20 pixels right becomes
                // 10.
                anim.viewpos.Azimut += (x - startX);
                anim.viewpos.Neigung -= (y - startY);
                if (anim.viewpos.Neigung > 90) anim.viewpos.Neigung = 90;
                if (anim.viewpos.Neigung < -90) anim.viewpos.Neigung = -90;
                while (anim.viewpos.Azimut < 0) anim.viewpos.Azimut += 360;
                while (anim.viewpos.Azimut >= 360) anim.viewpos.Azimut -= 360;
                anim.viewpos.Neigung = Math.round(anim.viewpos.Neigung);
                anim.viewpos.Azimut = Math.round(anim.viewpos.Azimut);
            } else if (event.getButton() == MouseButton.SECONDARY) { // translation
                // Pans the centre relative to the view: horizontal drag moves in the ground plane
                // along cos and sin of Azimut, while vertical drag splits by Neigung into a z part
                // (cos) and a ground-plane part (sin) turned by Azimut.
                double neig = anim.viewpos.Neigung * Math.PI / 180;
                double azim = anim.viewpos.Azimut * Math.PI / 180;
                anim.viewpos.Zentrum.x -= delta * (x - startX) * Math.cos(azim);
                anim.viewpos.Zentrum.y += delta * (x - startX) * Math.sin(azim);
                anim.viewpos.Zentrum.z += delta * (y - startY) * Math.cos(neig);
                double horiz = delta * (y - startY) * Math.sin(neig);
                anim.viewpos.Zentrum.x -= horiz * Math.sin(azim);
                anim.viewpos.Zentrum.y -= horiz * Math.cos(azim);
            } else if (event.getButton() == MouseButton.MIDDLE) { // distance
            	// A middle-button drag changes Abstand by the same per-pixel delta.
            	anim.viewpos.Abstand += delta * (y - startY);
            }
            // Momentum for PITCH is the drag step times 100 over frames, so 5 pixels with 50
            // frames gives 10; every drag step ends in MOVE.
            anim.pitch = (int) ((x - startX) * 100 / anim.frames);
            startX = x;
            startY = y;
            anim.modus = AnimationModus.MOVE;
        }
    }

    /**
     * Handle scroll event.
     * 
     * @param event the scroll event
     */
    @FXML
    private void handle_Scroll(ScrollEvent event) {
        if (touch) // deactivate scroll events when touch events are used
            return;

        // Modifier state is refreshed here too, so holding Ctrl selects the fine step without any
        // key event.
        updateKeyModus(event.isShiftDown(), event.isControlDown());
        if (event.isDirect() || event.isInertia()) { // ignore direct Scroll and FingerGesture
            event.consume();
            return;
        }

        // hide context menu, if open:
        contextMenuGrafik.hide();
        plan3D.requestFocus();

        // Zooms toward the pointer: the centre shifts by the pointer's offset from the view centre
        // scaled by delta, and Abstand changes, both in the direction of the wheel.
        if (anim.isAnimation()) {
            mainApp.getDataModel().setSaved(false);
            if (anim.modus == AnimationModus.AUTO)
            	anim.MausPositionSetzen();
            anim.modus = AnimationModus.MOVE;
            double x = event.getX();
            double y = event.getY();
            // Ctrl makes the step ten times finer.
            double speed = 10.0;
            if (keyModus == KeyModusTypes.CTRL)
                speed = 1.0;
            // Shift per pixel of offset, negative for positive DeltaY: for D 100, Abstand 0, zoom
            // 1, a 600 pixel view and speed 10 it is -100 / 600 * 10 ≈ -1.67.
            double delta = -Math.signum(event.getDeltaY()) * Math.max(ansicht.getDiameter() / 5.0, ansicht.getDiameter() + anim.viewpos.Abstand) / anim.zoom /  plan3DView.getHeight() * speed;
            double neig = anim.viewpos.Neigung * Math.PI / 180;
            double azim = anim.viewpos.Azimut * Math.PI / 180;
            anim.viewpos.Zentrum.x -= delta * (x - plan3DView.getWidth() / 2) * Math.cos(azim);
            anim.viewpos.Zentrum.y += delta * (x - plan3DView.getWidth() / 2) * Math.sin(azim);
            anim.viewpos.Zentrum.z += delta * (y - plan3DView.getHeight() / 2) * Math.cos(neig);
            double horiz = delta * (y - plan3DView.getHeight() / 2) * Math.sin(neig);
            anim.viewpos.Zentrum.x -= horiz * Math.sin(azim);
            anim.viewpos.Zentrum.y -= horiz * Math.cos(azim);
            // Abstand changes by max(D / 5, D + Abstand) / zoom * speed per wheel event; with the
            // numbers above it drops by 1000 for a positive DeltaY.
            double delta_dist = Math.max(ansicht.getDiameter() / 5.0, ansicht.getDiameter() + anim.viewpos.Abstand) / anim.zoom * speed;
            anim.viewpos.Abstand -= delta_dist * Math.signum(event.getDeltaY());
        }
    }
    
    /**
     * Handle touch pressed event.
     * 
     * @param event the touch event
     */
    @FXML
    private void handle_Touch_Pressed(TouchEvent event) {
        touch = true;      // activate use of touch events => deactivate use of Scroll events
    }

    /**
     * Handle touch released event.
     * 
     * @param event the touch event
     */
    @FXML
    private void handle_Touch_Released(TouchEvent event) {
        // use pitch after release touch dragged:
        if (anim.pitch != 0)
        	anim.modus = AnimationModus.PITCH;
    }

    /**
     * Handle zoom started event.
     * 
     * @param event the zoom event
     */
    @FXML
    private void handle_Zoom_Started(ZoomEvent event) {
        zoom = true;
        start = true;
    }

    /**
     * Handle zoom finished event.
     * 
     * @param event the zoom event
     */
    @FXML
    private void handle_Zoom_Finished(ZoomEvent event) {
        zoom = false;
        finish = true;
    }

    /**
     * Handle zoom event.
     * 
     * @param event the zoom event
     */
    @FXML
    private void handle_Zoom(ZoomEvent event) {
        // The first event of a gesture only records its position, so the pan below starts from
        // there.
        if (start) {
            zoomX = event.getX();
            zoomY = event.getY();
            start = false;
            return;
        }
        if (anim.isAnimation()) {
        	mainApp.getDataModel().setSaved(false);
            if (anim.modus == AnimationModus.AUTO)
            	anim.MausPositionSetzen();
            anim.modus = AnimationModus.MOVE;
            double x = event.getX();
            double y = event.getY();
            // First pans by how far the gesture centre moved since the last event, using the same
            // per-pixel scale as a drag.
            double delta = Math.max(ansicht.getDiameter() / 5.0, ansicht.getDiameter() + anim.viewpos.Abstand) / anim.zoom / plan3DView.getHeight() * 115;
            double neig = anim.viewpos.Neigung * Math.PI / 180;
            double azim = anim.viewpos.Azimut * Math.PI / 180;
            anim.viewpos.Zentrum.x -= delta * (x - zoomX) * Math.cos(azim);
            anim.viewpos.Zentrum.y += delta * (x - zoomX) * Math.sin(azim);
            anim.viewpos.Zentrum.z += delta * (y - zoomY) * Math.cos(neig);
            double horiz = delta * (y - zoomY) * Math.sin(neig);
            anim.viewpos.Zentrum.x -= horiz * Math.sin(azim);
            anim.viewpos.Zentrum.y -= horiz * Math.cos(azim);
            // Then zooms toward the gesture point: with factor 1.02, D 100, Abstand 0, zoom 1 and
            // a 600 pixel view, delta = -0.02 * 100 / 600 * 150 = -0.5 per pixel of offset from
            // the view centre, and Abstand changes by -0.02 * 100 * 150 = -300.
            delta = -(event.getZoomFactor() - 1.0) * Math.max(ansicht.getDiameter() / 5.0, ansicht.getDiameter() + anim.viewpos.Abstand) / anim.zoom / plan3DView.getHeight() * 150;
            anim.viewpos.Zentrum.x -= delta * (x - plan3DView.getWidth() / 2) * Math.cos(azim);
            anim.viewpos.Zentrum.y += delta * (x - plan3DView.getWidth() / 2) * Math.sin(azim);
            anim.viewpos.Zentrum.z += delta * (y - plan3DView.getHeight() / 2) * Math.cos(neig);
            horiz = delta * (y - plan3DView.getHeight() / 2) * Math.sin(neig);
            anim.viewpos.Zentrum.x -= horiz * Math.sin(azim);
            anim.viewpos.Zentrum.y -= horiz * Math.cos(azim);
            double delta_dist = -Math.max(ansicht.getDiameter() / 5.0, ansicht.getDiameter() + anim.viewpos.Abstand) / anim.zoom * 150;
            anim.viewpos.Abstand += delta_dist * (event.getZoomFactor() - 1.0);
            // Base point for the next event's pan.
            zoomX = x;
            zoomY = y;
        }
    }

    /**
     * Handle rotate event.
     * 
     * @param event the rotate event
     */
    @FXML
    private void handle_Rotate(RotateEvent event) {
        // Turns Azimut by the gesture angle, reversed while Neigung is negative, and wraps the
        // result into 0..360.
        if (anim.isAnimation()) {
        	mainApp.getDataModel().setSaved(false);
            if (anim.modus == AnimationModus.AUTO)
            	anim.MausPositionSetzen();
            anim.modus = AnimationModus.MOVE;
            // todo: rotate also viewpos.Neigung: 2D- to 3D-rotation!
            if (anim.viewpos.Neigung >= 0)
            	anim.viewpos.Azimut += event.getAngle();
            else
            	anim.viewpos.Azimut -= event.getAngle();
            while (anim.viewpos.Azimut < 0)
            	anim.viewpos.Azimut += 360;
            while (anim.viewpos.Azimut >= 360)
            	anim.viewpos.Azimut -= 360;
        }
    }

    /**
     * Handle key pressed event.
     * 
     * @param event the key event
     */
    @FXML
    private void handle_Key_Pressed(KeyEvent event) {
        // Keys act only while the animation runs.
        if (anim.isAnimation()) {
            String key = event.getCode().getName();
            updateKeyModus(event.isShiftDown(), event.isControlDown());

            // Enter/ Space:
            if (key.equals("Space") || key.equals("Enter")) {
                // Enter in the label field moves focus back to the pane, which commits the label
                // through the focus listener.
                if (key.equals("Enter") && bezeichnungField.isVisible()) {
                    plan3D.requestFocus();
                    event.consume();
                } else if (anim.modus == AnimationModus.MAUS) {
                    if (anim.n_Animation >= anim.n_Frames)
                        anim.n_Animation = 0;
                    anim.modus = AnimationModus.AUTO;
                    keyModus = KeyModusTypes.NONE;
                    event.consume();
                    return;
                } else if (anim.modus == AnimationModus.PITCH) {
                	anim.modus = AnimationModus.MAUS;
                    event.consume();
                    return;
                } else if (anim.modus == AnimationModus.AUTO) {
                	anim.modus = AnimationModus.MAUS;
                	anim.MausPositionSetzen();
                    event.consume();
                    return;
                }
            }
            // Esc:
            if (key.equals("Esc")) {
                // Esc cancels in order of precedence: an open label edit, then a selection in
                // progress, then the cursor highlight.
                if (bezeichnungField.isVisible()) {
                    bezeichnungField.setVisible(false);
                    // Restores the field text and clears bezeichnungLinie, so the focus listener
                    // stores nothing when focus moves to the pane.
                    if (bezeichnungLinie != null)
                    	bezeichnungField.setText(bezeichnungLinie.getBezeichnung());
                    bezeichnungLinie = null;
                    plan3D.requestFocus();
                    event.consume();
                } else if (!selectionPolygon.isEmpty()) {
                    polygon.getPoints().clear();
                    polygon.setVisible(false);
                    selectionPolygon.clear();
                    polyline.getPoints().clear();
                    polyline.setVisible(false);
                    event.consume();
                } else {
                    // Cursor löschen:
                    linieCursor = null;
                    linieMess = null;
                    draw();
                }
            }

            // Rotate:
            if (keyModus == KeyModusTypes.NONE) {
                // Plain arrows turn by 5 degrees; Azimut wraps around, Neigung clamps at ±90.
                int delta_rot = 5;
                if (key.equals("Left")) {
                	anim.viewpos.Azimut -= delta_rot;
                    while (anim.viewpos.Azimut < 0)
                    	anim.viewpos.Azimut += 360;
                    anim.modus = AnimationModus.MOVE;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Right")) {
                	anim.viewpos.Azimut += delta_rot;
                    while (anim.viewpos.Azimut >= 360)
                    	anim.viewpos.Azimut -= 360;
                    anim.modus = AnimationModus.MOVE;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Down")) {
                	anim.viewpos.Neigung -= delta_rot;
                	if (anim.viewpos.Neigung < -90) anim.viewpos.Neigung = -90;
                	anim.modus = AnimationModus.MOVE;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Up")) {
                	anim.viewpos.Neigung += delta_rot;
                	if (anim.viewpos.Neigung > 90) anim.viewpos.Neigung = 90;
                	anim.modus = AnimationModus.MOVE;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                }
                // Rounding runs after every key in this mode, arrow or not.
                anim.viewpos.Neigung = Math.round(anim.viewpos.Neigung);
                anim.viewpos.Azimut = Math.round(anim.viewpos.Azimut);
            } else if (keyModus == KeyModusTypes.SHIFT) {
                // Verschieben:
                double delta_trans = Math.max(ansicht.getDiameter() / 5.0, ansicht.getDiameter() + anim.viewpos.Abstand) / anim.zoom * (5.0 / 2.0);
                // Shift with arrows pans by max(D / 5, D + Abstand) / zoom * 2.5 per press,
                // resolved through Azimut and Neigung like a mouse pan.
                double x = 0;
                double y = 0;
                if (key.equals("Left")) {
                	x = -delta_trans;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Right")) {
                	x = delta_trans;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Down")) {
                	y = delta_trans;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Up")) {
                	y = -delta_trans;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                }
                // Only the four arrows produce a move; any other key leaves x and y at 0.
                if (x != 0 || y != 0) {
                    double neig = anim.viewpos.Neigung * Math.PI / 180;
                    double azim = anim.viewpos.Azimut * Math.PI / 180;
                    anim.viewpos.Zentrum.x -= x * Math.cos(azim);
                    anim.viewpos.Zentrum.y += x * Math.sin(azim);
                    anim.viewpos.Zentrum.z += y * Math.cos(neig);
                    double horiz = y * Math.sin(neig);
                    anim.viewpos.Zentrum.x -= horiz * Math.sin(azim);
                    anim.viewpos.Zentrum.y -= horiz * Math.cos(azim);
                    anim.modus = AnimationModus.MOVE;
                }
            } else if (keyModus == KeyModusTypes.CTRL) {
                // Zoom:
                double delta_dist = Math.max(ansicht.getDiameter() / 5.0, ansicht.getDiameter() + anim.viewpos.Abstand) / anim.zoom * 10.0;
                // Ctrl with Up or Down changes Abstand by ten times max(D / 5, D + Abstand) /
                // zoom; Left and Right are consumed but change nothing.
                if (key.equals("Left")) {
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Right")) {
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Up")) {
                	anim.viewpos.Abstand -= delta_dist;
                	anim.modus = AnimationModus.MOVE;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Down")) {
                	anim.viewpos.Abstand += delta_dist;
                	anim.modus = AnimationModus.MOVE;
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                }
            } else if (keyModus == KeyModusTypes.SHIFT_CTRL) {
                // Animation:
                if (key.equals("Left")) {
                    // Shift with Ctrl navigates keyframes: arrows step, Home and End jump, E
                    // inserts, S updates and A restarts from the first frame.
                    animationLeft();
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Right")) {
                    animationRight();
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("Home")) {
                    animationFirst();
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("End")) {
                    animationLast();
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("E")) {
                    animationInsert();
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("S")) {
                    animationUpdate();
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                } else if (key.equals("A")) {
                    initAnimation();
                    mainApp.getDataModel().setSaved(false);
                    event.consume();
                }
            }
        }
    }

    /**
     * Handle key released event.
     * 
     * @param event the key event
     */
    @FXML
    private void handle_Key_Released(KeyEvent event) {
        if (anim.isAnimation()) {
            updateKeyModus(event.isShiftDown(), event.isControlDown());
        }
    }
    
    /**
     * Both modifiers together take precedence over either alone, giving four exclusive modes.
     */
    private void updateKeyModus(boolean shiftDown, boolean ctrlDown) {
        if (shiftDown && ctrlDown)
            keyModus = KeyModusTypes.SHIFT_CTRL;
        else if (shiftDown)
            keyModus = KeyModusTypes.SHIFT;
        else if (ctrlDown)
            keyModus = KeyModusTypes.CTRL;
        else
            keyModus = KeyModusTypes.NONE;
    }

    /**
     * Load 3D Lines to canvas.
     * 
     * @param caveList: List of Höhle objects
     * @param caveData: List of Linie objects to be displayed in the canvas
     * @param grayData: List of Linie objects to be displayed in gray
     * @param setup: Current Setup object
     * @param ribbon: Current Ribbon object
     * @param farben: Current Farben object
     * @param contour: Current Contour object
     */
    public void load3DLines(ObservableList<Höhle> caveList, ObservableList<Linie> caveData, 
    		ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben, Contour contour) {
        // Resets the status flag and touch mode and stores the shown list for hit tests; nothing
        // else happens while the view is hidden or there are no caves.
        status = false;
        touch = false;
    	this.caveData = caveData;
        if (plan3D.isVisible() && caveList.size() > 0) {
            anim.modus = AnimationModus.MOVE;
            bezeichnungField.setVisible(false);
            // On first use with no stored keyframes, three default positions at Azimut 30, 270 and
            // 150 with Neigung -45 around the model centre are created, the same set animation360
            // builds from Azimut 30.
            if (ansicht.isInit()) {
            	anim.Init();
                if (ansicht.getPositionen().size() == 0) {
                	ansicht.setViewpos(new Position(30.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
                    ansicht.getPositionen().add(new Position(30.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
                    ansicht.getPositionen().add(new Position(270.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
                    ansicht.getPositionen().add(new Position(150.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
                	ribbonController.handlePlan_Übersicht();
                }
                ansicht.setInit(false);
                ansicht.setCenter(false);
            } 
            // isCenter rebuilds the same three defaults even when keyframes exist.
            if (ansicht.isCenter()) {
            	anim.Init();
                ansicht.getPositionen().clear();
            	ansicht.setViewpos(new Position(30.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
                ansicht.getPositionen().add(new Position(30.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
                ansicht.getPositionen().add(new Position(270.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
                ansicht.getPositionen().add(new Position(150.0, -45.0, 0.0, mainApp.getDataModel().getAnsicht().getPunktZentrum()));
            	ribbonController.handlePlan_Übersicht();
                ansicht.setCenter(false);
            }
            // anim.viewpos is set from ansicht's stored position and anim's keyframes are replaced
            // by ansicht's; the render loop writes the position back every frame, and
            // setVisible(false) saves it as well.
            anim.viewpos.Set(ansicht.getViewpos());
            anim.RemoveAll();
            for (Position pos : ansicht.getPositionen()) anim.Add(pos);
            // On-screen drawing; print3DLines switches printing on instead.
            ansicht.setPrinting(false);
            // Volume display.
            if (ansicht.getDisplayType() != DisplayTypes.ANIMATION) {
                ansicht.prepare3DLegende(caveList, ribbon);
                caveFrame = ansicht.getCaveFrame();
                // Texture lookup order: a file next to the open document, then the working
                // directory, otherwise the scale image generated from farben.
                Image texture_z = farben.createScaleColorImage();
                if (mainApp.getFile() != null) {
	                File textureFile = new File(mainApp.getFile().getParent(), "texture_z.png");
	                if (textureFile == null || !textureFile.exists()) {
	                	textureFile = new File("texture_z.png"); // try local path
	                }
	                if (textureFile != null && textureFile.exists())
	                	texture_z = new Image("file:" + textureFile.getPath());
                }
                farben.setRahmenfarbe(Color.GRAY);
                ansicht.calcLayout(caveList, caveData, ribbon.getDisplayType(), ribbon, farben);
                ansicht.clearVolumes();
                // After clearVolumes, envelopes for the shown and the gray lines go into one
                // volume list, the gray ones with 36 as last argument, followed by the frame
                // volumes.
                ansicht.calcEnvelopes(caveList, caveData, plan3DView.getWidth(), plan3DView.getHeight(), setup, ribbon, texture_z.getHeight(), 0);
                ansicht.calcEnvelopes(caveList, grayData, plan3DView.getWidth(), plan3DView.getHeight(), setup, ribbon, texture_z.getHeight(), 36);
                ansicht.calcFrameVolumes(caveFrame, plan3DView.getWidth(), plan3DView.getHeight(), setup, ribbon, texture_z.getHeight());
                // frames is the number of frames between two keyframes, as n_Animation = frames *
                // position below relies on; 5 s at a 40 ms frame time gives 125.
                anim.time = setup.getFrameTimeVolumen();
                anim.frames = (setup.getAnimationTime() * 1000 / setup.getFrameTimeVolumen());

                if (ribbon.getLayoutBackground() == LayoutBackground.WEISS)
                    plan3DView.setStyle("-fx-background-color: #ffffff;");
                else if (ribbon.getLayoutBackground() == LayoutBackground.GRAU)
                    plan3DView.setStyle("-fx-background-color: linear-gradient(#444444 0%, #aaaaaa 100%);");
                else
                    plan3DView.setStyle("-fx-background-color: #000000;");

                // Materials are recreated, so colour and layout changes take effect; specular
                // white is added when VolumenGlanz is on.
                for (int i = 0; i <= 39; i++) {
                	color[i] = new PhongMaterial();
                    color[i].setDiffuseColor(farben.getExportFarbe(i));
                    if (setup.isVolumenGlanz()) 
                    	color[i].setSpecularColor(Color.WHITE);
                }
                frame = new PhongMaterial();
                if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ)
                    frame.setDiffuseColor(Color.LIGHTGRAY);
                else if (ribbon.getLayoutBackground() == LayoutBackground.WEISS)
                    frame.setDiffuseColor(Color.GRAY);
                else
                    frame.setDiffuseColor(farben.getExportFarbe(35));
                gray = new PhongMaterial();
                gray.setDiffuseColor(farben.getExportFarbe(36));

                tiefe = new PhongMaterial();
                texture = new PhongMaterial();
                // Only the material for the active colouring receives a map; the others stay
                // plain.
                if (ribbon.getLayoutLineColors() == LayoutLineColors.TIEFE) {
                	tiefe.setDiffuseMap(texture_z);
                    if (setup.isVolumenGlanz()) 
                    	tiefe.setSpecularColor(Color.WHITE);
                } else if (ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_1) {
                	texture.setDiffuseMap(new Image("/de/bratator/images/texture_1.png"));
                    if (mainApp.getFile() != null) {
	                    File textureFile = new File(mainApp.getFile().getParent(), "texture_1.png");
	                    if (textureFile == null || !textureFile.exists()) {
	                    	textureFile = new File("texture_1.png"); // try local path
	                    }
	                    if (textureFile != null && textureFile.exists())
	                    	texture.setDiffuseMap(new Image("file:" + textureFile.getPath()));
                    }
                    if (setup.isVolumenGlanz()) 
                    	texture.setSpecularColor(Color.WHITE);
                } else if (ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_2) {
                	texture.setDiffuseMap(new Image("/de/bratator/images/texture_2.png"));
                    if (mainApp.getFile() != null) {
	                    File textureFile = new File(mainApp.getFile().getParent(), "texture_2.png");
	                    if (textureFile == null || !textureFile.exists()) {
	                    	textureFile = new File("texture_2.png"); // try local path
	                    }
	                    if (textureFile != null && textureFile.exists())
	                    	texture.setDiffuseMap(new Image("file:" + textureFile.getPath()));
                    }
                    if (setup.isVolumenGlanz()) 
                    	texture.setSpecularColor(Color.WHITE);
                } else if (ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_3) {
                	texture.setDiffuseMap(new Image("/de/bratator/images/texture_3.png"));
                    if (mainApp.getFile() != null) {
	                    File textureFile = new File(mainApp.getFile().getParent(), "texture_3.png");
	                    if (textureFile == null || !textureFile.exists()) {
	                    	textureFile = new File("texture_3.png"); // try local path
	                    }
	                    if (textureFile != null && textureFile.exists())
	                    	texture.setDiffuseMap(new Image("file:" + textureFile.getPath()));
                    }
                    if (setup.isVolumenGlanz()) 
                    	texture.setSpecularColor(Color.WHITE);
                }

                // Builds the volume node tree when none is there or the pane holds the line
                // display: subScene first, with the canvas on top for the legend.
                if (canvas == null || plan3D.getChildren().size() < 2 || plan3D.getChildren().get(0) != subScene) {
                	camera = new PerspectiveCamera(true);
                	camera.setNearClip(0.1);
                	camera.setFarClip(1000000);
                    root = new Group();
                    subScene = new SubScene(root, plan3D.getWidth(), plan3D.getHeight(), true, SceneAntialiasing.BALANCED);
                    subScene.setCamera(camera);
                    canvas = new Canvas(plan3DView.getWidth(), plan3DView.getHeight());
                    gc = canvas.getGraphicsContext2D();
                    plan3D.getChildren().clear();
                    plan3D.getChildren().add(subScene);
                    plan3D.getChildren().add(canvas);
                }
            } else {
                // Line display.
                ansicht.prepare3DLegende(caveList, ribbon);
                caveFrame = ansicht.getCaveFrame();
                caveGrid = ansicht.getCaveGrid();

                // The frame colour follows the background setting.
                if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ)
                	farben.setRahmenfarbe(Color.LIGHTGRAY);
                else if (ribbon.getLayoutBackground() == LayoutBackground.GRAU)
                	farben.setRahmenfarbe(Color.BLACK);
                else
                	farben.setRahmenfarbe(Color.DIMGRAY);
                ansicht.calcLayout(caveList, caveData, ribbon.getDisplayType(), ribbon, farben);
                anim.time = setup.getFrameTime();
                anim.frames = (setup.getAnimationTime() * 1000 / setup.getFrameTime());

                // Rebuilds the pane as canvas, label field, selection outline and rubber band, in
                // that stacking order, when the line nodes are not in place.
                if (canvas == null || plan3D.getChildren().size() < 1 || plan3D.getChildren().get(0) != canvas) {
                    plan3D.getChildren().clear();
                    canvas = new Canvas(plan3DView.getWidth(), plan3DView.getHeight());
                    gc = canvas.getGraphicsContext2D();
                    ansicht.drawBackground(gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
                    plan3D.getChildren().add(canvas);
                    plan3D.getChildren().add(bezeichnungField);
                    plan3D.getChildren().add(polygon);
                    plan3D.getChildren().add(polyline);
                    polygon.setVisible(false);
                    polyline.setVisible(false);
                }
                gc.setFont(Font.font("SansSerif", 12));
                // The contour file is loaded once, from its stored path or else by its name next
                // to the open document; ContourLoad then prevents reloading.
                if (!contour.getContourFile().isEmpty() && contour.isContourDisplay() && !contour.isContourLoad()) {
                	File contourFile = new File(contour.getContourFile());
                	if (contourFile != null) {
                		if (!contourFile.exists() && mainApp.getFile() != null)
                			contourFile = new File(mainApp.getFile().getParent(), contourFile.getName());
                		if (contourFile != null && contourFile.exists()) {
                    		contour.loadContour(contourFile);
                    		contour.setContourLoad(true);
                    	}
                	}
                }
            }
            // Precomputes the frames between keyframes; if that fails the view stays in MOVE. The
            // frame counter is then placed at the stored keyframe position.
            if (!anim.Berechnen(anim.frames, anim.repeat))
            	anim.modus = AnimationModus.MOVE;
        	anim.n_Animation = (int) (anim.frames * ansicht.getPosition());
        	
            // Highlights the first selected table line only when it is among the shown lines.
            linieCursor = cavedatatableController.getFirstSelectedLine();
            if (!caveData.contains(linieCursor))
                linieCursor = null;
            linieMess = null;

            // Starts a render thread only if no animation is running; the thread's generation
            // number is captured in run.
            if (!anim.isAnimation()) {
            	anim.Start();
            	final int run = ++animationRun;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop ends once anim.Stop() makes isAnimation() false, as
                        // setVisible(false) does, or once a later start runs its own loop. The
                        // second check after the sleep drops the frame that would follow a stop
                        // during the pause.
                        while (anim.isAnimation() && run == animationRun) {
                            try {
                                Thread.sleep(anim.time);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            if (anim.isAnimation() && run == animationRun) {
                            	// Each frame is posted to the FX thread, because scene nodes and
                            	// the canvas may only be changed there.
                            	Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                    	// Hiding the view nulls gc, so a frame queued before
                                    	// setVisible(false) does nothing.
                                    	if (gc == null)
                                    		return;
                                    	// Ribbon, setup and farben are read afresh each frame, so
                                    	// settings changed elsewhere show on the next frame.
                                    	Ribbon ribbon = mainApp.getDataModel().getRibbon();
                                    	Setup setup = mainApp.getDataModel().getSetup();
                                    	Farben farben = mainApp.getDataModel().getFarben();
                                        // Shows Azimut and Neigung except while paused or on the
                                        // first frame after a redraw request; SPRINGE keeps status
                                        // false so keyframe messages stay.
                                        if (anim.modus != AnimationModus.MAUS && status)
                                            bratatorController.setStatus(Messages.getString("Plan3DController.Azimut") + ": " + String.format("%.0f", anim.viewpos.Azimut) + "°, "
                                                    + Messages.getString("Plan3DController.Neigung") + ": " + String.format("%.0f", anim.viewpos.Neigung) + "°");
                                        if (anim.modus != AnimationModus.SPRINGE)
                                            status = true;
                                        // m feeds setMatrix in the line display; a null result or
                                        // a diameter under 0.01 skips the whole frame.
                                        Matrix m = anim.NaechstesBild(anim.repeat, ansicht.getDiameter(), anim.zoom * plan3DView.getHeight() / 600, ribbon.isParallel());
                                        if (m != null && ansicht.getDiameter() >= 0.01) {
                                        	// Writes the camera position back, so ansicht always
                                        	// holds the latest view.
                                        	ansicht.getViewpos().Set(anim.viewpos);
                                            if (ansicht.getDisplayType() != DisplayTypes.ANIMATION) {
                                                // The volume display rebuilds the whole scene every
                                                // frame: lights, one MeshView per volume, and the
                                                // legend on the cleared canvas.
                                                root.getChildren().removeAll(root.getChildren());
                                                gc.clearRect(0, 0, plan3DView.getWidth(), plan3DView.getHeight());
                                                // Transforms act last in the list first: the centre
                                                // moves to the origin, the model turns by Azimut
                                                // about z, then by 90 - Neigung about x, so Neigung
                                                // -45 tilts by 135 degrees.
                                                Translate zentrum = new Translate(-anim.viewpos.Zentrum.x, -anim.viewpos.Zentrum.y, -anim.viewpos.Zentrum.z);
                                                Rotate neigung = new Rotate(90 - anim.viewpos.Neigung, 0, 0, 0, Rotate.X_AXIS);
                                                Rotate azimut = new Rotate(anim.viewpos.Azimut, 0, 0, 0, Rotate.Z_AXIS);
                                                // Perspective uses a 62 degree field at distance D +
                                                // Abstand; parallel uses a 1 degree field from 69.5
                                                // times that distance.
                                                if (!ribbon.isParallel()) {
                                                	camera.setFieldOfView(62);
                                                    camera.setTranslateZ(-1.0 * ansicht.getDiameter() - anim.viewpos.Abstand);
                                                } else {
                                                    camera.setFieldOfView(1);
                                                    camera.setTranslateZ(-69.5 * (ansicht.getDiameter() + anim.viewpos.Abstand));
                                                }
                                                // Clip planes follow the distance: for D 100 and
                                                // Abstand 0, near is 2 and far 400 in perspective,
                                                // and near 139 and far 7250 in parallel.
                                                double distanz = Math.abs(camera.getTranslateZ());
                                                camera.setNearClip(Math.max(0.1, 0.02 * distanz));
                                                camera.setFarClip(distanz + 3.0 * ansicht.getDiameter());

                                                // Lights are added only with VolumenAmbient; the
                                                // point light sits at -2D on every axis.
                                                if (setup.isVolumenAmbient()) {
                                                	AmbientLight umgebungsLicht = new AmbientLight(Color.rgb(150, 150, 150));
                                                    PointLight punktLicht = new PointLight(Color.rgb(200, 200, 200));
                                                    punktLicht.getTransforms().add(new Translate(-2.0 * ansicht.getDiameter(), -2.0 * ansicht.getDiameter(), -2.0 * ansicht.getDiameter()));
                                                    root.getChildren().addAll(umgebungsLicht, punktLicht);
                                                }
                                                // i pairs each volume with the line at the same
                                                // index in getVolumesLinien.
                                                int i = 0;
                                                for (TriangleMesh volume : ansicht.getVolumes()) {
                                                    MeshView cave = new MeshView(volume);
                                                    cave.setDrawMode(DrawMode.FILL);
                                                    // Material order: colour indices 35 and 36 first,
                                                    // then TIEFE, then any texture, else the colour at
                                                    // the line's index.
                                                    if (ansicht.getVolumesLinien().get(i).getColorIndex() == 35)
                                                        cave.setMaterial(frame);
                                                    else if (ansicht.getVolumesLinien().get(i).getColorIndex() == 36)
                                                        cave.setMaterial(gray);
                                                    else if (ribbon.getLayoutLineColors() == LayoutLineColors.TIEFE)
                                                        cave.setMaterial(tiefe);
                                                    else if (ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_1 || ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_2 || ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_3)
                                                        cave.setMaterial(texture);
                                                    else
                                                        cave.setMaterial(color[(int) ansicht.getVolumesLinien().get(i).getColorIndex()]);
                                                    cave.getTransforms().addAll(neigung, azimut, zentrum);
                                                    root.getChildren().add(cave);
                                                  
                                                    // Stores the centre of the mesh's on-screen bounds
                                                    // as the line's PunktDC, in screen coordinates,
                                                    // which is the space searchVolume gets in
                                                    // runContextMenu.
                                                    try {
                                                        Bounds localBounds = cave.localToScreen(cave.getBoundsInLocal());
                                                        ansicht.getVolumesLinien().get(i).getPunktDC().Set((localBounds.getMaxX() + localBounds.getMinX()) / 2, (localBounds.getMaxY() + localBounds.getMinY()) / 2, 0.0);
                                                    } catch (Exception e) {
                                                    } // screen position not available: ignore
                                                    i++;
                                                }
                                                // gray lines and markers are not drawn in the volume view
                                                ansicht.drawFarbLegende(caveData, mainApp.getDataModel().getEbenen(), mainApp.getDataModel().getVermesser(), gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon, farben);
                                            } else {
                                            	// Line display: all line sets are projected with
                                            	// this frame's matrix, then each later call paints
                                            	// over earlier ones in this order: background, gray
                                            	// lines, depth-sorted lines, markers, cursor, frame,
                                            	// grid, contour, legend.
                                            	ansicht.setMatrix(m);
                                            	ansicht.calcLinien(caveList, caveData, ribbon.getDisplayType(), ribbon, farben, setup);
                                            	ansicht.calcLinien(caveList, grayData, ribbon.getDisplayType(), ribbon, farben, setup);
                                            	ansicht.calcFrame(caveList, caveFrame, farben);
                                            	ansicht.calcGrid(caveList, caveGrid, farben);
                                                if (contour.isContourDisplay())
                                                	ansicht.calcContour(caveList, contour.getContourLines(), farben, ribbon);
                                                // Screen scale is 1; printing uses 0.71 * scale.
                                                ansicht.setScale(1.0);
                                                ansicht.drawBackground(gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
                                                ansicht.drawGrayLines(grayData, gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
                                                ansicht.drawLines(ansicht.zSortLines(caveData), gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
                                                ansicht.drawMarkers(caveData, gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
                                                ansicht.drawCursor(linieCursor, linieMess, gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
                                                ansicht.drawFrame(caveFrame, gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
                                                ansicht.drawGrid(caveGrid, gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
                                                if (contour.isContourDisplay())
                                                	ansicht.drawContour(contour.getContourLines(), gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon);
                                                ansicht.drawFarbLegende(caveData, mainApp.getDataModel().getEbenen(), mainApp.getDataModel().getVermesser(), gc, plan3DView.getWidth(), plan3DView.getHeight(), ribbon, farben);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Print 3D canvas: returns the canvas to be printed.
     * 
     * @param caveList: List of Höhle objects
     * @param caveData: List of Linie objects to be displayed in the canvas
     * @param grayData: List of Linie objects to be displayed in gray
     * @param setup: Current Setup object
     * @param ribbon: Current Ribbon object
     * @param farben: Current Farben object
     * @param contour: Current Contour object
     * @param width: Width of the printer page
     * @param height: Height of the printer page
     * @param scale: Current scale factor
     * @return printer-friendly canvas, or null if nothing is shown
     */
    public Node print3DLines(ObservableList<Höhle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, 
    		Setup setup, Ribbon ribbon, Farben farben, Contour contour, double width, double height, double scale) {
    	// The local canvas and gc shadow the fields, so printing leaves the on-screen canvas
    	// untouched; null is returned when the view is hidden or there are no caves.
    	Canvas canvas = null;
        GraphicsContext gc = null;
        this.caveData = caveData;
        if (plan3D.isVisible() && caveList.size() > 0) {
            anim.modus = AnimationModus.MOVE;
            // Switches to printing with a fixed frame colour; the next load3DLines switches
            // printing off again.
            ansicht.setPrinting(true);
            farben.setRahmenfarbe(Color.DIMGRAY);

            ansicht.prepare3DLegende(caveList, ribbon);
            caveFrame = ansicht.getCaveFrame();
            caveGrid = ansicht.getCaveGrid();

            canvas = new Canvas(width, height);
            gc = canvas.getGraphicsContext2D();
            // Font and drawing scale both grow with scale, and zoom gets the same 0.71 * scale
            // factor; scale 2 gives a 17.04 point font.
            gc.setFont(Font.font("SansSerif", 8.52 * scale));

            if (!contour.getContourFile().isEmpty() && contour.isContourDisplay() && !contour.isContourLoad()) {
            	File contourFile = new File(contour.getContourFile());
            	if (contourFile != null) {
            		if (!contourFile.exists() && mainApp.getFile() != null)
            			contourFile = new File(mainApp.getFile().getParent(), contourFile.getName());
            		if (contourFile != null && contourFile.exists()) {
                		contour.loadContour(contourFile);
                		contour.setContourLoad(true);
                	}
            	}
            }
            // Computes one matrix from the current camera; without it the blank canvas is
            // returned. No background and no cursor are drawn on the page.
            Matrix m = anim.NaechstesBild(anim.repeat, ansicht.getDiameter(), anim.zoom * plan3DView.getHeight() / 600 * 0.71 * scale, ribbon.isParallel());
            if (m != null && ansicht.getDiameter() >= 0.01) {
            	ansicht.getViewpos().Set(anim.viewpos);
                ansicht.calcLayout(caveList, caveData, ribbon.getDisplayType(), ribbon, farben);
                ansicht.setMatrix(m);
                ansicht.calcLinien(caveList, caveData, ribbon.getDisplayType(), ribbon, farben, setup);
                ansicht.calcLinien(caveList, grayData, ribbon.getDisplayType(), ribbon, farben, setup);
                ansicht.calcFrame(caveList, caveFrame, farben);
                ansicht.calcGrid(caveList, caveGrid, farben);
                if (contour.isContourDisplay())
                	ansicht.calcContour(caveList, contour.getContourLines(), farben, ribbon);
                ansicht.setScale(0.71 * scale);
                ansicht.drawGrayLines(grayData, gc, width, height, ribbon);
                ansicht.drawLines(ansicht.zSortLines(caveData), gc, width, height, ribbon);
                ansicht.drawMarkers(caveData, gc, width, height, ribbon);
                ansicht.drawFrame(caveFrame, gc, width, height, ribbon);
                ansicht.drawGrid(caveGrid, gc, width, height, ribbon);
                if (contour.isContourDisplay())
                	ansicht.drawContour(contour.getContourLines(), gc, width, height, ribbon);
            }
        }
        return canvas;
    }

    /**
     * Start animation from first position.
     */
    public void initAnimation() {
        // Restarts playback from frame 0.
        plan3D.requestFocus();
        anim.n_Animation = 0;
        anim.modus = AnimationModus.AUTO;
    }

    /**
     * Start or pause the animation at the current position.
     */
    public void startAnimation() {
        plan3D.requestFocus();
        // MAUS starts playback; AUTO or PITCH pause into MAUS after storing the position; other
        // modes are left unchanged.
        if (anim.modus == AnimationModus.MAUS)
        	anim.modus = AnimationModus.AUTO;
        else if (anim.modus == AnimationModus.AUTO || anim.modus == AnimationModus.PITCH) {
        	anim.modus = AnimationModus.MAUS;
        	anim.MausPositionSetzen();
        }
    }

    /**
     * Stop animation.
     */
    public void stopAnimation() {
        plan3D.requestFocus();
        // Ends the render loop; only load3DLines starts a new one.
        anim.Stop();
    }

    /**
     * Redraw the 3D view.
     */
    public void draw() {
    	// Requests a redraw through MOVE; status false keeps the next frame from overwriting the
    	// status line.
    	anim.modus = AnimationModus.MOVE;
        status = false;
    }

    /**
     * Center the view on the whole model.
     */
    public void animationÜbersicht() {
    	// Centres on the model centre held by ansicht and resets Abstand to 0, which puts the
    	// perspective camera at distance D.
    	anim.viewpos.Zentrum.x = ansicht.getZentrumx();
    	anim.viewpos.Zentrum.y = ansicht.getZentrumy();
    	anim.viewpos.Zentrum.z = ansicht.getZentrumz();
    	anim.viewpos.Abstand = 0.0;
    	anim.modus = AnimationModus.MOVE;
    }

    /**
     * Remove all animation keyframes after confirmation.
     */
    public void animationNew() {
        AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
        alert.setTitle(Messages.getString("Plan3DController.Animation"));
        alert.setContentText(Messages.getString("Plan3DController.PositionLöschen"));
        ButtonType buttonTypeYes = new ButtonType(Messages.getString("Plan3DController.Ja"), ButtonBar.ButtonData.YES);
        ButtonType buttonTypeNo = new ButtonType(Messages.getString("Plan3DController.Nein"), ButtonBar.ButtonData.NO);
        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
        alert.create();
        Optional<ButtonType> result = alert.showAndWait();
        // Only Yes clears the keyframes, recomputes the animation with none and resets the
        // position.
        if (result.get() == buttonTypeYes) {
        	mainApp.getDataModel().setSaved(false);
            plan3D.requestFocus();
            anim.RemoveAll();
            anim.Berechnen(anim.frames, anim.repeat);
            ansicht.setPositionen(FXCollections.observableArrayList(anim.positionen));
            ansicht.setPosition(0);
        	anim.modus = AnimationModus.MOVE;
            status = false;
            // The status shows the 1-based keyframe number and the count: position 2 of 5 reads 3
            // and 5, and with no keyframes the number is 0.
            bratatorController.setStatus(Messages.getString("Plan3DController.AnimationPosition").replace("{0}", String.valueOf(ansicht.getPositionen().isEmpty() ? 0 : ((int) ansicht.getPosition()) + 1))
                    .replace("{1}", String.valueOf(ansicht.getPositionen().size())));
        }
    }

    /**
     * Jump to first frame of the animation.
     */
    public void animationFirst() {
    	mainApp.getDataModel().setSaved(false);
        plan3D.requestFocus();
        // Jumps to frame 0 and keyframe 0; SPRINGE keeps the position message on the status line.
        anim.n_Animation = 0;
        ansicht.setPosition(0);
    	anim.modus = AnimationModus.SPRINGE;
        status = false;
        bratatorController.setStatus(Messages.getString("Plan3DController.AnimationPosition").replace("{0}", String.valueOf(ansicht.getPositionen().isEmpty() ? 0 : ((int) ansicht.getPosition()) + 1))
                .replace("{1}", String.valueOf(ansicht.getPositionen().size())));
    }

    /**
     * Jump to previous keyframe of the animation.
     */
    public void animationLeft() {
    	mainApp.getDataModel().setSaved(false);
        plan3D.requestFocus();
        // Jumps to the previous keyframe: floor((n - 2) / frames) * frames. With frames 50, n 120
        // gives 100 and n 100 gives 50; n 0 or 1 stays at 0, or with repeat wraps around from
        // n_Frames.
        if (anim.repeat && anim.n_Animation <= 1)
            anim.n_Animation = anim.n_Frames;
        anim.n_Animation = anim.frames * (int) Math.max(0, Math.floor((anim.n_Animation - 2) / ((double) anim.frames)));
        ansicht.setPosition(anim.n_Animation / anim.frames);
    	anim.modus = AnimationModus.SPRINGE;
        status = false;
        bratatorController.setStatus(Messages.getString("Plan3DController.AnimationPosition").replace("{0}", String.valueOf(ansicht.getPositionen().isEmpty() ? 0 : ((int) ansicht.getPosition()) + 1))
                .replace("{1}", String.valueOf(ansicht.getPositionen().size())));
    }

    /**
     * Jump to next keyframe of the animation.
     */
    public void animationRight() {
    	mainApp.getDataModel().setSaved(false);
        plan3D.requestFocus();
        // Clamps n to n_Frames, then jumps to the next multiple of frames above it: with frames
        // 50, n 120 and n 100 both give ceil(…/ 50) * 50 = 150. The result is capped at n_Frames
        // and with repeat wraps to 0 there.
        anim.n_Animation = Math.min(anim.n_Animation, anim.n_Frames);
        anim.n_Animation = (int) Math.min(anim.n_Frames, anim.frames * Math.ceil((anim.n_Animation + 1) / ((double) anim.frames)));
        if (anim.repeat && anim.n_Animation == anim.n_Frames)
            anim.n_Animation = 0;
        ansicht.setPosition(anim.n_Animation / anim.frames);
    	anim.modus = AnimationModus.SPRINGE;
        status = false;
        bratatorController.setStatus(Messages.getString("Plan3DController.AnimationPosition").replace("{0}", String.valueOf(ansicht.getPositionen().isEmpty() ? 0 : ((int) ansicht.getPosition()) + 1))
                .replace("{1}", String.valueOf(ansicht.getPositionen().size())));
    }

    /**
     * Jump to last frame of the animation.
     */
    public void animationLast() {
    	mainApp.getDataModel().setSaved(false);
        plan3D.requestFocus();
        // With repeat the last keyframe lies at the last multiple of frames below n_Frames:
        // n_Frames 150 and frames 50 give floor(149 / 50) * 50 = 100; otherwise it is n_Frames.
        if (anim.repeat)
            anim.n_Animation = anim.frames * (int) Math.max(0, Math.floor((anim.n_Frames - 1) / ((double) anim.frames)));
        else
            anim.n_Animation = anim.n_Frames;
        ansicht.setPosition(anim.n_Animation / anim.frames);
    	anim.modus = AnimationModus.SPRINGE;
        status = false;
        bratatorController.setStatus(Messages.getString("Plan3DController.AnimationPosition").replace("{0}", String.valueOf(ansicht.getPositionen().isEmpty() ? 0 : ((int) ansicht.getPosition()) + 1))
                .replace("{1}", String.valueOf(ansicht.getPositionen().size())));
    }

    /**
     * Insert new keyframe to the animation.
     */
    public void animationInsert() {
    	mainApp.getDataModel().setSaved(false);
        plan3D.requestFocus();
        // The new keyframe goes right after the current one, at index 0 when the list is empty,
        // and becomes current; the list is copied back to ansicht and the frames recomputed.
        if (ansicht.getPositionen().size() == 0)
            ansicht.setPosition(0);
        else
            ansicht.setPosition(ansicht.getPosition() + 1);
        anim.Insert(new Position(anim.viewpos), (int) ansicht.getPosition());
        ansicht.setPositionen(FXCollections.observableArrayList(anim.positionen));
        anim.Berechnen(anim.frames, anim.repeat);
        anim.n_Animation = (int) (anim.frames * ansicht.getPosition());
        status = false;
        bratatorController.setStatus(Messages.getString("Plan3DController.AnimationPosition").replace("{0}", String.valueOf(ansicht.getPositionen().isEmpty() ? 0 : ((int) ansicht.getPosition()) + 1))
                .replace("{1}", String.valueOf(ansicht.getPositionen().size())));
    }

    /**
     * Update current keyframe of the animation.
     */
    public void animationUpdate() {
        // With no keyframes there is nothing to overwrite.
        if (ansicht.getPositionen().size() <= 0) {
            ansicht.setPosition(0);
            return;
        }
    	mainApp.getDataModel().setSaved(false);
        plan3D.requestFocus();
        // Overwrites the current keyframe with the camera position, then copies the list back and
        // recomputes the frames.
        anim.Update(new Position(anim.viewpos), (int) ansicht.getPosition());
        ansicht.setPositionen(FXCollections.observableArrayList(anim.positionen));
        anim.Berechnen(anim.frames, anim.repeat);
        anim.n_Animation = (int) (anim.frames * ansicht.getPosition());
        status = false;
        bratatorController.setStatus(Messages.getString("Plan3DController.AnimationPosition").replace("{0}", String.valueOf(ansicht.getPositionen().isEmpty() ? 0 : ((int) ansicht.getPosition()) + 1))
                .replace("{1}", String.valueOf(ansicht.getPositionen().size())));
    }

    /**
     * Remove current keyframe from the animation.
     */
    public void animationRemove() {
    	mainApp.getDataModel().setSaved(false);
        plan3D.requestFocus();
        // Two or fewer keyframes are all removed; otherwise only the current one goes and the
        // position is clamped, so removing position 3 of 4 leaves 3 keyframes at position 2.
        if (ansicht.getPositionen().size() <= 2) {
            anim.RemoveAll();
            anim.Berechnen(anim.frames, anim.repeat);
            ansicht.setPositionen(FXCollections.observableArrayList(anim.positionen));
            ansicht.setPosition(0);
        } else {
            anim.Remove((int) ansicht.getPosition());
            ansicht.setPositionen(FXCollections.observableArrayList(anim.positionen));
            anim.Berechnen(anim.frames, anim.repeat);
            if (ansicht.getPosition() >= ansicht.getPositionen().size())
                ansicht.setPosition(Math.max(0, ansicht.getPositionen().size() - 1));
            anim.n_Animation = (int) (anim.frames * ansicht.getPosition());
        }
        anim.modus = AnimationModus.SPRINGE;
        status = false;
        bratatorController.setStatus(Messages.getString("Plan3DController.AnimationPosition").replace("{0}", String.valueOf(ansicht.getPositionen().isEmpty() ? 0 : ((int) ansicht.getPosition()) + 1))
                .replace("{1}", String.valueOf(ansicht.getPositionen().size())));
    }

    /**
     * Create 3 default keyframe for 360° animation.
     */
    public void animation360() {
        AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
        alert.setTitle(Messages.getString("Plan3DController.Animation"));
        alert.setContentText(Messages.getString("Plan3DController.PositionÜberschreiben"));
        ButtonType buttonTypeYes = new ButtonType(Messages.getString("Plan3DController.Ja"), ButtonBar.ButtonData.YES);
        ButtonType buttonTypeNo = new ButtonType(Messages.getString("Plan3DController.Nein"), ButtonBar.ButtonData.NO);
        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
        alert.create();
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == buttonTypeYes) {
        	mainApp.getDataModel().setSaved(false);
            plan3D.requestFocus();
            anim.RemoveAll();
            // Three keyframes at the current Azimut, plus 240 and plus 120 modulo 360, e.g. 30,
            // 270 and 150, each keeping Neigung, Abstand and Zentrum.
            anim.Add(new Position(anim.viewpos.Azimut, anim.viewpos.Neigung, anim.viewpos.Abstand, anim.viewpos.Zentrum));
            anim.Add(new Position((anim.viewpos.Azimut + 240) % 360, anim.viewpos.Neigung, anim.viewpos.Abstand, anim.viewpos.Zentrum));
            anim.Add(new Position((anim.viewpos.Azimut + 120) % 360, anim.viewpos.Neigung, anim.viewpos.Abstand, anim.viewpos.Zentrum));
            anim.Berechnen(anim.frames, anim.repeat);
            ansicht.setPositionen(FXCollections.observableArrayList(anim.positionen));
            ansicht.setPosition(0);
            status = false;
            bratatorController.setStatus(Messages.getString("Plan3DController.AnimationPosition").replace("{0}", String.valueOf(ansicht.getPositionen().isEmpty() ? 0 : ((int) ansicht.getPosition()) + 1))
                    .replace("{1}", String.valueOf(ansicht.getPositionen().size())));
        }
    }

    /**
     * Set reference to main application.
     * 
     * @param mainApp: main application
     */
    public void setMainApp(BrataTor mainApp) {
    	// Needed before any input: almost every handler reaches the data model through mainApp.
    	this.mainApp = mainApp;
    }

    /**
     * Set reference to cave list controller.
     * 
     * @param cavelistController: cave list controller
     */
    public void setCaveListController(CaveListController cavelistController) {
    	this.cavelistController = cavelistController;
    }

    /**
     * Set reference to main controller.
     * 
     * @param bratatorController: main controller
     */
    public void setBrataTorController(BrataTorController bratatorController) {
    	this.bratatorController = bratatorController;
    }

    /**
     * Set reference to data table controller.
     * 
     * @param cavedatatableController: data table controller
     */
    public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
    	this.cavedatatableController = cavedatatableController;
    }

    /**
     * Set reference to ribbon controller.
     * 
     * @param ribbonController: ribbon controller
     */
    public void setRibbonController(RibbonController ribbonController) {
    	this.ribbonController = ribbonController;
    }

    /**
     * Set reference to ansicht object.
     * 
     * @param ansicht: Ansicht data object
     */
    public void setAnsicht(Ansicht ansicht) {
    	this.ansicht = ansicht;
    }

    /**
     * Get plan3D node.
     * 
     * @return plan3D pane
     */
    public Node getNode() {
        return plan3D;
    }
    
    /**
     * Get plan3D view node.
     * 
     * @return plan3DView box
     */
    public Node getViewNode() {
    	return plan3DView;
    }

    /**
     * Get visibility status of the plan3D view.
     */
    public boolean isVisible() {
        return plan3D.isVisible();
    }

    /**
     * Get focus state of the plan3D view.
     */
    public boolean isFocused() {
        return plan3D.isFocused();
    }

    /**
     * Set visibility of the plan3D view.
     * 
     * @param visible: new status of the plan3D view
     */
    public void setVisible(boolean visible) {
        // Showing only brings the view to the front and resets the modifiers; drawing resumes with
        // the next load3DLines.
        plan3D.setVisible(visible);
        if (visible) {
            plan3DView.toFront();
            keyModus = KeyModusTypes.NONE;

        } else {
        	// save view position:
        	if (ansicht != null && anim != null)
        		ansicht.setViewpos(anim.viewpos.clone());
        	
        	// init and empty plan3D:
            if (prefs.getBoolean("darkMode", false))
            	plan3DView.setStyle("-fx-background-color: #2e2e2e;");
            else
            	plan3DView.setStyle("-fx-background-color: #f4f4f4;");
            // Empties the pane and drops canvas and gc, so queued frames return early and the next
            // load3DLines rebuilds the nodes; Stop ends the render loop.
            plan3D.getChildren().clear();
            canvas = null;
            gc = null;
            caveData = null;
            anim.Stop();
        }
    }

}
