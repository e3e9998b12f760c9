package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.FrameWidth;
import de.bratator.draw.RockScale;
import de.bratator.draw.TextScale;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.FillColumns;
import de.bratator.enums.Karte;
import de.bratator.enums.Maudfstab;
import de.bratator.enums.QuerschnittTypes;
import de.bratator.enums.Regel;
import de.bratator.model.Ansicht;
import de.bratator.model.ColorTemplate;
import de.bratator.model.DatumFormat;
import de.bratator.model.Symbol;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;

/**
 * Controller for the ribbon tabs. It keeps the ribbon controls and the current Ansicht and
 * Zeichnung in step. Most listeners do nothing while ansichtLaden is true, and several also do
 * nothing while ansicht is null. This keeps control values set during loading from being written
 * back or from marking the model unsaved.
 */
public class RibbonController {

	private BrataTor mainApp;
	private BrataTorController bratatorController;
	private CaveDataTableController  cavedatatableController;
	private Plan2DController plan2DController;
	private CaveListController cavelistController;
	private CaveDataController cavedataController;
	private ElementController elementController;
	private DrawingController drawingController;

	private Ansicht ansicht = null;
	/**
	 * While true, value and focus listeners skip their model updates, so controls can be filled
	 * from a stored view without side effects.
	 */
	private boolean ansichtLaden = false;
	/**
	 * Lets code change toggleRibbonExpand without running handleAuswahlExpand from its listener.
	 */
	private boolean suppressExpandListener = false;
	
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	
	private Zeichnung zeichnung;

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
	
	// tabTeilfolien
	@FXML
	private Tab tabPlan;

	// tabZeichnung
	@FXML
	private Tab tabZeichnung;
	
	// tabElemente
	@FXML
	private Tab tabElemente;
	
	// tabDaten
	@FXML
	private Button buttonFind;
	@FXML
	private Button buttonReplace;
	@FXML
	private TextField fieldFill;
	@FXML
	private ComboBox<FillColumns> comboboxFill;
	@FXML
	private Button buttonFill;
	
	// tabGrafik - Präsentation
	@FXML
	private ToggleButton toggleRowAlle;
	@FXML
	private ToggleButton toggleColAlle;
	@FXML
	private ToggleButton toggleHöheEingang;
	@FXML
	private ToggleButton toggleNordGeographisch;

	// tabGrafik - Karte
	@FXML
	private ComboBox<Karte> comboboxViewKarte;
	@FXML
	private ToggleButton toggleViewParallel;
	@FXML
	private ToggleButton toggleViewUTM;
	@FXML
	private ToggleButton toggleViewLegende;

	// tabGrafik - Ausgleich
	@FXML
	private ToggleButton toggleLineHilfslinien;
	@FXML
	private ToggleButton toggleMarkerLinie;
	@FXML
	private ToggleButton toggleMarkerKreis;
	@FXML
	private ToggleButton toggleTextHöhle;

	// tabGrafik - Farbe
	@FXML
	private ToggleButton toggleColorDefault;
	@FXML
	private ToggleButton toggleBackgroundSchwarz;
	@FXML
	private ToggleButton toggleBackgroundWeiss;

	// tabGrafik - Rahmen
	@FXML
	private ToggleButton toggleFrame;
	@FXML
	private ToggleButton toggleFrameGrid;

	// tabGrafik - Beschriftung
	@FXML
	private ToggleButton toggleNordpfeil;
	
	// tabLayout
	@FXML
	private ComboBox<Regel> comboboxRibbonRegel;
	@FXML
	private TextField fieldRibbonAuswahl;
	@FXML
	private ToggleButton toggleRibbonExpand;

	// tabLayout - Seite
	@FXML
	private ToggleButton toggleOrientationPort;
	
	// tabLayout - Darstellung
	@FXML
	private ToggleButton toggleDrawElement;
	@FXML
	private ToggleButton toggleDrawFront;
	
	// tabLayout - Farbe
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

	// tabZeichnung
	@FXML
	private ComboBox<Maudfstab> comboboxDrawMaßstab;

	@FXML
	private ComboBox<Regel> comboboxRegel;
	@FXML
	private TextField fieldAuswahl;
	
	@FXML
	private ToggleButton toggleDrawMesslinien;
	
	@FXML
	private ToggleButton toggleDrawLineCont;
	@FXML
	private ToggleButton toggleDrawLine2;
	@FXML
	private ToggleButton toggleDrawStyleNormal;
	@FXML
	private ToggleButton toggleDrawAlignCenter;
	
	// tabElemente
	@FXML
	private ComboBox<Symbol> comboboxSymbol;
	@FXML
	private ComboBox<RockScale> comboboxRockScale;
	@FXML
	private ComboBox<FrameWidth> comboboxFrameWidth;
	@FXML
	private ComboBox<TextScale> comboboxTextScale;
	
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
		// The preference defaults to false, so without a stored setting the white background is
		// selected.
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

						// The first drawing is created at most once, while zeichnung is still null
						// and at least one cave is selected. viewElemente runs again so the tab
						// reflects the new drawing.
						if (cavelistController.getSelectedCaves().size() >= 1 && zeichnung == null) {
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
		// The visible row count equals the item count, so the whole list shows without scrolling.
		comboboxViewKarte.setVisibleRowCount(comboboxViewKarte.getItems().size());
		comboboxViewKarte.setValue(Karte.OPENTOPOMAP);
		// Opens and closes the dropdown once after initialize() returns. Both calls are queued, so
		// they run in this order on the FX thread.
		Platform.runLater(() -> comboboxViewKarte.show());
		Platform.runLater(() -> comboboxViewKarte.hide());
		comboboxViewKarte.valueProperty().addListener(new ChangeListener<Karte>() {
			@Override
			public void changed(ObservableValue<? extends Karte> observable, Karte oldValue, Karte newValue) {
				// Ignored until a view exists and while one is loading; otherwise a programmatic
				// value would mark the model unsaved.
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
		// setOnMouseClicked holds a single handler, so each column change replaces the
		// double-click behaviour of the previous column. Other columns remove it.
		comboboxFill.valueProperty().addListener((obs, oldVal, newVal) -> {

			// Handler für Datumsfeld
			if (newVal == FillColumns.DATUM) {

				// Handler Maus Double Click
				fieldFill.setOnMouseClicked(event -> {
					if (event.getClickCount() == 2) {
					
						// aktuelles Datum oder Datum aus Feld
						LocalDate current;
						try {
							DateTimeFormatter fmt = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead());
							String comboText = fieldFill.getText().replace(",", ".");
							comboText = DatumFormat.expandYear(comboText);
							current = LocalDate.parse(comboText, fmt);
							fieldFill.setText(DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite()).format(current));
						} catch (Exception ex) {
							// If the field holds no valid date, the picker opens on today and the
							// field is emptied.
							current = LocalDate.now();
							fieldFill.setText("");
						}
	
						// DatePickerPopup anzeigen
						DatePickerPopup.show(fieldFill, current, selected -> {
							DateTimeFormatter fmt = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
							fieldFill.setText(fmt.format(selected));
	
						    // nach der Auswahl: Fokus + Text markieren
							Platform.runLater(() -> {
								fieldFill.requestFocus();
								fieldFill.selectAll();
					        });
						});
						
						// Consumed so the double click is not handled further up the scene graph.
						event.consume();
					}
				});
			} 
			else if (newVal == FillColumns.GERÄT || newVal == FillColumns.EBENE
					|| newVal == FillColumns.VERMESSER || newVal == FillColumns.QUERSCHNITT) { // Codes mit Leerzeichen + Bemerkung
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
			            String s = item.toString();
			            // An item matches when its text equals the field text or begins with it
			            // followed by a space. For example, "K1" matches "K1 Bemerkung" but not
			            // "K10". The first match in list order wins.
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
			            // Runs on every close of the dropdown, whether the user picked an item or
			            // dismissed it. On a dismiss the preselected value, if any, is written
			            // back.
			            if (!nv) { // Popup schließt
			                Object selected = cb.getValue();
			                if (selected != null) {
			                    String s = selected.toString();
			                    int pos = s.indexOf(" ");
			                    // The code is the text before the first space: "K1 Bemerkung"
			                    // gives "K1". Text without a space, or with a space at index 0, is
			                    // taken whole.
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
		comboboxRibbonRegel.valueProperty().addListener(new ChangeListener<Regel>() {

			@Override
			public void changed(ObservableValue<? extends Regel> observable, Regel oldValue, Regel newValue) {
				// A change of the layout rule writes it to the ribbon model. Switching to anything
				// but AUSWAHL clears the selection buttons first.
				if (!ansichtLaden) {
					// Alle Auswahl Button zurücksetzen
					if (newValue != Regel.AUSWAHL) {
						resetAuswahlButtons();
					}

					mainApp.getDataModel().setSaved(false);

					if (newValue == Regel.AUSWAHL) {
						long markedCaves = mainApp.getDataModel().getFilteredDrawData()
								.stream()
								.filter(linie -> linie.isSelected())
								.count();
						// With at most one line marked, the whole filtered draw list is handed to
						// the table selection, so AUSWAHL starts from the filtered lines.
						if (markedCaves <= 1) {
							cavedatatableController.selectLines(mainApp.getDataModel().getFilteredDrawData());
						}
					}
					
					mainApp.getDataModel().getRibbon().setRegel(comboboxRibbonRegel.getValue());
					
					// Redraw
					if (!mainApp.getDataModel().getRibbon().getAuswahl().isEmpty()
							|| newValue == Regel.AUSWAHL
							|| oldValue == Regel.AUSWAHL) {
						mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());
						mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
						cavelistController.drawCaves();
					}
				}
			}
        });
		
		// Ribbon Expand
		toggleRibbonExpand.selectedProperty().addListener((obs, oldVal, newVal) -> {
			// Skipped while a view loads and while code sets the toggle itself.
			if (!ansichtLaden && !suppressExpandListener) {
				handleAuswahlExpand();
			}
		});
		
		// tabZeichnung
		comboboxRegel.getItems().addAll(FXCollections.observableArrayList(Regel.values()));
		comboboxRegel.setValue(Regel.KEINE);
		Platform.runLater(()->comboboxRegel.show());
		Platform.runLater(()->comboboxRegel.hide());
		comboboxRegel.valueProperty().addListener(new ChangeListener<Regel>() {
			@Override
			public void changed(ObservableValue<? extends Regel> observable, Regel oldValue, Regel newValue) {
				if (!ansichtLaden) {
					// Without a drawing the rule is forced back to KEINE. The re-entered listener
					// sees KEINE again and makes no further change.
					if (zeichnung != null) {
						mainApp.getDataModel().setSaved(false);
						zeichnung.setRegel(comboboxRegel.getValue());

						// Redraw
						if (!zeichnung.getAuswahl().isEmpty()
								|| newValue == Regel.AUSWAHL
								|| oldValue == Regel.AUSWAHL
								|| newValue == Regel.KEINE
								|| oldValue == Regel.KEINE) {

							mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());
							toggleDrawMesslinien.selectedProperty().set(true);
							handleDraw_Messlinien();
							cavelistController.drawCaves();
						}
					}
					else {
						comboboxRegel.setValue(Regel.KEINE);
					}
				}
			}
        });	
		
		// tabZeichnung - Maßstab
		comboboxDrawMaßstab.getItems().addAll(FXCollections.observableArrayList(Maudfstab.values()));
		comboboxDrawMaßstab.setVisibleRowCount(comboboxDrawMaßstab.getItems().size());
		comboboxDrawMaßstab.setValue(Maudfstab.M500);
		Platform.runLater(() -> comboboxDrawMaßstab.show());
		Platform.runLater(() -> comboboxDrawMaßstab.hide());
		comboboxDrawMaßstab.valueProperty().addListener(new ChangeListener<Maudfstab>() {
			@Override
			public void changed(ObservableValue<? extends Maudfstab> observable, Maudfstab oldValue, Maudfstab newValue) {
				if (ansicht != null && !ansichtLaden) {
					mainApp.getDataModel().setSaved(false);
					if (zeichnung != null) {
						zeichnung.setMaßstab(comboboxDrawMaßstab.getValue());
					}
					// Both the drawing and the view take the new scale. The page size is
					// recomputed before the Teilblätter are reset, so they are rebuilt for the new
					// size.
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
				// Leaving the rename field restores the ComboBox and writes the name into the
				// selected template. The list is reloaded, and the same object is selected again
				// because reloading can reset the selection.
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
				// ENTER and ESCAPE both move focus back to the ComboBox, so the focus listener
				// above commits the field text. ESCAPE first puts back the stored name, so the
				// commit leaves the name unchanged.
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
				mainApp.getDataModel().setSaved(false);
				ObservableList<ColorTemplate> colorsToUpdate;
				ColorTemplate newColorTemplate = null, selectedColor;
				// Templates are renumbered from 0 in list order. A new template takes the place of
				// the selected one and is inserted before it; for example, ids 0,1,2 with 1
				// selected become new=1, old 1→2, 2→3. When the last list entry or nothing is
				// selected, it is appended with the current item count as id.
				if (comboboxColorTemplate.getItems().size() >= 1 && comboboxColorTemplate.getValue() != null) {
					colorsToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getColorTemplates());
					selectedColor = comboboxColorTemplate.getValue();

					if (selectedColor != mainApp.getDataModel().getColorTemplates().get(mainApp.getDataModel().getColorTemplates().size() - 1)) {
						// The list is emptied and refilled from the copy, so order and ids are
						// rebuilt together.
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
				comboboxColorTemplate.getSelectionModel().select(newColorTemplate);
				
				// A new template goes straight into rename mode with its initially empty name in
				// the field.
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
				if (comboboxColorTemplate.getValue() != null) {
	                mainApp.getDataModel().setSaved(false);
	                // Save writes the two pickers' colours into the selected template. Its name
	                // and position stay as they are.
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
    	            // Moving up swaps the ids of the selected template and its sorted predecessor.
    	            // The first entry cannot move up. Order after reloading follows these ids.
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
    	            // Moving down swaps ids with the sorted successor. The last entry cannot move
    	            // down.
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
				
                if (comboboxColorTemplate.getValue() != null) {
    				mainApp.getDataModel().setSaved(false);
					colorsToUpdate = FXCollections.observableArrayList(mainApp.getDataModel().getColorTemplates());
					selectedColor = comboboxColorTemplate.getValue();
					// Remembers the deleted template's index. The remaining templates are
					// renumbered from 0 without it.
					nextFocus = mainApp.getDataModel().getColorTemplates().indexOf(selectedColor);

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
						// The selection moves to the template that took the deleted one's place,
						// or to the new last entry; deleting index 3 of 4 selects index 2. An
						// empty list selects nothing.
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
				// A right-button release is consumed so the context menu opens without also
				// toggling the dropdown.
				if (event.getButton() == MouseButton.SECONDARY) {
					event.consume();
				}
			}
		});

		// Hiding also fires when the same template is picked again, so its colours are reapplied
		// to the pickers and the plan even without a value change.
		comboboxColorTemplate.setOnHiding(new EventHandler<Event>() {
            @Override
			public void handle(Event e) {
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
            		// The entry text minus " cm", divided by 100, gives the factor: "50 cm" gives
            		// 0.5 and "100 cm" gives 1.0.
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
		// Applied when the dropdown closes, not on value change. A decimal comma is turned into a
		// dot before parsing, so "0,5 pt" gives 0.5.
		comboboxFrameWidth.showingProperty().addListener((obs, wasShowing, isShowing) -> {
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
		// Same close-time handling as the frame width: the " pt" suffix is stripped and a comma
		// becomes a dot before parsing.
		comboboxTextScale.showingProperty().addListener((obs, wasShowing, isShowing) -> {
		    if (!isShowing && ansicht != null && !ansichtLaden) {
		        plan2DController.setTextScale(Double.parseDouble(comboboxTextScale.getValue().toString().replace(" pt", "").replace(",", ".")));
		        plan2DController.requestFocus();
		    }
		});



		// tabLayout - Selektion
		fieldRibbonAuswahl.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (!newValue) {
					if (!ansichtLaden) {
						String oldAuswahl = mainApp.getDataModel().getRibbon().getAuswahl();

						// The trimmed text goes into the model, and the model's value is written
						// back to the field. A redraw and the unsaved flag follow only when the
						// stored selection actually changed.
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
				if (!newValue) {
					if (!ansichtLaden) {
						if (zeichnung != null) {
							String oldAuswahl = zeichnung.getAuswahl();

							// Same commit for the drawing's selection. Without a drawing the field
							// is simply emptied.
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
				// Pressing ENTER on a focused button triggers its action.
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

}
