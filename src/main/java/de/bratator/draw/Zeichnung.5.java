package de.bratator.draw;
import de.bratator.bundles.Messages;
import de.bratator.enums.DisplayTypes;
import de.bratator.model.Ribbon;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien", "regel", "auswahl", "selected", "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror", "draftDisplay", "elements"})
public class Zeichnung {

    private double draftX;
    private double draftY;
    private double draftZoom;
    private double draftAngle;
    private boolean draftMirror = false;
    private boolean draftDisplay = false;

    private boolean drawGrid = false;

    /**
     * Zeichnet die Gitterlinien
     * @param g
     * @param width
     * @param height
     * @param w
     * @param maßstap
     * @param drucken
     * @param color Zeichenfarbe der Beschriftungen
     */
    public void drawGrid(GraphicsContext g, double width, double height, Point2D w, double maßstap, double drucken, Color color) {
        // Grid spacing in world units is the largest power of ten not above 250/maßstap, but never
        // below 0.1. For example, maßstap = 2 gives 250/2 = 125, so ds = 100.
        double ds = Math.max(0.1, Math.pow(10, Math.floor(Math.log10(250 / maßstap))));
        // The first and last visible grid lines are snapped to multiples of ds. Ceil on the low
        // side and floor on the high side keep them inside the view.
        double xm = Math.ceil((w.getX() - width / 2 / maßstap) / ds) * ds;
        double xM = Math.floor((w.getX() + width / 2 / maßstap) / ds) * ds;
        double ym = Math.ceil((w.getY() - height / 2 / maßstap) / ds) * ds;
        double yM = Math.floor((w.getY() + height / 2 / maßstap) / ds) * ds;

        //Hier wird die Rasterweite oben links ausgegeben
        g.setFont(Font.font("Arial", 12));
        g.setFill(color);
        String dx = "";
        if (ds >= 1000) {
            dx = String.format("%.0f km", ds / 1000);
        } else if (ds >= 1) {
            dx = String.format("%.0f m", ds);
        } else {
            // Here ds can only be 0.1, so this prints "10 cm".
            dx = String.format("%.0f cm", ds * 100);
        }
        g.fillText(Messages.getString("Zeichnung.Raster") + " = " + dx, 12, 20);

        g.setStroke(Color.GRAY);
        double x;
        // The 0.1 tolerance keeps the last line from being dropped when repeated addition of ds
        // drifts slightly past xM.
        for (x = xm; x <= xM + 0.1; x += ds) {
            // xn is the integer grid index, rounded so it is free of the accumulated addition
            // error. Every 5th line gets a label and every 10th is drawn thicker.
            long xn = Math.round(x / ds);
            // Labels closer than 120 px to the left edge are skipped so they do not overlap the
            // spacing text at the top left.
            if (xn % 5 == 0 && width / 2 + (x-w.getX()) * maßstap > 120) {
                if (ds >= 1000) {
                    g.fillText(String.format("%.0f km",x / 1000), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                } else if (ds >= 1 && Math.abs(x) >= 10000) {
                    if (ds >= 100) {
                        g.fillText(String.format("%.1f km",x / 1000), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                    } else if (ds >= 10) {
                        g.fillText(String.format("%.2f km",x / 1000), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                    } else {
                        g.fillText(String.format("%.3f km",x / 1000), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                    }
                } else if(ds >= 1){
                    g.fillText(String.format("%.0f m",x), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                } else if (Math.abs(x) >= 10000) {
                    g.fillText(String.format("%.4f km",x / 1000), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                } else {
                    // The label uses xn * ds rather than x, so drift from the repeated addition
                    // does not show in the printed value.
                    g.fillText(String.format("%.1f m", xn * ds), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                }
            }

            g.setLineWidth(xn % 10 == 0 ? 1.0 : 0.5);
            g.beginPath();
            g.moveTo(width / 2 + (x-w.getX()) * maßstap, 0);
            g.lineTo(width / 2 + (x-w.getX()) * maßstap, height - 1);
            g.stroke();
        }
        double y;
        for (y = ym; y <= yM + 0.1; y += ds) {
            long yn = Math.round(y / ds);
            // Labels within 50 px of the top are skipped so they do not collide with the x labels
            // drawn at y = 20.
            if (yn % 5 == 0 && height / 2 + (-y + w.getY()) * maßstap > 50) {
                if (ds >= 1000) {
                    g.fillText(String.format("%.0f km",y / 1000), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                } else if (ds >= 1 && Math.abs(y) >= 10000) {
                    if (ds >= 100) {
                        g.fillText(String.format("%.1f km",y / 1000), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                    } else if (ds >= 10) {
                        g.fillText(String.format("%.2f km",y / 1000), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                    } else {
                        g.fillText(String.format("%.3f km",y / 1000), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                    }
                } else if(ds >= 1){
                    g.fillText(String.format("%.0f m",y), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                } else if (Math.abs(y) >= 10000) {
                    g.fillText(String.format("%.4f km",y / 1000), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                } else {
                    g.fillText(String.format("%.1f m", yn * ds), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                }
            }
            g.setLineWidth(yn % 10 == 0 ? 1.0 : 0.5);
            g.beginPath();
            g.moveTo(0,height / 2 + (-y + w.getY()) * maßstap);
            g.lineTo(width - 1,height / 2 + (-y + w.getY()) * maßstap);
            g.stroke();
        }
    }

    //----------------------------------------------------- Hintergrund Zeichnen --------------------------------------------------------------------

    /**
     * Zeichnet die Draft-Datei im Hintergrund
     *
     * @param g
     * @param width
     * @param height
     * @param w
     * @param maßstap
     * @param drucken
     * @param ribbon
     * @param ladenBild
     * @param elements
     */
    public void drawDraft(GraphicsContext g, double width, double height, Point2D w, double maßstap, double drucken, Ribbon ribbon, Image ladenBild, ObservableList<Element> elements) {
        if (!draftDisplay)
            return;     //Draft soll nicht gezeichnet werden
        if (!ribbon.isLayoutZeichnung()) return;
        double fliessenX = 1;
        // Mirroring applies only outside the GRUNDRISS view.
        if (ribbon.getDisplayType() != DisplayTypes.GRUNDRISS && draftMirror) {
            fliessenX = -1;
        }
        if (ladenBild != null) {
            g.save();
            // Transform order matters. Move to the screen centre, scale world to pixels, then
            // shift so w lands in the centre. Y is negated because screen y points down. After
            // that, rotate about the draft origin and apply zoom in percent, where 100 means 1:1.
            g.translate(width / 2, height / 2);
            g.scale(maßstap, maßstap);
            g.translate(-w.getX() + draftX, w.getY() - draftY);
            g.rotate(draftAngle);
            g.scale(fliessenX * draftZoom / 100, draftZoom / 100);
            // This centres the image on the draft origin, so rotation and zoom pivot there.
            g.translate(-ladenBild.getWidth() / 2, -ladenBild.getHeight() / 2);
            g.setGlobalAlpha(.5);
            g.drawImage(ladenBild, 0, 0, ladenBild.getWidth(), ladenBild.getHeight());
            g.setGlobalAlpha(1);
            g.restore();
        } else if (!elements.isEmpty()) {
            // Together with the next line this gives max(0.75·f, 0.75/maßstap), where f =
            // drucken/100/72*2.54. For example, drucken = 100 and maßstap = 1 give a width of
            // 0.75.
            double linienbreite = Math.max(.75,.75 / (maßstap * drucken/100/72*2.54));
            linienbreite = linienbreite * (drucken / 100 / 72 * 2.54);
            g.setLineWidth(linienbreite);
            g.setLineCap(StrokeLineCap.ROUND);
            g.setLineDashes(null);
            for (Element e : elements) {
                // A segment needs at least two points.
                if (e.getPath().size() >= 2) {
                    // Save and restore around each element so the transforms do not accumulate
                    // from one element to the next.
                    g.save();
                    g.beginPath();
                    g.translate(width / 2, height / 2);
                    g.scale(maßstap, maßstap);
                    g.translate(-w.getX() + draftX, w.getY() - draftY);
                    g.rotate(draftAngle);
                    // Mirroring is not included in this scale. It is applied to the coordinates
                    // below instead, and y is negated there as well.
                    g.scale(draftZoom / 100, draftZoom / 100);

                    g.setStroke(e.getColor());
                    for (int i = 1; i < e.getPath().size(); i++) {
                        g.strokeLine(fliessenX * (e.getX() + e.getPath().get(i - 1).getX()), (-e.getY() - e.getPath().get(i - 1).getY()), fliessenX * (e.getX() + e.getPath().get(i).getX()), (-e.getY() - e.getPath().get(i).getY()));
                    }
                    g.stroke();
                    g.restore();
                }
            }
        }
    }
}
