/*
 * Starts the JavaFX desktop application and rebuilds it when settings change. main applies stored
 * proxy, language and date-format preferences, keeps the first argument as a file to open if it
 * exists, and launches; start then loads the main FXML with a language-specific property bundle,
 * takes the sub-controllers from the main controller, adds dark stylesheets when chosen, restores
 * and clamps the window geometry, shows occasional prompts, opens the pending file, and registers
 * the close handler, keyboard shortcuts and a width listener. reinitialize saves the geometry,
 * reapplies the settings and runs start again on the same stage with a fresh data model, passing
 * the open file through the static loadFile field. Nearly all shortcuts and the close request
 * delegate to the ribbon controller.
 */
package de.bratator;

import de.bratator.bundles.Messages;
import de.bratator.controller.CaveDataTableController;
import de.bratator.controller.CaveListController;
import de.bratator.controller.BrataTorController;
import de.bratator.controller.CaveSheetController;
import de.bratator.controller.DrawingController;
import de.bratator.controller.RibbonController;
import de.bratator.enums.Sprache;
import de.bratator.model.DataModel;
import de.bratator.model.DatumFormat;
import de.bratator.view.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class BrataTor extends Application {

	private Scene scene = null;
	private Stage stage;
	/**
	 * Replaced by a new empty model in reinitialize, so a reference taken earlier then points to
	 * the discarded model.
	 */
	private DataModel dataModel = new DataModel();
	/**
	 * The currently open file; setFile keeps it in step with the window title, and reinitialize
	 * hands it to loadFile so the restarted window reopens it.
	 */
	private File file = null;
	/**
	 * Static because launch builds its own Application instance, so main can only pass the file to
	 * start through a static field.
	 */
	private static File loadFile = null;

	/**
	 * Stays null until start has loaded the FXML, and reinitialize sets it back to null; the close
	 * handler checks it to decide between delegating and exiting directly.
	 */
	private RibbonController ribbonController = null;
	private CaveDataTableController cavedatatableController;
	private CaveSheetController cavesheetController;
	private CaveListController cavelistController;
	private DrawingController drawingController;
	/**
	 * User preference node shared by start, the close handler and reinitialize; getSettings looks
	 * up the same node on its own because it is static.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	/**
	 * Public and static so it can be read without an instance; start overwrites it from the stored
	 * preference on each run.
	 */
	public static boolean darkMode = false;

	@Override
	public void start(Stage primaryStage) {
		this.stage = primaryStage;
		
		darkMode = prefs.getBoolean("darkMode", false);

		stage.setTitle("BrataTor");

		dataModel.setVersion("26.1.4");
		dataModel.setJahr("2015 - 2026");
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(BrataTor.class.getResource("view/BrataTor.fxml"));
			ResourceBundle bundle = null;
			// getSettings runs before every start and rewrites any unrecognized language value to
			// DE, so valueOf here receives one of the names handled below.
			String lang = prefs.get("language", "DE");
			InputStream is;
			// default shares the DE branch, so any other constant loads the German bundle.
			switch (Sprache.valueOf(lang)) {
			default:
			case DE:
				is = BrataTor.class.getResource("bundles/View.properties").openStream();
				break;
			case EN:
				is = BrataTor.class.getResource("bundles/View_en.properties").openStream();
				break;
			case FR:
				is = BrataTor.class.getResource("bundles/View_fr.properties").openStream();
				break;
			case CS:
				is = BrataTor.class.getResource("bundles/View_cs.properties").openStream();
				break;
			}
			// PropertyResourceBundle reads all entries in its constructor, so the stream can be
			// closed right after.
			try (InputStream in = is) {
				bundle = new PropertyResourceBundle(in);
			}

			// The bundle has to be set before load so the FXML can resolve its resource keys.
			loader.setResources(bundle);
			VBox page = (VBox) loader.load();

			// getController returns the main controller only after load has run.
			BrataTorController brataTorController = loader.getController();
			brataTorController.setMainApp(this);
			// The sub-controllers are read from the main controller once per start; the setters at
			// the end of the class can replace them later.
			ribbonController = brataTorController.getRibbonController();
			cavedatatableController = brataTorController.getCavedatatableController();
			cavesheetController = brataTorController.getCavesheetController();
			cavelistController = brataTorController.getCavelistController();
			drawingController = brataTorController.getDrawingController();

			scene = new Scene(page);
			scene.getStylesheets().addAll(this.getClass().getResource("view/BrataTor.css").toExternalForm());
			stage.setScene(scene);
			page.applyCss();

			// Each lookup expects the loaded FXML to contain a node with that id and of the cast
			// type; the dark sheets are added on top of the base sheet set on the scene.
			if (prefs.getBoolean("darkMode", false)) {
				page.getStylesheets().add(getClass().getResource("view/BrataTor_Dark.css").toExternalForm());
				((VBox) page.lookup("#ribbon")).getStylesheets().add(getClass().getResource("view/Ribbon_Dark.css").toExternalForm());
				((VBox) page.lookup("#caveSheetView")).getStylesheets().add(getClass().getResource("view/CaveList_Dark.css").toExternalForm());
				((VBox) page.lookup("#caveListView")).getStylesheets().add(getClass().getResource("view/CaveList_Dark.css").toExternalForm());
				((VBox) page.lookup("#caveDataView")).getStylesheets().add(getClass().getResource("view/CaveData_Dark.css").toExternalForm());
				((VBox) page.lookup("#drawingView")).getStylesheets().add(getClass().getResource("view/CaveList_Dark.css").toExternalForm());
				((VBox) page.lookup("#elementView")).getStylesheets().add(getClass().getResource("view/CaveData_Dark.css").toExternalForm());
				((VBox) page.lookup("#caveDataTableView")).getStylesheets().add(getClass().getResource("view/CaveDataTable_Dark.css").toExternalForm());
				((VBox) page.lookup("#statistikView")).getStylesheets().add(getClass().getResource("view/CaveDataTable_Dark.css").toExternalForm());
				((Accordion) page.lookup("#setupView")).getStylesheets().add(getClass().getResource("view/CaveDataTable_Dark.css").toExternalForm());
				((ToggleButton) page.lookup("#displayPattern")).getStylesheets().add(getClass().getResource("view/Ribbon_Dark.css").toExternalForm());
			}

			stage.show();

			Platform.runLater(() -> {
				stage.getIcons().clear();
				stage.getIcons().add(new Image("/de/bratator/images/icon.png"));
			});

			// -1 marks a value that was never saved; only a positive width and height count as
			// stored geometry.
			double windowX = prefs.getDouble("windowX", -1);
			double windowY = prefs.getDouble("windowY", -1);
			double windowWidth = prefs.getDouble("windowWidth", -1);
			double windowHeight = prefs.getDouble("windowHeight", -1);
			boolean windowMaximized = prefs.getBoolean("windowMaximized", false);

			// Maximizing is queued for later, while the explicit bounds below are still set for
			// the non-maximized case.
			Platform.runLater(() -> stage.setMaximized(windowMaximized));
			if (!windowMaximized) {
				if (windowWidth > 0 && windowHeight > 0) {
					stage.setX(windowX);
					stage.setY(windowY);
					stage.setWidth(windowWidth);
					stage.setHeight(windowHeight);
				} else {
					// Without stored geometry the window starts at the origin with the full
					// primary screen size.
					stage.setX(0);
					stage.setY(0);
					stage.setWidth(Screen.getPrimary().getBounds().getWidth());
					stage.setHeight(Screen.getPrimary().getBounds().getHeight());

				}
			}

			// Wenn Fenster teilweise außerhalb der Bildschirmgröße liegt
			if (stage.getX() + stage.getWidth() >= Screen.getPrimary().getBounds().getWidth())
				stage.setX(Screen.getPrimary().getBounds().getWidth() - stage.getWidth());

			// These checks use the full primary screen bounds, not the visual bounds, so a taskbar
			// area is treated as usable.
			if (stage.getY() + stage.getHeight() >= Screen.getPrimary().getBounds().getHeight())
				stage.setY(Screen.getPrimary().getBounds().getHeight() - stage.getHeight());

			if (stage.getX() < 0)
				stage.setX(0);

			if (stage.getY() < 0)
				stage.setY(0);

			// Example on a 1920-pixel-wide screen with a saved x of 1500 and width 2500: the
			// right-edge check sets x to -580, the check above resets it to 0, and here 0 + 2500
			// exceeds 1920 so the width becomes 1920.
			if (stage.getX() + stage.getWidth() > Screen.getPrimary().getBounds().getWidth())
				stage.setWidth(Screen.getPrimary().getBounds().getWidth());

			if (stage.getY() + stage.getHeight() > Screen.getPrimary().getBounds().getHeight())
				stage.setHeight(Screen.getPrimary().getBounds().getHeight());

			// Demoversion, jedes 25. Mal
			long count = prefs.getLong("count", 0) + 1;
			// The counter is incremented and stored on every start, including restarts through
			// reinitialize.
			prefs.putLong("count", count);
			// The two prompts exclude each other through isDemo; at a count of 100, which is a
			// multiple of both 25 and 100, a demo setup shows only this prompt and a full setup
			// only the support prompt.
			if (count % 25 == 0 && getDataModel().getSetup().isDemo()) {
				AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
				alert.setTitle(Messages.getString("BrataTor.Demoversion")); //$NON-NLS-1$

				alert.setContentText(Messages.getString("BrataTor.Kostenbeitrag")); //$NON-NLS-1$
				ButtonType buttonYes = new ButtonType(Messages.getString("BrataTor.Ja"), ButtonBar.ButtonData.YES); //$NON-NLS-1$
				ButtonType buttonNo = new ButtonType(Messages.getString("BrataTor.Nein"), ButtonBar.ButtonData.NO); //$NON-NLS-1$
				alert.getButtonTypes().setAll(buttonYes, buttonNo);
				alert.initOwner(stage);
				alert.create();
				Optional<ButtonType> result = alert.showAndWait();
				// ButtonType compares by identity here, so only the exact yes instance created
				// above triggers the action.
				if (result.get() == buttonYes) {
					ribbonController.handleInfo_Vollversion();
				}
			}
			// Vollversion, bitten um Unterstützung, jedes 100. Mal
			if (count % 100 == 0 && !getDataModel().getSetup().isDemo()) {
				AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
				alert.setTitle(Messages.getString("BrataTor.Unterst\u00fctzenTitel")); //$NON-NLS-1$
				alert.setContentText(Messages.getString("BrataTor.Unterst\u00fctzenText")); //$NON-NLS-1$
				ButtonType buttonYes = new ButtonType(Messages.getString("BrataTor.Ja"), ButtonBar.ButtonData.YES); //$NON-NLS-1$
				ButtonType buttonNo = new ButtonType(Messages.getString("BrataTor.Nein"), ButtonBar.ButtonData.NO); //$NON-NLS-1$
				alert.getButtonTypes().setAll(buttonYes, buttonNo);
				alert.initOwner(stage);
				alert.create();
				Optional<ButtonType> result = alert.showAndWait();
				if (result.get() == buttonYes) {
					ribbonController.handleInfo_Spende();
				}
			}
			if (getDataModel().getSetup().isVersionsUpdate()) {
				// Runs only when the setup flag for version updates is set.
				ribbonController.versionsUpdate(true);
			}
			// loadFile is null when no argument was given or its path did not exist; after
			// reinitialize it holds the file that was open at that time.
			ribbonController.openFile(loadFile);

		} catch (IOException e) {
			// An IOException from reading the bundle or loading the FXML is only printed, and
			// start continues with the code below.
			e.printStackTrace();
		}

		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override

			public void handle(WindowEvent event) {
				// With a ribbon present the exit logic is left to its exit handler and the close
				// request is consumed, so the window does not close on its own here.
				if (ribbonController != null) {
					ribbonController.handleButton_File_Exit();
					event.consume();
				} else {
					double x = stage.getX();
					double y = stage.getY();
					double width = stage.getWidth();
					double height = stage.getHeight();
					// The maximized flag is always stored, but position and size only for a normal
					// window, so the restored size is the unmaximized one.
					prefs.putBoolean("windowMaximized", stage.isMaximized());
					if (!stage.isMaximized() && !stage.isIconified()) {
						prefs.putDouble("windowX", x);
						prefs.putDouble("windowY", y);
						prefs.putDouble("windowWidth", width);
						prefs.putDouble("windowHeight", height);
					}
					Platform.exit();
					// System.exit ends the JVM even if non-daemon threads are still running after
					// Platform.exit.
					System.exit(0);
				}
			}
		});

		// LinkedHashMap keeps insertion order and the key handler stops at the first match;
		// KeyCodeCombination requires every unspecified modifier to be released, so Ctrl+Z does
		// not match Ctrl+Shift+Z and plain L does not match Ctrl+L.
		Map<KeyCombination, Runnable> map = new LinkedHashMap<>();
		
		map.put(new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN), () -> ribbonController.handleButton_File_New());
		map.put(new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN), () -> ribbonController.handleButton_File_Recent());
		map.put(new KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN), () -> ribbonController.handleButton_File_Open());
		map.put(new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN), () -> ribbonController.handleButton_File_Save());
		map.put(new KeyCodeCombination(KeyCode.B, KeyCombination.CONTROL_DOWN), () -> ribbonController.handleBerechnen());
		map.put(new KeyCodeCombination(KeyCode.U, KeyCombination.CONTROL_DOWN), () -> ribbonController.handleSheet_Update());
		// Ctrl+Q first switches to the file view and then opens the general setup page.
		map.put(new KeyCodeCombination(KeyCode.Q, KeyCombination.CONTROL_DOWN), () -> { ribbonController.handleView_Datei(); ribbonController.handleView_Setup_Allgemein(); });
		map.put(new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN), () -> ribbonController.handleView_Daten());
		map.put(new KeyCodeCombination(KeyCode.G, KeyCombination.CONTROL_DOWN), () -> ribbonController.handleView_Grafik());
		map.put(new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN), () -> ribbonController.handleView_Plan());
		map.put(new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN), () -> ribbonController.handlePlan_Übersicht());
		map.put(new KeyCodeCombination(KeyCode.W, KeyCombination.CONTROL_DOWN), () -> ribbonController.viewZeichnung());
		map.put(new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN), () -> ribbonController.handleView_Elements());
		map.put(new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN), () -> ribbonController.handleUndo());
		map.put(new KeyCodeCombination(KeyCode.Y, KeyCombination.CONTROL_DOWN), () -> ribbonController.handleRedo());
		// Cut, copy and paste always act on the drawing and additionally on the data table when it
		// is visible.
		map.put(new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN), () -> { ribbonController.handleDrawCut(); if(cavedatatableController.isVisible()) cavedatatableController.handleLine_Cut(); });
		map.put(new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN), () -> { ribbonController.handleDrawCopy(); if(cavedatatableController.isVisible()) cavedatatableController.handleLine_Copy(); });
		map.put(new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN), () -> { ribbonController.handleDrawPaste(); if(cavedatatableController.isVisible()) cavedatatableController.handleLine_Paste(); });
		// The drawing delete always runs. At most one pane delete follows, with the visible,
		// focused data table taking priority over the cave list, the sheet and the drawing.
		// The drawing list's focus is read first: from the Zeichnung tab the drawing delete moves to
		// the Elemente tab, which takes the focus away from the list.
		map.put(new KeyCodeCombination(KeyCode.DELETE), () -> { boolean zeichnungFokus = drawingController.isFocused(); ribbonController.handleDrawDelete(); 
			if(cavedatatableController.isVisible() && cavedatatableController.isFocused()) cavedatatableController.handleLine_Delete(); 
			else if (cavelistController.isFocused()) cavelistController.handleCave_Delete(); 
			else if (cavesheetController.isFocused()) cavesheetController.handleSheet_Delete(); 
			else if (drawingController.isVisible() && zeichnungFokus) drawingController.handleDrawing_Delete(); 
			});
		
		// Single-letter shortcuts without modifiers select drawing tools; their Ctrl variants
		// further down trigger different actions.
		map.put(new KeyCodeCombination(KeyCode.Q), () -> ribbonController.handleDrawElement());
		map.put(new KeyCodeCombination(KeyCode.W), () -> ribbonController.handleDrawSelect());
		map.put(new KeyCodeCombination(KeyCode.E), () -> ribbonController.handleDrawMove());
		map.put(new KeyCodeCombination(KeyCode.F), () -> ribbonController.handleDrawFront());
		map.put(new KeyCodeCombination(KeyCode.B), () -> ribbonController.handleDrawBack());
		map.put(new KeyCodeCombination(KeyCode.T), () -> ribbonController.handleDrawChange());
		map.put(new KeyCodeCombination(KeyCode.I), () -> ribbonController.handleDrawInvert());

		map.put(new KeyCodeCombination(KeyCode.G), () -> ribbonController.gridAnzeigen());
		map.put(new KeyCodeCombination(KeyCode.L), () -> ribbonController.messlinienAnzeigen());
		map.put(new KeyCodeCombination(KeyCode.K), () -> ribbonController.vorlageAnzeigen());
		map.put(new KeyCodeCombination(KeyCode.K, KeyCombination.CONTROL_DOWN), () -> ribbonController.vorlageAnpassen());
		map.put(new KeyCodeCombination(KeyCode.L, KeyCombination.CONTROL_DOWN), () -> ribbonController.vorlageSpiegeln());

		// Rückkehr zur Grafik
		Runnable resetLayout = () -> { if (!(ribbonController.isTabGrafik() || ribbonController.isTabZeichnung())) {
			// Only when neither the Grafik nor the Zeichnung tab is active are both layout flags
			// cleared and the view switched to Grafik.
			getDataModel().getRibbon().setLayoutTeilblätter(false);
			getDataModel().getRibbon().setLayoutZeichnung(false);
			ribbonController.handleView_Grafik();;
		}};
		
		// Same steps as resetLayout but without the tab check, so the layout is always reset.
		Runnable resetLayoutAll = () -> { 
			getDataModel().getRibbon().setLayoutTeilblätter(false);
			getDataModel().getRibbon().setLayoutZeichnung(false);
			ribbonController.handleView_Grafik();
		};

		// Ctrl+1 to Ctrl+3 keep the current Grafik or Zeichnung tab, while Ctrl+4 to Ctrl+7 always
		// reset the layout first.
		map.put(new KeyCodeCombination(KeyCode.DIGIT1, KeyCombination.CONTROL_DOWN), () -> { resetLayout.run(); ribbonController.handleView_Plan_Grundriss(); });
		map.put(new KeyCodeCombination(KeyCode.DIGIT2, KeyCombination.CONTROL_DOWN), () -> { resetLayout.run(); ribbonController.handleView_Plan_Längschnitt(); });
		map.put(new KeyCodeCombination(KeyCode.DIGIT3, KeyCombination.CONTROL_DOWN), () -> { resetLayout.run(); ribbonController.handleView_Plan_Profil(); });
		map.put(new KeyCodeCombination(KeyCode.DIGIT4, KeyCombination.CONTROL_DOWN), () -> { resetLayoutAll.run(); ribbonController.viewPlanAnimation(); });
		map.put(new KeyCodeCombination(KeyCode.DIGIT5, KeyCombination.CONTROL_DOWN), () -> { resetLayoutAll.run(); ribbonController.viewPlanVolumen(); });
		map.put(new KeyCodeCombination(KeyCode.DIGIT6, KeyCombination.CONTROL_DOWN), () -> { resetLayoutAll.run(); ribbonController.handleView_Plan_OpenTopo(); });
		map.put(new KeyCodeCombination(KeyCode.DIGIT7, KeyCombination.CONTROL_DOWN), () -> { resetLayoutAll.run(); ribbonController.handleButton_Export_KML(); });

		// The shortcut table is read only here, when a key is pressed; the lambdas read the
		// controller fields through this at that time, so replaced controllers are used.
		scene.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			for (Map.Entry<KeyCombination, Runnable> entry : map.entrySet()) {
				if (entry.getKey().match(event)) {
					entry.getValue().run();
					event.consume();
					break;
				}
			}
		});
	
		// The ribbon adjusts its tab size to each new scene width.
		scene.widthProperty().addListener(new ChangeListener<Number>() {
		    @Override
		    public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
		    	ribbonController.setTabSize(newSceneWidth.doubleValue());
		    }
		  });
		// A change listener fires only on later changes, so the current width is passed once
		// directly.
		ribbonController.setTabSize(scene.getWidth());
	}

	public static void main(String[] args) {
		// Settings must be applied before launch so the locale and the Messages bundle are set
		// before any view is created.
		getSettings();
		// Only the first argument is used, and a path that does not exist is dropped.
		if (args.length >= 1) {
			loadFile = new File(args[0]);
			if (!loadFile.exists())
				loadFile = null;
		}
		launch(args);
	}

	/**
	 * Stores the geometry with the same rule as the close handler so the rebuilt window can
	 * restore it.
	 */
	public void reinitialize() {
		prefs.putBoolean("windowMaximized", stage.isMaximized());
		if (!stage.isMaximized() && !stage.isIconified()) {
			prefs.putDouble("windowX", stage.getX());
			prefs.putDouble("windowY", stage.getY());
			prefs.putDouble("windowWidth", stage.getWidth());
			prefs.putDouble("windowHeight", stage.getHeight());
		}

		// Applies the possibly changed language, format and proxy settings before start reloads
		// the views.
		getSettings();
		loadFile = file;
		dataModel = new DataModel();
		file = null;
		// start assigns a new ribbon controller; until then the close handler would take the
		// direct exit branch.
		ribbonController = null;
		stage.hide();
		try {
			// start creates a new scene and a new close handler on the same stage, so the handlers
			// of the old scene are dropped with it.
			start(stage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void getSettings() {
		// Static lookup of the same node the prefs field uses, because main calls this before any
		// instance exists.
		Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
		
		// Proxy-Einstellungen
		if (prefs.getBoolean("proxy", false)) {
			// Only set when the proxy preference is on; turning it off does not clear properties
			// set earlier in the same run.
			System.setProperty("http.proxyHost", prefs.get("httpProxyHost", ""));
			System.setProperty("http.proxyPort", prefs.get("httpProxyPort", ""));
		}
		// Sprache vorbereiten
		switch (prefs.get("language", "DE")) {
		// default shares the DE branch and writes DE back, which turns an unknown stored language
		// into DE for later reads.
		default:
		case "DE":
			// Locale.setDefault with one argument sets every locale category, so the format locale
			// follows the language unless the format switch below overrides it.
			Locale.setDefault(Locale.GERMANY);
			Messages.setLocale(Locale.GERMANY);
			prefs.put("language", "DE");
			break;
		case "EN":
			Locale.setDefault(Locale.UK);
			Messages.setLocale(Locale.UK);
			break;
		case "FR":
			Locale.setDefault(Locale.FRANCE);
			Messages.setLocale(Locale.FRANCE);
			break;
		case "CS":
			Locale.setDefault(Locale.of("cs", "CZ"));
			Messages.setLocale(Locale.of("cs", "CZ"));
			break;
		}
		// Format Datum
		switch (prefs.get("format", "DE")) {
		// As with the language, an unknown format value is rewritten to DE.
		default:
		case "DE":
			prefs.put("format", "DE");
			break;
		case "EN":
			// Example: language FR with format EN gives French display texts but US number and
			// date formatting.
			Locale.setDefault(Locale.Category.FORMAT, Locale.US);
			break;
		}
		// Datum- und Zahlen-Format
		DatumFormat.setDateFormat(prefs.get("format", "DE")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the current model, which reinitialize replaces.
	 */
	public DataModel getDataModel() {
		return dataModel;
	}

	public Scene getScene() {
		return scene;
	}

	public File getFile() {
		return file;
	}

	/**
	 * The title shows only the file name, not the path; null resets it to the plain application
	 * name.
	 */
	public void setFile(File file) {
		this.file = file;
		if (file != null) {
			String filename = file.getName();
			stage.setTitle("BrataTor - " + filename);
		} else {
			stage.setTitle("BrataTor");
		}
	}

	public Stage getStage() {
		return stage;
	}

	/**
	 * Replaces the controller taken from the main controller in start; the shortcut lambdas use
	 * whatever reference is stored when a key is pressed.
	 */
	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}

	public void setCaveSheetController(CaveSheetController cavesheetController) {
		this.cavesheetController = cavesheetController;
	}

	public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
		this.cavedatatableController = cavedatatableController;
	}

	public void setDrawingController(DrawingController drawingController) {
		this.drawingController = drawingController;
	}
}
