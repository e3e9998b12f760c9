package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Plan2D;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import de.bratator.model.Punkt;
import de.bratator.model.Symbol;
import de.bratator.model.Vermesser;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.prefs.Preferences;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;

public class Plan2DController {

	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	private BrataTor mainApp;

	private Ansicht ansicht = null;
	private Plan2D plan = new Plan2D();

	private double fitZoom;

	private CaveListController cavelistController;
	private RibbonController ribbonController;

	private boolean redraw = false;
	private boolean change = false;
	private boolean undoEsc = false;

	Zeichnung zeichnung = null;
	double rockScale = 1.0;
	double lineWidth = 3.0;
	double textScale = 12.0;
	DrawTypes type = DrawTypes.LINE_2;
	
	Symbol symbol = null;

	DrawModus modus = DrawModus.VIEW;

	Polyline polygon = new Polyline();
	Circle circle = new Circle();
	TextArea textField = new TextArea();
	Element textElement = null;
	Element textElementLast = null;

	boolean front = true;

	@FXML
	private VBox plan2DView;

	@FXML
	private Pane plan2D;

	public void drawÜbersicht() {
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		Punkt minDraw = new Punkt();
		Punkt maxDraw = new Punkt();
		ansicht.calcÜbersicht(pmin, pmax);
		calcDrawings();
		minDraw = ansicht.getMinDraw();
		maxDraw = ansicht.getMaxDraw();

		double zoom;
		// If either extent is flat, the ratios below would divide by zero, so zoom falls back to
		// 100 and the view centres on the survey extent instead of the drawing extent.
		if (maxDraw.x == minDraw.x || maxDraw.y == minDraw.y || pmax.x == pmin.x || pmax.y == pmin.y) {
			zoom = 100;
			minDraw = pmin;
			maxDraw = pmax;
		} else if ((pmax.y - pmin.y) / (pmax.x - pmin.x) > plan2DView.getHeight() / plan2DView.getWidth()) {
			if ((maxDraw.y - minDraw.y) / (maxDraw.x - minDraw.x) > plan2DView.getHeight() / plan2DView.getWidth())
				zoom = 100 * (pmax.y - pmin.y) / (maxDraw.y - minDraw.y);
			else
				zoom = 100 * (pmax.y - pmin.y) / plan2DView.getHeight() * plan2DView.getWidth() / (maxDraw.x - minDraw.x);
		} else if ((maxDraw.y - minDraw.y) / (maxDraw.x - minDraw.x) > plan2DView.getHeight() / plan2DView.getWidth())
			zoom = 100 * (pmax.x - pmin.x) / plan2DView.getWidth() * plan2DView.getHeight() / (maxDraw.y - minDraw.y);
		else
			zoom = 100 * (pmax.x - pmin.x) / (maxDraw.x - minDraw.x);

		fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());

		ansicht.setZoom(zoom);
		// The centre is the midpoint of the chosen box. In the flat case that is the survey
		// extent.
		ansicht.getPunktZoom().Set(new Punkt(0.5 * (minDraw.x + maxDraw.x), 0.5 * (minDraw.y + maxDraw.y)));

		plan.modus = PlanModus.MOVE;
	}

	public void planÜbersicht() {
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		// Unlike drawÜbersicht, the target box is the sheet area from the view, not the drawing
		// extent.
		Punkt minDraw = new Punkt(ansicht.getTeilblattMinX(), ansicht.getTeilblattMinY());
		Punkt maxDraw = new Punkt(ansicht.getTeilblattMaxX(), ansicht.getTeilblattMaxY());

		ansicht.calcÜbersicht(pmin, pmax);
		calcDrawings();

		double zoom;
		if (maxDraw.x == minDraw.x || maxDraw.y == minDraw.y || pmax.x == pmin.x || pmax.y == pmin.y) {
			zoom = 100;
			minDraw = pmin;
			maxDraw = pmax;
		} else if ((pmax.y - pmin.y) / (pmax.x - pmin.x) > plan2DView.getHeight() / plan2DView.getWidth()) {
			if ((maxDraw.y - minDraw.y) / (maxDraw.x - minDraw.x) > plan2DView.getHeight() / plan2DView.getWidth())
				zoom = 100 * (pmax.y - pmin.y) / (maxDraw.y - minDraw.y);
			else
				zoom = 100 * (pmax.y - pmin.y) / plan2DView.getHeight() * plan2DView.getWidth() / (maxDraw.x - minDraw.x);
		} else if ((maxDraw.y - minDraw.y) / (maxDraw.x - minDraw.x) > plan2DView.getHeight() / plan2DView.getWidth())
			zoom = 100 * (pmax.x - pmin.x) / plan2DView.getWidth() * plan2DView.getHeight() / (maxDraw.y - minDraw.y);
		else
			zoom = 100 * (pmax.x - pmin.x) / (maxDraw.x - minDraw.x);

		fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight());

		ansicht.setZoom(zoom);
		ansicht.getPunktZoom().Set(new Punkt(0.5 * (minDraw.x + maxDraw.x), 0.5 * (minDraw.y + maxDraw.y)));

		plan.modus = PlanModus.MOVE;
	}

	public double calcFitZoom(double width, double height) {
		if (ansicht == null)
			return 1;

		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		ansicht.calcÜbersicht(pmin, pmax);

		// A 10% margin is kept. Height limits the view only when both spans are non-zero. For
		// example, an 800 px view over a survey 200 wide gives 0.9 * 800 / 200 = 3.6.
		if (pmax.x != pmin.x && pmax.y != pmin.y && (pmax.y - pmin.y) / (pmax.x - pmin.x) > height / width)
			return 0.9 * height / (pmax.y - pmin.y);
		if (pmax.x != pmin.x)
			return 0.9 * width / (pmax.x - pmin.x);
		// Without a view or with zero width span, the scale is 1.
		return 1;
	}

	public DrawTypes getType() {
		return type;
	}

	/**
	 * Changing the type discards any unfinished polygon or text entry.
	 */
	public void setType(DrawTypes type) {
		this.type = type;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	public void switchModus(DrawModus modus) {
		// This does nothing while the plan pane is hidden or no drawing is loaded.
		if (!plan2D.isVisible())
			return;
		
		if (zeichnung == null) {
			return;
		}

		this.modus = modus;
		zeichnung.setModus(modus);

		plan2D.requestFocus();
		if (zeichnung == null || modus != DrawModus.DRAW)
			circle.setRadius(-1);

		// Switching modes discards any unfinished polygon or text entry and clears the selection.
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;

		zeichnung.deselectAll();
		draw();
	}

	public void setModus(DrawModus modus) {
		this.modus = modus;
		if(modus == DrawModus.MOVE) {
			// Only MOVE sets the change flag. It is never cleared here.
			change = true;
		}
	}

	public DrawModus getModus() {
		return modus;
	}

	public void setRockScale(double rockScale) {
		this.rockScale = rockScale;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;
		ribbonController.handleDrawElement();
	}

	public void setFrameWidth(double frameWidth) {
		lineWidth = frameWidth;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;

		// With a selection, the new width changes the selected elements and the ribbon handler is
		// skipped.
		if (zeichnung != null && zeichnung.isElementSelected()) {
			zeichnung.changeWidthSelected(frameWidth);
			draw();
			return;
		}

		ribbonController.handleDrawElement();
	}

	public void setTextScale(double textScale) {
		this.textScale = textScale;
		polygon.getPoints().clear();
		polygon.toBack();
		textField.setVisible(false);
		textElement = null;
		textElementLast = null;

		// With a selection, the new scale changes the selected elements and the ribbon handler is
		// skipped.
		if (zeichnung != null && zeichnung.isElementSelected()) {
			zeichnung.changeScaleSelected(textScale);
			draw();
			return;
		}

		ribbonController.handleDrawElement();
	}

	void calcPlankopf(double x0, double y0, double width, double height, double[] x, double[] y, String[] text, double[] size) {
		// At least one cave must be selected. Only the first is used.
		Huf6hle höhle = (Huf6hle) cavelistController.getSelectedCaves().get(0);

		// Planformat: 1 Zoll = 2,54 cm
		double pt = Math.max(6, Math.min(144, height / 5 * ansicht.getMaßstabDouble() / 72 * 2.54)); // Punkt
		// Sizes snap to coarser steps as they grow, so 35.3 rounds to 36. Rounding can cross a
		// band edge, and 144 stays 144.
		if (pt < 9)
			pt = 1.5 * Math.round(pt / 1.5);
		else if (pt < 18)
			pt = 3 * Math.round(pt / 3.);
		else if (pt < 36)
			pt = 6 * Math.round(pt / 6.);
		else if (pt < 72)
			pt = 12 * Math.round(pt / 12.);
		else
			pt = 24 * Math.round(pt / 24.);

		// The layout follows the aspect ratio: wider than 4:1 uses 3 rows by 4 columns, wider than
		// 1.5:1 uses 6 rows by 2, otherwise 12 rows by 1. The arrays need at least 13 entries,
		// with index 0 as the centred title.
		if (width > 4 * height) {
			// 3 Zeilen, 4 Textspalten

			size[0] = pt;
			// Entries 1..12 are half the title size and never below 6 pt.
			pt = Math.max(6, pt / 2);
			for (int i = 1; i <= 12; i++)
				size[i] = pt;

			x[0] = x0 + width / 12 * 6;
			y[0] = y0 - height / 12 * 2.75;

			x[1] = x0 + width / 12 * 0.5;
			x[2] = x0 + width / 12 * 3.5;
			x[3] = x0 + width / 12 * 6.5;
			x[4] = x0 + width / 12 * 9.5;
			x[5] = x0 + width / 12 * 0.5;
			x[6] = x0 + width / 12 * 3.5;
			x[7] = x0 + width / 12 * 6.5;
			x[8] = x0 + width / 12 * 9.5;
			x[9] = x0 + width / 12 * 0.5;
			x[10] = x0 + width / 12 * 3.5;
			x[11] = x0 + width / 12 * 6.5;
			x[12] = x0 + width / 12 * 9.5;

			y[1] = y0 - height / 12 * 6;
			y[2] = y0 - height / 12 * 6;
			y[3] = y0 - height / 12 * 6;
			y[4] = y0 - height / 12 * 6;
			y[5] = y0 - height / 12 * 8;
			y[6] = y0 - height / 12 * 8;
			y[7] = y0 - height / 12 * 8;
			y[8] = y0 - height / 12 * 8;
			y[9] = y0 - height / 12 * 10;
			y[10] = y0 - height / 12 * 10;
			y[11] = y0 - height / 12 * 10;
			y[12] = y0 - height / 12 * 10;
		}
		// 6 Zeilen, 2 Textspalten
		else if (width > 1.5 * height) {
			pt = Math.max(6, pt / 2);
			size[0] = pt;
			pt = Math.max(6, pt / 2);
			for (int i = 1; i <= 12; i++)
				size[i] = pt;

			x[0] = x0 + width / 12 * 6;
			y[0] = y0 - height / 12 * 1.75;

			x[1] = x0 + width / 12 * 0.5;
			x[2] = x0 + width / 12 * 6.5;
			x[3] = x0 + width / 12 * 0.5;
			x[4] = x0 + width / 12 * 6.5;
			x[5] = x0 + width / 12 * 0.5;
			x[6] = x0 + width / 12 * 6.5;
			x[7] = x0 + width / 12 * 0.5;
			x[8] = x0 + width / 12 * 6.5;
			x[9] = x0 + width / 12 * 0.5;
			x[10] = x0 + width / 12 * 6.5;
			x[11] = x0 + width / 12 * 0.5;
			x[12] = x0 + width / 12 * 6.5;

			y[1] = y0 - height / 12 * 3.5;
			y[2] = y0 - height / 12 * 3.5;
			y[3] = y0 - height / 12 * 5;
			y[4] = y0 - height / 12 * 5;
			y[5] = y0 - height / 12 * 6.5;
			y[6] = y0 - height / 12 * 6.5;
			y[7] = y0 - height / 12 * 8;
			y[8] = y0 - height / 12 * 8;
			y[9] = y0 - height / 12 * 9.5;
			y[10] = y0 - height / 12 * 9.5;
			y[11] = y0 - height / 12 * 11;
			y[12] = y0 - height / 12 * 11;
		}
		// 12 Zeilen, 1 Textspalte
		else {
			// Portrait sheets shrink the title a further step.
			if (width < height)
				pt = Math.max(6, pt / 4);
			else
				pt = Math.max(6, pt / 2);
			size[0] = pt;
			pt = Math.max(6, pt / 2);
			for (int i = 1; i <= 12; i++)
				size[i] = pt;

			x[0] = x0 + width / 12 * 6;
			y[0] = y0 - height / 12 * 1.5;

			x[1] = x0 + width / 12 * 1.5;
			x[2] = x0 + width / 12 * 1.5;
			x[3] = x0 + width / 12 * 1.5;
			x[4] = x0 + width / 12 * 1.5;
			x[5] = x0 + width / 12 * 1.5;
			x[6] = x0 + width / 12 * 1.5;
			x[7] = x0 + width / 12 * 1.5;
			x[8] = x0 + width / 12 * 1.5;
			x[9] = x0 + width / 12 * 1.5;
			x[10] = x0 + width / 12 * 1.5;
			x[11] = x0 + width / 12 * 1.5;
			x[12] = x0 + width / 12 * 1.5;

			y[1] = y0 - height / 12 * 3;
			y[2] = y0 - height / 12 * 3.75;
			y[3] = y0 - height / 12 * 4.5;
			y[4] = y0 - height / 12 * 5.25;
			y[5] = y0 - height / 12 * 6;
			y[6] = y0 - height / 12 * 6.75;
			y[7] = y0 - height / 12 * 7.5;
			y[8] = y0 - height / 12 * 8.25;
			y[9] = y0 - height / 12 * 9;
			y[10] = y0 - height / 12 * 9.75;
			y[11] = y0 - height / 12 * 10.5;
			y[12] = y0 - height / 12 * 11.25;
		}

		text[0] = höhle.getName();
		// The area name is the data file name with ".xml" removed.
		text[1] = String.format("%s: %s", Messages.getString("Höhle.Gebiet"), mainApp.getFile().getName().replace(".xml", ""));
		text[2] = String.format("%s: %s", Messages.getString("Höhle.Höhle"), höhle.getHöhle());
		text[3] = String.format("%s: ", Messages.getString("Höhle.Vermessung"));
		if (mainApp.getDataModel().getFilteredCaveData().size() > 0) {
			for (Vermesser v : mainApp.getDataModel().getVermesser())
				if (v.getVermesser() == ((Linie) mainApp.getDataModel().getFilteredCaveData().get(0)).getVermesser()) {
					text[3] += v.getName();
					break;
				}
		}
		text[4] = String.format("%s: %s", Messages.getString("Höhle.Zeichnung"), prefs.get("licenseUser", ""));
		text[5] = String.format("%s: %.5f°/%.5f°", Messages.getString("Höhle.WGS"), höhle.getLat(), höhle.getLon());
		text[6] = String.format("%s: %d %s %.0f %.0f", Messages.getString("Höhle.UTM"), höhle.getZoneLon(), höhle.getZoneLat(), höhle.getUtmX(), höhle.getUtmY());
		text[7] = String.format("%s", Messages.getString("Höhle.Genauigkeit"));
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("MMMM yyyy");
		LocalDate localDate = LocalDate.now();
		// This shows the current month and year, not a stored survey date.
		text[8] = String.format("%s: ", Messages.getString("Höhle.Stand")) + dtf.format(localDate);
		text[9] = String.format("%s: %.0f m", Messages.getString("Höhle.Höhe"), höhle.getAlt());
		text[10] = String.format("%s: %.2f m", Messages.getString("Höhle.Gesamtlänge"), höhle.getGesamtlänge());
		// Depth is written as a negative span. When maxz is non-zero, the heights above and below
		// the reference are appended.
		text[11] = String.format("%s: %.2f m", Messages.getString("Höhle.Gesamttiefe"), -(höhle.getMaxz() - höhle.getMinz()));
		if (höhle.getMaxz() != 0)
			text[11] += String.format(" (+%.2f m, %.2f m)", höhle.getMaxz(), höhle.getMinz());
		text[12] = String.format("%s: %.2f m", Messages.getString("Höhle.Ausdehnung"), höhle.getHülle().getExtension());
	}

	public Point2D calcDrawCenter() {
		return new Point2D(ansicht.getPunktZoom().x, ansicht.getPunktZoom().y);
	}

	/**
	 * This only switches the plan to MOVE. redraw also sets the redraw flag.
	 */
	public void draw() {
		plan.modus = PlanModus.MOVE;
	}

	public void redraw() {
		redraw = true;
		plan.modus = PlanModus.MOVE;
	}

	public void cutDraw() {
		undoEsc = false;

		polygon.getPoints().clear();
		polygon.toBack();

		// Copying must come before removal, or the cut elements are lost.
		zeichnung.copySelected();
		zeichnung.removeSelected();

		draw();
	}

	public void copyDraw() {
		undoEsc = false;

		polygon.getPoints().clear();
		polygon.toBack();

		zeichnung.copySelected();
	}

	public void pasteDraw() {
		undoEsc = false;

		polygon.getPoints().clear();
		polygon.toBack();

		zeichnung.deselectAll();
		zeichnung.pasteSelected();
		// Pasted elements are moved to the front or back according to front, without an undo
		// entry.
		zeichnung.orderSelectedNoUndo(front);

		draw();
	}

}
