package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.Regel;
import de.bratator.model.Ansicht;
import de.bratator.model.Linie;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;

public class Plan2DController {

    private BrataTor mainApp;

    private Ansicht ansicht = null;

    // Zoom im Verhältnis zur Fenstergröße
    private double fitZoom;

    // Mausposition beim klicken
    private double startX, startY;

    // Mausposition beim Kontextmenü
    private double contextX, contextY;

    // Lokal gehaltene Daten der Linien
    private ObservableList<Linie> caveData = null;

    // Polygon für Auswahl von Linien
    private List<Point2D> selectionPolygon = new ArrayList<>();
    private boolean selectionLasso = false;
    private boolean selectionSelect = true;
    private CaveListController cavelistController;
    private CaveDataTableController cavedatatableController;
    private RibbonController ribbonController;

    //UI-Referenzen auf das View
    final ContextMenu contextMenuGrafik = new ContextMenu();
    final ContextMenu contextMenuPlan = new ContextMenu();
    final ContextMenu contextMenuDraw = new ContextMenu();

    private boolean change = false;


    Zeichnung zeichnung = null;
    ArrayList<Point2D> line = new ArrayList<Point2D>();
    ArrayList<Point2D> pline = new ArrayList<Point2D>();
    Point2D startPosition, endPosition, polyPosition;
    Point2D startKoor, endKoor, polyKoor;
    DrawTypes type = DrawTypes.LINE_2;
    DrawModus modus = DrawModus.VIEW;
    Polyline polyline = new Polyline();
    Polyline polygon = new Polyline();
    Circle circle = new Circle();

    @FXML
    private VBox plan2DView;

    @FXML
    private Pane plan2D;


    /**
     * Does nothing and skips the redraw when no selection was started.
     */
    public void clearSelectionPolygon() {
        if (!selectionPolygon.isEmpty()) {
            polygon.getPoints().clear();
            polygon.toBack();
            polyline.getPoints().clear();
            selectionPolygon.clear();
            this.draw();
        }
    }

    /**
     * Outside the AUSWAHL rule the old selection is reset first. Selecting clears the filtered
     * cave data, and deselecting marks all of caveData. Gray lines are hit-tested but never reset.
     */
    private void selectLinesInPolygon(boolean select) {
        double width = plan2DView.getWidth();
        double height = plan2DView.getHeight();

        if (mainApp.getDataModel().getRibbon().getRegel() != Regel.AUSWAHL) {
            if (selectionSelect) {
                for (Linie linie : mainApp.getDataModel().getFilteredCaveData()) {
                    linie.setSelected(false);
                }
            } else {
                for (Linie linie : caveData) {
                    linie.setSelected(true);
                }
            }
        }

        for (Linie linie : caveData) {
            // View coordinates have their origin at the pane centre and y pointing up. With width
            // 800, height 600 and point (100, 50), the screen position is (500, 250).
            double sx = width / 2 + linie.getPunktDC().x;
            double sy = height / 2 - linie.getPunktDC().y;

            if (isPointInSelectionPolygon(sx, sy)) {
                linie.setSelected(select);
            }
        }
        for (Linie linie : mainApp.getDataModel().getFilteredGrayData()) {
            double sx = width / 2 + linie.getPunktDC().x;
            double sy = height / 2 - linie.getPunktDC().y;

            if (isPointInSelectionPolygon(sx, sy)) {
                linie.setSelected(select);
            }
        }

        // Table, cave list and ribbon are updated only after all flags are set.
        cavedatatableController.restoreSelection();
        cavelistController.drawCaves();
        ribbonController.setRegelAuswahl();
    }

    /**
     * Even-odd ray test: each polygon edge crossed by a horizontal ray to the right of the point
     * toggles inside. With fewer than three points nothing can be enclosed, and an empty polygon
     * always gives false.
     */
    private boolean isPointInSelectionPolygon(double px, double py) {
        boolean inside = false;
        int n = selectionPolygon.size();
        // j starts at the last point, so the closing edge from last back to first is tested too.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = selectionPolygon.get(i).getX(), yi = selectionPolygon.get(i).getY();
            double xj = selectionPolygon.get(j).getX(), yj = selectionPolygon.get(j).getY();
            // The division only runs when the edge straddles py, so yi never equals yj there.
            if (((yi > py) != (yj > py)) &&
                    (px < (xj - xi) * (py - yi) / (yj - yi) + xi)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Every line whose point lies within 8 pixels is hit, so one click can change several
     * overlapping lines.
     */
    private void selectLineAtPoint(double px, double py, boolean select) {
        double width = plan2DView.getWidth();
        double height = plan2DView.getHeight();
        List<Linie> hits = new ArrayList<>();

        for (Linie linie : caveData) {
            double sx = width / 2 + linie.getPunktDC().x;
            double sy = height / 2 - linie.getPunktDC().y;
            if (Math.hypot(sx - px, sy - py) <= 8) {
                hits.add(linie);
            }
        }

        for (Linie linie : mainApp.getDataModel().getFilteredGrayData()) {
            double sx = width / 2 + linie.getPunktDC().x;
            double sy = height / 2 - linie.getPunktDC().y;
            if (Math.hypot(sx - px, sy - py) <= 8) {
                hits.add(linie);
            }
        }

        if (!hits.isEmpty()) {
            // Under KEINE the whole filtered cave data is set opposite to the click's effect
            // before the hits are applied.
            if (mainApp.getDataModel().getRibbon().getRegel() == Regel.KEINE) {
                for (Linie linie : mainApp.getDataModel().getFilteredCaveData()) {
                    linie.setSelected(!selectionSelect);
                }
            } else if (mainApp.getDataModel().getRibbon().getRegel() != Regel.AUSWAHL) {
                for (Linie linie : mainApp.getDataModel().getFilteredCaveData()) {
                    linie.setSelected(false);
                }
                for (Linie linie : caveData) {
                    linie.setSelected(true);
                }
            }

            for (Linie linie : hits) {
                linie.setSelected(select);
            }
            cavedatatableController.restoreSelection();
            cavelistController.drawCaves();
            ribbonController.setRegelAuswahl();
        }
    }

    /**
     * Schließt offene Kontextmenüs und beginnt je nach Modus eine Auswahl oder eine Zeichenaktion
     */
    @FXML
    private void handle_Mouse_Pressed(MouseEvent event) {
        change = true;
        contextMenuGrafik.hide();
        contextMenuDraw.hide();
        contextMenuPlan.hide();
        // Focus goes to the pane so that following key events reach the plan.
        plan2D.requestFocus();

        startX = event.getX();
        startY = event.getY();
        contextX = event.getScreenX();
        contextY = event.getScreenY();

        if (modus == DrawModus.VORLAGE) {
            circle.setRadius(-1);
        } else if (modus == DrawModus.VIEW &&
                (event.isControlDown() || event.isAltDown()) &&
                (event.getButton() == MouseButton.PRIMARY || event.getButton() == MouseButton.SECONDARY)) {
            startPosition = new Point2D(event.getX(), event.getY());
            endPosition = new Point2D(event.getX(), event.getY());

            // Only the first press of a selection fixes its mode and colour. Later presses keep
            // them until the polygon is cleared.
            if (selectionPolygon.isEmpty()) {
                selectionLasso = (event.getButton() == MouseButton.PRIMARY);
                // Ctrl selects (blue) and Alt alone deselects (red). Ctrl and Alt together count
                // as select.
                selectionSelect = event.isControlDown();
                Color selColor = selectionSelect ? Color.BLUE : Color.RED;
                selectionPolygon.add(new Point2D(event.getX(), event.getY()));
                polygon.toFront();
                polygon.getPoints().add(event.getX());
                polygon.getPoints().add(event.getY());
                polygon.setStroke(selColor);
                polygon.setStrokeWidth(1.5);
                polygon.setFill(Color.TRANSPARENT);
                polyline.setStroke(selColor);
                polyline.setStrokeWidth(1.5);
            }
        } else if (zeichnung != null && modus != DrawModus.VIEW) {
            // detail is pixels per model unit. The /72*2.54 in textWidth converts typographic
            // points to centimetres.
            double detail = ansicht.getZoom() / 100 * fitZoom;
            double textWidth = ansicht.getZoom() / 100 * fitZoom * ansicht.getMaßstabDouble() / 100 / 72 * 2.54;
            startPosition = new Point2D(event.getX(), event.getY());
            endPosition = new Point2D(event.getX(), event.getY());
            // Inverse of the view transform: subtract the centre, divide by the scale and add the
            // zoom point. With width 800, x 500, zoom 100 and fitZoom 2, x is 50 plus the zoom
            // point's x. y is negated because screen y grows downward.
            startKoor = new Point2D(
                    (event.getX() - plan2DView.getWidth() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
                    (-event.getY() + plan2DView.getHeight() / 2) / (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
            endKoor = new Point2D(startKoor.getX(), startKoor.getY());
            line.clear();
            polyline.getPoints().clear();
            polyline.getPoints().add(event.getX());
            polyline.getPoints().add(event.getY());

            if (modus != DrawModus.DRAW) {
                polyline.setStroke(Color.RED);
                polyline.setStrokeWidth(1.5);
                polygon.setStroke(Color.RED);
                polygon.setStrokeWidth(1.5);
                circle.setStroke(Color.RED);
                circle.setStrokeWidth(1.5);
            } else {
                polyline.setStroke(Color.BLUE);
                polyline.setStrokeWidth(1.5);
                polygon.setStroke(Color.BLUE);
                polygon.setStrokeWidth(1.5);
                circle.setStroke(Color.BLUE);
                circle.setStrokeWidth(1.5);
            }
            // Any press in an edit mode marks the data unsaved, even if nothing ends up changed.
            this.mainApp.getDataModel().setSaved(false);

            if (type == DrawTypes.LEARN) {
                line.add(new Point2D(0, -100));
                line.add(new Point2D(-100, 0));
                line.add(new Point2D(0, 100));
                line.add(new Point2D(100, 0));
                line.add(new Point2D(0, -99));
            } else {
                if (modus == DrawModus.MOVE_1) {
                    zeichnung.deselectAll();
                    zeichnung.setSelectedPoint(new Point2D(startPosition.getX(), startPosition.getY()), new Point2D(startKoor.getX(), startKoor.getY()));
                    this.draw();
                }

                if (modus == DrawModus.DRAW && event.getButton() == MouseButton.PRIMARY) {
                    // The snap radius is in pixels, at least 10, divided by detail to get model
                    // units. With detail 2 and textWidth 3, max(6, 10) = 10 gives 5 units. Without
                    // a nearby point the raw press position is kept.
                    Point2D p = zeichnung.findClosest(new Point2D(startKoor.getX(), startKoor.getY()), Math.max(textWidth * 2, 10) / detail, type);
                    if (p != null) {
                        startKoor = p;
                    }
                    line.add(new Point2D(0, 0));
                }

                if (type == DrawTypes.POLY || type == DrawTypes.POLY_FILL) {
                    // The polygon start and its reference positions are recorded only on the first
                    // press of a polygon.
                    if (polygon.getPoints().size() == 0) {
                        polygon.getPoints().add(startPosition.getX());
                        polygon.getPoints().add(startPosition.getY());
                        pline.clear();
                        pline.add(new Point2D(0, 0));
                        polyPosition = new Point2D(event.getX(), event.getY());
                        polyKoor = new Point2D(startKoor.getX(), startKoor.getY());
                    }
                }
            }
        }
    }

}
