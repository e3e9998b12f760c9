package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.enums.DataTableFilters;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.FillColumns;
import de.bratator.enums.LayoutFrame;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.SetupPanes;
import de.bratator.model.Ansicht;
import de.bratator.model.Farben;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.view.AlertDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

/**
 * Diese Klasse enthält die Ereignisse der Menueleiste der Hauptapplikation
 */
public class RibbonController {

	// Referenz zur Hauptapplikation
	private BrataTor mainApp;
	private CaveDataTableController cavedatatableController;
	private Plan2DController plan2DController;
	private Plan3DController plan3DController;
	private PlanOpenTopoController planopenTopoController;
	private CaveSheetController cavesheetController;
	private CaveListController cavelistController;
	private CaveDataController cavedataController;
	private SetupController setupController;
	private StatistikController statistikController;
	/**
	 * file, dir and filePath are scratch fields that every file dialog handler overwrites.
	 */
	private File file;
	private File dir;
	private String filePath;
	private Ansicht ansicht = null;
	// Einstellungen
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	@FXML
	private TextField fieldFindGang;
	@FXML
	private TextField fieldFindPunkt;
	@FXML
	private TextField fieldReplaceGang;
	@FXML
	private TextField fieldReplacePunkt;
	@FXML
	private TextField fieldFill;
	@FXML
	private ComboBox<FillColumns> comboboxFill;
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
	private ToggleButton toggleNordGeographisch;
	@FXML
	private ToggleButton toggleNordGitter;

	/**
	 * Exportiert die gewählten Höhlen als Datei im Format glTF 2.0
	 */
	@FXML
	private void handleButton_Export_GLTF() {
		// In demo mode the export only shows the full-version notice and writes nothing.
		if (mainApp.getDataModel().getSetup().isDemo()) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.INFORMATION);
			alert.setTitle("Export glTF");
			alert.setContentText(Messages.getString("RibbonController.FunktionVollversion")); //$NON-NLS-1$
			alert.create();
			alert.showAndWait();
		} else {
			// With no cave selected the handler returns before any file dialog opens.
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
			// An empty stored path gives a File without a parent, so the dialog starts in the
			// working directory.
			file = new File(filePath);
			dir = file.getParentFile();
			// The suggested file name is the cave file name from getDateiHöhle() with ".glb"
			// added.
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

			// A null file means the user cancelled the dialog, and nothing is exported or stored.
			if (file != null) {
				// Export-Pfad speichern
				prefs.put("exportPath", file.getPath()); //$NON-NLS-1$

				// Erforderliche Daten sammeln
				Ansicht ansicht = mainApp.getDataModel().getAnsichtVolumen();
				ObservableList<Huf6hle> selectedCaves = cavelistController.getSelectedCaves();
				ObservableList<Linie> caveData = FXCollections.observableArrayList();
				for (Linie linie : mainApp.getDataModel().getFilteredCaveData()) {
					// Lines whose status is "x" or "X" are left out of the export. getStatus()
					// must not return null here.
					if (!linie.getStatus().toLowerCase().equals("x")) //$NON-NLS-1$
						caveData.add(linie);
				}
				Setup setup = mainApp.getDataModel().getSetup();
				Ribbon ribbon = mainApp.getDataModel().getRibbon();
				Farben farben = mainApp.getDataModel().getFarben();

				// Ansicht und 3D-Legende berechnen
				ansicht.calcAnsicht(selectedCaves);
				// calcAnsicht runs before this and before prepare3DFrame, which takes the point
				// minimum and maximum from this view.
				ansicht.prepare3DLegende(selectedCaves, ribbon);

				// Volumen berechnen
				ansicht.getCaveFrame().clear();
				// The frame is only built for RAHMEN and RASTER layouts. For any other layout it
				// stays empty after the clear above.
				if (ribbon.getLayoutFrame() == LayoutFrame.RAHMEN || ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
					// This sets the frame color on the model's Farben object before the frame is
					// prepared and the layout is calculated.
					farben.setRahmenfarbe(Color.GRAY);
					ansicht.prepare3DFrame(ansicht.getPunktMin(), ansicht.getPunktMax());
				}
				// The layout is calculated with the frame already prepared, always in VOLUMEN
				// display type, whatever view is active.
				ansicht.calcLayout(selectedCaves, caveData, DisplayTypes.VOLUMEN, ribbon, farben);

				// Volumes are cleared before calcEnvelopes and calcFrameVolumes, so this export
				// starts from an empty volume set.
				ansicht.clearVolumes();
				// The same width, height and count arguments (1000, 800, 256) go to
				// calcFrameVolumes below, so keep both calls in step when changing them.
				ansicht.calcEnvelopes(selectedCaves, caveData, 1000, 800, setup, ribbon, 256, 0L);
				ansicht.calcFrameVolumes(ansicht.getCaveFrame(), 1000, 800, setup, ribbon, 256);

				// Select texture data for glTF export based on layout line colors
				byte[] textureData = getGltfTextureData(ribbon.getLayoutLineColors(), farben);
				mainApp.getDataModel().exportGLTF(file, selectedCaves, caveData, ansicht, ribbon, farben, textureData);

				// If the preference was never set, the exported file is opened with the system's
				// default application.
				if (prefs.getBoolean("exportOpen", true)) { //$NON-NLS-1$
					try {
						Desktop desktop = Desktop.getDesktop();
						desktop.open(file);
					} catch (Exception e) {
						// A failure to open the file is only printed, and the written export is
						// kept.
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
		// Files beside the open cave file or in the working directory take precedence over the
		// generated scale and the bundled images.
		if (mode == LayoutLineColors.TIEFE) {
			// 1. Try to load texture_z.png from the file system next to the cave file or current directory
			byte[] textureBytes = readTextureFile("texture_z.png");
			if (textureBytes != null) {
				return textureBytes;
			}
			// 2. Fallback: Generate color scale image using the Farben engine
			return farben.createScaleColorPng();
		} else if (mode == LayoutLineColors.TEXTURE_1) {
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
		return null;
	}

	/**
	 * Looks in the directory of the open cave file first, then resolves the name against the
	 * working directory. Read errors return null so the caller can fall back.
	 */
	private byte[] readTextureFile(String filename) {
		File textureFile = null;
		if (mainApp.getFile() != null) {
			// If the open file has no parent, File(null, name) resolves the bare name, just like
			// the fallback below.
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
	 * A missing resource or a read error returns null, so the texture modes can still hand null to
	 * the export.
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
		// The data table has priority when it has focus. If none of the listed views has focus,
		// nothing is pasted.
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
		// Only the setup pane is left visible. loadSetup runs after the visibility switch, so the
		// shown pane is filled.
		setToggleView(null);
		cavedatatableController.setVisible(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);
		setupController.setVisible(true);
		statistikController.setVisible(false);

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
			alert.setTitle(Messages.getString("RibbonController.EinstellungenLaden")); //$NON-NLS-1$
			ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE); //$NON-NLS-1$
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("RibbonController.Abbrechen"), //$NON-NLS-1$
					ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);
			CheckBox cb1 = new CheckBox(Messages.getString("RibbonController.SetupAllgemein")); //$NON-NLS-1$
			// Each area is preselected on first use, because the default is true.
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
			// The checkbox states are stored before the cancel check, so the choices are
			// remembered even when the dialog is cancelled.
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
		// handleView_Setup reloads the setup first; the pane is expanded afterwards so the reload
		// does not override it.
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
		// Works like a radio group: all column toggles are cleared and at most one is selected
		// again. Passing null leaves all of them off.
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
		// colFilter must not be null, because switch on a null enum throws. Row filters and
		// unknown values select "Alle".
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
		cavedatatableController.findNextColumn(fieldFindGang.getText(), fieldFindPunkt.getText());
	}

	/**
	 * Ersetzt Gang und Punkt der gesuchten Station
	 */
	@FXML
	private void handleButton_Replace() {
		cavedatatableController.replaceStation(fieldFindGang.getText(), fieldFindPunkt.getText(),
				fieldReplaceGang.getText(), fieldReplacePunkt.getText());
	}

	/**
	 * Füllt die gemarkierten Zellen der gewählten Spalte
	 */
	@FXML
	private void handleButton_Fill() {
		cavedatatableController.fillColumns(comboboxFill.getValue(), fieldFill.getText());
	}

	/**
	 * Toggle für die Spaltendarstellung in der Datentabelle
	 */
	@FXML
	private void handleButton_DataTable_Col_Alle() {
		// The column filter is stored in the Ribbon, so changing it marks the document unsaved.
		// setColumns runs last so it sees the new filter.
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
		// Works like a radio group: all row toggles are cleared and at most one is selected again.
		// Passing null leaves all of them off.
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
		// rowFilter must not be null. Column filters and unknown values select "Alle".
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
		mainApp.getDataModel().setSaved(false);
		setToggleRow(toggleRowAlle);
		mainApp.getDataModel().getRibbon().setRowFilter(DataTableFilters.ROW_ALLE);
		// The rows are rebuilt for the currently selected caves only after the new row filter is
		// stored in the Ribbon.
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
		// Works like a radio group: both north toggles are cleared and at most one is selected
		// again. Passing null leaves both off.
		toggleNordGeographisch.selectedProperty().set(false);
		toggleNordGitter.selectedProperty().set(false);
		if (button != null)
			button.selectedProperty().set(true);
	}

}
