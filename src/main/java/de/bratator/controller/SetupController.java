/*
 * Drives the settings view. It copies the shared Setup, the colour set and the model lists into
 * the form controls, and writes user edits back, most often by parsing, clamping and redisplaying
 * the value when focus leaves a field and then clearing the model's saved flag. setMainApp binds
 * the device, surveyor, layer and symbol tables to the data model's own lists, so row edits and
 * the add and delete handlers change the model directly. loadSetup runs each time the general pane
 * is expanded and sets ansichtLaden so that the combo-box listeners ignore its writes; symbolLaden
 * does the same for the symbol editor that loadSymbol fills. Each symbol row carries a running
 * number, and the new, delete, drag-and-drop and import code rebuild and renumber the list so that
 * number stays equal to the row position.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.ColorScales;
import de.bratator.enums.ColumnTypes;
import de.bratator.enums.DruckAuflösung;
import de.bratator.enums.Formate;
import de.bratator.enums.SetupPanes;
import de.bratator.enums.Sprache;
import de.bratator.enums.Vertik;
import de.bratator.enums.Winkel;
import de.bratator.model.Ebene;
import de.bratator.model.Gerät;
import de.bratator.model.Setup;
import de.bratator.model.Symbol;
import de.bratator.model.SymbolWrapper;
import de.bratator.model.Vermesser;
import de.bratator.view.AlertDialog;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Popup;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class SetupController {

	// Referenz auf die Main Applikation:
	private BrataTor mainApp;

	// Referenz zum Setup-Datenobjekt:
	private Setup setup = null;

	// Referenz zum Hauptfenster-Controller:
	private BrataTorController bratatorController;

	// Referenz zum Höhlen-Controller:
	private CaveListController cavelistController;

	// Referenz zum Ribbon-Controller:
	private RibbonController ribbonController;

	// Fenster sperren:
	private boolean ansichtLaden = false;

	// Referenz zu Symbole-Datenobjekt:
	private Symbol symbol = null;

	// SVG-Feler sperren:
	private boolean symbolLaden = false;

	// Dateiverzeichnisse:
	private File file;
	/**
	 * Working fields for symbol export and import. filePath is read from the drawingPath
	 * preference, and dir is its parent folder, used as the chooser's start directory. file ends
	 * up as the chosen file, or null when the dialog is cancelled.
	 */
	private File dir;
	private String filePath;
	/**
	 * Per-user preference node for the application's package. Symbol export and import share its
	 * drawingPath key, and the drag highlight in the symbol table reads its darkMode key.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	// Autoscroll-Tabelle:
	public enum ScrollMode { UP, DOWN, NONE }
	/**
	 * At most one auto-scroll thread exists at a time. The drag-over filter creates one only while
	 * this is null, and every stop path sets it back to null so the next contact with an edge can
	 * start a new one.
	 */
	private AutoScrollableTableThread autoScrollThread = null;


	@FXML private Accordion setupView;

	/**
	 * Expanding this pane reloads every form field from the model through loadSetup, and
	 * setExpanded relies on that.
	 */
	@FXML private TitledPane setupViewAllgemein;
	@FXML private TextField utmZoneLon;
	@FXML private TextField utmZoneLat;
	@FXML private TextField grenzwinkelSenkrecht;
	@FXML private TextField grenzwinkelSpitzerWinkel;
	@FXML private TextField grenzwinkelAbzweig;
	@FXML private TextField winkelHilfslinien;
	@FXML private CheckBox querschnitteSenkrecht;
	@FXML private TextField maxAusgleich;
	@FXML private ComboBox<Number> frames;
	@FXML private ComboBox<Number> framesVolumen;
	@FXML private ComboBox<Number> animationTime;
	@FXML private ComboBox<Number> volumenFaces;
	@FXML private TextField volumenDefault;
	@FXML private CheckBox volumenGlanz;
	@FXML private CheckBox volumenAmbient;
	@FXML private ComboBox<DruckAuflösung> druckAuflösung;
	@FXML private TextField pocketTopoGerät360;
	@FXML private TextField pocketTopoGerät400;
	@FXML private TextField pocketTopoFarbe;
	@FXML private CheckBox omegaSymbol;
	@FXML private CheckBox darkMode;
	@FXML private CheckBox proxy;
	@FXML private TextField proxyHost;
	@FXML private TextField proxyPort;
	@FXML private TextField benutzername;
	@FXML private TextField freischaltcode;
	@FXML private TextField thunderforest;
	@FXML private CheckBox versionsUpdate;
	@FXML private CheckBox updateZip;
	@FXML private CheckBox exportOpen;
	@FXML private ComboBox<Sprache> language;
	@FXML private ComboBox<Formate> format;

	/**
	 * Titled panes for the other settings sections, opened by setExpanded. The device, surveyor,
	 * layer and symbol tables bind their preferred width to the width of their own pane.
	 */
	@FXML private TitledPane setupViewGeräte;
	@FXML private TitledPane setupViewFarben;
	@FXML private TitledPane setupViewSchriftarten;
	@FXML private TitledPane setupViewSymbole;
	@FXML private TitledPane setupViewEbenen;
	@FXML private TitledPane setupViewVermesser;

	/**
	 * Its items are the data model's Gerät list itself, handed over in setMainApp, and its columns
	 * read each Gerät's JavaFX properties.
	 */
	@FXML private TableView<Gerät> geraetTable;
	@FXML private TableColumn<Gerät, Number> geraetColumn;
	@FXML private TableColumn<Gerät, String> bezeichnungColumn;
	@FXML private TableColumn<Gerät, Number> teilerColumn;
	@FXML private TableColumn<Gerät, Number> durchhangColumn;
	@FXML private TableColumn<Gerät, Winkel> azimutColumn;
	@FXML private TableColumn<Gerät, Number> deklinationColumn;
	@FXML private TableColumn<Gerät, LocalDate> datumColumn;
	@FXML private TableColumn<Gerät, Number> aenderungColumn;
	@FXML private TableColumn<Gerät, Winkel> neigungColumn;
	@FXML private TableColumn<Gerät, Vertik> vertikColumn;

	@FXML private TableView<Vermesser> vermesserTable;
	@FXML private TableColumn<Vermesser, Number> vermesserColumn;
	@FXML private TableColumn<Vermesser, String> nameColumn;
	@FXML private TableColumn<Vermesser, String> bemerkungColumn;

	@FXML private TableView<Ebene> ebenenTable;
	@FXML private TableColumn<Ebene, Number> ebeneColumn;
	@FXML private TableColumn<Ebene, String> ebeneBezeichnungColumn;
	@FXML private TableColumn<Ebene, String> ebeneBemerkungColumn;

	/**
	 * Pickers 1 to 16 map to Farbe_1 indices 0 to 15. Linien to Rechts map to their named colours,
	 * and Default to SteinFüllung map to symbol colour indices 0 to 9. loadSetup fills all of
	 * them, and handleFarben writes all of them back at once.
	 */
	@FXML private ColorPicker colorPicker1;
	@FXML private ColorPicker colorPicker2;
	@FXML private ColorPicker colorPicker3;
	@FXML private ColorPicker colorPicker4;
	@FXML private ColorPicker colorPicker5;
	@FXML private ColorPicker colorPicker6;
	@FXML private ColorPicker colorPicker7;
	@FXML private ColorPicker colorPicker8;
	@FXML private ColorPicker colorPicker9;
	@FXML private ColorPicker colorPicker10;
	@FXML private ColorPicker colorPicker11;
	@FXML private ColorPicker colorPicker12;
	@FXML private ColorPicker colorPicker13;
	@FXML private ColorPicker colorPicker14;
	@FXML private ColorPicker colorPicker15;
	@FXML private ColorPicker colorPicker16;
	@FXML private ColorPicker colorPickerLinien;
	@FXML private ColorPicker colorPickerQuerschnitte;
	@FXML private ColorPicker colorPickerHilfslinien;
	@FXML private ColorPicker colorPickerSchatten;
	@FXML private ColorPicker colorPickerLinks;
	@FXML private ColorPicker colorPickerRechts;
	@FXML private ColorPicker colorPickerDefault;
	@FXML private ColorPicker colorPickerGewässer;
	@FXML private ColorPicker colorPickerMesslinien;
	@FXML private ColorPicker colorPickerSteine;
	@FXML private ColorPicker colorPickerHöhenlinien;
	@FXML private ColorPicker colorPickerEis;
	@FXML private ColorPicker colorPickerLehm;
	@FXML private ColorPicker colorPickerSinter;
	@FXML private ColorPicker colorPickerGang;
	@FXML private ColorPicker colorPickerSteinFüllung;
	/**
	 * The colour-scale choice goes straight into the model's colour set through its own listener,
	 * not through handleFarben.
	 */
	@FXML private ComboBox<ColorScales> farbverlauf;
	@FXML private ComboBox<String> font1;
	@FXML private ComboBox<String> font2;
	@FXML private ComboBox<String> font3;
	@FXML private Label labelFont1;
	@FXML private Label labelFont2;
	@FXML private Label labelFont3;

	/**
	 * Multi-selection table whose first selected row drives the SVG editor fields below. Its rows
	 * can be reordered or duplicated by drag and drop.
	 */
	@FXML private TableView<Symbol> symbolTable;
	@FXML private TableColumn<Symbol, String> svgNameColumn;
	@FXML private TableColumn<Symbol, String> svgBezeichnungColumn;
	@FXML private TableColumn<Symbol, Boolean> svgAuswaehlbarColumn;

	// SVG Editor:
	@FXML private TextField svgName;
	@FXML private TextField svgBezeichnung;
	@FXML private ColorPicker svgColorPicker;
	@FXML private ColorPicker svgFillColorPicker;
	@FXML private CheckBox svgDrehbar;
	@FXML private CheckBox svgAuswählbar;
	@FXML private CheckBox svgFill;
	@FXML private TextField svgScale;
	@FXML private TextArea svgPath;
	/**
	 * Preview surface, repainted by drawSymbol whenever a field that affects the shape changes.
	 */
	@FXML private Canvas svgCanvas;
	@FXML private CheckBox pattern;
	@FXML private TextField xsymb;
	@FXML private TextField ysymb;
	@FXML private TextField xdist;
	@FXML private TextField ydist;
	@FXML private TextField xrand;
	@FXML private TextField yrand;
	/**
	 * drawSymbol draws the red cell rectangle and the blue free-area rectangle only while this
	 * toggle is selected.
	 */
	@FXML private ToggleButton displayPattern;
	@FXML private CheckBox rotrand;

	/**
	 * The FXML loader calls this once, after injecting the controls and before setMainApp can be
	 * called, so mainApp and setup are still null here. The listeners therefore test setup before
	 * using it, and the table cell factories read mainApp only when cells are created later. The
	 * method fills the fixed choice lists, including every font family of the local graphics
	 * environment, and then registers one listener per control.
	 */
	@FXML
	public void initialize() {

		// Setup:

		frames.getItems().addAll(5, 10, 25, 50, 100);
		framesVolumen.getItems().addAll(5, 10, 25, 50, 100);
		animationTime.getItems().addAll(1, 2, 4, 8, 16);
		volumenFaces.getItems().addAll(8, 16, 32, 64, 128);
		druckAuflösung.getItems().addAll(FXCollections.observableArrayList(DruckAuflösung.values()));
		druckAuflösung.setValue(DruckAuflösung.R300);
		language.getItems().addAll(FXCollections.observableArrayList(Sprache.values()));
		// The visible row count is one more than the number of languages, so the whole language
		// list fits without scrolling.
		language.setVisibleRowCount(language.getItems().size() + 1);
		language.setValue(Sprache.DE);
		format.getItems().addAll(FXCollections.observableArrayList(Formate.values()));
		format.setValue(Formate.DE);
		String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		font1.getItems().addAll(fonts);
		font2.getItems().addAll(fonts);
		font3.getItems().addAll(fonts);

		// UTM Projektion:

		this.setupViewAllgemein.expandedProperty().addListener(new ChangeListener<Boolean>() {

			// Every expansion of the general pane reloads the whole form from the model;
			// collapsing it does nothing.
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(newValue) {
					loadSetup();
				}
			}
		});

		// Like the other text fields here, this value is committed only when focus leaves the
		// field (newValue false), not on each keystroke. It is also ignored until loadSetup has
		// set setup.
		this.utmZoneLon.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					int zone = setup.getZoneLon();
					try {
						String input = utmZoneLon.getText();
						if(Long.parseLong(input) == 0) {
							setup.setZoneLon(0);
						}
						else {
							// A non-zero number is clamped into the UTM zone range 1 to 60, so
							// '75' gives 60 and '-3' gives 1. Text that is not a whole number
							// reaches the catch and stores 0, the same as typing '0'.
							setup.setZoneLon((int)Math.max(1, Math.min(60, Long.parseLong(input))));
						}
					}
					catch (Exception ex) {
						setup.setZoneLon(0);
					}
					// The field is rewritten from the stored value so the user sees the clamped
					// result. The saved flag is cleared only when the zone really changed.
					utmZoneLon.setText(String.format("%d", setup.getZoneLon()));
					if(zone != setup.getZoneLon()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		this.utmZoneLat.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					char zone = setup.getZoneLat();
					String input = utmZoneLat.getText().toUpperCase();
					// Only the first character counts, upper-cased. Empty input or a leading blank
					// stores character 0, 'O' becomes 'P', and any other character is clamped
					// between 'C' and 'X', so 'a' gives 'C', 'z' gives 'X' and a digit gives 'C'.
					if(input.isEmpty() || input.charAt(0) == ' ') {
						setup.setZoneLat((char)0);
					}
					else {
						if(input.charAt(0) == 'O') {
							input = "P";
						}
						setup.setZoneLat((char)Math.max('C', Math.min('X', input.charAt(0))));
					}
					utmZoneLat.setText("" + setup.getZoneLat());
					if(zone != setup.getZoneLat()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		this.grenzwinkelSenkrecht.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					double grenzwinkel = setup.getGrenzwinkelSenkrecht();
					try {
						// Limit angles accept a comma as the decimal separator and are clamped to
						// 0 to 90 degrees. Unparsable text falls back to 30 here; the next two
						// fields fall back to 60 and 30, and the helper-line angle to 45.
						String input = grenzwinkelSenkrecht.getText().replace(",", ".");
						setup.setGrenzwinkelSenkrecht(Math.max(0, Math.min(90, Double.parseDouble(input))));
					}
					catch (Exception ex) {
						setup.setGrenzwinkelSenkrecht(30.0);
					}
					// The display is rounded to whole degrees while the stored value keeps its
					// fraction. '12,6' is stored as 12.6 but shown as '13', and the next focus
					// loss reparses '13' and stores 13.
					grenzwinkelSenkrecht.setText(String.format("%.0f", setup.getGrenzwinkelSenkrecht()));
					if(grenzwinkel != setup.getGrenzwinkelSenkrecht()) {
						// Besides clearing the saved flag, a changed limit angle calls
						// editAllCaves on the data model. The helper-line angle field below does
						// only the first of these.
						mainApp.getDataModel().setSaved(false);
						mainApp.getDataModel().editAllCaves();
					}
				}
			}
		});

		this.grenzwinkelSpitzerWinkel.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					double grenzwinkel = setup.getGrenzwinkelSpitzerWinkel();
					try {
						String input = grenzwinkelSpitzerWinkel.getText().replace(",", ".");
						setup.setGrenzwinkelSpitzerWinkel(Math.max(0, Math.min(90, Double.parseDouble(input))));
					}
					catch (Exception ex) {
						setup.setGrenzwinkelSpitzerWinkel(60.0);
					}
					grenzwinkelSpitzerWinkel.setText(String.format("%.0f", setup.getGrenzwinkelSpitzerWinkel()));
					if(grenzwinkel != setup.getGrenzwinkelSpitzerWinkel()) {
						mainApp.getDataModel().setSaved(false);
						mainApp.getDataModel().editAllCaves();
					}
				}
			}
		});

		this.grenzwinkelAbzweig.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					double grenzwinkel = setup.getGrenzwinkelAbzweig();
					try {
						String input = grenzwinkelAbzweig.getText().replace(",", ".");
						setup.setGrenzwinkelAbzweig(Math.max(0, Math.min(90, Double.parseDouble(input))));
					}
					catch (Exception ex) {
						setup.setGrenzwinkelAbzweig(30.0);
					}
					grenzwinkelAbzweig.setText(String.format("%.0f", setup.getGrenzwinkelAbzweig()));
					if(grenzwinkel != setup.getGrenzwinkelAbzweig()) {
						mainApp.getDataModel().setSaved(false);
						mainApp.getDataModel().editAllCaves();
					}
				}
			}
		});

		this.winkelHilfslinien.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					double winkel = setup.getWinkelHilfslinien();
					try {
						String input = winkelHilfslinien.getText().replace(",", ".");
						setup.setWinkelHilfslinien(Math.max(0, Math.min(90, Double.parseDouble(input))));
					}
					catch(Exception ex) {
						setup.setWinkelHilfslinien(45.0);
					}
					winkelHilfslinien.setText(String.format("%.0f", setup.getWinkelHilfslinien()));
					if(winkel != setup.getWinkelHilfslinien()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		this.querschnitteSenkrecht.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null) {
					setup.setQuerschnitteSenkrecht(querschnitteSenkrecht.isSelected());
					// Ticking vertical cross-sections disables the acute-angle limit field, and
					// loadSetup applies the same rule when it fills the form.
					grenzwinkelSpitzerWinkel.setDisable(setup.isQuerschnitteSenkrecht());
					mainApp.getDataModel().setSaved(false);
				}
			}
		});

		this.maxAusgleich.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					try {
						// Any whole number is stored as is, without clamping; text that is not a
						// whole number stores 500. The field then shows the stored value.
						setup.setMaxAusgleich((int)Long.parseLong(maxAusgleich.getText()));
					}
					catch (Exception ex) {
						setup.setMaxAusgleich(500);
					}
					maxAusgleich.setText(String.format("%d", setup.getMaxAusgleich()));
				}
			}
		});

		this.frames.valueProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Skipped while loadSetup fills the form, so its own setValue calls do not write
				// back into the setup.
				if(setup != null && !ansichtLaden) {
					// The combo shows frames per second, while the setup stores the frame time in
					// milliseconds using integer division. 25 gives 1000 / 25 = 40 ms, and writing
					// back 1000 / 40 shows 25 again.
					final int frameCount = (Integer) frames.getValue();
					setup.setFrameTime(1000 / frameCount);
					frames.setValue(1000 / setup.getFrameTime());
				}
			}
		});

		this.framesVolumen.valueProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				if(setup != null && !ansichtLaden) {
					final int frameCount = (Integer) framesVolumen.getValue();
					// The volume view uses the same conversion, so 100 frames give a frame time of
					// 10 ms and 5 frames give 200 ms.
					setup.setFrameTimeVolumen(1000 / frameCount);
					framesVolumen.setValue(1000 / setup.getFrameTimeVolumen());
				}
			}
		});

		this.volumenFaces.valueProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				if(setup != null && !ansichtLaden) {
					// The face count chosen from 8 to 128 is stored, and the combo is then set
					// from the setup's value.
					setup.setVolumenFaces((Integer) volumenFaces.getValue());
					volumenFaces.setValue(setup.getVolumenFaces());
				}
			}
		});

		this.volumenDefault.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					double volumen = setup.getVolumenDefault();
					try {
						String input = volumenDefault.getText().replace(",", ".");
						// Accepts a comma, rounds to two decimals and clamps to 0 to 10. '1,234'
						// gives round(123.4) / 100 = 1.23, '12' gives 10, and unparsable text
						// gives 1.0. The field is redisplayed with exactly two decimals, using the
						// locale's separator.
						setup.setVolumenDefault(Math.max(0, Math.min(10, Math.round(100 * Double.parseDouble(input)) / 100.0)));
					}
					catch (Exception ex) {
						setup.setVolumenDefault(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.00");
					volumenDefault.setText(df.format(setup.getVolumenDefault()));
					if(volumen != setup.getVolumenDefault()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		// The volume gloss and ambient checkboxes store their flag and mark the model unsaved on
		// every change, including changes made by loadSetup.
		this.volumenGlanz.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null) {
					setup.setVolumenGlanz(volumenGlanz.isSelected());
					mainApp.getDataModel().setSaved(false);
				}
			}
		});

		this.volumenAmbient.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null) {
					setup.setVolumenAmbient(volumenAmbient.isSelected());
					mainApp.getDataModel().setSaved(false);
				}
			}
		});

		this.animationTime.valueProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				if(setup != null && !ansichtLaden) {
					final int time = (Integer) animationTime.getValue();
					setup.setAnimationTime(time);
					animationTime.setValue(setup.getAnimationTime());
				}
			}
		});

		this.druckAuflösung.valueProperty().addListener(new ChangeListener<DruckAuflösung>() {

			@Override
			public void changed(ObservableValue<? extends DruckAuflösung> observable, DruckAuflösung oldValue, DruckAuflösung newValue) {
				if(setup != null && !ansichtLaden) {
					// Stores the chosen print resolution in the setup once loadSetup has finished.
					setup.setDruckAuflösung(druckAuflösung.getValue());
				}
			}
		});

		this.pocketTopoGerät360.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					long gerät = setup.getPocketTopoGerät360();
					try {
						String input = pocketTopoGerät360.getText();
						// Any value that parses as a long is accepted; anything else stores 0. The
						// saved flag is cleared only when the number really changed.
						setup.setPocketTopoGerät360(Long.parseLong(input));
					}
					catch (Exception ex) {
						setup.setPocketTopoGerät360(0);
					}
					pocketTopoGerät360.setText(String.format("%d", setup.getPocketTopoGerät360()));
					if(gerät != setup.getPocketTopoGerät360()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});
		// A double click opens a popup over the field's top-left corner. It holds a combo box
		// listing every device as text, in the data model's sorted order; single clicks are
		// ignored.
		this.pocketTopoGerät360.setOnMouseClicked((MouseEvent event) -> {
			if(event.getClickCount() != 2) {
				return;
			}
			ObservableList<String> strings = FXCollections.observableArrayList(mainApp.getDataModel().getSortedGeräte().stream().map(Object::toString).toList());
			ComboBox<String> cb = new ComboBox<String>(strings);
			cb.setVisibleRowCount(16);
			String filter = pocketTopoGerät360.getText().trim();
			// Preselects the first entry whose text equals the field text or starts with it
			// followed by a space, so a field holding '12' matches an entry '12 abc' but not '123
			// abc'.
			for(String textObject: strings) {
				String text = textObject.toString();
				if(text.equals(filter) || text.startsWith(filter + " ")) {
					cb.getSelectionModel().select(textObject);
					break;
				}
			}
			if(BrataTor.darkMode) {
				// In dark mode the popup combo gets the dark stylesheet added.
				cb.getStylesheets().add(this.getClass().getResource("/de/bratator/view/BrataTor_Dark.css").toExternalForm());
			}
			Popup popup = new Popup();
			popup.setAutoHide(true);
			popup.getContent().add(cb);
			Bounds bounds = pocketTopoGerät360.localToScreen(pocketTopoGerät360.getBoundsInLocal());
			popup.show(pocketTopoGerät360.getScene().getWindow(), bounds.getMinX(), bounds.getMinY());
			// Opening the list and taking focus are deferred until after the popup has been shown.
			Platform.runLater(() -> {
				cb.show();
				cb.requestFocus();
			});
			cb.showingProperty().addListener((ChangeListener<Boolean>) (obs, wasShowing, isShowing) -> {
				if(!isShowing) {
					// When the list closes, the text before the first space becomes the device
					// number, so '12 abc' gives '12'. If there is no space, or the space is at
					// position 0, the whole text is used; with no value chosen the field keeps its
					// text.
					Object type = cb.getValue();
					if(type != null) {
						String value = type.toString();
						int i = value.indexOf(" ");
						pocketTopoGerät360.setText(i < 1 ? value : value.substring(0, i));
					}
					popup.hide();
					// Only the field text was changed. Focus and a full selection return to the
					// field, and the focus listener above commits the number once the field loses
					// focus again.
					Platform.runLater(() -> {
						pocketTopoGerät360.requestFocus();
						pocketTopoGerät360.selectAll();
					});
				}
			});
			// Consumed so the double click is not handled further after the popup has opened.
			event.consume();
		});

		this.pocketTopoGerät400.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					long gerät = setup.getPocketTopoGerät400();
					try {
						String input = pocketTopoGerät400.getText();
						setup.setPocketTopoGerät400(Long.parseLong(input));
					}
					catch (Exception ex) {
						setup.setPocketTopoGerät400(0);
					}
					pocketTopoGerät400.setText(String.format("%d", setup.getPocketTopoGerät400()));
					if(gerät != setup.getPocketTopoGerät400()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});
		// Same double-click device picker as for the 360 field, writing into this field instead.
		this.pocketTopoGerät400.setOnMouseClicked((MouseEvent event) -> {
			if(event.getClickCount() != 2) {
				return;
			}
			ObservableList<String> strings = FXCollections.observableArrayList(mainApp.getDataModel().getSortedGeräte().stream().map(Object::toString).toList());
			ComboBox<String> cb = new ComboBox<String>(strings);
			cb.setVisibleRowCount(16);
			String filter = pocketTopoGerät400.getText().trim();
			for(String textObject: strings) {
				String text = textObject.toString();
				if(text.equals(filter) || text.startsWith(filter + " ")) {
					cb.getSelectionModel().select(textObject);
					break;
				}
			}
			if(BrataTor.darkMode) {
				cb.getStylesheets().add(this.getClass().getResource("/de/bratator/view/BrataTor_Dark.css").toExternalForm());
			}
			Popup popup = new Popup();
			popup.setAutoHide(true);
			popup.getContent().add(cb);
			Bounds bounds = pocketTopoGerät400.localToScreen(pocketTopoGerät400.getBoundsInLocal());
			popup.show(pocketTopoGerät400.getScene().getWindow(), bounds.getMinX(), bounds.getMinY());
			Platform.runLater(() -> {
				cb.show();
				cb.requestFocus();
			});
			cb.showingProperty().addListener((ChangeListener<Boolean>) (obs, wasShowing, isShowing) -> {
				if(!isShowing) {
					Object type = cb.getValue();
					if(type != null) {
						String value = type.toString();
						int i = value.indexOf(" ");
						pocketTopoGerät400.setText(i < 1 ? value : value.substring(0, i));
					}
					popup.hide();
					Platform.runLater(() -> {
						pocketTopoGerät400.requestFocus();
						pocketTopoGerät400.selectAll();
					});
				}
			});
			event.consume();
		});

		// Colour number for PocketTopo: any value that parses as a long is accepted, otherwise 0
		// is stored. The saved flag is cleared only on a real change.
		this.pocketTopoFarbe.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					long farbe = setup.getPocketTopoFarbe();
					try {
						String input = pocketTopoFarbe.getText();
						setup.setPocketTopoFarbe(Long.parseLong(input));
					}
					catch (Exception ex) {
						setup.setPocketTopoFarbe(0);
					}
					pocketTopoFarbe.setText(String.format("%d", setup.getPocketTopoFarbe()));
					if(farbe != setup.getPocketTopoFarbe()) {
						mainApp.getDataModel().setSaved(false);
					}
				}
			}
		});

		this.omegaSymbol.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null) {
					setup.setOmegaSymbol(omegaSymbol.isSelected());
					mainApp.getDataModel().setSaved(false);
				}
			}
		});

		this.darkMode.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Guarded by ansichtLaden, so loading a setup with dark mode on does not ask for a
				// restart. A user toggle stores the flag, marks the model unsaved and asks whether
				// to restart now.
				if(setup != null && !ansichtLaden) {
					setup.setDarkMode(darkMode.isSelected());
					mainApp.getDataModel().setSaved(false);
					abfrageNeustart();
				}
			}
		});

		this.proxy.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null) {
					// The host and port fields can be edited only while the proxy is switched on,
					// and loadSetup applies the same rule.
					setup.setProxy(proxy.isSelected());
					proxyHost.setDisable(!setup.isProxy());
					proxyPort.setDisable(!setup.isProxy());
				}
			}
		});

		this.proxyHost.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					String host = setup.getProxyHost();
					// The host is stored trimmed and the trimmed text is shown again, so ' host '
					// becomes 'host'; the port field below is handled the same way.
					setup.setProxyHost(proxyHost.getText().trim());
					proxyHost.setText(setup.getProxyHost());
					if(!host.equals(setup.getProxyHost())) {
						
					}
				}
			}
		});

		this.proxyPort.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					String port = setup.getProxyPort();
					setup.setProxyPort(proxyPort.getText().trim());
					proxyPort.setText(setup.getProxyPort());
					if(!port.equals(setup.getProxyPort())) {
						
					}
				}
			}
		});

		this.benutzername.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					String user = setup.getBenutzername();
					// The user name is trimmed. When it differs from the stored one, setDemo is
					// called with the new name and the current code, and the ribbon's version
					// display is refreshed through setVersion.
					setup.setBenutzername(benutzername.getText().trim());
					benutzername.setText(setup.getBenutzername());
					if(!user.equals(setup.getBenutzername())) {
						setup.setDemo(setup.getBenutzername(), setup.getFreischaltcode());
						ribbonController.setVersion();
					}
				}
			}
		});

		this.freischaltcode.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null) {
					String umode = setup.getFreischaltcode();
					// The code is trimmed and upper-cased before it is stored, so ' ab12 ' becomes
					// 'AB12'. A changed code reruns setDemo with the stored user name and
					// refreshes the ribbon's version display.
					setup.setFreischaltcode(freischaltcode.getText().trim().toUpperCase());
					freischaltcode.setText(setup.getFreischaltcode());
					if(!umode.equals(setup.getFreischaltcode())) {
						setup.setDemo(setup.getBenutzername(), setup.getFreischaltcode());
						ribbonController.setVersion();
					}
				}
			}
		});

		this.thunderforest.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Copies the field text into the setup on every focus change, whether focus is
				// gained or lost.
				setup.setThunderforest(thunderforest.getText());
			}
		});

		// This checkbox and the next two only store their flag in the setup once it is loaded.
		this.versionsUpdate.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null) {
					setup.setVersionsUpdate(versionsUpdate.isSelected());
				}
			}
		});

		this.updateZip.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null) {
					setup.setUpdateZip(updateZip.isSelected());
				}
			}
		});

		this.exportOpen.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null) {
					setup.setExportOpen(exportOpen.isSelected());
				}
			}
		});

		this.language.valueProperty().addListener(new ChangeListener<Sprache>() {

			@Override
			public void changed(ObservableValue<? extends Sprache> observable, Sprache oldValue, Sprache newValue) {
				if(setup != null && !ansichtLaden) {
					// The new language is stored at once, followed by the restart question. The
					// number-format combo below behaves the same way.
					setup.setLanguage(language.getValue());
					abfrageNeustart();
				}
			}
		});

		this.format.valueProperty().addListener(new ChangeListener<Formate>() {

			@Override
			public void changed(ObservableValue<? extends Formate> observable, Formate oldValue, Formate newValue) {
				if(setup != null && !ansichtLaden) {
					setup.setNumberFormat(format.getValue());
					abfrageNeustart();
				}
			}
		});

		// Schriftarten:

		this.font1.valueProperty().addListener(new ChangeListener<String>() {

			// Stores the chosen font family and shows it on the matching preview label at 24
			// points. All three font combos work alike, and ansichtLaden keeps loadSetup's
			// setValue calls from writing back.
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(setup != null && !ansichtLaden) {
					mainApp.getDataModel().setSaved(false);
					setup.setFont1(font1.getValue());
					labelFont1.setFont(Font.font(font1.getValue(), 24));
				}
			}
		});

		this.font2.valueProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(setup != null && !ansichtLaden) {
					mainApp.getDataModel().setSaved(false);
					setup.setFont2(font2.getValue());
					labelFont2.setFont(Font.font(font2.getValue(), 24));
				}
			}
		});

		this.font3.valueProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(setup != null && !ansichtLaden) {
					mainApp.getDataModel().setSaved(false);
					setup.setFont3(font3.getValue());
					labelFont3.setFont(Font.font(font3.getValue(), 24));
				}
			}
		});

		// Farben:

		this.farbverlauf.getItems().addAll(FXCollections.observableArrayList(ColorScales.values()));
		// The default is set before the listener is added, because mainApp is set only later by
		// setMainApp and the listener reaches the data model through it.
		this.farbverlauf.setValue(ColorScales.RAINBOW);
		this.farbverlauf.valueProperty().addListener(new ChangeListener<ColorScales>() {

			@Override
			public void changed(ObservableValue<? extends ColorScales> observable, ColorScales oldValue, ColorScales newValue) {
				// Written into the model's colour set rather than the setup, and only while that
				// set exists and loadSetup is not running.
				if(mainApp.getDataModel().getFarben() != null && !ansichtLaden) {
					mainApp.getDataModel().getFarben().setFarbverlauf(farbverlauf.getValue());
				}
			}
		});

		// Symbole:

		this.svgName.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Name and Bezeichnung are written on every keystroke into the symbol the editor
				// holds. symbolLaden keeps loadSymbol's own setText calls from writing back or
				// marking the model unsaved.
				if(setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					symbol.setName(svgName.getText());
				}
			}
		});

		this.svgBezeichnung.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					symbol.setBezeichnung(svgBezeichnung.getText());
				}
			}
		});

		this.svgScale.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					// The scale accepts a comma and falls back to 1.0 when unparsable. It is
					// redisplayed with at most three decimals in the locale's format, so '0,12345'
					// is stored as 0.12345 but shown rounded to 0.123. Because commas are turned
					// into dots before parsing, the next focus loss stores the shown 0.123.
					String factor = svgScale.getText().replace(",", ".");
					try {
						symbol.setScale(Double.parseDouble(factor));
					}
					catch (Exception ex) {
						symbol.setScale(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					svgScale.setText(df.format(symbol.getScale()));
					drawSymbol();
				}
			}
		});

		this.svgDrehbar.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					// The rotatable flag is only stored; it does not change the preview.
					symbol.setRotate(svgDrehbar.isSelected());
				}
			}
		});

		this.svgAuswählbar.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					symbol.setSelect(svgAuswählbar.isSelected());
					// A change in selectability is also passed to the ribbon through selectSymbol,
					// as are changes to pattern and rotrand below.
					ribbonController.selectSymbol(symbol);
				}
			}
		});

		this.svgFill.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					symbol.setFill(svgFill.isSelected());
					drawSymbol();
				}
			}
		});

		this.pattern.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					// Toggling the pattern flag stores it, updates the ribbon and redraws the
					// preview.
					symbol.setPattern(pattern.isSelected());
					ribbonController.selectSymbol(symbol);
					drawSymbol();
				}
			}
		});

		this.xsymb.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					// The six pattern fields xsymb, ysymb, xdist, ydist, xrand and yrand follow
					// the scale field's rule. Each accepts a comma, falls back to 1.0 on
					// unparsable text, is redisplayed with up to three decimals, and then redraws
					// the preview.
					String factor = xsymb.getText().replace(",", ".");
					try {
						symbol.setXsymb(Double.parseDouble(factor));
					}
					catch (Exception ex) {
						symbol.setXsymb(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					xsymb.setText(df.format(symbol.getXsymb()));
					drawSymbol();
				}
			}
		});

		this.ysymb.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					String factor = ysymb.getText().replace(",", ".");
					try {
						symbol.setYsymb(Double.parseDouble(factor));
					}
					catch (Exception ex) {
						symbol.setYsymb(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					ysymb.setText(df.format(symbol.getYsymb()));
					drawSymbol();
				}
			}
		});

		this.xdist.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					String factor = xdist.getText().replace(",", ".");
					try {
						symbol.setXdist(Double.parseDouble(factor));
					}
					catch (Exception ex) {
						symbol.setXdist(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					xdist.setText(df.format(symbol.getXdist()));
					drawSymbol();
				}
			}
		});

		this.ydist.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					String factor = ydist.getText().replace(",", ".");
					try {
						symbol.setYdist(Double.parseDouble(factor));
					}
					catch (Exception ex) {
						symbol.setYdist(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					ydist.setText(df.format(symbol.getYdist()));
					drawSymbol();
				}
			}
		});

		this.xrand.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					String factor = xrand.getText().replace(",", ".");
					try {
						symbol.setXrand(Double.parseDouble(factor));
					}
					catch (Exception ex) {
						symbol.setXrand(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					xrand.setText(df.format(symbol.getXrand()));
					drawSymbol();
				}
			}
		});

		this.yrand.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(!newValue && setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					String factor = yrand.getText().replace(",", ".");
					try {
						symbol.setYrand(Double.parseDouble(factor));
					}
					catch (Exception ex) {
						symbol.setYrand(1.0);
					}
					DecimalFormat df = new DecimalFormat("0.###");
					yrand.setText(df.format(symbol.getYrand()));
					drawSymbol();
				}
			}
		});

		this.rotrand.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					symbol.setRotrand(rotrand.isSelected());
					ribbonController.selectSymbol(symbol);
					drawSymbol();
				}
			}
		});

		this.svgPath.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(setup != null && !symbolLaden && symbol != null) {
					mainApp.getDataModel().setSaved(false);
					// The SVG path is stored on every keystroke with every comma replaced by a
					// dot, so '1,5' is stored as '1.5'. The preview is then redrawn from the
					// stored text.
					symbol.setPath(svgPath.getText().replace(",", "."));
					drawSymbol();
				}
			}
		});

		// Geräte:

		this.geraetColumn.setCellValueFactory((TableColumn.CellDataFeatures<Gerät, Number> p) -> p.getValue().gerätProperty());
		// Each column reads the matching JavaFX property of its Gerät, so changes to those
		// properties appear in the table without a refresh.
		this.bezeichnungColumn.setCellValueFactory((TableColumn.CellDataFeatures<Gerät, String> p) -> p.getValue().bezeichnungProperty());
		this.durchhangColumn.setCellValueFactory((TableColumn.CellDataFeatures<Gerät, Number> p) -> p.getValue().durchhangProperty());
		this.teilerColumn.setCellValueFactory((TableColumn.CellDataFeatures<Gerät, Number> p) -> p.getValue().teilerProperty());
		this.azimutColumn.setCellValueFactory((TableColumn.CellDataFeatures<Gerät, Winkel> p) -> p.getValue().azimutProperty());
		this.deklinationColumn.setCellValueFactory((TableColumn.CellDataFeatures<Gerät, Number> p) -> p.getValue().deklinationProperty());
		this.datumColumn.setCellValueFactory((TableColumn.CellDataFeatures<Gerät, LocalDate> p) -> p.getValue().datumProperty());
		this.aenderungColumn.setCellValueFactory((TableColumn.CellDataFeatures<Gerät, Number> p) -> p.getValue().änderungProperty());
		this.neigungColumn.setCellValueFactory((TableColumn.CellDataFeatures<Gerät, Winkel> p) -> p.getValue().neigungProperty());
		this.vertikColumn.setCellValueFactory((TableColumn.CellDataFeatures<Gerät, Vertik> p) -> p.getValue().vertikProperty());

		this.geraetColumn.setCellFactory((TableColumn<Gerät, Number> p) -> {
			// Each device cell gets mainApp, the extra flag true and a ColumnTypes value. The
			// combo-box columns also get the list of all Winkel or Vertik values to choose from.
			return new EditingCell<Gerät, Number>(mainApp, true, ColumnTypes.NATURAL);
		});
		this.bezeichnungColumn.setCellFactory((TableColumn<Gerät, String> p) -> {
			return new EditingCell<Gerät, String>(mainApp, true, ColumnTypes.STRING);
		});
		this.durchhangColumn.setCellFactory((TableColumn<Gerät, Number> p) -> {
			return new EditingCell<Gerät, Number>(mainApp, true, ColumnTypes.DECIMAL2);
		});
		this.teilerColumn.setCellFactory((TableColumn<Gerät, Number> p) -> {
			return new EditingCell<Gerät, Number>(mainApp, true, ColumnTypes.NUMBER);
		});
		this.azimutColumn.setCellFactory((TableColumn<Gerät, Winkel> p) -> {
			return new EditingCell<Gerät, Winkel>(mainApp, true, ColumnTypes.COMBOBOX, FXCollections.observableArrayList(Winkel.values()));
		});
		this.deklinationColumn.setCellFactory((TableColumn<Gerät, Number> p) -> {
			return new EditingCell<Gerät, Number>(mainApp, true, ColumnTypes.DECIMAL2);
		});
		this.datumColumn.setCellFactory((TableColumn<Gerät, LocalDate> p) -> {
			return new EditingCell<Gerät, LocalDate>(mainApp, true, ColumnTypes.DATE);
		});
		this.aenderungColumn.setCellFactory((TableColumn<Gerät, Number> p) -> {
			return new EditingCell<Gerät, Number>(mainApp, true, ColumnTypes.DECIMAL2);
		});
		this.neigungColumn.setCellFactory((TableColumn<Gerät, Winkel> p) -> {
			return new EditingCell<Gerät, Winkel>(mainApp, true, ColumnTypes.COMBOBOX, FXCollections.observableArrayList(Winkel.values()));
		});
		this.vertikColumn.setCellFactory((TableColumn<Gerät, Vertik> p) -> {
			return new EditingCell<Gerät, Vertik>(mainApp, true, ColumnTypes.COMBOBOX, FXCollections.observableArrayList(Vertik.values()));
		});

		// Multiple selection lets the delete handler remove several rows at once, and the empty
		// label replaces the table's default empty-table text.
		this.geraetTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		this.geraetTable.setPlaceholder(new Label(""));
		this.geraetTable.prefWidthProperty().bind(setupViewGeräte.widthProperty());

		// Vermesser:

		this.vermesserColumn.setCellValueFactory((TableColumn.CellDataFeatures<Vermesser, Number> p) -> p.getValue().vermesserProperty());
		this.nameColumn.setCellValueFactory((TableColumn.CellDataFeatures<Vermesser, String> p) -> p.getValue().nameProperty());
		this.bemerkungColumn.setCellValueFactory((TableColumn.CellDataFeatures<Vermesser, String> p) -> p.getValue().bemerkungProperty());

		this.vermesserColumn.setCellFactory((TableColumn<Vermesser, Number> p) -> {
			// Surveyor and layer cells use the EditingCell constructor without the extra flag
			// given to device cells.
			return new EditingCell<Vermesser, Number>(mainApp, ColumnTypes.NATURAL);
		});
		this.nameColumn.setCellFactory((TableColumn<Vermesser, String> p) -> {
			return new EditingCell<Vermesser, String>(mainApp, ColumnTypes.STRING);
		});
		this.bemerkungColumn.setCellFactory((TableColumn<Vermesser, String> p) -> {
			return new EditingCell<Vermesser, String>(mainApp, ColumnTypes.STRING);
		});

		this.vermesserTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		this.vermesserTable.setPlaceholder(new Label(""));
		this.vermesserTable.prefWidthProperty().bind(setupViewVermesser.widthProperty());

		// Ebenen:

		this.ebeneColumn.setCellValueFactory((TableColumn.CellDataFeatures<Ebene, Number> p) -> p.getValue().ebeneProperty());
		this.ebeneBezeichnungColumn.setCellValueFactory((TableColumn.CellDataFeatures<Ebene, String> p) -> p.getValue().bezeichnungProperty());
		this.ebeneBemerkungColumn.setCellValueFactory((TableColumn.CellDataFeatures<Ebene, String> p) -> p.getValue().bemerkungProperty());

		this.ebeneColumn.setCellFactory((TableColumn<Ebene, Number> p) -> {
			return new EditingCell<Ebene, Number>(mainApp, ColumnTypes.NATURAL);
		});
		this.ebeneBezeichnungColumn.setCellFactory((TableColumn<Ebene, String> p) -> {
			return new EditingCell<Ebene, String>(mainApp, ColumnTypes.STRING);
		});
		this.ebeneBemerkungColumn.setCellFactory((TableColumn<Ebene, String> p) -> {
			return new EditingCell<Ebene, String>(mainApp, ColumnTypes.STRING);
		});

		this.ebenenTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		this.ebenenTable.setPlaceholder(new Label(""));
		this.ebenenTable.prefWidthProperty().bind(setupViewEbenen.widthProperty());

		// Symbole:

		this.svgNameColumn.setCellValueFactory((TableColumn.CellDataFeatures<Symbol, String> p) -> p.getValue().nameProperty());
		this.svgBezeichnungColumn.setCellValueFactory((TableColumn.CellDataFeatures<Symbol, String> p) -> p.getValue().bezeichnungProperty());
		// Name and Bezeichnung cells of the symbol table take text edits.
		this.svgNameColumn.setCellFactory((TableColumn<Symbol, String> p) -> {
			return new EditingCell<Symbol, String>(mainApp, ColumnTypes.STRING);
		});
		this.svgBezeichnungColumn.setCellFactory((TableColumn<Symbol, String> p) -> {
			return new EditingCell<Symbol, String>(mainApp, ColumnTypes.STRING);
		});

		this.symbolTable.setRowFactory(tv -> {
			TableRow<Symbol> row = new TableRow<Symbol>();
			// Starting a drag on any row puts the fixed marker text 'Data' on the dragboard, and
			// drag-over accepts only drags that carry it.
			row.setOnDragDetected((MouseEvent event) -> {
				Dragboard db = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
				ClipboardContent cc = new ClipboardContent();
				cc.putString("Data");
				db.setContent(cc);
				event.consume();
			});
			row.setOnDragOver((DragEvent event) -> {
				Dragboard db = event.getDragboard();
				if(db.hasString() && db.getString().equals("Data")) {
					// Only filled rows outside the selection accept a drop, so a selection cannot
					// be dropped onto itself and the drop handler always has an unselected target
					// item.
					if(!row.isEmpty() && !row.isSelected()) {
						event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
					}
				}
				event.consume();
			});
			row.setOnDragEntered((DragEvent event) -> {
				Dragboard db = event.getDragboard();
				if(db.hasString() && db.getString().equals("Data")) {
					if(!row.isEmpty() && !row.isSelected()) {
						// The highlight gradient is chosen from the darkMode preference; leaving
						// the row removes the style again.
						if(prefs.getBoolean("darkMode", false)) {
							row.setStyle("-fx-background-color: linear-gradient(#a318ff 0%, #7300bf 100%);");
						}
						else {
							row.setStyle("-fx-background-color: linear-gradient(#e2b8fd 0%, #d191fb 100%);");
						}
					}
				}
			});
			row.setOnDragExited((DragEvent event) -> {
				row.setStyle("");
			});
			row.setOnDragDropped((DragEvent event) -> {
				Dragboard db = event.getDragboard();
				boolean success = false;
				if(db.hasString()) {
					// Rows move only when something is selected; the drop still reports success
					// whenever the dragboard holds a string.
					if(symbolTable.getSelectionModel().getSelectedItems().size() >= 1) {
						mainApp.getDataModel().setSaved(false);
						ObservableList<Symbol> allSymbole = FXCollections.observableArrayList(symbolTable.getItems());
						ObservableList<Symbol> selectedSymbole = FXCollections.observableArrayList(symbolTable.getSelectionModel().getSelectedItems());
						// Symbol numbers equal row positions, so comparing the first selected
						// symbol's number with the target's tells whether the drop goes upward or
						// downward.
						long oldIndex = selectedSymbole.get(0).getSymbol();
						long newIndex = row.getItem().getSymbol();
						Symbol symbol = row.getItem();
						// The table is emptied and rebuilt from the copy. On a move the selected
						// symbols are first taken out of the copy, while a copy drop leaves them
						// where they were.
						symbolTable.getItems().removeAll(allSymbole);
						if(event.getTransferMode() == TransferMode.MOVE) {
							allSymbole.removeAll(selectedSymbole);
						}
						// Rebuild numbering from 0. Clones of the selected symbols go before the
						// target when moving up, or after it when moving down, and each clone is
						// selected. With A,B,C,D,E and D dropped onto B, 1 < 3, so a move gives
						// A,D',B,C,E numbered 0 to 4 and a copy gives A,D',B,C,D,E numbered 0 to
						// 5.
						int i = 0;
						for(Symbol s: allSymbole) {
							if(symbol == s && newIndex < oldIndex) {
								for(Symbol ss: selectedSymbole) {
									// Clones are inserted instead of the dragged objects
									// themselves, so after a copy drop the original and its
									// duplicate are separate Symbol objects.
									Symbol so = ss.clone();
									so.setSymbol(i);
									symbolTable.getItems().add(so);
									symbolTable.getSelectionModel().select(so);
									i++;
								}
							}
							s.setSymbol(i);
							symbolTable.getItems().add(s);
							i++;
							if(symbol == s && newIndex > oldIndex) {
								for(Symbol ss: selectedSymbole) {
									Symbol so = ss.clone();
									so.setSymbol(i);
									symbolTable.getItems().add(so);
									symbolTable.getSelectionModel().select(so);
									i++;
								}
							}
						}
					}
					success = true;
				}
				event.setDropCompleted(success);
				event.consume();
			});
			return row;
		});
		// A drop, an exit or the end of the drag stops and discards any running auto-scroll
		// thread; the next two filters do the same.
		this.symbolTable.addEventFilter(DragEvent.DRAG_DROPPED, event -> {
			if(autoScrollThread != null) {
				autoScrollThread.stopScrolling();
				autoScrollThread = null;
			}
		});
		this.symbolTable.addEventFilter(DragEvent.DRAG_EXITED, event -> {
			if(autoScrollThread != null) {
				autoScrollThread.stopScrolling();
				autoScrollThread = null;
			}
		});
		this.symbolTable.addEventFilter(DragEvent.DRAG_DONE, event -> {
			if(autoScrollThread != null) {
				autoScrollThread.stopScrolling();
				autoScrollThread = null;
			}
		});
		// A drag within 50 pixels of the table's top or bottom edge starts one scroll thread in
		// that direction. For layout bounds from 0 to 400, y below 50 scrolls up and y above 350
		// scrolls down. A running thread is not replaced, and moving back into the middle band
		// stops it.
		this.symbolTable.addEventFilter(DragEvent.DRAG_OVER, event -> {
			double threshold = 50;
			Bounds bounds = symbolTable.getLayoutBounds();
			double y = event.getY();
			// If the mouse is in the threshold of the top of the table:
			double topThreshold = bounds.getMinY() + threshold;
			double bottomThreshold = bounds.getMaxY() - threshold;
			if(y < topThreshold) {
				if(autoScrollThread == null) {
					autoScrollThread = new AutoScrollableTableThread(symbolTable);
					autoScrollThread.scrollUp();
					autoScrollThread.start();
				}
			}
			// If the mouse is in the threshold of the bottom of the table:
			else if(y > bottomThreshold) {
				if(autoScrollThread == null) {
					autoScrollThread = new AutoScrollableTableThread(symbolTable);
					autoScrollThread.scrollDown();
					autoScrollThread.start();
				}
			}
			// Otherwise, stop auto-scrolling.
			else if(autoScrollThread != null) {
				autoScrollThread.stopScrolling();
				autoScrollThread = null;
			}
		});
		// Keeps the symbol table as wide as its pane.
		this.symbolTable.prefWidthProperty().bind(setupViewSymbole.widthProperty());

		this.svgNameColumn.setCellValueFactory((TableColumn.CellDataFeatures<Symbol, String> p) -> p.getValue().nameProperty());
		this.svgNameColumn.setCellFactory((TableColumn<Symbol, String> p) -> {
			// These cells reload the editor from the first selected symbol whenever a cell updates
			// while the table has focus, so a name or Bezeichnung edited in the table also shows
			// up in the editor fields.
			return new EditingCell<Symbol, String>(mainApp, ColumnTypes.STRING) {
				@Override public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if(symbolTable.isFocused() &&!symbolTable.getSelectionModel().getSelectedItems().isEmpty()) {
						loadSymbol(symbolTable.getSelectionModel().getSelectedItems().get(0));
					}
				}
			};
		});
		this.svgBezeichnungColumn.setCellValueFactory((TableColumn.CellDataFeatures<Symbol, String> p) -> p.getValue().bezeichnungProperty());
		this.svgBezeichnungColumn.setCellFactory((TableColumn<Symbol, String> p) -> {
			return new EditingCell<Symbol, String>(mainApp, ColumnTypes.STRING) {
				@Override public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if(symbolTable.isFocused() &&!symbolTable.getSelectionModel().getSelectedItems().isEmpty()) {
						loadSymbol(symbolTable.getSelectionModel().getSelectedItems().get(0));
					}
				}
			};
		});
		this.svgAuswaehlbarColumn.setCellValueFactory((TableColumn.CellDataFeatures<Symbol, Boolean> p) -> p.getValue().selectProperty());
		// The checkbox cells are bound to each symbol's select property, and reload the editor on
		// every cell update while any row is selected, even when the table does not have focus.
		this.svgAuswaehlbarColumn.setCellFactory((TableColumn<Symbol, Boolean> p) -> {
			return new CheckBoxTableCell<Symbol, Boolean>() {
				@Override public void updateItem(Boolean item, boolean empty) {
					super.updateItem(item, empty);
					if(!symbolTable.getSelectionModel().getSelectedItems().isEmpty()) {
						loadSymbol(symbolTable.getSelectionModel().getSelectedItems().get(0));
					}
				}
			};
		});
		this.symbolTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		this.symbolTable.setPlaceholder(new Label(""));
		// The editor always follows the first selected symbol; an empty selection clears and
		// disables it through loadSymbol(null).
		this.symbolTable.getSelectionModel().getSelectedIndices().addListener(new ListChangeListener<Integer>() {

			@Override
			public void onChanged(ListChangeListener.Change<? extends Integer> change) {
				if(!symbolTable.getSelectionModel().getSelectedItems().isEmpty()) {
					loadSymbol(symbolTable.getSelectionModel().getSelectedItems().get(0));
				}
				else {
					loadSymbol(null);
				}
				// After each selection change the status bar shows how many symbols are selected.
				bratatorController.setStatus(Messages.getString("SetupController.AusgewählteSymbole") + ": " + symbolTable.getSelectionModel().getSelectedItems().size());
			}
		});
		setupViewSymbole.expandedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
				// Collapsing the symbol pane clears the status bar, and expanding it shows the
				// count of selected symbols again.
				if(oldValue) {
					bratatorController.setStatus("");
				}
				if(newValue) {
					bratatorController.setStatus(Messages.getString("SetupController.AusgewählteSymbole") + ": " + symbolTable.getSelectionModel().getSelectedItems().size());
				}
			}
		});
	}

	/**
	 * SVG-Editor
	 * 
	 */
	public void loadSymbol(Symbol symbol) {
		// The given symbol becomes the target of every editor listener. symbolLaden stays true
		// while the fields are filled, so those listeners neither write the values straight back
		// nor mark the model unsaved.
		this.symbol = symbol;
		symbolLaden = true;
		if(symbol != null) {
			// Numbers are shown with at most three decimals in the locale's format, as the field
			// listeners also do after an edit.
			DecimalFormat df = new DecimalFormat("0.###");
			svgName.setText(symbol.getName());
			svgBezeichnung.setText(symbol.getBezeichnung());
			svgColorPicker.setValue(symbol.getColor());
			svgFillColorPicker.setValue(symbol.getFillColor());
			svgScale.setText(df.format(symbol.getScale()));
			svgDrehbar.setSelected(symbol.isRotate());
			svgAuswählbar.setSelected(symbol.isSelect());
			svgFill.setSelected(symbol.isFill());
			pattern.setSelected(symbol.isPattern());
			xsymb.setText(df.format(symbol.getXsymb()));
			ysymb.setText(df.format(symbol.getYsymb()));
			xdist.setText(df.format(symbol.getXdist()));
			ydist.setText(df.format(symbol.getYdist()));
			xrand.setText(df.format(symbol.getXrand()));
			yrand.setText(df.format(symbol.getYrand()));
			rotrand.setSelected(symbol.isRotrand());
			svgPath.setText(symbol.getPath());
			svgName.setDisable(false);
			svgBezeichnung.setDisable(false);
			svgColorPicker.setDisable(false);
			svgFillColorPicker.setDisable(false);
			svgScale.setDisable(false);
			svgDrehbar.setDisable(false);
			svgAuswählbar.setDisable(false);
			svgFill.setDisable(false);
			svgPath.setDisable(false);
			pattern.setDisable(false);
			xsymb.setDisable(false);
			ysymb.setDisable(false);
			xdist.setDisable(false);
			ydist.setDisable(false);
			xrand.setDisable(false);
			yrand.setDisable(false);
			rotrand.setDisable(false);
			// symbolLaden is cleared before the ribbon is told about the symbol, in both branches,
			// so later user edits reach the symbol again.
			symbolLaden = false;
			ribbonController.selectSymbol(symbol);
		}
		else {
			// With no symbol, the fields show blanks or '0', both colours become black, and every
			// editor control is disabled, so no user edit can target a missing symbol.
			svgName.setText("");
			svgBezeichnung.setText("");
			svgColorPicker.setValue(Color.BLACK);
			svgFillColorPicker.setValue(Color.BLACK);
			svgScale.setText("0");
			svgDrehbar.setSelected(false);
			svgAuswählbar.setSelected(false);
			svgFill.setSelected(false);
			svgPath.setText("");
			pattern.setSelected(false);
			xsymb.setText("0");
			ysymb.setText("0");
			xdist.setText("0");
			ydist.setText("0");
			xrand.setText("0");
			yrand.setText("0");
			rotrand.setSelected(false);
			svgName.setDisable(true);
			svgBezeichnung.setDisable(true);
			svgColorPicker.setDisable(true);
			svgFillColorPicker.setDisable(true);
			svgScale.setDisable(true);
			svgDrehbar.setDisable(true);
			svgAuswählbar.setDisable(true);
			svgFill.setDisable(true);
			svgPath.setDisable(true);
			pattern.setDisable(true);
			xsymb.setDisable(true);
			ysymb.setDisable(true);
			xdist.setDisable(true);
			ydist.setDisable(true);
			xrand.setDisable(true);
			yrand.setDisable(true);
			rotrand.setDisable(true);
			symbolLaden = false;
			ribbonController.selectSymbol(null);
		}
		// The preview is repainted in both cases: the symbol is drawn, or a blank canvas is shown.
		drawSymbol();
	}

	/**
	 * Paints the current symbol on the preview canvas, or a plain light background with a light
	 * grey frame when there is no symbol.
	 */
	public void drawSymbol() {
		if(symbol != null) {
			// Malfläche:
			GraphicsContext gc = this.svgCanvas.getGraphicsContext2D();
			double scale = symbol.getScale();

			// Hintergrund löschen:
			gc.setFill(Color.WHITE);
			// The white fill clears the previous drawing before the path is painted.
			gc.fillRect(0, 0, svgCanvas.getWidth(), svgCanvas.getHeight());

			// Symbol malen:
			gc.setStroke(symbol.getColor());
			// save and restore wrap the transform, so the frame and the pattern rectangles below
			// are drawn in plain canvas pixels.
			gc.save();
			gc.beginPath();
			// The path's origin is the canvas centre, and one path unit is height / 72 * 2 * scale
			// pixels on both axes. A canvas 144 pixels high with scale 0.05 gives 0.2 pixels per
			// unit.
			gc.translate(this.svgCanvas.getWidth() / 2, this.svgCanvas.getHeight() / 2);
			gc.scale(this.svgCanvas.getHeight() / 72 * 2 * scale, this.svgCanvas.getHeight() / 72 * 2 * scale);
			// Dividing by scale cancels it out. The on-screen width is 0.75 / scale * height / 36
			// * scale = 0.75 * height / 36, which is 3 pixels for a canvas 144 pixels high,
			// whatever the symbol's scale.
			gc.setLineWidth(0.75 / scale);
			gc.appendSVGPath(symbol.getPath());
			// The fill is painted before the stroke, so the outline stays on top of the filled
			// area.
			if(symbol.isFill()) {
				gc.setFill(symbol.getFillColor());
				gc.fill();
			}
			gc.stroke();
			gc.restore();
			gc.setLineWidth(1);

			// Umrandung Rahmen:
			gc.setStroke(Color.GRAY);
			gc.strokeRect(0, 0, svgCanvas.getWidth(), svgCanvas.getHeight());

			// Abstand und Relativiertes Symbol:
			if(displayPattern.isSelected()) {
				// Both rectangles are centred on the canvas, with width = canvas width * x / 72 *
				// scale and height = canvas height * y / 36 * scale. On a 144 by 144 canvas with
				// scale 1, xdist 36 and ydist 18, the red cell is 72 by 72 with its corner at 36,
				// 36; the blue one uses xsymb and ysymb the same way.
				gc.setLineWidth(0.5);

				// Zelle:
				gc.setStroke(Color.RED);
				gc.strokeRect((svgCanvas.getWidth() - svgCanvas.getWidth() * symbol.getXdist() / 72 * scale) / 2, (svgCanvas.getHeight() - svgCanvas.getHeight() * symbol.getYdist() / 36 * scale) / 2, svgCanvas.getWidth() * symbol.getXdist() / 72 * scale, svgCanvas.getHeight() * symbol.getYdist() / 36 * scale);

				// Umrandung freier Bereich:
				gc.setStroke(Color.BLUE);
				gc.strokeRect((svgCanvas.getWidth() - svgCanvas.getWidth() * symbol.getXsymb() / 72 * scale) / 2, (svgCanvas.getHeight() - svgCanvas.getHeight() * symbol.getYsymb() / 36 * scale) / 2, svgCanvas.getWidth() * symbol.getXsymb() / 72 * scale, svgCanvas.getHeight() * symbol.getYsymb() / 36 * scale);
			}
		}
		else {
			// Hintergrund löschen:
			GraphicsContext gc = this.svgCanvas.getGraphicsContext2D();
			// Without a symbol, only a light background and a light grey frame are drawn.
			gc.setFill(Color.web("f3f3f3"));
			gc.fillRect(0, 0, svgCanvas.getWidth(), svgCanvas.getHeight());

			// Umrandung Rahmen:
			gc.setStroke(Color.LIGHTGRAY);
			gc.strokeRect(0, 0, svgCanvas.getWidth(), svgCanvas.getHeight());
		}
	}

	/**
	 * Setup:
	 * 
	 */
	public void loadSetup() {
		// ansichtLaden stays true for the whole refill, so the combo-box listeners that check it
		// ignore these setValue calls. The checkbox listeners do not check it and still run
		// whenever a value differs from the control's current state.
		ansichtLaden = true;
		// The setup is taken from the data model afresh on every load, so later edits go into the
		// model's current Setup.
		setup = mainApp.getDataModel().getSetup();
		utmZoneLon.setText(String.format("%d", setup.getZoneLon()));
		utmZoneLat.setText("" + setup.getZoneLat());
		grenzwinkelSenkrecht.setText(String.format("%.0f", setup.getGrenzwinkelSenkrecht()));
		grenzwinkelSpitzerWinkel.setText(String.format("%.0f", setup.getGrenzwinkelSpitzerWinkel()));
		grenzwinkelAbzweig.setText(String.format("%.0f", setup.getGrenzwinkelAbzweig()));
		winkelHilfslinien.setText(String.format("%.0f", setup.getWinkelHilfslinien()));
		querschnitteSenkrecht.setSelected(setup.isQuerschnitteSenkrecht());
		grenzwinkelSpitzerWinkel.setDisable(setup.isQuerschnitteSenkrecht());
		maxAusgleich.setText(String.format("%d", setup.getMaxAusgleich()));
		// Stored frame times in milliseconds are turned back into frames per second, so 40 ms
		// shows as 25.
		frames.setValue(1000 / setup.getFrameTime());
		framesVolumen.setValue(1000 / setup.getFrameTimeVolumen());
		animationTime.setValue(setup.getAnimationTime());
		volumenFaces.setValue(setup.getVolumenFaces());
		DecimalFormat df = new DecimalFormat("0.00");
		volumenDefault.setText(df.format(setup.getVolumenDefault()));
		volumenGlanz.setSelected(setup.isVolumenGlanz());
		volumenAmbient.setSelected(setup.isVolumenAmbient());
		druckAuflösung.setValue(setup.getDruckAuflösung());
		pocketTopoGerät360.setText(String.format("%d", setup.getPocketTopoGerät360()));
		pocketTopoGerät400.setText(String.format("%d", setup.getPocketTopoGerät400()));
		pocketTopoFarbe.setText(String.format("%d", setup.getPocketTopoFarbe()));
		omegaSymbol.setSelected(setup.isOmegaSymbol());
		darkMode.setSelected(setup.isDarkMode());
		proxy.setSelected(setup.isProxy());
		proxyHost.setText(setup.getProxyHost());
		proxyPort.setText(setup.getProxyPort());
		proxyHost.setDisable(!setup.isProxy());
		proxyPort.setDisable(!setup.isProxy());
		benutzername.setText(setup.getBenutzername());
		freischaltcode.setText(setup.getFreischaltcode());
		thunderforest.setText(setup.getThunderforest());
		versionsUpdate.setSelected(setup.isVersionsUpdate());
		updateZip.setSelected(setup.isUpdateZip());
		exportOpen.setSelected(setup.isExportOpen());
		language.setValue(setup.getLanguage());
		format.setValue(setup.getNumberFormat());

		// Farben:

		this.colorPicker1.setValue(mainApp.getDataModel().getFarben().getFarbe_1(0));
		this.colorPicker2.setValue(mainApp.getDataModel().getFarben().getFarbe_1(1));
		this.colorPicker3.setValue(mainApp.getDataModel().getFarben().getFarbe_1(2));
		this.colorPicker4.setValue(mainApp.getDataModel().getFarben().getFarbe_1(3));
		this.colorPicker5.setValue(mainApp.getDataModel().getFarben().getFarbe_1(4));
		this.colorPicker6.setValue(mainApp.getDataModel().getFarben().getFarbe_1(5));
		this.colorPicker7.setValue(mainApp.getDataModel().getFarben().getFarbe_1(6));
		this.colorPicker8.setValue(mainApp.getDataModel().getFarben().getFarbe_1(7));
		this.colorPicker9.setValue(mainApp.getDataModel().getFarben().getFarbe_1(8));
		this.colorPicker10.setValue(mainApp.getDataModel().getFarben().getFarbe_1(9));
		this.colorPicker11.setValue(mainApp.getDataModel().getFarben().getFarbe_1(10));
		this.colorPicker12.setValue(mainApp.getDataModel().getFarben().getFarbe_1(11));
		this.colorPicker13.setValue(mainApp.getDataModel().getFarben().getFarbe_1(12));
		this.colorPicker14.setValue(mainApp.getDataModel().getFarben().getFarbe_1(13));
		this.colorPicker15.setValue(mainApp.getDataModel().getFarben().getFarbe_1(14));
		this.colorPicker16.setValue(mainApp.getDataModel().getFarben().getFarbe_1(15));
		this.colorPickerLinien.setValue(mainApp.getDataModel().getFarben().getLinienFarbe());
		this.colorPickerQuerschnitte.setValue(mainApp.getDataModel().getFarben().getQuerschnittFarbe());
		this.colorPickerHilfslinien.setValue(mainApp.getDataModel().getFarben().getHilfslinienFarbe());
		this.colorPickerSchatten.setValue(mainApp.getDataModel().getFarben().getSchattenFarbe());
		this.colorPickerLinks.setValue(mainApp.getDataModel().getFarben().getLinksFarbe());
		this.colorPickerRechts.setValue(mainApp.getDataModel().getFarben().getRechtsFarbe());
		this.colorPickerDefault.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(0));
		this.colorPickerGewässer.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(1));
		this.colorPickerMesslinien.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(2));
		this.colorPickerSteine.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(3));
		this.colorPickerHöhenlinien.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(4));
		this.colorPickerEis.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(5));
		this.colorPickerLehm.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(6));
		this.colorPickerSinter.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(7));
		this.colorPickerGang.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(8));
		this.colorPickerSteinFüllung.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(9));
		// The colour scale is also set while ansichtLaden is true, so its listener does not write
		// it back.
		this.farbverlauf.setValue(mainApp.getDataModel().getFarben().getFarbverlauf());

		// Schriftarten:

		this.font1.setValue(setup.getFont1());
		// The font values come from the setup, and the preview labels below show the text
		// 'BrataTor' plus the model's version in each chosen font at 24 points.
		this.font2.setValue(setup.getFont2());
		this.font3.setValue(setup.getFont3());
		this.font1.setVisibleRowCount(16);
		this.font2.setVisibleRowCount(16);
		this.font3.setVisibleRowCount(16);
		this.labelFont1.setFont(Font.font(font1.getValue(), 24));
		this.labelFont2.setFont(Font.font(font2.getValue(), 24));
		this.labelFont3.setFont(Font.font(font3.getValue(), 24));
		this.labelFont1.setText("BrataTor " + mainApp.getDataModel().getVersion());
		this.labelFont2.setText("BrataTor " + mainApp.getDataModel().getVersion());
		this.labelFont3.setText("BrataTor " + mainApp.getDataModel().getVersion());

		// Geräte:
		this.geraetTable.getSelectionModel().clearAndSelect(0);

		// Ebenen:
		this.ebenenTable.getSelectionModel().clearAndSelect(0);

		// Vermesser:
		this.vermesserTable.getSelectionModel().clearAndSelect(0);

		// Symbole:
		this.symbolTable.getSelectionModel().clearAndSelect(0);
		// Refreshes the symbol editor from the current symbol field, which the selection listener
		// sets whenever the symbol selection changes.
		loadSymbol(symbol);

		// From here on, combo-box changes count as user edits again.
		ansichtLaden = false;
	}

	/**
	 * Main-Applikation:
	 * 
	 */
	public void setMainApp(BrataTor mainApp) {
		// Must run before the first loadSetup, because every listener and loadSetup reach the
		// model through mainApp.
		this.mainApp = mainApp;
		// The tables show the data model's own lists, not copies, so adding or removing rows here
		// changes the model directly.
		this.geraetTable.setItems(mainApp.getDataModel().getGeräte());
		this.vermesserTable.setItems(mainApp.getDataModel().getVermesser());
		this.ebenenTable.setItems(mainApp.getDataModel().getEbenen());
		this.symbolTable.setItems(mainApp.getDataModel().getSymbole());
	}

	/**
	 * Main-Controller:
	 * 
	 */
	public void setBrataTorController(BrataTorController mainController) {
		this.bratatorController = mainController;
	}

	/**
	 * CaveList-Controller:
	 * 
	 */
	public void setCaveListController(CaveListController caveListController) {
		this.cavelistController = caveListController;
	}

	/**
	 * Ribbon-Controller:
	 * 
	 */
	public void setRibbonController(RibbonController ribbonController) {
		// The ribbon controller serves the symbol listeners, the user-name and code listeners, the
		// export file name and the save step of the restart question.
		this.ribbonController = ribbonController;
	}

	/**
	 * Shows or hides the settings view and, when showing it, brings it in front of its sibling
	 * nodes.
	 */
	public void setVisible(boolean visible) {
		setupView.setVisible(visible);
		if(visible) {
			setupView.toFront();
		}
	}

	/**
	 * Öffnet das über Parameter-Übergabe bestimmte Setup-Dialogfenster.
	 * 
	 */
	public void setExpanded(SetupPanes panes) {
		// Expanding the general pane first runs its listener, so loadSetup fills the form before
		// the requested pane opens; if that pane was already expanded, nothing reloads. Values
		// without their own case open the general pane.
		setupViewAllgemein.setExpanded(true);
		switch (panes) {
			case GERÄTE: setupViewGeräte.setExpanded(true); setupViewGeräte.requestFocus(); break;
			case FARBEN: setupViewFarben.setExpanded(true); setupViewFarben.requestFocus(); break;
			case SCHRIFTARTEN: setupViewSchriftarten.setExpanded(true); setupViewSchriftarten.requestFocus(); break;
			case SYMBOLE: setupViewSymbole.setExpanded(true); setupViewSymbole.requestFocus(); break;
			case EBENEN: setupViewEbenen.setExpanded(true); setupViewEbenen.requestFocus(); break;
			case VERMESSER: setupViewVermesser.setExpanded(true); setupViewVermesser.requestFocus(); break;
			default: setupViewAllgemein.setExpanded(true); setupViewAllgemein.requestFocus(); break;
		}
	}

	/**
	 * Löscht die markierten Geräte (nach Rückfrage)
	 * 
	 */
	@FXML
	public void handleDevice_Delete() {
		// Nothing happens without a selection; otherwise the user must confirm with the yes button
		// before anything is removed.
		if(this.geraetTable.getSelectionModel().getSelectedItems().size() == 0) {
			return;
		}
		AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
		alert.setTitle(Messages.getString("SetupController.Löschen"));
		alert.setContentText(Messages.getString("SetupController.GeräteLöschen"));
		ButtonType yes = new ButtonType(Messages.getString("SetupController.Ja"), ButtonBar.ButtonData.YES);
		ButtonType no = new ButtonType(Messages.getString("SetupController.Nein"), ButtonBar.ButtonData.NO);
		alert.getButtonTypes().setAll(yes, no);
		alert.create();
		Optional<ButtonType> buttonType = alert.showAndWait();
		if(buttonType.get() == yes) {
			this.mainApp.getDataModel().setSaved(false);
			// Remembers the position of the first selected row, so a neighbour can be selected
			// after the removal.
			int index = this.geraetTable.getItems().indexOf(this.geraetTable.getSelectionModel().getSelectedItems().get(0));
			// The selection is copied and cleared before removal, because the live selection list
			// changes as its rows disappear.
			ObservableList<Gerät> selectedGeräte = FXCollections.observableArrayList(this.geraetTable.getSelectionModel().getSelectedItems());
			this.geraetTable.getSelectionModel().clearSelection();
			this.mainApp.getDataModel().getGeräte().removeAll(selectedGeräte);
			if(this.geraetTable.getItems().size() > 0) {
				// The same position is selected again, or the new last row if the list became
				// shorter. Deleting rows 3 and 4 of five leaves three rows and selects row 2.
				index = Math.min(index, this.geraetTable.getItems().size() - 1);
				this.geraetTable.getSelectionModel().select(index);
			}
		}
	}

	/**
	 * Fügt ein neues Gerät ein.
	 * 
	 */
	@FXML
	public void handleDevice_New() {
		this.mainApp.getDataModel().setSaved(false);
		// The new device number is one above the highest existing number, so 1, 2 and 7 give 8 and
		// an empty table gives 1; gaps are not reused.
		long value = 0;
		for(Gerät geraet: this.geraetTable.getItems()) {
			value = Math.max(value, geraet.getGerät());
		}
		Gerät newGeraet = new Gerät(value + 1);
		this.mainApp.getDataModel().getGeräte().add(newGeraet);
		this.geraetTable.getSelectionModel().clearSelection();
		// The selection is cleared first so only the new row ends up selected, and the table
		// scrolls to it.
		this.geraetTable.getSelectionModel().select(newGeraet);
		this.geraetTable.scrollTo(newGeraet);
	}

	/**
	 * Löscht die markierten Vermesser (nach Rückfrage)
	 * 
	 */
	@FXML
	public void handleVermesser_Delete() {
		// Same confirm-and-remove steps as for devices, applied to the surveyor list.
		if(this.vermesserTable.getSelectionModel().getSelectedItems().size() == 0) {
			return;
		}
		AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
		alert.setTitle(Messages.getString("SetupController.Löschen"));
		alert.setContentText(Messages.getString("SetupController.VermesserLöschen"));
		ButtonType yes = new ButtonType(Messages.getString("SetupController.Ja"), ButtonBar.ButtonData.YES);
		ButtonType no = new ButtonType(Messages.getString("SetupController.Nein"), ButtonBar.ButtonData.NO);
		alert.getButtonTypes().setAll(yes, no);
		alert.create();
		Optional<ButtonType> buttonType = alert.showAndWait();
		if(buttonType.get() == yes) {
			this.mainApp.getDataModel().setSaved(false);
			// The remembered position is used to select the same row, or the last one, after
			// removal.
			int index = this.vermesserTable.getItems().indexOf(this.vermesserTable.getSelectionModel().getSelectedItems().get(0));
			ObservableList<Vermesser> selectedVermesser = FXCollections.observableArrayList(this.vermesserTable.getSelectionModel().getSelectedItems());
			this.vermesserTable.getSelectionModel().clearSelection();
			this.mainApp.getDataModel().getVermesser().removeAll(selectedVermesser);
			if(this.vermesserTable.getItems().size() > 0) {
				index = Math.min(index, this.vermesserTable.getItems().size() - 1);
				this.vermesserTable.getSelectionModel().select(index);
			}
		}
	}

	/**
	 * Fügt einen neuen Vermesser ein.
	 * 
	 */
	@FXML
	public void handleVermesser_New() {
		this.mainApp.getDataModel().setSaved(false);
		// Numbered like devices: the highest surveyor number plus 1, with an empty name.
		long value = 0;
		for(Vermesser vermesser: this.vermesserTable.getItems()) {
			value = Math.max(value, vermesser.getVermesser());
		}
		Vermesser newVermesser = new Vermesser(value + 1, "");
		this.mainApp.getDataModel().getVermesser().add(newVermesser);
		this.vermesserTable.getSelectionModel().clearSelection();
		this.vermesserTable.getSelectionModel().select(newVermesser);
		this.vermesserTable.scrollTo(newVermesser);
	}

	/**
	 * Löscht die markierten Ebenen (nach Rückfrage)
	 * 
	 */
	@FXML
	public void handleEbene_Delete() {
		// Same confirm-and-remove steps as for devices, applied to the layer list.
		if(this.ebenenTable.getSelectionModel().getSelectedItems().size() == 0) {
			return;
		}
		AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
		alert.setTitle(Messages.getString("SetupController.Löschen"));
		alert.setContentText(Messages.getString("SetupController.EbenenLöschen"));
		ButtonType yes = new ButtonType(Messages.getString("SetupController.Ja"), ButtonBar.ButtonData.YES);
		ButtonType no = new ButtonType(Messages.getString("SetupController.Nein"), ButtonBar.ButtonData.NO);
		alert.getButtonTypes().setAll(yes, no);
		alert.create();
		Optional<ButtonType> buttonType = alert.showAndWait();
		if(buttonType.get() == yes) {
			this.mainApp.getDataModel().setSaved(false);
			// The remembered position is used to select the same row, or the last one, after
			// removal.
			int index = this.ebenenTable.getItems().indexOf(this.ebenenTable.getSelectionModel().getSelectedItems().get(0));
			ObservableList<Ebene> selectedEbenen = FXCollections.observableArrayList(this.ebenenTable.getSelectionModel().getSelectedItems());
			this.ebenenTable.getSelectionModel().clearSelection();
			this.mainApp.getDataModel().getEbenen().removeAll(selectedEbenen);
			if(this.ebenenTable.getItems().size() > 0) {
				index = Math.min(index, this.ebenenTable.getItems().size() - 1);
				this.ebenenTable.getSelectionModel().select(index);
			}
		}
	}

	/**
	 * Fügt eine neue Ebene ein.
	 * 
	 */
	@FXML
	public void handleEbene_New() {
		this.mainApp.getDataModel().setSaved(false);
		// Numbered like devices: the highest layer number plus 1, with an empty name.
		long value = 0;
		for(Ebene ebene: this.ebenenTable.getItems()) {
			value = Math.max(value, ebene.getEbene());
		}
		Ebene newEbene = new Ebene(value + 1, "");
		this.mainApp.getDataModel().getEbenen().add(newEbene);
		this.ebenenTable.getSelectionModel().clearSelection();
		this.ebenenTable.getSelectionModel().select(newEbene);
		this.ebenenTable.scrollTo(newEbene);
	}

	/**
	 * Farben speichern:
	 * 
	 */
	@FXML
	public void handleFarben() {
		// Writes every picker back into the model's colour set in one go, whichever picker
		// changed, and marks the model unsaved.
		this.mainApp.getDataModel().setSaved(false);
		this.mainApp.getDataModel().getFarben().setFarbe_1(0, this.colorPicker1.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(1, this.colorPicker2.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(2, this.colorPicker3.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(3, this.colorPicker4.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(4, this.colorPicker5.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(5, this.colorPicker6.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(6, this.colorPicker7.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(7, this.colorPicker8.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(8, this.colorPicker9.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(9, this.colorPicker10.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(10, this.colorPicker11.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(11, this.colorPicker12.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(12, this.colorPicker13.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(13, this.colorPicker14.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(14, this.colorPicker15.getValue());
		this.mainApp.getDataModel().getFarben().setFarbe_1(15, this.colorPicker16.getValue());
		this.mainApp.getDataModel().getFarben().setLinienFarbe(this.colorPickerLinien.getValue());
		this.mainApp.getDataModel().getFarben().setQuerschnittFarbe(this.colorPickerQuerschnitte.getValue());
		this.mainApp.getDataModel().getFarben().setHilfslinienFarbe(this.colorPickerHilfslinien.getValue());
		this.mainApp.getDataModel().getFarben().setSchattenFarbe(this.colorPickerSchatten.getValue());
		this.mainApp.getDataModel().getFarben().setLinksFarbe(this.colorPickerLinks.getValue());
		this.mainApp.getDataModel().getFarben().setRechtsFarbe(this.colorPickerRechts.getValue());
		this.mainApp.getDataModel().getFarben().setSymbolFarbe(0, this.colorPickerDefault.getValue());
		this.mainApp.getDataModel().getFarben().setSymbolFarbe(1, this.colorPickerGewässer.getValue());
		this.mainApp.getDataModel().getFarben().setSymbolFarbe(2, this.colorPickerMesslinien.getValue());
		this.mainApp.getDataModel().getFarben().setSymbolFarbe(3, this.colorPickerSteine.getValue());
		this.mainApp.getDataModel().getFarben().setSymbolFarbe(4, this.colorPickerHöhenlinien.getValue());
		this.mainApp.getDataModel().getFarben().setSymbolFarbe(5, this.colorPickerEis.getValue());
		this.mainApp.getDataModel().getFarben().setSymbolFarbe(6, this.colorPickerLehm.getValue());
		this.mainApp.getDataModel().getFarben().setSymbolFarbe(7, this.colorPickerSinter.getValue());
		this.mainApp.getDataModel().getFarben().setSymbolFarbe(8, this.colorPickerGang.getValue());
		this.mainApp.getDataModel().getFarben().setSymbolFarbe(9, this.colorPickerSteinFüllung.getValue());
	}

	@FXML
	public void handleSymbolFarben() {
		// symbolLaden keeps a colour set by loadSymbol from being written back. A real change is
		// stored, redrawn and passed to the ribbon.
		if(!symbolLaden && symbol != null) {
			this.mainApp.getDataModel().setSaved(false);
			symbol.setColor(svgColorPicker.getValue());
			drawSymbol();
			ribbonController.selectSymbol(symbol);
		}
	}

	@FXML
	public void handleSymbolFillFarben() {
		// The fill colour follows the same rule as the line colour above.
		if(!symbolLaden && symbol != null) {
			this.mainApp.getDataModel().setSaved(false);
			symbol.setFillColor(svgFillColorPicker.getValue());
			drawSymbol();
			ribbonController.selectSymbol(symbol);
		}
	}

	@FXML
	public void handleSymbole_New() {
		// The new symbols are placed according to the current selection; without any selection the
		// last branch appends one.
		if(this.symbolTable.getSelectionModel().getSelectedItems().size() >= 1) {
			this.mainApp.getDataModel().setSaved(false);
			ObservableList<Symbol> allSymbole = FXCollections.observableArrayList(this.symbolTable.getItems());
			ObservableList<Symbol> selectedSymbole = FXCollections.observableArrayList(this.symbolTable.getSelectionModel().getSelectedItems());
			Symbol symbol = this.symbolTable.getSelectionModel().getSelectedItems().get(0);
			// When exactly one symbol is selected and it is the last row, a blank symbol is
			// appended. It is numbered with the current row count, which equals its new position.
			if(selectedSymbole.size() == 1 && symbol == this.symbolTable.getItems().get(this.symbolTable.getItems().size() - 1)) {
				this.symbolTable.getSelectionModel().clearSelection();
				// Every new symbol gets the same fixed constructor arguments as in the other
				// branches, including empty texts and black line and fill colours.
				Symbol newSymbol = new Symbol(this.symbolTable.getItems().size(), "", "", "", 0.05, true, false, false, Color.BLACK, Color.BLACK);
				this.symbolTable.getItems().add(newSymbol);
				this.symbolTable.getSelectionModel().select(newSymbol);
				this.symbolTable.scrollTo(newSymbol);
			}
			else {
				// Otherwise the list is rebuilt: one blank symbol per selected row is inserted and
				// selected before the first item of the selection, and every row is renumbered. If
				// B is that first item of A,B,C,D with B and C selected, the result is
				// A,new,new,B,C,D numbered 0 to 5.
				this.symbolTable.getItems().removeAll(allSymbole);
				int i = 0;
				for(Symbol s: allSymbole) {
					if(symbol == s) {
						for(Symbol ss: selectedSymbole) {
							Symbol newSymbol = new Symbol(i, "", "", "", 0.05, true, false, false, Color.BLACK, Color.BLACK);
							this.symbolTable.getItems().add(newSymbol);
							this.symbolTable.getSelectionModel().select(newSymbol);
							i++;
						}
					}
					s.setSymbol(i);
					this.symbolTable.getItems().add(s);
					i++;
				}
			}
		}
		else {
			// Without a selection, a blank symbol is appended at the end and selected.
			this.mainApp.getDataModel().setSaved(false);
			Symbol symbol = new Symbol(this.symbolTable.getItems().size(), "", "", "", 0.05, true, false, false, Color.BLACK, Color.BLACK);
			this.symbolTable.getItems().add(symbol);
			this.symbolTable.getSelectionModel().select(symbol);
			this.symbolTable.scrollTo(symbol);
		}
	}

	@FXML
	public void handleSymbole_Delete() {
		// Requires a selection and confirmation with the yes button.
		if(this.symbolTable.getSelectionModel().getSelectedItems().size() >= 1) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("SetupController.Löschen"));
			alert.setContentText(Messages.getString("SetupController.SymboleLöschen"));
			ButtonType yes = new ButtonType(Messages.getString("SetupController.Ja"), ButtonBar.ButtonData.YES);
			ButtonType no = new ButtonType(Messages.getString("SetupController.Nein"), ButtonBar.ButtonData.NO);
			alert.getButtonTypes().setAll(yes, no);
			alert.create();
			Optional<ButtonType> buttonType = alert.showAndWait();
			if(buttonType.get() == yes) {
				this.mainApp.getDataModel().setSaved(false);
				// The list is rebuilt without the selected symbols, so the remaining ones are
				// renumbered from 0 without gaps. Deleting B from A,B,C gives A numbered 0 and C
				// numbered 1.
				ObservableList<Symbol> allSymbole = FXCollections.observableArrayList(this.symbolTable.getItems());
				ObservableList<Symbol> selectedSymbole = FXCollections.observableArrayList(this.symbolTable.getSelectionModel().getSelectedItems());
				int index = this.symbolTable.getItems().indexOf(this.symbolTable.getSelectionModel().getSelectedItems().get(0));
				this.symbolTable.getItems().removeAll(allSymbole);
				allSymbole.removeAll(selectedSymbole);
				int i = 0;
				for(Symbol s: allSymbole) {
					s.setSymbol(i);
					this.symbolTable.getItems().add(s);
					i++;
				}
				// As with devices, the remembered position or the new last row is selected, which
				// loads that symbol into the editor.
				if(this.symbolTable.getItems().size() > 0) {
					index = Math.min(index, this.symbolTable.getItems().size() - 1);
					this.symbolTable.getSelectionModel().select(index);
				}
			}
		}
	}

	@FXML
	public void handleSymbole_Export() {
		final FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("SetupController.ExportSymbole"));
		fileChooser.getExtensionFilters().addAll(
			new FileChooser.ExtensionFilter(Messages.getString("SetupController.Symbole"), "*.xml"),
			new FileChooser.ExtensionFilter(Messages.getString("SetupController.AlleDateien"), "*.*")
		);
		// The last used drawing path decides the starting folder; when it has no existing parent
		// folder, the current working directory is used.
		filePath = prefs.get("drawingPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		// The suggested name is the ribbon's file name, an underscore and the localized word for
		// symbols, with the .xml extension.
		fileChooser.setInitialFileName(this.ribbonController.getDateiName() + "_" + Messages.getString("SetupController.Symbole") + ".xml");
		if(dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		}
		else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if(file != null) {
			// A chosen file becomes the new drawingPath. A cancelled dialog leaves file null,
			// which exportSymbole ignores.
			prefs.put("drawingPath", file.getPath());
		}
		exportSymbole(file);
	}

	@FXML
	public void handleDisplay() {
		drawSymbol();
	}

	public void exportSymbole(File file) {
		// Only the selected symbols are written; nothing happens without a selection or a file.
		if(this.symbolTable.getSelectionModel().getSelectedItems().size() == 0 || file == null) {
			return;
		}
		ObservableList<Symbol> symbole = FXCollections.observableArrayList(this.symbolTable.getSelectionModel().getSelectedItems());
		try {
			// JAXB writes a SymbolWrapper holding the selected symbols as indented XML. Any
			// failure is printed and reported in an error dialog that names the file.
			JAXBContext context = JAXBContext.newInstance(SymbolWrapper.class);
			Marshaller m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			SymbolWrapper wrapper = new SymbolWrapper();
			wrapper.setSymbole(symbole);
			m.marshal(wrapper, file);
		}
		catch (Exception ex) {
			System.out.println(ex.toString());
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle(Messages.getString("SetupController.ExportSymbole"));
			alert.setContentText(String.format(Messages.getString("SetupController.DateiExport"), file.getName()));
			alert.create();
			alert.showAndWait();
		}
	}

	@FXML
	public void handleSymbole_Import() {
		final FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("SetupController.ImportSymbole"));
		fileChooser.getExtensionFilters().addAll(
			new FileChooser.ExtensionFilter(Messages.getString("SetupController.Symbole"), "*.xml")
		);
		// Same starting-folder rule as export, and a chosen file also becomes the new drawingPath.
		filePath = prefs.get("drawingPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		if(dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		}
		else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showOpenDialog(mainApp.getStage());
		if(file != null) {
			prefs.put("drawingPath", file.getPath());
		}
		importSymbole(file);
	}

	public void importSymbole(File file) {
		if(file == null) {
			return;
		}
		ObservableList<Symbol> newSymbolList = FXCollections.observableArrayList();
		try {
			JAXBContext context = JAXBContext.newInstance(SymbolWrapper.class);
			Unmarshaller um = context.createUnmarshaller();
			// The whole file is read into a SymbolWrapper before the list is touched, so a file
			// that cannot be read leaves the symbols unchanged and only shows the error dialog.
			SymbolWrapper wrapper = (SymbolWrapper)um.unmarshal(file);
			ObservableList<Symbol> importSymbole = wrapper.getSymbole();
			ObservableList<Symbol> symbole = FXCollections.observableArrayList();
			boolean added = false;
			long i = 0;
			long j = symbole.size() + 1;
			for(Symbol symbol: this.symbolTable.getItems()) {
				// Imported symbols are inserted before the first selected row unless that row is
				// the last one. Until the insertion, i equals each row's old position, so
				// isSelected(i) tests the row itself.
				if(!added && this.symbolTable.getSelectionModel().isSelected((int)i) && this.symbolTable.getItems().indexOf(symbol) < this.symbolTable.getItems().size() - 1) {
					for(Symbol s: importSymbole) {
						s.setSymbol(i);
						symbole.add(s);
						i++;
					}
					added = true;
				}
				symbol.setSymbol(i);
				symbole.add(symbol);
				i++;
			}
			// Without a suitable selected row, the imports are appended at the end. A,B,C with B
			// selected and X,Y in the file gives A,X,Y,B,C numbered 0 to 4; with only C selected
			// it gives A,B,C,X,Y.
			if(!added) {
				for(Symbol symbol: importSymbole) {
					symbol.setSymbol(i);
					symbole.add(symbol);
					i++;
				}
			}
			// The model's list is cleared and refilled, and the table shows it because setMainApp
			// gave the table that list. Afterwards only the imported symbols are selected.
			mainApp.getDataModel().getSymbole().clear();
			mainApp.getDataModel().getSymbole().addAll(symbole);
			this.symbolTable.getSelectionModel().clearSelection();
			for(Symbol symbol: importSymbole) {
				this.symbolTable.getSelectionModel().select(symbol);
			}
		}
		catch (Exception ex) {
			System.out.println(ex.toString());
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle(Messages.getString("SetupController.ImportSymbole"));
			alert.setContentText(String.format(Messages.getString("SetupController.DateiImport"), file.getName()));
			alert.create();
			alert.showAndWait();
		}
	}

	/**
	 * Selecting the single symbol runs the selection listener, which loads it into the editor, and
	 * the table scrolls it into view.
	 */
	public void selectSymbol(Symbol symbol) {
		this.symbolTable.getSelectionModel().clearSelection();
		this.symbolTable.getSelectionModel().select(symbol);
		this.symbolTable.scrollTo(symbol);
	}

	/**
	 * Abfrage und Beantwortung der Rückfrage für den Neustart.
	 * 
	 */
	private void abfrageNeustart() {
		// The question is deferred with runLater, so it opens after the listener that called this
		// method has returned.
		Platform.runLater(() -> {
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("SetupController.Neustart"));
			alert.setContentText(Messages.getString("SetupController.NeustartenFrage"));
			ButtonType yes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonBar.ButtonData.YES);
			ButtonType no = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonBar.ButtonData.NO);
			ButtonType cancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(yes, no, cancel);
			alert.create();
			Optional<ButtonType> buttonType = alert.showAndWait();
			// Yes saves through the ribbon's save handler and restarts only if the model then
			// counts as saved. No restarts without saving. Cancel or closing the dialog keeps the
			// program running with the new setting already stored in the setup.
			if(buttonType.isPresent() && buttonType.get() == yes) {
				this.ribbonController.handleButton_File_Save();
				if(this.mainApp.getDataModel().isSaved()) {
					this.mainApp.reinitialize();
				}
			}
			else if(buttonType.isPresent() && buttonType.get() == no) {
				this.mainApp.reinitialize();
			}
		});
	}
}
