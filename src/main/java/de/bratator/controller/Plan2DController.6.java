package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Plan2D;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawGroup;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.KeyModusTypes;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Symbol;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;

public class Plan2DController {

	// Referenz auf die Hauptanwendung
	private BrataTor mainApp;

	// aktuelle Ansicht
	private Ansicht ansicht = null;

	// Plan-Animation
	private Plan2D plan = new Plan2D();
	
	// aktueller KeyModus
	private KeyModusTypes keyModus = KeyModusTypes.NONE;
	
	// Passt die Grafik an die Oberfläche an
	private double fitZoom;
	
	// Aktuelle Mausposition bei Selektion und Move
	private double startX, startY;
	
	// Aktuelle Mausposition bei Zoom
	private double zoomX,zoomY;
	
	// Polygon for Selection
	private List<Point2D> selectionPolygon = new ArrayList<Point2D>();
	/**
	 * true collects every dragged point as a lasso; false builds the selection polygon vertex by
	 * vertex.
	 */
	private boolean selectionLasso = false;
	
	// Referenz auf den Hauptcontroller
	private BrataTorController bratatorController;
	
	// PopupMenu
	final ContextMenu contextMenuGrafik = new ContextMenu();

	// Touch
	private boolean touch = false;
	private boolean zoom = false;
	
	private boolean start = false;
	private boolean finish = false;
	private boolean change = false;
	
	// Zeichnung
	Zeichnung zeichnung = null;
	/**
	 * Freehand points as offsets from startKoor, in metres.
	 */
	ArrayList<Point2D> line = new ArrayList<Point2D>();

	// aktuelle Start- und Endposition im Pixel
	Point2D startPosition, endPosition;

	// aktuelle Start- und Endposition im Koordinatensystem
	Point2D startKoor, endKoor;

	// aktuelle Position im Koordinatensystem
	Point2D koor;

	// aktuelle Zoom-Position im Koordinatensystem
	Point2D zoomKoor;

	// Summierter Rotate-Winkel bei Verwendung des Mausrades
	double rotateSum;

	// aktueller Zeichentyp
	DrawTypes type = DrawTypes.LINE_2;

	// aktuelles Symbol (bei DrawModus.DRAW)
	Symbol symbol = null;

	// aktueller Zeichen-Modus des Plans
	DrawModus modus = DrawModus.VIEW;

	// Linie während des Erstellens
	Polyline polyline = new Polyline();

	// Mehrere Polylinien während des Erstellens
	Polyline polygon = new Polyline();

	// Kreis während des Erstellens
	Circle circle = new Circle();

	// Aktuelle Vorlage
	Image draftImage = null;
	
	@FXML
	private VBox plan2DView;
	@FXML
	private Pane plan2D;
	
	@FXML
	private void handle_Mouse_Moved(MouseEvent event) {

		if (zeichnung != null && modus != DrawModus.VIEW && modus != DrawModus.VORLAGE) {
			// Converts pixels to plan metres. The view centre maps to getPunktZoom(), scale is
			// getZoom()*fitZoom/100 pixels per metre, and y is flipped because screen y grows
			// downward. With width 800, x 500, zoom 100 and fitZoom 2, x becomes (500-400)/2 = 50
			// m plus getPunktZoom().x.
			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().y);
			bratatorController.setStatus(String.format("%.2f m, %.2f m", koor.getX(), koor.getY()));
		}
	}


	@FXML
	private void handle_Mouse_Dragged(MouseEvent event) {

		// The first drag after a pinch only re-anchors startX/startY, so the view does not jump by
		// the distance the fingers moved during the gesture.
		if (finish) { // Nach einem Zoom nur die Startposition neu setzen
			startX = event.getX();
			startY = event.getY();
			finish = false;
			return;
		}

		if (zoom)
			return;

		// Every drag marks the data unsaved, including pure view pans.
		mainApp.getDataModel().setSaved(false);

		// Zoom mit der mittleren Maustaste
		if (modus == DrawModus.VIEW && event.getButton() == MouseButton.MIDDLE) {
			// Middle-button drag zooms: 100 px downward gives a factor of 0.9. startY is advanced
			// in the pan branch below, which skips the pan for the middle button.
			ansicht.setZoom(ansicht.getZoom() * (1.0 - 0.001 * (event.getY() - startY)));

		}

		// Ende auf dem Plan in Pixel
		endPosition = new Point2D(event.getX(), event.getY());

		// Ende auf dem Plan in Koordinaten (Linksklick, Drag)
		endKoor = new Point2D(
				(event.getX() - plan2DView.getWidth() / 2.0)
						/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().x,
				(-event.getY() + plan2DView.getHeight() / 2.0)
						/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().y);

		// Status aktualisieren
		if (zeichnung != null && modus != DrawModus.VIEW && modus != DrawModus.VORLAGE) { // Zeichnen
			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().y);

			// Frame size on paper: pixels divided by the scale give metres, and metres divided by
			// getMaßstabDouble()/100 give cm. With a value of 500, 10 m gives 2 cm. startPosition
			// must already be set here.
			if (type == DrawTypes.FRAME || type == DrawTypes.FRAME_FILL || type == DrawTypes.HEADER
					|| type == DrawTypes.BITMAP || type == DrawTypes.BITMAP_FIT)
				bratatorController.setStatus(String.format("%.2f m, %.2f m; %s: %.2f cm, %.2f cm",
						koor.getX(), koor.getY(), Messages.getString("Plan2DController.Rahmen"), 
						Math.abs(endPosition.getX() - startPosition.getX()) / (ansicht.getZoom() * fitZoom / 100.0)
								/ (ansicht.getMaßstabDouble() / 100.0),
						Math.abs(endPosition.getY() - startPosition.getY()) / (ansicht.getZoom() * fitZoom / 100.0)
								/ (ansicht.getMaßstabDouble() / 100.0)));

			else if (type == DrawTypes.CIRCLE || type == DrawTypes.CIRCLE_FILL)
				bratatorController.setStatus(
						String.format("%.2f m, %.2f m; %s: %.2f cm", koor.getX(), koor.getY(), Messages.getString("Plan2DController.Kreis"), 
								2 * Math.abs(endPosition.distance(startPosition)) / (ansicht.getZoom() * fitZoom / 100.0)
										/ (ansicht.getMaßstabDouble() / 100.0)));
			else if (type == DrawTypes.STRAIGHT)
				bratatorController.setStatus(
						String.format("%.2f m, %.2f m; %s: %.2f cm", koor.getX(), koor.getY(), Messages.getString("Plan2DController.Gerade"), 
								Math.abs(endPosition.distance(startPosition)) / (ansicht.getZoom() * fitZoom / 100.0)
										/ (ansicht.getMaßstabDouble() / 100.0)));
			else
				bratatorController.setStatus(String.format("%.2f m, %.2f m", koor.getX(), koor.getY()));
		}

		if (zeichnung != null && modus == DrawModus.VORLAGE && event.getButton() == MouseButton.PRIMARY) { // Image
			// verschieben

			double x = event.getX();
			double y = event.getY();

			// Metres per pixel, the inverse of the drawing scale.
			double delta = 100.00 / ansicht.getZoom() / fitZoom;

			zeichnung.setDraftX(zeichnung.getDraftX() + delta * (x - startX));
			// The sign is reversed because screen y points down.
			zeichnung.setDraftY(zeichnung.getDraftY() - delta * (y - startY));

			startX = x;
			startY = y;

			plan.modus = PlanModus.MOVE;
			return;
		}

		// A selection is only extended if a press has already put a point into selectionPolygon.
		if (modus == DrawModus.VIEW && !selectionPolygon.isEmpty()
				&& (event.getButton() == MouseButton.PRIMARY || event.getButton() == MouseButton.SECONDARY)) { // Selektion

			endPosition = new Point2D(event.getX(), event.getY());
			if (selectionLasso) {
				selectionPolygon.add(new Point2D(event.getX(), event.getY()));

				polygon.getPoints().add(event.getX());
				polygon.getPoints().add(event.getY());
			} else {
				// Prüfe ob weitere Polygone möglich sind
				if (polygon.getPoints().size() >= 2) {
					polyline.getPoints().clear();
					polyline.getPoints().add((Double) polygon.getPoints().get(polygon.getPoints().size() - 2)); // x
					polyline.getPoints().add((Double) polygon.getPoints().get(polygon.getPoints().size() - 1)); // y
					polyline.getPoints().add(event.getX());
					polyline.getPoints().add(event.getY());
				} else {
					selectionPolygon.clear();
					polyline.getPoints().clear();
				}
			}
			return;
		}

		// The secondary button pans in every modus, while the primary button pans only in VIEW.
		if (modus == DrawModus.VIEW || event.getButton() == MouseButton.SECONDARY) { // Ansicht verschieben

			endPosition = new Point2D(event.getX(), event.getY());

			double x = event.getX();
			double y = event.getY();

			double delta = 100.00 / ansicht.getZoom() / fitZoom;

			// The middle button is excluded so a middle-drag only zooms and does not also pan.
			if (event.getButton() == MouseButton.PRIMARY || event.getButton() == MouseButton.SECONDARY) {
				ansicht.getPunktZoom().x -= delta * (x - startX);
				ansicht.getPunktZoom().y += delta * (y - startY);
			}

			startX = x;
			startY = y;

			plan.modus = PlanModus.MOVE;

		} else if (modus != DrawModus.VIEW && event.getButton() != MouseButton.SECONDARY) { // Zeichnen

			if (zeichnung == null || modus == DrawModus.VIEW || modus == DrawModus.VORLAGE || type == DrawTypes.LEARN)
				return;

			// Freehand lines store each point as an offset from startKoor. DEBRIS, STONE and ROCK
			// are left out even when they belong to the LINE group.
			if (modus == DrawModus.DRAW && (zeichnung.getDrawGroup(type) == DrawGroup.LINE || type == DrawTypes.FLOOD
					|| (type == DrawTypes.SYMBOL && mainApp.getDataModel().getRibbon().isMuster() && symbol != null
							&& symbol.isPattern()))
					&& type != DrawTypes.DEBRIS && type != DrawTypes.STONE && type != DrawTypes.ROCK) {

				line.add(endKoor.subtract(startKoor));

				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());

			} else if (modus == DrawModus.SELECT || modus == DrawModus.DELETE
					|| (modus == DrawModus.DRAW && zeichnung.getDrawGroup(type) == DrawGroup.FRAME)) {
				// Closed rectangle of five points, ending back at the start corner.
				polyline.getPoints().clear();
				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(startPosition.getY());

				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(event.getY());

				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());

				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(startPosition.getY());

				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(startPosition.getY());
			} else if (modus == DrawModus.DRAW && (type == DrawTypes.POLY || type == DrawTypes.POLY_FILL)) {
				polyline.getPoints().clear();
				// polygon must already hold a vertex, or get() fails.
				polyline.getPoints().add((Double) polygon.getPoints().get(polygon.getPoints().size() - 2)); // x
				polyline.getPoints().add((Double) polygon.getPoints().get(polygon.getPoints().size() - 1)); // y

				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());
			} else if (modus == DrawModus.DRAW && (type == DrawTypes.CIRCLE || type == DrawTypes.CIRCLE_FILL)) {
				circle.setCenterX(startPosition.getX());
				circle.setCenterY(startPosition.getY());
				circle.setRadius(Math.abs(endPosition.distance(startPosition)));
			} else if (modus == DrawModus.MOVE || modus == DrawModus.MOVE_1) {
				// After a touch press, changeSelected runs once before the first move, and only if
				// something is selected.
				if (change && zeichnung.isElementSelected()) {
					change = false;
					zeichnung.changeSelected();
				}

				zeichnung.moveSelected(endKoor.subtract(startKoor));
				// Advancing startKoor makes each moveSelected call an incremental offset.
				startKoor = endKoor;
				draw();

			} else if (modus == DrawModus.CHANGE || zeichnung.getDrawGroup(type) == DrawGroup.SYMBOL_FIX) {
				// keine Hilfslinie anzeigen
			} else {
				polyline.getPoints().clear();
				polyline.getPoints().add(startPosition.getX());
				polyline.getPoints().add(startPosition.getY());

				polyline.getPoints().add(event.getX());
				polyline.getPoints().add(event.getY());
			}
		}

	}


	@FXML
	private void handle_Scroll(ScrollEvent event) {

		// While a touch is active, scroll events are ignored.
		if (touch)
			return;

		updateKeyModus(event.isShiftDown(), event.isControlDown(), event.isAltDown());

		// Touch-screen and inertia scroll events are consumed without any effect.
		if (event.isDirect() || event.isInertia()) {
			event.consume();
			return;
		}

		contextMenuGrafik.hide();
		plan2D.requestFocus();

		mainApp.getDataModel().setSaved(false);

		// Aktuelle Mausposition
		double x = event.getX();
		double y = event.getY();

		// Per wheel step, scaling is 0.5% (10% with Shift+Ctrl) and rotation is 0.1° (2° with
		// Alt+Ctrl).
		double drawDelta = 0.005;
		if (keyModus == KeyModusTypes.SHIFT_CTRL)
			drawDelta = 0.1;

		double drawRotate = 0.1;
		if (keyModus == KeyModusTypes.ALT_CTRL)
			drawRotate = 2;

		if (keyModus == KeyModusTypes.NONE) { //  Zoom
			// signum makes every wheel step 10% regardless of its size. A deltaY of 0 changes
			// nothing.
			ansicht.setZoom(ansicht.getZoom() * (1.0 + 0.1 * Math.signum(event.getDeltaY())));

			double delta = 100.00 / ansicht.getZoom() / fitZoom;

			// Moves the centre 10% of the cursor's offset toward the cursor when zooming in, and
			// away from it when zooming out.
			ansicht.getPunktZoom().x += 0.1 * Math.signum(event.getDeltaY()) * delta
					* (x - plan2DView.getWidth() / 2.0);
			ansicht.getPunktZoom().y -= 0.1 * Math.signum(event.getDeltaY()) * delta
					* (y - plan2DView.getHeight() / 2.0);
		} else if (modus == DrawModus.VORLAGE && (keyModus == KeyModusTypes.ALT || keyModus == KeyModusTypes.ALT_CTRL)
				){ // Image drehen

			zeichnung.setDraftAngle(zeichnung.getDraftAngle() + drawRotate * Math.signum(event.getDeltaY()));
			rotateSum += drawRotate * Math.signum(event.getDeltaY());
			// Rounds to one decimal: 12.345 is shown as 12.3.
			bratatorController.setStatus(String.format("%.1f\u00b0", Math.round(rotateSum * 10) / 10.f));
		} else if (modus == DrawModus.VORLAGE
				&& (keyModus == KeyModusTypes.SHIFT || keyModus == KeyModusTypes.SHIFT_CTRL)
				) { // Image Skalieren

			// Scaling reads deltaX, while zoom and rotation read deltaY. An event with deltaX 0
			// leaves the scale unchanged.
			zeichnung.setDraftZoom(zeichnung.getDraftZoom() * (1.0 + drawDelta * Math.signum(event.getDeltaX())));

			// Cursor position in plan metres, relative to the draft origin.
			Point2D draftCenter = new Point2D(
					-zeichnung.getDraftX() + ansicht.getPunktZoom().x + (x - plan2DView.getWidth() / 2.0)
					/ ansicht.getZoom() / fitZoom * 100.0,
					-zeichnung.getDraftY() + ansicht.getPunktZoom().y - (y - plan2DView.getHeight() / 2.0)
					/ ansicht.getZoom() / fitZoom * 100.0);

			// Moving the origin by -drawDelta times that offset keeps the point under the cursor
			// fixed while the draft scales.
			zeichnung.setDraftX(zeichnung.getDraftX() - drawDelta * Math.signum(event.getDeltaX()) *  draftCenter.getX());
			zeichnung.setDraftY(zeichnung.getDraftY() - drawDelta * Math.signum(event.getDeltaX()) *  draftCenter.getY());

		} else if (modus == DrawModus.MOVE && (keyModus == KeyModusTypes.ALT || keyModus == KeyModusTypes.ALT_CTRL)) { // Selektion drehen
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}

			// Rotates around startKoor.
			zeichnung.rotateSelectedCursor(startKoor, drawRotate * Math.signum(event.getDeltaY()));
			rotateSum += drawRotate * Math.signum(event.getDeltaY());
			bratatorController.setStatus(String.format("%.1f\u00b0", Math.round(rotateSum * 10) / 10.f));

		} else if (modus == DrawModus.MOVE && (keyModus == KeyModusTypes.SHIFT || keyModus == KeyModusTypes.SHIFT_CTRL)) { // Selektion skalieren
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}

			zeichnung.scaleSelectedCursor(startKoor, drawDelta * Math.signum(event.getDeltaX()));
		}
		plan.modus = PlanModus.MOVE;
	}

	@FXML
	private void handle_Touch_Pressed(TouchEvent event) {
		// Sets touch so scroll events are skipped, and change so the next move or scale first
		// calls changeSelected.
		touch = true;
		change = true;
	}

	@FXML
	private void handle_Zoom_Started(ZoomEvent event) {
		// zoom blocks dragging during the pinch, and start makes the first zoom event record the
		// anchor.
		zoom = true;
		start = true;
	}

	@FXML
	private void handle_Zoom_Finished(ZoomEvent event) {
		zoom = false;
		finish = true;
	}

	@FXML
	private void handle_Zoom(ZoomEvent event) {

		// The first event of a pinch only records the anchor point, and its zoom factor is
		// discarded.
		if (start) {
			zoomX = event.getX();
			zoomY = event.getY();
			start = false;
			return;
		}

		mainApp.getDataModel().setSaved(false);

		double x = event.getX();
		double y = event.getY();

		// Metres per pixel, taken before setZoom below, so the pan uses the scale the finger
		// movement was made at. With zoom 100 and fitZoom 2 this is 0.5 m per pixel.
		double delta = 100.00 / ansicht.getZoom() / fitZoom;

		// In VORLAGE with no draft image, a pinch does nothing.
		if (modus == DrawModus.VORLAGE && draftImage != null) {

			zeichnung.setDraftZoom(zeichnung.getDraftZoom() * event.getZoomFactor());

			Point2D draftCenter = new Point2D(
					delta * (x - zoomX),
					-delta * (y - zoomY));

			zeichnung.setDraftX(zeichnung.getDraftX() + event.getZoomFactor() * draftCenter.getX());
			zeichnung.setDraftY(zeichnung.getDraftY() + event.getZoomFactor() * draftCenter.getY());
		} else if (modus == DrawModus.MOVE) {
			if (change) {
				change = false;
				zeichnung.changeSelected();
			}

			koor = new Point2D(
					(event.getX() - plan2DView.getWidth() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().x,
					(-event.getY() + plan2DView.getHeight() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().y);

			// Converts the factor into a relative change: 1.05 becomes 0.05.
			zeichnung.scaleSelectedCursor(koor,
					(event.getZoomFactor() - 1.0));

			// Previous pinch centre in metres. Moving the selection by the difference makes it
			// follow the fingers while it scales.
			zoomKoor = new Point2D(
					(zoomX - plan2DView.getWidth() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().x,
					(-zoomY + plan2DView.getHeight() / 2.0)
							/ (ansicht.getZoom() * fitZoom / 100.0) + ansicht.getPunktZoom().y);

			zeichnung.moveSelected(
					(koor.subtract(zoomKoor)));
		} else if (modus != DrawModus.VORLAGE ){
			
			ansicht.setZoom(ansicht.getZoom() * event.getZoomFactor());

			// First pan by the pinch movement, then shift by (factor-1) of the cursor's offset
			// from centre, so the zoom closes in on the pinch point.
			ansicht.getPunktZoom().x -= delta * (x - zoomX);
			ansicht.getPunktZoom().y += delta * (y - zoomY);

			ansicht.getPunktZoom().x += (event.getZoomFactor() - 1.0) * delta * (x - plan2DView.getWidth() / 2.0);
			ansicht.getPunktZoom().y -= (event.getZoomFactor() - 1.0) * delta * (y - plan2DView.getHeight() / 2.0);
		}

		zoomX = x;
		zoomY = y;

		plan.modus = PlanModus.MOVE;

	}
}
