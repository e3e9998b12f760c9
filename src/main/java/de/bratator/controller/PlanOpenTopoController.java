/*
 * Draws the cave survey over a tiled web map in a JavaFX pane and turns mouse, scroll and pinch
 * input into changes of the shared view's zoom and centre point. loadOpenTopo prepares the view,
 * creates the canvas on first use and starts two background threads. One thread regularly marks
 * the plan for redraw; the other posts a frame to the FX thread at the setup's frame time. Each
 * frame computes the lines and then paints, from back to front, map tiles, an optional UTM grid,
 * gray lines, areas, cave lines, the scale and the colour legend. Tiles come from an in-memory
 * cache, then from a folder beside the open file, or else from a pooled asynchronous download
 * whose result is added to the cache for a later frame.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Matrix;
import de.bratator.animation.Plan2D;
import de.bratator.bundles.Messages;
import de.bratator.enums.Karte;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Farben;
import de.bratator.model.Höhle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Linie;
import de.bratator.model.Punkt;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Sheet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * Controller behind the map plan view; it needs setMainApp, setAnsicht and setRibbonController
 * before loadOpenTopo runs, because loadOpenTopo and every input handler dereference them.
 */
public class PlanOpenTopoController {

	// Reference to the main application.
	private BrataTor mainApp;
	/**
	 * Shared view model that holds zoom, centre point, extent and the computed lines; until it is
	 * set, calcFitZoom falls back to 1.
	 */
	private Ansicht ansicht = null;
	private Plan2D plan = new Plan2D();
	/**
	 * Set to NONE here and not changed anywhere in this class.
	 */
	private KeyModusTypes keyModus = KeyModusTypes.NONE;

	// Reference to controller classes
	private CaveListController cavelistController;
	private CaveDataController cavedataController;
	private BrataTorController bratatorController;
	private RibbonController ribbonController;

	/**
	 * cacheTileURL, cacheTileFile and cacheTileImage are parallel lists kept aligned by index; all
	 * three are appended together, only on the FX thread, and never trimmed.
	 */
	private ArrayList<String> cacheTileURL = new ArrayList<String>();
	private ArrayList<String> cacheTileFile = new ArrayList<String>();
	private ArrayList<Image> cacheTileImage = new ArrayList<Image>();
	/**
	 * Created lazily in getTileImage with a thread count taken from the preferences.
	 */
	private ExecutorService tileDownloadExecutor = null;
	/**
	 * Synchronized because pool threads remove URLs in their finally block while the FX thread
	 * adds and checks them; it stops the same tile from being downloaded twice at once.
	 */
	private final Set<String> downloadingTiles = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Set to null by setVisible(false), so frames that were already posted to the FX thread return
	 * without drawing.
	 */
	private GraphicsContext gc = null;
	private Canvas canvas = null;
	/**
	 * Pixels per model unit at view zoom 100; recomputed on resize, on load and by mapÜbersicht.
	 */
	private double fitZoom;
	private boolean status;
	/**
	 * After the first touch press, scroll events are ignored until loadOpenTopo resets this flag.
	 */
	private boolean touch = false;
	private boolean zoom = false;
	private boolean start = false;
	/**
	 * Set at the end of a pinch so the next drag event only records a new anchor and the view does
	 * not jump.
	 */
	private boolean finish = false;
	private boolean move = false;
	private boolean scroll = false;
	/**
	 * Generation counter for the animation threads: each start increments it, and a thread or
	 * posted frame whose captured value no longer matches stops.
	 */
	private volatile int animationRun = 0;
	private double startX, startY, zoomX, zoomY;
	private ObservableList<Linie> caveData = null;
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	/**
	 * Last map centre computed by drawUTMGitter or drawOpenTopoScale; getLocation returns a copy
	 * of it.
	 */
	Koordinaten location = new Koordinaten();
	String thunderforestAPIKey = "";

	@FXML
	private VBox planOpenTopoView;

	@FXML
	private Pane planOpenTopo;

	/**
	 * The constructor (is called before the initialize() method).
	 */
	public PlanOpenTopoController() {
	}

	/**
	 * Initializes the controller class.
	 */
	@FXML
	private void initialize() {

		// Hintergrundfarbe je nach Dark Mode setzen
		if (prefs.getBoolean("darkMode", false)) {
			planOpenTopo.setStyle("-fx-background-color: #2e2e2e");
		} else {
			planOpenTopo.setStyle("-fx-background-color: #f4f4f4");
		}

		plan.Stop();

		// A width or height change refits the plan; MAUS is switched to MOVE so the next frame
		// redraws, and the canvas follows the view size if it already exists.
		planOpenTopo.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
				fitZoom = calcFitZoom(planOpenTopoView.getWidth(), planOpenTopoView.getHeight());
				if (plan.modus == PlanModus.MAUS) {
					plan.modus = PlanModus.MOVE;
				}
				if (canvas != null) {
					canvas.setWidth(planOpenTopoView.getWidth());
				}
			}
		});

		planOpenTopo.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
				fitZoom = calcFitZoom(planOpenTopoView.getWidth(), planOpenTopoView.getHeight());
				if (plan.modus == PlanModus.MAUS) {
					plan.modus = PlanModus.MOVE;
				}
				if (canvas != null) {
					canvas.setHeight(planOpenTopoView.getHeight());
				}
			}
		});

		// The location is reset to latitude and longitude zero until the first frame computes a
		// real centre.
		location.setWGS(0, 0);

	}

	@FXML
	private void handle_Mouse_Pressed(MouseEvent event) {
		// The press point is the drag anchor; while move is set, getTileImage starts no downloads.
		move = true;
		planOpenTopo.requestFocus();
		startX = event.getX();
		startY = event.getY();
	}

	@FXML
	private void handle_Mouse_Released(MouseEvent event) {
		move = false;
	}

	@FXML
	private void handle_Mouse_Dragged(MouseEvent event) {

		// The first drag after a pinch only records a new anchor, so the jump between the pinch
		// position and the finger is not applied as a pan.
		if (finish) {
			startX = event.getX();
			startY = event.getY();
			finish = false;
			return;
		}

		if (zoom) {
			return;
		}

		// Daten verändert
		mainApp.getDataModel().setSaved(false);

		// Dragging with the middle button zooms: moving 50 pixels down multiplies the zoom by 1 -
		// 0.05 = 0.95, and moving up zooms in.
		if (event.getButton() == MouseButton.MIDDLE) {
			ansicht.setZoom(ansicht.getZoom() * (1 - 0.001 * (event.getY() - startY)));
			startX = event.getX();
			startY = event.getY();
		} else {
			double x = event.getX();
			double y = event.getY();
			// delta converts screen pixels into model units: at zoom 100 and fitZoom 2 a pixel is
			// 100 / 100 / 2 = 0.5 units, so a 10-pixel drag to the right moves the centre 5 units
			// left and the map follows the mouse.
			double delta = 100.0 / ansicht.getZoom() / fitZoom;
			ansicht.getPunktZoom().x -= delta * (x - startX);
			// The y sign is reversed because screen y grows downward while model y grows upward.
			ansicht.getPunktZoom().y += delta * (y - startY);
			startX = x;
			startY = y;
		}

		plan.modus = PlanModus.MOVE;
	}

	@FXML
	private void handle_Scroll(ScrollEvent event) {

		// Scroll is ignored once touch input has been seen, so that pinch gestures are not also
		// applied as scroll zoom.
		if (touch) {
			return;
		}

		if (event.isDirect() || event.isInertia()) {
			// Direkte und Trägheits-Scrollereignisse ignorieren
			event.consume();
			return;
		}

		scroll = true;

		planOpenTopo.requestFocus();

		// Daten verändert
		mainApp.getDataModel().setSaved(false);

		double x = event.getX();
		double y = event.getY();

		// Each wheel step changes the zoom by 10 percent, whatever the size of the delta: 1.1
		// times in one direction and 0.9 times in the other.
		ansicht.setZoom(ansicht.getZoom() * (1 + 0.1 * Math.signum(event.getDeltaY())));

		double delta = 100.0 / ansicht.getZoom() / fitZoom;
		// The centre shifts toward the cursor by 10 percent of the cursor's distance from the view
		// centre, so the point under the mouse stays roughly in place while zooming.
		ansicht.getPunktZoom().x += 0.1 * Math.signum(event.getDeltaY()) * delta * (x - planOpenTopoView.getWidth() / 2);
		ansicht.getPunktZoom().y -= 0.1 * Math.signum(event.getDeltaY()) * delta * (y - planOpenTopoView.getHeight() / 2);

		plan.modus = PlanModus.MOVE;
	}

	@FXML
	private void handle_Touch_Pressed(TouchEvent event) {
		touch = true;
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

		// The first zoom event of a pinch only sets the anchor; later events pan by the finger
		// movement and zoom around the offset from the view centre.
		if (start) {
			zoomX = event.getX();
			zoomY = event.getY();
			start = false;
			return;
		}

		// Daten verändert
		mainApp.getDataModel().setSaved(false);

		double x = event.getX();
		double y = event.getY();
		// delta is taken from the zoom before this event's factor is applied, so the pan uses the
		// scale that was on screen when the fingers moved.
		double delta = 100.0 / ansicht.getZoom() / fitZoom;
		ansicht.setZoom(ansicht.getZoom() * event.getZoomFactor());
		ansicht.getPunktZoom().x -= delta * (x - zoomX);
		ansicht.getPunktZoom().y += delta * (y - zoomY);
		// A zoom factor above 1 moves the centre toward the pinch point by (factor - 1) of its
		// offset from the view centre; a factor below 1 moves it away.
		ansicht.getPunktZoom().x += (event.getZoomFactor() - 1) * delta * (x - planOpenTopoView.getWidth() / 2);
		ansicht.getPunktZoom().y -= (event.getZoomFactor() - 1) * delta * (y - planOpenTopoView.getHeight() / 2);

		zoomX = x;
		zoomY = y;

		plan.modus = PlanModus.MOVE;
	}

	public void loadOpenTopo(final ObservableList<Sheet> caveSheet, final ObservableList<Höhle> caveList, final ObservableList<Linie> caveData, final ObservableList<Linie> grayData, final Setup setup, final Ribbon ribbon, final Farben farben) {

		// The API key is taken on each load, so a key changed in the setup applies to tile URLs
		// from the next tile request onward.
		long startTime = System.currentTimeMillis();
		thunderforestAPIKey = setup.getThunderforest();
		status = false;
		touch = false;
		this.caveData = caveData;

		// Nothing is prepared or started while the pane is hidden or there are no caves; the frame
		// code reads caveList.get(0), so an empty list must not reach it.
		if (planOpenTopo.isVisible() && caveList.size() > 0) {
			plan.modus = PlanModus.MOVE;
			// Ansicht neu gestellt, muss vor prepare aufgerufen werden
			if (ansicht.isInit()) {
				// After a new view, the overview is requested only when no zoom is stored yet, so
				// a saved zoom and centre are kept.
				plan.Init(ribbon.getDisplayType());
				if (ansicht.getZoom() == 0) {
					ribbonController.handlePlan_Übersicht();
				}
				ansicht.setInit(false);
				ansicht.setCenter(false);
			}
			// Ansicht neu zentriert
			if (ansicht.isCenter()) {
				plan.Init(ribbon.getDisplayType());
				ribbonController.handlePlan_Übersicht();
				ansicht.setCenter(false);
			}
			// Zur Druckbehandlung
			ansicht.setPrinting(false);
			// fitZoom is computed again after the legend and profile are prepared from the current
			// data.
			fitZoom = calcFitZoom(planOpenTopoView.getWidth(), planOpenTopoView.getHeight());
			// Rahmenfarbe anpassen
			if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
				farben.setRahmenfarbe(Color.LIGHTGRAY);
			} else {
				farben.setRahmenfarbe(Color.DIMGRAY);
			}
			// Dateiname muß hinzugefügt werden
			String filename = "";
			if (mainApp.getFile() != null) {
				filename = mainApp.getFile().getName();
			}
			ansicht.prepare2DLegende(caveSheet, caveList, filename, ribbon);
			ansicht.prepareProfile(caveList, caveData, mainApp.getDataModel(), ansicht.getDisplayType(), ribbon, farben);

			// The canvas is created only once per visible period; setVisible(false) discards it,
			// and then a later load builds a new one at the current view size.
			if (canvas == null) {
				canvas = new Canvas(planOpenTopoView.getWidth(), planOpenTopoView.getHeight());
				gc = canvas.getGraphicsContext2D();
				planOpenTopo.getChildren().clear();
				planOpenTopo.getChildren().add(canvas);
			}

			// Falls Größe der Linien geändert
			ansicht.calcLayout(caveList, caveData, ansicht.getDisplayType(), ribbon, farben);

			// The threads start only once. Both loop until plan.Stop() or a later start, and they
			// notice it only after their current sleep.
			if (!plan.isAnimation()) {
				// Start der Animation
				plan.Start();
				// Both threads capture this run number, and so loops left over from an earlier
				// start end once the counter moves on.
				final int run = ++animationRun;
				// Erstelle Thread zum regelmäßigen Neuzeichnen
				Thread threadUpdater = new Thread(new Runnable() {
					public void run() {
						// Pacing thread: it marks the plan for redraw after every tileRetry
						// milliseconds, so tiles that have finished loading appear without any
						// user input.
						while (plan.isAnimation() && run == animationRun) {
							try {
								// The interval is read on each pass and written back, so the key
								// exists in the user preferences and changes to it take effect
								// without a restart.
								int tileRetry = prefs.getInt("tileRetry", 100);
								prefs.putInt("tileRetry", tileRetry);
								// Wiederzeichnen nach nachgeladenen Bildmustern
								Thread.sleep(tileRetry);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Benutzereingabe, scroll, zoom
							if (plan.isAnimation() && run == animationRun) {
								// Update MUSS im Plattformthread ausgeführt werden
								Platform.runLater(new Runnable() {
									public void run() {
										plan.modus = PlanModus.MOVE;
									}
								});
							}
						}
					}
				});
				threadUpdater.start();

				// Erstelle Thread für Darstellung
				Thread coreThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Drawing thread: it posts one frame to the FX thread per frame time;
						// frames run on the FX thread because both the canvas and the tile cache
						// are touched only there.
						while (plan.isAnimation() && run == animationRun) {
							try {
								Thread.sleep(setup.getFrameTime());
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
							// Fertig?
							if (plan.isAnimation() && run == animationRun) {
								Platform.runLater(new Runnable() {
									public void run() {

										// A frame queued before setVisible(false) or before a
										// restart is dropped here.
										if (gc == null || run != animationRun) {
											return;
										}

										// Variablen aus dem Modell ziehen
										Ribbon ribbon = mainApp.getDataModel().getRibbon();
										Setup setup = mainApp.getDataModel().getSetup();
										Farben farben = mainApp.getDataModel().getFarben();

										if (plan.modus == PlanModus.MOVE) {
										}

										// Records that at least one frame was started since the
										// last load.
										status = true;

										// No drawing happens when the plan yields no matrix, or
										// when the view diameter is below 0.01, which covers empty
										// or single-point data.
										Matrix m = plan.NaechstesBild(ansicht.getPunktZoom(), ansicht.getZoom() * fitZoom);
										if (m != null && ansicht.getDiameter() >= 0.01) {
											ansicht.setMatrix(m);
											// Stelle Linien ein
											ansicht.calcLinien(caveList, caveData, ansicht.getDisplayType(), ribbon, farben, setup);
											// Stelle graue Linien ein
											ansicht.calcLinien(caveList, grayData, ansicht.getDisplayType(), ribbon, farben, setup);
											// Flächen berechnen
											ansicht.calcAreas(caveData, setup, ribbon);

											// The order of the calls below fixes the layering:
											// tiles form the background, then the grid, gray
											// lines, areas, cave lines sorted by z, and finally
											// the scale and legend on top.
											ansicht.setScale(1);
											// Zeichne Kartenkacheln
											drawOpenTopoTiles(caveList.get(0), gc, planOpenTopoView.getWidth(), planOpenTopoView.getHeight(), ribbon);
											// UTM-Gitter
											if (ribbon.isUtm()) {
												drawUTMGitter(caveList.get(0), gc, planOpenTopoView.getWidth(), planOpenTopoView.getHeight(), ribbon);
											}
											// Zeichne graue Linien
											ansicht.drawGrayLines(grayData, gc, planOpenTopoView.getWidth(), planOpenTopoView.getHeight(), ribbon);
											// Zeichne Area
											ansicht.drawAreas(gc, planOpenTopoView.getWidth(), planOpenTopoView.getHeight());
											// Zeichne Linien
											ansicht.drawLines(ansicht.zSortLines(caveData), gc, planOpenTopoView.getWidth(), planOpenTopoView.getHeight(), ribbon);
											// Open Topo Maßstab
											drawOpenTopoScale(caveList.get(0), gc, planOpenTopoView.getWidth(), planOpenTopoView.getHeight(), ribbon);
											// Farblegende anzeigen
											ansicht.drawFarbLegende(caveData, mainApp.getDataModel().getEbenen(), mainApp.getDataModel().getVermesser(), gc, planOpenTopoView.getWidth(), planOpenTopoView.getHeight(), ribbon, farben);

											scroll = false;
											// Bild fertig
										}

									}
								});
							}
						}
					} // run
				}); // Runnable
				coreThread.start();

			} // if (!plan.isAnimation())

		} // planOpenTopo.isVisible()

	}

	/**
	 * Fills the canvas with map tiles centred on the view's centre point, which is converted into
	 * latitude and longitude relative to the first cave.
	 */
	public void drawOpenTopoTiles(Höhle höhle, GraphicsContext gc, double width, double height, Ribbon ribbon) {

		long startTime = System.currentTimeMillis();

		// dx and dy give the visible extent in model units: the model extent divided by zoom /
		// 100, and divided by 0.9 to match the 0.9 margin used in calcFitZoom.
		double dx = (ansicht.getPunktMax().x - ansicht.getPunktMin().x) / (ansicht.getZoom() / 100.0) / 0.9;
		double dy = (ansicht.getPunktMax().y - ansicht.getPunktMin().y) / (ansicht.getZoom() / 100.0) / 0.9;
		double cx = ansicht.getPunktZoom().x;
		double cy = ansicht.getPunktZoom().y;

		// The shorter side is widened to the window's aspect: for an extent of 111 by 111 in an
		// 800 by 600 view, ratio = 0.75 and dx becomes 148, so both axes share about 0.185 units
		// per pixel.
		double ratio = (dx / width) / (dy / height);
		if (ratio <= 1) {
			dx /= ratio;
		} else {
			dy *= ratio;
		}

		// With grid north the centre is held in absolute UTM values, so the cave's UTM position is
		// subtracted to get an offset from the cave.
		if (ribbon.getNordAusrichtung() == NordAusrichtung.GITTER) {
			cx -= höhle.getUtmX();
			cy -= höhle.getUtmY();
		}

		// Berechne lat, lon und Zoomfaktor, 0,75 als Korrektur für Zoom
		double lat = höhle.getLat() + cy / 40008000.0 * 360.0;
		// The east offset is divided by the cosine of the latitude because a degree of longitude
		// gets shorter away from the equator.
		double lon = höhle.getLon() + cx / 40075000.0 * 360.0 / Math.cos(lat / 180.0 * Math.PI);

		// The 0.75 offset biases the computed tile zoom upward by three quarters of a level.
		double range = 0.75;
		// This gives the fractional web-map zoom at which 256-pixel tiles would cover dx across
		// the view width.
		double zoom = Math.log(40075000.0 / dx * width / 256.0 * Math.cos(lat / 180.0 * Math.PI)) / Math.log(2.0) + range;

		// A zoom that is out of range, or NaN from an invalid logarithm, fails this test, and then
		// only the plain background is drawn.
		if (!(zoom >= 0 && zoom <= 26)) {
			// Hintergrund
			gc.setFill(Color.web("f4f4f4"));
			gc.fillRect(0, 0, width, height);
			// Zu weit rausgezoomt
			return;
		}

		// Hintergrund
		gc.setFill(Color.web("f4f4f4"));
		gc.fillRect(0, 0, width, height);

		int z, x, y;

		// The tile level is truncated and clamped to 3 through 17, so tiles at the edge levels are
		// stretched or shrunk instead of requested at other levels.
		z = (int) Math.max(3, Math.min(zoom, 17));
		// Kachelkoordinaten
		double x1 = Math.pow(2.0, z) * ((lon + 180.0) / 360.0);
		// Standard web-map tile numbering: x1 and y1 are fractional tile indices of the centre
		// point, and their integer parts select the centre tile.
		double y1 = Math.pow(2.0, z) * (1.0 - Math.log(Math.tan(lat / 180.0 * Math.PI) + 1.0 / Math.cos(lat / 180.0 * Math.PI)) / Math.PI) / 2.0;

		x = (int) x1;
		y = (int) y1;

		// Zoomfaktor für einzelne Tiles
		double tileSize = 256.0 * Math.pow(2.0, zoom - range - z);

		// While dragging or scrolling, the status line shows the folder and file name of the
		// centre tile for the selected map.
		if (move || scroll) {
			if (mainApp.getDataModel().getRibbon().getKarte() == Karte.WORLDIMAGERY) {
				bratatorController.setStatus(String.format("EsriWorldImagery/%d_%d_%d.jpg", z, y, x));
			} else if (mainApp.getDataModel().getRibbon().getKarte() == Karte.CYCLOSM) {
				bratatorController.setStatus(String.format("CyclOSM/%d_%d_%d.png", z, x, y));
			} else if (mainApp.getDataModel().getRibbon().getKarte() == Karte.THUNDERFOREST) {
				if (thunderforestAPIKey.length() == 32) {
					bratatorController.setStatus(String.format("ThunderforestKey/%d_%d_%d.png", z, x, y));
				} else {
					bratatorController.setStatus(String.format("Thunderforest/%d_%d_%d.png", z, x, y));
				}
			} else {
				bratatorController.setStatus(String.format("Top-o-Map/%d_%d_%d.png", z, x, y));
			}
		}

		int i = 0;
		int j = 0;
		// Indices run over enough tiles to cover half the view on each side plus one: for a height
		// of 600 and a tile size of 215.3, j goes from -2 to 2.
		for (j = (int) (-height / tileSize / 2.0 - 1); j <= (int) (height / tileSize / 2.0 + 1); j++) {
			for (i = (int) (-width / tileSize / 2.0 - 1); i <= (int) (width / tileSize / 2.0 + 1); i++) {
				// nicht außerhalb des Kachelbereichs zeichnen
				if (x + i < 0 || x + i >= Math.pow(2.0, z) || y + j < 0 || y + j >= Math.pow(2.0, z)) {
					continue;
				}

				// A null result means the tile is not available yet; it is skipped now and appears
				// in a later frame once its download has been cached.
				Image tile = getTileImage(z, x + i, y + j);

				if (tile != null) {
					// Tiles are offset by the fractional part of x1 and y1, so the exact centre
					// point falls at the middle of the view; for x1 = 8800.4 the centre tile
					// starts 0.4 tile widths left of centre.
					gc.drawImage(tile, width / 2.0 + tileSize * (i - x1 + (int) x1), height / 2.0 + tileSize * (j - y1 + (int) y1), tileSize, tileSize);
				}
			}
		}
	}

	/**
	 * Draws a UTM grid with round spacing, tilted by the meridian convergence, and labels its
	 * lines on the top and left edges with easting and northing values and the zone.
	 */
	public void drawUTMGitter(Höhle höhle, GraphicsContext gc, double width, double height, Ribbon ribbon) {

		double dx = (ansicht.getPunktMax().x - ansicht.getPunktMin().x) / (ansicht.getZoom() / 100.0) / 0.9;
		double dy = (ansicht.getPunktMax().y - ansicht.getPunktMin().y) / (ansicht.getZoom() / 100.0) / 0.9;
		double cx = ansicht.getPunktZoom().x;
		double cy = ansicht.getPunktZoom().y;

		double ratio = (dx / width) / (dy / height);
		if (ratio <= 1) {
			dx /= ratio;
		} else {
			dy *= ratio;
		}

		if (ribbon.getNordAusrichtung() == NordAusrichtung.GITTER) {
			cx -= höhle.getUtmX();
			cy -= höhle.getUtmY();
		}

		// The same centre conversion as for the tiles, but clamped to valid latitude and longitude
		// before being used for the UTM conversion.
		double lat = höhle.getLat() + cy / 40008000.0 * 360.0;
		double lon = höhle.getLon() + cx / 40075000.0 * 360.0 / Math.cos(lat / 180.0 * Math.PI);
		// location is overwritten every frame; getLocation and the labels below read these values.
		lat = Math.max(-90, Math.min(90, lat));
		lon = Math.max(-180, Math.min(180, lon));

		// Berechne lat UTM Position als Labels
		location.setWGS(lat, lon);

		double range = 0.75;
		double zoom = Math.log(40075000.0 / dx * width / 256.0 * Math.cos(lat / 180.0 * Math.PI)) / Math.log(2.0) + range;

		// Maßstab berechnen entspricht 5% der Seitenlänge
		double maßstab = dx * 0.05;
		// Maßstab auf 2, 5 oder 10 aufrunden
		double scale = Math.log10(maßstab) - (int) Math.log10(maßstab);
		// The spacing is rounded up using the fractional decimal logarithm: 150 gives 0.176 and
		// becomes 200, 300 gives 0.477 and becomes 500, and 600 gives 0.778 and becomes 1000.
		if (scale < 0.2) {
			maßstab = Math.pow(10.0, (int) Math.log10(maßstab)) * 2.0;
		} else if (scale < 0.5) {
			maßstab = Math.pow(10.0, (int) Math.log10(maßstab)) * 5.0;
		} else {
			maßstab = Math.pow(10.0, (int) Math.log10(maßstab)) * 10.0;
		}

		// Gitterbereich
		double x1 = Math.ceil((location.getX() - dx / 2.0) / maßstab) * maßstab - maßstab;
		// The range begins one step outside each edge so that the tilted lines still reach the
		// corners.
		double x2 = Math.floor((location.getX() + dx / 2.0) / maßstab) * maßstab + maßstab;
		double y1 = Math.ceil((location.getY() - dy / 2.0) / maßstab) * maßstab - maßstab;
		double y2 = Math.floor((location.getY() + dy / 2.0) / maßstab) * maßstab + maßstab;

		// Meridiankonvergenz
		double meridiankonvergenz = (((lon + 180) % 6) - 3) * Math.sin(lat * Math.PI / 180.0);
		// Meridiankonvergenz auf Bildschirmgröße umgerechnet
		double mx = height * Math.sin(meridiankonvergenz / 180.0 * Math.PI);
		// The tilt in pixels across the view: at 1 degree a height of 600 gives about 10.5 pixels
		// of horizontal shift between top and bottom.
		double my = width * Math.sin(meridiankonvergenz / 180.0 * Math.PI);

		// Bei bestimmten Zoomfaktoren wird das Gitter nicht gezeichnet
		if (!(zoom >= 11 && zoom <= 26 && maßstab >= 10)) {
			// The grid is skipped when zoomed out below level 11 or when the spacing would be
			// under 10 units.
			return;
		}

		// Vertikale Linien, spezielles UTM-Koordinatengitter
		for (double x = x1; x <= x2; x += maßstab) {
			// Vertical lines are offset by half the tilt in opposite directions at top and bottom,
			// so each line pivots about its position at mid-height.
			gc.setStroke(Color.GRAY);
			gc.strokeLine((x - location.getX()) / dx * width + width / 2 + mx / 2.0, 0, (x - location.getX()) / dx * width + width / 2 - mx / 2.0, height);
		}
		// Horizontale Linien, spezielles UTM-Koordinatengitter
		for (double y = y1; y <= y2; y += maßstab) {
			gc.setStroke(Color.GRAY);
			gc.strokeLine(0, (location.getY() - y) / dy * height + height / 2 - my / 2.0, width, (location.getY() - y) / dy * height + height / 2 + my / 2.0);
		}

		// Labels am oberen Rand
		for (double x = x1; x <= x2; x += maßstab) {
			// Each label sits on a small background box centred on the line where it meets the top
			// edge.
			String utmX = String.format("%.0f", x);
			Text text = new Text(utmX);
			double textLen = text.getLayoutBounds().getWidth();
			gc.setFill(Color.web("f4f4f4"));
			gc.fillRect((x - location.getX()) / dx * width + width / 2 + mx / 2.0 - textLen / 2 - 4, 0, textLen + 9, 18);
			gc.setFill(Color.BLACK);
			gc.setTextAlign(TextAlignment.LEFT);
			gc.fillText(utmX, (x - location.getX()) / dx * width + width / 2 + mx / 2.0 - textLen / 2, 13);
		}
		// Labels am linken Rand
		for (double y = y1; y <= y2; y += maßstab) {
			String utmY = String.format("%.0f", y);
			Text text = new Text(utmY);
			double textLen = text.getLayoutBounds().getWidth();
			gc.setFill(Color.web("f4f4f4"));
			gc.fillRect(0, (location.getY() - y) / dy * height + height / 2 - my / 2.0 - 10, textLen + 9, 18);
			gc.setFill(Color.BLACK);
			gc.setTextAlign(TextAlignment.LEFT);
			gc.fillText(utmY, 4, (location.getY() - y) / dy * height + height / 2 - my / 2.0 + 3);
		}

		// zentrale UTM-Zone
		String utm = String.format("%s %s", Messages.getString("Höhle.UTM-Zone"), location.getUTMZone());
		Text text = new Text(utm);
		double textLen = text.getLayoutBounds().getWidth();
		gc.setFill(Color.web("f4f4f4"));
		gc.fillRect(0, 0, textLen + 9, 18);
		gc.setFill(Color.BLACK);
		gc.setTextAlign(TextAlignment.LEFT);
		gc.fillText(utm, 5, 13);
	}

	/**
	 * Draws the attribution for the chosen map at the bottom right and a scale bar with a rounded
	 * length at the bottom left.
	 */
	public void drawOpenTopoScale(Höhle höhle, GraphicsContext gc, double width, double height, Ribbon ribbon) {

		double dx = (ansicht.getPunktMax().x - ansicht.getPunktMin().x) / (ansicht.getZoom() / 100.0) / 0.9;
		double dy = (ansicht.getPunktMax().y - ansicht.getPunktMin().y) / (ansicht.getZoom() / 100.0) / 0.9;
		double cx = ansicht.getPunktZoom().x;
		double cy = ansicht.getPunktZoom().y;

		double ratio = (dx / width) / (dy / height);
		if (ratio <= 1) {
			dx /= ratio;
		} else {
			dy *= ratio;
		}

		if (ribbon.getNordAusrichtung() == NordAusrichtung.GITTER) {
			cx -= höhle.getUtmX();
			cy -= höhle.getUtmY();
		}

		double lat = höhle.getLat() + cy / 40008000.0 * 360.0;
		double lon = höhle.getLon() + cx / 40075000.0 * 360.0 / Math.cos(lat / 180.0 * Math.PI);
		lat = Math.max(-90, Math.min(90, lat));
		lon = Math.max(-180, Math.min(180, lon));

		// Berechne lat UTM Position als Labels
		location.setWGS(lat, lon);

		double range = 0.75;
		double zoom = Math.log(40075000.0 / dx * width / 256.0 * Math.cos(lat / 180.0 * Math.PI)) / Math.log(2.0) + range;

		// The attribution and scale bar are drawn for the same zoom range in which tiles are
		// drawn.
		if (!(zoom >= 0 && zoom <= 26)) {
			return;
		}

		// Copyright Angaben
		String copyright;
		// Any map type not matched by the first three branches gets the last attribution text.
		if (mainApp.getDataModel().getRibbon().getKarte() == Karte.WORLDIMAGERY) {
			copyright = Messages.getString("PlanOpenTopoController.ESRI");
		} else if (mainApp.getDataModel().getRibbon().getKarte() == Karte.CYCLOSM) {
			copyright = Messages.getString("PlanOpenTopoController.CYCL");
		} else if (mainApp.getDataModel().getRibbon().getKarte() == Karte.THUNDERFOREST) {
			copyright = Messages.getString("PlanOpenTopoController.THUNDERFOREST");
		} else {
			copyright = Messages.getString("PlanOpenTopoController.OSM");
		}

		// Maßstab berechnen entspricht 5% der Seitenlänge
		double maßstab = dx * 0.05;
		// Maßstab auf 2, 5 oder 10 aufrunden
		double scale = Math.log10(maßstab) - (int) Math.log10(maßstab);
		if (scale < 0.2) {
			maßstab = Math.pow(10.0, (int) Math.log10(maßstab)) * 2.0;
		} else if (scale < 0.5) {
			maßstab = Math.pow(10.0, (int) Math.log10(maßstab)) * 5.0;
		} else {
			maßstab = Math.pow(10.0, (int) Math.log10(maßstab)) * 10.0;
		}

		// The text is measured with a Text node so the background box fits the rendered width.
		Text text = new Text(copyright);
		double textLen = text.getLayoutBounds().getWidth();
		gc.setFill(Color.web("f4f4f4"));
		gc.fillRect(width - textLen - 10, height - 18, textLen + 10, 18);
		gc.setFill(Color.BLACK);
		gc.setTextAlign(TextAlignment.RIGHT);
		gc.fillText(copyright, width - 5, height - 5);
		// Bar length in pixels: for dx = 3000, a width of 800 and a spacing of 200 it is 200 /
		// 3000 * 800 = 53.3.
		double len = maßstab / dx * width;
		// No bar is drawn for spacings below 5.
		if (maßstab >= 5) {
			gc.setStroke(Color.BLACK);
			gc.setLineWidth(1);
			gc.setFill(Color.web("f4f4f4"));
			gc.fillRect(0, height - 18, len + 4, 18);
			gc.strokeLine(2, height - 16, 2, height - 2);
			gc.strokeLine(len + 2, height - 16, len + 2, height - 2);
			gc.strokeLine(2, height - 2, len + 2, height - 2);
			gc.setFill(Color.BLACK);
			gc.setTextAlign(TextAlignment.CENTER);
			// Lengths from 1000 upward are labelled in km: a spacing of 2000 is shown as "2 km".
			if (maßstab < 1000) {
				gc.fillText(String.format("%.0f m", maßstab), len / 2.0 + 2, height - 5);
			} else {
				gc.fillText(String.format("%.0f km", maßstab / 1000), len / 2.0 + 2, height - 5);
			}
		}
	}

	/**
	 * Returns a cached tile image, otherwise loads it from disk into the cache, otherwise starts a
	 * background download and returns null; it must run on the FX thread because it reads and
	 * writes the cache lists.
	 */
	public Image getTileImage(int z, int x, int y) {

		String tileURL;
		String tileFile;

		// Generiere URL und Dateinamen der Kachel
		// Die Bilder sind 256 x 256 Pixel groß.

		if (mainApp.getDataModel().getRibbon().getKarte() == Karte.WORLDIMAGERY) {
			tileURL = String.format("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/%d/%d/%d.jfif", z, y, x);
			tileFile = String.format("%d_%d_%d.jpg", z, y, x);
		} else if (mainApp.getDataModel().getRibbon().getKarte() == Karte.CYCLOSM) {
			tileURL = String.format("https://c.tile-cyclosm.openstreetmap.fr/cyclosm/%d/%d/%d.png", z, x, y);
			tileFile = String.format("%d_%d_%d.png", z, x, y);
		} else if (mainApp.getDataModel().getRibbon().getKarte() == Karte.THUNDERFOREST) {
			if (thunderforestAPIKey.length() == 32) {
				tileURL = String.format("https://c.tile.thunderforest.com/landscape/%d/%d/%d.png?apikey=%s", z, x, y, thunderforestAPIKey);
			} else {
				tileURL = String.format("https://c.tile.thunderforest.com/landscape/%d/%d/%d.png", z, x, y);
			}
			tileFile = String.format("%d_%d_%d.png", z, x, y);
		} else {
			tileURL = String.format("https://tile.top-o-map.de/%d/%d/%d.png", z, x, y);
			tileFile = String.format("%d_%d_%d.png", z, x, y);
		}

		// Wenn Kachel in Cache, gebe diese zurück

		for (int i = 0; i < cacheTileURL.size(); i++) {
			// Linear search by URL; the image at the same index in the parallel list is returned.
			if (cacheTileURL.get(i).equals(tileURL)) {
				return cacheTileImage.get(i);
			}
		}

		// Both stay null when no file is open, and then a downloaded tile is kept in memory only.
		File directory = null;
		File file = null;

		// Tiles are cached in folders beside the open file. Without an open file they are kept in
		// memory only.
		if (mainApp.getFile() == null) {
			// Kein Plattencache ohne geöffnete Datei
		} else if (mainApp.getDataModel().getRibbon().getKarte() == Karte.WORLDIMAGERY) {
			directory = new File(mainApp.getFile().getParent() + "/EsriWorldImagery");
			file = new File(mainApp.getFile().getParent() + "/EsriWorldImagery", tileFile);
		} else if (mainApp.getDataModel().getRibbon().getKarte() == Karte.CYCLOSM) {
			directory = new File(mainApp.getFile().getParent() + "/CyclOSM");
			file = new File(mainApp.getFile().getParent() + "/CyclOSM", tileFile);
		} else if (mainApp.getDataModel().getRibbon().getKarte() == Karte.THUNDERFOREST) {
			if (thunderforestAPIKey.length() == 32) {
				directory = new File(mainApp.getFile().getParent() + "/ThunderforestKey");
				file = new File(mainApp.getFile().getParent() + "/ThunderforestKey", tileFile);
			} else {
				directory = new File(mainApp.getFile().getParent() + "/Thunderforest");
				file = new File(mainApp.getFile().getParent() + "/Thunderforest", tileFile);
			}
		} else {
			directory = new File(mainApp.getFile().getParent() + "/Top-o-Map");
			file = new File(mainApp.getFile().getParent() + "/Top-o-Map", tileFile);
		}

		// Wenn Kachel auf Festplatte gefunden, lege diese in den Cache und gebe sie zurück
		if (file != null && file.exists()) {
			// A file that cannot be decoded or read is deleted, so the next request downloads the
			// tile again.
			try (FileInputStream fis = new FileInputStream(file)) {
				Image bitmapImage = new Image(fis);
				if (!bitmapImage.isError()) {
					cacheTileURL.add(tileURL);
					cacheTileFile.add(tileFile);
					cacheTileImage.add(bitmapImage);
					return bitmapImage;
				} else {
					file.delete();
				}
			} catch (Exception e) {
				// This code is executed if there is any kind of I/O problem.
				file.delete();
			}
		}

		// Nur nachladen, wenn nicht bewegt wird und die Kachel nicht bereits geladen wird
		if (!move && !scroll && !downloadingTiles.contains(tileURL)) {
			// The URL is marked as in flight before it is submitted, so frames in the meantime do
			// not queue the same tile again.
			downloadingTiles.add(tileURL);
			String finalTileURL = tileURL;
			String finalTileFile = tileFile;
			File finalDirectory = directory;
			File finalFile = file;
			// Lade dann asynchron Bilddaten nach

			if (tileDownloadExecutor == null || tileDownloadExecutor.isShutdown()) {
				// The pool size is read once, when the pool is created; the value is written back
				// so the key exists in the preferences.
				int tileThreads = prefs.getInt("tileThreads", 4);
				prefs.putInt("tileThreads", tileThreads);
				tileDownloadExecutor = Executors.newFixedThreadPool(tileThreads);
			}

			// Runs on a pool thread: it fetches the bytes, optionally writes them to disk and
			// hands decoding and caching to the FX thread.
			tileDownloadExecutor.submit(() -> {
				try {
					URL dlUrl = URI.create(finalTileURL).toURL();
					URLConnection con = dlUrl.openConnection();
					// The timeout is at least 5000 ms even if a lower value is stored.
					int tileTimeout = Math.max(5000, prefs.getInt("tileTimeout", 5000));
					prefs.putInt("tileTimeout", tileTimeout);
					con.setConnectTimeout(tileTimeout);
					con.setReadTimeout(tileTimeout);
					byte imageBytes[];
					try (InputStream in = con.getInputStream()) {
						imageBytes = in.readAllBytes();
					}
					// The folder is created only when it is missing and a file is open; mkdir
					// creates just the last level, which is enough because the parent is the open
					// file's folder.
					if (finalFile != null) {
						if (!finalDirectory.exists()) {
							finalDirectory.mkdir();
						}

						Files.write(Paths.get(finalFile.getPath()), imageBytes);
					}

					byte finalImageBytes[] = imageBytes;
					// Decoding and appending to the cache happen on the FX thread, keeping the
					// parallel lists aligned and away from the drawing code.
					Platform.runLater(() -> {
						Image bitmapImage = new Image(new ByteArrayInputStream(finalImageBytes));
						if (!bitmapImage.isError()) {
							cacheTileURL.add(finalTileURL);
							cacheTileFile.add(finalTileFile);
							cacheTileImage.add(bitmapImage);
						} else if (finalFile != null) {
							finalFile.delete();
						}
						// Marks the plan for redraw so the new tile is painted.
						plan.modus = PlanModus.MOVE;
					});

				} catch (Exception e) {
					// Lösche fehlerhafte Datei
					if (finalFile != null && finalFile.exists()) {
						finalFile.delete();
					}
				} finally {
				    // Runs after success or failure, so a failed tile can be requested again by a
				    // later frame.
				    downloadingTiles.remove(finalTileURL);
				}
			});
		}
		// Also returned while moving or scrolling, or while a download for this tile is still
		// running.
		return null;

	}

	/**
	 * Returns a fresh Koordinaten built from the last frame's centre, so callers cannot change the
	 * controller's own location.
	 */
	public Koordinaten getLocation() {
		Koordinaten koor = new Koordinaten();
		koor.setWGS(location.getLat(), location.getLon());
		return koor;
	}

	/**
	 * Resets the view to the full data extent: zoom 100 at the current fitZoom, with the centre at
	 * the middle of the bounding box.
	 */
	public void mapÜbersicht(final ObservableList<Höhle> caveList) {

		// Minmax-Rechteck
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		// Zoom 100 corresponds to the fit computed by calcFitZoom, because the drawing code
		// divides the extent by zoom / 100.
		double zoom = 100;
		ansicht.calcÜbersicht(pmin, pmax);
		fitZoom = calcFitZoom(planOpenTopoView.getWidth(), planOpenTopoView.getHeight());
		ansicht.setZoom(zoom);
		ansicht.getPunktZoom().Set(new Punkt((pmin.x + pmax.x) / 2.0, (pmin.y + pmax.y) / 2.0));
		// Neuzeichnen auslösen
		plan.modus = PlanModus.MOVE;

	}

	/**
	 * Returns pixels per model unit so that the data extent fills 90 percent of the limiting side
	 * of the given size.
	 */
	public double calcFitZoom(final double width, final double height) {

		// Resize listeners can fire before setAnsicht, so the neutral value 1 is returned until a
		// view exists.
		if (ansicht == null) {
			return 1;
		}

		// Berechne die Größe der Seite anhand der Größe des Anzeigemodells
		// Minmax-Rechteck
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		ansicht.calcÜbersicht(pmin, pmax);

		// Berechne Zoom des Ansichtsbereich
		// Sonderfall, falls das Anzeigemodell fehlt oder nur ein Punkt
		if (pmax.x != pmin.x && pmax.y != pmin.y && (pmax.y - pmin.y) / (pmax.x - pmin.x) > height / width) {
			// For an 800 by 600 view and a square 100 by 100 extent, 1.0 > 0.75, so height limits
			// the fit: 0.9 * 600 / 100 = 5.4.
			return 0.9 * height / (pmax.y - pmin.y);
		} else if (pmax.x != pmin.x) {
			return 0.9 * width / (pmax.x - pmin.x);
		} else {
			return 1;
		}
	}

	public void stopAnimation() {
		plan.Stop();
	}

	public Node getNode() {
		return planOpenTopo;
	}

	/**
	 * Showing brings the view to the front; hiding clears the canvas and graphics context, stops
	 * the animation and releases the line data, so the next loadOpenTopo starts again from
	 * scratch.
	 */
	public void setVisible(boolean visible) {
		planOpenTopo.setVisible(visible);
		if (visible) {
			planOpenTopoView.toFront();
		} else {
			// With gc set to null, frames still queued on the FX thread return without drawing.
			planOpenTopo.getChildren().clear();
			canvas = null;
			gc = null;
			plan.Stop();
			caveData = null;
		}
	}

	public boolean isVisible() {
		return planOpenTopo.isVisible();
	}

	public boolean isFocused() {
		return planOpenTopo.isFocused();
	}

	/**
	 * Is called by the main application to give a reference back to itself.
	 *
	 * @param mainApp
	 */
	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
	}

	public void setAnsicht(Ansicht ansicht) {
		this.ansicht = ansicht;
	}

	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}

	public void setCaveDataController(CaveDataController cavedataController) {
		this.cavedataController = cavedataController;
	}

	public void setBrataTorController(BrataTorController bratatorController) {
		this.bratatorController = bratatorController;
	}

	public void setRibbonController(RibbonController ribbonController) {
		this.ribbonController = ribbonController;
	}

}
