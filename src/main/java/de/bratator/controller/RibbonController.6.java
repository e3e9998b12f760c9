package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.Huf6henBezug;
import de.bratator.enums.Karte;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.RingAusgleich;
import de.bratator.model.Huf6hle;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;

public class RibbonController {

	@FXML
	private ToggleButton toggleNordGeographisch;
	@FXML
	private ToggleButton toggleNordGitter;

	@FXML
	private ToggleButton toggleHöheEingang;
	@FXML
	private ToggleButton toggleHöheSeehöhe;

	@FXML
	private ToggleButton toggleAusgleichRing;
	@FXML
	private ToggleButton toggleAusgleichAuto;
	@FXML
	private ToggleButton toggleAusgleichGewicht;
	@FXML
	private ToggleButton toggleAusgleichStatistik;

	/**
	 * Any value other than GITTER selects geographic north. A null argument throws
	 * NullPointerException in the switch.
	 */
	private void setToggleNord(NordAusrichtung nordAusrichtung) {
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

	/**
	 * The model is updated before the recalculation so calcAllCaves uses the new north setting.
	 * Centring runs on the recalculated coordinates, so it must come after calcAllCaves.
	 */
	@FXML
	private void handleNordGeographisch() {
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
		mainApp.getDataModel().setSaved(false);
		setToggleNord(toggleNordGitter);
		mainApp.getDataModel().getRibbon().setNordAusrichtung(NordAusrichtung.GITTER);
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().centerCaves();
		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	private void setToggleHöhe(ToggleButton button) {
		toggleHöheEingang.selectedProperty().set(false);
		toggleHöheSeehöhe.selectedProperty().set(false);

		if (button != null)
			button.selectedProperty().set(true);
	}

	/**
	 * Any value other than SEEHÖHE selects the entrance as height reference. A null argument
	 * throws NullPointerException in the switch.
	 */
	private void setToggleHöhe(Huf6henBezug höhenBezug) {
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

	/**
	 * Same order as the north handlers: store the setting, recalculate, centre, redraw.
	 */
	@FXML
	private void handleHöheEingang() {
		mainApp.getDataModel().setSaved(false);
		setToggleHöhe(toggleHöheEingang);
		mainApp.getDataModel().getRibbon().setHöhenBezug(Huf6henBezug.EINGANG);
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().centerCaves();
		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	@FXML
	private void handleHöheSeehöhe() {
		mainApp.getDataModel().setSaved(false);
		setToggleHöhe(toggleHöheSeehöhe);
		mainApp.getDataModel().getRibbon().setHöhenBezug(Huf6henBezug.SEEHÖHE);
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		mainApp.getDataModel().centerCaves();
		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	/**
	 * Selects at most one of the three balancing buttons; null clears all three. The statistics
	 * toggle is not touched here and has its own setter.
	 */
	public void setToggleAusgleich(ToggleButton button) {
		toggleAusgleichRing.selectedProperty().set(false);
		toggleAusgleichAuto.selectedProperty().set(false);
		toggleAusgleichGewicht.selectedProperty().set(false);

		if (button != null)
			button.selectedProperty().set(true);
	}

	/**
	 * KEIN and any other value fall to the default and clear all three buttons. A null argument
	 * throws NullPointerException in the switch.
	 */
	public void setToggleAusgleich(RingAusgleich ringAusgleich) {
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
	 * Clears the buttons, switches statistics off and sets KEIN on the selected caves only. Caves
	 * that are not selected keep their mode.
	 */
	private void ausgleichKein() {
		setToggleAusgleich((ToggleButton) null);
		setToggleAusgleichStatistik(false);
		statistikController.setVisible(false);

		for (Huf6hle höhle : cavelistController.getSelectedCaves()) {
			höhle.setRingAusgleich(RingAusgleich.KEIN);
		}
	}

	private void ausgleichRing() {
		setToggleAusgleich(toggleAusgleichRing);
		for (Huf6hle höhle : cavelistController.getSelectedCaves()) {
			höhle.setRingAusgleich(RingAusgleich.RING);
		}
	}

	/**
	 * JavaFX flips a toggle's selected state before its action handler runs, so an unselected
	 * button here means the user clicked the active mode, which turns balancing off (KEIN) for the
	 * selected caves.
	 */
	@FXML
	private void handleAusgleichRing() {
		mainApp.getDataModel().setSaved(false);
		if (toggleAusgleichRing.selectedProperty().get()) {
			ausgleichRing();
		} else {
			ausgleichKein();
		}
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	/**
	 * Auto and weighted balancing switch statistics off and hide its panel; statistics belongs
	 * only to ring balancing.
	 */
	@FXML
	private void handleAusgleichAuto() {
		mainApp.getDataModel().setSaved(false);
		if (toggleAusgleichAuto.selectedProperty().get()) {
			setToggleAusgleich(toggleAusgleichAuto);
			setToggleAusgleichStatistik(false);
			statistikController.setVisible(false);

			for (Huf6hle höhle : cavelistController.getSelectedCaves()) {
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
		if (toggleAusgleichGewicht.selectedProperty().get()) {
			setToggleAusgleich(toggleAusgleichGewicht);
			setToggleAusgleichStatistik(false);
			statistikController.setVisible(false);

			for (Huf6hle höhle : cavelistController.getSelectedCaves()) {
				höhle.setRingAusgleich(RingAusgleich.GEWICHT);
			}
		} else {
			ausgleichKein();
		}
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	/**
	 * Turning statistics on forces ring balancing on the selected caves. Turning it off only hides
	 * the panel and leaves ring balancing set, so nothing is recalculated.
	 */
	@FXML
	private void handleAusgleichStatistik() {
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

	@FXML
	private ToggleButton toggleRibbonExpand;

	private boolean suppressExpandListener = false;

	/**
	 * The flag is true only while this method sets the expand toggle itself, so a listener on that
	 * toggle can tell a change made here from a user click.
	 */
	private void setToggleAuswahlExpand(boolean auswahlExpand) {
		// Listener beim programmatischen Setzen unterdrücken
		suppressExpandListener = true;
		toggleRibbonExpand.selectedProperty().set(auswahlExpand);
		suppressExpandListener = false;
	}

	/**
	 * Expand and filter exclude each other: the model is updated first, then both toggles are set
	 * from the model so they show what it actually holds.
	 */
	private void doExpand() {
		mainApp.getDataModel().setSaved(false);
		toggleRibbonExpand.requestFocus();
		mainApp.getDataModel().getRibbon().setExpand(toggleRibbonExpand.selectedProperty().get());
		setToggleAuswahlExpand(mainApp.getDataModel().getRibbon().isExpand());
		// Turning expand on or off always switches the filter off.
		mainApp.getDataModel().getRibbon().setFilter(false);
		setToggleAuswahlFilter(mainApp.getDataModel().getRibbon().isFilter());
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

	@FXML
	private void handleAuswahlExpand() {
		resetAuswahlButtons();
		doExpand();
	}

	@FXML
	private ToggleButton toggleRibbonFilter;

	private void setToggleAuswahlFilter(boolean auswahlFilter) {
		toggleRibbonFilter.selectedProperty().set(auswahlFilter);
	}

	@FXML
	private void handleAuswahlFilter() {
		resetAuswahlButtons();
		mainApp.getDataModel().setSaved(false);
		toggleRibbonFilter.requestFocus();
		mainApp.getDataModel().getRibbon().setFilter(toggleRibbonFilter.selectedProperty().get());
		setToggleAuswahlFilter(mainApp.getDataModel().getRibbon().isFilter());
		// Mirror of doExpand: any click on the filter toggle switches expand off.
		mainApp.getDataModel().getRibbon().setExpand(false);
		setToggleAuswahlExpand(mainApp.getDataModel().getRibbon().isExpand());
		mainApp.getDataModel().calcAllCaves(cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
		handlePlan_Übersicht();
	}

	@FXML
	public void handleBerechnen() {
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

	@FXML
	public void handleView_Grafik() {
		tabPane.getSelectionModel().select(tabGrafik);
	}

	/**
	 * With no cave selected, the cave data panel is hidden. Without a stored view, the plan
	 * (GRUNDRISS) is loaded.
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
	private ToggleButton toggleViewGrundriss_Draw;
	@FXML
	private ToggleButton toggleViewSchnitt_Draw;
	@FXML
	private ToggleButton toggleViewProfil_Draw;

	/**
	 * Clears all plan and drawing view buttons, then selects the given one; null leaves all off.
	 * The three plan views also select their drawing counterpart. Animation, volume and OpenTopo
	 * leave every drawing button off.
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
	 * The display type is stored and the caves are recalculated before the null check, so a null
	 * type is still written to the model and only the view switch is skipped.
	 */
	public void loadView(DisplayTypes displayType) {
		mainApp.getDataModel().getRibbon().setDisplayType(displayType);
		mainApp.getDataModel().calcCaves(cavelistController.getSelectedCaves());
		if (displayType == null) {
			return;
		}
		switch (displayType) {
		// DATEN only selects the data tab here; the data view itself is not built in this branch.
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
		// Stored as plain OPENTOPO with the WORLDIMAGERY map, and the combo box is set to match,
		// so the ribbon shows the map the model holds.
		case OPENTOPO_WORLDIMAGERY:
			mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.OPENTOPO);
			mainApp.getDataModel().getRibbon().setKarte(Karte.WORLDIMAGERY);
			comboboxViewKarte.setValue(mainApp.getDataModel().getRibbon().getKarte());
			viewPlanOpenTopo();
			break;
		// Unknown types fall back to the data tab.
		default:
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

		// The display type is part of the model, so even switching views marks the data as
		// unsaved.
		mainApp.getDataModel().setSaved(false);
		mainApp.getDataModel().getRibbon().setDisplayType(DisplayTypes.DATEN);
		mainApp.getDataModel().calcCaves(cavelistController.getSelectedCaves());
		cavedatatableController.setSelectedLines(cavelistController.getSelectedCaves());
		mainApp.getDataModel().setFilteredDrawData(cavelistController.getSelectedCaves());
		mainApp.getDataModel().setFilteredGrayData(cavelistController.getSelectedCaves());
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
	 * Only the plan view also loads drawing selections. calcKoor runs after the drawing is loaded,
	 * and cavelistController.drawCaves runs last, so it draws the new coordinates.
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
		drawingController.loadSelections();
		mainApp.getDataModel().calcKoor(mainApp.getDataModel().getCaveList(), cavelistController.getSelectedCaves());
		cavelistController.drawCaves();
	}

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

	/**
	 * The button turns sync on before showing the view. loadView calls viewPlanAnimation directly,
	 * so a restored view keeps its stored sync state.
	 */
	@FXML
	public void handleView_Plan_Animation() {
		mainApp.getDataModel().getAnsichtAnimation().setSync(true);
		viewPlanAnimation();
	}

	/**
	 * Shared by the button handler and loadView. It shows the 3D panel and hides the 2D, table,
	 * OpenTopo, setup and statistics panels.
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

	/**
	 * Same as animation: the button turns sync on, loadView does not.
	 */
	@FXML
	public void handleView_Plan_Volumen() {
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

	/**
	 * The button turns map sync on; loadView goes straight to viewPlanOpenTopo without it.
	 */
	@FXML
	public void handleView_Plan_OpenTopo() {
		mainApp.getDataModel().getAnsichtOpenTopo().setSyncMap(true);
		viewPlanOpenTopo();
	}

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

	private BrataTor mainApp;

	private PlanOpenTopoController planopenTopoController;
	private Plan2DController plan2DController;
	private Plan3DController plan3DController;
	private CaveDataController cavedataController;
	private CaveDataTableController cavedatatableController;
	private CaveListController cavelistController;
	private SetupController setupController;
	private StatistikController statistikController;
	private DrawingController drawingController;
	private ElementController elementController;

}
