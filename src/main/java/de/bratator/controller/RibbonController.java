/*
 * Drives the ribbon toolbar of a cave-survey program: its handlers open, save, print, import and
 * export files, switch between data, plan, 3D and map views, set layout options and choose drawing
 * tools. Lasting ribbon settings live in the data model's Ribbon; a handler writes the new value
 * there, mirrors it onto the toggle buttons through a setToggle helper and asks the cave list
 * controller to redraw. ansichtLaden mutes control listeners while code fills controls, and
 * isPrinting blocks layout changes during a print. The main app and sibling controllers must be
 * injected before any handler runs; the tab listener built in initialize does most view switching.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.FrameWidth;
import de.bratator.draw.RockScale;
import de.bratator.draw.TextScale;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.FillColumns;
import de.bratator.enums.Karte;
import de.bratator.enums.Maßstab;
import de.bratator.enums.Regel;
import de.bratator.model.Ansicht;
import de.bratator.model.ColorTemplate;
import de.bratator.model.RecentFiles;
import de.bratator.model.Symbol;
import de.bratator.view.AlertDialog;
import java.io.File;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import de.bratator.draw.DrawModus;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.enums.DataTableFilters;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.HöhenBezug;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutFrame;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.Orientation;
import de.bratator.enums.PaperSize;
import de.bratator.enums.QuerschnittTypes;
import de.bratator.enums.RingAusgleich;
import de.bratator.enums.SetupPanes;
import de.bratator.model.DatumFormat;
import de.bratator.model.Farben;
import de.bratator.model.Höhle;
import de.bratator.model.Linie;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.print.JobSettings;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Stage;
import static de.bratator.draw.DrawTypes.*;

public class RibbonController {

	/**
	 * Gives access to the data model, the main stage and the current file; set by setMainApp,
	 * which also fills the version labels, so it is null until then.
	 */
	private BrataTor mainApp;
	/**
	 * Sibling controllers injected through the setters at the end of the class; most buttons only
	 * forward to one of them or switch their visibility, so all must be set before the first
	 * handler fires.
	 */
	private BrataTorController bratatorController;
	private CaveDataTableController cavedatatableController;
	private Plan2DController plan2DController;
	private Plan3DController plan3DController;
	private PlanOpenTopoController planopenTopoController;
	private CaveSheetController cavesheetController;
	private CaveListController cavelistController;
	private CaveDataController cavedataController;
	private ElementController elementController;
	private DrawingController drawingController;
	private SetupController setupController;
	private StatistikController statistikController;

	/**
	 * Scratch values shared by every file-chooser handler: each one overwrites file, dir and
	 * filePath from its own preference key, so they carry nothing from one handler to the next.
	 */
	private File file;
	private File dir;
	private String filePath;
	/**
	 * The view whose page size, orientation, scale and sheets the printing and paper handlers use;
	 * initialize gives it a first instance through loadAnsicht, and listeners that test it for
	 * null stay inert before that.
	 */
	private Ansicht ansicht = null;
	/**
	 * True while code fills combo boxes and fields itself; the value and focus listeners in
	 * initialize skip their work then, so loading a file, a drawing or a symbol list does not mark
	 * the document unsaved or trigger redraws.
	 */
	private boolean ansichtLaden = false;
	/**
	 * Set only inside setToggleAuswahlExpand, so the expand toggle's selection listener does not
	 * call handleAuswahlExpand when code changes the toggle.
	 */
	private boolean suppressExpandListener = false;
	/**
	 * Held true while a print job is rendered; the print, paper, orientation, sheet selection and
	 * overview handlers return early or restore their toggles while it is set.
	 */
	private boolean isPrinting = false;

	/**
	 * User preference node shared by all handlers; it remembers the last path per purpose
	 * (filePath, exportPath, importPath, contourPath, drawingPath, draftPath), the printer name,
	 * window geometry, update answers and dialog check box states.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	/**
	 * Most recently used file paths; handleButton_File_Recent reads the first ten slots and treats
	 * an empty string as an unused slot.
	 */
	private RecentFiles recentFiles = new RecentFiles();
	/**
	 * Reused popup for the recent-file list; it is rebuilt each time it opens and hidden again by
	 * the next press of the recent button.
	 */
	final ContextMenu contextMenu = new ContextMenu();
	/**
	 * Becomes true on the first touch press and is never reset, which turns the mouse-wheel tab
	 * switching in handleNextTab off for the rest of the session.
	 */
	private boolean touch = false;
	/**
	 * The drawing being edited, or null; loadZeichnung and resetZeichnung set it, and the wizard,
	 * template, grid and elements-tab code create a first drawing on demand when a cave is
	 * selected.
	 */
	private Zeichnung zeichnung;
	/**
	 * Preferred width of the tab pane measured by setTabSize, cached at the first positive
	 * measurement; -1 means not measured yet.
	 */
	private double cachedLimitMax = -1;

	/**
	 * Controls injected by the FXML loader by matching fx:id; renaming a field here needs the same
	 * change in the FXML markup.
	 */
	@FXML
	private TabPane tabPane;
	@FXML
	private Tab tabDatei;
	@FXML
	private Tab tabHöhlen;
	@FXML
	private Tab tabDaten;
	@FXML
	private Tab tabGrafik;
	@FXML
	private Tab tabLayout;
	@FXML
	private Tab tabPlan;
	@FXML
	private Tab tabBerechnen;
	@FXML
	private Tab tabZeichnung;
	@FXML
	private Tab tabElemente;
	@FXML
	private Tab tabInfo;

	/**
	 * Shows or hides contour lines; setToggleHöhelinienAnzeigen keeps it equal to the display flag
	 * of the model's contour object.
	 */
	@FXML
	private ToggleButton toggleHöhenlinienAnzeigen;
	@FXML
	private TextField fieldFindGang;
	@FXML
	private TextField fieldFindPunkt;
	@FXML
	private Button buttonFind;
	@FXML
	private TextField fieldReplaceGang;
	@FXML
	private TextField fieldReplacePunkt;
	@FXML
	private Button buttonReplace;
	@FXML
	private TextField fieldFill;
	@FXML
	private ComboBox<FillColumns> comboboxFill;
	@FXML
	private Button buttonFill;
	@FXML
	private Button buttonRecent;

	/**
	 * Row filter buttons of the data table; setToggleRow keeps exactly one of these five selected,
	 * acting like a radio group without a ToggleGroup.
	 */
	@FXML
	private ToggleButton toggleRowAlle;
	@FXML
	private ToggleButton toggleRowMesslinien;
	@FXML
	private ToggleButton toggleRowReferenzen;
	@FXML
	private ToggleButton toggleRowHilfslinien;
	@FXML
	private ToggleButton toggleRowError;
	/**
	 * Column filter buttons; setToggleCol works on the Alle to Zusatzdaten buttons and does not
	 * touch toggleColID.
	 */
	@FXML
	private ToggleButton toggleColID;
	@FXML
	private ToggleButton toggleColAlle;
	@FXML
	private ToggleButton toggleColMessdaten;
	@FXML
	private ToggleButton toggleColKoordinaten;
	@FXML
	private ToggleButton toggleColDarstellung;
	@FXML
	private ToggleButton toggleColZusatzdaten;

	/**
	 * Network adjustment buttons: ring, auto and weight are exclusive, and switching the
	 * statistics toggle on forces ring mode.
	 */
	@FXML
	private ToggleButton toggleAusgleichRing;
	@FXML
	private ToggleButton toggleAusgleichAuto;
	@FXML
	private ToggleButton toggleAusgleichGewicht;
	@FXML
	private ToggleButton toggleAusgleichStatistik;
	@FXML
	private ToggleButton toggleHöheEingang;
	@FXML
	private ToggleButton toggleHöheSeehöhe;
	@FXML
	private ToggleButton toggleNordGeographisch;
	@FXML
	private ToggleButton toggleNordGitter;

	/**
	 * View buttons of the graphics tab; setToggleView clears them all before selecting one and
	 * mirrors the three 2D views onto the _Draw buttons of the drawing tab.
	 */
	@FXML
	private ToggleButton toggleViewGrundriss;
	@FXML
	private ToggleButton toggleViewSchnitt;
	@FXML
	private ToggleButton toggleViewProfil;
	@FXML
	private ToggleButton toggleViewAnimation;
	@FXML
	private ToggleButton toggleViewVolumen;
	@FXML
	private ToggleButton toggleViewOpenTopo;

	@FXML
	private ComboBox<Karte> comboboxViewKarte;

	@FXML
	private ToggleButton toggleViewParallel;
	@FXML
	private ToggleButton toggleViewUTM;
	@FXML
	private ToggleButton toggleViewLegende;

	@FXML
	private ToggleButton toggleViewGrundriss_Draw;
	@FXML
	private ToggleButton toggleViewSchnitt_Draw;
	@FXML
	private ToggleButton toggleViewProfil_Draw;

	/**
	 * Line layer toggles; the cross-section and helper-line pair encodes the four LayoutLinien
	 * values, see setToggleLine.
	 */
	@FXML
	private ToggleButton toggleLineQuerschnitt;
	@FXML
	private ToggleButton toggleLineHilfslinien;
	@FXML
	private ToggleButton toggleLineProfile;
	@FXML
	private ToggleButton toggleLineQuader;
	@FXML
	private ToggleButton toggleLineSchatten;
	@FXML
	private ToggleButton toggleLineScanner;

	@FXML
	private ToggleButton toggleMarkerLinie;
	@FXML
	private ToggleButton toggleMarkerKreis;

	@FXML
	private ToggleButton toggleTextHöhle;
	@FXML
	private ToggleButton toggleTextLinie;
	@FXML
	private ToggleButton toggleTextBezeichnung;
	@FXML
	private ToggleButton toggleTextTiefe;
	@FXML
	private ToggleButton toggleTextInfo;
	@FXML
	private ToggleButton toggleTextMaterial;
	@FXML
	private ToggleButton toggleTextMaßnahme;

	/**
	 * Line colouring modes; setToggleColor keeps exactly one of these twelve selected.
	 */
	@FXML
	private ToggleButton toggleColorDefault;
	@FXML
	private ToggleButton toggleColorLinien;
	@FXML
	private ToggleButton toggleColorTiefe;
	@FXML
	private ToggleButton toggleColorDatum;
	@FXML
	private ToggleButton toggleColorVermesser;
	@FXML
	private ToggleButton toggleColorAusgleich;
	@FXML
	private ToggleButton toggleColorEbene;
	@FXML
	private ToggleButton toggleColorHöhle;
	@FXML
	private ToggleButton toggleColorRichtung;
	@FXML
	private ToggleButton toggleColorTexture1;
	@FXML
	private ToggleButton toggleColorTexture2;
	@FXML
	private ToggleButton toggleColorTexture3;

	@FXML
	private ToggleButton toggleBackgroundSchwarz;
	@FXML
	private ToggleButton toggleBackgroundGrau;
	@FXML
	private ToggleButton toggleBackgroundWeiss;

	/**
	 * Frame and grid toggles together encode LayoutFrame: none, frame only, or frame with grid.
	 */
	@FXML
	private ToggleButton toggleFrame;
	@FXML
	private ToggleButton toggleFrameGrid;
	@FXML
	private ToggleButton toggleNordpfeil;

	@FXML
	private ToggleButton toggleTitelFile;
	@FXML
	private ToggleButton toggleTitel;
	@FXML
	private ToggleButton toggleTitelSheet;

	@FXML
	private Button buttonAnimationStart;
	@FXML
	private Button buttonAnimation360;

	@FXML
	private ComboBox<Regel> comboboxRibbonRegel;
	@FXML
	private TextField fieldRibbonAuswahl;
	@FXML
	private ToggleButton toggleRibbonExpand;
	@FXML
	private ToggleButton toggleRibbonFilter;

	@FXML
	private TextField fieldMesslinien;
	@FXML
	private TextField fieldHilfslinien;
	@FXML
	private TextField fieldAusgleichlinien;

	@FXML
	private TextField fieldGesamtlänge;
	@FXML
	private TextField fieldAusdehnung;
	@FXML
	private TextField fieldGesamttiefe;
	@FXML
	private TextField fieldHöhe;
	@FXML
	private TextField fieldTiefe;

	@FXML
	private Button buttonPrinter;

	@FXML
	private ToggleButton togglePaperA4;
	@FXML
	private ToggleButton togglePaperA3;

	@FXML
	private ToggleButton toggleOrientationPort;
	@FXML
	private ToggleButton toggleOrientationLand;

	/**
	 * Drawing mode buttons; setToggleDraw clears all five plus the template-adjust toggle before
	 * selecting one.
	 */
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
	private Button buttonDrawCopy;
	@FXML
	private Button buttonDrawPaste;
	@FXML
	private Button buttonDrawUndo;
	@FXML
	private Button buttonDrawRedo;
	@FXML
	private ToggleButton toggleDrawBack;
	@FXML
	private ToggleButton toggleDrawFront;
	@FXML
	private ComboBox<ColorTemplate> comboboxColorTemplate;
	@FXML
	private TextField fieldColorTemplate;
	@FXML
	private HBox hboxColorTemplate;
	@FXML
	private ColorPicker colorPicker;
	@FXML
	private ColorPicker colorPickerFill;
	@FXML
	private ToggleButton toggleLock;
	@FXML
	private ComboBox<Maßstab> comboboxDrawMaßstab;
	@FXML
	private ToggleButton toggleGridAnzeigen;
	@FXML
	private ComboBox<Regel> comboboxRegel;
	@FXML
	private TextField fieldAuswahl;
	@FXML
	private ToggleButton toggleDrawMesslinien;
	@FXML
	private Button buttonDrawWizard;
	@FXML
	private Button buttonVorlageLaden;
	@FXML
	private ToggleButton toggleVorlageAnpassen;
	@FXML
	private ToggleButton toggleVorlageSpiegeln;
	@FXML
	private ToggleButton toggleVorlageAnzeigen;

	/**
	 * Line style buttons; handleDrawType combines the selected style with the weight buttons Line1
	 * to Line3 and the small and entry-line modifiers into one DrawTypes value.
	 */
	@FXML
	private ToggleButton toggleDrawLineCont;
	@FXML
	private ToggleButton toggleDrawDash;
	@FXML
	private ToggleButton toggleDrawLinePoint;
	@FXML
	private ToggleButton toggleDrawDashPoint;
	@FXML
	private ToggleButton toggleDrawPuit;
	@FXML
	private ToggleButton toggleDrawPuitSmall;
	@FXML
	private ToggleButton toggleDrawRessaut;
	@FXML
	private ToggleButton toggleDrawUnder;
	@FXML
	private ToggleButton toggleDrawCeiling;
	@FXML
	private ToggleButton toggleDrawSinter;
	@FXML
	private ToggleButton toggleDrawLine1;
	@FXML
	private ToggleButton toggleDrawLine2;
	@FXML
	private ToggleButton toggleDrawLine3;
	@FXML
	private ToggleButton toggleDrawEntryLine;
	@FXML
	private ToggleButton toggleDrawSmall;
	@FXML
	private ToggleButton togglePolyline;
	@FXML
	private ToggleButton toggleDrawUmrandung;
	@FXML
	private Button buttonDrawInvert;
	@FXML
	private ToggleButton toggleDrawClose;
	@FXML
	private ToggleButton toggleDrawLineIso;
	@FXML
	private ToggleButton toggleDrawCrack;
	@FXML
	private ToggleButton toggleDrawSource;
	@FXML
	private ToggleButton toggleDrawFlow;
	@FXML
	private ToggleButton toggleDrawPonor;
	@FXML
	private ToggleButton toggleDrawWater00;
	@FXML
	private ToggleButton toggleDrawWater0;
	@FXML
	private ToggleButton toggleDrawWater1;
	@FXML
	private ToggleButton toggleDrawWater2;
	@FXML
	private ToggleButton toggleDrawWater3;
	@FXML
	private ToggleButton toggleDrawWaterDash;
	@FXML
	private ToggleButton toggleDrawFill;
	@FXML
	private ToggleButton toggleDrawLake;
	@FXML
	private ToggleButton toggleDrawSiphon;
	@FXML
	private ToggleButton toggleDrawMinus;
	@FXML
	private ToggleButton toggleDrawPlus;
	@FXML
	private ToggleButton toggleDrawStar;
	@FXML
	private ToggleButton toggleDrawPoint;
	@FXML
	private ToggleButton toggleDrawSand;
	@FXML
	private ToggleButton toggleDrawArrow;
	@FXML
	private ToggleButton toggleDrawWind;
	@FXML
	private ToggleButton toggleDrawWindLight;
	@FXML
	private ToggleButton toggleDrawWindStrong;
	@FXML
	private ToggleButton toggleDrawTite;
	@FXML
	private ToggleButton toggleDrawMite;
	@FXML
	private ToggleButton toggleDrawNate;
	@FXML
	private ToggleButton toggleDrawHelic;
	@FXML
	private ToggleButton toggleDrawStraw;
	@FXML
	private ToggleButton toggleDrawSurvey;
	@FXML
	private ToggleButton toggleDrawSurveyDash;
	@FXML
	private ToggleButton toggleDrawProfil;
	@FXML
	private ToggleButton toggleDrawDebris;
	@FXML
	private ToggleButton toggleDrawStone;
	@FXML
	private ToggleButton toggleDrawRock;
	@FXML
	private ToggleButton toggleDrawLine;
	@FXML
	private ToggleButton toggleDrawLineP;
	@FXML
	private ToggleButton toggleDrawHeader;
	@FXML
	private ToggleButton toggleDrawGrid;
	@FXML
	private ToggleButton toggleDrawGridProfile;
	@FXML
	private ToggleButton toggleDrawEntry;
	@FXML
	private ToggleButton toggleDrawNorth;
	@FXML
	private ToggleButton toggleDrawScaleH;
	@FXML
	private ToggleButton toggleDrawScaleV;
	@FXML
	private ToggleButton toggleDrawBitmap;
	@FXML
	private ToggleButton toggleDrawBitmapFit;
	@FXML
	private ToggleButton toggleDrawStraight;
	@FXML
	private ToggleButton toggleDrawPointer;
	@FXML
	private ToggleButton toggleDrawCurve;
	@FXML
	private ToggleButton toggleDrawFrame;
	@FXML
	private ToggleButton toggleDrawCircle;
	@FXML
	private ToggleButton toggleDrawPoly;
	@FXML
	private ToggleButton toggleDrawFrameFill;
	@FXML
	private ToggleButton toggleDrawCircleFill;
	@FXML
	private ToggleButton toggleDrawPolyFill;
	@FXML
	private ToggleButton toggleDrawFloodFill;
	@FXML
	private ToggleButton toggleDrawText1;
	@FXML
	private ToggleButton toggleDrawText2;
	@FXML
	private ToggleButton toggleDrawText3;
	@FXML
	private ToggleButton toggleDrawStyleNormal;
	@FXML
	private ToggleButton toggleDrawStyleBold;
	@FXML
	private ToggleButton toggleDrawStyleItalic;
	@FXML
	private ToggleButton toggleDrawAlignLeft;
	@FXML
	private ToggleButton toggleDrawAlignCenter;
	@FXML
	private ToggleButton toggleDrawAlignRight;

	/**
	 * Symbol picker; choosing a value or closing the list calls handleDrawType(null), which makes
	 * the chosen symbol the drawing tool.
	 */
	@FXML
	private ComboBox<Symbol> comboboxSymbol;
	@FXML
	private ToggleButton toggleSymbole;
	@FXML
	private ToggleButton toggleMuster;

	@FXML
	private ComboBox<RockScale> comboboxRockScale;
	@FXML
	private ComboBox<FrameWidth> comboboxFrameWidth;
	@FXML
	private ComboBox<TextScale> comboboxTextScale;

	/**
	 * Upgrade and donation boxes of the info tab; setVersion shows only one of them, depending on
	 * demo mode.
	 */
	@FXML
	private VBox vboxVollversion;
	@FXML
	private VBox vboxSpende;
	@FXML
	private Label version;
	@FXML
	private Label copyright;
	@FXML
	private Label java;

	/**
	 * Switches ribbon tabs with the mouse wheel: scrolling down selects the next tab, scrolling up
	 * the previous one, and the selection model stays put at either end instead of wrapping.
	 */
	@FXML
	private void handleNextTab(ScrollEvent event) {
		if (touch) {
			return;
		}
		// Touch-screen scrolls report isDirect and momentum scrolls isInertia; both are consumed
		// here so a swipe does not run through several tabs.
		if (event.isDirect() || event.isInertia()) {
			event.consume();
		} else {
			tabPane.requestFocus();
			// A negative deltaY is a downward wheel turn and moves one tab to the right.
			if (event.getDeltaY() < 0) {
				tabPane.getSelectionModel().selectNext();
			} else {
				tabPane.getSelectionModel().selectPrevious();
			}
		}
	}

	/**
	 * Marks that a touch screen is in use; from then on handleNextTab ignores every scroll event.
	 */
	@FXML
	private void handle_Touch_Pressed(TouchEvent event) {
		touch = true;
	}

	/**
	 * Starts an empty document. When the current one is unsaved it asks first: Yes saves and
	 * continues only if the save really happened, No discards the changes, Cancel aborts.
	 * Afterwards every main pane is hidden except the data table, the symbol tool is reset and the
	 * model receives a new empty file.
	 */
	@FXML
	public void handleButton_File_New() {
		if (!mainApp.getDataModel().isSaved()) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.Neu"));
			if (mainApp.getFile() != null) {
				alert.setContentText(
						String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
			} else {
				alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
			}
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonBar.ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonBar.ButtonData.NO);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
			alert.create();

			Optional<ButtonType> result = alert.showAndWait();

			// handleButton_File_Save can end in the Save As chooser; if the user cancels there,
			// isSaved stays false and the new document is not created.
			if (result.get() == buttonTypeYes) {
				handleButton_File_Save();
				if (!mainApp.getDataModel().isSaved()) {
					return;
				}
			} else if (result.get() == buttonTypeCancel) {
				return;
			}
		}

		// With no current file the next Save goes through the Save As dialog.
		mainApp.setFile(null);
		// Sheet calculation is off while the model is replaced and turned on again right after
		// newFile.
		cavesheetController.setCalcSheet(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		setupController.loadSymbol(null);
		comboboxSymbol.setValue(null);
		// If a symbol was active, drawing falls back to the default tool also chosen in
		// initialize: a continuous line of weight 2.
		if (plan2DController.getSymbol() != null) {
			plan2DController.setSymbol(null);
			plan2DController.setType(DrawTypes.LINE_2);
			toggleDrawLineCont.selectedProperty().set(true);
			toggleDrawLine2.selectedProperty().set(true);
		}
		// The data table is the only main pane shown for a new document.
		cavedatatableController.setVisible(true);

		mainApp.getDataModel().newFile();

		cavesheetController.setCalcSheet(true);
		cavedataController.setVisible(false);
		elementController.setVisible(false);
		drawingController.setVisible(false);
		drawingController.setItems(null);
		// Resets map, rule, selection text and filter in the Ribbon and their controls.
		initRibbon();

		mainApp.getDataModel().centerCaves();
		// The empty document counts as saved, as not opened from disk, so Save As proposes no
		// name, and as backed by the spreadsheet exchange file, so the spreadsheet import does not
		// warn about overwriting.
		mainApp.getDataModel().setSaved(true);
		mainApp.getDataModel().setOpened(false);
		mainApp.getDataModel().setExcel(true);
	}


	/**
	 * Menüpunkt Recent
	 */
	@FXML
	public void handleButton_File_Recent() {

		//nicht gespeichert
		if (mainApp.getDataModel().isSaved() == false) {
			// Same three-way save prompt as for a new document, shown before the recent list
			// opens.
			AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.Öffnen"));
			if (mainApp.getFile() != null) {
				alert.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
			} else {
				alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
			}
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
			alert.create();

			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes) {
				handleButton_File_Save();
				if (mainApp.getDataModel().isSaved() == false) {
					return;
				}
			} else if (result.get() == buttonTypeCancel) {
				return;
			}
		}

		// Marked saved once the user has decided, so the open dialog or the New fallback reached
		// from here does not ask a second time.
		mainApp.getDataModel().setSaved(true);

		// A press while the menu is open only closes it; otherwise the menu is rebuilt from the
		// current list each time.
		if (contextMenu.isShowing() == false) {
			contextMenu.getItems().removeAll(contextMenu.getItems());
			// Reads slots 0 to 9 and skips empty ones; an empty first slot means there are no
			// recent files at all, and the normal open dialog is shown instead of a menu.
			for (int i = 0; i < 10; i++) { //max 10 Einträge
				String mru = recentFiles.get(i);
				if (!mru.isEmpty()) {
					MenuItem item = new MenuItem(mru);
					// Mnemonic parsing is off so an underscore in a path is shown literally
					// instead of marking a shortcut letter.
					item.setMnemonicParsing(false);
					contextMenu.getItems().addAll(item);
					item.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent e) {
							// The item text is the full path, which recentFile opens.
							recentFile(item.getText());
						}
					});
				} else {
					if (i == 0) {
						handleButton_File_Open();
						return;
					}
				}
			}

			// Places the menu at the bottom-left corner of the recent button, in screen
			// coordinates.
			Point2D point = buttonRecent.localToScreen(0, buttonRecent.getHeight());
			contextMenu.show(buttonRecent, point.getX(), point.getY());
		} else {
			contextMenu.hide();
		}
	}

	/**
	 * Opens a path from the recent list; a file that no longer exists is dropped from the list,
	 * reported in an error dialog and replaced by a new empty document.
	 */
	private void recentFile(String mru) {

		File file = new File(mru);
		if(file.exists()) {
			openFile(file);
		}else {
			recentFiles.remove(mru);

			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle(Messages.getString("DataModel.Öffnen"));
			alert.setContentText(String.format(Messages.getString("DataModel.DateiLaden"), file.getName()));
			alert.create();
			alert.showAndWait();

			// The caller already marked the document saved, so this New does not prompt again.
			handleButton_File_New();
		}
	}

	/**
	 * Menüpunkt Öffnen
	 */
	@FXML
	public void handleButton_File_Open() {

		//nicht gespeichert
		if (mainApp.getDataModel().isSaved() == false) {
			// Same three-way save prompt as the other file commands.
			AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.Öffnen"));
			if (mainApp.getFile() != null) {
				alert.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
			} else {
				alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
			}
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
			alert.create();

			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes) {
				handleButton_File_Save();
				if (mainApp.getDataModel().isSaved() == false) {
					return;
				}
			} else if (result.get() == buttonTypeCancel) {
				return;
			}
		}

		// Set before the chooser so the New fallback inside openFile does not prompt again.
		mainApp.getDataModel().setSaved(true);

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.Öffnen"));
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("BrataTor", "*.xml")); //$NON-NLS-1$ //$NON-NLS-2$

		//initiales Verzeichnis
		filePath = prefs.get("filePath", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// The chooser starts in the folder of the last opened file; with no preference the empty
		// path has no parent, and the working directory is used.
		file = new File(filePath);
		dir = file.getParentFile();
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
		}

		// Null when the chooser is cancelled, in which case openFile does nothing.
		file = fileChooser.showOpenDialog(mainApp.getStage());

		openFile(file);
	}

	
	/**
	 * Cave import and export are carried out by the cave list controller.
	 */
	@FXML
	public void handleCave_Import() {
		
		cavelistController.handleCave_Import();
	}

	
	@FXML
	public void handleCave_Export() {
		
		cavelistController.handleCave_Export();
	}

	/**
	 * Loads a document from disk. The path is recorded in the recent list and the open preference
	 * first, and removed from the recent list again if loading fails, in which case a new empty
	 * document replaces it. On success the ribbon, table columns, view, selections and colour
	 * palettes are restored from the file and all panes are hidden until setTab picks the right
	 * tab.
	 */
	public void openFile(File file) {

		if (file != null) {
			//dem Recent-Menu hinzufügen
			recentFiles.add(file.getPath());
			//merken
			prefs.put("filePath", file.getPath()); //$NON-NLS-1$
			mainApp.setFile(file);

			// Sheet calculation is suspended during the load and re-enabled after a successful
			// one; on failure handleButton_File_New turns it back on.
			cavesheetController.setCalcSheet(false);
			
			if(mainApp.getDataModel().openFile(file)) {
				
				cavesheetController.setCalcSheet(true);
				
				//zuerst Animation stoppen
				cavelistController.stopAnimation();

				//Symbol zurücksetzen
				setupController.loadSymbol(null);
				comboboxSymbol.setValue(null);

				// Same symbol reset as for a new document, back to the continuous weight-2 line.
				if (plan2DController.getSymbol() != null) {
					plan2DController.setSymbol(null);
					plan2DController.setType(DrawTypes.LINE_2);
					toggleDrawLineCont.selectedProperty().set(true);
					toggleDrawLine2.selectedProperty().set(true);
				}
				
				cavesheetController.setSelections();
				
				//Ribbon-UI laden
				loadRibbon();
	
				// The columns follow the column filter that loadRibbon has just restored from the
				// file.
				cavedatatableController.setColumns();
	
				//Ansicht laden
				mainApp.getDataModel().loadAnsicht();
	
				cavelistController.loadSelections();
	
				drawingController.loadSelections();
	
				// The stored custom colours are put into the custom palettes of both colour
				// pickers.
				mainApp.getDataModel().loadFarben(colorPicker.getCustomColors(), colorPickerFill.getCustomColors());
	
				//alle Controller inaktiv
				plan2DController.setVisible(false);
				plan3DController.setVisible(false);
				planopenTopoController.setVisible(false);
				setupController.setVisible(false);
				statistikController.setVisible(false);
				cavedatatableController.setVisible(false);
				cavedataController.setVisible(false);
				elementController.setVisible(false);
				drawingController.setVisible(false);
				drawingController.setItems(null);
	
				// The loaded document is clean, counts as opened from disk so Save As proposes its
				// name, has no undo history and is not tied to the spreadsheet exchange file.
				mainApp.getDataModel().setSaved(true);
				//Datei wurde geöffnet
				mainApp.getDataModel().setOpened(true);
	
				mainApp.getDataModel().clearUndo();
				mainApp.getDataModel().setExcel(false);
				// The sheet layout stays off until the plan tab is chosen; the tab listener turns
				// it on there.
				mainApp.getDataModel().getRibbon().setLayoutTeilblätter(false);
				
				// Deferred to a later pulse. setTab may select a tab whose listener calls
				// viewDaten or another view method, and those mark the document unsaved, so the
				// saved flag is set again right after.
				Platform.runLater(() -> {
					setTab();
					mainApp.getDataModel().setSaved(true);					
				});
			}else {
				// A failed load leaves no recent entry and a blank document.
				recentFiles.remove(file.getPath());
				handleButton_File_New();
			}
		}
	}

	/**
	 * Menüpunkt Speichern
	 */
	@FXML
	public void handleButton_File_Save() {

		// Saves in place when the current file exists on disk; otherwise, including a document
		// never saved, it falls through to Save As.
		file = mainApp.getFile();

		if (file != null && file.exists()) {
			// Order matters: view and colours must be in the model before saveFile serialises it,
			// and calculation stays paused until the table selection is restored.
			mainApp.getDataModel().setSaved(true);
			//Ansicht
			mainApp.getDataModel().saveAnsicht();
			//Farben
			mainApp.getDataModel().saveFarben(colorPicker.getCustomColors(), colorPickerFill.getCustomColors());
			//Selection merken
			cavedatatableController.saveSelection();
			//keine Berechnung
			cavedatatableController.setCalcData(false);
			//alles in eine Datei speichern
			mainApp.getDataModel().saveFile(file);
			//Selection wiederherstellen
			cavedatatableController.restoreSelection();
			//Berechnung wiederherstellen
			cavedatatableController.setCalcData(true);
		} else {
			handleButton_File_Save_As();
		}
	}

	/**
	 * Menüpunkt Speichern unter
	 */
	@FXML
	private void handleButton_File_Save_As() {

		// Asks for a target file and saves there. The chooser starts in the current file's folder,
		// or the last opened path's folder for a new document, and proposes the current name only
		// for a document that was opened or saved before.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.Speichern"));
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("BrataTor", "*.xml")); //$NON-NLS-1$ //$NON-NLS-2$

		file = mainApp.getFile();
		if (file == null) {
			// Without a current file the last opened path from preferences gives the start folder.
			filePath = prefs.get("filePath", ""); //$NON-NLS-1$ //$NON-NLS-2$
			file = new File(filePath);
		}
		dir = file.getParentFile();
		//neue Datei?
		if (mainApp.getDataModel().isOpened()) {
			fileChooser.setInitialFileName(file.getName());
		}
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
		}

		file = fileChooser.showSaveDialog(mainApp.getStage());

		// A cancelled chooser leaves everything unchanged, including the saved flag, which the
		// callers check.
		if (file != null) {
			//dem Recent-Menu hinzufügen
			recentFiles.add(file.getPath());
			//merken
			prefs.put("filePath", file.getPath()); //$NON-NLS-1$
			// The new file becomes current and is recorded like an opened one, then the same
			// sequence as in handleButton_File_Save writes it.
			mainApp.setFile(file);
			mainApp.getDataModel().setSaved(true);
			//Ansicht
			mainApp.getDataModel().saveAnsicht();
			//Farben
			mainApp.getDataModel().saveFarben(colorPicker.getCustomColors(), colorPickerFill.getCustomColors());
			//Selection merken
			cavedatatableController.saveSelection();
			//keine Berechnung
			cavedatatableController.setCalcData(false);
			//alles in eine Datei speichern
			mainApp.getDataModel().saveFile(file);
			//Selection wiederherstellen
			cavedatatableController.restoreSelection();
			//Berechnung wiederherstellen
			cavedatatableController.setCalcData(true);
			
			// From now on Save As proposes this file's name.
			mainApp.getDataModel().setOpened(true);
		}
	}

	@FXML
	public void handleButton_File_Exit() {

		//nicht gespeichert
		if (mainApp.getDataModel().isSaved() == false) {
			// Same three-way save prompt; only Cancel or a failed save keeps the program running.
			AlertDialog alert = new AlertDialog(AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.Schließen"));
			if (mainApp.getFile() != null) {
				alert.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
			} else {
				alert.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
			}
			ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonData.NO);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
			alert.create();

			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeYes) {
				handleButton_File_Save();
				if (mainApp.getDataModel().isSaved() == false) {
					return;
				}
			} else if (result.get() == buttonTypeCancel) {
				return;
			}
		}
		//Fensterkoordinaten speichern
		double x = mainApp.getStage().getX();
		double y = mainApp.getStage().getY();
		double w = mainApp.getStage().getWidth();
		double h = mainApp.getStage().getHeight();

		// The maximised flag is always stored, the bounds only for a normal window, so a later
		// start does not take over the size of a maximised or minimised window.
		prefs.putBoolean("windowMaximized", mainApp.getStage().isMaximized()); //$NON-NLS-1$
		if (!mainApp.getStage().isMaximized() && !mainApp.getStage().isIconified()) {
			prefs.putDouble("windowX", x); //$NON-NLS-1$
			prefs.putDouble("windowY", y); //$NON-NLS-1$
			prefs.putDouble("windowWidth", w); //$NON-NLS-1$
			prefs.putDouble("windowHeight", h); //$NON-NLS-1$
		}

		// Platform.exit ends the JavaFX toolkit, and System.exit then stops the JVM at once,
		// including any non-daemon threads.
		Platform.exit();
		System.exit(0);
	}

	/**
	 * Drucker auswählen
	 */
	@FXML
	public void handleButton_Printer() {

		// Ignored during a print. Choosing a printer rebuilds all sheets and redraws, since the
		// printable area can differ between printers.
		if (isPrinting == true) {
			return;
		}

		if (showPrintDialog()) {
			//alle Teilblätter neu erstellen
			ansicht.resetTeilblätter();
			cavelistController.drawCaves();
		}
	}

	/**
	 * Drucken
	 */
	@FXML
	public void handleButton_File_Print() {

		// Prints the current graphic on one page. It needs a selected cave and a 2D, 3D or map
		// view, asks for the printer, picks portrait or landscape from the graphic's proportions
		// and renders it again at the printable size.
		if (isPrinting == true) {
			return;
		}

		//keine Höhle ausgewählt
		if (cavelistController.getSelectedCaves().size() == 0) {
			return;
		}

		// Only these seven view types can be printed; any other type, or no view at all, shows the
		// information dialog at the end.
		if (mainApp.getDataModel().getAnsicht() != null && (mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.GRUNDRISS || mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.LÄNGSSCHNITT || mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.PROFIL
				|| mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.ANIMATION || mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.VOLUMEN
				|| mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.OPENTOPO
				|| mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.MAPS)) {
			if (showPrintDialog() == false) {
				return;
			}

			// createPrinterJob returns null when no printer is available; the handler then ends
			// without a message.
			PrinterJob job = PrinterJob.createPrinterJob();
			if (job == null) {
				return;
			}

			JobSettings settings = job.getJobSettings();
			PageLayout layout = settings.getPageLayout();

			Printer printer = getPrinter();
			job.setPrinter(printer);

			Node node;
			// This first snapshot only decides the orientation; the graphic is rendered again at
			// the page size below.
			node = cavelistController.snapshotCaves();
			if (node == null) {
				return;
			}

			//Orientation
			if (node.getBoundsInParent().getWidth() > node.getBoundsInParent().getHeight()) {
				// Wider than tall gives landscape: an 800 by 600 graphic prints landscape, 600 by
				// 800 and square ones portrait. The paper of the job's default layout is kept,
				// with the smallest margins the hardware allows.
				layout = printer.createPageLayout(layout.getPaper(), PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
			} else {
				layout = printer.createPageLayout(layout.getPaper(), PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
			}
			settings.setPageLayout(layout);
			if (mainApp.getFile() != null) {
				settings.setJobName("BrataTor - " + mainApp.getFile().getName()); //$NON-NLS-1$
			} else {
				settings.setJobName("BrataTor"); //$NON-NLS-1$
			}

			// isPrinting is set before rendering so layout toggles cannot change the view
			// meanwhile; every exit path below clears it again and empties the status line.
			bratatorController.setStatus(Messages.getString("RibbonController.DruckeGrafik"));
			isPrinting = true;

			//Bild neu erzeugen
			node = cavelistController.printCaves(layout.getPrintableWidth(), layout.getPrintableHeight());
			if (node == null) {
				bratatorController.setStatus(""); //$NON-NLS-1$
				isPrinting = false;
				return;
			}

			// The job is ended only after a successful page; otherwise endJob is not called.
			boolean success = job.printPage(node);
			if (success) {
				job.endJob();
			}

			bratatorController.setStatus(""); //$NON-NLS-1$
			isPrinting = false;
		} else {

			AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.GrafikDrucken"));
			alert.setContentText(Messages.getString("RibbonController.DruckenNurBei3D"));
			alert.create();
			alert.showAndWait();
		}
	}

	/**
	 * Drucken Plan
	 */
	@FXML
	private void handleButton_File_Print_Plan() {

		//Demoversion?
		if (mainApp.getDataModel().getSetup().isDemo()) {

			// Plan printing is not available in demo mode.
			AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion"));
			alert.create();
			alert.showAndWait();
			return;
		}

		if (isPrinting == true) {
			return;
		}

		//keine Höhle ausgewählt
		if (cavelistController.getSelectedCaves().size() == 0) {
			return;
		}

		// Plan printing sends the selected sheets of a 2D view to the printer; other views get an
		// information dialog.
		if (mainApp.getDataModel().getAnsicht() != null && (mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.GRUNDRISS || mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.LÄNGSSCHNITT || mainApp.getDataModel().getAnsicht().getDisplayType() == DisplayTypes.PROFIL)) {
			//Teilblätter definiert?
			if (mainApp.getDataModel().getAnsicht().getTeilblattAuswahl().size() == 0) {
				// Without any selected sheet there is nothing to print.
				AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
				alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
				alert.setContentText(Messages.getString("RibbonController.KeineTeilblätter"));
				alert.create();
				alert.showAndWait();
				return;
			}

			PrinterJob job = PrinterJob.createPrinterJob();
			if (job == null) {
				return;
			}

			JobSettings settings = job.getJobSettings();
			PageLayout layout = settings.getPageLayout();

			Printer printer = getPrinter();
			job.setPrinter(printer);

			//Papiergröße und Orientierung
			if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
				// Paper and orientation come from the view: A3 or A4, landscape or portrait; any
				// combination not listed, including A4 portrait, ends in A4 portrait.
				layout = printer.createPageLayout(Paper.A3, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
			} else if (ansicht.getPaperSize() == PaperSize.A4 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
				layout = printer.createPageLayout(Paper.A4, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
			} else if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.PORTRAIT) {
				layout = printer.createPageLayout(Paper.A3, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
			} else {
				layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
			}
			settings.setPageLayout(layout);
			if (mainApp.getFile() != null) {
				settings.setJobName("BrataTor - " + mainApp.getFile().getName()); //$NON-NLS-1$
			} else {
				settings.setJobName("BrataTor"); //$NON-NLS-1$
			}

			// The view's page size in centimetres is refreshed from the printer before the sheets
			// are computed, so the sheet grid matches the printable area.
			setPageSize();

			plan2DController.calcTeilblätter();

			isPrinting = true;

			//Teilblätter drucken
			boolean success = cavelistController.printTeilblätter(job, layout.getPrintableWidth(), layout.getPrintableHeight());
			// printTeilblätter feeds every selected sheet into the one job; the job is ended only
			// when it reports success.
			if (success) {
				job.endJob();
			}

			// Printing is finished; the following redraw replaces the print rendering with the
			// normal graphic.
			isPrinting = false;

			//Bild neu erzeugen
			cavelistController.drawCaves();

		} else {
			AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.PlanDrucken"));
			alert.setContentText(Messages.getString("RibbonController.DruckenNurBei2D"));
			alert.create();
			alert.showAndWait();
		}
	}

	

//bei 2D: Drucken
	@FXML
	private void handleButton_File_Print_Übersicht() {
		// Prints the overview of a 2D view; guarded like plan printing by demo mode, a running
		// print, the cave selection and the view type.
		if(mainApp.getDataModel().getSetup().isDemo() == true) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.PlanDrucken")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion")); //$NON-NLS-1$
			alert.create();
			alert.showAndWait();
			return;
		}
		
		if(isPrinting) {
			return;
		}
		
		if(cavelistController.getSelectedCaves().size() == 0) {
			return;
		}
		
		if(mainApp.getDataModel().getAnsicht() == null || (mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS && 
													  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && 
													  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.PROFIL)) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.PlanDrucken")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.DruckenNurBei2D")); //$NON-NLS-1$
			alert.create();
			alert.showAndWait();
			return;
		}
		
		PrinterJob job = PrinterJob.createPrinterJob();
		
		if(job == null) {
			return;
		}
		
		JobSettings settings = job.getJobSettings();
		
		PageLayout layout = settings.getPageLayout();
		
		Printer printer = getPrinter();
		
		job.setPrinter(printer);
		
		// Same paper and orientation mapping as plan printing, with A4 portrait as the fallback.
		if(ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
			layout = printer.createPageLayout(Paper.A3, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
		} else if(ansicht.getPaperSize() == PaperSize.A4 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
			layout = printer.createPageLayout(Paper.A4, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
		} else if(ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.PORTRAIT) {
			layout = printer.createPageLayout(Paper.A3, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
		} else {
			layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
		}
		
		settings.setPageLayout(layout);

		if(mainApp.getFile() != null) {
			settings.setJobName("BrataTor - " + mainApp.getFile().getName()); //$NON-NLS-1$
		} else {
			settings.setJobName("BrataTor"); //$NON-NLS-1$
		}
		
		//Wenn 2D
		setPageSize();
		
		//Anzahl der Seiten berechnen
		plan2DController.calcTeilblätter();
		
		// Held while the overview is rendered into the job so the layout handlers stay blocked.
		isPrinting = true;
		
		//Drucken
		boolean success = cavelistController.printÜbersicht(job, layout.getPrintableWidth(), layout.getPrintableHeight());
		
		if(success) {
			job.endJob();
		}
		
		isPrinting = false;
		
		//Seitenaufteilung löschen
		cavelistController.drawCaves();
	}

//bei 2D: Exportieren
	@FXML
	private void handleButton_File_Export() {
		// Exports the 2D plan as PDF or SVG. A target that already exists is deleted first; if
		// that fails the user is told and nothing is written.
		if(mainApp.getDataModel().getSetup().isDemo() == true) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion")); //$NON-NLS-1$
			alert.create();
			alert.showAndWait();
			return;
		}
		
		if(cavelistController.getSelectedCaves().size() == 0) {
			return;
		}
		
		if(mainApp.getDataModel().getAnsicht() == null || (mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS && 
													  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && 
													  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.PROFIL)) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.ExportNurBei2D")); //$NON-NLS-1$
			alert.create();
			alert.showAndWait();
			return;
		}
		
		FileChooser fileChooser = new FileChooser();
		
		fileChooser.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("PDF-Format", "*.pdf"), //$NON-NLS-1$ //$NON-NLS-2$
                new FileChooser.ExtensionFilter("SVG-Format", "*.svg"), //$NON-NLS-1$ //$NON-NLS-2$
            	new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
        
        filePath = prefs.get("exportPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
		file = new File(filePath);
		dir = file.getParentFile();

		// Proposed name built from the first selected cave and drawing, e.g. "Cave Plan 1.pdf", or
		// the file name or "Export".
		fileChooser.setInitialFileName(getDateiZeichung() + ".pdf"); //$NON-NLS-1$
		
	    if(dir != null && dir.exists()) {
	    	fileChooser.setInitialDirectory(dir);
	    } else {
	    	fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
	    }
        
		file = fileChooser.showSaveDialog(mainApp.getStage());
		
		if(file != null) {
			prefs.put("exportPath", file.getPath()); //$NON-NLS-1$

			// Deleting up front reports a file the program cannot remove before any export work is
			// done.
			if(file.exists() == true) {
				if(file.delete() == false) {
					AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			        alert.setTitle(Messages.getString("RibbonController.PlanExport")); //$NON-NLS-1$
			        alert.setContentText(String.format(Messages.getString("RibbonController.DateiSchreiben"), file.getPath())); //$NON-NLS-1$
			        alert.create();
			        alert.showAndWait();
					return;
				}
			}
			
			File svgFile = null;
			File pdfFile = null;
			File pngFile = null;
			File kmlFile = null;
			File kmzFile = null;

			//PDF
			if(file.getName().contains(".pdf")) { //$NON-NLS-1$
				// A name containing ".pdf" anywhere counts as PDF: the SVG goes to a fixed
				// intermediate file in the working directory and the PDF to the chosen file; any
				// other name receives the SVG directly.
				svgFile = new File("BrataTor.svg"); //$NON-NLS-1$
				pdfFile = file;
			} else {
				svgFile = file;
			}
			
			// Only the targets needed for the chosen format are non-null here.
			cavelistController.exportPlan(svgFile, pdfFile, pngFile, kmlFile, kmzFile);
		}
	}

	//bei Grundriss: Overlay exportieren
		@FXML
		private void handleButton_File_Overlay() {
			// Exports the plan view as a map overlay, either a KMZ file or a plain PNG; only the
			// plan (Grundriss) view qualifies.
			if(mainApp.getDataModel().getSetup().isDemo() == true) {
				AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
				alert.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
				alert.setContentText(Messages.getString("RibbonController.FunktionVollversion")); //$NON-NLS-1$
				alert.create();
				alert.showAndWait();
				return;
			}
			
			if(cavelistController.getSelectedCaves().size() == 0) {
				return;
			}
			
			if(mainApp.getDataModel().getAnsicht() == null || mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS) {
				AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
				alert.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
				alert.setContentText(Messages.getString("RibbonController.ExportNurBeiGrundriss")); //$NON-NLS-1$
				alert.create();
				alert.showAndWait();
				return;
			}
			
			FileChooser fileChooser = new FileChooser();
			
			fileChooser.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
	        fileChooser.getExtensionFilters().addAll(
	                new FileChooser.ExtensionFilter("Google Earth Overlay", "*.kmz"), //$NON-NLS-1$ //$NON-NLS-2$
	                new FileChooser.ExtensionFilter("Bitmap", "*.png"), //$NON-NLS-1$ //$NON-NLS-2$
	            	new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
	        
	        filePath = prefs.get("exportPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
			file = new File(filePath);
			dir = file.getParentFile();

			fileChooser.setInitialFileName(getDateiZeichung() + ".kmz"); //$NON-NLS-1$
			
		    if(dir != null && dir.exists()) {
		    	fileChooser.setInitialDirectory(dir);
		    } else {
		    	fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
		    }
	        
			file = fileChooser.showSaveDialog(mainApp.getStage());
			
			if(file != null) {
				prefs.put("exportPath", file.getPath()); //$NON-NLS-1$

				if(file.exists() == true) {
					if(file.delete() == false) {
						AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				        alert.setTitle(Messages.getString("RibbonController.ExportOverlay")); //$NON-NLS-1$
				        alert.setContentText(String.format(Messages.getString("RibbonController.DateiSchreiben"), file.getPath())); //$NON-NLS-1$
				        alert.create();
				        alert.showAndWait();
						return;
					}
				}
				
				File svgFile = null;
				File pdfFile = null;
				File pngFile = null;
				File kmlFile = null;
				File kmzFile = null;

				//kmz + png + kml
				if(file.getName().contains(".kmz")) { //$NON-NLS-1$
					// For KMZ the SVG, PNG and KML parts use fixed names in the working directory
					// and the chosen file is the KMZ target; any other name receives a PNG made
					// with an intermediate SVG.
					svgFile = new File("BrataTor.svg"); //$NON-NLS-1$
					pngFile = new File("BrataTor.png"); //$NON-NLS-1$
					kmlFile = new File("BrataTor.kml"); //$NON-NLS-1$
					kmzFile = file;
				} else {
					svgFile = new File("BrataTor.svg"); //$NON-NLS-1$
					pngFile = file;
				}
				
				cavelistController.exportPlan(svgFile, pdfFile, pngFile, kmlFile, kmzFile);
			}
		}

//bei 2D: alle Blätter auswählen
	@FXML
	private void handleButton_File_Print_Select() {
		// Selects every sheet of the current view and redraws; ignored during a print.
		if(isPrinting) {
			return;
		}
		
		mainApp.getDataModel().setSaved(false);
		ansicht.selectAllTeilblätter();
		bratatorController.setStatus(""); //$NON-NLS-1$
		cavelistController.drawCaves();
	}

//bei 2D: Auswahl aller Blätter löschen
	@FXML
	private void handleButton_File_Print_Delete() {
		// Clears the sheet selection and redraws; ignored during a print.
		if(isPrinting) {
			return;
		}
		
		mainApp.getDataModel().setSaved(false);
		ansicht.deleteAllTeilblätter();
		bratatorController.setStatus(""); //$NON-NLS-1$
		cavelistController.drawCaves();
	}

	//Drucker auswählen
	private boolean showPrintDialog() {

		// Lets the user pick one of the installed printers and stores its name in preferences;
		// returns false when the dialog is cancelled.
		List<String> choices = new ArrayList<String>();

		for (Printer p : Printer.getAllPrinters()) {
			choices.add(p.getName());
		}

		// Preselects the stored printer; a stored name that is no longer installed falls back to
		// the system default.
		String choise = prefs.get("printer", Printer.getDefaultPrinter().getName()); //$NON-NLS-1$
		
		if(choices.contains(choise) == false) {
			choise = Printer.getDefaultPrinter().getName();
		}
		
		ChoiceDialog<String> dialog = new ChoiceDialog<String>(choise, choices);
		dialog.setTitle(Messages.getString("RibbonController.DruckerAuswählen")); //$NON-NLS-1$
		dialog.setHeaderText(null);
		dialog.setContentText(Messages.getString("RibbonController.Drucker")); //$NON-NLS-1$
		
		// Set the icon (must be included in the project).
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		// The dialog gets the program icon and stylesheet, plus the dark stylesheet when dark mode
		// is on.
		stage.getIcons().add(new Image("/de/bratator/images/icon.png")); //$NON-NLS-1$
    	dialog.getDialogPane().getScene().getStylesheets().add("/de/bratator/view/BrataTor.css"); //$NON-NLS-1$
		
		if(BrataTor.darkMode == true) {
			dialog.getDialogPane().getStylesheets().add(getClass().getResource("/de/bratator/view/BrataTor_Dark.css").toExternalForm()); //$NON-NLS-1$
		}

		// No icon in the dialog.
		dialog.setGraphic(null);
		dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

		Optional<String> result = dialog.showAndWait();

		// Return the data if pressed.
		if (result.isPresent()) {
			// Only a confirmed choice is stored; getPrinter reads it back.
			prefs.put("printer", result.get()); //$NON-NLS-1$
			return true;
		}

		return false;
	}

	//Drucker auswählen
	private Printer getPrinter() {
		
		// Resolves the stored printer name to an installed printer by exact name; the default
		// printer is used when none matches, e.g. after the stored printer was removed.
		for (Printer p : Printer.getAllPrinters()) {
			if (p.getName().equals(prefs.get("printer", Printer.getDefaultPrinter().getName()))) { //$NON-NLS-1$
				return p;
			}
		}

		return Printer.getDefaultPrinter();
	}

	@FXML
	public void handleButton_File_Snapshot() {
		
		// Copies the current graphic to the system clipboard as an image; allowed for the same
		// seven view types as single-page printing.
		if(mainApp.getDataModel().getAnsicht() == null || (mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.GRUNDRISS && 
														  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.LÄNGSSCHNITT && 
														  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.PROFIL && 
														  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.ANIMATION && 
														  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.VOLUMEN && 
														  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.OPENTOPO && 
														  mainApp.getDataModel().getAnsicht().getDisplayType() != DisplayTypes.MAPS)) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle(Messages.getString("RibbonController.Snapshot")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.SnapshotNurBei")); //$NON-NLS-1$
			alert.create();
			alert.showAndWait();
			return;
		}

		final Clipboard clipboard = Clipboard.getSystemClipboard();
		
		Node node = cavelistController.snapshotCaves();
		
		if(node != null) {
			// Snapshot with default parameters at the node's own size.
			final WritableImage image = node.snapshot(new SnapshotParameters(), null);
			final ClipboardContent content = new ClipboardContent();
			content.putImage(image);
			clipboard.setContent(content);
		} else {
			// Without a graphic the clipboard is emptied rather than left with older content.
			clipboard.clear();
		}
	}

	@FXML
	public void handleHöhenlinienLaden() {
		// Loads contour lines from a GML file into the model's contour object, turns their display
		// on and redraws; nothing happens when the model has no contour object.
		if(mainApp.getDataModel().getContour() != null) {
	        FileChooser fileChooser = new FileChooser();
	        fileChooser.setTitle(Messages.getString("RibbonController.HöhenlinienLaden")); //$NON-NLS-1$
	        fileChooser.getExtensionFilters().addAll(
	                new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Höhenlinien"), "*.gml"), //$NON-NLS-1$ //$NON-NLS-2$
	            	new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
	        
	        String contourPath = prefs.get("contourPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
			File contourFile = new File(contourPath);
			File contourDir = contourFile.getParentFile();
			
		    if(contourDir != null && contourDir.exists()) {
		    	fileChooser.setInitialDirectory(contourDir);
		    } else {
		    	fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
		    }
	        
	        contourFile = fileChooser.showOpenDialog(mainApp.getStage());
		    
		    if(contourFile != null) {
				prefs.put("contourPath", contourFile.getPath()); //$NON-NLS-1$

		        if(mainApp.getDataModel().getContour() != null) {
		        	mainApp.getDataModel().setSaved(false);
			        mainApp.getDataModel().getContour().setContourFile(contourFile.getPath());
			        mainApp.getDataModel().getContour().loadContour(contourFile);
			        mainApp.getDataModel().getContour().setContourDisplay(true);
			        mainApp.getDataModel().getContour().setContourLoad(true);
			        // The toggle is set by code, keeping it in step with the display flag just
			        // stored.
			        setToggleHöhelinienAnzeigen(true);
			        
					cavelistController.drawCaves();
		        }
		    }
		}
	}

	@FXML
	public void handleHöhenlinienAnzeigen() {
		// Copies the toggle into the contour display flag and reads it back, so the button shows
		// the stored state.
		if(mainApp.getDataModel().getContour() != null) {
        	mainApp.getDataModel().setSaved(false);
	        mainApp.getDataModel().getContour().setContourDisplay(toggleHöhenlinienAnzeigen.selectedProperty().get());
	        setToggleHöhelinienAnzeigen(mainApp.getDataModel().getContour().isContourDisplay());
			cavelistController.drawCaves();
		}
	}

	private void setToggleHöhelinienAnzeigen(boolean höhenlinienAnzeigen) {
		toggleHöhenlinienAnzeigen.selectedProperty().set(höhenlinienAnzeigen);
	}

	
	@FXML
	private void handleButton_Import_Tabelle() {
		// Imports a text table. A UTM zone component of 0 counts as unset: Yes opens the general
		// settings instead of importing, No imports anyway and Cancel stops.
		if(mainApp.getDataModel().getSetup().getZoneLat() == 0 || mainApp.getDataModel().getSetup().getZoneLon() == 0) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.ImportTabelle")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.UTMZone")); //$NON-NLS-1$
	        ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonBar.ButtonData.YES); //$NON-NLS-1$
	        ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonBar.ButtonData.NO); //$NON-NLS-1$
	        ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE); //$NON-NLS-1$
	        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);
			alert.create();
			Optional<ButtonType> result = alert.showAndWait();
			
		    if (result.get() == buttonTypeYes) {
		        handleView_Setup_Allgemein();
				return;
		    } else if (result.get() == buttonTypeCancel) {
				return;
		    }
		}
		
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("RibbonController.ImportTabelle")); //$NON-NLS-1$
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"), //$NON-NLS-1$ //$NON-NLS-2$
            	new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
        
        // The start folder comes from the importPath preference, shared with the survey import.
        filePath = prefs.get("importPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
		file = new File(filePath);
		dir = file.getParentFile();

	    if(dir != null && dir.exists()) {
	    	fileChooser.setInitialDirectory(dir);
	    } else {
	    	fileChooser.setInitialDirectory(new File(".")); //$NON-NLS-1$
	    }
        
        file = fileChooser.showOpenDialog(mainApp.getStage());
	    
	    if(file != null) {
			prefs.put("importPath", file.getPath()); //$NON-NLS-1$

			mainApp.getDataModel().setSaved(false);
        	// The false argument selects the plain table import, while the spreadsheet import
        	// passes true; the undo history is dropped after the import.
        	mainApp.getDataModel().importTabelle(file, false);
        	mainApp.getDataModel().clearUndo();

        	// The first cave is selected and the selected caves recalculated before the data tab
        	// is shown and the cave list focused.
        	cavelistController.setSelectFirstCave();
    		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			
			handleView_Daten();
			
			cavelistController.requestFocus();
	    }
	}

	
	@FXML
	private void handleButton_Import_Excel() {
		// Imports the fixed spreadsheet exchange file from the working directory. If the current
		// data did not come from that file, the user must confirm that the survey data are
		// overwritten; any answer but Yes stops.
		if(mainApp.getDataModel().isExcel() == false) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.ExcelLaden")); //$NON-NLS-1$
			alert.setContentText(Messages.getString("RibbonController.MessdatenÜberschreiben")); //$NON-NLS-1$
	        ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonBar.ButtonData.YES); //$NON-NLS-1$
	        ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonBar.ButtonData.NO); //$NON-NLS-1$
	        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
			alert.create();
			Optional<ButtonType> result = alert.showAndWait();
			
		    if (result.get() != buttonTypeYes) {
				return;
		    }
		}
		
		// Same fixed file name that the spreadsheet export handler writes.
		File file = new File("BrataTor.txt");  //$NON-NLS-1$
		
    	mainApp.getDataModel().importTabelle(file, true);
    	mainApp.getDataModel().clearUndo();
    	
    	cavelistController.setSelectFirstCave();
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
		cavelistController.requestFocus();
		
		cavedatatableController.selectedFirstLine();
		// viewDaten builds the data view directly, whichever tab is selected.
		viewDaten();
		
    	// The data are unsaved but now tied to the exchange file, so the next import does not ask
    	// again.
    	mainApp.getDataModel().setSaved(false);
    	mainApp.getDataModel().setExcel(true);
	}

	@FXML
	private void handleButton_Import_Survey() {
		// Imports a survey file in one of several formats picked by extension, then calls the data
		// table's paste handler and recalculates.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("DataModel.ImportSurvey"));
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter(Messages.getString("DataModel.Survey"), "*.cave", "*.csv", "*.srv", "*.text", "*.th", "*.tro", "*.txt"),
				new ExtensionFilter("Compass", "*.txt"),
				new ExtensionFilter("PocketTopo", "*.txt"),
				new ExtensionFilter("Qave", "*.cave"),
				new ExtensionFilter("SexyTopo", "*.txt"),
				new ExtensionFilter("Therion", "*.th"),
				new ExtensionFilter("TopoDroid", "*.csv"),
				new ExtensionFilter("Toporobot", "*.text"),
				new ExtensionFilter("VisualTopo/CaveSurvey", "*.tro"),
				new ExtensionFilter("Walls", "*.srv"),
				new ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));

		// Letzter Pfad
		filePath = prefs.get("importPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showOpenDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("importPath", file.getPath());
			mainApp.getDataModel().setSaved(false);
			mainApp.getDataModel().importSurvey(file, mainApp.getDataModel().getSetup());
			// Ribbon und Tabelle
			handleLine_Paste();
			// After the paste the selected caves are recalculated and the data tab is selected.
			mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			// Anzeige aktualisieren
			handleView_Daten();
		}
	}

	@FXML
	private void handleButton_Export_Höhlen() {
		// Exports the selected caves as a text table; nothing happens without a selection.
		if (cavelistController.getSelectedCaves().size() == 0) return;
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ExportHöhlen"));
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"),
				new ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		// Letzter Pfad
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		// The suggested name is the cave or file name, an underscore and the localised word for
		// caves, ending in ".txt"; with neither a single cave nor a file it starts with "Export_".
		fileChooser.setInitialFileName(getDateiHöhle() + "_" + Messages.getString("Höhlen") + ".txt");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportHöhlen(file, cavelistController.getSelectedCaves());
		}
	};

	@FXML
	private void handleButton_Export_Vermesser() {
		// Exports the surveyor list; an empty list ends the handler at once.
		if (mainApp.getDataModel().getSortedVermesser().isEmpty()) return;
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ExportVermesser"));
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"),
				new ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		// Letzter Pfad
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiVermesser() + "_" + Messages.getString("Vermesser") + ".txt");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportVermesser(file, mainApp.getDataModel().getSortedVermesser());
		}
	};

	@FXML
	private void handleButton_Export_Tabelle() {
		// Exports the filtered survey lines, not the cave list, as a text table.
		if (cavelistController.getSelectedCaves().size() == 0) return;
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ExportTabelle"));
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter(Messages.getString("RibbonController.Tabelle"), "*.txt"),
				new ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		// Letzter Pfad
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".txt");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportTabelle(file, mainApp.getDataModel().getFilteredCaveData());
		}
	};

	@FXML
	private void handleButton_Export_Excel() {
		if (cavelistController.getSelectedCaves().size() == 0) return;
		// Writes the survey lines to a fixed text file in the working directory and, if that
		// succeeds, opens a fixed workbook file with the system's default program; an error while
		// opening is only printed.
		File file = new File("BrataTor.txt");
		if (mainApp.getDataModel().exportTabelle(file, mainApp.getDataModel().getFilteredCaveData())) {
			File excelFile = new File("BrataTor.xls");
			try {
				// Öffnet die Excel-Datei mit dem im System voreingestellten Progamm
				Desktop.getDesktop().open(excelFile);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			// Flag setzen
			mainApp.getDataModel().setExcel(true);
		}
	};

	@FXML
	private void handleButton_Export_PocketTopo() {
		// Exports the selected caves to the .tro format together with the filtered lines, setup,
		// ribbon and colours.
		if (cavelistController.getSelectedCaves().size() == 0) return;
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export PocketTopo");
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter("PocketTopo/VisualTopo", "*.tro"),
				new ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		// Letzter Pfad
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".tro");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportPocketTopo(file, cavelistController.getSelectedCaves(), mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
		}
	};

	@FXML
	private void handleButton_Export_JavaCaveRender() {
		// Exports to the .jcr format using the filtered draw and grey data, then redraws.
		if (cavelistController.getSelectedCaves().size() == 0) return;
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export CaveRenderView");
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter("CaveRenderView", "*.jcr"),
				new ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		// Letzter Pfad
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".jcr");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportJavaCaveRender(file, cavelistController.getSelectedCaves(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
			// Zeichnen
			cavelistController.drawCaves();
		}
	};

	@FXML
	private void handleButton_Export_DXF() {
		// DXF export of the selected caves with the filtered lines and current settings.
		if (cavelistController.getSelectedCaves().size() == 0) return;
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export DXF");
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter("DXF-Format", "*.dxf"),
				new ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		// Letzter Pfad
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".dxf");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportDXF(file, cavelistController.getSelectedCaves(), mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
		}
	};

	@FXML
	private void handleButton_Export_QRCode() {
		// Writes QR code images: one selected cave gets a Save As dialog, several caves a folder
		// chooser with automatic names.
		if (cavelistController.getSelectedCaves().size() == 0) return;
		ObservableList<Höhle> selected = cavelistController.getSelectedCaves();
		if (selected.size() == 1) {
			//-- Eine Höhle: Speichern unter --
			Höhle höhle = selected.get(0);
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(Messages.getString("RibbonController.ExportQRCode"));
			fileChooser.getExtensionFilters().add(new ExtensionFilter("PNG-Bild", "*.png"));
			// Letzter Pfad
			filePath = prefs.get("exportPath", "");
			file = new File(filePath);
			dir = file.getParentFile();
			// The name is cave number, name and " QR", with characters not allowed in file names
			// replaced by underscores and outer spaces trimmed: number "12/3" and name "A:B" give
			// "12_3 A_B QR.png".
			String fileName = (höhle.getHöhle() + " " + höhle.getName() + " QR").replaceAll("[\\\\/:*?\"<>|]", "_").trim();
			fileChooser.setInitialFileName((fileName.isEmpty() ? "QR" : fileName) + ".png");
			if (dir != null && dir.exists()) {
				fileChooser.setInitialDirectory(dir);
			} else {
				fileChooser.setInitialDirectory(new File("."));
			}
			file = fileChooser.showSaveDialog(mainApp.getStage());
			if (file != null) {
				prefs.put("exportPath", file.getPath());
				mainApp.getDataModel().exportQRCode(höhle, file);
				// QR-Code sofort anzeigen
				if (prefs.getBoolean("exportOpen", true)) {
					// With the exportOpen preference on, which is the default, the image is opened
					// right away by the system.
					try {
						// Öffnet eine Datei mit dem im System voreingestellten Progamm
						Desktop.getDesktop().open(file);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		} else {
			//-- Mehrere Höhlen: Zielverzeichnis wählen, Dateinamen automatisch --
			DirectoryChooser dirChooser = new DirectoryChooser();
			dirChooser.setTitle(Messages.getString("RibbonController.ExportQRCode"));
			filePath = prefs.get("exportPath", "");
			// The stored export path is a file path; its parent is the folder to start in.
			File initialDir = new File(filePath).getParentFile();
			if (initialDir != null && initialDir.exists()) {
				dirChooser.setInitialDirectory(initialDir);
			}
			File targetDir = dirChooser.showDialog(mainApp.getStage());
			if (targetDir != null) {
				// A dummy file name is stored so the parent of the stored path is the chosen
				// folder next time, matching how the other exports read exportPath.
				prefs.put("exportPath", targetDir.getPath() + "/qrcode.png");
				for (Höhle höhle : selected) {
					String fn = (höhle.getHöhle() + " " + höhle.getName() + " QR").replaceAll("[\\\\/:*?\"<>|]", "_").trim();
					// Each selected cave gets its own file in the chosen folder.
					mainApp.getDataModel().exportQRCode(höhle, new File(targetDir, (fn.isEmpty() ? "QR" : fn) + ".png"));
				}
			}
		}
	};

	/**
	 * KML export, not available in demo mode.
	 */
	@FXML
	public void handleButton_Export_KML() {
		// Nur in der Vollversion
		if (mainApp.getDataModel().getSetup().isDemo()) {
			// Hinweis anzeigen
			AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
			alert.setTitle("Export Google Earth");
			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion"));
			alert.create();
			alert.showAndWait();
			return;
		}
		if (cavelistController.getSelectedCaves().size() == 0) return;
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export Google Earth");
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter("Google Earth", "*.kml"),
				new ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		// Letzter Pfad
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".kml");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			// The open-and-redraw follow-up runs only when the export call returns false.
			if (!mainApp.getDataModel().exportGoogleEarth(file, cavelistController.getSelectedCaves(), mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben())) {
				// Google Earth sofort anzeigen
				if (prefs.getBoolean("exportOpen", true)) {
					try {
						// Öffnet eine KML-Datei mit dem im System voreingestellten Progamm
						Desktop.getDesktop().open(file);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				// Zeichnen
				cavelistController.drawCaves();
			}
		}
	};

	/**
	 * GeoJSON export, blocked in demo mode; it redraws only when the export call returns false.
	 */
	@FXML
	public void handleButton_Export_GeoJSON() {
		// Nur in der Vollversion
		if (mainApp.getDataModel().getSetup().isDemo()) {
			// Hinweis anzeigen
			AlertDialog alert = new AlertDialog(AlertType.INFORMATION);
			alert.setTitle("Export GeoJSON");
			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion"));
			alert.create();
			alert.showAndWait();
			return;
		}
		if (cavelistController.getSelectedCaves().size() == 0) return;
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export GeoJSON");
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter("GeoJSON", "*.geojson"),
				new ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".geojson");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			if (!mainApp.getDataModel().exportGeoJSON(file, cavelistController.getSelectedCaves(), mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben())) {
				// Zeichnen
				cavelistController.drawCaves();
			}
		}
	};

	@FXML
	private void handleButton_Export_GPX() {
		// GPX export of the selected caves with the filtered lines and current settings.
		if (cavelistController.getSelectedCaves().size() == 0) return;
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export GPX");
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter("GPX-Format", "*.gpx"),
				new ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		// Letzter Pfad
		filePath = prefs.get("exportPath", "");
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName(getDateiHöhle() + ".gpx");
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			prefs.put("exportPath", file.getPath());
			mainApp.getDataModel().exportGPX(file, cavelistController.getSelectedCaves(), mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
		}
	};

	/**
	 * Exportiert die gewählten Höhlen als Datei im Format glTF 2.0
	 */
	@FXML
	private void handleButton_Export_GLTF() {
		// In demo mode only the notice is shown and the export branch is skipped.
		if (mainApp.getDataModel().getSetup().isDemo()) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle("Export glTF");
			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion")); //$NON-NLS-1$
			alert.create();
			alert.showAndWait();
		} else {
			if (cavelistController.getSelectedCaves().size() == 0)
				return;

			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Export glTF");
			// Set extension filter
			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter("glTF 2.0 (Binary)", "*.glb"), //$NON-NLS-1$ //$NON-NLS-2$
					new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$

			// Verzeichnis für Export aus Einstellungen ermitteln
			filePath = prefs.get("exportPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
			file = new File(filePath);
			dir = file.getParentFile();
			fileChooser.setInitialFileName(getDateiHöhle() + ".glb"); //$NON-NLS-1$

			// Falls nicht vorhanden Startverzeichnis zu Arbeitsverzeichnis, sonst zu
			// Export-Verzeichnis
			if (dir == null || !dir.exists()) {
				fileChooser.setInitialDirectory(new File("."));
			} else {
				fileChooser.setInitialDirectory(dir);
			}

			// Show save file dialog
			file = fileChooser.showSaveDialog(mainApp.getStage());

			if (file != null) {
				// Export-Pfad speichern
				prefs.put("exportPath", file.getPath()); //$NON-NLS-1$

				// Erforderliche Daten sammeln
				Ansicht ansicht = mainApp.getDataModel().getAnsichtVolumen();
				// The export always works from the volume view, held in a local variable that
				// hides the field ansicht.
				ObservableList<Höhle> selectedCaves = cavelistController.getSelectedCaves();
				ObservableList<Linie> caveData = FXCollections.observableArrayList();
				// Lines whose status is "x" in either case, e.g. "X", are left out of the exported
				// geometry.
				for (Linie linie : mainApp.getDataModel().getFilteredCaveData()) {
					if (!linie.getStatus().toLowerCase().equals("x")) //$NON-NLS-1$
						caveData.add(linie);
				}
				Setup setup = mainApp.getDataModel().getSetup();
				Ribbon ribbon = mainApp.getDataModel().getRibbon();
				Farben farben = mainApp.getDataModel().getFarben();

				// Ansicht und 3D-Legende berechnen
				ansicht.calcAnsicht(selectedCaves);
				ansicht.prepare3DLegende(selectedCaves, ribbon);

				// Volumen berechnen
				ansicht.getCaveFrame().clear();
				// With a frame or grid layout the frame is rebuilt around the view's extent, and
				// the shared colour set receives a grey frame colour that stays set after the
				// export.
				if (ribbon.getLayoutFrame() == LayoutFrame.RAHMEN || ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
					farben.setRahmenfarbe(Color.GRAY);
					ansicht.prepare3DFrame(ansicht.getPunktMin(), ansicht.getPunktMax());
				}
				// The layout for the volume display type is computed before the envelopes and
				// frame volumes.
				ansicht.calcLayout(selectedCaves, caveData, DisplayTypes.VOLUMEN, ribbon, farben);

				ansicht.clearVolumes();
				// Old volumes are cleared, then envelopes and frame volumes are computed with the
				// fixed arguments shown.
				ansicht.calcEnvelopes(selectedCaves, caveData, 1000, 800, setup, ribbon, 256, 0L);
				ansicht.calcFrameVolumes(ansicht.getCaveFrame(), 1000, 800, setup, ribbon, 256);

				// Select texture data for glTF export based on layout line colors
				byte[] textureData = getGltfTextureData(ribbon.getLayoutLineColors(), farben);
				// The texture bytes are null when the colouring mode uses no texture.
				mainApp.getDataModel().exportGLTF(file, selectedCaves, caveData, ansicht, ribbon, farben, textureData);

				if (prefs.getBoolean("exportOpen", true)) { //$NON-NLS-1$
					try {
						Desktop desktop = Desktop.getDesktop();
						desktop.open(file);
					} catch (Exception e) {
						// Opening failures are only printed to standard output.
						System.out.println(e.toString());
					}
				}
			}
		}
	}

	/**
	 * Get texture data for glTF export based on the selected layout line colors mode. 
	 * For TIEFE mode, load or generate the depth color scale.
	 * For the texture modes, load the texture file or the bundled texture resource.
	 * 
	 * @param mode The selected LayoutLineColors
	 * @param farben The colors setup
	 * 
	 * @return The PNG texture bytes, or null if the mode uses no texture
	 */
	private byte[] getGltfTextureData(LayoutLineColors mode, Farben farben) {
		if (mode == LayoutLineColors.TIEFE) {
			// 1. Try to load texture_z.png from the file system next to the cave file or current directory
			byte[] textureBytes = readTextureFile("texture_z.png");
			if (textureBytes != null) {
				return textureBytes;
			}
			// 2. Fallback: Generate color scale image using the Farben engine
			return farben.createScaleColorPng();
		} else if (mode == LayoutLineColors.TEXTURE_1) {
			// Each texture mode prefers a same-named file next to the cave file or in the working
			// directory over the bundled resource, so a user file replaces the texture.
			byte[] textureBytes = readTextureFile("texture_1.png");
			if (textureBytes != null) {
				return textureBytes;
			}
			return readTextureResource("/de/bratator/images/texture_1.png");
		} else if (mode == LayoutLineColors.TEXTURE_2) {
			byte[] textureBytes = readTextureFile("texture_2.png");
			if (textureBytes != null) {
				return textureBytes;
			}
			return readTextureResource("/de/bratator/images/texture_2.png");
		} else if (mode == LayoutLineColors.TEXTURE_3) {
			byte[] textureBytes = readTextureFile("texture_3.png");
			if (textureBytes != null) {
				return textureBytes;
			}
			return readTextureResource("/de/bratator/images/texture_3.png");
		}
		// Every other colouring mode exports without a texture.
		return null;
	}

	/**
	 * Returns the bytes of a texture file, looked up first in the folder of the current cave file
	 * and then in the working directory; null when neither exists or reading fails.
	 */
	private byte[] readTextureFile(String filename) {
		File textureFile = null;
		if (mainApp.getFile() != null) {
			// A current file without a parent gives File(null, name), which behaves like
			// File(name).
			textureFile = new File(mainApp.getFile().getParent(), filename);
		}
		if (textureFile == null || !textureFile.exists()) {
			textureFile = new File(filename);
		}
		if (textureFile.exists()) {
			try {
				return Files.readAllBytes(textureFile.toPath());
			} catch (Exception e) {
				// Ignore and fallback
			}
		}
		return null;
	}

	/**
	 * Reads a classpath resource completely; try-with-resources closes the stream, and a missing
	 * resource or a read error yields null.
	 */
	private byte[] readTextureResource(String resourcePath) {
		try (InputStream input = getClass().getResourceAsStream(resourcePath)) {
			if (input != null) {
				return input.readAllBytes();
			}
		} catch (Exception e) {
			// Ignore
		}
		return null;
	}

	/**
	 * Erzeugt eine neue Höhle in der Höhlenliste
	 */
	@FXML
	private void handleCave_New() {
		cavelistController.handleCave_New();
	}

	/**
	 * Löscht eine Höhle aus der Höhlenliste
	 */
	@FXML
	private void handleCave_Delete() {
		cavelistController.handleCave_Delete();
	}

	/**
	 * Kopiert Koordinaten in die Zwischenablage
	 */
	@FXML
	private void handleKoor_Copy() {
		cavelistController.handleKoor_Copy();
	}

	/**
	 * Fügt kopierte Koordinaten ein, je nach fokussiertem Bereich in die
	 * Datentabelle oder in die Höhlenliste
	 */
	@FXML
	private void handleKoor_Paste() {
		// Coordinates go to the data table when it has focus, otherwise to the cave list when the
		// sheet, list or cave data pane has focus; with focus anywhere else nothing is pasted.
		if (cavedatatableController.isFocused()) {
		cavedatatableController.handleKoor_Paste();
		}
		else if (cavesheetController.isFocused() || cavelistController.isFocused() || cavedataController.isFocused())
			cavelistController.handleKoor_Paste();
		
	}

	/**
	 * Aktualisiert das Kataster
	 */
	@FXML
	public void handleSheet_Update() {
		cavesheetController.handleSheet_Update();
	}

	/**
	 * Erzeugt ein neues Kataster
	 */
	@FXML
	private void handleSheet_New() {
		cavesheetController.handleSheet_New();
	}

	/**
	 * Löscht ein Kataster
	 */
	@FXML
	private void handleSheet_Delete() {
		cavesheetController.handleSheet_Delete();
	}

	/**
	 * Erzeugt eine oder mehrere neue Zeilen in der Datentabelle
	 */
	@FXML
	private void handleLine_New() {
		cavedatatableController.handleLine_New();
	}

	/**
	 * Lösch die markierten Zeilen in der Datentabelle
	 */
	@FXML
	private void handleLine_Delete() {
		cavedatatableController.handleLine_Delete();
	}

	/**
	 * Schneidet die markierten Zeilen in der Datentabelle aus
	 */
	@FXML
	private void handleLine_Cut() {
		cavedatatableController.handleLine_Cut();
	}

	/**
	 * Kopiert die markierten Zeilen in der Datentabelle
	 */
	@FXML
	private void handleLine_Copy() {
		cavedatatableController.handleLine_Copy();
	}

	/**
	 * Fügt Messlinien in die Datentabelle ein
	 */
	@FXML
	private void handleLine_Paste() {
		cavedatatableController.handleLine_Paste();
	}

	/**
	 * Zeigt das Hauptfenster an mit allen Einstellungen
	 */
	@FXML
	private void handleView_Setup() {
		// All view toggles are cleared because the settings pane replaces every plan view.
		setToggleView(null);
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		setupController.setVisible(true);
		statistikController.setVisible(false);

		// The pane is filled from the model once it is visible.
		setupController.loadSetup();
	}

	/**
	 * Lädt Einstellungen aus einer BrataTor-Datei im xml-Format
	 * 
	 * Zuerst wird die Datei gewählt, dann wird festgelegt welche Bereiche der
	 * Einstellungen übernommen werden
	 */
	@FXML
	public void handleView_Setup_Laden() {
		// XML-Datei für Import wählen
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.Einstellungen")); //$NON-NLS-1$
		// Filter setzen
		fileChooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter("BrataTor", "*.xml")); //$NON-NLS-1$ //$NON-NLS-2$

		// Verzeichnis für Import aus Einstellungen ermitteln
		filePath = prefs.get("filePath", ""); //$NON-NLS-1$ //$NON-NLS-2$
		file = new File(filePath);
		dir = file.getParentFile();
		// Falls nicht vorhanden Startverzeichnis zu Arbeitsverzeichnis, sonst zu
		// Import-Verzeichnis
		if (dir == null || !dir.exists()) {
			fileChooser.setInitialDirectory(new File("."));
		} else {
			fileChooser.setInitialDirectory(dir);
		}

		// Fenster öffnen mit Filedialog
		file = fileChooser.showOpenDialog(mainApp.getStage());

		// Falls gültige Datei gewählte wurde
		if (file != null) {
			// Abfragefenster öffnen
			AlertDialog alert = new AlertDialog(Alert.AlertType.NONE);
			// Six check boxes choose the groups of settings to take over; their states are
			// remembered in preferences.
			alert.setTitle(Messages.getString("RibbonController.EinstellungenLaden")); //$NON-NLS-1$
			ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE); //$NON-NLS-1$
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), //$NON-NLS-1$
					ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);
			CheckBox cb1 = new CheckBox(Messages.getString("RibbonController.SetupAllgemein")); //$NON-NLS-1$
			cb1.setSelected(prefs.getBoolean("SetupAllgemein", true)); //$NON-NLS-1$
			CheckBox cb2 = new CheckBox(Messages.getString("RibbonController.SetupGeräte")); //$NON-NLS-1$
			cb2.setSelected(prefs.getBoolean("SetupGeräte", true)); //$NON-NLS-1$
			CheckBox cb3 = new CheckBox(Messages.getString("RibbonController.SetupEbenen")); //$NON-NLS-1$
			cb3.setSelected(prefs.getBoolean("SetupEbenen", true)); //$NON-NLS-1$
			CheckBox cb4 = new CheckBox(Messages.getString("RibbonController.SetupVermesser")); //$NON-NLS-1$
			cb4.setSelected(prefs.getBoolean("SetupVermesser", true)); //$NON-NLS-1$
			CheckBox cb5 = new CheckBox(Messages.getString("RibbonController.SetupFarben")); //$NON-NLS-1$
			cb5.setSelected(prefs.getBoolean("SetupFarben", true)); //$NON-NLS-1$
			CheckBox cb6 = new CheckBox(Messages.getString("RibbonController.SetupSymbole")); //$NON-NLS-1$
			cb6.setSelected(prefs.getBoolean("SetupSymbole", true)); //$NON-NLS-1$
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.add(cb1, 0, 0);
			grid.add(cb2, 0, 1);
			grid.add(cb3, 0, 2);
			grid.add(cb4, 0, 3);
			grid.add(cb5, 0, 4);
			grid.add(cb6, 0, 5);
			alert.getDialogPane().setContent(grid);
			alert.create();
			Optional<ButtonType> result = alert.showAndWait();
			// The choices are stored before the cancel check, so they persist even when the user
			// cancels.
			prefs.putBoolean("SetupAllgemein", cb1.isSelected()); //$NON-NLS-1$
			prefs.putBoolean("SetupGeräte", cb2.isSelected()); //$NON-NLS-1$
			prefs.putBoolean("SetupEbenen", cb3.isSelected()); //$NON-NLS-1$
			prefs.putBoolean("SetupVermesser", cb4.isSelected()); //$NON-NLS-1$
			prefs.putBoolean("SetupFarben", cb5.isSelected()); //$NON-NLS-1$
			prefs.putBoolean("SetupSymbole", cb6.isSelected()); //$NON-NLS-1$
			if (result.get() == buttonTypeCancel) {
				return;
			}

			// Einstellungen aus der Datei laden
			mainApp.getDataModel().loadSettings(file);
			// loadSettings receives only the file; the settings pane is refilled and the document
			// marked unsaved.
			setupController.loadSetup();

			// Daten wurden geändert
			mainApp.getDataModel().setSaved(false);
		}
	}

	/**
	 * Zeigt das Hauptfenster an mit allen allgemeinen Einstellungen
	 */
	@FXML
	public void handleView_Setup_Allgemein() {
		// Opens the settings pane and expands one section; the handlers below do the same for the
		// other sections.
		handleView_Setup();
		setupController.setExpanded(SetupPanes.ALLGEMEIN);
	}

	/**
	 * Zeigt das Hauptfenster an mit Einstellungen der Farben
	 */
	@FXML
	private void handleView_Setup_Farben() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.FARBEN);
	}

	/**
	 * Zeigt das Hauptfenster an mit Einstellungen der Symbole
	 */
	@FXML
	private void handleView_Setup_Symbole() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.SYMBOLE);
	}

	/**
	 * Zeigt das Hauptfenster an mit Einstellungen der Geräte
	 */
	@FXML
	private void handleView_Setup_Geräte() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.GERÄTE);
	}

	/**
	 * Zeigt das Hauptfenster an mit Einstellungen der Schriftarten
	 */
	@FXML
	private void handleView_Setup_Schriftarten() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.SCHRIFTARTEN);
	}

	/**
	 * Zeigt das Hauptfenster an mit den Einstellungen für die Ebenen
	 */
	@FXML
	private void handleView_Setup_Ebenen() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.EBENEN);
	}

	/**
	 * Zeigt das Hauptfenster an mit den Einstellungen für die Vermesser/Bearbeiter
	 */
	@FXML
	private void handleView_Setup_Vermesser() {
		handleView_Setup();
		setupController.setExpanded(SetupPanes.VERMESSER);
	}

	/**
	 * Toggle für die Spaltendarstellung in der Datentabelle
	 * 
	 * @param button: zu aktivierenden Toggle-Button
	 */
	private void setToggleCol(ToggleButton button) {
		// Acts like a radio group: clears the five column buttons, then selects the given one;
		// null leaves all clear.
		toggleColAlle.selectedProperty().set(false);
		toggleColMessdaten.selectedProperty().set(false);
		toggleColKoordinaten.selectedProperty().set(false);
		toggleColDarstellung.selectedProperty().set(false);
		toggleColZusatzdaten.selectedProperty().set(false);
		if (button != null)
			button.selectedProperty().set(true);
	}

	/**
	 * Toggle für die Spaltendarstellung in der Datentabelle
	 * 
	 * @param colFilter: zu aktivierenden Spalte
	 */
	private void setToggleCol(DataTableFilters colFilter) {
		// Maps a stored column filter to its button; row filters or unknown values select Alle.
		switch (colFilter) {
		case COL_ALLE:
			setToggleCol(toggleColAlle);
			break;
		case COL_MESSDATEN:
			setToggleCol(toggleColMessdaten);
			break;
		case COL_DARSTELLUNG:
			setToggleCol(toggleColDarstellung);
			break;
		case COL_ZUSATZDATEN:
			setToggleCol(toggleColZusatzdaten);
			break;
		case COL_KOORDINATEN:
			setToggleCol(toggleColKoordinaten);
			break;
		default:
			setToggleCol(toggleColAlle);
			break;
		}
	}

	/**
	 * Suche nächste Spalte mit dem entsprechenden Inhalt
	 */
	@FXML
	private void handleButton_Find() {
		// Passes the gang and point search texts to the data table, which finds the next match.
		cavedatatableController.findNextColumn(fieldFindGang.getText(), fieldFindPunkt.getText());
	}

	/**
	 * Ersetzt Gang und Punkt der gesuchten Station
	 */
	@FXML
	private void handleButton_Replace() {
		// Replacement uses the find fields as the station to look for and the replace fields as
		// the new gang and point.
		cavedatatableController.replaceStation(fieldFindGang.getText(), fieldFindPunkt.getText(),
				fieldReplaceGang.getText(), fieldReplacePunkt.getText());
	}

	/**
	 * Füllt die gemarkierten Zellen der gewählten Spalte
	 */
	@FXML
	private void handleButton_Fill() {
		// Fills the marked cells of the column chosen in the combo box with the field text; for
		// the date column the text was already normalised when the field lost focus.
		cavedatatableController.fillColumns(comboboxFill.getValue(), fieldFill.getText());
	}

	/**
	 * Toggle für die Spaltendarstellung in der Datentabelle
	 */
	@FXML
	private void handleButton_DataTable_Col_Alle() {
		// Column filter handlers: mark unsaved, select the button, store the filter in the Ribbon
		// so it is saved with the file, and rebuild the table columns.
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColAlle);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_ALLE);
		cavedatatableController.setColumns();
	}

	/**
	 * Toggle für die Spaltendarstellung in der Datentabelle
	 */
	@FXML
	private void handleButton_DataTable_Col_Messdaten() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColMessdaten);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_MESSDATEN);
		cavedatatableController.setColumns();
	}

	/**
	 * Toggle für die Spaltendarstellung in der Datentabelle
	 */
	@FXML
	private void handleButton_DataTable_Col_Koordinaten() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColKoordinaten);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_KOORDINATEN);
		cavedatatableController.setColumns();
	}

	/**
	 * Toggle für die Spaltendarstellung in der Datentabelle
	 */
	@FXML
	private void handleButton_DataTable_Col_Darstellung() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColDarstellung);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_DARSTELLUNG);
		cavedatatableController.setColumns();
	}

	/**
	 * Toggle für die Spaltendarstellung in der Datentabelle
	 */
	@FXML
	private void handleButton_DataTable_Col_Zusatzdaten() {
		mainApp.getDataModel().setSaved(false);
		setToggleCol(toggleColZusatzdaten);
		mainApp.getDataModel().getRibbon().setColFilter(DataTableFilters.COL_ZUSATZDATEN);
		cavedatatableController.setColumns();
	}

	/**
	 * Toggle für die Zeilendarstellung in der Datentabelle
	 * 
	 * @param button: zu aktivierenden Toggle-Button
	 */
	private void setToggleRow(ToggleButton button) {
		// Radio-like selection among the five row filter buttons; null clears all.
		toggleRowAlle.selectedProperty().set(false);
		toggleRowMesslinien.selectedProperty().set(false);
		toggleRowReferenzen.selectedProperty().set(false);
		toggleRowHilfslinien.selectedProperty().set(false);
		toggleRowError.selectedProperty().set(false);
		if (button != null)
			button.selectedProperty().set(true);
	}

	/**
	 * Toggle für die Zeilendarstellung in der Datentabelle
	 * 
	 * @param rowFilter: zu aktivierenden Zeile
	 */
	private void setToggleRow(DataTableFilters rowFilter) {
		// Column filters or unknown values select Alle.
		switch (rowFilter) {
		case ROW_ALLE:
			setToggleRow(toggleRowAlle);
			break;
		case ROW_MESSLINIEN:
			setToggleRow(toggleRowMesslinien);
			break;
		case ROW_REFERENZEN:
			setToggleRow(toggleRowReferenzen);
			break;
		case ROW_HILFSLINIEN:
			setToggleRow(toggleRowHilfslinien);
			break;
		case ROW_FEHLER:
			setToggleRow(toggleRowError);
			break;
		default:
			setToggleRow(toggleRowAlle);
			break;
		}
	}

	/**
	 * Toggle für die Zeilendarstellung in der Datentabelle
	 */
	@FXML
	public void handleButton_DataTable_Row_Alle() {
		// Row filter handlers store the filter in the Ribbon and reload the table lines of the
		// selected caves through it.
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowAlle);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_ALLE);
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
	}

	/**
	 * Toggle für die Zeilendarstellung in der Datentabelle
	 */
	@FXML
	private void handleButton_DataTable_Row_Messlinien() {
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowMesslinien);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_MESSLINIEN);
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
	}

	/**
	 * Toggle für die Zeilendarstellung in der Datentabelle
	 */
	@FXML
	private void handleButton_DataTable_Row_Referenzen() {
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowReferenzen);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_REFERENZEN);
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
	}

	/**
	 * Toggle für die Zeilendarstellung in der Datentabelle
	 */
	@FXML
	private void handleButton_DataTable_Row_Hilfslinien() {
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowHilfslinien);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_HILFSLINIEN);
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
	}

	/**
	 * Toggle für die Zeilendarstellung in der Datentabelle
	 */
	@FXML
	private void handleButton_DataTable_Row_Error() {
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowError);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_FEHLER);
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
	}

	/**
	 * Toggle für die Nord-Ausrichtung
	 * 
	 * @param button: zu aktivierenden Toggle-Button
	 */
	private void setToggleNord(ToggleButton button) {
		// Radio-like pair for grid north versus geographic north.
		toggleNordGeographisch.selectedProperty().set(false);
		toggleNordGitter.selectedProperty().set(false);
		if (button != null)
			button.selectedProperty().set(true);
	}

	private void setToggleNord(NordAusrichtung nordAusrichtung) {
		// Unknown values fall back to geographic north.
		switch (nordAusrichtung) {
		case GITTER:
			setToggleNord(toggleNordGitter);
			break;
		case GEOGRAPHISCH:
			setToggleNord(toggleNordGeographisch);
			break;
		default:
			setToggleNord(toggleNordGeographisch);
			break;
		}
	}

	@FXML
	private void handleNordGeographisch() {
		// A new north reference changes coordinates, so all selected caves are recalculated,
		// centred and redrawn and the overview refitted.
		mainApp.getDataModel().setSaved(false);
		setToggleNord(toggleNordGeographisch);
		mainApp.getDataModel().getRibbon().setNordAusrichtung(NordAusrichtung.GEOGRAPHISCH);
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().centerCaves();
		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	@FXML
	private void handleNordGitter() {
		// Same steps as for geographic north, with grid north stored.
		mainApp.getDataModel().setSaved(false);
		setToggleNord(toggleNordGitter);
		mainApp.getDataModel().getRibbon().setNordAusrichtung(NordAusrichtung.GITTER);
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().centerCaves();
		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	/**
	 * Radio-like pair for the height reference.
	 */
	private void setToggleHöhe(ToggleButton button) {
		toggleHöheEingang.selectedProperty().set(false);
		toggleHöheSeehöhe.selectedProperty().set(false);

		if (button != null)
			button.selectedProperty().set(true);
	}

	private void setToggleHöhe(HöhenBezug höhenBezug) {
		// Unknown values fall back to the entrance reference.
		switch (höhenBezug) {
		case SEEHÖHE:
			setToggleHöhe(toggleHöheSeehöhe);
			break;
		case EINGANG:
			setToggleHöhe(toggleHöheEingang);
			break;
		default:
			setToggleHöhe(toggleHöheEingang);
			break;
		}
	}

	@FXML
	private void handleHöheEingang() {
		// A new height reference recalculates, centres and redraws the selected caves and refits
		// the overview.
		mainApp.getDataModel().setSaved(false);
		setToggleHöhe(toggleHöheEingang);
		mainApp.getDataModel().getRibbon().setHöhenBezug(HöhenBezug.EINGANG);
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().centerCaves();
		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	@FXML
	private void handleHöheSeehöhe() {
		mainApp.getDataModel().setSaved(false);
		setToggleHöhe(toggleHöheSeehöhe);
		mainApp.getDataModel().getRibbon().setHöhenBezug(HöhenBezug.SEEHÖHE);
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().centerCaves();
		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	/**
	 * Clears the three adjustment buttons and selects the given one; null, used for no adjustment,
	 * leaves all clear, and the statistics toggle is not touched.
	 */
	public void setToggleAusgleich(ToggleButton button) {
		toggleAusgleichRing.selectedProperty().set(false);
		toggleAusgleichAuto.selectedProperty().set(false);
		toggleAusgleichGewicht.selectedProperty().set(false);

		if (button != null)
			button.selectedProperty().set(true);
	}

	public void setToggleAusgleich(RingAusgleich ringAusgleich) {
		// KEIN and any other value clear all three buttons.
		switch (ringAusgleich) {
		case AUTO:
			setToggleAusgleich(toggleAusgleichAuto);
			break;
		case RING:
			setToggleAusgleich(toggleAusgleichRing);
			break;
		case GEWICHT:
			setToggleAusgleich(toggleAusgleichGewicht);
			break;
		default:
			setToggleAusgleich((ToggleButton) null);
			break;
		}
	}

	/**
	 * Switches adjustment off: buttons and statistics toggle cleared, statistics pane hidden, and
	 * KEIN stored on every selected cave; caves not selected keep their mode.
	 */
	private void ausgleichKein() {
		setToggleAusgleich((ToggleButton) null);
		setToggleAusgleichStatistik(false);
		statistikController.setVisible(false);

		for (Höhle höhle : cavelistController.getSelectedCaves()) {
			höhle.setRingAusgleich(RingAusgleich.KEIN);
		}
	}

	/**
	 * Sets ring mode on the selected caves but leaves the statistics pane alone, since
	 * handleAusgleichStatistik also uses this.
	 */
	private void ausgleichRing() {
		setToggleAusgleich(toggleAusgleichRing);
		for (Höhle höhle : cavelistController.getSelectedCaves()) {
			höhle.setRingAusgleich(RingAusgleich.RING);
		}
	}

	@FXML
	private void handleAusgleichRing() {
		mainApp.getDataModel().setSaved(false);
		// The toggle has already changed when the handler runs: selected means ring mode,
		// deselected means no adjustment.
		if (toggleAusgleichRing.selectedProperty().get()) {
			ausgleichRing();
		} else {
			ausgleichKein();
		}
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleAusgleichAuto() {
		mainApp.getDataModel().setSaved(false);
		// Auto mode clears the statistics toggle and hides its pane before storing AUTO on the
		// selected caves.
		if (toggleAusgleichAuto.selectedProperty().get()) {
			setToggleAusgleich(toggleAusgleichAuto);
			setToggleAusgleichStatistik(false);
			statistikController.setVisible(false);

			for (Höhle höhle : cavelistController.getSelectedCaves()) {
				höhle.setRingAusgleich(RingAusgleich.AUTO);
			}
		} else {
			ausgleichKein();
		}
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleAusgleichGewicht() {
		mainApp.getDataModel().setSaved(false);
		// Weighted mode, handled like auto mode.
		if (toggleAusgleichGewicht.selectedProperty().get()) {
			setToggleAusgleich(toggleAusgleichGewicht);
			setToggleAusgleichStatistik(false);
			statistikController.setVisible(false);

			for (Höhle höhle : cavelistController.getSelectedCaves()) {
				höhle.setRingAusgleich(RingAusgleich.GEWICHT);
			}
		} else {
			ausgleichKein();
		}
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleAusgleichStatistik() {
		// Showing the statistics forces ring mode on the selected caves and recalculates; hiding
		// them leaves the adjustment mode as it is.
		if (toggleAusgleichStatistik.selectedProperty().get()) {
			statistikController.setVisible(true);
			mainApp.getDataModel().setSaved(false);
			ausgleichRing();
			mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			cavelistController.drawCaves();
		} else {
			statistikController.setVisible(false);
		}
	}

	public void setToggleAusgleichStatistik(boolean ausgleichStatistik) {
		toggleAusgleichStatistik.selectedProperty().set(ausgleichStatistik);
	}

	private void setToggleAuswahlExpand(boolean auswahlExpand) {
		// Listener beim programmatischen Setzen unterdrücken
		suppressExpandListener = true;
		// The selection listener fires inside this set call while the flag is still true, and so
		// ignores the change.
		toggleRibbonExpand.selectedProperty().set(auswahlExpand);
		suppressExpandListener = false;
	}

	/**
	 * Stores the expand state read from the toggle and turns the filter off, since expand and
	 * filter exclude each other, then recalculates and redraws the selected caves.
	 */
	private void doExpand() {
		mainApp.getDataModel().setSaved(false);
		toggleRibbonExpand.requestFocus();
		mainApp.getDataModel().getRibbon().setExpand(toggleRibbonExpand.selectedProperty().get());
		setToggleAuswahlExpand(mainApp.getDataModel().getRibbon().isExpand());
		mainApp.getDataModel().getRibbon().setFilter(false);
		setToggleAuswahlFilter(mainApp.getDataModel().getRibbon().isFilter());
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	/**
	 * Called by the expand toggle's selection listener and by toggleGrafikExpand.
	 */
	@FXML
	private void handleAuswahlExpand() {
		resetAuswahlButtons();
		doExpand();
	}

	private void setToggleAuswahlFilter(boolean auswahlFilter) {
		toggleRibbonFilter.selectedProperty().set(auswahlFilter);
	}

	/**
	 * Mirror of the expand handler: switching the filter clears expand, and the overview is
	 * refitted as well.
	 */
	@FXML
	private void handleAuswahlFilter() {
		resetAuswahlButtons();
		mainApp.getDataModel().setSaved(false);
		toggleRibbonFilter.requestFocus();
		mainApp.getDataModel().getRibbon().setFilter(toggleRibbonFilter.selectedProperty().get());
		setToggleAuswahlFilter(mainApp.getDataModel().getRibbon().isFilter());
		mainApp.getDataModel().getRibbon().setExpand(false);
		setToggleAuswahlExpand(mainApp.getDataModel().getRibbon().isExpand());
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	@FXML
	public void handleBerechnen() {
		// The calculation commands are carried out by the data table controller.
		cavedatatableController.handleBerechnen();
	}

	@FXML
	public void handleBerechnen_Zusammenfassen() {
		cavedatatableController.handleBerechnen_Zusammenfassen();
	}

	@FXML
	public void handleBerechnen_Querschnitt() {
		cavedatatableController.handleBerechnen_Querschnitt();
	}

	@FXML
	public void handleBerechnen_Hilfslinien() {
		cavedatatableController.handleBerechnen_Hilfslinien();
	}

	/**
	 * Only selects the tab; the tab listener then clears the drawing layout and calls viewGrafik.
	 */
	@FXML
	public void handleView_Grafik() {
		tabPane.getSelectionModel().select(tabGrafik);
	}

	/**
	 * Shows the cave data pane only when at least one cave is selected, hides the drawing panes
	 * and reopens the last display type, or the plan view when no view exists yet.
	 */
	@FXML
	public void viewGrafik() {
		// Falls keine Höhle ausgewählt, nix anzeigen;
		if (cavelistController.getSelectedCaves().size() >= 1) {
			cavedataController.setVisible(true);
		} else {
			cavedataController.setVisible(false);
		}
		drawingController.setVisible(false);
		elementController.setVisible(false);

		if (mainApp.getDataModel().getAnsicht() != null) {
			loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		} else {
			loadView(DisplayTypes.GRUNDRISS);
		}
	}

	/**
	 * Clears all nine view toggles and selects the given one; for the three 2D views the matching
	 * button of the drawing tab is selected too, while 3D and map views leave those buttons
	 * cleared.
	 */
	private void setToggleView(ToggleButton button) {
		toggleViewGrundriss.selectedProperty().set(false);
		toggleViewSchnitt.selectedProperty().set(false);
		toggleViewProfil.selectedProperty().set(false);
		toggleViewAnimation.selectedProperty().set(false);
		toggleViewVolumen.selectedProperty().set(false);
		toggleViewOpenTopo.selectedProperty().set(false);
		toggleViewGrundriss_Draw.selectedProperty().set(false);
		toggleViewSchnitt_Draw.selectedProperty().set(false);
		toggleViewProfil_Draw.selectedProperty().set(false);

		if (button != null)
			button.selectedProperty().set(true);

		// Beim Zeichnen ggf. den gewählten View mitnehmen
		if (button == toggleViewGrundriss) {
			toggleViewGrundriss_Draw.selectedProperty().set(true);
		} else if (button == toggleViewSchnitt) {
			toggleViewSchnitt_Draw.selectedProperty().set(true);
		} else if (button == toggleViewProfil) {
			toggleViewProfil_Draw.selectedProperty().set(true);
		}
	}

	/**
	 * Stores the display type, recalculates the selected caves and opens that view; a null type is
	 * stored and nothing is opened.
	 */
	public void loadView(DisplayTypes displayType) {
		mainApp.getDataModel().getRibbon().setDisplayType(displayType);
		mainApp.getDataModel().calcCaves(cavelistController.getSelectedCaves());
		if (displayType == null) {
			return;
		}
		switch (displayType) {
		// DATEN only selects the data tab; when that tab is already selected no change event fires
		// and the data view is not rebuilt here.
		case DATEN:
			handleView_Daten();
			break;
		case GRUNDRISS:
			handleView_Plan_Grundriss();
			break;
		case LÄNGSSCHNITT:
			handleView_Plan_Längschnitt();
			break;
		case PROFIL:
			handleView_Plan_Profil();
			break;
		case ANIMATION:
			viewPlanAnimation();
			break;
		case VOLUMEN:
			viewPlanVolumen();
			break;
		case OPENTOPO:
			viewPlanOpenTopo();
			break;
		case OPENTOPO_WORLDIMAGERY:
			// This type is stored as the plain map view with the imagery map. Setting the combo
			// box fires its value listener when the map changes, which opens the map view too,
			// before the explicit call below.
			mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.OPENTOPO);
			mainApp.getDataModel().getRibbon().setKarte(Karte.WORLDIMAGERY);
			comboboxViewKarte.setValue(mainApp.getDataModel().getRibbon().getKarte());
			viewPlanOpenTopo();
			break;
		default:
			// Any other type opens the data tab.
			handleView_Daten();
			break;
		}
	}

	@FXML
	public void handleView_Datei() {
		tabPane.getSelectionModel().select(tabDatei);
	}

	@FXML
	public void handleView_Höhlen() {
		tabPane.getSelectionModel().select(tabHöhlen);
	}

	@FXML
	public void handleView_Daten() {
		tabPane.getSelectionModel().select(tabDaten);
	}

	/**
	 * Builds the data view: shows the cave data pane when caves are selected, filters table lines
	 * and draw data for the selected caves, computes and shows the data view's statistics, and
	 * makes the data table the only visible main pane.
	 */
	@FXML
	public void viewDaten() {
		// Falls keine Höhle ausgewählt, nix anzeigen;
		if (cavelistController.getSelectedCaves().size() >= 1) {
			cavedataController.setVisible(true);
		} else {
			cavedataController.setVisible(false);
		}
		drawingController.setVisible(false);
		elementController.setVisible(false);

		// Marks unsaved because the stored display type changes.
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.DATEN);
		mainApp.getDataModel().calcCaves(cavelistController.getSelectedCaves());
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
		mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());
		mainApp.getDataModel().setFilteredGrayData(cavelistController.getSelectedCaves());
		// loadAnsicht fills the statistics fields from this freshly computed data view.
		mainApp.getDataModel().getAnsichtDaten().calcAnsicht(cavelistController.getSelectedCaves());
		loadAnsicht(mainApp.getDataModel().getAnsichtDaten());

		// Data-Fenster anzeigen
		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		cavedatatableController.setVisible(true);
		cavelistController.drawData();
	}

	/**
	 * Opens the plan view: the plan view object becomes the active Ansicht, the 2D pane the only
	 * visible main pane, drawings of the selected caves are loaded and coordinates recomputed for
	 * all caves before the redraw.
	 */
	@FXML
	public void handleView_Plan_Grundriss() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.GRUNDRISS);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtGrundriss());
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
		setToggleView(toggleViewGrundriss);

		// Plan2D-Fenster zeigen
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(true);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		drawingController.loadDrawing(cavelistController.getSelectedCaves());
		// Only the plan view reloads the drawing list selections; longitudinal section and profile
		// skip this.
		drawingController.loadSelections();
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	/**
	 * Same as the plan view for the longitudinal section, without reloading the drawing
	 * selections.
	 */
	@FXML
	public void handleView_Plan_Längschnitt() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.LÄNGSSCHNITT);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtLängsschnitt());
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
		setToggleView(toggleViewSchnitt);

		// Plan2D-Fenster zeigen
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(true);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		drawingController.loadDrawing(cavelistController.getSelectedCaves());
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	/**
	 * Same as the longitudinal section for the profile view.
	 */
	@FXML
	public void handleView_Plan_Profil() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.PROFIL);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtProfil());
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
		setToggleView(toggleViewProfil);

		// Plan2D-Fenster zeigen
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(true);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		drawingController.loadDrawing(cavelistController.getSelectedCaves());
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	@FXML
	public void handleView_Plan_Animation() {
		// The button sets the sync flag before opening; loadView reaches viewPlanAnimation
		// directly and leaves the flag as it is.
		mainApp.getDataModel().getAnsichtAnimation().setSync(true);
		viewPlanAnimation();
	}

	/**
	 * Opens the animation in the 3D pane, hiding the table, 2D, map, setup and statistics panes.
	 */
	public void viewPlanAnimation() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.ANIMATION);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtAnimation());
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
		setToggleView(toggleViewAnimation);

		// Plan3D-Fenster zeigen
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(true);
		planopenTopoController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	@FXML
	public void handleView_Plan_Volumen() {
		// Volume view, with the same sync handling as the animation button.
		mainApp.getDataModel().getAnsichtVolumen().setSync(true);
		viewPlanVolumen();
	}

	public void viewPlanVolumen() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.VOLUMEN);
		mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtVolumen());
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
		setToggleView(toggleViewVolumen);

		// Plan3D-Fenster zeigen
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(true);
		planopenTopoController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	@FXML
	public void handleView_Plan_OpenTopo() {
		// Map view; the button sets the map sync flag, loadView does not.
		mainApp.getDataModel().getAnsichtOpenTopo().setSyncMap(true);
		viewPlanOpenTopo();
	}

    /**
     * Opens the map view: map pane visible, all others hidden, coordinates recomputed and redrawn.
     */
    public void viewPlanOpenTopo() {
        mainApp.getDataModel().setSaved(false);

        // Ribbon ändern
        mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.OPENTOPO);
        mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtOpenTopo());
        cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());

        // Pläne umschalten
        setToggleView(toggleViewOpenTopo);
        cavedatatableController.setVisible(false);
        plan2DController.setVisible(false);
        plan3DController.setVisible(false);
        setupController.setVisible(false);
        statistikController.setVisible(false);
        planopenTopoController.setVisible(true);

        // Koordinaten
        mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());

        // Grafik neu zeichnen
        cavelistController.drawCaves();
    }

    private void setToggleViewParallel(boolean parallel) {
        toggleViewParallel.selectedProperty().set(parallel);
    }

    /**
     * Writes the toggle into the Ribbon and reads the stored value back onto it, so the button
     * shows what was stored; the UTM and legend handlers work the same way.
     */
    @FXML
    public void handleView_Plan_Parallel() {
        mainApp.getDataModel().setSaved(false);

        // Ribbon ändern
        mainApp.getDataModel().getRibbon().setParallel(toggleViewParallel.selectedProperty().get());
        setToggleViewParallel(mainApp.getDataModel().getRibbon().isParallel());
        cavelistController.drawCaves();
    }

    private void setToggleViewUTM(boolean utm) {
        toggleViewUTM.selectedProperty().set(utm);
    }

    @FXML
    public void handleView_UTM() {
        mainApp.getDataModel().setSaved(false);

        // Ribbon ändern
        mainApp.getDataModel().getRibbon().setUtm(toggleViewUTM.selectedProperty().get());
        setToggleViewUTM(mainApp.getDataModel().getRibbon().isUtm());
        cavelistController.drawCaves();
    }

    private void setToggleViewLegende(boolean legende) {
        toggleViewLegende.selectedProperty().set(legende);
    }

    @FXML
    public void handleView_Legende() {
        mainApp.getDataModel().setSaved(false);

        // Ribbon ändern
        mainApp.getDataModel().getRibbon().setLegende(toggleViewLegende.selectedProperty().get());
        setToggleViewLegende(mainApp.getDataModel().getRibbon().isLegende());
        cavelistController.drawCaves();
    }

    /**
     * Asks the pane showing the current display type for its overview; does nothing during a
     * print.
     */
    @FXML
    public void handlePlan_Übersicht() {
        if (isPrinting) return;
        mainApp.getDataModel().setSaved(false);
        // Display types by declaration order: 2-4 are 2D plans, 5-6 OpenTopo maps, 7-8 animations
        switch (mainApp.getDataModel().getRibbon().getDisplayType().ordinal()) {
            // For 2D types the sheet layout wins, then a drawing layout with a loaded drawing,
            // else the plain graphic. The cases depend on the declaration order of DisplayTypes,
            // so inserting a constant before them shifts which branch each type takes.
            case 2, 3, 4 -> {
                if (mainApp.getDataModel().getRibbon().isLayoutTeilblätter())
                    plan2DController.planÜbersicht();
                else if (mainApp.getDataModel().getRibbon().isLayoutZeichnung() && zeichnung != null)
                    plan2DController.drawÜbersicht();
                else
                    plan2DController.grafikÜbersicht();
            }
            case 5, 6 ->
                // OpenTopo
                    planopenTopoController.mapÜbersicht(cavelistController.getSelectedCaves());
            case 7, 8 ->
                // Animation
                    plan3DController.animationÜbersicht();
            default -> {
            }
        }
    }

    @FXML
    private void handleAnim_Start() {
        // Starting the animation does not change the document; the 360, new, insert, update and
        // remove commands below do, and mark it unsaved.
        cavelistController.startAnimation();
    }

    @FXML
    public void handleAnim_360() {
        mainApp.getDataModel().setSaved(false);
        cavelistController.animation360();
    }

    @FXML
    private void handleAnim_Neu() {
        mainApp.getDataModel().setSaved(false);
        cavelistController.animationNew();
    }

    @FXML
    private void handleAnim_Erste() {
        // First, previous and next only navigate and leave the saved flag alone.
        cavelistController.animationFirst();
    }

    @FXML
    private void handleAnim_Vorherige() {
        cavelistController.animationLeft();
    }

    @FXML
    private void handleAnim_Nächste() {
        cavelistController.animationRight();
    }

    @FXML
    private void handleAnim_Einfügen() {
        mainApp.getDataModel().setSaved(false);
        cavelistController.animationInsert();
    }

    @FXML
    private void handleAnim_Speichern() {
        mainApp.getDataModel().setSaved(false);
        cavelistController.animationUpdate();
    }

    @FXML
    private void handleAnim_Entfernen() {
        mainApp.getDataModel().setSaved(false);
        cavelistController.animationRemove();
    }

    /**
     * Radio-like: clears the twelve colouring buttons and selects the given one.
     */
    private void setToggleColor(ToggleButton toggle) {
        toggleColorDefault.selectedProperty().set(false);
        toggleColorLinien.selectedProperty().set(false);
        toggleColorTiefe.selectedProperty().set(false);
        toggleColorDatum.selectedProperty().set(false);
        toggleColorVermesser.selectedProperty().set(false);
        toggleColorAusgleich.selectedProperty().set(false);
        toggleColorEbene.selectedProperty().set(false);
        toggleColorHöhle.selectedProperty().set(false);
        toggleColorRichtung.selectedProperty().set(false);
        toggleColorTexture1.selectedProperty().set(false);
        toggleColorTexture2.selectedProperty().set(false);
        toggleColorTexture3.selectedProperty().set(false);
        if (toggle != null) {
            toggle.selectedProperty().set(true);
        }
    }

    private void setToggleColor(LayoutLineColors layoutLineColors) {
        // The RING mode maps to the adjustment colouring button; unknown values select the
        // default.
        switch (layoutLineColors) {
            case DEFAULT -> setToggleColor(toggleColorDefault);
            case LINIEN -> setToggleColor(toggleColorLinien);
            case TIEFE -> setToggleColor(toggleColorTiefe);
            case DATUM -> setToggleColor(toggleColorDatum);
            case VERMESSER -> setToggleColor(toggleColorVermesser);
            case RING -> setToggleColor(toggleColorAusgleich);
            case EBENE -> setToggleColor(toggleColorEbene);
            case HÖHLE -> setToggleColor(toggleColorHöhle);
            case RICHTUNG -> setToggleColor(toggleColorRichtung);
            case TEXTURE_1 -> setToggleColor(toggleColorTexture1);
            case TEXTURE_2 -> setToggleColor(toggleColorTexture2);
            case TEXTURE_3 -> setToggleColor(toggleColorTexture3);
            default -> setToggleColor(toggleColorDefault);
        }
    }

    @FXML
    private void handleLayout_Default() {
        // Colouring handlers store the mode in the Ribbon, select its button and redraw; the
        // eleven handlers below differ only in the mode.
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.DEFAULT);
        setToggleColor(toggleColorDefault);
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLayout_Linien() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.LINIEN);
        setToggleColor(toggleColorLinien);
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLayout_Tiefe() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.TIEFE);
        setToggleColor(toggleColorTiefe);
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLayout_Datum() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.DATUM);
        setToggleColor(toggleColorDatum);
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLayout_Vermesser() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.VERMESSER);
        setToggleColor(toggleColorVermesser);
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLayout_Ausgleich() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.RING);
        setToggleColor(toggleColorAusgleich);
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLayout_Ebene() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.EBENE);
        setToggleColor(toggleColorEbene);
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLayout_Höhle() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.HÖHLE);
        setToggleColor(toggleColorHöhle);
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLayout_Richtung() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.RICHTUNG);
        setToggleColor(toggleColorRichtung);
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLayout_Texture1() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.TEXTURE_1);
        setToggleColor(toggleColorTexture1);
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLayout_Texture2() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.TEXTURE_2);
        setToggleColor(toggleColorTexture2);
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLayout_Texture3() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutLineColors(LayoutLineColors.TEXTURE_3);
        setToggleColor(toggleColorTexture3);
        cavelistController.drawCaves();
    }

    /**
     * Each text label toggle has one setter and one handler; the handler writes the toggle into
     * the Ribbon, reads it back and redraws.
     */
    private void setToggleTextHöhle(boolean layoutTextHöhle) {
        toggleTextHöhle.selectedProperty().set(layoutTextHöhle);
    }

    private void setToggleTextLinie(boolean layoutTextLinie) {
        toggleTextLinie.selectedProperty().set(layoutTextLinie);
    }

    private void setToggleTextBezeichnung(boolean layoutTextBezeichnung) {
        toggleTextBezeichnung.selectedProperty().set(layoutTextBezeichnung);
    }

    private void setToggleTextTiefe(boolean layoutTextTiefe) {
        toggleTextTiefe.selectedProperty().set(layoutTextTiefe);
    }

    private void setToggleTextInfo(boolean layoutTextInfo) {
        toggleTextInfo.selectedProperty().set(layoutTextInfo);
    }

    private void setToggleTextMaterial(boolean layoutTextMaterial) {
        toggleTextMaterial.selectedProperty().set(layoutTextMaterial);
    }

    private void setToggleTextMaßnahme(boolean layoutTextMaßnahme) {
        toggleTextMaßnahme.selectedProperty().set(layoutTextMaßnahme);
    }

    @FXML
    private void handleText_Höhle() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutTextHöhle(toggleTextHöhle.selectedProperty().get());
        setToggleTextHöhle(mainApp.getDataModel().getRibbon().isLayoutTextHöhle());
        cavelistController.drawCaves();
    }

    @FXML
    private void handleText_Linie() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutTextLinie(toggleTextLinie.selectedProperty().get());
        setToggleTextLinie(mainApp.getDataModel().getRibbon().isLayoutTextLinie());
        cavelistController.drawCaves();
    }

    @FXML
    private void handleText_Bezeichnung() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutTextBezeichnung(toggleTextBezeichnung.selectedProperty().get());
        setToggleTextBezeichnung(mainApp.getDataModel().getRibbon().isLayoutTextBezeichnung());
        cavelistController.drawCaves();
    }

    @FXML
    private void handleText_Tiefe() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutTextTiefe(toggleTextTiefe.selectedProperty().get());
        setToggleTextTiefe(mainApp.getDataModel().getRibbon().isLayoutTextTiefe());
        cavelistController.drawCaves();
    }

    @FXML
    private void handleText_Info() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutTextInfo(toggleTextInfo.selectedProperty().get());
        setToggleTextInfo(mainApp.getDataModel().getRibbon().isLayoutTextInfo());
        cavelistController.drawCaves();
    }

    @FXML
    private void handleText_Material() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutTextMaterial(toggleTextMaterial.selectedProperty().get());
        setToggleTextMaterial(mainApp.getDataModel().getRibbon().isLayoutTextMaterial());
        cavelistController.drawCaves();
    }

    @FXML
    private void handleText_Maßnahme() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutTextMaßnahme(toggleTextMaßnahme.selectedProperty().get());
        setToggleTextMaßnahme(mainApp.getDataModel().getRibbon().isLayoutTextMaßnahme());
        cavelistController.drawCaves();
    }

    /**
     * The two toggles act as two bits of LayoutLinien: ALLE sets both, QUERSCHNITTE only
     * cross-sections, HILFSLINIEN only helper lines, MESSLINIEN and unknown values neither.
     */
    private void setToggleLine(LayoutLinien layoutLinien) {
        switch (layoutLinien) {
            case ALLE -> {
                toggleLineQuerschnitt.selectedProperty().set(true);
                toggleLineHilfslinien.selectedProperty().set(true);
            }
            case MESSLINIEN -> {
                toggleLineQuerschnitt.selectedProperty().set(false);
                toggleLineHilfslinien.selectedProperty().set(false);
            }
            case QUERSCHNITTE -> {
                toggleLineQuerschnitt.selectedProperty().set(true);
                toggleLineHilfslinien.selectedProperty().set(false);
            }
            case HILFSLINIEN -> {
                toggleLineQuerschnitt.selectedProperty().set(false);
                toggleLineHilfslinien.selectedProperty().set(true);
            }
            default -> {
                toggleLineQuerschnitt.selectedProperty().set(false);
                toggleLineHilfslinien.selectedProperty().set(false);
            }
        }
    }

    @FXML
    private void handleLinien_Querschnitte() {
        mainApp.getDataModel().setSaved(false);

        // Ribbon ändern
        switch (mainApp.getDataModel().getRibbon().getLayoutLinien()) {
            // Flips the cross-section bit: ALLE and HILFSLINIEN swap, MESSLINIEN and QUERSCHNITTE
            // swap; an unknown value starts with QUERSCHNITTE.
            case ALLE -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.HILFSLINIEN);
            case MESSLINIEN -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.QUERSCHNITTE);
            case QUERSCHNITTE -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.MESSLINIEN);
            case HILFSLINIEN -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.ALLE);
            default -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.QUERSCHNITTE);
        }
        // The toggles are set from the new value, so they match it even if the click state
        // differed.
        setToggleLine(mainApp.getDataModel().getRibbon().getLayoutLinien());

        // Markierung entfernen, wenn LayoutLinien Querschnitte aktiviert wird
        if (toggleLineQuerschnitt.selectedProperty().get()) {
            // Cross-sections and station markers exclude each other: turning cross-sections on
            // clears the marker setting and both marker buttons, and markierungQuerschnittAus
            // handles the opposite direction.
            mainApp.getDataModel().getRibbon().setLayoutMarkierung(LayoutMarkierung.KEINE);
            toggleMarkerLinie.selectedProperty().set(false);
            toggleMarkerKreis.selectedProperty().set(false);
        }
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLinien_Hilfslinien() {
        mainApp.getDataModel().setSaved(false);

        // Ribbon ändern
        switch (mainApp.getDataModel().getRibbon().getLayoutLinien()) {
            // Flips the helper-line bit: ALLE and QUERSCHNITTE swap, MESSLINIEN and HILFSLINIEN
            // swap; an unknown value starts with HILFSLINIEN.
            case ALLE -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.QUERSCHNITTE);
            case MESSLINIEN -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.HILFSLINIEN);
            case QUERSCHNITTE -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.ALLE);
            case HILFSLINIEN -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.MESSLINIEN);
            default -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.HILFSLINIEN);
        }
        setToggleLine(mainApp.getDataModel().getRibbon().getLayoutLinien());
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLinien_Profile() {
        // Profile, cuboid, shadow and scanner layers store the toggle directly without reading it
        // back.
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutProfile(toggleLineProfile.selectedProperty().get());
        cavelistController.drawCaves();
    }

    /**
     * Lets other controllers set the profile toggle from outside.
     */
    public void setToggleProfil(boolean profil) {
        toggleLineProfile.selectedProperty().set(profil);
    }

    @FXML
    private void handleLinien_Quader() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutQuader(toggleLineQuader.selectedProperty().get());
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLinien_Schatten() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutSchatten(toggleLineSchatten.selectedProperty().get());
        cavelistController.drawCaves();
    }

    @FXML
    private void handleLinien_Scanner() {
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().getRibbon().setLayoutScanner(toggleLineScanner.selectedProperty().get());
        cavelistController.drawCaves();
    }

    /**
     * Radio-like pair for the two marker kinds; null clears both.
     */
    private void setToggleMarker(ToggleButton toggle) {
        toggleMarkerLinie.selectedProperty().set(false);
        toggleMarkerKreis.selectedProperty().set(false);
        if (toggle != null) {
            toggle.selectedProperty().set(true);
        }
    }

    private void setToggleMarker(LayoutMarkierung layoutMarkierung) {
        // Markers by declaration order: 1 is the line marker, 2 the circle marker
        switch (layoutMarkierung.ordinal()) {
            case 1 -> setToggleMarker(toggleMarkerLinie);
            case 2 -> setToggleMarker(toggleMarkerKreis);
            // Any other ordinal clears both marker buttons.
            default -> setToggleMarker((ToggleButton) null);
        }
    }

	/**
	 * Toggle: Marker Linie wurde geändert.
	 */
	@FXML
	private void handleMarkierung_Linie() {
		mainApp.getDataModel().setSaved(false);
		// Turning the line marker on clears the circle marker and the cross-sections; turning it
		// off stores no marker.
		if (toggleMarkerLinie.selectedProperty().get()) {
			mainApp.getDataModel().getRibbon().setLayoutMarkierung(LayoutMarkierung.LINIEN);
			toggleMarkerKreis.selectedProperty().set(false);
			markierungQuerschnittAus();
		} else {
			mainApp.getDataModel().getRibbon().setLayoutMarkierung(LayoutMarkierung.KEINE);
		}
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Marker Kreis wurde geändert.
	 */
	@FXML
	private void handleMarkierung_Kreis() {
		mainApp.getDataModel().setSaved(false);
		// Circle marker, handled like the line marker.
		if (toggleMarkerKreis.selectedProperty().get()) {
			mainApp.getDataModel().getRibbon().setLayoutMarkierung(LayoutMarkierung.KREISE);
			toggleMarkerLinie.selectedProperty().set(false);
			markierungQuerschnittAus();
		} else {
			mainApp.getDataModel().getRibbon().setLayoutMarkierung(LayoutMarkierung.KEINE);
		}
		cavelistController.drawCaves();
	}

	/**
	 * Wenn die Marker aktiviert werden, werden die Querschnitte ausgeblendet.
	 */
	private void markierungQuerschnittAus() {
		// Clears only the cross-section bit: ALLE becomes HILFSLINIEN, QUERSCHNITTE becomes
		// MESSLINIEN, other values stay; the toggles are then refreshed.
		LayoutLinien ll = mainApp.getDataModel().getRibbon().getLayoutLinien();
		if (ll == LayoutLinien.ALLE) {
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.HILFSLINIEN);
		} else if (ll == LayoutLinien.QUERSCHNITTE) {
			mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.MESSLINIEN);
		}
		setToggleLine(mainApp.getDataModel().getRibbon().getLayoutLinien());
	}

	/**
	 * Toggle: Hintergrund setzen.
	 */
	private void setToggleBackgound(ToggleButton button) {
		// Radio-like group of the three background colours.
		toggleBackgroundSchwarz.selectedProperty().set(false);
		toggleBackgroundGrau.selectedProperty().set(false);
		toggleBackgroundWeiss.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	private void setToggleBackgound(LayoutBackground layoutBackground) {
		// Unknown values fall back to black.
		switch (layoutBackground) {
		case SCHWARZ:
			setToggleBackgound(toggleBackgroundSchwarz);
			break;
		case GRAU:
			setToggleBackgound(toggleBackgroundGrau);
			break;
		case WEISS:
			setToggleBackgound(toggleBackgroundWeiss);
			break;
		default:
			setToggleBackgound(toggleBackgroundSchwarz);
			break;
		}
	}

	@FXML
	private void handleLayout_Schwarz() {
		// Background handlers store the colour, select its button and redraw.
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutBackground(LayoutBackground.SCHWARZ);
		setToggleBackgound(toggleBackgroundSchwarz);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Grau() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutBackground(LayoutBackground.GRAU);
		setToggleBackgound(toggleBackgroundGrau);
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_Weiss() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutBackground(LayoutBackground.WEISS);
		setToggleBackgound(toggleBackgroundWeiss);
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Rahmen und Raster setzten.
	 *
	 * @param layoutFrame
	 */
	private void setToggleFrame(LayoutFrame layoutFrame) {
		// KEIN clears both toggles, RAHMEN selects the frame only, RASTER and any unknown value
		// select both.
		switch (layoutFrame) {
		case KEIN:
			toggleFrame.selectedProperty().set(false);
			toggleFrameGrid.selectedProperty().set(false);
			break;
		case RAHMEN:
			toggleFrame.selectedProperty().set(true);
			toggleFrameGrid.selectedProperty().set(false);
			break;
		case RASTER:
			toggleFrame.selectedProperty().set(true);
			toggleFrameGrid.selectedProperty().set(true);
			break;
		default:
			toggleFrame.selectedProperty().set(true);
			toggleFrameGrid.selectedProperty().set(true);
			break;
		}
	}

	@FXML
	private void handleLayout_Frame() {
		mainApp.getDataModel().setSaved(false);
		// Frame button: both on gives RASTER, frame only gives RAHMEN, and frame off gives KEIN
		// even while the grid button is on; setToggleFrame then clears the grid button as well.
		if (toggleFrame.selectedProperty().get() && toggleFrameGrid.selectedProperty().get()) {
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.RASTER);
		} else if (toggleFrame.selectedProperty().get()) {
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.RAHMEN);
		} else {
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.KEIN);
		}
		setToggleFrame(mainApp.getDataModel().getRibbon().getLayoutFrame());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleLayout_FrameGrid() {
		mainApp.getDataModel().setSaved(false);
		// Grid button: grid on gives RASTER whatever the frame button shows, and setToggleFrame
		// turns the frame on with it; grid off keeps RAHMEN or KEIN as the frame button says.
		if (toggleFrameGrid.selectedProperty().get()) {
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.RASTER);
		} else if (toggleFrame.selectedProperty().get()) {
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.RAHMEN);
		} else {
			mainApp.getDataModel().getRibbon().setLayoutFrame(LayoutFrame.KEIN);
		}
		setToggleFrame(mainApp.getDataModel().getRibbon().getLayoutFrame());
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Nordpfeil anzeigen.
	 *
	 * @param layoutNordpfeil
	 */
	private void setToggleNordpfeil(boolean layoutNordpfeil) {
		// The north arrow and title toggles below follow the store-and-read-back pattern.
		toggleNordpfeil.selectedProperty().set(layoutNordpfeil);
	}

	@FXML
	private void handleLayout_Nordpfeil() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutNordpfeil(toggleNordpfeil.selectedProperty().get());
		setToggleNordpfeil(mainApp.getDataModel().getRibbon().isLayoutNordpfeil());
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Haupttitel anzeigen.
	 *
	 * @param layoutTitel
	 */
	private void setToggleTitel(boolean layoutTitel) {
		toggleTitel.selectedProperty().set(layoutTitel);
	}

	@FXML
	private void handleLayout_Titel() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTitel(toggleTitel.selectedProperty().get());
		setToggleTitel(mainApp.getDataModel().getRibbon().isLayoutTitel());
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Dateinamen anzeigen.
	 *
	 * @param layoutTitel
	 */
	private void setToggleTitelFile(boolean layoutTitel) {
		toggleTitelFile.selectedProperty().set(layoutTitel);
	}

	@FXML
	private void handleLayout_TitelFile() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTitelFile(toggleTitelFile.selectedProperty().get());
		setToggleTitelFile(mainApp.getDataModel().getRibbon().isLayoutTitelFile());
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Blatttitel anzeigen.
	 *
	 * @param layoutTitel
	 */
	private void setToggleTitelSheet(boolean layoutTitel) {
		toggleTitelSheet.selectedProperty().set(layoutTitel);
	}

	@FXML
	private void handleLayout_TitelSheet() {
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setLayoutTitelSheet(toggleTitelSheet.selectedProperty().get());
		setToggleTitelSheet(mainApp.getDataModel().getRibbon().isLayoutTitelSheet());
		cavelistController.drawCaves();
	}

	/**
	 * Toggle: Orientierung setzen.
	 *
	 * @param button
	 */
	private void setToggleOrientation(ToggleButton button) {
		// Radio-like orientation pair.
		toggleOrientationPort.selectedProperty().set(false);
		toggleOrientationLand.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	private void setToggleOrientation(Orientation layoutOrientation) {
		// Unknown values fall back to portrait.
		switch (layoutOrientation) {
		case PORTRAIT:
			setToggleOrientation(toggleOrientationPort);
			break;
		case LANDSCAPE:
			setToggleOrientation(toggleOrientationLand);
			break;
		default:
			setToggleOrientation(toggleOrientationPort);
			break;
		}
	}

	@FXML
	private void handleLayout_Orientation_Portrait() {
		// During a print the click is undone by restoring the view's orientation. Otherwise the
		// new orientation resets the sheets and redraws; the button is selected even without a
		// view.
		if (isPrinting) {
			setToggleOrientation(ansicht.getOrientation());
			return;
		}
		mainApp.getDataModel().setSaved(false);
		if (ansicht != null) {
			ansicht.setOrientation(Orientation.PORTRAIT);
			ansicht.resetTeilblätter();
			cavelistController.drawCaves();
		}
		setToggleOrientation(toggleOrientationPort);
	}

	@FXML
	private void handleLayout_Orientation_Landscape() {
		if (isPrinting) {
			setToggleOrientation(ansicht.getOrientation());
			return;
		}
		mainApp.getDataModel().setSaved(false);
		if (ansicht != null) {
			ansicht.setOrientation(Orientation.LANDSCAPE);
			ansicht.resetTeilblätter();
			cavelistController.drawCaves();
		}
		setToggleOrientation(toggleOrientationLand);
	}

	/**
	 * Toggle: Papiergröße setzen.
	 *
	 * @param button
	 */
	private void setTogglePaper(ToggleButton button) {
		// Radio-like paper size pair.
		togglePaperA4.selectedProperty().set(false);
		togglePaperA3.selectedProperty().set(false);
		if (button != null) {
			button.selectedProperty().set(true);
		}
	}

	private void setTogglePaper(PaperSize layoutPaper) {
		// Unknown values fall back to A4.
		switch (layoutPaper) {
		case A4:
			setTogglePaper(togglePaperA4);
			break;
		case A3:
			setTogglePaper(togglePaperA3);
			break;
		default:
			setTogglePaper(togglePaperA4);
			break;
		}
	}

	@FXML
	private void handleLayout_Paper_A4() {
		// During a print the paper toggles are restored from the view; otherwise a new paper size
		// resets the sheets and redraws.
		if (isPrinting) {
			setTogglePaper(ansicht.getPaperSize());
			return;
		}
		mainApp.getDataModel().setSaved(false);
		if (ansicht != null) {
			ansicht.setPaperSize(PaperSize.A4);
			ansicht.resetTeilblätter();
			cavelistController.drawCaves();
		}
		setTogglePaper(togglePaperA4);
	}

	@FXML
	private void handleLayout_Paper_A3() {
		if (isPrinting) {
			setTogglePaper(ansicht.getPaperSize());
			return;
		}
		mainApp.getDataModel().setSaved(false);
		if (ansicht != null) {
			ansicht.setPaperSize(PaperSize.A3);
			ansicht.resetTeilblätter();
			cavelistController.drawCaves();
		}
		setTogglePaper(togglePaperA3);
	}

	/**
	 * Liest die Seitenmaße vom Drucker.
	 */
	private void setPageSize() {
		// Reads the printable page size of the stored printer for the view's paper and orientation
		// and writes it into the view in centimetres, with margins of 2.0. Without a printer job
		// nothing changes; any exception sets all four values to 0.
		PrinterJob job = PrinterJob.createPrinterJob();
		if (job == null) {
			return;
		}
		try {
			JobSettings settings = job.getJobSettings();
	        PageLayout layout = settings.getPageLayout();
	        Printer printer = getPrinter();
	    	job.setPrinter(printer);
			// Same four-way mapping as in printing, with A4 portrait as the fallback.
			if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
				layout = printer.createPageLayout(Paper.A3, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
			} else  if (ansicht.getPaperSize() == PaperSize.A4 && ansicht.getOrientation() == Orientation.LANDSCAPE) {
				layout = printer.createPageLayout(Paper.A4, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);
			} else if (ansicht.getPaperSize() == PaperSize.A3 && ansicht.getOrientation() == Orientation.PORTRAIT) {
				layout = printer.createPageLayout(Paper.A3, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
			} else {
				layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
			}
			// Druckbare Seitenmaße von Punkt (1/72 Zoll) in cm umrechnen.
			ansicht.setPageWidth(layout.getPrintableWidth() / 72 * 2.54 );
			// Example: a printable height of 792 points gives 792 / 72 * 2.54 = 27.94 cm.
			ansicht.setPageHeight(layout.getPrintableHeight() / 72 * 2.54);
			ansicht.setMarginX(2.0);
			ansicht.setMarginY(2.0);
		} catch (Exception e) {
			ansicht.setPageWidth(0.0);
			ansicht.setPageHeight(0.0);
			ansicht.setMarginX(0.0);
			ansicht.setMarginY(0.0);
		}
	}

	/**
	 * Ruft die Projektseite auf.
	 */
	@FXML
	private void handleInfo_Homepage() {
		// The info links open addresses from the message bundle in the default browser; failures
		// are only printed.
		try {
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Homepage")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	private void handleInfo_Release_Notes() {
		try {
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.ReleaseNotes")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	private void handleInfo_Forum() {
		try {
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Forum")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	private void handleInfo_Manual() {
        try {
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Manual")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ruft die Hilfeseite auf, lokal falls vorhanden, sonst online.
	 * Übergibt das aktuelle Design (hell/dunkel).
	 */
	@FXML
	private void handleInfo_Docu() {
        // Local help is resolved against the working directory, and its URI gets the mode
        // appended, e.g. index.html?mode=dark.
        try {
            String mode = BrataTor.darkMode ? "dark" : "light";
            File localDocPath = new File("doc/DE/index.html");

            if (localDocPath.exists()) {
                Desktop.getDesktop().browse(new URI(localDocPath.toURI() + "?mode=" + mode));
            } else {
                // Without local help the online base address from the bundle gets index.html and
                // the same parameter appended.
                Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.Docu") + "index.html?mode=" + mode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Starte Update-Prüfung.
	 */
	@FXML
	private void handleInfo_Update() {
		// false marks a manual check, which also reports when no update exists.
		versionsUpdate(false);
	}

	/**
	 * Auf Aktualisierung testen
	 * 
	 */
	public void versionsUpdate(boolean start) {
		// Thread erzeugen
		Thread versionThread = new Thread(() -> {
			// Runs on a background thread so the network request never blocks the UI; every dialog
			// is posted with Platform.runLater. The server answers with two lines, a version and a
			// download location.
			BufferedReader reader = null;
			String version, url, latestVersion;
			try {
				// Sends the running version, the launch counter from preferences and at most the
				// first eight characters of the activation code, URL-encoded: a 20-character code
				// is cut to 8, a 5-character code is sent whole.
				String code = mainApp.getDataModel().getSetup().getFreischaltcode();
				String c = code.substring(0, Math.min(8, code.length()));
		        URI uri = URI.create(
		            Messages.getString("BrataTor.Version")+"?" +
		            "version=" +  mainApp.getDataModel().getVersion()+
		            "&count=" +  String.format("%d", prefs.getLong("count",0))+
		            "&code=" + URLEncoder.encode(c, "UTF-8")
		        );
				HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
				connection.setRequestMethod("GET");
				// Reading waits at most 2000 ms.
				connection.setReadTimeout(2000);
				connection.connect();
				// Ergebnis
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				version = reader.readLine().replace("Version=", "");
				url = "https://" + reader.readLine().replace("Download=", "");
				// latest Version bestimmen
				latestVersion = prefs.get("latestVersion", "1.0.0");
				// Neue Version
				if ((start && this.versionCompare(version, latestVersion) > 0) || !start) {
					// Neue Version vorhanden
					if (this.versionCompare(version, mainApp.getDataModel().getVersion()) > 0) {
						// At startup only versions newer than latestVersion, the last one the user
						// answered, are offered, so a declined version is not offered again at
						// each start; a manual check always compares with the running version.
						// Example: latestVersion 2.1.0 and server 2.1.0 at startup skip; manually
						// 2.1.0 is offered when 2.0.5 is running.
						Platform.runLater(() -> {

							// Dialog
							AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
							alert.setTitle("Update");
							alert.setContentText(String.format(Messages.getString("RibbonController.BrataTorHerunterladen"), version));
							ButtonType buttonTypeYes = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonBar.ButtonData.YES);
							ButtonType buttonTypeNo = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonBar.ButtonData.NO);
							ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);

							alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo, buttonTypeCancel);

							alert.create();
							Optional<ButtonType> result = alert.showAndWait();
							// Update
							if (result.get() == buttonTypeYes) {
								// Aktuelle Version speichern
								prefs.put("latestVersion", version);
								// Yes remembers the version. With the updateZip preference the
								// archive address is made by replacing "_setup.exe" with ".zip",
								// opened in the browser, and the program exits.
								if (prefs.getBoolean("updateZip", false) == true) {
									String urlZip = url.replace("_setup.exe", ".zip");
									try {
										Desktop.getDesktop().browse(new URI(urlZip));
										// This exit may still ask to save, since the zip branch
										// has no save prompt of its own.
										this.handleButton_File_Exit();
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									// Datei in Bearbeitung
									if (mainApp.getDataModel().isSaved() == false) {
										// Dialog
										AlertDialog alert1 = new AlertDialog(Alert.AlertType.CONFIRMATION);
										// Without the zip option the installer is downloaded; an
										// unsaved document first gets the usual three-way prompt,
										// and Cancel or a failed save stops the update.
										alert1.setTitle(Messages.getString("RibbonController.Schließen"));
										if (mainApp.getFile() != null) {
											alert1.setContentText(String.format(Messages.getString("RibbonController.DateiNameSpeichern"), mainApp.getFile().getName()));
										} else {
											alert1.setContentText(Messages.getString("RibbonController.DateiSpeichern"));
										}
										ButtonType buttonTypeYes1 = new ButtonType(Messages.getString("RibbonController.Ja"), ButtonBar.ButtonData.YES);
										ButtonType buttonTypeNo1 = new ButtonType(Messages.getString("RibbonController.Nein"), ButtonBar.ButtonData.NO);
										ButtonType buttonTypeCancel1 = new ButtonType(Messages.getString("RibbonController.Abbrechen"),
												ButtonBar.ButtonData.CANCEL_CLOSE);

										alert1.getButtonTypes().setAll(buttonTypeYes1, buttonTypeNo1, buttonTypeCancel1);

										alert1.create();
										Optional<ButtonType> result1 = alert1.showAndWait();

										// Speichern als Ja
										if (result1.get() == buttonTypeYes1) {
											// Datei speichern
											this.handleButton_File_Save();
											// Fehler
											if (mainApp.getDataModel().isSaved() == false) {
												return;
											}
											// Speichern und schließen 
										} else if (result1.get() == buttonTypeCancel1) { // Abbrechen
											return;
										}
										// Marked saved so the exit after the download does not
										// prompt again.
										mainApp.getDataModel().setSaved(true);
									}
									// Fortschritt
									ProgressBar progressBar = new ProgressBar(0);
									progressBar.setPrefWidth(300);
									Label label = new Label(Messages.getString("RibbonController.HerunterladenText"));
									Label labelProzent = new Label("0 %");
									VBox box = new VBox(8, label, progressBar, labelProzent);
									// A non-modal progress dialog with only a cancel button is
									// shown while the download runs.
									Alert progressAlert = new Alert(Alert.AlertType.NONE);
									progressAlert.setTitle(Messages.getString("RibbonController.Herunterladen"));

									// Referenz auf den Download-Thread für den Abbruch
									final Thread[] downloadThreadRef = new Thread[1];

									progressAlert.setHeaderText(null);
									progressAlert.getDialogPane().setContent(box);
									ButtonType cancelButtonType = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);
									progressAlert.getButtonTypes().setAll(cancelButtonType);

									progressAlert.show();
									Stage dialogStage = (Stage) progressAlert.getDialogPane().getScene().getWindow();
									dialogStage.getIcons().add(new Image("/de/bratator/images/icon.png"));
									progressAlert.getDialogPane().getScene().getStylesheets()
											.add(this.getClass().getResource("/de/bratator/view/BrataTor.css").toExternalForm());
									if (BrataTor.darkMode) {
										progressAlert.getDialogPane().getStylesheets()
												.add(this.getClass().getResource("/de/bratator/view/BrataTor_Dark.css").toExternalForm());
									}

									// Cancel-Button abfangen
									Button cancelButton = (Button) progressAlert.getDialogPane().lookupButton(cancelButtonType);
									// The cancel button interrupts the download thread through a
									// one-element array, because the thread is created after this
									// handler and a lambda can capture only effectively final
									// variables.
									if (cancelButton != null) {
										cancelButton.setOnAction(e -> {
											if (downloadThreadRef[0] != null) {
												downloadThreadRef[0].interrupt(); // Abbruch-Flag setzen
											}
											progressAlert.close();
										});
									}

									// Download-Thread
									Thread downloadThread = new Thread(() -> {
										try {
											// temporäre Datei
											Path tmp = Path.of(System.getProperty("java.io.tmpdir"), "BrataTor_setup.exe");
											HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
											long totalSize = conn.getContentLengthLong();
											try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp.toFile())) {
												byte[] buffer = new byte[65536];
												int read;
												long totalRead = 0;
												while ((read = in.read(buffer)) != -1) {
													// prüfen, ob abgebrochen wurde
													if (Thread.currentThread().isInterrupted()) {
														// After a cancel the loop returns at the next chunk
														// without starting the installer.
														return;
													}
													out.write(buffer, 0, read);
													totalRead += read;
													// Progress is shown only when the server reports a
													// length: 32768 of 131072 bytes gives 0.25 and "25
													// %"; otherwise the bar stays at 0.
													if (totalSize > 0) {
														double progress = (double) totalRead / totalSize;
														Platform.runLater(() -> {
															progressBar.setProgress(progress);
															labelProzent.setText(String.format("%.0f %%", progress * 100));
														});
													}
												}
											}
											// Installation starten
											Platform.runLater(() -> {
												// When the download completes the installer is
												// started as a separate process and the program
												// exits.
												progressAlert.close();
												try {
													new ProcessBuilder(tmp.toAbsolutePath().toString()).start();
												} catch (Exception e) {
													e.printStackTrace();
												}
												this.handleButton_File_Exit();
											});
										} catch (Exception e) {
											// Any download error falls back to opening the
											// download address in the browser, then exits.
											Platform.runLater(() -> {
												progressAlert.close();
												try {
													Desktop.getDesktop().browse(new URI(url));
												} catch (Exception e2) {
													e2.printStackTrace();
												}
												this.handleButton_File_Exit();
											});
										}
									});
									// Referenz speichern
									downloadThreadRef[0] = downloadThread;
									// Daemon so a running download does not keep the JVM alive.
									downloadThread.setDaemon(true);
									downloadThread.start();
								}
							} else if (result.get() == buttonTypeNo) {
								// Aktuelle Version speichern
								prefs.put("latestVersion", version);
							}
						});
					} else if (start == false) {
						// Only a manual check reports that no newer version exists; the No answer
						// above stored the version so startup skips it, while Cancel stored
						// nothing.
						Platform.runLater(() -> {
							AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
							alert.setTitle("Update");
							alert.setContentText(Messages.getString("RibbonController.KeinUpdate"));
							alert.create();
							alert.showAndWait();
						});

					}
				}
			} catch (Exception e1) {
				System.out.println(e1.toString());
			// Freigeben
			} finally {
				// The reader is closed whether the check succeeded or not.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						System.out.println(e.toString());
					}
				}
			}
		});
		// Thread als Daemon setzen, damit JVM sich sauber beenden kann
		versionThread.setDaemon(true);
		versionThread.start();
	}

	@FXML
	private void handleInfo_Mail() {
		// Opens the mail client with the address from the bundle.
		try {
			Desktop.getDesktop().mail(new URI(Messages.getString("BrataTor.Mail")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Betrag auswählen und den Browser an die PayPal-URL öffnen
	 *
	 */
	private void showPayPalDialog(String title, String urlBundleKey) {
		// Radiobuttons für Betrag
		ToggleGroup group = new ToggleGroup();
		// Three amounts in one toggle group, with 10 preselected.
		RadioButton rb10 = new RadioButton("10 €");
		RadioButton rb20 = new RadioButton("20 €");
		RadioButton rb30 = new RadioButton("30 €");
		rb10.setToggleGroup(group);
		rb20.setToggleGroup(group);
		rb30.setToggleGroup(group);
		rb10.setSelected(true);

		VBox vbox = new VBox(8, rb10, rb20, rb30);
		vbox.setPadding(new Insets(10));

		// Dialog
		AlertDialog dialog = new AlertDialog(Alert.AlertType.NONE);
		dialog.setTitle(title);
		dialog.getDialogPane().setContent(vbox);

		ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
		ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);
		dialog.create();
		Optional<ButtonType> result = dialog.showAndWait();

		if (result.isPresent() && result.get() == buttonTypeOk) {
			// Takes the selected amount by checking 30, then 20, else 10.
			int betrag = rb30.isSelected() ? 30 : rb20.isSelected() ? 20 : 10;
			try {
				// The literal text {0} in the bundle address is replaced by the amount; no other
				// formatting is applied.
				String url = Messages.getString(urlBundleKey).replace("{0}", String.valueOf(betrag));
				Desktop.getDesktop().browse(new URI(url));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Vollversion aktivieren
	 *
	 */
	@FXML
	public void handleInfo_Vollversion() {
		// Both buttons use the same amount dialog, with different titles and bundle keys.
		showPayPalDialog(Messages.getString("RibbonController.DialogAktivieren"), "BrataTor.Vollversion");
	}

	/**
	 * Spenden
	 *
	 */
	@FXML
	public void handleInfo_Spende() {
		showPayPalDialog(Messages.getString("RibbonController.DialogSpenden"), "BrataTor.Spende");
	}

	/**
	 * weitere Infos verlinken
	 *
	 */
	@FXML
	private void handleInfo_CaveRenderApp() {
		// Opens another project page from the bundle in the browser.
		try {
			Desktop.getDesktop().browse(new URI(Messages.getString("BrataTor.CaveRenderApp")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Festlegung welche Registerkarte angezeigt wird
	 *
	 */
	public void setTab() {
		// Ansicht welches Register angezeigt werden soll
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.DATEN) {
			// Selects the tab that fits the stored state: data tab for the data display type,
			// otherwise drawing or graphics tab depending on the drawing layout. Selecting a new
			// tab returns at once because the tab listener builds the view; only an already
			// selected data tab rebuilds the data view here, since no change event fires.
			if (tabPane.getSelectionModel().getSelectedItem() != tabDaten) {
				tabPane.getSelectionModel().select(tabDaten);
				return;
			}
			this.viewDaten();

		} else {
			// Layout
			if (mainApp.getDataModel().getRibbon().isLayoutZeichnung()) {
				if (tabPane.getSelectionModel().getSelectedItem() != tabZeichnung) {
					tabPane.getSelectionModel().select(tabZeichnung);
					return;
				}
				// Plan
			} else {
				if (tabPane.getSelectionModel().getSelectedItem() != tabGrafik) {
					tabPane.getSelectionModel().select(tabGrafik);
					return;
				}
			}
		}
	}

	/**
	 * Handlers neue Zeichnung
	 * 
	 */
	@FXML
	private void handleDrawing_New() {
		// After creating or deleting a drawing the drawing view is refreshed.
		drawingController.handleDrawing_New();
		this.viewZeichnung();
	}

	/**
	 * Handlers Zeichnung löschen
	 * 
	 */
	@FXML
	private void handleDrawing_Delete() {
		drawingController.handleDrawing_Delete();
		this.viewZeichnung();
	}

	

	/**
	 * Exports the selected drawings to an XML file named after cave and drawing; nothing happens
	 * without a selected cave or drawing.
	 */
	@FXML
	public void handleDrawing_Export() {
		// keine ausgewählte Höhle
		if(cavelistController.getSelectedCaves().size() == 0) {
			return;
		}
		// keinen Drawing
		if(drawingController.getSelectedDrawings().isEmpty()) {
			return;
		}
		// Dateiauswahl  
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ExportZeichnungen"));
		fileChooser.getExtensionFilters().addAll(
			new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Zeichnungen") ,"*.xml"),
			new FileChooser.ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
		// path
		filePath=prefs.get("drawingPath", "");	
		file = new File(filePath);
		dir = file.getParentFile();
		fileChooser.setInitialFileName( getDateiZeichung()+"_"+Messages.getString("RibbonController.Zeichnungen")+".xml");    
		if(dir!=null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);  
		}else {
			fileChooser.setInitialDirectory(new File("."));    
		}
		file = fileChooser.showSaveDialog(mainApp.getStage());
		// neuer Pfad speichern
		if (file != null) {
			// Only a chosen file updates the preference; exportDrawing is called in both cases,
			// with null after a cancel.
			prefs.put("drawingPath",file.getPath());		
		}	
		drawingController.exportDrawing(file);
	}

	

	/**
	 * Imports drawings from an XML file, remembering the folder under the same key as the export.
	 */
	@FXML
	public void handleDrawing_Import() {
		// Dateiauswahl  
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("RibbonController.ImportZeichnungen"));
		fileChooser.getExtensionFilters().addAll(
			new FileChooser.ExtensionFilter(Messages.getString("RibbonController.Zeichnungen") ,"*.xml"));
		// path
		filePath=prefs.get("drawingPath", "");	
		file = new File(filePath);
		dir = file.getParentFile();
		if(dir!=null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);  
		}else {
			fileChooser.setInitialDirectory(new File("."));    
		}
		file = fileChooser.showOpenDialog(mainApp.getStage());
		// neuer Pfad speichern
		if (file != null) {
			prefs.put("drawingPath",file.getPath());		
		}	
		drawingController.importDrawing(file);
	}

	/**
	 * Zeichnung bearbeiten
	 *
	 */
	@FXML
	public void viewZeichnung() {
		// Like setTab: a different tab is selected first, and the tab listener calls this method
		// again, which then passes the check.
		if (tabPane.getSelectionModel().getSelectedItem() != tabZeichnung) {
			tabPane.getSelectionModel().select(tabZeichnung);
			return;
		}
		
		cavedataController.setVisible(false);
		drawingController.setVisible(true);
		elementController.setVisible(false);
		
		// handleDrawView clears the mode toggles; afterwards the element toggle is selected and
		// the plan set to plain viewing.
		this.handleDrawView();
		if (mainApp.getDataModel().getAnsicht() != null) {
			// Ansicht öffnen
			this.loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		} else {
			// Draufsicht
			this.loadView(DisplayTypes.GRUNDRISS);
		}
		// Toggle Draw
		setToggleDraw(toggleDrawElement);
		plan2DController.switchModus(DrawModus.VIEW);
		plan2DController.setCursor(Cursor.DEFAULT);	
	}

	/**
	 * Elemente bearbeiten
	 *
	 */
	@FXML
	public void handleView_Elements() {
		// Only selects the tab; the tab listener loads symbols and templates and calls
		// viewElemente.
		tabPane.getSelectionModel().select(tabElemente);
		
	}

	/**
	 * Elemente bearbeiten
	 *
	 */
	@FXML
	public void viewElemente() {
		// Prepares element editing: drawing list visible, element details cleared, symbol, outline
		// and filter off. handleDrawView does nothing here, because it acts only on the drawing
		// tab.
		cavedataController.setVisible(false);
		drawingController.setVisible(true);
		elementController.setVisible(false);
		
		elementController.setElement(null, null);
		// toggle
		toggleSymbole.setSelected(false);
		toggleDrawUmrandung.setSelected(false);
		plan2DController.setFilter(false);
		
		this.handleDrawView();
		if (mainApp.getDataModel().getAnsicht() != null) {
			// Ansicht öffnen
			this.loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		} else {
			// Draufsicht
			this.loadView(DisplayTypes.GRUNDRISS);
		}
		// Toggle Draw
		setToggleDraw(toggleDrawElement);
		// Keine Zeichnung auswählen
		if (plan2DController.getZeichnung() == null) {
			// Without a drawing the plan stays in its current mode; otherwise it enters drawing
			// mode with a text cursor.
			return;
		}
		plan2DController.switchModus(DrawModus.DRAW);
		plan2DController.setCursor(Cursor.TEXT);
	}

	/**
	 * Viewansicht
	 * 
	 */
	public void viewLayout() {
		// Reopens the current view for the layout tab; handleDrawView is again inert outside the
		// drawing tab.
		this.handleDrawView();
		if (mainApp.getDataModel().getAnsicht() != null) {
			// Ansicht öffnen
			this.loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		} else {
			// Draufsicht
			this.loadView(DisplayTypes.GRUNDRISS);
		}
	}

	/**
	 * View Plan
	 *
	 */
	@FXML
	public void handleView_Plan() {
		// Only selects the tab; the listener turns the sheet layout on and calls viewPlan.
		tabPane.getSelectionModel().select(tabPlan);
	}

	/**
	 * View Plan
	 *
	 */
	public void viewPlan() {
		// Reopens the view, shows the drawing or cave data panes depending on the drawing layout,
		// and redraws the plan in view mode.
		if (mainApp.getDataModel().getAnsicht() != null) {
			// Ansicht öffnen
			this.loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
		} else {
			// Draufsicht
			this.loadView(DisplayTypes.GRUNDRISS);
		}
		if(mainApp.getDataModel().getRibbon().isLayoutZeichnung()) {
			cavedataController.setVisible(false);
			drawingController.setVisible(true);
			elementController.setVisible(false);
		}else {
			if (cavelistController.getSelectedCaves().size() >= 1) {
				cavedataController.setVisible(true);
			} else {
				cavedataController.setVisible(false);
			}
			drawingController.setVisible(false);
			elementController.setVisible(false);
		}
		plan2DController.switchModus(DrawModus.VIEW);
		plan2DController.setCursor(Cursor.DEFAULT);
		// Zeichnung zeichnen
		plan2DController.draw();
	}

	
	//---------
	// Methoden
	//---------

	@FXML
	private void handleDrawType(ActionEvent event) {
		// Alle Zeichentypen zurücksetzen, außer bei Linien-Unteroptionen ohne Symbol
		if (event!=null && 
			!(event.getSource().equals(toggleDrawLine1) || event.getSource().equals(toggleDrawLine2) || event.getSource().equals(toggleDrawLine3) || 
			event.getSource().equals(toggleDrawEntryLine) || event.getSource().equals(toggleDrawSmall) || event.getSource().equals(toggleDrawWaterDash)) || 
			comboboxSymbol.getValue()!=null) {
			// Central tool selector for buttons and for the symbol combo box, which passes a null
			// event. The reset runs for any button other than the six modifiers (weights 1 to 3,
			// entry line, small, water dash) and whenever a symbol is chosen, so a modifier click
			// keeps the current tool and only refines its type. Example: with dashed lines active,
			// clicking weight 3 skips the reset and yields DASH_3.
			toggleDrawLineIso.selectedProperty().set(false);
			toggleDrawClose.selectedProperty().set(false);
			toggleDrawCrack.selectedProperty().set(false);
			toggleDrawFill.selectedProperty().set(false);		
			toggleDrawSource.selectedProperty().set(false);
			toggleDrawFlow.selectedProperty().set(false);
			toggleDrawPonor.selectedProperty().set(false);		
			toggleDrawWater00.selectedProperty().set(false);
			toggleDrawWater0.selectedProperty().set(false);
			toggleDrawWater1.selectedProperty().set(false);
			toggleDrawWater2.selectedProperty().set(false);
			toggleDrawWater3.selectedProperty().set(false);
			toggleDrawLake.selectedProperty().set(false);
			toggleDrawSiphon.selectedProperty().set(false);
			toggleDrawMinus.selectedProperty().set(false);
			toggleDrawPlus.selectedProperty().set(false);
			toggleDrawStar.selectedProperty().set(false);
			toggleDrawPoint.selectedProperty().set(false);
			toggleDrawSand.selectedProperty().set(false);
			toggleDrawArrow.selectedProperty().set(false);
			toggleDrawWind.selectedProperty().set(false);
			toggleDrawWindLight.selectedProperty().set(false);
			toggleDrawWindStrong.selectedProperty().set(false);
			toggleDrawTite.selectedProperty().set(false);
			toggleDrawMite.selectedProperty().set(false);
			toggleDrawNate.selectedProperty().set(false);
			toggleDrawHelic.selectedProperty().set(false);
			toggleDrawStraw.selectedProperty().set(false);
			toggleDrawSurvey.selectedProperty().set(false);
			toggleDrawSurveyDash.selectedProperty().set(false);
			toggleDrawProfil.selectedProperty().set(false);
			toggleDrawDebris.selectedProperty().set(false);
			toggleDrawStone.selectedProperty().set(false);
			toggleDrawRock.selectedProperty().set(false);
			toggleDrawLine.selectedProperty().set(false);
			toggleDrawLineP.selectedProperty().set(false);
			toggleDrawHeader.selectedProperty().set(false);
			toggleDrawGrid.selectedProperty().set(false);
			toggleDrawGridProfile.selectedProperty().set(false);
			toggleDrawEntry.selectedProperty().set(false);
			toggleDrawNorth.selectedProperty().set(false);
			toggleDrawScaleH.selectedProperty().set(false);
			toggleDrawScaleV.selectedProperty().set(false);
			toggleDrawStraight.selectedProperty().set(false);
			toggleDrawPointer.selectedProperty().set(false);
			toggleDrawCurve.selectedProperty().set(false);
			toggleDrawFrame.selectedProperty().set(false);
			toggleDrawBitmap.selectedProperty().set(false);
			toggleDrawBitmapFit.selectedProperty().set(false);
			toggleDrawCircle.selectedProperty().set(false);
			toggleDrawPoly.selectedProperty().set(false);
			toggleDrawFrameFill.selectedProperty().set(false);
			toggleDrawCircleFill.selectedProperty().set(false);
			toggleDrawPolyFill.selectedProperty().set(false);
			toggleDrawFloodFill.selectedProperty().set(false);
			// Keep the outline toggle and filter for flood fill and close operations
			if (event==null || 
				!(event.getSource().equals(toggleDrawFloodFill) || event.getSource().equals(toggleDrawClose)) ) {
				// The outline filter survives only for flood fill and close, which use it; a
				// symbol choice, with a null event, clears it too.
				toggleDrawUmrandung.selectedProperty().set(false);
				// All other operations use no filter
				plan2DController.setFilter(false);
			}
			toggleDrawText1.selectedProperty().set(false);
			toggleDrawText2.selectedProperty().set(false);
			toggleDrawText3.selectedProperty().set(false);
		}
		
		// Wiederholtes Zeichnen eines Symbols
		if (event==null ) {
			// Neues Symbol setzen
			if (comboboxSymbol.getValue()!=null) {
				// A chosen symbol becomes the drawing type. Unless the colour lock is on, its line
				// colour and, for filled symbols, its fill colour go to the pickers and the plan;
				// unfilled symbols get a transparent fill.
				plan2DController.setType(SYMBOL);
				plan2DController.setSymbol(comboboxSymbol.getValue());
				if (!toggleLock.selectedProperty().get()) {
					Color color = comboboxSymbol.getValue().getColor();
					colorPicker.setValue(color);
					plan2DController.setColor(color);
					Color colorFill = comboboxSymbol.getValue().getFillColor();
					if (!comboboxSymbol.getValue().isFill()) {
						colorFill = Color.TRANSPARENT;
					}
					colorPickerFill.setValue(colorFill);
					plan2DController.setColorFill(colorFill);
				}
				// Nur wenn kein Element selektiert ist
				if (zeichnung==null || !zeichnung.isElementSelected()) {
					handleDrawElement();
				}
				
				// Unteroptionen zur Symbol nicht verfügbar?
				toggleDrawLineCont.selectedProperty().set(false);
				// Drawing mode is entered only when no element is selected, so a selection being
				// edited keeps its mode; line styles do not apply to symbols and are cleared.
				toggleDrawDash.selectedProperty().set(false);
				toggleDrawLinePoint.selectedProperty().set(false);
				toggleDrawDashPoint.selectedProperty().set(false);
				toggleDrawPuit.selectedProperty().set(false);
				toggleDrawPuitSmall.selectedProperty().set(false);
				toggleDrawRessaut.selectedProperty().set(false);
				toggleDrawUnder.selectedProperty().set(false);
				toggleDrawCeiling.selectedProperty().set(false);
				toggleDrawSinter.selectedProperty().set(false);
			}
			// Symbol handling ends here; with no symbol chosen a null event changes nothing.
			return;
		}
		// Tool buttons behave like radio buttons, so a second click must not deselect them and the
		// source is forced on. The small, entry-line and water-dash modifiers are real on/off
		// switches and keep their clicked state.
		if (!event.getSource().equals(toggleDrawSmall) 
				&& !event.getSource().equals(toggleDrawEntryLine)
				&& !event.getSource().equals(toggleDrawWaterDash)) {
			((ToggleButton) event.getSource()).selectedProperty().set(true);
		}
		// Default colours: palette entry 0 and no fill. setType decides at the end whether colours
		// are applied; it starts true for every tool.
		Color color = mainApp.getDataModel().getFarben().getSymbolFarbe(0L);
		Color colorFill = Color.TRANSPARENT;
		boolean setType = true;

		
		// Weights 1 to 3 are exclusive. They set setType false, but the style chain below sets it
		// true again whenever a line style is active, so the type and colour are recomputed.
		if (event.getSource().equals(toggleDrawLine1)) {
			// Linientyp 1
			toggleDrawLine1.selectedProperty().set(true);
			toggleDrawLine2.selectedProperty().set(false);
			toggleDrawLine3.selectedProperty().set(false);
			setType = false;
		} else if (event.getSource().equals(toggleDrawLine2)) {
			// Linientyp 2
			toggleDrawLine1.selectedProperty().set(false);
			toggleDrawLine2.selectedProperty().set(true);
			toggleDrawLine3.selectedProperty().set(false);
			setType = false;
		} else if (event.getSource().equals(toggleDrawLine3)) {
			// Linientyp 3
			toggleDrawLine1.selectedProperty().set(false);
			toggleDrawLine2.selectedProperty().set(false);
			toggleDrawLine3.selectedProperty().set(true);
			setType = false;
		} else if (event.getSource().equals(toggleDrawEntryLine)) {
			// Eingangslinie
			setType = false;
		} else if (event.getSource().equals(toggleDrawSmall)) {
			// Kleine Symbole
			setType = false;
		} else if (event.getSource().equals(toggleDrawWaterDash)) {
			// Gestrichelte Darstellung
			setType = false;
		} else {
			
			// Alle Linienarten zurücksetzen
			toggleDrawLineCont.selectedProperty().set(false);
			// Any other button clears all ten line styles and then reselects the clicked one if it
			// is a style, and the symbol is dropped. A tool that is not a style leaves all styles
			// cleared, so the style chain below falls through to the tool checks.
			toggleDrawDash.selectedProperty().set(false);
			toggleDrawLinePoint.selectedProperty().set(false);
			toggleDrawDashPoint.selectedProperty().set(false);
			toggleDrawPuit.selectedProperty().set(false);
			toggleDrawPuitSmall.selectedProperty().set(false);
			toggleDrawRessaut.selectedProperty().set(false);
			toggleDrawUnder.selectedProperty().set(false);
			toggleDrawCeiling.selectedProperty().set(false);
			toggleDrawSinter.selectedProperty().set(false);
			
			// Linienart
			if (event.getSource().equals(toggleDrawLineCont)) {
				toggleDrawLineCont.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawDash)) {
				toggleDrawDash.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawLinePoint)) {
				toggleDrawLinePoint.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawDashPoint)) {
				toggleDrawDashPoint.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawPuit)) {
				toggleDrawPuit.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawPuitSmall)) {
				toggleDrawPuitSmall.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawRessaut)) {
				toggleDrawRessaut.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawUnder)) {
				toggleDrawUnder.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawCeiling)) {
				toggleDrawCeiling.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawSinter)) {
				toggleDrawSinter.selectedProperty().set(true);
			}
			// Symbol-Comboboxes zurücksetzen
			comboboxSymbol.setValue(null);
			plan2DController.setSymbol(null);
		}
		
		// Zeichnen-Typ setzen
		if (toggleDrawLineCont.isSelected()) {
			// Durchgezogene Linien
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawEntryLine.isSelected()) {
					// Type is style by weight by modifiers. Continuous lines have no small
					// variant, only the entry-line suffix _E: weight 1 gives LINE_1, or LINE_1_E
					// with the entry line on.
					plan2DController.setType(LINE_1);
				} else {
					plan2DController.setType(LINE_1_E);
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawEntryLine.isSelected()) {
					plan2DController.setType(LINE_2);
				} else {
					plan2DController.setType(LINE_2_E);
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawEntryLine.isSelected()) {
					plan2DController.setType(LINE_3);
				} else {
					plan2DController.setType(LINE_3_E);
				}
			}
			setType = true;
		} else if (toggleDrawDash.isSelected()) {
			// Gestrichelte Linien
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					// Dashed lines look at weight, then small (the _2 variants), then entry line:
					// weight 2 with small and entry gives DASH_2_2_E.
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_1);
					} else {
						plan2DController.setType(DASH_1_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_1_2);
					} else {
						plan2DController.setType(DASH_1_2_E);
					}
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_2);
					} else {
						plan2DController.setType(DASH_2_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_2_2);
					} else {
						plan2DController.setType(DASH_2_2_E);
					}
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_3);
					} else {
						plan2DController.setType(DASH_3_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_3_2);
					} else {
						plan2DController.setType(DASH_3_2_E);
					}
				}
			}
			setType = true;
		} else if (toggleDrawDashPoint.isSelected()) {
			// Gestrichpunktete Linien
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						// Dash-dot lines use DASH_4 to DASH_6 for weights 1 to 3, with the same
						// small and entry suffixes.
						plan2DController.setType(DASH_4);
					} else {
						plan2DController.setType(DASH_4_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_4_2);
					} else {
						plan2DController.setType(DASH_4_2_E);
					}
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_5);
					} else {
						plan2DController.setType(DASH_5_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_5_2);
					} else {
						plan2DController.setType(DASH_5_2_E);
					}
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_6);
					} else {
						plan2DController.setType(DASH_6_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_6_2);
					} else {
						plan2DController.setType(DASH_6_2_E);
					}
				}
			}
			setType = true;
		} else if (toggleDrawLinePoint.isSelected()) {
			// Punktierte Linien
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						// Dotted lines follow the same scheme with DOT_1 to DOT_3.
						plan2DController.setType(DOT_1);
					} else {
						plan2DController.setType(DOT_1_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DOT_1_2);
					} else {
						plan2DController.setType(DOT_1_2_E);
					}
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DOT_2);
					} else {
						plan2DController.setType(DOT_2_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DOT_2_2);
					} else {
						plan2DController.setType(DOT_2_2_E);
					}
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DOT_3);
					} else {
						plan2DController.setType(DOT_3_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DOT_3_2);
					} else {
						plan2DController.setType(DOT_3_2_E);
					}
				}
			}
			setType = true;
		} else if (toggleDrawPuit.isSelected()) {
			// Schächte
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						// Shafts (PUIT_1 to PUIT_3), small shafts (PUIT_4 to PUIT_6) and steps
						// (RESS_1 to RESS_3) follow the same weight, small and entry scheme.
						plan2DController.setType(PUIT_1);
					} else {
						plan2DController.setType(PUIT_1_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_1_2);
					} else {
						plan2DController.setType(PUIT_1_2_E);
					}
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_2);
					} else {
						plan2DController.setType(PUIT_2_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_2_2);
					} else {
						plan2DController.setType(PUIT_2_2_E);
					}
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_3);
					} else {
						plan2DController.setType(PUIT_3_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_3_2);
					} else {
						plan2DController.setType(PUIT_3_2_E);
					}
				}
			}
			setType = true;
		} else if (toggleDrawPuitSmall.isSelected()) {
			// Kleine Schächte
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_4);
					} else {
						plan2DController.setType(PUIT_4_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_4_2);
					} else {
						plan2DController.setType(PUIT_4_2_E);
					}
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_5);
					} else {
						plan2DController.setType(PUIT_5_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_5_2);
					} else {
						plan2DController.setType(PUIT_5_2_E);
					}
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_6);
					} else {
						plan2DController.setType(PUIT_6_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_6_2);
					} else {
						plan2DController.setType(PUIT_6_2_E);
					}
				}
			}
			setType = true;
		} else if (toggleDrawRessaut.isSelected()) {
			// Ressauts
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(RESS_1);
					} else {
						plan2DController.setType(RESS_1_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(RESS_1_2);
					} else {
						plan2DController.setType(RESS_1_2_E);
					}
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(RESS_2);
					} else {
						plan2DController.setType(RESS_2_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(RESS_2_2);
					} else {
						plan2DController.setType(RESS_2_2_E);
					}
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(RESS_3);
					} else {
						plan2DController.setType(RESS_3_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(RESS_3_2);
					} else {
						plan2DController.setType(RESS_3_2_E);
					}
				}
			}
			setType = true;
		} else if (toggleDrawUnder.isSelected()) {
			// Überhänge
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					// Overhang, ceiling and sinter lines have no entry-line variant; weight 2
					// without small maps to UNDER, with small to UNDER_2.
					plan2DController.setType(UNDER_1);
				} else {
					plan2DController.setType(UNDER_1_2);
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(UNDER);
				} else {
					plan2DController.setType(UNDER_2);
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(UNDER_3);
				} else {
					plan2DController.setType(UNDER_3_2);
				}
			}
			setType = true;
		} else if (toggleDrawCeiling.isSelected()) {
			// Wölbungen
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(CEILING_1);
				} else {
					plan2DController.setType(CEILING_1_2);
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(CEILING_2);
				} else {
					plan2DController.setType(CEILING_2_2);
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(CEILING_3);
				} else {
					plan2DController.setType(CEILING_3_2);
				}
			}
			setType = true;
		} else if (toggleDrawSinter.isSelected()) {
			// Sinter
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(SINTER_1);
				} else {
					plan2DController.setType(SINTER_1_2);
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(SINTER_2);
				} else {
					plan2DController.setType(SINTER_2_2);
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(SINTER_3);
				} else {
					plan2DController.setType(SINTER_3_2);
				}
			}
			setType = true;
		} else if (toggleDrawWater00.isSelected()) {
			// Wasserlinie
			if (!toggleDrawWaterDash.isSelected()) {
				// Water lines ignore weight and small; the water-dash toggle picks the _D variant,
				// and all five use palette entry 1.
				plan2DController.setType(WATER_00);
			} else {
				plan2DController.setType(WATER_00_D);
			}
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
			setType = true;
		} else if (toggleDrawWater0.isSelected()) {
			// Wasserlinie
			if (!toggleDrawWaterDash.isSelected()) {
				plan2DController.setType(WATER_0);
			} else {
				plan2DController.setType(WATER_0_D);
			}
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
			setType = true;
		} else if (toggleDrawWater1.isSelected()) {
			// Wasserlinie
			if (!toggleDrawWaterDash.isSelected()) {
				plan2DController.setType(WATER_1);
			} else {
				plan2DController.setType(WATER_1_D);
			}
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
			setType = true;
		} else if (toggleDrawWater2.isSelected()) {
			// Wasserlinie
			if (!toggleDrawWaterDash.isSelected()) {
				plan2DController.setType(WATER_2);
			} else {
				plan2DController.setType(WATER_2_D);
			}
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
			setType = true;
		} else if (toggleDrawWater3.isSelected()) {
			// Wasserlinie
			if (!toggleDrawWaterDash.isSelected()) {
				plan2DController.setType(WATER_3);
			} else {
				plan2DController.setType(WATER_3_D);
			}
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
			setType = true;
		} else if (event.getSource().equals(toggleDrawClose)) {
			// Umrandung
			plan2DController.setType(CLOSE);
		} else if (event.getSource().equals(toggleDrawLineIso)) {
			// The remaining tools are matched by the clicked button. Each sets its type and, where
			// given, a line colour and a fill colour from palette entries; tools without one keep
			// entry 0 and no fill. setType stays true for them, so these colours are applied below
			// unless locked.
			plan2DController.setType(LINE_ISO);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(4L);
		} else if (event.getSource().equals(toggleDrawArrow)) {
			// Richtungspfeil
			plan2DController.setType(ARROW);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(4L);
		} else if (event.getSource().equals(toggleDrawCrack)) {
			// Riss
			plan2DController.setType(CRACK);
		} else if (event.getSource().equals(toggleDrawSand)) {
			// Sand
			plan2DController.setType(SAND);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
		} else if (event.getSource().equals(toggleDrawMinus)) {
			// Farbe setzen: Minus
			plan2DController.setType(MINUS);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(6L);
		} else if (event.getSource().equals(toggleDrawPlus)) {
			// Farbe setzen: Plus
			plan2DController.setType(PLUS);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(5L);
		} else if (event.getSource().equals(toggleDrawStar)) {
			// Farbe setzen: * Stern
			plan2DController.setType(STAR);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);
		} else if (event.getSource().equals(toggleDrawWind)) {
			// Windrichtung
			plan2DController.setType(WIND);
		} else if (event.getSource().equals(toggleDrawWindLight)) {
			// Windstärke
			plan2DController.setType(WIND_L);
		} else if (event.getSource().equals(toggleDrawWindStrong)) {
			// Windstärke
			plan2DController.setType(WIND_S);
		} else if (event.getSource().equals(toggleDrawTite)) {
			// Tite
			plan2DController.setType(TITE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);
		} else if (event.getSource().equals(toggleDrawMite)) {
			// Mite
			plan2DController.setType(MITE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);
		} else if (event.getSource().equals(toggleDrawNate)) {
			// Nate
			plan2DController.setType(NATE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);
		} else if (event.getSource().equals(toggleDrawHelic)) {
			// Helix
			plan2DController.setType(HELIC);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);
		} else if (event.getSource().equals(toggleDrawStraw)) {
			// Straw
			plan2DController.setType(STRAW);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);
		} else if (event.getSource().equals(toggleDrawPoint)) {
			// Meßpunkte
			plan2DController.setType(POINT);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(2L);
		} else if (event.getSource().equals(toggleDrawSurvey)) {
			// Vermessungslinie
			plan2DController.setType(SURVEY);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(2L);
		} else if (event.getSource().equals(toggleDrawSurveyDash)) {
			// Vermessungslinie gestrichelt
			plan2DController.setType(SURVEY_DASH);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(2L);
		} else if (event.getSource().equals(toggleDrawProfil)) {
			// Profillinie
			plan2DController.setType(PROFIL);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(2L);
		} else if (event.getSource().equals(toggleDrawSource)) {
			// Quelle
			plan2DController.setType(SOURCE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
		} else if (event.getSource().equals(toggleDrawFlow)) {
			// Fluß
			plan2DController.setType(FLOW);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
		} else if (event.getSource().equals(toggleDrawPonor)) {
			// Ponor
			plan2DController.setType(PONOR);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
		} else if (event.getSource().equals(toggleDrawFill)) {
			// Füllung
			plan2DController.setType(FILL);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
		} else if (event.getSource().equals(toggleDrawLake)) {
			// See
			plan2DController.setType(LAKE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
		} else if (event.getSource().equals(toggleDrawSiphon)) {
			// Siphon
			plan2DController.setType(SIPHON);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
		} else if (event.getSource().equals(toggleDrawDebris)) {
			// Blockhalden
			plan2DController.setType(DEBRIS);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
			// Debris, stones, rocks and the two line tools share line entry 3 and fill entry 9.
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);
		} else if (event.getSource().equals(toggleDrawStone)) {
			// Steine
			plan2DController.setType(STONE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);
		} else if (event.getSource().equals(toggleDrawRock)) {
			// Felsen
			plan2DController.setType(ROCK);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);
		} else if (event.getSource().equals(toggleDrawLine)) {
			// Linie
			plan2DController.setType(LINE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);
		} else if (event.getSource().equals(toggleDrawLineP)) {
			// Linie für Profil
			plan2DController.setType(LINE_P);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);
		} else if (event.getSource().equals(toggleDrawHeader)) {
			// Kopfinformationen
			plan2DController.setType(HEADER);
		} else if (event.getSource().equals(toggleDrawGrid)) {
			// Gitter
			plan2DController.setType(GRID);
		} else if (event.getSource().equals(toggleDrawGridProfile)) {
			// Gitter Profil
			plan2DController.setType(GRID_P);
		} else if (event.getSource().equals(toggleDrawEntry)) {
			// Plan-Eingang
			plan2DController.setType(ENTRY);
		} else if (event.getSource().equals(toggleDrawNorth)) {
			// Plan Nordpfeil
			plan2DController.setType(NORTH);
		} else if (event.getSource().equals(toggleDrawScaleH)) {
			// Horizontale Skalierungsleiste
			plan2DController.setType(SCALE_H);
		} else if (event.getSource().equals(toggleDrawScaleV)) {
			// Vertikale Skalierungsleiste
			plan2DController.setType(SCALE_V);
		} else if (event.getSource().equals(toggleDrawStraight)) {
			// Gerade Linien
			plan2DController.setType(STRAIGHT);
		} else if (event.getSource().equals(toggleDrawPointer)) {
			// Pfeil
			plan2DController.setType(POINTER);
		} else if (event.getSource().equals(toggleDrawCurve)) {
			// Freihandlinien
			plan2DController.setType(CURVE);
		} else if (event.getSource().equals(toggleDrawFrame)) {
			// Rahmen
			plan2DController.setType(FRAME);
		} else if (event.getSource().equals(toggleDrawBitmap)) {
			// Bitmaps im Bild
			plan2DController.setType(BITMAP);
		} else if (event.getSource().equals(toggleDrawBitmapFit)) {
			// Bitmaps passend eingefügt
			plan2DController.setType(BITMAP_FIT);
		} else if (event.getSource().equals(toggleDrawCircle)) {
			// Kreise
			plan2DController.setType(CIRCLE);
		} else if (event.getSource().equals(toggleDrawPoly)) {
			// Polygon
			plan2DController.setType(POLY);
		} else if (event.getSource().equals(toggleDrawFrameFill)) {
			// Rahmen Fill
			plan2DController.setType(FRAME_FILL);
			// Filled frame, circle, polygon and flood fill use fill entry 8 and keep line entry 0.
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(8L);
		} else if (event.getSource().equals(toggleDrawCircleFill)) {
			// Kreise Fill
			plan2DController.setType(CIRCLE_FILL);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(8L);
		} else if (event.getSource().equals(toggleDrawPolyFill)) {
			// Polygon Fill
			plan2DController.setType(POLY_FILL);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(8L);
		} else if (event.getSource().equals(toggleDrawFloodFill)) {
			// Flood fill
			plan2DController.setType(FLOOD);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(8L);
		} else if (event.getSource().equals(toggleDrawText1)) {
			// Text
			plan2DController.setType(TEXT_A);
		} else if (event.getSource().equals(toggleDrawText2)) {
			// Text
			plan2DController.setType(TEXT_T);
		} else if (event.getSource().equals(toggleDrawText3)) {
			// Text
			plan2DController.setType(TEXT_C);
		} 
		
		// Modifiers pass their own state to the plan; every other click lets the plan refresh its
		// line type.
		if (event.getSource().equals(toggleDrawSmall)) {
			plan2DController.setSmallLineType(toggleDrawSmall.isSelected());
		} else if(event.getSource().equals(toggleDrawEntryLine)) {
			plan2DController.setEntryLineType(toggleDrawEntryLine.isSelected());
		} else {
			plan2DController.setLineType();
		}
		
		// Farbe, wenn nicht gesperrt
		if (setType) {
			// Colours reach the pickers and the plan only for type changes and only when the lock
			// is off; a modifier click with no active line style leaves setType false and the
			// colours alone.
			if (!toggleLock.selectedProperty().get()) {
				colorPicker.setValue(color);
				plan2DController.setColor(color);
				colorPickerFill.setValue(colorFill);
				plan2DController.setColorFill(colorFill);
			}
		}
	}

	
	/**
	 * Radio-like set of the five drawing modes; the template adjust toggle is always cleared, and
	 * null clears everything.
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
		// Only on the drawing tab: clears the mode toggles and puts the plan into plain viewing
		// with the default cursor.
		if (tabPane.getSelectionModel().getSelectedItem() != tabZeichnung)
			return;

		setToggleDraw(null);

		plan2DController.switchModus(DrawModus.VIEW);
		plan2DController.setCursor(Cursor.DEFAULT);
	}

		
	/**
	 * Tab and mode queries for other controllers; isZeichnen, isAuswahl and isVerschieben also
	 * require the elements tab.
	 */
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
		// setSelected already fires the toggle's selection listener, which calls
		// handleAuswahlExpand unless ansichtLaden is set; the explicit call follows it.
		toggleRibbonExpand.setSelected(! toggleRibbonExpand.isSelected());
		handleAuswahlExpand();
	}

	

	public void setRegelAuswahl() {		
		// Setting the combo box fires its value listener, which stores the rule and selects table
		// lines; skipped when AUSWAHL is already stored.
		if (mainApp.getDataModel().getRibbon().getRegel() != Regel.AUSWAHL) {
			comboboxRibbonRegel.setValue(Regel.AUSWAHL);
		}
	}

	public void loadSymbole() {
		// Refreshes the symbol filter, refills the combo box and shows up to 16 rows: 5 symbols
		// give 5 rows, 40 give 16.
		mainApp.getDataModel().setFilteredSymbole(true);
		
		comboboxSymbol.getItems().clear();
		comboboxSymbol.getItems().addAll(FXCollections.observableArrayList(mainApp.getDataModel().getFilteredSymbole()));
		comboboxSymbol.setVisibleRowCount(Math.min(16, mainApp.getDataModel().getFilteredSymbole().size()));
	}

	public void selectSymbol(Symbol symbol) {
		loadSymbole();

		// A symbol missing from the filtered list stays unselected.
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
			// With the toggle on, the settings pane opens at the symbols section with the current
			// symbol; off returns to element editing.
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
		// Refilling the combo box would fire the value listener and switch tools, so ansichtLaden
		// mutes it; the previous choice is kept only if it is still in the filtered list.
		ansichtLaden = true;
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
		// Stores the pattern flag, enters drawing mode unless an element is selected, and
		// reselects the current symbol from the refreshed list.
		mainApp.getDataModel().getRibbon().setMuster(toggleMuster.isSelected());
		
		if (zeichnung == null || !zeichnung.isElementSelected())
			handleDrawElement();
		selectSymbol(comboboxSymbol.getValue());
	}

	
	@FXML
	public void handlePolyline() {
		// Polyline mode is stored in the Ribbon and passed to the plan.
		mainApp.getDataModel().getRibbon().setPolyline(togglePolyline.isSelected());
		plan2DController.setPolyline(togglePolyline.isSelected());
	}

	
	@FXML
	public void handleDrawUmrandung() {
		// The outline filter is only useful with flood fill or close; turning it on with neither
		// active fires the flood fill button, whose handler keeps the outline toggle.
		plan2DController.setFilter(toggleDrawUmrandung.isSelected());
		
		// suche umrandungen, sonst keine sinnvolle Nutzungsmöglichkeit
		if (toggleDrawUmrandung.isSelected()) {
			if (! toggleDrawFloodFill.isSelected() && ! toggleDrawClose.isSelected())
				toggleDrawFloodFill.fire();
		}
	}

	
	public void loadColorTemplates() {
		// Refills the template list from the model's sorted templates with 16 visible rows.
		comboboxColorTemplate.getItems().clear();
		comboboxColorTemplate.getItems().addAll(FXCollections.observableArrayList(mainApp.getDataModel().getSortedColorTemplates()));
		comboboxColorTemplate.setVisibleRowCount(16);
	}

	public void handleColorTemplates_Showing() {
		// Same muted refresh as for symbols, keeping the chosen template if it still exists.
		ansichtLaden = true;
		ColorTemplate auswahl = comboboxColorTemplate.getValue();

		loadColorTemplates();
		if (mainApp.getDataModel().getSortedColorTemplates().indexOf(auswahl) < 0)
			comboboxColorTemplate.getSelectionModel().clearSelection();
		else
			comboboxColorTemplate.getSelectionModel().select(auswahl);					
		ansichtLaden = false;
	}

	/**
	 * From the drawing tab this first switches to the elements tab, whose listener runs
	 * viewElemente; on any other tab it does nothing. With a drawing the plan enters drawing mode.
	 */
	@FXML
	public void handleDrawElement() {
		// wechsle den Tab-Modus
		if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) 
			tabPane.getSelectionModel().select(tabElemente);
		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;
		
		setToggleDraw(toggleDrawElement);
		
		if (plan2DController.getZeichnung() == null)
			return;

		plan2DController.switchModus(DrawModus.DRAW);
		plan2DController.setCursor(Cursor.TEXT);
	}

	/**
	 * Deferred with runLater so it runs after the tab listener's viewElemente, which would
	 * otherwise select the element toggle over the change toggle.
	 */
	@FXML
	public void handleDrawChange() {
		// wechsle den Tab-Modus
		if (tabPane.getSelectionModel().getSelectedItem() == tabZeichnung) 
			tabPane.getSelectionModel().select(tabElemente);
		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;
		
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

	/**
	 * Deferred like the change handler. With nothing selected the plan and the drawing enter
	 * MOVE_1; otherwise MOVE applies to the selection.
	 */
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

	/**
	 * Deferred like the other mode handlers, and only with a drawing.
	 */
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
		    	// Read before setToggleDraw changes the toggles, since isZeichnen checks the
		    	// element toggle.
		    	boolean isZeichnen = isZeichnen();
		    	
				setToggleDraw(toggleDrawDelete);

				// No selection, or the MOVE_1 state, enters delete mode with a custom cursor whose
				// hotspot is at 16,16. Otherwise the selection is deleted at once and the plan
				// returns to selecting, keeping the element toggle if the user was drawing.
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
	
						setToggleDraw(toggleDrawElement);
						
						plan2DController.switchModus(DrawModus.SELECT);
						Image cursorImage = new Image("/de/bratator/images/cursor_draw.png");
						plan2DController.setCursor(new ImageCursor(cursorImage, 4, 28));
					}
				}
		    };
		});
	}

	/**
	 * Cut and copy work only on the elements tab with a drawing; the element details pane is
	 * hidden first.
	 */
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
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;

		if (plan2DController.getZeichnung() == null)
			return;

		elementController.setVisible(false);
		plan2DController.copyDraw();
	}

	/**
	 * Pastes after the tab listener has run, then switches to moving with a hand cursor.
	 */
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
		    	
				setToggleDraw(toggleDrawMove);
				plan2DController.setModus(DrawModus.MOVE);				
				plan2DController.setCursor(Cursor.HAND);
		    };
		});
	}

	/**
	 * Deferred switch to selection mode with a crosshair cursor.
	 */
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

	/**
	 * Clips the single selected element at the start coordinate with the given key mode; with zero
	 * or several selected it switches to selection mode instead.
	 */
	public void handleDrawClip(KeyModusTypes keyModus) {		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;

		if (plan2DController.getZeichnung() == null)
			return;
		
		if (plan2DController.getZeichnung().countElementSelected() == 1) {
			plan2DController.getZeichnung().clipSelected(plan2DController.getStartKoor(), keyModus);
			plan2DController.draw();
		} else {
			setToggleDraw(toggleDrawSelect);

			plan2DController.switchModus(DrawModus.SELECT);
			plan2DController.setCursor(Cursor.CROSSHAIR);
		}
	}

	/**
	 * Deletes the point at the start coordinate of the single selected element; otherwise switches
	 * to selection mode.
	 */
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

	/**
	 * Joins exactly two selected lines; any other count switches to selection mode.
	 */
	public void handleDrawConnect() {		
		if (tabPane.getSelectionModel().getSelectedItem() != tabElemente)
			return;

		if (plan2DController.getZeichnung() == null)
			return;
		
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
		
		// Undo follows the visible pane: the data table undoes model changes, the 2D plan undoes
		// drawing changes, and the matching tab is selected first. With neither visible nothing
		// happens.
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
		
		// Redo is routed the same way as undo.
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
		// Passes the picker colour to the plan and hands focus back to it; the fill handler does
		// the same for the fill colour.
		plan2DController.changeColor(colorPicker.getValue());
		plan2DController.requestFocus();
	}

	@FXML
	public void handleDrawColorFill() {
		plan2DController.changeColorFill(colorPickerFill.getValue());
		plan2DController.requestFocus();
	}

	@FXML
	public void handleDrawFront() {
		// Front and back form a radio-like pair; setFront tells the plan which one is active.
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
		// Only with the plan visible and a drawing; the toggle decides whether the drawing shows
		// survey lines.
		if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
			mainApp.getDataModel().setSaved(false);			

			toggleDrawMesslinien.requestFocus();

			zeichnung.setDrawMesslinien(toggleDrawMesslinien.selectedProperty().get());
			cavelistController.drawCaves();
		}
	}

	
	@FXML
	private void handleDraw_Wizard() {
		// A first drawing is created when none exists but caves are selected.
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

			
			// The two wizard options are remembered in preferences before the cancel check.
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
			
			prefs.putBoolean("LinienÜberschreiben", cb1.isSelected());
			prefs.putBoolean("LinienFarben", cb2.isSelected());
			
			if (result.get() == buttonTypeCancel)
		    	return;
			
			// The filtered lines hold the survey data only while the drawing shows them.
			zeichnung.setDrawMesslinien(true);
			cavelistController.drawCaves();
			// Farben setzen
			colorPicker.setValue(mainApp.getDataModel().getFarben().getSymbolFarbe(2L));
			plan2DController.setColor(mainApp.getDataModel().getFarben().getSymbolFarbe(2L));
			handleDrawFront();
			plan2DController.drawWizard(prefs.getBoolean("LinienÜberschreiben", true), prefs.getBoolean("LinienFarben", true));

			mainApp.getDataModel().setSaved(false);			
			// Survey lines are hidden again afterwards, whatever they showed before.
			zeichnung.setDrawMesslinien(false);				
			cavelistController.drawCaves();		
		}		
	}

    /**
     * Radio-like text style buttons; each handler sets the style in the plan and applies it with
     * setTextStyle.
     */
    private void setToggleFontStyle(ToggleButton button) {
        toggleDrawStyleNormal.selectedProperty().set(false);
        toggleDrawStyleBold.selectedProperty().set(false);
        toggleDrawStyleItalic.selectedProperty().set(false);
        if (button != null) button.selectedProperty().set(true);
    }

    @FXML
    private void handleDrawStyleNormal() {
        setToggleFontStyle(toggleDrawStyleNormal);
        plan2DController.setStyle(FontStyle.NORMAL);
        plan2DController.setTextStyle();
    }

    @FXML
    private void handleDrawStyleBold() {
        setToggleFontStyle(toggleDrawStyleBold);
        plan2DController.setStyle(FontStyle.BOLD);
        plan2DController.setTextStyle();
    }

    @FXML
    private void handleDrawStyleItalic() {
        setToggleFontStyle(toggleDrawStyleItalic);
        plan2DController.setStyle(FontStyle.ITALIC);
        plan2DController.setTextStyle();
    }

    /**
     * Radio-like text alignment buttons; applied with setTextAlign.
     */
    private void setToggleFontAlign(ToggleButton button) {
        toggleDrawAlignLeft.selectedProperty().set(false);
        toggleDrawAlignCenter.selectedProperty().set(false);
        toggleDrawAlignRight.selectedProperty().set(false);
        if (button != null) button.selectedProperty().set(true);
    }

    @FXML
    private void handleDrawAlignLeft() {
        setToggleFontAlign(toggleDrawAlignLeft);
        plan2DController.setAlign(FontAlign.LEFT);
        plan2DController.setTextAlign();
    }

    @FXML
    private void handleDrawAlignCenter() {
        setToggleFontAlign(toggleDrawAlignCenter);
        plan2DController.setAlign(FontAlign.CENTER);
        plan2DController.setTextAlign();
    }

    @FXML
    private void handleDrawAlignRight() {
        setToggleFontAlign(toggleDrawAlignRight);
        plan2DController.setAlign(FontAlign.RIGHT);
        plan2DController.setTextAlign();
    }

    @FXML
    public void handleVorlageLaden() {
        // Loads a tracing template, a bitmap, point cloud or vector file, into the drawing,
        // creating a first drawing when needed.
        if (plan2DController != null && plan2DController.isVisible() && cavelistController.getSelectedCaves().size() >= 1 && zeichnung == null) {
            zeichnung = drawingController.addFirstDrawing();
            drawingController.loadDrawing(cavelistController.getSelectedCaves());
        }
        if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(Messages.getString("RibbonController.VorlageLaden"));
            fileChooser.getExtensionFilters().addAll(
                    new ExtensionFilter(Messages.getString("RibbonController.Vorlage"), "*.jpg", "*.png", "*.csv", "*.txt", "*.dxf", "*.svg"),
                    new ExtensionFilter("Bitmap", "*.jpg", "*.png"),
                    new ExtensionFilter("Cloud", "*.csv", "*.txt"),
                    new ExtensionFilter("PocketTopo", "*.dxf"),
                    new ExtensionFilter("Qave", "*.svg"),
                    new ExtensionFilter("SexyTopo", "*.svg"),
                    new ExtensionFilter("TopoDroid", "*.dxf"),
                    new ExtensionFilter(Messages.getString("RibbonController.AlleDateien"), "*.*"));
            // The template folder is remembered under its own preference key.
            String path = prefs.get("draftPath", "");
            File draft = new File(path);
            File dir = draft.getParentFile();
            if (dir != null && dir.exists()) {
                fileChooser.setInitialDirectory(dir);
            } else fileChooser.setInitialDirectory(new File("."));
            draft = fileChooser.showOpenDialog(mainApp.getStage());
            if (draft != null) {
                prefs.put("draftPath", draft.getPath());
                if (zeichnung != null) {
                    mainApp.getDataModel().setSaved(false);
                    zeichnung.setDraftFile(draft.getPath());
                    // vector and point-cloud templates are placed at the first selected cave, bitmaps at the zoom point
                    if (draft.getPath().toLowerCase().endsWith(".dxf") ||
                        draft.getPath().toLowerCase().endsWith(".svg") ||
                        draft.getPath().toLowerCase().endsWith(".csv") ||
                        draft.getPath().toLowerCase().endsWith(".txt")) {
                        // The extension test ignores case, so ".DXF" counts. Vector and
                        // point-cloud files anchor at the first selected cave in the coordinates
                        // of the current display: X and Y in plan, Lx and Z in the longitudinal
                        // section, P and Z in profile, the zoom point elsewhere; they start at
                        // zoom 100.
                        ObservableList<Höhle> selectedCaves = cavelistController.getSelectedCaves();
                        if (!selectedCaves.isEmpty()) {
                            DisplayTypes modus = mainApp.getDataModel().getAnsicht().getDisplayType();
                            if (modus == DisplayTypes.GRUNDRISS) {
                                zeichnung.setDraftX(selectedCaves.get(0).getX());
                                zeichnung.setDraftY(selectedCaves.get(0).getY());
                            } else if (modus == DisplayTypes.LÄNGSSCHNITT) {
                                zeichnung.setDraftX(selectedCaves.get(0).getLx());
                                zeichnung.setDraftY(selectedCaves.get(0).getZ());
                            } else if (modus == DisplayTypes.PROFIL) {
                                zeichnung.setDraftX(selectedCaves.get(0).getP());
                                zeichnung.setDraftY(selectedCaves.get(0).getZ());
                            } else {
                                zeichnung.setDraftX(ansicht.getPunktZoom().x);
                                zeichnung.setDraftY(ansicht.getPunktZoom().y);
                            }
                        } else {
                            zeichnung.setDraftX(ansicht.getPunktZoom().x);
                            zeichnung.setDraftY(ansicht.getPunktZoom().y);
                        }
                        zeichnung.setDraftZoom(100);
                    }
                    else {
                        // Bitmaps anchor at the zoom point and start at zoom 24.
                        zeichnung.setDraftX(ansicht.getPunktZoom().x);
                        zeichnung.setDraftY(ansicht.getPunktZoom().y);
                        zeichnung.setDraftZoom(24);
                    }
                    // Every new template starts unrotated, shown and not mirrored, with the plan
                    // in template adjust mode.
                    zeichnung.setDraftAngle(0);
                    cavelistController.drawCaves();
                    setToggleDraw(toggleVorlageAnpassen);
                    plan2DController.switchModus(DrawModus.VORLAGE);
                    plan2DController.setCursor(Cursor.MOVE);
                    zeichnung.setDraftDisplay(true);
                    setToggleVorlagenAnzeigen(true);
                    zeichnung.setDraftMirror(false);
                    setToggleVorlagenSpiegeln(false);
                }
            }
        }
    }

    /**
     * These public helpers flip a toggle and run its handler, for callers outside the ribbon.
     */
    public void gridAnzeigen() {
        toggleGridAnzeigen.selectedProperty().set(!toggleGridAnzeigen.selectedProperty().get());
        handleGridAnzeigen();
    }

    public void messlinienAnzeigen() {
        toggleDrawMesslinien.selectedProperty().set(!toggleDrawMesslinien.selectedProperty().get());
        handleDraw_Messlinien();
    }

    public void vorlageAnzeigen() {
        toggleVorlageAnzeigen.selectedProperty().set(!toggleVorlageAnzeigen.selectedProperty().get());
        handleVorlageAnzeigen();
    }

    public void vorlageAnpassen() {
        toggleVorlageAnpassen.selectedProperty().set(!toggleVorlageAnpassen.selectedProperty().get());
        handleVorlageAnpassen();
    }

    public void vorlageSpiegeln() {
        toggleVorlageSpiegeln.selectedProperty().set(!toggleVorlageSpiegeln.selectedProperty().get());
        handleVorlageSpiegeln();
    }

    @FXML
    public void handleGridAnzeigen() {
        // Creates a first drawing when needed, then stores the grid toggle in it and redraws.
        if (plan2DController != null && plan2DController.isVisible() && cavelistController.getSelectedCaves().size() >= 1 && zeichnung == null) {
            zeichnung = drawingController.addFirstDrawing();
            drawingController.loadDrawing(cavelistController.getSelectedCaves());
        }
        if (plan2DController!= null && plan2DController.isVisible() && zeichnung != null) {
            mainApp.getDataModel().setSaved(false);
            zeichnung.setDrawGrid(toggleGridAnzeigen.selectedProperty().get());
            cavelistController.drawCaves();
        }
    }

    @FXML
    public void handleVorlageAnpassen() {
        // Selecting adjust puts the plan into template mode and shows the template; deselecting
        // returns to viewing.
        if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
            mainApp.getDataModel().setSaved(false);
            if (toggleVorlageAnpassen.selectedProperty().get()) {
                setToggleDraw(toggleVorlageAnpassen);
                plan2DController.switchModus(DrawModus.VORLAGE);
                plan2DController.setCursor(Cursor.MOVE);
                zeichnung.setDraftDisplay(true);
                setToggleVorlagenAnzeigen(true);
            }
            else {
                setToggleDraw(null);
                plan2DController.switchModus(DrawModus.VIEW);
                plan2DController.setCursor(Cursor.DEFAULT);
            }
        }
    }

    @FXML
    public void handleVorlageSpiegeln() {
        // Mirroring also enters template adjust mode and shows the template.
        if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
            mainApp.getDataModel().setSaved(false);
            zeichnung.setDraftMirror(toggleVorlageSpiegeln.selectedProperty().get());
            setToggleVorlagenAnpassen(true);
            setToggleDraw(toggleVorlageAnpassen);
            plan2DController.switchModus(DrawModus.VORLAGE);
            plan2DController.setCursor(Cursor.MOVE);
            zeichnung.setDraftDisplay(true);
            setToggleVorlagenAnzeigen(true);
            cavelistController.drawCaves();
        }
    }

    @FXML
    public void handleVorlageAnzeigen() {
        // Hiding the template while it is being adjusted leaves template mode.
        if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
            mainApp.getDataModel().setSaved(false);
            zeichnung.setDraftDisplay(toggleVorlageAnzeigen.selectedProperty().get());
            setToggleVorlagenAnzeigen(zeichnung.isDraftDisplay());
            if (!toggleVorlageAnzeigen.selectedProperty().get() && plan2DController.getModus() == DrawModus.VORLAGE) {
                setToggleDraw(null);
                plan2DController.switchModus(DrawModus.VIEW);
                plan2DController.setCursor(Cursor.DEFAULT);
            }
            cavelistController.drawCaves();
        }
    }

    private void setToggleGridAnzeigen(boolean gridAnzeigen) {
        toggleGridAnzeigen.selectedProperty().set(gridAnzeigen);
    }

    private void setToggleVorlagenAnpassen(boolean vorlageAnpassen) {
        toggleVorlageAnpassen.selectedProperty().set(vorlageAnpassen);
    }

    private void setToggleVorlagenSpiegeln(boolean vorlageSpiegeln) {
        toggleVorlageSpiegeln.selectedProperty().set(vorlageSpiegeln);
    }

    private void setToggleVorlagenAnzeigen(boolean vorlageAnzeigen) {
        toggleVorlageAnzeigen.selectedProperty().set(vorlageAnzeigen);
    }

    /**
     * Drops the current drawing from the controller and the view.
     */
    public void resetZeichnung() {
        zeichnung = null;
        ansicht.setZeichnung(null);
    }

    /**
     * Makes a drawing current and fills the drawing tab from it under ansichtLaden, so the
     * listeners do not write back. A missing rule or selection text is filled into the drawing as
     * KEINE and an empty string; a null drawing shows the view's scale and neutral defaults.
     */
    public void loadZeichnung(Zeichnung zeichnung) {
        this.zeichnung = zeichnung;
        ansicht.setZeichnung(zeichnung);
        ansichtLaden = true;
        if (zeichnung != null) {
            comboboxDrawMaßstab.setValue(zeichnung.getMaßstab());
            if (zeichnung.getRegel() == null) zeichnung.setRegel(Regel.KEINE);
            if (zeichnung.getAuswahl() == null) zeichnung.setAuswahl("");
            comboboxRegel.setValue(zeichnung.getRegel());
            fieldAuswahl.setText(zeichnung.getAuswahl());
            ansicht.setMaßstab(zeichnung.getMaßstab());
            setToggleGridAnzeigen(zeichnung.isDrawGrid());
            setToggleDrawMesslinien(zeichnung.isDrawMesslinien());
            setToggleVorlagenAnzeigen(zeichnung.isDraftDisplay());
            setToggleVorlagenSpiegeln(zeichnung.isDraftMirror());
        }
        else {
            comboboxDrawMaßstab.setValue(ansicht.getMaßstab());
            comboboxRegel.setValue(Regel.KEINE);
            fieldAuswahl.setText("");
            setToggleGridAnzeigen(false);
            setToggleDrawMesslinien(false);
            setToggleVorlagenAnzeigen(false);
            setToggleVorlagenSpiegeln(false);
        }
        ansichtLaden = false;
    }

    public void loadRibbon() {
        // Fills every ribbon control from the stored Ribbon after a file is loaded; ansichtLaden
        // keeps the listeners from marking the document unsaved or redrawing.
        ansichtLaden = true;
        comboboxViewKarte.setValue(mainApp.getDataModel().getRibbon().getKarte());

        setToggleCol(mainApp.getDataModel().getRibbon().getColFilter());
        setToggleRow(mainApp.getDataModel().getRibbon().getRowFilter());
        setToggleNord(mainApp.getDataModel().getRibbon().getNordAusrichtung());
        setToggleHöhe(mainApp.getDataModel().getRibbon().getHöhenBezug());

        setToggleLine(mainApp.getDataModel().getRibbon().getLayoutLinien());
        toggleLineProfile.selectedProperty().set(mainApp.getDataModel().getRibbon().isLayoutProfile());
        toggleLineQuader.selectedProperty().set(mainApp.getDataModel().getRibbon().isLayoutQuader());
        toggleLineSchatten.selectedProperty().set(mainApp.getDataModel().getRibbon().isLayoutSchatten());
        toggleLineScanner.selectedProperty().set(mainApp.getDataModel().getRibbon().isLayoutScanner());

        setToggleMarker(mainApp.getDataModel().getRibbon().getLayoutMarkierung());

        setToggleTextHöhle(mainApp.getDataModel().getRibbon().isLayoutTextHöhle());
        setToggleTextLinie(mainApp.getDataModel().getRibbon().isLayoutTextLinie());
        setToggleTextBezeichnung(mainApp.getDataModel().getRibbon().isLayoutTextBezeichnung());
        setToggleTextTiefe(mainApp.getDataModel().getRibbon().isLayoutTextTiefe());
        setToggleTextInfo(mainApp.getDataModel().getRibbon().isLayoutTextInfo());
        setToggleTextMaterial(mainApp.getDataModel().getRibbon().isLayoutTextMaterial());
        setToggleTextMaßnahme(mainApp.getDataModel().getRibbon().isLayoutTextMaßnahme());

        setToggleColor(mainApp.getDataModel().getRibbon().getLayoutLineColors());
        setToggleBackgound(mainApp.getDataModel().getRibbon().getLayoutBackground());

        setToggleFrame(mainApp.getDataModel().getRibbon().getLayoutFrame());

        setToggleNordpfeil(mainApp.getDataModel().getRibbon().isLayoutNordpfeil());

        setToggleTitel(mainApp.getDataModel().getRibbon().isLayoutTitel());
        setToggleTitelFile(mainApp.getDataModel().getRibbon().isLayoutTitelFile());
        setToggleTitelSheet(mainApp.getDataModel().getRibbon().isLayoutTitelSheet());

        // Needs a contour object in the model.
        setToggleHöhelinienAnzeigen(mainApp.getDataModel().getContour().isContourDisplay());
        setToggleViewParallel(mainApp.getDataModel().getRibbon().isParallel());
        setToggleViewUTM(mainApp.getDataModel().getRibbon().isUtm());
        setToggleViewLegende(mainApp.getDataModel().getRibbon().isLegende());

        comboboxRibbonRegel.setValue(mainApp.getDataModel().getRibbon().getRegel());
        fieldRibbonAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());
        setToggleAuswahlExpand(mainApp.getDataModel().getRibbon().isExpand());
        setToggleAuswahlFilter(mainApp.getDataModel().getRibbon().isFilter());

        // Polyline goes the other way: the toggle's state is written into the Ribbon.
        mainApp.getDataModel().getRibbon().setPolyline(togglePolyline.isSelected());

        ansichtLaden = false;
    }

    public void resetAuswahlButtons() {
    }

    /**
     * Resets map, rule, selection text and filter for a new document. It runs without
     * ansichtLaden, so the rule combo box listener may fire; handleButton_File_New marks the
     * document saved afterwards.
     */
    public void initRibbon() {
        mainApp.getDataModel().getRibbon().setKarte(Karte.OPENTOPOMAP);
        mainApp.getDataModel().getRibbon().setRegel(Regel.KEINE);
        mainApp.getDataModel().getRibbon().setAuswahl("");
        mainApp.getDataModel().getRibbon().setFilter(false);

        comboboxRibbonRegel.setValue(mainApp.getDataModel().getRibbon().getRegel());
        fieldRibbonAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());
        setToggleAuswahlExpand(mainApp.getDataModel().getRibbon().isExpand());
        setToggleAuswahlFilter(mainApp.getDataModel().getRibbon().isFilter());

        mainApp.getDataModel().getRibbon().setPolyline(togglePolyline.isSelected());
    }

    /**
     * Sets the view without refreshing controls; loadAnsicht also updates page size, statistics
     * and toggles.
     */
    public void setAnsicht(Ansicht ansicht) {
        this.ansicht = ansicht;
    }

    public void loadAnsicht(Ansicht ansicht) {
        // Makes a view current, refreshes its page size and shows its statistics; counts use no
        // decimals, lengths two, with the default locale's separators.
        ansichtLaden = true;
        this.ansicht = ansicht;
        setPageSize();
        DecimalFormat df = new DecimalFormat("0");
        fieldMesslinien.setText(df.format(ansicht.getMesslinien()));
        fieldHilfslinien.setText(df.format(ansicht.getHilfslinien()));
        fieldAusgleichlinien.setText(df.format(ansicht.getAusgleichlinien()));
        df = new DecimalFormat("0.00");
        fieldGesamtlänge.setText(df.format(ansicht.getGesamtlänge()));
        // Total depth is minz minus maxz, e.g. -120.5 and 10 give -130.50.
        fieldGesamttiefe.setText(df.format((ansicht.getMinz() - ansicht.getMaxz())));
        fieldAusdehnung.setText(df.format(ansicht.getHülle().getExtension()));
        fieldHöhe.setText(df.format(ansicht.getMaxz()));
        fieldTiefe.setText(df.format(ansicht.getMinz()));

        // The orientation and paper toggles follow the view.
        setToggleOrientation(ansicht.getOrientation());
        setTogglePaper(ansicht.getPaperSize());
        ansichtLaden = false;
    }

	
	/**
	 * Called by the FXML loader after injection. Sets the default toggle states, fills the combo
	 * boxes and installs all listeners; its last step gives ansicht a first instance, after which
	 * listeners guarded by ansicht become active.
	 */
	@FXML
    private void initialize() {
		
		// tabGrafik - Präsentation
		toggleViewParallel.selectedProperty().set(false);
		toggleViewUTM.selectedProperty().set(false);
		toggleViewLegende.selectedProperty().set(false);
		toggleRowAlle.selectedProperty().set(true);
		toggleColAlle.selectedProperty().set(true);
		toggleNordGeographisch.selectedProperty().set(true);
		toggleHöheEingang.selectedProperty().set(true);
		toggleMarkerLinie.selectedProperty().set(false);
		toggleMarkerKreis.selectedProperty().set(false);
		toggleLineHilfslinien.selectedProperty().set(true);
		setToggleAusgleich((ToggleButton) null);
		toggleColorDefault.selectedProperty().set(true);
		toggleTextHöhle.selectedProperty().set(true);
		// The default background follows the stored dark mode preference: black in dark mode,
		// white otherwise.
		if (prefs.getBoolean("darkMode", false)) {
			toggleBackgroundSchwarz.selectedProperty().set(true);
		}
		else {
			toggleBackgroundWeiss.selectedProperty().set(true);
		}
		toggleDrawFront.selectedProperty().set(true);
		toggleFrame.selectedProperty().set(true);
		toggleFrameGrid.selectedProperty().set(true);
		toggleNordpfeil.selectedProperty().set(true);
		toggleOrientationPort.selectedProperty().set(true);
		
		// tabLayout - Darstellung
		toggleDrawElement.selectedProperty().set(true);
		toggleDrawLineCont.selectedProperty().set(true);
		toggleDrawLine2.selectedProperty().set(true);

		toggleDrawStyleNormal.selectedProperty().set(true);
		toggleDrawAlignCenter.selectedProperty().set(true);
		
		// tabLayout - Farbe
		colorPicker.setValue(Color.BLACK);
		colorPickerFill.setValue(Color.TRANSPARENT);
		
		// Event Handler
		tabPane.getSelectionModel().selectedItemProperty().addListener(
			new ChangeListener<Tab>() {
				// Central tab switch: every change turns the sheet layout off, leaving the
				// elements tab clears the status bar, any tab but elements returns the plan to
				// viewing, and each new tab builds its view. The plan tab turns the sheet layout
				// back on.
				@Override
				public void changed(ObservableValue<? extends Tab> ov, Tab oldValue, Tab newValue) {
					// tabElemente - Löschen Status Bar
					if (oldValue == tabElemente && newValue != tabElemente) {
						bratatorController.setStatus("");
					}

					// Draw Modus
					if (newValue != tabElemente) {
						plan2DController.switchModus(DrawModus.VIEW);
						plan2DController.setCursor(Cursor.DEFAULT);
					}
					
					// Layout deaktivieren
					mainApp.getDataModel().getRibbon().setLayoutTeilblätter(false);
					
					// tabDatei
					if (newValue == tabDatei) {
						// CaveData 
						if (cavelistController.getSelectedCaves().size() >= 1) {
							// The file and caves tabs show the cave data pane only with a
							// selection and hide the drawing panes.
							cavedataController.setVisible(true);
						}
						else {
							cavedataController.setVisible(false);
						}
						drawingController.setVisible(false);
						elementController.setVisible(false);
					}
					
					// tabHöhlen
					else if (newValue == tabHöhlen) {
						// CaveData 
						if (cavelistController.getSelectedCaves().size() >= 1) {
							cavedataController.setVisible(true);
						}
						else {
							cavedataController.setVisible(false);
						}
						drawingController.setVisible(false);
						elementController.setVisible(false);

						// Focus an Höhliste geben
						Platform.runLater(() -> cavelistController.requestFocus());
					}
					
					// tabDaten
					else if (newValue == tabDaten) {
						viewDaten();
					}
					
					// tabGrafik
					else if (newValue == tabGrafik) {
						// The graphics tab clears the drawing layout flag, the drawing and
						// elements tabs set it.
						mainApp.getDataModel().getRibbon().setLayoutZeichnung(false);
						viewGrafik();
					}
					
					// tabZeichnung
					else if (newValue == tabZeichnung) {
						mainApp.getDataModel().getRibbon().setLayoutZeichnung(true);
						viewZeichnung();
					}
					
					// tabElemente
					else if (newValue == tabElemente) {
						// Symbole laden
						handleSymbole_Showing();
						
						// Color Templates laden
						handleColorTemplates_Showing();

						// View laden vor und nach dem Anlegen der ersten Zeichnung
						if (cavelistController.getSelectedCaves().size() >= 1 && zeichnung == null) {
							if (mainApp.getDataModel().getAnsicht() != null) {
								loadView(mainApp.getDataModel().getAnsicht().getDisplayType());
							}
							else loadView(DisplayTypes.GRUNDRISS);
						}

						mainApp.getDataModel().getRibbon().setLayoutZeichnung(true);
						viewElemente();

						if (cavelistController.getSelectedCaves().size() >= 1 && zeichnung == null) {
							// With caves but no drawing, a first drawing is created and
							// viewElemente runs again so it finds the drawing and enters drawing
							// mode.
							zeichnung = drawingController.addFirstDrawing();
							viewElemente();
						}
					}
					
					// tabLayout
					else if (newValue == tabLayout) {
						viewLayout();
					}
					
					// tabTeilfolien
					else if (newValue == tabPlan) {
						mainApp.getDataModel().getRibbon().setLayoutTeilblätter(true);
						viewPlan();
					}
				}
		});
		
		// tabGrafik - Karte
		comboboxViewKarte.getItems().addAll(FXCollections.observableArrayList(Karte.values()));
		comboboxViewKarte.setVisibleRowCount(comboboxViewKarte.getItems().size());
		comboboxViewKarte.setValue(Karte.OPENTOPOMAP);
		// Opens and closes the drop-down once after startup; the same pair follows each combo box
		// below.
		Platform.runLater(() -> comboboxViewKarte.show());
		Platform.runLater(() -> comboboxViewKarte.hide());
		comboboxViewKarte.valueProperty().addListener(new ChangeListener<Karte>() {
			@Override
			public void changed(ObservableValue<? extends Karte> observable, Karte oldValue, Karte newValue) {
				// A map change by the user stores the map and opens the map view.
				if (ansicht != null && !ansichtLaden) {
					mainApp.getDataModel().setSaved(false);
					mainApp.getDataModel().getRibbon().setKarte(comboboxViewKarte.getValue());
					viewPlanOpenTopo();
				}
			}
		});
		
		// tabDaten
		// Handler Focus verloren - umwandeln in lokales Format
		fieldFill.focusedProperty().addListener((obs, oldVal, focused) -> {
			// When the fill field loses focus with the date column chosen, its text is normalised:
			// commas become dots, the year is expanded, it is parsed with the read pattern and
			// written back in the write pattern; unparsable text empties the field.
			if (!focused) {
				if (comboboxFill.getValue() == FillColumns.DATUM) {
					try {
						DateTimeFormatter fmt = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead());
						String comboText = fieldFill.getText().replace(",", ".");
						comboText = DatumFormat.expandYear(comboText);
						LocalDate isoDate = LocalDate.parse(comboText, fmt);
						fieldFill.setText(DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite()).format(isoDate));
					} 
					catch (Exception e) {
						fieldFill.setText("");
					}				
				}
			}
		});
		
		// Event Handler ComboBox Auswahl
		comboboxFill.getItems().addAll(FXCollections.observableArrayList(FillColumns.values()));
		comboboxFill.setVisibleRowCount(16);
		Platform.runLater(() -> comboboxFill.show());
		Platform.runLater(() -> comboboxFill.hide());
		// Each fill column gets its own double-click helper; columns without one remove the
		// handler.
		comboboxFill.valueProperty().addListener((obs, oldVal, newVal) -> {

			// Handler für Datumsfeld
			if (newVal == FillColumns.DATUM) {

				// Handler Maus Double Click
				fieldFill.setOnMouseClicked(event -> {
					if (event.getClickCount() == 2) {
					
						// aktuelles Datum oder Datum aus Feld
						LocalDate current;
						// The date picker starts at the date in the field, or at today if the
						// field cannot be parsed, in which case the field is emptied.
						try {
							DateTimeFormatter fmt = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead());
							String comboText = fieldFill.getText().replace(",", ".");
							comboText = DatumFormat.expandYear(comboText);
							current = LocalDate.parse(comboText, fmt);
							fieldFill.setText(DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite()).format(current));
						} catch (Exception ex) {
							current = LocalDate.now();
							fieldFill.setText("");
						}
	
						// DatePickerPopup anzeigen
						DatePickerPopup.show(fieldFill, current, selected -> {
							// The chosen date is written in the write pattern and the text
							// selected for quick overwriting.
							DateTimeFormatter fmt = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
							fieldFill.setText(fmt.format(selected));
	
						    // nach der Auswahl: Fokus + Text markieren
							Platform.runLater(() -> {
								fieldFill.requestFocus();
								fieldFill.selectAll();
					        });
						});
						
						event.consume();
					}
				});
			} 
			else if (newVal == FillColumns.GERÄT || newVal == FillColumns.EBENE
					|| newVal == FillColumns.VERMESSER || newVal == FillColumns.QUERSCHNITT) { // Codes mit Leerzeichen + Bemerkung
				// For device, layer, surveyor and cross-section columns a double click opens a
				// combo box over the field with the matching list.
				fieldFill.setOnMouseClicked(event -> {
			        if (event.getClickCount() != 2) return;

			        // Input-Feld-Position und Größe
			        Bounds bounds = fieldFill.localToScreen(fieldFill.getBoundsInLocal());

			        // Items je nach Auswahl
			        ObservableList<?> items;
			        if (newVal == FillColumns.GERÄT) {
			            items = mainApp.getDataModel().getSortedGeräte();
			        } else if (newVal == FillColumns.EBENE) {
			            items = mainApp.getDataModel().getSortedEbenen();
			        } else if (newVal == FillColumns.QUERSCHNITT) {
			            items = FXCollections.observableArrayList(QuerschnittTypes.values());
			        } else {
			            items = mainApp.getDataModel().getSortedVermesser();
			        }

			        // ComboBox mit Bemerkung anzeigen
			        ComboBox<Object> cb = new ComboBox<>((ObservableList<Object>) items);
			        cb.setVisibleRowCount(16);

			        // Aktuellen Textfeldinhalt ermitteln
			        String currentText = fieldFill.getText().trim();

			        // ComboBox auswählen, wenn Textfeld-Inhalt passt
			        for (Object item : items) {
			            // Preselects the item equal to the field text or starting with it followed
			            // by a space, e.g. field "D1" matches "D1 main device".
			            String s = item.toString();
			            if (s.equals(currentText) || s.startsWith(currentText + " ")) {
			                cb.getSelectionModel().select(item);
			                break;
			            }
			        }

			        // Dark-Mode-Stylesheet
			        if (BrataTor.darkMode) cb.getStylesheets().add(getClass().getResource("/de/bratator/view/BrataTor_Dark.css").toExternalForm());

			        // Popup erstellen
			        Popup popup = new Popup();
			        popup.setAutoHide(true);
			        popup.getContent().add(cb);

			        // ComboBox über dem Textfeld positionieren
			        popup.show(fieldFill.getScene().getWindow(), bounds.getMinX(), bounds.getMinY());

			        // Dropdown öffnen und Fokus darauf setzen
			        Platform.runLater(() -> {
			            cb.show();
			            cb.requestFocus();
			        });

			        // Bei Auswahl → Textfeld aktualisieren + Popup schließen
			        cb.showingProperty().addListener((o, ov, nv) -> {
			            if (!nv) { // Popup schließt
			                Object selected = cb.getValue();
			                if (selected != null) {
			                    String s = selected.toString();
			                    int pos = s.indexOf(" ");
			                    // Only the code before the first space is written back: "D1 main
			                    // device" gives "D1"; an item without a space, or starting with
			                    // one, is written whole.
			                    fieldFill.setText(pos >= 1 ? s.substring(0, pos) : s);
			                }
			                popup.hide();

			                // Fokus zurück auf Textfeld + Text markieren
			                Platform.runLater(() -> {
			                    fieldFill.requestFocus();
			                    fieldFill.selectAll();
			                });
			            }
			        });

			        event.consume();
			    });

			} 
			else {
				// beim Zurückwechseln Handler entfernen
				fieldFill.setOnMouseClicked(null);
			}
		});	

		// tabLayout - Selektion
		comboboxRibbonRegel.getItems().addAll(FXCollections.observableArrayList(Regel.values()));
		comboboxRibbonRegel.setValue(Regel.KEINE);
		Platform.runLater(()->comboboxRibbonRegel.show());
		Platform.runLater(()->comboboxRibbonRegel.hide());
		// Rule combo box of the layout tab.
		comboboxRibbonRegel.valueProperty().addListener(new ChangeListener<Regel>() {

			@Override
			public void changed(ObservableValue<? extends Regel> observable, Regel oldValue, Regel newValue) {
				if (!ansichtLaden) {
					// Alle Auswahl Button zurücksetzen
					if (newValue != Regel.AUSWAHL) {
						resetAuswahlButtons();
					}

					mainApp.getDataModel().setSaved(false);

					// Switching to AUSWAHL with at most one marked line first selects the filtered
					// draw lines in the table.
					if (newValue == Regel.AUSWAHL) {
						long markedCaves = mainApp.getDataModel().getFilteredDrawData()
								.stream()
								.filter(linie -> linie.isSelected())
								.count();
						if (markedCaves <= 1) {
							cavedatatableController.selectLines(mainApp.getDataModel().getFilteredDrawData());
						}
					}
					
					mainApp.getDataModel().getRibbon().setRegel(comboboxRibbonRegel.getValue());
					
					// Redraw
					if (!mainApp.getDataModel().getRibbon().getAuswahl().isEmpty()
							|| newValue == Regel.AUSWAHL
							|| oldValue == Regel.AUSWAHL) {
						// Redraws only when the selection text is non-empty or AUSWAHL is entered
						// or left; a change between two other rules with an empty selection only
						// stores the rule.
						mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());
						mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
						cavelistController.drawCaves();
					}
				}
			}
        });
		
		// Ribbon Expand
		toggleRibbonExpand.selectedProperty().addListener((obs, oldVal, newVal) -> {
			// User changes of the expand toggle run the expand handler; loading and
			// setToggleAuswahlExpand are excluded by the two flags.
			if (!ansichtLaden && !suppressExpandListener) {
				handleAuswahlExpand();
			}
		});
		
		// tabZeichnung
		comboboxRegel.getItems().addAll(FXCollections.observableArrayList(Regel.values()));
		comboboxRegel.setValue(Regel.KEINE);
		Platform.runLater(()->comboboxRegel.show());
		Platform.runLater(()->comboboxRegel.hide());
		// Rule combo box of the drawing tab, stored in the current drawing.
		comboboxRegel.valueProperty().addListener(new ChangeListener<Regel>() {
			@Override
			public void changed(ObservableValue<? extends Regel> observable, Regel oldValue, Regel newValue) {
				if (!ansichtLaden) {
					if (zeichnung != null) {
						mainApp.getDataModel().setSaved(false);
						zeichnung.setRegel(comboboxRegel.getValue());

						// Redraw
						if (!zeichnung.getAuswahl().isEmpty()
								|| newValue == Regel.AUSWAHL
								|| oldValue == Regel.AUSWAHL
								|| newValue == Regel.KEINE
								|| oldValue == Regel.KEINE) {

							// This rule also redraws when entering or leaving KEINE, and forces
							// the survey lines on.
							mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());
							toggleDrawMesslinien.selectedProperty().set(true);
							handleDraw_Messlinien();
							cavelistController.drawCaves();
						}
					}
					else {
						// Without a drawing the box snaps back to KEINE; that nested change finds
						// no drawing either, sets the same value and stops there.
						comboboxRegel.setValue(Regel.KEINE);
					}
				}
			}
        });	
		
		// tabZeichnung - Maßstab
		comboboxDrawMaßstab.getItems().addAll(FXCollections.observableArrayList(Maßstab.values()));
		comboboxDrawMaßstab.setVisibleRowCount(comboboxDrawMaßstab.getItems().size());
		comboboxDrawMaßstab.setValue(Maßstab.M500);
		Platform.runLater(() -> comboboxDrawMaßstab.show());
		Platform.runLater(() -> comboboxDrawMaßstab.hide());
		comboboxDrawMaßstab.valueProperty().addListener(new ChangeListener<Maßstab>() {
			@Override
			public void changed(ObservableValue<? extends Maßstab> observable, Maßstab oldValue, Maßstab newValue) {
				// A new scale goes to the drawing and the view; page size and sheets are
				// recomputed for it and the plan redrawn.
				if (ansicht != null && !ansichtLaden) {
					mainApp.getDataModel().setSaved(false);
					if (zeichnung != null) {
						zeichnung.setMaßstab(comboboxDrawMaßstab.getValue());
					}
					ansicht.setMaßstab(comboboxDrawMaßstab.getValue());
					setPageSize();
					ansicht.resetTeilblätter();
					cavelistController.drawCaves();
				}
			}
		});
		
		// tabElemente
        comboboxSymbol.setOnHiding(new EventHandler<Event>() {
			@Override
			public void handle(Event e) {
				// Closing the symbol list and changing its value both apply the symbol; closing
				// also covers re-picking the same symbol, which fires no value change.
				if (ansicht != null && !ansichtLaden) {
					handleDrawType(null);
					
					// Fokus an Plan2D übergeben
					plan2DController.requestFocus();
				}
			}
        });
        comboboxSymbol.valueProperty().addListener(new ChangeListener<Symbol>() {
            @Override
			public void changed(ObservableValue<? extends Symbol> observable, Symbol oldValue, Symbol newValue) {
				if (ansicht != null && !ansichtLaden) {
					handleDrawType(null);

					// Fokus an Plan2D übergeben
					plan2DController.requestFocus();
				}
			}
        });

		// tabLayout - Color Template
		fieldColorTemplate.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Leaving the name field swaps back to the combo box, renames the chosen template,
				// refreshes the list and reselects the template.
				if (!newValue) {
					if (!ansichtLaden) {
						fieldColorTemplate.setVisible(false);
						comboboxColorTemplate.setVisible(true);
						comboboxColorTemplate.setMouseTransparent(false);
						hboxColorTemplate.setMouseTransparent(false);

		                if (comboboxColorTemplate.getValue() != null) {
			    			
		    				ColorTemplate ct = comboboxColorTemplate.getValue();
		    				
		    				// ColorTemplate
		    				comboboxColorTemplate.getValue().setName(fieldColorTemplate.getText());
		    				loadColorTemplates();
		    				
		    				comboboxColorTemplate.getSelectionModel().select(ct);
		    			}
						comboboxColorTemplate.requestFocus();
					}
				}
            }
         });
		
		fieldColorTemplate.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent evt) {
				// Enter and Escape move focus to the combo box, which fires the focus-loss rename
				// above; Escape first restores the old name so the rename keeps it.
				if (evt.getCode() == KeyCode.ENTER) {
					comboboxColorTemplate.setVisible(true);
					comboboxColorTemplate.requestFocus();
				}
				else if (evt.getCode() == KeyCode.ESCAPE) {
	                if (comboboxColorTemplate.getValue() != null) {
	                	fieldColorTemplate.setText(comboboxColorTemplate.getValue().getName());
	                }
					comboboxColorTemplate.setVisible(true);
					comboboxColorTemplate.requestFocus();
				}
			}
		});
		
		// ContextMenu
		MenuItem itemNew = new MenuItem(Messages.getString("RibbonController.Neu"));
		itemNew.setGraphic(new ImageView(new Image("/de/bratator/images/color_new.png", 16, 16, true, true)));
		itemNew.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// New template. With a template selected that is not the last, the new one is
				// inserted before it and ids renumbered: ids 0, 1, 2 with 1 selected become 0, new
				// 1, 2, 3. Otherwise it is appended with an id equal to the item count.
				mainApp.getDataModel().setSaved(false);
				ObservableList<ColorTemplate> colorsToUpdate;
				ColorTemplate newColorTemplate = null, selectedColor;
				if (comboboxColorTemplate.getItems().size() >= 1 && comboboxColorTemplate.getValue() != null) {
					colorsToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getSortedColorTemplates());
					selectedColor = comboboxColorTemplate.getValue();

					if (selectedColor != mainApp.getDataModel().getSortedColorTemplates().get(mainApp.getDataModel().getColorTemplates().size() - 1)) {
						mainApp.getDataModel().getColorTemplates().removeAll(colorsToUpdate);
						int i = 0;
						for (ColorTemplate ct : colorsToUpdate) {
							if (selectedColor == ct) {
								newColorTemplate = new ColorTemplate(i, "", colorPicker.getValue(), colorPickerFill.getValue());
								mainApp.getDataModel().getColorTemplates().add(newColorTemplate);
								i++;
							}

							// ColorTemplate
							ct.setColorTemplate(i);
							mainApp.getDataModel().getColorTemplates().add(ct);
							i++;
						}
					} 
					else {
						newColorTemplate = new ColorTemplate(comboboxColorTemplate.getItems().size(), "", colorPicker.getValue(), colorPickerFill.getValue());
						mainApp.getDataModel().getColorTemplates().add(newColorTemplate);
					}
				}
				else {
					newColorTemplate = new ColorTemplate(comboboxColorTemplate.getItems().size(), "", colorPicker.getValue(), colorPickerFill.getValue());
					mainApp.getDataModel().getColorTemplates().add(newColorTemplate);
				}
				

				// ColorTemplate
				loadColorTemplates();
				// The new template is selected and its name field opened for editing.
				comboboxColorTemplate.getSelectionModel().select(newColorTemplate);
				
				if (comboboxColorTemplate.getValue() != null) {
					comboboxColorTemplate.setVisible(false);
					comboboxColorTemplate.setMouseTransparent(true);
					hboxColorTemplate.setMouseTransparent(true);
					fieldColorTemplate.setVisible(true);
					fieldColorTemplate.setText(comboboxColorTemplate.getValue().getName());
					fieldColorTemplate.requestFocus();
				}
			}
		});

		MenuItem itemEdit = new MenuItem(Messages.getString("RibbonController.\u00c4ndern"));
		itemEdit.setGraphic(new ImageView(new Image("/de/bratator/images/color_edit.png", 16, 16, true, true)));
		itemEdit.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
                // Edit opens the name field for the selected template.
                if (comboboxColorTemplate.getValue() != null) {
    				mainApp.getDataModel().setSaved(false);
    				comboboxColorTemplate.setVisible(false);
    				comboboxColorTemplate.setMouseTransparent(true);
    				hboxColorTemplate.setMouseTransparent(true);
    				fieldColorTemplate.setVisible(true);
    				fieldColorTemplate.setText(comboboxColorTemplate.getValue().getName());
    				fieldColorTemplate.requestFocus();
    			}
			}
		});
		
		MenuItem itemSave = new MenuItem(Messages.getString("RibbonController.Speichern")); 
		itemSave.setGraphic(new ImageView(new Image("/de/bratator/images/color_save.png", 16, 16, true, true)));
		itemSave.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Save stores the current picker colours in the selected template.
				if (comboboxColorTemplate.getValue() != null) {
	                mainApp.getDataModel().setSaved(false);
	                comboboxColorTemplate.getValue().setColor(colorPicker.getValue());
	                comboboxColorTemplate.getValue().setFillColor(colorPickerFill.getValue());
				}
			}
		});
		
		MenuItem itemUp = new MenuItem(Messages.getString("RibbonController.Hoch"));
		itemUp.setGraphic(new ImageView(new Image("/de/bratator/images/color_up.png", 16, 16, true, true)));
		itemUp.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
                if (comboboxColorTemplate.getValue() != null) {
    				mainApp.getDataModel().setSaved(false);
    	            int index = mainApp.getDataModel().getSortedColorTemplates().indexOf(comboboxColorTemplate.getValue());
    	            // Up swaps the ids of the selected template and its predecessor in sorted
    	            // order, e.g. ids 3 and 4; the first template stays where it is.
    	            if (mainApp.getDataModel().getColorTemplates().size() >= 2 && index >= 1) {
    	            	// ColorTemplate
    	            	ColorTemplate ct1 = (ColorTemplate) mainApp.getDataModel().getSortedColorTemplates().get(index);
    	            	ColorTemplate ct2 = (ColorTemplate) mainApp.getDataModel().getSortedColorTemplates().get(index - 1);
    	            	long id = ct1.getColorTemplate();
    	            	ct1.setColorTemplate(ct2.getColorTemplate());
    	            	ct2.setColorTemplate(id);
    	            	
    	    			loadColorTemplates();
    	    			comboboxColorTemplate.getSelectionModel().select(ct1);
    	            }
    			}
			}
		});

		MenuItem itemDown = new MenuItem(Messages.getString("RibbonController.Runter"));
		itemDown.setGraphic(new ImageView(new Image("/de/bratator/images/color_down.png", 16, 16, true, true)));
		itemDown.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
                if (comboboxColorTemplate.getValue() != null) {
    				mainApp.getDataModel().setSaved(false);
    	            int index = mainApp.getDataModel().getSortedColorTemplates().indexOf(comboboxColorTemplate.getValue());
    	            // Down swaps with the successor; the last template stays where it is.
    	            if (mainApp.getDataModel().getColorTemplates().size() >= 2 && index < mainApp.getDataModel().getColorTemplates().size() - 1) {
	            	// ColorTemplate
    	            	ColorTemplate ct1 = (ColorTemplate) mainApp.getDataModel().getSortedColorTemplates().get(index);
    	            	ColorTemplate ct2 = (ColorTemplate) mainApp.getDataModel().getSortedColorTemplates().get(index + 1);
    	            	long id = ct1.getColorTemplate();
    	            	ct1.setColorTemplate(ct2.getColorTemplate());
    	            	ct2.setColorTemplate(id);

    	    			loadColorTemplates();
    	    			comboboxColorTemplate.getSelectionModel().select(ct1);
    	            }
    			}
			}
		});
		
		MenuItem itemDelete = new MenuItem(Messages.getString("RibbonController.L\u00F6schen"));
		itemDelete.setGraphic(new ImageView(new Image("/de/bratator/images/color_delete.png", 16, 16, true, true)));
		itemDelete.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ObservableList<ColorTemplate> colorsToUpdate;
				ColorTemplate selectedColor;
				int nextFocus;
				
                // Delete removes the selected template, renumbers the rest 0 to n-1 in order and
                // selects the same position or the new last one: deleting index 2 of 3 selects
                // index 1.
                if (comboboxColorTemplate.getValue() != null) {
    				mainApp.getDataModel().setSaved(false);
					colorsToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getSortedColorTemplates());
					selectedColor = comboboxColorTemplate.getValue();
					nextFocus = mainApp.getDataModel().getSortedColorTemplates().indexOf(selectedColor);

					mainApp.getDataModel().getColorTemplates().removeAll(colorsToUpdate);
					int i = 0;
					for (ColorTemplate ct : colorsToUpdate) {
						if (selectedColor != ct) {

							// ColorTemplate
							ct.setColorTemplate(i);
							mainApp.getDataModel().getColorTemplates().add(ct);
							i++;
						}
					}
					
					// ColorTemplate
					loadColorTemplates();

					if (mainApp.getDataModel().getColorTemplates().size() > 0) {
						nextFocus = Math.min(nextFocus,  mainApp.getDataModel().getColorTemplates().size() - 1);
						comboboxColorTemplate.getSelectionModel().select(nextFocus);
					}
    			}
			}
		});
		
		comboboxColorTemplate.setContextMenu(new ContextMenu(itemNew, itemEdit, itemSave, itemUp, itemDown, itemDelete));
		
		// ComboBox
		Platform.runLater(()->comboboxColorTemplate.show());
		Platform.runLater(()->comboboxColorTemplate.hide());
		comboboxColorTemplate.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Secondary-button releases are consumed before the combo box handles them, so a
				// right click does not reach the combo box's own handling.
				if (event.getButton() == MouseButton.SECONDARY) {
					event.consume();
				}
			}
		});

		comboboxColorTemplate.setOnHiding(new EventHandler<Event>() {
            @Override
			public void handle(Event e) {
            	// Closing the list or picking a template copies its colours into both pickers and
            	// into the plan.
            	if (ansicht != null && !ansichtLaden) {
                	if (comboboxColorTemplate.getValue() != null) {
	                	comboboxColorTemplate.setEditable(false);
		                colorPicker.setValue(comboboxColorTemplate.getValue().getColor());
		                colorPickerFill.setValue(comboboxColorTemplate.getValue().getFillColor());
						plan2DController.changeColor(comboboxColorTemplate.getValue().getColor());
		                plan2DController.changeColorFill(comboboxColorTemplate.getValue().getFillColor());
                	}
    			}
			}
        });
		
		comboboxColorTemplate.valueProperty().addListener(new ChangeListener<ColorTemplate>() {
			@Override
			public void changed(ObservableValue<? extends ColorTemplate> observable, ColorTemplate oldValue, ColorTemplate newValue) {
            	if (ansicht != null && !ansichtLaden) {
            		if (comboboxColorTemplate.getValue() != null) {
    	            	comboboxColorTemplate.setEditable(false);
    	                colorPicker.setValue(comboboxColorTemplate.getValue().getColor());
    	                colorPickerFill.setValue(comboboxColorTemplate.getValue().getFillColor());
    					plan2DController.changeColor(comboboxColorTemplate.getValue().getColor());
    	                plan2DController.changeColorFill(comboboxColorTemplate.getValue().getFillColor());
            		}
    			}
			}
		});
		
		// Event Handler ComboBox Auswahl Rockskalierung
		comboboxRockScale.getItems().addAll(FXCollections.observableArrayList(RockScale.values()));
		comboboxRockScale.setVisibleRowCount(comboboxRockScale.getItems().size());
		comboboxRockScale.setValue(RockScale.S100);
		Platform.runLater(() -> comboboxRockScale.show());
		Platform.runLater(() -> comboboxRockScale.hide());
		comboboxRockScale.valueProperty().addListener(new ChangeListener<RockScale>() {
			@Override
			public void changed(ObservableValue<? extends RockScale> observable, RockScale oldValue, RockScale newValue) {
            	if (ansicht != null && !ansichtLaden) {
            		// The label without " cm" divided by 100 gives the factor: a label "50 cm"
            		// gives 0.5.
            		plan2DController.setRockScale(Double.parseDouble(comboboxRockScale.getValue().toString().replace(" cm", "")) / 100.0);
            		plan2DController.requestFocus();
    			}
			}
		});
		
		// Event Handler ComboBox Auswahl Rahmen Strichstärke
		comboboxFrameWidth.getItems().addAll(FXCollections.observableArrayList(FrameWidth.values()));
		comboboxFrameWidth.setVisibleRowCount(comboboxFrameWidth.getItems().size());
		comboboxFrameWidth.setValue(FrameWidth.S3);
		Platform.runLater(() -> comboboxFrameWidth.show());
		Platform.runLater(() -> comboboxFrameWidth.hide());
		comboboxFrameWidth.showingProperty().addListener((obs, wasShowing, isShowing) -> {
		    // Applied when the list closes, so re-picking the same width applies it again; a label
		    // "1,5 pt" becomes 1.5.
		    if (!isShowing && ansicht != null && !ansichtLaden) {
		        plan2DController.setFrameWidth(Double.parseDouble(comboboxFrameWidth.getValue().toString().replace(" pt", "").replace(",", ".")));
		        plan2DController.requestFocus();
		    }
		});

		
		// Event Handler ComboBox Auswahl TextScale
		comboboxTextScale.getItems().addAll(FXCollections.observableArrayList(TextScale.values()));
		comboboxTextScale.setVisibleRowCount(comboboxTextScale.getItems().size());
		comboboxTextScale.setValue(TextScale.S12);
		Platform.runLater(() -> comboboxTextScale.show());
		Platform.runLater(() -> comboboxTextScale.hide());
		comboboxTextScale.showingProperty().addListener((obs, wasShowing, isShowing) -> {
		    // Text size is applied the same way, in points.
		    if (!isShowing && ansicht != null && !ansichtLaden) {
		        plan2DController.setTextScale(Double.parseDouble(comboboxTextScale.getValue().toString().replace(" pt", "").replace(",", ".")));
		        plan2DController.requestFocus();
		    }
		});



		// tabLayout - Selektion
		fieldRibbonAuswahl.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// On focus loss the trimmed selection text is stored and shown; only an actual
				// change marks unsaved and redraws.
				if (!newValue) {
					if (!ansichtLaden) {
						String oldAuswahl = mainApp.getDataModel().getRibbon().getAuswahl();

						mainApp.getDataModel().getRibbon().setAuswahl(fieldRibbonAuswahl.getText().trim());
						fieldRibbonAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());

						if (!oldAuswahl.equals(mainApp.getDataModel().getRibbon().getAuswahl())) {
							mainApp.getDataModel().setSaved(false);

							// Redraw
							mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());
							mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
							cavelistController.drawCaves();
						}
					}
				}
            }
         });
		
		// tabZeichnung
		fieldAuswahl.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// The drawing's selection text works the same way and also forces survey lines on;
				// without a drawing the field is cleared.
				if (!newValue) {
					if (!ansichtLaden) {
						if (zeichnung != null) {
							String oldAuswahl = zeichnung.getAuswahl();

							zeichnung.setAuswahl(fieldAuswahl.getText().trim());

							if (!oldAuswahl.equals(zeichnung.getAuswahl())) {
								mainApp.getDataModel().setSaved(false);

								// Redraw
								mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());
								toggleDrawMesslinien.selectedProperty().set(true);
								handleDraw_Messlinien();
								cavelistController.drawCaves();
							}
						}
						else {
							fieldAuswahl.setText("");
						}
					}
				}
            }
         });
		
		// Button Key Event
		buttonFind.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent evt) {
				// Enter fires the find, replace and fill buttons as well.
				if (evt.getCode() == KeyCode.ENTER) {
					buttonFind.fire();
				}
			}
		});
		buttonReplace.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent evt) {
				if (evt.getCode() == KeyCode.ENTER) {
					buttonReplace.fire();
				}
			}
		});
		buttonFill.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent evt) {
				if (evt.getCode() == KeyCode.ENTER) {
					buttonFill.fire();
				}
			}
		});

		// Ansicht erzeugen
		loadAnsicht(new Ansicht());
    }

	/**
	 * Shrinks the ribbon horizontally for narrow windows. Scaling is around the centre, so the
	 * pane is shifted left by half the lost width: with a maximum of 1600 and 1200 available the
	 * scale is 0.75 and the shift -200. Below 1024 the scale stays at 1024 divided by the maximum,
	 * from the maximum up it is 1.
	 */
	public void setTabSize(double tabSize) {
		double limitMin = 1024;
		double limitMax = 1600;
		
		// Cache limitMax only once, only if not already determined
		if (cachedLimitMax < 0) {
			// Preferred width of the unscaled pane, measured once; 1600 is used until a positive
			// value is seen.
			double measured = tabPane.prefWidth(-1);
			if (measured > 0) {
				cachedLimitMax = measured;
			}
		}
		
		limitMax = cachedLimitMax > 0 ? cachedLimitMax : limitMax;

		if (tabSize < limitMin) {
			tabPane.setTranslateX(-0.5 * limitMax * (1 - limitMin / limitMax));
			tabPane.setScaleX(limitMin / limitMax);
		} else if (tabSize < limitMax) {
			tabPane.setTranslateX(-0.5 * limitMax * (1 - tabSize / limitMax));
			tabPane.setScaleX(tabSize / limitMax);
		} else {
			tabPane.setScaleX(1);
			tabPane.setTranslateX(0);
		}
	}

	public void setVersion() {

		// Label mit Version im Ribbon
		version.setText("BrataTor " + mainApp.getDataModel().getVersion() + " / "
				+ (mainApp.getDataModel().getSetup().isDemo() ? Messages.getString("RibbonController.Demoversion")
						: Messages.getString("RibbonController.Vollversion")));
		copyright.setText("\u00A9 " + mainApp.getDataModel().getJahr() + " Erik Mustermann, www.cavesoftware.example");
		java.setText("Java " + System.getProperty("java.version") + " " + System.getProperty("sun.arch.data.model")
				+ Messages.getString("BrataTor.Bit"));

		if (mainApp.getDataModel().getSetup().isDemo()) {
			vboxVollversion.setVisible(true);
			vboxSpende.setVisible(false);
		} else {
			vboxVollversion.setVisible(false);
			vboxSpende.setVisible(true);
		}
	}

	/**
	 * Must be called before any handler; setVersion already reads the data model.
	 */
	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
		setVersion();
	}

	/**
	 * Setters for the sibling controllers, which the handlers use without null checks.
	 */
	public void setCaveSheetController(CaveSheetController cavesheetController) {
		this.cavesheetController = cavesheetController;
	}

	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}

	public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
		this.cavedatatableController = cavedatatableController;
	}

	// Prüft ob der Reiter Daten ausgewählt ist
	public boolean isTabDatenSelected() {

		if (tabPane.getSelectionModel().getSelectedItem() == tabDaten) {
			return true;
		} else {
			return false;
		}
	}

	public void setCaveDataController(CaveDataController cavedataController) {
		this.cavedataController = cavedataController;
	}

	public void setElementController(ElementController elementController) {
		this.elementController = elementController;
	}

	public void setDrawingController(DrawingController drawingController) {
		this.drawingController = drawingController;
	}

	public void setPlan2DController(Plan2DController plan2DController) {
		this.plan2DController = plan2DController;
	}

	public void setPlan3DController(Plan3DController plan3DController) {
		this.plan3DController = plan3DController;
	}

	public void setPlanOpenTopoController(PlanOpenTopoController planopenTopoController) {
		this.planopenTopoController = planopenTopoController;
	}

	public void setSetupController(SetupController setupController) {
		this.setupController = setupController;
	}

	public void setStatistikController(StatistikController statistikController) {
		this.statistikController = statistikController;
	}

	public void setBrataTorController(BrataTorController bratatorController) {
		this.bratatorController = bratatorController;
	}

	// DateiName vorschlagen aus Dateiname, sonst "Export"
	public String getDateiName() {

		// Suggests a base name: the current file name with every ".xml" removed, e.g. "cave.xml"
		// gives "cave", or "Export" without a file.
		String dateiname = "";

		if (dateiname.isEmpty() && (mainApp.getFile() != null)) {
			dateiname = mainApp.getFile().getName().replace(".xml", "");
		}

		if (dateiname.isEmpty()) {
			dateiname = "Export";
		}
		return dateiname;

	}

	// DateiName vorschlagen aus vorausgewählter Höhle oder Dateiname, sonst
	// "Export"
	public String getDateiHöhle() {

		// Uses the cave title only when exactly one cave is selected: "Cave: A/B" becomes "Cave
		// A_B". Otherwise the file name without ".xml", otherwise "Export".
		String dateiname = "";
		// Wenn nur eine Höhle ausgewählt ist
		if (cavelistController.getSelectedCaves().size() > 0 && cavelistController.getSelectedCaves().get(0) != null
				&& cavelistController.getSelectedCaves().size() == 1
				&& !cavelistController.getSelectedCaves().get(0).getTitel().isEmpty()) {
			dateiname = cavelistController.getSelectedCaves().get(0).getTitel().replace(":", "").replace("/", "_");
		}

		// Wenn ein Dateiname vergeben ist
		if (dateiname.isEmpty() && mainApp.getFile() != null) {
			dateiname = mainApp.getFile().getName().replace(".xml", "");
		}

		if (dateiname.isEmpty()) {
			dateiname = "Export";
		}
		return dateiname;

	}

	// DateiName vorschlagen aus Dateiname, sonst "Export"
	public String getDateiVermesser() {

		// Same result as getDateiName.
		String dateiname = "";

		if (dateiname.isEmpty() && mainApp.getFile() != null) {
			dateiname = mainApp.getFile().getName().replace(".xml", "");
		}

		if (dateiname.isEmpty()) {
			dateiname = "Export";
		}
		return dateiname;

	}

	// DateiName vorschlagen aus vorausgewählter Höhle und Zeichnung oder
	// Dateiname, sonst "Export"
	public String getDateiZeichung() {

		// Title of the first selected cave, whatever the selection size, plus a space and the
		// first selected drawing's name: "Cave" and "Plan 1" give "Cave Plan 1"; with only a
		// drawing the result starts with a space.
		String dateiname = "";
		// Erste ausgewählte Höhle
		if (cavelistController.getSelectedCaves().size() > 0 && cavelistController.getSelectedCaves().get(0) != null
				&& !cavelistController.getSelectedCaves().get(0).getTitel().isEmpty()) {
			dateiname = cavelistController.getSelectedCaves().get(0).getTitel().replace(":", "").replace("/", "_");
		}

		// Erste ausgewählte Zeichnung anhängen
		if (drawingController.getFirstSelectedDrawing() != null
				&& !drawingController.getFirstSelectedDrawing().getBezeichnung().isEmpty()) {
			dateiname = dateiname + " " + drawingController.getFirstSelectedDrawing().getBezeichnung();
		}

		// Wenn ein Dateiname vergeben ist
		if (dateiname.isEmpty() && mainApp.getFile() != null) {
			dateiname = mainApp.getFile().getName().replace(".xml", "");
		}

		if (dateiname.isEmpty()) {
			dateiname = "Export";
		}
		return dateiname;
	}

	// Funktion um Versionen zu vergleichen
	// a.compareTo(b) > 0 a>b
	// a.compareTo(b) = 0 a=b
	// a.compareTo(b) < 0 a<b

	public Integer versionCompare(String str1, String str2) {

		// Zerlegen der Versionsnummer und vergleich: "1.3.2"
		String[] vals1 = str1.split("\\.");
		// Compares dotted version strings part by part and returns -1, 0 or 1. "1.3.2" against
		// "1.3.10" differ at 2 and 10, giving -1. When one is a prefix of the other the longer
		// wins: "1.2" against "1.2.0" gives -1. A differing part that is not a number throws
		// NumberFormatException.
		String[] vals2 = str2.split("\\.");
		int i = 0;
		// Set index to first non-equal ordinal or length of shortest version string
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
			i++;
		}
		// Compare first non-equal ordinal number
		if (i < vals1.length && i < vals2.length) {
			// Numeric compare, so "10" is greater than "9", unlike a string compare.
			int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
			return Integer.signum(diff);
		} else {
			// the strings are equal or one string is a substring of the other
			// e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
			return Integer.signum(vals1.length - vals2.length);
		}
	}
}
