package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.enums.DisplayTypes;
import de.bratator.view.AlertDialog;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Controller-Klasse des Ribbons mit den Reitern: Daten, Ansicht, Plan, Zeichnung und Elemente
 *
 */
public class RibbonController {
	// Referenz des MainApps
	private BrataTor mainApp;
	// Einstellungen
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	// Referenz des Plan2DControllers
	private Plan2DController plan2DController;
	// Referenz auf den Controller der Höhlenliste
	private CaveListController cavelistController;
	// Referenz auf den Controller der Höhlendaten
	private CaveDataController cavedataController;
	// Referenz auf den Controller der Elemente
	private ElementController elementController;
	private DrawingController drawingController;
	
	// Pfad
	private File file;
	private File dir;
	private String filePath;

	@FXML
	private TabPane tabPane;
	@FXML
	private Tab tabDaten;
	@FXML
	private Tab tabGrafik;
	@FXML
	private Tab tabPlan;
	@FXML
	private Tab tabZeichnung;
	@FXML
	private Tab tabElemente;
	
	// Toggle-Button für Zeichnungsanzeige
	@FXML
	private ToggleButton toggleDrawElement;	
	// Toggle-Button für Filter Umrandung
	@FXML
	private ToggleButton toggleDrawUmrandung;	
	// Toggle-Button für Filter Symbole
	@FXML
	private ToggleButton toggleSymbole;

	/**
	 * Auf Aktualisierung testen
	 * 
	 */
	public void versionsUpdate(boolean start) {
		// Thread erzeugen
		Thread versionThread = new Thread(() -> {
			BufferedReader reader = null;
			String version, url, latestVersion;
			try {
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
								if (prefs.getBoolean("updateZip", false) == true) {
									String urlZip = url.replace("_setup.exe", ".zip");
									try {
										Desktop.getDesktop().browse(new URI(urlZip));
										this.handleButton_File_Exit();
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									// Datei in Bearbeitung
									if (mainApp.getDataModel().isSaved() == false) {
										// Dialog
										AlertDialog alert1 = new AlertDialog(Alert.AlertType.CONFIRMATION);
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
										mainApp.getDataModel().setSaved(true);
									}
									// Fortschritt
									ProgressBar progressBar = new ProgressBar(0);
									progressBar.setPrefWidth(300);
									Label label = new Label(Messages.getString("RibbonController.HerunterladenText"));
									Label labelProzent = new Label("0 %");
									VBox box = new VBox(8, label, progressBar, labelProzent);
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
														return;
													}
													out.write(buffer, 0, read);
													totalRead += read;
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
												progressAlert.close();
												try {
													new ProcessBuilder(tmp.toAbsolutePath().toString()).start();
												} catch (Exception e) {
													e.printStackTrace();
												}
												this.handleButton_File_Exit();
											});
										} catch (Exception e) {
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
									downloadThread.setDaemon(true);
									downloadThread.start();
								}
							} else if (result.get() == buttonTypeNo) {
								// Aktuelle Version speichern
								prefs.put("latestVersion", version);
							}
						});
					} else if (start == false) {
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
			int betrag = rb30.isSelected() ? 30 : rb20.isSelected() ? 20 : 10;
			try {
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
			prefs.put("drawingPath",file.getPath());		
		}	
		drawingController.exportDrawing(file);
	}
	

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
		if (tabPane.getSelectionModel().getSelectedItem() != tabZeichnung) {
			tabPane.getSelectionModel().select(tabZeichnung);
			return;
		}
		
		cavedataController.setVisible(false);
		drawingController.setVisible(true);
		elementController.setVisible(false);
		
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
		tabPane.getSelectionModel().select(tabElemente);
		
	}

	/**
	 * Elemente bearbeiten
	 *
	 */
	@FXML
	public void viewElemente() {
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
		tabPane.getSelectionModel().select(tabPlan);
	}

	/**
	 * View Plan
	 *
	 */
	public void viewPlan() {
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
}
