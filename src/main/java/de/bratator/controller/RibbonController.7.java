package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;
import javafx.fxml.FXML;
import javafx.scene.control.ToggleButton;

/**
 * Ribbon handlers: each editing action marks the model unsaved, stores the choice in the ribbon
 * settings, syncs the toggle buttons and redraws through cavelistController.drawCaves().
 */
public class RibbonController {

    // Reference to the main application
    private BrataTor mainApp;

    private CaveDataTableController cavedatatableController;
    private Plan2DController plan2DController;
    private Plan3DController plan3DController;
    private PlanOpenTopoController planopenTopoController;
    private CaveListController cavelistController;
    private SetupController setupController;
    private StatistikController statistikController;
    /**
     * While true, the overview action returns at once, before the saved flag is touched.
     */
    private boolean isPrinting = false;
    private Zeichnung zeichnung;

    /**
     * FXMLLoader injects these by fx:id, so renaming a field also needs the matching id changed in
     * the FXML.
     */
    @FXML
    private ToggleButton toggleViewOpenTopo, toggleViewParallel, toggleViewUTM, toggleViewLegende;
    @FXML
    private ToggleButton toggleColorDefault, toggleColorLinien, toggleColorTiefe, toggleColorDatum, toggleColorVermesser;
    @FXML
    private ToggleButton toggleColorAusgleich, toggleColorEbene, toggleColorHöhle, toggleColorRichtung, toggleColorTexture1;
    @FXML
    private ToggleButton toggleColorTexture2, toggleColorTexture3;
    @FXML
    private ToggleButton toggleLineQuerschnitt, toggleLineHilfslinien, toggleLineProfile, toggleLineQuader, toggleLineSchatten;
    @FXML
    private ToggleButton toggleLineScanner, toggleMarkerLinie, toggleMarkerKreis;
    @FXML
    private ToggleButton toggleTextHöhle, toggleTextLinie, toggleTextBezeichnung, toggleTextTiefe, toggleTextInfo;
    @FXML
    private ToggleButton toggleTextMaterial, toggleTextMaßnahme;

    public void viewPlanOpenTopo() {
        // Public and not an FXML handler, so the view can be switched from code as well as from
        // the ribbon.
        mainApp.getDataModel().setSaved(false);

        // Ribbon ändern
        mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.OPENTOPO);
        mainApp.getDataModel().setAnsicht(mainApp.getDataModel().getAnsichtOpenTopo());
        // The table gets the current cave selection before the panes are swapped.
        cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());

        // Pläne umschalten
        setToggleView(toggleViewOpenTopo);
        // Every other pane is hidden first, so only the OpenTopo pane stays visible.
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

    @FXML
    public void handleView_Plan_Parallel() {
        mainApp.getDataModel().setSaved(false);

        // Ribbon ändern
        mainApp.getDataModel().getRibbon().setParallel(toggleViewParallel.selectedProperty().get());
        // The button is read back from the ribbon, so it shows what the ribbon actually stored.
        // Setting selectedProperty does not fire the button's action, so this does not re-enter
        // the handler.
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
        // Same read-back as for the parallel view.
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
        // Same read-back as for the parallel view.
        setToggleViewLegende(mainApp.getDataModel().getRibbon().isLegende());
        cavelistController.drawCaves();
    }

    @FXML
    public void handlePlan_Übersicht() {
        if (isPrinting) return;
        mainApp.getDataModel().setSaved(false);
        // Display types by declaration order: 2-4 are 2D plans, 5-6 OpenTopo maps, 7-8 animations
        switch (mainApp.getDataModel().getRibbon().getDisplayType().ordinal()) {
            case 2, 3, 4 -> {
                // Sub-sheet layout takes precedence over drawing layout. Drawing layout is used
                // only while a Zeichnung is set, and otherwise the plain graphic overview is
                // shown.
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
            // Any other display type has no overview and does nothing, though the model is already
            // marked unsaved.
            default -> {
            }
        }
    }

    @FXML
    private void handleAnim_Start() {
        // The playback and navigation handlers leave the saved flag alone. Only the ones that
        // change the animation mark the model unsaved.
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
     * All twelve colour buttons are cleared first, so at most one stays selected, like a radio
     * group. A null argument leaves none selected.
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

    /**
     * Enum names and button names do not always match: RING maps to the Ausgleich button. Any
     * value not listed falls back to the default button.
     */
    private void setToggleColor(LayoutLineColors layoutLineColors) {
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
        // The Ausgleich button stores RING, the value that the enum overload above maps back to
        // this button.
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
        // Same read-back pattern: the button is set from the stored ribbon value, not left at its
        // clicked state.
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
     * Only the cross-section and auxiliary-line buttons reflect LayoutLinien. Any value not listed
     * clears both.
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
            case ALLE -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.HILFSLINIEN);
            case MESSLINIEN -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.QUERSCHNITTE);
            case QUERSCHNITTE -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.MESSLINIEN);
            case HILFSLINIEN -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.ALLE);
            default -> mainApp.getDataModel().getRibbon().setLayoutLinien(LayoutLinien.QUERSCHNITTE);
        }
        // This must run before the check below, which reads the cross-section button this call has
        // just set.
        setToggleLine(mainApp.getDataModel().getRibbon().getLayoutLinien());

        // Markierung entfernen, wenn LayoutLinien Querschnitte aktiviert wird
        if (toggleLineQuerschnitt.selectedProperty().get()) {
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
        mainApp.getDataModel().setSaved(false);
        // Profile, box, shadow and scanner store the button state directly, without the read-back
        // used by the text toggles.
        mainApp.getDataModel().getRibbon().setLayoutProfile(toggleLineProfile.selectedProperty().get());
        cavelistController.drawCaves();
    }

    /**
     * Public so other code can sync the profile button when the ribbon's profile flag changes
     * elsewhere. It does not redraw.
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
     * Both marker buttons are cleared first, so at most one is selected. A null argument leaves
     * both off.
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
            // Any other ordinal leaves both marker buttons exactly as they are; it does not clear
            // them.
            default -> {
            }
        }
    }

}
