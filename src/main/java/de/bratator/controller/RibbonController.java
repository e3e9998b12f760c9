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
import de.bratator.enums.Maudfstab;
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

public class RibbonController {

	private BrataTor mainApp;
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

	private File file;
	private File dir;
	private String filePath;
	private Ansicht ansicht = null;
	private boolean ansichtLaden = false;
	private boolean suppressExpandListener = false;
	private boolean isPrinting = false;

	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	private RecentFiles recentFiles = new RecentFiles();
	final ContextMenu contextMenu = new ContextMenu();
	private boolean touch = false;
	private Zeichnung zeichnung;
	private double cachedLimitMax = -1;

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
	private ComboBox<Maudfstab> comboboxDrawMaßstab;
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
	 * Mouse-wheel scrolling over the ribbon switches tabs. Touch scrolling never does: it is
	 * consumed instead, so swipes don't flip tabs.
	 */
	@FXML
	private void handleNextTab(ScrollEvent event) {
		// Once a touch press has set this flag, scroll events no longer switch tabs, even from a
		// mouse wheel.
		if (touch) {
			return;
		}
		// Direct events come from a touch screen, and inertia events are the momentum that follows
		// a gesture. Both are consumed so they neither switch tabs nor reach other handlers.
		if (event.isDirect() || event.isInertia()) {
			event.consume();
		} else {
			// Focus is pulled to the tab pane before switching, so no control inside the tab being
			// left keeps it.
			tabPane.requestFocus();
			// A negative delta (wheel rolled down, e.g. -40) selects the next tab. Zero or
			// positive selects the previous one. At either end the selection stays where it is.
			if (event.getDeltaY() < 0) {
				tabPane.getSelectionModel().selectNext();
			} else {
				tabPane.getSelectionModel().selectPrevious();
			}
		}
	}

	/**
	 * Marks that touch input is in use, which turns off wheel tab switching in handleNextTab.
	 */
	@FXML
	private void handle_Touch_Pressed(TouchEvent event) {
		touch = true;
	}

	/**
	 * Replaces the current data with an empty file after an optional save prompt. Answering Yes
	 * saves first, No discards the changes, and Cancel leaves everything unchanged.
	 */
	@FXML
	public void handleButton_File_New() {
		// The prompt appears only when there are unsaved changes. A saved model is reset straight
		// away.
		if (!mainApp.getDataModel().isSaved()) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
			alert.setTitle(Messages.getString("RibbonController.Neu"));
			// The message names the current file when there is one, otherwise a generic save
			// question is shown.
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

			// If the model is still not saved after handleButton_File_Save (for example because
			// saving was cancelled or failed), the reset is abandoned so the unsaved data isn't
			// lost. Choosing No falls through and discards it.
			if (result.get() == buttonTypeYes) {
				handleButton_File_Save();
				if (!mainApp.getDataModel().isSaved()) {
					return;
				}
			} else if (result.get() == buttonTypeCancel) {
				return;
			}
		}

		// Clearing the file means the new model is not tied to the previous path.
		mainApp.setFile(null);
		// The calc sheet is switched off while the views are reset and the model is replaced. It
		// is turned on again only after newFile.
		cavesheetController.setCalcSheet(false);
		// All plan, setup and statistics views are hidden so none of them shows the old data. The
		// data table becomes the one visible view.
		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		setupController.setVisible(false);
		statistikController.setVisible(false);
		// The loaded symbol and the symbol selection are cleared together so the setup view and
		// the combo box agree.
		setupController.loadSymbol(null);
		comboboxSymbol.setValue(null);
		// This runs only when a symbol was active in the plan. The drawing type falls back to
		// LINE_2, and the continuous-line and line-2 toggles are selected to match, so the ribbon
		// shows the tool that is actually set.
		if (plan2DController.getSymbol() != null) {
			plan2DController.setSymbol(null);
			plan2DController.setType(DrawTypes.LINE_2);
			toggleDrawLineCont.selectedProperty().set(true);
			toggleDrawLine2.selectedProperty().set(true);
		}
		cavedatatableController.setVisible(true);

		// Everything above must happen before the model is replaced, and everything below depends
		// on the new model.
		mainApp.getDataModel().newFile();

		cavesheetController.setCalcSheet(true);
		cavedataController.setVisible(false);
		elementController.setVisible(false);
		drawingController.setVisible(false);
		// Clearing the items keeps the drawing list from holding elements of the previous file.
		drawingController.setItems(null);
		// The ribbon is initialised after newFile so its controls reflect the empty model.
		initRibbon();

		mainApp.getDataModel().centerCaves();
		// Saved is set after all reset steps, so an untouched new file counts as saved and doesn't
		// trigger the prompt on the next New.
		mainApp.getDataModel().setSaved(true);
		mainApp.getDataModel().setOpened(false);
		mainApp.getDataModel().setExcel(true);
	}

}
