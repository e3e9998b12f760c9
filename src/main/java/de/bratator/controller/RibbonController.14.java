package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

/**
 * Controller of the ribbon. It holds the controller references and the FXML
 * fields of the ribbon, sizes the tab pane, shows version details and builds
 * export file names.
 */
public class RibbonController {

	// Reference to the main application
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
	
	/**
	 * A value of -1 means no width has been measured yet.
	 */
	private double cachedLimitMax = -1; // Cached preferred width of the tab pane

	@FXML
	private TabPane tabPane;
	@FXML
	private Tab tabDaten;
	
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

	public void setTabSize(double tabSize) {
		double limitMin = 1024;
		double limitMax = 1600;
		
		// Cache limitMax only once, only if not already determined
		if (cachedLimitMax < 0) {
			// prefWidth can be 0 before the first layout pass, so only a positive width is cached.
			// Until then the fixed 1600 is used.
			double measured = tabPane.prefWidth(-1);
			if (measured > 0) {
				cachedLimitMax = measured;
			}
		}
		
		limitMax = cachedLimitMax > 0 ? cachedLimitMax : limitMax;

		if (tabSize < limitMin) {
			// Scaling pivots on the tab pane's centre, so shifting left by half the lost width
			// keeps the left edge at x = 0. Below limitMin the scale stays at limitMin / limitMax.
			tabPane.setTranslateX(-0.5 * limitMax * (1 - limitMin / limitMax));
			tabPane.setScaleX(limitMin / limitMax);
		} else if (tabSize < limitMax) {
			// With limitMax 1600 and tabSize 1200 the scale is 0.75 and the shift is -0.5 * 1600 *
			// 0.25 = -200.
			tabPane.setTranslateX(-0.5 * limitMax * (1 - tabSize / limitMax));
			tabPane.setScaleX(tabSize / limitMax);
		} else {
			tabPane.setScaleX(1);
			tabPane.setTranslateX(0);
		}
	}

	public void setVersion() {

		// Label mit Version im Ribbon
		version.setText("BrataTor " + mainApp.getDataModel().getVersion() + " / "
				+ (mainApp.getDataModel().getSetup().isDemo() ? Messages.getString("RibbonController.Demoversion")
						: Messages.getString("RibbonController.Vollversion")));
		copyright.setText("\u00A9 " + mainApp.getDataModel().getJahr() + " Erik Mustermann, www.cavesoftware.example");
		java.setText("Java " + System.getProperty("java.version") + " " + System.getProperty("sun.arch.data.model")
				+ Messages.getString("BrataTor.Bit"));

		// A demo shows the full-version box and hides the donation box. A full version does the
		// reverse.
		if (mainApp.getDataModel().getSetup().isDemo()) {
			vboxVollversion.setVisible(true);
			vboxSpende.setVisible(false);
		} else {
			vboxVollversion.setVisible(false);
			vboxSpende.setVisible(true);
		}
	}

	public void setMainApp(BrataTor mainApp) {
		// mainApp must be set first because setVersion reads the data model through it. The FXML
		// labels must already be injected.
		this.mainApp = mainApp;
		setVersion();
	}

	public void setCaveSheetController(CaveSheetController cavesheetController) {
		this.cavesheetController = cavesheetController;
	}

	public void setCaveListController(CaveListController cavelistController) {
		this.cavelistController = cavelistController;
	}

	public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
		this.cavedatatableController = cavedatatableController;
	}

	// Prüft ob der Reiter Daten ausgewählt ist
	public boolean isTabDatenSelected() {

		// The selected tab is compared by identity with the injected tabDaten.
		if (tabPane.getSelectionModel().getSelectedItem() == tabDaten) {
			return true;
		} else {
			return false;
		}
	}

	public void setCaveDataController(CaveDataController cavedataController) {
		this.cavedataController = cavedataController;
	}

	public void setElementController(ElementController elementController) {
		this.elementController = elementController;
	}

	public void setDrawingController(DrawingController drawingController) {
		this.drawingController = drawingController;
	}

	public void setPlan2DController(Plan2DController plan2DController) {
		this.plan2DController = plan2DController;
	}

	public void setPlan3DController(Plan3DController plan3DController) {
		this.plan3DController = plan3DController;
	}

	public void setPlanOpenTopoController(PlanOpenTopoController planopenTopoController) {
		this.planopenTopoController = planopenTopoController;
	}

	public void setSetupController(SetupController setupController) {
		this.setupController = setupController;
	}

	public void setStatistikController(StatistikController statistikController) {
		this.statistikController = statistikController;
	}

	public void setBrataTorController(BrataTorController bratatorController) {
		this.bratatorController = bratatorController;
	}

	// DateiName vorschlagen aus Dateiname, sonst "Export"
	public String getDateiName() {

		String dateiname = "";

		if (dateiname.isEmpty() && (mainApp.getFile() != null)) {
			// "cave.xml" gives "cave". With no file loaded the name falls back to "Export".
			dateiname = mainApp.getFile().getName().replace(".xml", "");
		}

		if (dateiname.isEmpty()) {
			dateiname = "Export";
		}
		return dateiname;

	}

	// DateiName vorschlagen aus vorausgewählter Höhle oder Dateiname, sonst
	// "Export"
	public String getDateiHöhle() {

		String dateiname = "";
		// Wenn nur eine Höhle ausgewählt ist
		if (cavelistController.getSelectedCaves().size() > 0 && cavelistController.getSelectedCaves().get(0) != null
				&& cavelistController.getSelectedCaves().size() == 1
				&& !cavelistController.getSelectedCaves().get(0).getTitel().isEmpty()) {
			// ':' is removed and '/' becomes '_'. "A/B: C" gives "A_B C".
			dateiname = cavelistController.getSelectedCaves().get(0).getTitel().replace(":", "").replace("/", "_");
		}

		// Wenn ein Dateiname vergeben ist
		if (dateiname.isEmpty() && mainApp.getFile() != null) {
			dateiname = mainApp.getFile().getName().replace(".xml", "");
		}

		if (dateiname.isEmpty()) {
			dateiname = "Export";
		}
		return dateiname;

	}

	// DateiName vorschlagen aus Dateiname, sonst "Export"
	public String getDateiVermesser() {

		String dateiname = "";

		if (dateiname.isEmpty() && mainApp.getFile() != null) {
			dateiname = mainApp.getFile().getName().replace(".xml", "");
		}

		if (dateiname.isEmpty()) {
			dateiname = "Export";
		}
		return dateiname;

	}

	// DateiName vorschlagen aus vorausgewählter Höhle und Zeichnung oder
	// Dateiname, sonst "Export"
	public String getDateiZeichung() {

		String dateiname = "";
		// Erste ausgewählte Höhle
		if (cavelistController.getSelectedCaves().size() > 0 && cavelistController.getSelectedCaves().get(0) != null
				&& !cavelistController.getSelectedCaves().get(0).getTitel().isEmpty()) {
			dateiname = cavelistController.getSelectedCaves().get(0).getTitel().replace(":", "").replace("/", "_");
		}

		// Erste ausgewählte Zeichnung anhängen
		if (drawingController.getFirstSelectedDrawing() != null
				&& !drawingController.getFirstSelectedDrawing().getBezeichnung().isEmpty()) {
			// The drawing name is joined to the cave title with a space.
			dateiname = dateiname + " " + drawingController.getFirstSelectedDrawing().getBezeichnung();
		}

		// Wenn ein Dateiname vergeben ist
		if (dateiname.isEmpty() && mainApp.getFile() != null) {
			dateiname = mainApp.getFile().getName().replace(".xml", "");
		}

		if (dateiname.isEmpty()) {
			dateiname = "Export";
		}
		return dateiname;
	}

	// Funktion um Versionen zu vergleichen
	// a.compareTo(b) > 0 a>b
	// a.compareTo(b) = 0 a=b
	// a.compareTo(b) < 0 a<b

	public Integer versionCompare(String str1, String str2) {

		// Zerlegen der Versionsnummer und vergleich: "1.3.2"
		String[] vals1 = str1.split("\\.");
		String[] vals2 = str2.split("\\.");
		int i = 0;
		// Set index to first non-equal ordinal or length of shortest version string
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
			i++;
		}
		// Compare first non-equal ordinal number
		if (i < vals1.length && i < vals2.length) {
			// A part that is not a decimal integer throws NumberFormatException. The result is
			// always -1, 0 or 1.
			int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
			return Integer.signum(diff);
		} else {
			// the strings are equal or one string is a substring of the other
			// e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
			return Integer.signum(vals1.length - vals2.length);
		}
	}
}
