/*
 * Keeps a form of JavaFX text fields in step with one selected Höhle. Each field commits when it
 * loses focus: its text is parsed, rounded and clamped, stored, and written back in the display
 * format. A real change then runs calcCave on the data model and redraws through the cave list
 * controller. Coordinate and date edits also start elevation and declination lookups on a
 * background thread, and their results reach the form only if the same cave is still selected. A
 * key filter on the container turns Enter, Escape, Ctrl+Tab and the arrow keys into commit,
 * revert, field-hop and cave-navigation gestures. The main app and the cave list and cave table
 * controllers must be injected before any listener fires with a cave selected, because the
 * listeners call them without a null check.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.model.DatumFormat;
import de.bratator.model.Höhle;
import de.bratator.model.Koordinaten;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

/**
 * Controller for the cave detail form. Most fields commit to the selected Höhle when they lose
 * focus. The text is parsed, rounded and clamped, then written back in canonical form. Only a real
 * change marks the model unsaved and triggers recalculation and a redraw.
 */
public class CaveDataController {
    /**
     * Gives access to the data model that every commit marks as unsaved and asks to recalculate.
     */
    private BrataTor mainApp;
    /**
     * The cave shown in the form. While it is null, every focus listener returns at once and the
     * form shows blank defaults.
     */
    private Höhle höhle;
    /**
     * Set to true only around the focus moves made by Up/Down navigation. This lets
     * commitHoehleField skip its drawCaves call while the selection is about to change.
     */
    private boolean navigating = false;
    /**
     * Used for setCalc around model edits, drawCaves after changes, and next/previous cave
     * selection.
     */
    private CaveListController cavelistController;
    private CaveDataTableController cavedatatableController;
    private SetupController setupController;
    /**
     * One converter shared by the four UTM listeners. Each of them loads the zone and the
     * easting/northing into it, then reads latitude and longitude back out.
     */
    private Koordinaten koor=new Koordinaten();

    @FXML
    private VBox caveDataView;
    @FXML
    private ScrollPane caveDataPane;
    @FXML
    private TextField hoehleField;
    @FXML
    private CheckBox verbindung;
    @FXML
    private TextField nameField;
    @FXML
    private TextField infoField;
    @FXML
    private TextArea qrCodeField;
    @FXML
    private TextField latField;
    @FXML
    private TextField lonField;
    @FXML
    private TextField altField;
    @FXML
    private TextField utmZoneLon;
    @FXML
    private TextField utmZoneLat;
    @FXML
    private TextField rechtswertField;
    @FXML
    private TextField hochwertField;
    @FXML
    private TextArea beschreibungField;
    @FXML
    private TextField offsetSchnittField;
    @FXML
    private TextField offsetProfilField;
    @FXML
    private TextField profilField;
    @FXML
    private TextField schnittField;
    @FXML
    private TextField meridiankonvergenz;
    @FXML
    private TextField dem;
    @FXML
    private TextField datum;
    @FXML
    private TextField deklination;
    @FXML
    private TextField änderung;

    /**
     * Pulls focus onto the first field when the form is pressed. Whatever field had focus before
     * then loses it and commits its text.
     */
    @FXML
    private void handleMouse_Pressed() {
        hoehleField.requestFocus();
    }

    /**
     * Called by FXML after the fields are injected. It registers one focus-loss commit listener
     * per editable field, the key filter, the date double-click handler and the checkbox listener.
     */
    @FXML
    private void initialize() {
        // The cave identifier field has its commit logic in commitHoehleField so that its redraw
        // can be skipped during navigation.
        hoehleField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    commitHoehleField();
                }
            }
        });

        // The container must be able to take focus. Every key gesture below first focuses it,
        // which makes the current field lose focus and run its commit listener.
        caveDataView.setFocusTraversable(true);
        // An event filter sees key presses before the focused control does. Consuming an event
        // here therefore stops a TextArea from inserting a tab or newline, and stops a TextField
        // from acting on the key.
        caveDataView.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Ctrl+Tab or Ctrl+Enter in either text area leaves it. With Shift the move goes
            // backwards.
            if ((event.getCode() == KeyCode.TAB || event.getCode() == KeyCode.ENTER) && event.isControlDown() && event.getTarget() instanceof TextArea) {
                TextArea ta = (TextArea) event.getTarget();
                boolean shiftDown = event.isShiftDown();
                event.consume();
                // Moving focus to the container commits the text area through its own focus
                // listener before the next control is chosen.
                caveDataView.requestFocus();

                // Deferred so that the new focus request happens after the focus change and its
                // commit have been processed.
                Platform.runLater(() -> {
                    Control nextControl;
                    if (ta == beschreibungField) {
                        // From the description area, focus goes forward to the QR code area and
                        // back to the elevation field. The else branch covers the QR code area,
                        // which goes forward to the section offset and back to the description.
                        nextControl = shiftDown ? dem : qrCodeField;
                    } else {
                        nextControl = shiftDown ? beschreibungField : offsetSchnittField;
                    }
                    nextControl.requestFocus();
                    if (nextControl instanceof TextField) {
                        ((TextField) nextControl).selectAll();
                    }
                });
            }
            else if (event.getCode() == KeyCode.ENTER && event.getTarget() instanceof TextField) {
                TextField tf = (TextField) event.getTarget();
                caveDataView.requestFocus(); 
                Platform.runLater(() -> {
                    tf.requestFocus();
                    tf.selectAll();
                });
                event.consume();
            }
            else if (event.getCode() == KeyCode.ESCAPE) {
                EventTarget source = event.getTarget();
                setSelectedCave(höhle);

                // Only a text field gets its focus and selection restored afterwards. For a text
                // area the key is consumed without refocusing.
                if (source instanceof TextField tf) {
                    Platform.runLater(() -> {
                        tf.requestFocus();
                        tf.selectAll();
                    });
                }
                event.consume();
            }
            else if ((event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.UP)) {
                boolean down;
                down=event.getCode()==KeyCode.DOWN;
                if (event.getTarget() instanceof TextField) {
                    TextField tf = (TextField) event.getTarget();
                    event.consume();
                    // The flag is only true while requestFocus runs synchronously. That is when
                    // the focused field's commit listener fires.
                    navigating=true;
                    caveDataView.requestFocus();
                    navigating=false;
                    // The outer runLater changes the cave after the commit has finished. The inner
                    // runLater refocuses the field after the selection change has been handled on
                    // the FX thread.
                    Platform.runLater(() -> {
                        if (down) cavelistController.selectNextCave();
                        else cavelistController.selectPreviousCave();
                        Platform.runLater(() -> {
                            tf.requestFocus();
                            tf.selectAll();
                        });
                    });
                }
                else if (event.getTarget() instanceof TextArea) {
                    TextArea ta = (TextArea) event.getTarget();
                    String text = ta.getText();
                    int pos = ta.getCaretPosition();
                    // only leave the text area when the caret is in its last (down) or first (up) line
                    boolean first;
                    // Down example: text "ab\ncd" with the caret at 4 gives indexOf('\n',4) == -1,
                    // so the caret is on the last line and navigation starts. Up with the caret at
                    // 1 gives lastIndexOf('\n',0) == -1, so the caret is on the first line. At
                    // caret 0 the start index is -1, which also returns -1.
                    if (down) 
                        first=text.indexOf('\n',pos)==-1;
                    else 
                        first=text.lastIndexOf('\n',pos-1)==-1;
                    
                    // If the caret is not on the edge line the event is left alone, so the text
                    // area moves its caret normally.
                    if (first) {
                        event.consume();
                        navigating=true;
                        caveDataView.requestFocus();
                        navigating=false;
                        Platform.runLater(() -> {
                            if (down) cavelistController.selectNextCave();
                            else cavelistController.selectPreviousCave();
                            Platform.runLater(() -> {
                                ta.requestFocus();
                                // After navigating, the caret sits at the end of the text when
                                // moving down and at its start when moving up.
                                if (down) ta.end();
                                else ta.home();
                            });
                        });
                    }
                }
            }
        });
    
        // The name is stored with calculation switched off. The model is only marked unsaved if
        // the text differs from the old name, but the caves are redrawn on every commit.
        nameField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    cavelistController.setCalc(false);
                    String h=höhle.getName();
                    höhle.setName(nameField.getText());
                    if(!h.equals(höhle.getName())) mainApp.getDataModel().setSaved(false);
            
                    cavelistController.setCalc(true);
                    cavelistController.drawCaves();
                }
            }
        });
    
        // Stores the info text the same way as the name, but does not redraw.
        infoField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    cavelistController.setCalc(false);
                    String h=höhle.getInfo();
                    höhle.setInfo(infoField.getText());
                    if(!h.equals(höhle.getInfo())) mainApp.getDataModel().setSaved(false);
                    cavelistController.setCalc(true);
                }
            }
        });
    
        // Stores the QR code text and marks the model unsaved only when the text actually changed.
        qrCodeField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    String h=höhle.getQrCode();
                    höhle.setQrCode(qrCodeField.getText());
                    if(!h.equals(höhle.getQrCode())) mainApp.getDataModel().setSaved(false);
                }
            }
        });
    
        // Latitude is accepted as decimal degrees or as degrees, minutes and seconds. It is stored
        // rounded to 7 decimals and clamped to ±85.
        latField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    double d, h = höhle.getLat();
                    try {
                        String s = latField.getText();
                        // A decimal comma becomes a point. Degree and minute marks become spaces
                        // and the seconds mark is dropped, so "48°12'30\"" turns into "48 12 30"
                        // before the split.
                        s = s.replace(",", ".");
                        s = s.replace("°", " ");
                        s = s.replace("'", " ");
                        s = s.replace("\"", "");
                        // Split on single spaces. Separators next to each other leave an empty
                        // token, and parsing that token fails into the catch branch.
                        String sz[] = s.split(" ");
                        String grad = "0",min="0",sec="0";
                        if (sz.length >= 1) 
                            grad = sz[0];
                        if (sz.length >= 2) 
                            min = sz[1];
                        if (sz.length >= 3) 
                            sec = sz[2];

                        // The degrees token carries its own sign, so minutes and seconds take the
                        // sign of a leading minus. "-48 12 30" gives -48 - 12/60 - 30/3600 =
                        // -48.2083333.
                        d=1.0;
                        if (s.startsWith("-")) 
                            d=-1.0;
    
                        // Example: "48 12 30" gives 48 + 0.2 + 0.0083333 = 48.2083333 after
                        // rounding to 1e-7. An input of 90 is clamped to 85.
                        höhle.setLat(Math.max(-85,Math.min(85,Math.round(1.0e7*(Double.parseDouble(grad)+d*Double.parseDouble(min)/60.0+d*Double.parseDouble(sec)/3600.0))/1.0e7)));
                    } catch (Exception e) {
                        // Empty or unparsable text stores 0.0, and the field then shows 0.0000000.
                        höhle.setLat(0.0);
                    }
                    DecimalFormat decimalFormat = new DecimalFormat("0.0000000");
                    latField.setText(decimalFormat.format(höhle.getLat()));

                    // The 1e-8 tolerance is below the 1e-7 rounding step. Re-committing the same
                    // value is therefore treated as no change, and the method ends after
                    // reformatting.
                    if (Math.abs(h-höhle.getLat())<1.0e-8) return;

                    mainApp.getDataModel().setSaved(false);
                    // calcCave recomputes the derived UTM values before the fields below are
                    // refreshed. The lookups run in the background, so the elevation and
                    // declination written here are the current model values until the task's
                    // success handler replaces them.
                    mainApp.getDataModel().calcCave(höhle);
                    startServicesAsync(höhle);
                    cavelistController.drawCaves();
                    utmZoneLon.setText(String.format("%d", höhle.getZoneLon()));
                    utmZoneLat.setText(""+höhle.getZoneLat());
                    decimalFormat = new DecimalFormat("0.00");
                    rechtswertField.setText(decimalFormat.format(höhle.getUtmX()));
                    hochwertField.setText(decimalFormat.format(höhle.getUtmY()));
                    meridiankonvergenz.setText(decimalFormat.format(höhle.getMeridiankonvergenz()));
                    dem.setText(decimalFormat.format(höhle.getDem()));
                    deklination.setText(decimalFormat.format(höhle.getDeklination()));
                    änderung.setText(decimalFormat.format(höhle.getÄnderung()));
                }
            }
        });
    
        // Longitude uses the same parsing as latitude: comma to point, degree/minute/second marks
        // to separators, and a leading minus applied to minutes and seconds. It is clamped to
        // ±180.
        lonField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    double d, h = höhle.getLon();
                    try {
                        String s = lonField.getText();
                        s = s.replace(",", ".");
                        s = s.replace("°", " ");
                        s = s.replace("'", " ");
                        s = s.replace("\"", "");
                        String sz[] = s.split(" ");
                        String grad = "0",min="0",sec="0";
                        if (sz.length >= 1) 
                            grad = sz[0];
                        if (sz.length >= 2) 
                            min = sz[1];
                        if (sz.length >= 3) 
                            sec = sz[2];

                        d=1.0;
                        if (s.startsWith("-")) 
                            d=-1.0;

                        // Example: "-8 30" gives -8 - 30/60 = -8.5. An input of 200 is clamped to
                        // 180.
                        höhle.setLon(Math.max(-180,Math.min(180,Math.round(1.0e7*(Double.parseDouble(grad)+d*Double.parseDouble(min)/60.0+d*Double.parseDouble(sec)/3600.0))/1.0e7)));
                    } catch (Exception e) {
                        höhle.setLon(0.0);
                    }
                    DecimalFormat decimalFormat = new DecimalFormat("0.0000000");
                    lonField.setText(decimalFormat.format(höhle.getLon()));

                    // Same no-change check as for latitude. A value rounding to the stored one
                    // skips recalculation and the lookups.
                    if (Math.abs(h-höhle.getLon())<1.0e-8) return;

                    mainApp.getDataModel().setSaved(false);
                    mainApp.getDataModel().calcCave(höhle);
                    startServicesAsync(höhle);
                    cavelistController.drawCaves();
                    utmZoneLon.setText(String.format("%d", höhle.getZoneLon()));
                    utmZoneLat.setText(""+höhle.getZoneLat());
                    decimalFormat = new DecimalFormat("0.00");
                    rechtswertField.setText(decimalFormat.format(höhle.getUtmX()));
                    hochwertField.setText(decimalFormat.format(höhle.getUtmY()));
                    meridiankonvergenz.setText(decimalFormat.format(höhle.getMeridiankonvergenz()));
                    dem.setText(decimalFormat.format(höhle.getDem()));
                    deklination.setText(decimalFormat.format(höhle.getDeklination()));
                    änderung.setText(decimalFormat.format(höhle.getÄnderung()));
                }
            }
        });
    
        // Altitude is rounded to hundredths and clamped to -440 … 8849. Unparsable text stores
        // 0.0.
        altField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    double h = höhle.getAlt();
                    try {
                        String s = altField.getText();
                        s = s.replace(",", ".");
                        höhle.setAlt(Math.max(-440, Math.min(8849, Math.round(100.0 * Double.parseDouble(s)) / 100.0)));
                    } catch (Exception e) {
                        höhle.setAlt(0.0);
                    }

                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    altField.setText(decimalFormat.format(höhle.getAlt()));

                    // An exact comparison works here because both values went through the same
                    // rounding. Only the declination fields are refreshed, because altitude does
                    // not change the UTM values shown.
                    if (h!=höhle.getAlt()) {
                        mainApp.getDataModel().setSaved(false);
                        mainApp.getDataModel().calcCave(höhle);
                        startServicesAsync(höhle);
                        cavelistController.drawCaves();
                        deklination.setText(decimalFormat.format(höhle.getDeklination()));
                        änderung.setText(decimalFormat.format(höhle.getÄnderung()));
                    }   
                }
            }
        });

        // The longitude zone is 0 or 1 … 60. Parsing as long lets very large inputs clamp to 60
        // instead of overflowing int. "75" becomes 60, "-3" becomes 1, and text that is not an
        // integer becomes 0.
        utmZoneLon.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    int h = höhle.getZoneLon();
                    try {
                        String s = utmZoneLon.getText();
                        if (Long.parseLong(s)==0) 
                            höhle.setZoneLon(0);
                        else
                            höhle.setZoneLon((int) Math.max(1,Math.min(60, Long.parseLong(s))));
                    } catch (Exception e) {
                        höhle.setZoneLon(0);
                    }
                    utmZoneLon.setText(String.format("%d", höhle.getZoneLon()));
    
                    // Any change marks the model unsaved. The position is only recomputed when the
                    // zone and the UTM data are complete.
                    if (h!= höhle.getZoneLon()) {
                        mainApp.getDataModel().setSaved(false);
                        // A zone of 0, a band of ' ' or a zero easting or northing means the UTM
                        // data is incomplete, so latitude and longitude are left unchanged.
                        if (höhle.getZoneLon()!= 0 && höhle.getZoneLat()!= ' ' && höhle.getUtmX()!= 0.0 && höhle.getUtmY()!= 0.0) {
                            // The zone is loaded before the UTM pair, as in every conversion in
                            // this class. Latitude and longitude are then read back into the cave.
                            koor.setZone(höhle.getZoneLon(), höhle.getZoneLat());
                            koor.setUTM(höhle.getUtmX(), höhle.getUtmY());
                            höhle.setLat(koor.getLat());
                            höhle.setLon(koor.getLon());
                            startServicesAsync(höhle);
                            // calcCave runs after the new latitude and longitude are stored. The
                            // refreshed fields therefore show values derived from the converted
                            // position.
                            mainApp.getDataModel().calcCave(höhle);

                            DecimalFormat decimalFormat = new DecimalFormat("0.0000000");
                            latField.setText(decimalFormat.format(höhle.getLat()));
                            lonField.setText(decimalFormat.format(höhle.getLon()));
                            utmZoneLon.setText(String.format("%d", höhle.getZoneLon()));
                            utmZoneLat.setText(""+höhle.getZoneLat());
                            decimalFormat = new DecimalFormat("0.00");
                            rechtswertField.setText(decimalFormat.format(höhle.getUtmX()));
                            hochwertField.setText(decimalFormat.format(höhle.getUtmY()));
                            meridiankonvergenz.setText(decimalFormat.format(höhle.getMeridiankonvergenz()));
                            dem.setText(decimalFormat.format(höhle.getDem()));
                            deklination.setText(decimalFormat.format(höhle.getDeklination()));
                            änderung.setText(decimalFormat.format(höhle.getÄnderung()));

                            cavelistController.drawCaves();
                        }
                    }   
                }
            }
        });
    
        // The latitude band letter is stored as one char, with a space meaning unset.
        utmZoneLat.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    char h = höhle.getZoneLat();
                    // Only the first character counts, after upper-casing. Empty text or a leading
                    // space stores a space.
                    String s = utmZoneLat.getText().toUpperCase();
                    if (s.isEmpty() || s.charAt(0)==' ') 
                        höhle.setZoneLat(' ');
                    else {
                        // After upper-casing, an 'O' (so also a typed 'o') is stored as 'P'.
                        if (s.charAt(0)=='O') s="P";
                        // Clamped by character code to 'C' … 'X'. 'A' becomes 'C', 'Z' becomes
                        // 'X', and a digit such as '5', whose code is below 'C', becomes 'C'.
                        höhle.setZoneLat((char) Math.max('C', Math.min('X', s.charAt(0))));
                    }
                    utmZoneLat.setText(""+höhle.getZoneLat());
    
                    // The position is only recomputed when the band really changed and the zone
                    // number and UTM pair are complete.
                    if (h!= höhle.getZoneLat() && höhle.getZoneLon()!= 0 && höhle.getZoneLat()!= ' ' && höhle.getUtmX()!= 0.0 && höhle.getUtmY()!= 0.0) {
                        koor.setZone(höhle.getZoneLon(), höhle.getZoneLat());
                        koor.setUTM(höhle.getUtmX(), höhle.getUtmY());
                        höhle.setLat(koor.getLat());
                        höhle.setLon(koor.getLon());
                        startServicesAsync(höhle);
                        mainApp.getDataModel().calcCave(höhle);

                        DecimalFormat decimalFormat = new DecimalFormat("0.0000000");
                        latField.setText(decimalFormat.format(höhle.getLat()));
                        lonField.setText(decimalFormat.format(höhle.getLon()));
                        utmZoneLon.setText(String.format("%d", höhle.getZoneLon()));
                        utmZoneLat.setText(""+höhle.getZoneLat());
                        decimalFormat = new DecimalFormat("0.00");
                        rechtswertField.setText(decimalFormat.format(höhle.getUtmX()));
                        hochwertField.setText(decimalFormat.format(höhle.getUtmY()));
                        meridiankonvergenz.setText(decimalFormat.format(höhle.getMeridiankonvergenz()));
                        dem.setText(decimalFormat.format(höhle.getDem()));
                        deklination.setText(decimalFormat.format(höhle.getDeklination()));
                        änderung.setText(decimalFormat.format(höhle.getÄnderung()));

                        cavelistController.drawCaves();
                    }   
                }
            }
        });
    
        // The easting is rounded to hundredths without a range clamp. Unparsable text stores 0.0.
        rechtswertField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    double h = höhle.getUtmX();
                    try {
                        String s = rechtswertField.getText();
                        s = s.replace(",", ".");
                        höhle.setUtmX(Math.round(100.0 * Double.parseDouble(s)) / 100.0);
                    } catch (Exception e) {
                        höhle.setUtmX(0.0);
                    }
                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    rechtswertField.setText(decimalFormat.format(höhle.getUtmX()));
    
                    // The 0.001 threshold lies below the 0.01 rounding step, so re-committing the
                    // same value changes nothing. Conversion back to latitude/longitude also needs
                    // a zone, a band and a non-zero northing.
                    if (Math.abs(h-höhle.getUtmX())>=0.001 && höhle.getZoneLon()!= 0 && höhle.getZoneLat()!= ' ' && höhle.getUtmX()!= 0.0 && höhle.getUtmY()!= 0.0) {
                        koor.setZone(höhle.getZoneLon(), höhle.getZoneLat());
                        koor.setUTM(höhle.getUtmX(), höhle.getUtmY());
                        höhle.setLat(koor.getLat());
                        höhle.setLon(koor.getLon());
                        startServicesAsync(höhle);
                        mainApp.getDataModel().calcCave(höhle);

                        DecimalFormat decimalFormat2 = new DecimalFormat("0.0000000");
                        latField.setText(decimalFormat2.format(höhle.getLat()));
                        lonField.setText(decimalFormat2.format(höhle.getLon()));
                        utmZoneLon.setText(String.format("%d", höhle.getZoneLon()));
                        utmZoneLat.setText(""+höhle.getZoneLat());
                        decimalFormat = new DecimalFormat("0.00");
                        rechtswertField.setText(decimalFormat.format(höhle.getUtmX()));
                        hochwertField.setText(decimalFormat.format(höhle.getUtmY()));
                        meridiankonvergenz.setText(decimalFormat.format(höhle.getMeridiankonvergenz()));
                        dem.setText(decimalFormat.format(höhle.getDem()));
                        deklination.setText(decimalFormat.format(höhle.getDeklination()));
                        änderung.setText(decimalFormat.format(höhle.getÄnderung()));

                        cavelistController.drawCaves();
                    }
                }
            }
        });
    
        // The northing follows the same rules as the easting: rounded to hundredths, 0.0 on bad
        // input, and conversion only when changed and complete.
        hochwertField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    double h = höhle.getUtmY();
                    try {
                        String s = hochwertField.getText();
                        s = s.replace(",", ".");
                        höhle.setUtmY(Math.round(100.0 * Double.parseDouble(s)) / 100.0);
                    } catch (Exception e) {
                        höhle.setUtmY(0.0);
                    }

                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    hochwertField.setText(decimalFormat.format(höhle.getUtmY()));
    
                    if (Math.abs(h-höhle.getUtmY())>=0.001 && höhle.getZoneLon()!= 0 && höhle.getZoneLat()!= ' ' && höhle.getUtmX()!= 0.0 && höhle.getUtmY()!= 0.0) {
                        koor.setZone(höhle.getZoneLon(), höhle.getZoneLat());
                        koor.setUTM(höhle.getUtmX(), höhle.getUtmY());
                        höhle.setLat(koor.getLat());
                        höhle.setLon(koor.getLon());
                        startServicesAsync(höhle);
                        mainApp.getDataModel().calcCave(höhle);

                        DecimalFormat decimalFormat2 = new DecimalFormat("0.0000000");
                        latField.setText(decimalFormat2.format(höhle.getLat()));
                        lonField.setText(decimalFormat2.format(höhle.getLon()));
                        utmZoneLon.setText(String.format("%d", höhle.getZoneLon()));
                        utmZoneLat.setText(""+höhle.getZoneLat());
                        decimalFormat = new DecimalFormat("0.00");
                        rechtswertField.setText(decimalFormat.format(höhle.getUtmX()));
                        hochwertField.setText(decimalFormat.format(höhle.getUtmY()));
                        meridiankonvergenz.setText(decimalFormat.format(höhle.getMeridiankonvergenz()));
                        dem.setText(decimalFormat.format(höhle.getDem()));
                        deklination.setText(decimalFormat.format(höhle.getDeklination()));
                        änderung.setText(decimalFormat.format(höhle.getÄnderung()));

                        cavelistController.drawCaves();
                    }
                }
            }
        });

        // The description is stored on every focus loss, and the model is marked unsaved even when
        // the text did not change.
        beschreibungField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    mainApp.getDataModel().setSaved(false);
                    höhle.setBeschreibung(beschreibungField.getText());
                }
            }
        });

        // The section offset is rounded to hundredths with no range clamp. A change also recenters
        // the 2D layout before the redraw.
        offsetSchnittField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    double h = höhle.getL();
                    try {
                        String s = offsetSchnittField.getText();
                        s = s.replace(",", ".");
                        höhle.setL(Math.round(100.0 * Double.parseDouble(s)) / 100.0);
                    } catch (Exception e) {
                        höhle.setL(0.0);
                    }

                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    offsetSchnittField.setText(decimalFormat.format(höhle.getL()));

                    if (h!=höhle.getL()) {
                        mainApp.getDataModel().setSaved(false);
                        mainApp.getDataModel().calcCave(höhle);
                        mainApp.getDataModel().centerCaves2D();
                        cavelistController.drawCaves();
                    }   
                }
            }
        });
    
        // The profile offset uses the same rules as the section offset, including the 2D
        // recentering.
        offsetProfilField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    double h = höhle.getP();
                    try {
                        String s = offsetProfilField.getText();
                        s = s.replace(",", ".");
                        höhle.setP(Math.round(100.0 * Double.parseDouble(s)) / 100.0);
                    } catch (Exception e) {
                        höhle.setP(0.0);
                    }

                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    offsetProfilField.setText(decimalFormat.format(höhle.getP()));

                    if (h!=höhle.getP()) {
                        mainApp.getDataModel().setSaved(false);
                        mainApp.getDataModel().calcCave(höhle);
                        mainApp.getDataModel().centerCaves2D();
                        cavelistController.drawCaves();
                    }   
                }
            }
        });
    
        // The section angle is rounded to hundredths and clamped to 0 … 359. "400" becomes 359 and
        // "-10" becomes 0.
        schnittField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    double h = höhle.getSchnitt();
                    try {
                        String s = schnittField.getText();
                        s = s.replace(",", ".");
                        höhle.setSchnitt(Math.max(0, Math.min(359, Math.round(100.0 * Double.parseDouble(s)) / 100.0)));
                    } catch (Exception e) {
                        höhle.setSchnitt(0.0);
                    }

                    // The "0.##" pattern drops trailing zeros, so 45.50 shows as "45.5" and 90.00
                    // as "90".
                    DecimalFormat decimalFormat = new DecimalFormat("0.##");
                    schnittField.setText(decimalFormat.format(höhle.getSchnitt()));

                    if (h!=höhle.getSchnitt()) {
                        mainApp.getDataModel().setSaved(false);
                        mainApp.getDataModel().calcCave(höhle);
                        mainApp.getDataModel().centerCaves2D();
                        cavelistController.drawCaves();
                    }   
                }
            }
        });
    
        // The profile angle follows the same rules as the section angle: rounded to hundredths,
        // clamped to 0 … 359, shown without trailing zeros.
        profilField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    double h = höhle.getProfil();
                    try {
                        String s = profilField.getText();
                        s = s.replace(",", ".");
                        höhle.setProfil(Math.max(0, Math.min(359, Math.round(100.0 * Double.parseDouble(s)) / 100.0)));
                    } catch (Exception e) {
                        höhle.setProfil(0.0);
                    }

                    DecimalFormat decimalFormat = new DecimalFormat("0.##");
                    profilField.setText(decimalFormat.format(höhle.getProfil()));

                    if (h!=höhle.getProfil()) {
                        mainApp.getDataModel().setSaved(false);
                        mainApp.getDataModel().calcCave(höhle);
                        mainApp.getDataModel().centerCaves2D();
                        cavelistController.drawCaves();
                    }
                }
            }
        });
    
        // The date is read with the DatumFormat read pattern and written back with its write
        // pattern. Unparsable or empty text stores null.
        datum.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue && höhle != null) {
                    LocalDate h = höhle.getDatum();
                    try {
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead());
                        String s = datum.getText();
                        s = s.replace(",", ".");
                        // A comma is first turned into a point, then expandYear adjusts the year
                        // part before strict pattern parsing.
                        s=DatumFormat.expandYear(s);
                        höhle.setDatum(LocalDate.parse(s, formatter));
    
                        // Parsed dates are clamped to 1900-01-01 … 2030-12-31.
                        if (höhle.getDatum().compareTo(LocalDate.parse("1900-01-01")) < 0) 
                            höhle.setDatum(LocalDate.parse("1900-01-01"));
                        else if (höhle.getDatum().compareTo(LocalDate.parse("2030-12-31")) > 0) 
                            höhle.setDatum(LocalDate.parse("2030-12-31"));
                    } catch (Exception e) {
                        höhle.setDatum(null);
                    }
                    if (höhle.getDatum() != null) {
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
                        datum.setText(formatter.format(höhle.getDatum()));
    
                        // The null check must come first, because compareTo on a null old date
                        // would throw. A first date counts as a change.
                        if (h == null || h.compareTo(höhle.getDatum()) != 0) {
                            mainApp.getDataModel().setSaved(false);
                            startServicesAsync(höhle);
                            DecimalFormat decimalFormat = new DecimalFormat("0.00");
                            deklination.setText(decimalFormat.format(höhle.getDeklination()));
                            änderung.setText(decimalFormat.format(höhle.getÄnderung()));
                            mainApp.getDataModel().calcCave(höhle);
                            cavelistController.drawCaves();
                        }
                    } else {
                        // Without a date, declination and its change are reset to 0 and the cave
                        // is recalculated, even if the date was already empty.
                        datum.setText("");
                        höhle.setDeklination(0.0);
                        höhle.setÄnderung(0.0);
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        deklination.setText(decimalFormat.format(höhle.getDeklination()));
                        änderung.setText(decimalFormat.format(höhle.getÄnderung()));
                        mainApp.getDataModel().calcCave(höhle);
                        cavelistController.drawCaves();
                    }
                }
            }
        });
    
        // Open Calendar Pop-up Datumseingabe per Doppelklick
        datum.setOnMouseClicked(event -> {
            // A double-click opens a date picker seeded from the field text.
            if (event.getClickCount()==2) {
                if (höhle!= null) {
                    LocalDate datum;
                    try {
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead());
                        String s = this.datum.getText();
                        s = s.replace(",", ".");
                        s=DatumFormat.expandYear(s);
                        // Text that parses is rewritten in the write format before the popup
                        // opens. Otherwise the picker starts at today and the field is cleared.
                        datum = LocalDate.parse(s, formatter);

                        formatter = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
                        s=formatter.format(datum);
                        this.datum.setText(s);
                    } catch (Exception e) {
                        datum=LocalDate.now();
                        this.datum.setText("");
                    }

                    // The callback stores the picked date directly, without the 1900 … 2030 clamp
                    // used by the focus listener. It then refocuses the field on a later pulse and
                    // runs the same change handling as a typed date.
                    DatePickerPopup.show(this.datum, datum, (localDate) -> {
                        LocalDate h = höhle.getDatum();
                        höhle.setDatum(localDate);
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
                        this.datum.setText(formatter.format(localDate));
                        Platform.runLater(() -> {
                            this.datum.requestFocus();
                            this.datum.selectAll();
                        });

                        if (h == null || h.compareTo(localDate) != 0) {
                            mainApp.getDataModel().setSaved(false);
                            startServicesAsync(höhle);
                            DecimalFormat decimalFormat = new DecimalFormat("0.00");
                            deklination.setText(decimalFormat.format(höhle.getDeklination()));
                            änderung.setText(decimalFormat.format(höhle.getÄnderung()));
                            mainApp.getDataModel().calcCave(höhle);
                            cavelistController.drawCaves();
                        }
                    });
                }   
            } 
        });
    
        // Reacts to every change of the selected state, not to focus loss, and marks the model
        // unsaved each time a cave is selected.
        verbindung.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (höhle != null) {
                    cavelistController.setCalc(false);
                    mainApp.getDataModel().setSaved(false);
                    höhle.setVerbindung(verbindung.isSelected());
                    cavelistController.setCalc(true);
                }
            }
        });
    }

    /**
     * Commits the cave identifier with calculation switched off. A real change updates the cave's
     * lines in the data table and clears the undo history.
     */
    private void commitHoehleField() {
        cavelistController.setCalc(false);
    
        String h = höhle.getHöhle();
        höhle.setHöhle(hoehleField.getText());
    
        if (!h.equals(höhle.getHöhle())) {
            mainApp.getDataModel().setSaved(false);
            cavedatatableController.updateLines(höhle);
            mainApp.getDataModel().clearUndo();
        }
    
        cavelistController.setCalc(true);
        // During Up/Down navigation the redraw is skipped, because the cave selection is about to
        // change.
        if (!navigating) {
            cavelistController.drawCaves();
        }
    }

    public void setMainApp(BrataTor mainApp) {
        this.mainApp = mainApp;
    }

    /**
     * Visibility is controlled on the scroll pane, not on the inner VBox.
     */
    public void setVisible(boolean b) {
        caveDataPane.setVisible(b);
    }

    public boolean isVisible() {
        return caveDataPane.isVisible();
    }

    /**
     * True only when the scene's focus owner is the form container or one of its descendants. The
     * check walks up the parent chain, and a null focus owner or a hidden pane gives false.
     */
    public boolean isFocused() {
        if(caveDataView.getScene()==null || !caveDataPane.isVisible()) return false;
        var root=caveDataView.getScene().getFocusOwner();
        while(root!=null) {
            if(root==caveDataView) 
                return true;
            else
                root=root.getParent();
        }
        return false;
    }

    public void requestFocus() {
        hoehleField.requestFocus();
    }

    public void setCaveListController(CaveListController cavelistController) {
        this.cavelistController = cavelistController;
    }

    public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
        this.cavedatatableController = cavedatatableController;
    }

    public void setSetupController(SetupController setupController) {
        this.setupController = setupController;
    }

    /**
     * Fills every field from the given cave in the same formats the commit listeners write, so a
     * commit of an untouched field finds no change. A null cave blanks the form, with the zone
     * fields set to "0" and " ", the values treated as unset.
     */
    public void setSelectedCave(Höhle h) {
        höhle=h;
        if (h != null) {
            DecimalFormat decimalFormat = new DecimalFormat("0");
            hoehleField.setText(h.getHöhle());
            nameField.setText(h.getName());
            infoField.setText(h.getInfo());
            qrCodeField.setText(h.getQrCode());
            decimalFormat = new DecimalFormat("0.0000000");
            latField.setText(decimalFormat.format(h.getLat()));
            lonField.setText(decimalFormat.format(h.getLon()));
            decimalFormat = new DecimalFormat("0.00");
            altField.setText(decimalFormat.format(h.getAlt()));
            utmZoneLon.setText(String.format("%d", h.getZoneLon()));
            utmZoneLat.setText(""+h.getZoneLat());
            rechtswertField.setText(decimalFormat.format(h.getUtmX()));
            hochwertField.setText(decimalFormat.format(h.getUtmY()));
            meridiankonvergenz.setText(decimalFormat.format(h.getMeridiankonvergenz()));
            dem.setText(decimalFormat.format(h.getDem()));
            if (h.getDatum() != null) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
                datum.setText(formatter.format(h.getDatum()));
            } else 
                datum.setText("");

            deklination.setText(decimalFormat.format(h.getDeklination()));
            änderung.setText(decimalFormat.format(h.getÄnderung()));
            // Elevation and declination are fetched in the background only when one of them is
            // still 0 and the position is not (0, 0), which counts as no position.
            if((h.getDem()== 0.0 || h.getDeklination()== 0.0) && (h.getLat()!= 0.0 || h.getLon()!= 0.0)) {
                DecimalFormat decimalFormat3 = new DecimalFormat("0.00");
                Task < Void > task = new Task < Void > () {
                    @Override
                    protected Void call() throws Exception {
                        // Each lookup runs only if its value is still 0, so a cave that already
                        // has one of the two values triggers only the other lookup.
                        if (h.getDem()== 0.0) 
                            h.getElevationService();
                        if (h.getDeklination()== 0.0) 
                            h.getDeclinationService();
                        return null; // Return null as the task doesn't produce a result
                    }
                };
                // Task success handlers run on the FX application thread. The fields are only
                // updated if the same cave is still selected, but the model is marked unsaved
                // either way.
                task.setOnSucceeded(event -> {
                    if (höhle== h) {
                        dem.setText(decimalFormat3.format(h.getDem()));
                        deklination.setText(decimalFormat3.format(h.getDeklination()));
                        änderung.setText(decimalFormat3.format(h.getÄnderung()));
                    }
                    mainApp.getDataModel().setSaved(false);
                });
                new Thread(task).start();
            }
            beschreibungField.setText(h.getBeschreibung());
            decimalFormat = new DecimalFormat("0.00");
            offsetSchnittField.setText(decimalFormat.format(h.getL()));
            offsetProfilField.setText(decimalFormat.format(h.getP()));
            // Angles use the trimmed "0.##" format and offsets the fixed two-decimal one, matching
            // their focus listeners.
            decimalFormat = new DecimalFormat("0.##");
            schnittField.setText(decimalFormat.format(h.getSchnitt()));
            profilField.setText(decimalFormat.format(h.getProfil()));
            verbindung.setSelected(h.isVerbindung());
        } else {
            hoehleField.setText("");
            nameField.setText("");
            infoField.setText("");
            qrCodeField.setText("");
            latField.setText("");
            lonField.setText("");
            altField.setText("");
            utmZoneLon.setText("0");
            utmZoneLat.setText(" ");
            rechtswertField.setText("");
            hochwertField.setText("");
            meridiankonvergenz.setText("");
            dem.setText("");
            datum.setText("");
            deklination.setText("");
            änderung.setText("");
            beschreibungField.setText("");
            offsetSchnittField.setText("");
            offsetProfilField.setText("");
            schnittField.setText("");
            profilField.setText("");
            verbindung.setSelected(false);
        }
    }

    /**
     * Applies a position from outside the form, such as a map pick. It does nothing when there is
     * no location or no selected cave.
     */
    public void setLocation(Koordinaten k) {
        if(k==null) return;
        if(höhle==null) return;
        höhle.setLat(k.getLat());
        höhle.setLon(k.getLon());
        // An altitude of 0 in the location keeps the cave's existing altitude.
        if(k.getAlt()!= 0.0) 
            höhle.setAlt(k.getAlt());
        startServicesAsync(höhle);
        mainApp.getDataModel().setSaved(false);
        mainApp.getDataModel().calcCave(höhle);
        // Unlike the offset listeners, this recenters with centerCaves and not centerCaves2D.
        mainApp.getDataModel().centerCaves();
        cavelistController.drawCaves();

        DecimalFormat decimalFormat = new DecimalFormat("0.0000000");
        latField.setText(decimalFormat.format(höhle.getLat()));
        lonField.setText(decimalFormat.format(höhle.getLon()));
        decimalFormat = new DecimalFormat("0.00");
        altField.setText(decimalFormat.format(höhle.getAlt()));
        utmZoneLon.setText(String.format("%d", höhle.getZoneLon()));
        utmZoneLat.setText(""+höhle.getZoneLat());
        decimalFormat = new DecimalFormat("0.00");
        rechtswertField.setText(decimalFormat.format(höhle.getUtmX()));
        hochwertField.setText(decimalFormat.format(höhle.getUtmY()));
        meridiankonvergenz.setText(decimalFormat.format(höhle.getMeridiankonvergenz()));
        dem.setText(decimalFormat.format(höhle.getDem()));
        verbindung.setSelected(höhle.isVerbindung());
    }

    /**
     * Runs both lookups for the given cave on a new thread. The result is shown only if that cave
     * is still selected when the task succeeds, so a lookup for a cave the user has already left
     * does not overwrite the current form.
     */
    private void startServicesAsync(Höhle h) {
        Task < Void > task = new Task < Void > () {
            @Override
            protected Void call() throws Exception {
                h.getElevationService();
                h.getDeclinationService();
                return null; // Return null as the task doesn't produce a result
            }
        };
        task.setOnSucceeded(event -> {
            if (höhle== h) {
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                dem.setText(decimalFormat.format(h.getDem()));
                deklination.setText(decimalFormat.format(h.getDeklination()));
                änderung.setText(decimalFormat.format(h.getÄnderung()));
            }
        });
        new Thread(task).start();
    }
    
}
