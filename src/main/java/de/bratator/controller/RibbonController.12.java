package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.Karte;
import de.bratator.enums.Maudfstab;
import de.bratator.enums.Regel;
import de.bratator.model.Ansicht;
import de.bratator.model.Huf6hle;
import java.io.File;
import java.text.DecimalFormat;
import java.util.prefs.Preferences;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Ribbon controller that keeps the ribbon controls and the model in step. It also handles the
 * drawing template: loading, showing, mirroring and switching into adjust mode.
 */
public class RibbonController {

    private BrataTor mainApp;
    private Plan2DController plan2DController;
    private CaveListController cavelistController;
    private DrawingController drawingController;
    private Ansicht ansicht = null;
    private boolean ansichtLaden = false;
    Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

    private Zeichnung zeichnung;

    @FXML
    private ComboBox<Karte> comboboxViewKarte;

    @FXML
    private ToggleButton toggleLineProfile;
    @FXML
    private ToggleButton toggleLineQuader;
    @FXML
    private ToggleButton toggleLineSchatten;
    @FXML
    private ToggleButton toggleLineScanner;

    @FXML
    private ComboBox<Regel> comboboxRibbonRegel;
    @FXML
    private TextField fieldRibbonAuswahl;

    @FXML
    private TextField fieldMesslinien, fieldHilfslinien, fieldAusgleichlinien;
    @FXML
    private TextField fieldGesamtlänge, fieldAusdehnung, fieldGesamttiefe, fieldHöhe, fieldTiefe;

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
    private ToggleButton toggleVorlageAnpassen;
    @FXML
    private ToggleButton toggleVorlageSpiegeln;
    @FXML
    private ToggleButton toggleVorlageAnzeigen;
    @FXML
    private ToggleButton togglePolyline;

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
     * The three style buttons are kept mutually exclusive by hand: all are cleared, then only the
     * given one is selected. Null leaves none selected.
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
     * Same exclusive selection as the font style, for the three alignment buttons.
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
        // The drawing is created on first use, and only when at least one cave is selected; with
        // no drawing and no selection the dialog never opens.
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
            // The preference holds the full path of the last template, not its folder. An empty or
            // unset path has no parent, so the chooser starts in the working directory.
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
                        ObservableList<Huf6hle> selectedCaves = cavelistController.getSelectedCaves();
                        if (!selectedCaves.isEmpty()) {
                            DisplayTypes modus = mainApp.getDataModel().getAnsicht().getDisplayType();
                            // The anchor follows the view: plan view uses X/Y of the first
                            // selected cave, longitudinal section Lx/Z, profile P/Z. Any other
                            // display type falls back to the zoom point.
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
                        // Vector and cloud templates start at zoom 100, bitmaps at 24.
                        zeichnung.setDraftZoom(100);
                    }
                    else {
                        zeichnung.setDraftX(ansicht.getPunktZoom().x);
                        zeichnung.setDraftY(ansicht.getPunktZoom().y);
                        zeichnung.setDraftZoom(24);
                    }
                    // A new template always starts unrotated, unmirrored, visible and in adjust
                    // mode with the move cursor, whatever the previous template had.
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
     * Each of these flips its button first and then calls the matching handler. The handler reads
     * the new state exactly as after a click.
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
        // Same lazy creation as when loading a template, so the grid can be switched on before any
        // template exists.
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
        // Unlike the grid, this creates no drawing; without one the button state changes but
        // nothing else happens.
        if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
            mainApp.getDataModel().setSaved(false);
            // Entering adjust mode also makes the template visible, since it cannot be moved while
            // hidden.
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
        // Mirroring always switches into adjust mode and shows the template, whichever way the
        // mirror button was set.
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
        if (plan2DController != null && plan2DController.isVisible() && zeichnung != null) {
            mainApp.getDataModel().setSaved(false);
            zeichnung.setDraftDisplay(toggleVorlageAnzeigen.selectedProperty().get());
            // The button is set back from the drawing, so it shows the value the drawing actually
            // holds.
            setToggleVorlagenAnzeigen(zeichnung.isDraftDisplay());
            // Hiding the template while adjusting it drops back to view mode with the default
            // cursor. The template is then never in adjust mode while invisible.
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
     * Both references are cleared together so the controller and the view never point at different
     * drawings.
     */
    public void resetZeichnung() {
        zeichnung = null;
        ansicht.setZeichnung(null);
    }

    public void loadZeichnung(Zeichnung zeichnung) {
        this.zeichnung = zeichnung;
        ansicht.setZeichnung(zeichnung);
        ansichtLaden = true;
        if (zeichnung != null) {
            comboboxDrawMaßstab.setValue(zeichnung.getMaßstab());
            // Missing rule and selection are written back into the drawing as KEINE and an empty
            // string, not just shown that way.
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
            // Without a drawing, the scale comes from the view and every drawing toggle is
            // switched off.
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
        // The flag is true while the ribbon controls are filled from the model and is cleared
        // after the last one.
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

        setToggleHöhelinienAnzeigen(mainApp.getDataModel().getContour().isContourDisplay());
        setToggleViewParallel(mainApp.getDataModel().getRibbon().isParallel());
        setToggleViewUTM(mainApp.getDataModel().getRibbon().isUtm());
        setToggleViewLegende(mainApp.getDataModel().getRibbon().isLegende());

        comboboxRibbonRegel.setValue(mainApp.getDataModel().getRibbon().getRegel());
        fieldRibbonAuswahl.setText(mainApp.getDataModel().getRibbon().getAuswahl());
        setToggleAuswahlExpand(mainApp.getDataModel().getRibbon().isExpand());
        setToggleAuswahlFilter(mainApp.getDataModel().getRibbon().isFilter());

        // Unlike the other steps, this copies the polyline button state into the model instead of
        // reading the model.
        mainApp.getDataModel().getRibbon().setPolyline(togglePolyline.isSelected());

        ansichtLaden = false;
    }

    public void resetAuswahlButtons() {
    }

    public void initRibbon() {
        // The model is reset to defaults first, and the controls are then filled from the model.
        // Expand is not reset here, so its button shows whatever the model already holds.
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

    public void setAnsicht(Ansicht ansicht) {
        this.ansicht = ansicht;
    }

    public void loadAnsicht(Ansicht ansicht) {
        // Set before any control is changed and cleared only after the last one, so every change
        // made here happens while the flag is true.
        ansichtLaden = true;
        this.ansicht = ansicht;
        // The page size is set before any of the statistics fields are filled.
        setPageSize();
        // Counts use pattern "0": no decimals and no grouping, so 12.6 shows "13".
        DecimalFormat df = new DecimalFormat("0");
        fieldMesslinien.setText(df.format(ansicht.getMesslinien()));
        fieldHilfslinien.setText(df.format(ansicht.getHilfslinien()));
        fieldAusgleichlinien.setText(df.format(ansicht.getAusgleichlinien()));
        // Lengths use "0.00": always two decimals and no grouping, so 1234.5 shows "1234.50".
        df = new DecimalFormat("0.00");
        fieldGesamtlänge.setText(df.format(ansicht.getGesamtlänge()));
        // Minimum minus maximum, so the total depth is zero or negative when minz is not above
        // maxz; minz -120 and maxz 5 show "-125.00".
        fieldGesamttiefe.setText(df.format((ansicht.getMinz() - ansicht.getMaxz())));
        fieldAusdehnung.setText(df.format(ansicht.getHülle().getExtension()));
        fieldHöhe.setText(df.format(ansicht.getMaxz()));
        fieldTiefe.setText(df.format(ansicht.getMinz()));

        setToggleOrientation(ansicht.getOrientation());
        setTogglePaper(ansicht.getPaperSize());
        ansichtLaden = false;
    }

}
