package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.model.Huf6hle;
import de.bratator.view.AlertDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Handlers for the ribbon buttons. Every export dialog reads and writes the one "exportPath"
 * preference, so each export opens where the last export of any format was saved. Import keeps its
 * own "importPath".
 */
public class RibbonController {

	// Reference to the main application
	private BrataTor mainApp;
	private CaveListController cavelistController;

	/**
	 * These are scratch values shared by all handlers. Each handler assigns them before reading
	 * them, so nothing carries over between button presses.
	 */
	private File file;
	private File dir;
	private String filePath;

	// User preferences
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	@FXML
	private void handleButton_Import_Survey() {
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
		// The preference holds the last chosen file, not a folder. Its parent is the folder to
		// reopen. With the default "" there is no parent, so the dialog falls back to the working
		// directory.
		file = new File(filePath);
		dir = file.getParentFile();
		if (dir != null && dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		} else {
			fileChooser.setInitialDirectory(new File("."));
		}
		// Returns null on cancel, which leaves the model and the preference untouched.
		file = fileChooser.showOpenDialog(mainApp.getStage());
		if (file != null) {
			// The path is stored before the import runs, so the next dialog starts in this folder
			// either way.
			prefs.put("importPath", file.getPath());
			// The model is marked as modified before the imported data is added.
			mainApp.getDataModel().setSaved(false);
			mainApp.getDataModel().importSurvey(file, mainApp.getDataModel().getSetup());
			// Ribbon und Tabelle
			handleLine_Paste();
			// Recalculation uses the cave selection as it stands after handleLine_Paste.
			mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
			// Anzeige aktualisieren
			handleView_Daten();
		}
	}

	@FXML
	private void handleButton_Export_Höhlen() {
		// With no cave selected the button does nothing and shows no message.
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
		// For example, if getDateiHöhle() gives "Nord", the proposed name is "Nord_" plus the
		// localized "Höhlen" text plus ".txt".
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
		// This export depends on the surveyor list, not on the cave selection.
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
		// The selection only gates this export; the written rows come from getFilteredCaveData.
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
		// This local file hides the field. The relative name resolves against the working
		// directory, and each call writes the same file.
		File file = new File("BrataTor.txt");
		// The desktop open and the Excel flag both depend on exportTabelle returning true.
		if (mainApp.getDataModel().exportTabelle(file, mainApp.getDataModel().getFilteredCaveData())) {
			File excelFile = new File("BrataTor.xls");
			try {
				// Öffnet die Excel-Datei mit dem im System voreingestellten Progamm
				Desktop.getDesktop().open(excelFile);
			} catch (IOException ioe) {
				// A failed open is only printed; the Excel flag below is still set.
				ioe.printStackTrace();
			}
			// Flag setzen
			mainApp.getDataModel().setExcel(true);
		}
	};

	@FXML
	private void handleButton_Export_PocketTopo() {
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
			// Besides the selected caves, this passes the filtered cave data, setup, ribbon and
			// colours.
			mainApp.getDataModel().exportPocketTopo(file, cavelistController.getSelectedCaves(), mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
		}
	};

	@FXML
	private void handleButton_Export_JavaCaveRender() {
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
			// Once the export call returns, the cave list is redrawn.
			mainApp.getDataModel().exportJavaCaveRender(file, cavelistController.getSelectedCaves(), mainApp.getDataModel().getFilteredDrawData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben());
			// Zeichnen
			cavelistController.drawCaves();
		}
	};

	@FXML
	private void handleButton_Export_DXF() {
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
		if (cavelistController.getSelectedCaves().size() == 0) return;
		ObservableList<Huf6hle> selected = cavelistController.getSelectedCaves();
		// Zero selected caves already returned above, so the else branch handles two or more
		// caves.
		if (selected.size() == 1) {
			//-- Eine Höhle: Speichern unter --
			Huf6hle höhle = selected.get(0);
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(Messages.getString("RibbonController.ExportQRCode"));
			fileChooser.getExtensionFilters().add(new ExtensionFilter("PNG-Bild", "*.png"));
			// Letzter Pfad
			filePath = prefs.get("exportPath", "");
			file = new File(filePath);
			dir = file.getParentFile();
			// Replaces \ / : * ? " < > | with "_". For example, number "A/1" and name "Nord:Teil"
			// give "A_1 Nord_Teil QR.png".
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
			File initialDir = new File(filePath).getParentFile();
			// Unlike the file choosers, there is no "." fallback here. Without a stored folder the
			// dialog keeps its own default.
			if (initialDir != null && initialDir.exists()) {
				dirChooser.setInitialDirectory(initialDir);
			}
			File targetDir = dirChooser.showDialog(mainApp.getStage());
			if (targetDir != null) {
				// The other handlers take getParentFile() of "exportPath" as their start folder. A
				// placeholder file name is therefore appended, so the next dialog opens in
				// targetDir itself rather than one level above it.
				prefs.put("exportPath", targetDir.getPath() + "/qrcode.png");
				for (Huf6hle höhle : selected) {
					String fn = (höhle.getHöhle() + " " + höhle.getName() + " QR").replaceAll("[\\\\/:*?\"<>|]", "_").trim();
					// File names come only from number and name, so caves that agree in both get
					// the same file name in targetDir.
					mainApp.getDataModel().exportQRCode(höhle, new File(targetDir, (fn.isEmpty() ? "QR" : fn) + ".png"));
				}
			}
		}
	};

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
			// The file is opened and the caves redrawn only when exportGoogleEarth returns false.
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
			// The redraw follows only when exportGeoJSON returns false.
			if (!mainApp.getDataModel().exportGeoJSON(file, cavelistController.getSelectedCaves(), mainApp.getDataModel().getFilteredCaveData(), mainApp.getDataModel().getFilteredGrayData(), mainApp.getDataModel().getSetup(), mainApp.getDataModel().getRibbon(), mainApp.getDataModel().getFarben())) {
				// Zeichnen
				cavelistController.drawCaves();
			}
		}
	};

	@FXML
	private void handleButton_Export_GPX() {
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

}
