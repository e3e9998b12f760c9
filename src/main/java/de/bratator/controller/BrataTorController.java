/*
 * Root controller of the main window: FXMLLoader injects the status label and the controllers of
 * the included views, then calls initialize, which sets the initial view visibility and gives each
 * nested controller references to its peers. setMainApp later passes the application object down
 * to every nested controller. Other code reaches the status line, the system clipboard and five of
 * the nested controllers through this class.
 */
package de.bratator.controller;

import de.bratator.BrataTor;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class BrataTorController {

	private BrataTor mainApp;

	/**
	 * FXMLLoader fills each nested controller field from the fx:include whose fx:id plus the
	 * suffix Controller equals the field name, for example fx:id cavedatatable yields
	 * cavedatatableController; if the names drift apart, the field stays null and initialize fails
	 * with a NullPointerException.
	 */
	@FXML
	private CaveDataTableController cavedatatableController;
	@FXML
	private Plan2DController plan2DController;
	@FXML
	private Plan3DController plan3DController;
	@FXML
	private PlanOpenTopoController planopenTopoController;
	@FXML
	private RibbonController ribbonController;
	@FXML
	private CaveSheetController cavesheetController;
	@FXML
	private CaveListController cavelistController;
	@FXML
	private CaveDataController cavedataController;
	@FXML
	private ElementController elementController;
	@FXML
	private DrawingController drawingController;
	@FXML
	private SetupController setupController;
	@FXML
	private StatistikController statistikController;
	/**
	 * Label behind setStatus; it needs an element with fx:id status in the FXML.
	 */
	@FXML
	private Label status;

	@FXML
	private void initialize() {

		// Sichtbarkeit der Ansichten
		cavedatatableController.setVisible(true);
		cavedataController.setVisible(false);
		elementController.setVisible(false);
		drawingController.setVisible(false);
		plan2DController.setVisible(false);
		plan3DController.setVisible(false);
		planopenTopoController.setVisible(false);

		// RibbonController
		ribbonController.setBrataTorController(this);
		ribbonController.setCaveDataTableController(cavedatatableController);
		ribbonController.setCaveDataController(cavedataController);
		ribbonController.setElementController(elementController);
		ribbonController.setDrawingController(drawingController);
		ribbonController.setCaveSheetController(cavesheetController);
		ribbonController.setCaveListController(cavelistController);
		ribbonController.setPlan2DController(plan2DController);
		ribbonController.setPlan3DController(plan3DController);
		ribbonController.setPlanOpenTopoController(planopenTopoController);
		ribbonController.setSetupController(setupController);
		ribbonController.setStatistikController(statistikController);

		// CaveSheetController
		cavesheetController.setCaveListController(cavelistController);
		cavesheetController.setCaveDataTableController(cavedatatableController);
		cavesheetController.setCaveDataController(cavedataController);
		cavesheetController.setBrataTorController(this);
		cavesheetController.setRibbonController(ribbonController);
		cavesheetController.setDrawingController(drawingController);

		// CaveListController
		cavelistController.setCaveSheetController(cavesheetController);
		cavelistController.setCaveDataTableController(cavedatatableController);
		cavelistController.setCaveDataController(cavedataController);
		cavelistController.setElementController(elementController);
		cavelistController.setDrawingController(drawingController);
		cavelistController.setBrataTorController(this);
		cavelistController.setPlan2DController(plan2DController);
		cavelistController.setPlan3DController(plan3DController);
		cavelistController.setPlanOpenTopoController(planopenTopoController);
		cavelistController.setRibbonController(ribbonController);

		// CaveDataController
		cavedataController.setCaveListController(cavelistController);
		cavedataController.setCaveDataTableController(cavedatatableController);
		cavedataController.setSetupController(setupController);

		// CaveDataTableController
		cavedatatableController.setBrataTorController(this);
		cavedatatableController.setCaveListController(cavelistController);
		cavedatatableController.setRibbonController(ribbonController);

		// DrawingController
		drawingController.setBrataTorController(this);
		drawingController.setPlan2DController(plan2DController);
		drawingController.setCaveListController(cavelistController);
		drawingController.setRibbonController(ribbonController);

		// ElementController
		elementController.setDrawingController(drawingController);
		elementController.setCaveListController(cavelistController);

		// PlanOpenTopoController
		planopenTopoController.setCaveListController(cavelistController);
		planopenTopoController.setCaveDataController(cavedataController);
		planopenTopoController.setRibbonController(ribbonController);
		planopenTopoController.setBrataTorController(this);

		// Plan2DController
		plan2DController.setCaveListController(cavelistController);
		plan2DController.setCaveSheetController(cavesheetController);
		plan2DController.setDrawingController(drawingController);
		plan2DController.setBrataTorController(this);
		plan2DController.setRibbonController(ribbonController);
		plan2DController.setCaveDataTableController(cavedatatableController);
		plan2DController.setElementController(elementController);

		// Plan3DController
		plan3DController.setCaveListController(cavelistController);
		plan3DController.setBrataTorController(this);
		plan3DController.setRibbonController(ribbonController);
		plan3DController.setCaveDataTableController(cavedatatableController);

		// SetupController
		setupController.setBrataTorController(this);
		setupController.setCaveListController(cavelistController);
		setupController.setRibbonController(ribbonController);

		// StatistikController
		statistikController.setRibbonController(ribbonController);
	}

	/**
	 * Must follow loading, since it dereferences the injected controllers; it stores the
	 * application object and hands it to each of the twelve nested controllers.
	 */
	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
		cavesheetController.setMainApp(mainApp);
		cavelistController.setMainApp(mainApp);
		cavedatatableController.setMainApp(mainApp);
		ribbonController.setMainApp(mainApp);
		cavedataController.setMainApp(mainApp);
		drawingController.setMainApp(mainApp);
		elementController.setMainApp(mainApp);
		plan2DController.setMainApp(mainApp);
		plan3DController.setMainApp(mainApp);
		planopenTopoController.setMainApp(mainApp);
		setupController.setMainApp(mainApp);
		statistikController.setMainApp(mainApp);
	}

	/**
	 * Replaces the status line text; as a change to the live scene graph it must run on the JavaFX
	 * application thread.
	 */
	public void setStatus(String s) {
		status.setText(s);
	}

	/**
	 * Puts s as plain text on the system clipboard, replacing its previous content;
	 * getSystemClipboard may only be called on the JavaFX application thread.
	 */
	public void setClipboard(String s) {
		final Clipboard clipboard = Clipboard.getSystemClipboard();
		final ClipboardContent content = new ClipboardContent();
		content.putString(s);
		clipboard.setContent(content);
	}

	/**
	 * The getters expose five of the nested controllers to callers outside the wiring done in
	 * initialize.
	 */
	public RibbonController getRibbonController() {
		return ribbonController;
	}

	public CaveDataTableController getCavedatatableController() {
		return cavedatatableController;
	}

	public CaveSheetController getCavesheetController() {
		return cavesheetController;
	}

	public CaveListController getCavelistController() {
		return cavelistController;
	}

	public DrawingController getDrawingController() {
		return drawingController;
	}

}
