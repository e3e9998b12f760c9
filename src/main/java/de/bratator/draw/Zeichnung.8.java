package de.bratator.draw;

import de.bratator.BrataTor;
import de.bratator.model.Huf6hle;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Symbol;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.prefs.Preferences;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javax.xml.bind.annotation.XmlType;

/**
 * This fixes the order of the XML elements. Every name must match a property, or JAXB rejects the
 * class when the context is created.
 */
@XmlType(propOrder = {"drawing_id", "bezeichnung",
    "displayType", "maßstab", "drawGrid", "drawMesslinien", 
    "regel", "auswahl", 
    "selected", "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror", "draftDisplay",
    "elements"})

public class Zeichnung {
    
    private Huf6hle höhle;
    
    private Bezier b = new Bezier();
    private SortedList<Element> sortedElements;
    
    // This offset is added to every element position on output.
    private double xZeichnung;
    private double yZeichnung;
    
    private ArrayList<String> cacheImageFile = new ArrayList<>();
    private ArrayList<Image> cacheImage = new ArrayList<>();
    
    /**
     * Ausgabe der Elemente als SVG-Elemente in die Exportdatei
     */
    public void exportElements(PrintWriter out, Point2D verschiebungPunkt, double scale, double maßstab,
            Setup setup, Ribbon ribbon, ObservableList<Symbol> symbole) {
        
        // This is a per-user preference with a default of 500. It limits each element separately,
        // and the loops allow one more than this value.
        int maxSymbole = Preferences.userNodeForPackage(de.bratator.BrataTor.class).getInt("maxSymbols", 500);
        
        // 2.54 / 72 is one typographic point in cm, and maßstab / 100 turns paper cm into real
        // metres. At 1:500 one point on paper is about 0.176 m. pt additionally includes the
        // display scale.
        double pt = scale * maßstab / 100 / 72 * 2.54;           // Umrechnungsfaktor mit Skalierung
        double m = maßstab / 100 / 72 * 2.54;                    // Umrechnungsfaktor ohne Skalierung
        
        // Schrittweite: Maßstab/25 bei 2,5er-Maßstäben, sonst Maßstab/20
        double m1 = maßstab;
        // The leading digit is found by dividing by the nearest power of ten. Example: 250 / 10^2
        // = 2.5 gives 10, and 2500 / 10^3 = 2.5 gives 100. 500 / 10^3 = 0.5 gives 25. m1 is also
        // the length printed on the scale bars.
        if (maßstab / Math.pow(10d, Math.round(Math.log10(maßstab))) == 2.5) { 
            m1 = maßstab / 25;
        } else {
            m1 = maßstab / 20;
        }
        
        // Elements are written in sorted order. In SVG, later output is painted on top of earlier
        // output.
        for (Element element : sortedElements) {
                        
            DrawElement ds = prepareDrawElement(element, pt, m, m1, setup, symbole);
            
            double tmpDrawDistance = ds.drawDistance;
            double tmpDrawWidth = ds.drawWidth;
            double tmpDrawSymbolWidth = ds.drawSymbolWidth;
            double tmpDrawDash = ds.drawDash;
            double tmpDrawDashEmpty = ds.drawDashEmpty;
            double tmpDrawPointEmpty = ds.drawPointEmpty;
            double tmpDrawSinterDash = ds.drawSinterDash;
            double tmpDrawSinterDashEmpty = ds.drawSinterDashEmpty;
            double tmpDrawLegende = ds.drawLegende;
            boolean tmpDrawUnder = ds.drawUnder;
            boolean tmpDrawFill = ds.drawFill;
            boolean tmpDrawStroke = ds.drawStroke;
            boolean tmpDrawSymbolFill = ds.drawSymbolFill;
            boolean tmpDrawHatch = ds.drawHatch;
            boolean tmpDrawDetail = ds.drawDetail;
            boolean tmpDrawRoundCap = ds.drawRoundCap;
            boolean tmpDrawPattern = ds.drawPattern;
            double tmpXdist = ds.xdist;
            double tmpYdist = ds.ydist;
            double tmpXsymb = ds.xsymb;
            double tmpYsymb = ds.ysymb;
            double tmpXrand = ds.xrand;
            double tmpYrand = ds.yrand;
            boolean tmpRotRand = ds.rotRand;
            String tmpDrawFont = ds.drawFont;
            String tmpDrawSymbol = ds.drawSymbol;
            String tmpDrawSymbolName = ds.drawSymbolName;
            double tmpDrawSymbolScale = ds.drawSymbolScale;
            boolean tmpDrawSymbolError = ds.drawSymbolError;
            double tmpDrawEntry = ds.drawEntry;
            double tmpDistanceEntry = ds.distanceEntry;
            DrawTypes tmpDrawType = ds.drawType;
            DrawGroup tmpDrawGroup = ds.drawGroup;
            Color tmpDrawColorElement = ds.drawColorElement;
            Color tmpDrawFillElement = ds.drawFillElement;
          
            // Elemente mit fehlerhaftem Symbol werden nicht ausgegeben
            if (tmpDrawSymbolError) {
                continue;
            }
            
            // Geschlossene Elemente mit Füllung versehen, wenn Füllfarbe nicht 0 ist
            ArrayList<Point2D> dukte = element.getPath();
            // An element counts as closed only when its first and last point are exactly equal and
            // there are at least three points. A circle is always closed. A fully transparent fill
            // colour never fills.
            if (((dukte.size() >= 3 && dukte.get(0).equals(dukte.get(dukte.size() - 1))) || tmpDrawType == DrawTypes.CIRCLE) && tmpDrawFillElement.getOpacity() != 0) {
                tmpDrawFill = true;
            }
            
            // Colour channels are truncated, not rounded, so 0.5 becomes 7f.
            String drawColor = tmpDrawStroke ? 
                    String.format("#%02x%02x%02x", (int) (255 * tmpDrawColorElement.getRed()), (int) (255 * tmpDrawColorElement.getGreen()), (int) (255 * tmpDrawColorElement.getBlue()))
                    : "none";
            String drawFill = tmpDrawFill ? 
                    String.format("#%02x%02x%02x", (int) (255 * tmpDrawFillElement.getRed()), (int) (255 * tmpDrawFillElement.getGreen()), (int) (255 * tmpDrawFillElement.getBlue()))
                    : "none";
            String drawColorOpacity = String.format("%.2f", tmpDrawColorElement.getOpacity());
            String drawFillOpacity = String.format("%.2f", tmpDrawFillElement.getOpacity());
            String drawSymbolFill = tmpDrawSymbolFill ? 
                    String.format("#%02x%02x%02x", (int) (255 * tmpDrawColorElement.getRed()), (int) (255 * tmpDrawColorElement.getGreen()), (int) (255 * tmpDrawColorElement.getBlue()))
                    : "none";
            String drawSymbolStroke = tmpDrawSymbolFill ? 
                    "none"
                    : String.format("#%02x%02x%02x", (int) (255 * tmpDrawColorElement.getRed()), (int) (255 * tmpDrawColorElement.getGreen()), (int) (255 * tmpDrawColorElement.getBlue()));

            String lineCap = tmpDrawRoundCap ? "round" : "square";

            String dashes = "";
            // There are three cases: dashes only, points only (zero-length dashes that show only
            // through the line cap), or dash, gap, point, gap. When both gaps are 0 the line is
            // solid.
            if (tmpDrawDashEmpty > 0 && tmpDrawPointEmpty == 0) {
                dashes = String.format("stroke-dasharray=\"%.2f %.2f\" ", tmpDrawDash * m, tmpDrawDashEmpty * m);
            } else if (tmpDrawDashEmpty == 0 && tmpDrawPointEmpty > 0) {
                dashes = String.format("stroke-dasharray=\"%.2f %.2f\" ", 0.0, tmpDrawPointEmpty * m);
            } else if (tmpDrawPointEmpty > 0) {
                dashes = String.format("stroke-dasharray=\"%.2f %.2f %.2f %.2f\" ", tmpDrawDash * m, tmpDrawPointEmpty * m, 0.0, tmpDrawPointEmpty * m);
            }
            
            if (tmpDrawGroup == DrawGroup.TEXT) {
                
                String fontStyle = "";
                if (element.getStyle() == FontStyle.BOLD) {
                    fontStyle = " font-weight:bold;";
                } else if (element.getStyle() == FontStyle.ITALIC) {
                    fontStyle = " font-style:italic;";
                }
                
                String font = "";
                
                // anchor-point of text, left/central/right
                String anchor;
                if (element.getAlign() == FontAlign.LEFT) {
                    anchor = "start";
                } else if (element.getAlign() == FontAlign.RIGHT) {
                    anchor = "end";
                } else {
                    anchor = "middle";
                }
                
                // Only this opening tag goes through replace(",", "."). The text itself is
                // appended afterwards, so commas in the user's text survive. Y is negated because
                // SVG y grows downward. The sin/cos term shifts the anchor perpendicular to the
                // text direction by half of 0.75 * scale points.
                String s = String.format("\t<text xml:space=\"preserve\" transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" fill=\"%s\" text-anchor=\"%s\" style=\"font-family:%s; font-size:%.2fpt;" + fontStyle + "\">",
                        (- verschiebungPunkt.getX() + xZeichnung + element.getX() - (0.75 * Math.sin(element.getAngle() * Math.PI / 180) * element.getScale() / 2 * m)),
                        (+ verschiebungPunkt.getY() - yZeichnung - element.getY() + (0.75 * Math.cos(element.getAngle() * Math.PI / 180) * element.getScale() / 2 * m)),
                        element.getAngle(), 
                        m, 
                        drawColor,
                        anchor,
                        tmpDrawFont, 
                        0.75 * element.getScale()
                ).replace(",", ".");

                String t = element.getText();
                // "$" marks text variables that are filled from the cave.
                if (t.contains("$")) {
                    t = textVariablen(t, höhle);
                }
                if (!t.contains("\n")) {
                    s = s + String.format("%s</text>", utf8(t));
                } else {
                    // The limit -1 keeps trailing empty lines, so a text ending in a newline gets
                    // an empty last line.
                    String[] zeilen = t.split("\n", -1);
                    for (int i = 0; i <= zeilen.length - 1; i++) {
                        // Zeilen um die Mitte verteilt positionieren
                        s = s + String.format("<tspan x=\"0cm\" y=\"%.2fcm\">", 0.02998611111111111 * element.getScale() * (+ (- (zeilen.length - 1.0) / 2.0) + i)).replace(",", ".");
                        s = s + String.format("%s</tspan>", utf8(zeilen[i]));
                    }
                    s = s + String.format("</text>");
                }

                out.println(s);
                
            } else  if (tmpDrawType == DrawTypes.LEARN) {
                
                // keine Ausgabe
                
            } else if (tmpDrawHatch) {
                
                Schraffur s = new Schraffur();
                s.setPath(dukte, xZeichnung + element.getX(), yZeichnung + element.getY());
                s.calcSchraffur(tmpDrawType, 6 * m, m1);
                
                if (s.getSchraffur().size() >= 1) {
                    String p = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" ", 
                            - verschiebungPunkt.getX() + xZeichnung + element.getX(), + verschiebungPunkt.getY() - yZeichnung - element.getY(), 
                            tmpDrawWidth * m, 
                            drawColor, drawColorOpacity,
                            drawFill, drawFillOpacity, lineCap);

                    p = p + String.format("d=\"");
                    int j = 0;
                    // i and j advance together, so at most maxSymbole + 1 hatch lines are written.
                    for (int i = 0; j < s.getSchraffur().size() && i <= maxSymbole; i++, j++) {
                        p = p + String.format("M %.2f %.2f L %.2f %.2f ", 
                                ((Line) s.getSchraffur().get(j)).getStartX(), - ((Line) s.getSchraffur().get(j)).getStartY(), 
                                ((Line) s.getSchraffur().get(j)).getEndX(), - ((Line) s.getSchraffur().get(j)).getEndY());
                    }
                    p = p + "\" />";

                    p = p.replace(",", "."); // falls durch Windows-Locale notwendig
                    
                    out.println(p);
                }
                
            } else if (tmpDrawPattern) {
                
                double r = element.getAngle();
                ArrayList<Point2D> symbol1d = new ArrayList<>();
                
                double symbolWidth = tmpDrawSymbolScale * m;
                
                double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE;
                double xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
                
                double xlength = tmpXsymb * symbolWidth / 2;
                double ylength = tmpYsymb * symbolWidth / 2;
                
                double xdist = tmpXdist * symbolWidth;
                double ydist = tmpYdist * symbolWidth;
                
                double xrandzufall = (tmpXrand * symbolWidth);
                double yrandzufall = tmpYrand * symbolWidth;
                
                // The last path point is left out. For a closed path it repeats the first one.
                for (int i = 0; i < dukte.size() - 1; i++) {
                    xmin = Math.min(xmin, dukte.get(i).getX());
                    xmax = Math.max(xmax, dukte.get(i).getX());
                    ymin = Math.min(ymin, dukte.get(i).getY());
                    ymax = Math.max(ymax, dukte.get(i).getY());
                }
                
                // The grid is anchored at multiples of xdist and ydist in absolute coordinates, so
                // the pattern stays put when the element moves. Example: an absolute xmin of 7.3
                // and xmax of 12.1 with xdist 2 give a range of 6 to 14.
                double xanfang = Math.floor((xZeichnung + element.getX() + xmin) / xdist) * xdist;
                double xende = Math.ceil((xZeichnung + element.getX() + xmax) / xdist) * xdist;
                double yanfang = Math.floor((yZeichnung + element.getY() + ymin) / ydist) * ydist;
                double yende = Math.ceil((yZeichnung + element.getY() + ymax) / ydist) * ydist;

                Schnitte s = new Schnitte();
                s.setPath(dukte);
                
                // A fixed seed makes the jitter, and the random rotation at the output below,
                // identical on every export. Both draw from the same sequence, so any added or
                // reordered nextDouble() call changes the whole pattern.
                Random zufall = new Random();
                zufall.setSeed(0);
                
                // nach Y absteigend setzen
                int i = 0;
                // Rows run top-down. The row at exactly yanfang is not filled.
                for (double y = yende; y > yanfang; y -= ydist) {
                    // Odd rows start half a step later so that the symbols sit staggered. y is
                    // always a multiple of ydist here, so y / ydist % 2 is 0 or 1, giving an
                    // offset of 0 or xdist / 2. Java's % keeps the sign of the dividend, so rows
                    // below zero get -1 and shift half a step backwards instead, which still
                    // staggers them.
                    for (double x = xanfang + y / ydist % 2 / 2 * xdist; x < xende; x += xdist) {

                        // The jitter is +-half of the random range. Example: tmpXrand 0.4 with
                        // symbolWidth 1 gives +-0.2. The four checks below cast a horizontal ray
                        // to xende from each corner of the symbol's box. The symbol is kept only
                        // if all four corners are inside.
                        double xr = x + xrandzufall * (+ (zufall.nextDouble() - 0.5));
                        double yr = y + yrandzufall * (+ (zufall.nextDouble() - 0.5));
                                
                        // nur Symbol im Inneren platzieren, nicht angeschnittene (mit randomisiertem Wert)
                        // ungerade Anzahl an Schnittpunkten auf horizontale Linie ist innerhalb eines beliebigen Polygons - bez Flächen-Element liegt
                        if (s.ungeradeSchnittpunkte(new Point2D(xr - xZeichnung - element.getX() - xlength,        yr - yZeichnung - element.getY() - ylength), new Point2D(xende - xZeichnung - element.getX(), yr - yZeichnung - element.getY() - ylength))) 
                            if (s.ungeradeSchnittpunkte(new Point2D(xr - xZeichnung - element.getX() - xlength,    yr - yZeichnung - element.getY() + ylength), new Point2D(xende - xZeichnung - element.getX(), yr - yZeichnung - element.getY() + ylength)))
                                if (s.ungeradeSchnittpunkte(new Point2D(xr - xZeichnung - element.getX() + xlength, yr - yZeichnung - element.getY() - ylength), new Point2D(xende - xZeichnung - element.getX(), yr - yZeichnung - element.getY() - ylength))) 
                                    if (s.ungeradeSchnittpunkte(new Point2D(xr - xZeichnung - element.getX() + xlength, yr - yZeichnung - element.getY() + ylength), new Point2D(xende - xZeichnung - element.getX(), yr - yZeichnung - element.getY() + ylength))) {
                                        symbol1d.add(new Point2D(xr, yr));
                                        i++;
                                    }
                        
                        // i counts placed symbols, so at most maxSymbole + 1 are emitted per
                        // element. The outer loop checks again so that both loops stop.
                        if (i > maxSymbole) {
                            break;
                        }
                    }
                    if (i > maxSymbole) {
                        break;
                    }
                }
                
                for (Point2D p : symbol1d) {

                    // stroke-width is divided by the scale because the SVG scale() transform also
                    // scales the stroke. The drawn width therefore ends up as tmpDrawWidth * m.
                    String p1 = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />", 
                        - verschiebungPunkt.getX() + p.getX(), + verschiebungPunkt.getY() - p.getY(), 
                        tmpRotRand ? r + 360 * zufall.nextDouble() : r, symbolWidth, tmpDrawWidth / symbolWidth * m, 
                        drawColor, drawColorOpacity,
                        drawFill, drawFillOpacity,
                        lineCap, tmpDrawSymbol);
                    p1 = p1.replace(",", ".");
                    out.println(p1);

                }
                
            } else if (tmpDrawGroup.toString().contains("SYMBOL")) {
                
                // Standardsymbole
                double skalierung;
                // Random-spread and legend symbols are not multiplied by m. Their size does not
                // follow the map scale.
                if (tmpDrawGroup == DrawGroup.SYMBOL_RANDOM) {
                    skalierung = element.getScale() / 200;
                } else if (tmpDrawGroup == DrawGroup.SYMBOL_LEGENDE) {
                    skalierung = tmpDrawLegende;
                } else if (tmpDrawGroup == DrawGroup.SYMBOL_CUSTOM) {
                    skalierung = tmpDrawSymbolScale * m;
                } else {
                    skalierung = element.getScale() / 200 * m;
                }
                
                // The stroke is divided by the scale as in the pattern branch. Example: width 1, m
                // 0.176 and skalierung 0.5 give 0.353, which becomes 0.176 after scaling.
                String p = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />",
                        -verschiebungPunkt.getX() + xZeichnung + element.getX(), 
                        +verschiebungPunkt.getY() - yZeichnung - element.getY(), 
                        element.getAngle(),
                        skalierung, 
                        tmpDrawWidth / skalierung * m,
                        drawColor, drawColorOpacity,
                        drawFill, drawFillOpacity,
                        lineCap,
                        tmpDrawSymbol);
                p = p.replace(",", "."); // dann 4.50 durch Windows-Locale statt 4,50
                out.println(p);
                
                // Beschriftung der Maßstabsbalken
                if (tmpDrawType == DrawTypes.SCALE_H) {
                    out.println(String.format("\t<text transform=\"translate(%.2f %.2f) rotate(%.2f)\" fill=\"%s\" text-anchor=\"middle\" style=\"font-family:%s; font-size:%.2fpt;\">",
                            - verschiebungPunkt.getX() + xZeichnung + element.getX() - (tmpDrawWidth * m * 1), 
                            + verschiebungPunkt.getY() - yZeichnung - element.getY() + (tmpDrawWidth * m * 18), 
                            element.getAngle(),
                            drawColor, 
                            tmpDrawFont, 
                            tmpDrawWidth * m * 9
                    ).replace(",", ".") + new DecimalFormat("0.#").format(m1) + " m</text>");
                } else if (tmpDrawType == DrawTypes.SCALE_V) {
                    out.println(String.format("\t<text transform=\"translate(%.2f %.2f) rotate(%.2f)\" fill=\"%s\" text-anchor=\"start\" style=\"font-family:%s; font-size:%.2fpt;\">",
                            - verschiebungPunkt.getX() + xZeichnung + element.getX() + (tmpDrawWidth * m * 10), 
                            + verschiebungPunkt.getY() - yZeichnung - element.getY() + (tmpDrawWidth * m * 4), 
                            element.getAngle(),
                            drawColor, 
                            tmpDrawFont, 
                            tmpDrawWidth * m * 9
                    ).replace(",", ".") + new DecimalFormat("0.#").format(m1) + " m</text>");
                }
                                
            } else if (tmpDrawType == DrawTypes.BITMAP || tmpDrawType == DrawTypes.BITMAP_FIT) {
                
                // Bitmap, Größe aus dem dritten Pfadpunkt
                if (dukte.size() >= 3 && dukte.get(2).getX() != 0 && dukte.get(2).getY() != 0) {

                    Image img = getCacheImage(element.getText());
                    String imageFile = getCacheImageFile(element.getText());

                    // img kann null sein
                    if (img != null && img.getWidth() > 0 && img.getHeight() > 0) {

                        double xl = Math.min(0, dukte.get(2).getX());
                        double xr = Math.max(0, dukte.get(2).getY());

                        // This local b shadows the Bezier field; inside this block b is the width.
                        double b = Math.abs(dukte.get(2).getX());
                        double h = Math.abs(dukte.get(2).getY());

                        double b1 = b / img.getWidth();
                        double h1 = h / img.getHeight();

                        double m2 = 0;
                        // BITMAP scales both sides by the smaller factor to keep the aspect ratio.
                        // BITMAP_FIT stretches to the box, matching preserveAspectRatio="none".
                        // Example: a 10 x 5 box with a 100 x 100 image gives 5 x 5.
                        if (tmpDrawType == DrawTypes.BITMAP) {
                            // Seitenverhältnis des Bildes beibehalten
                            if (b1 >= h1) {
                                m2 = h1;
                                xl = xl / b1 * h1; // skalieren
                                b = b / b1 * h1; // skalieren
                            } else {
                                m2 = b1;
                                xr = xr / h1 * b1;
                                h = h / h1 * b1;
                            }
                        }

                        // Backslashes become slashes so that Windows paths form a valid file URI.
                        String p = String.format("\t<image x=\"%.2f\" y=\"%.2f\" width=\"%.2f\" height=\"%.2f\" xlink:href=\"file:///%s\" preserveAspectRatio=\"none\"/>",
                                xZeichnung + element.getX() + xl,
                                -yZeichnung - element.getY() - xr,
                                b,
                                h,
                                imageFile.replace("\\", "/")).replace(",", ".");

                        out.println(p);
                    }
                }
                
            } else if (tmpDrawGroup == DrawGroup.FRAME || tmpDrawGroup == DrawGroup.STRAIGHT) {
                
                // als Linie zuweisen
                if (dukte.size() >= 2) {
                    
                    String p = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" %s", 
                            - verschiebungPunkt.getX() + xZeichnung + element.getX(), + verschiebungPunkt.getY() - yZeichnung - element.getY(), 
                            tmpDrawWidth * m, 
                            drawColor, drawColorOpacity,
                            drawFill, drawFillOpacity, lineCap,
                            dashes);

                    // After "L", the following coordinate pairs are implicit line-to commands.
                    p = p + String.format("d=\"M %.2f %.2f L ", dukte.get(0).getX(), -dukte.get(0).getY());

                    for (int i = 1; i < dukte.size(); i++) {
                        p = p + String.format("%.2f %.2f ", dukte.get(i).getX(), -dukte.get(i).getY());
                    }
                    if (dukte.size() >= 3 && dukte.get(0).equals(dukte.get(dukte.size() - 1))) {
                        p = p + "Z ";
                    }

                    // The arrowhead sits at the second point, and its direction is taken from the
                    // local origin. The tip lies 1 width beyond the point, and the base lies 4
                    // widths back with a half-width of 3.3.
                    if (tmpDrawType == DrawTypes.POINTER) {
                        double x = dukte.get(1).getX();
                        double y = dukte.get(1).getY();
                        double tri = Math.atan2(x, y);
                        double pt1 = tmpDrawWidth * m;

                        p = p + String.format("M %.2f %.2f ", (x - 4 * pt1 * Math.sin(tri) - 3.3 * pt1 * Math.cos(tri)), (-y + 4 * pt1 * Math.cos(tri) - 3.3 * pt1 * Math.sin(tri)));
                        p = p + String.format("L %.2f %.2f ", (x + 1 * pt1 * Math.sin(tri)), (-y - 1 * pt1 * Math.cos(tri)));
                        p = p + String.format("L %.2f %.2f ", (x - 4 * pt1 * Math.sin(tri) + 3.3 * pt1 * Math.cos(tri)), (-y + 4 * pt1 * Math.cos(tri) + 3.3 * pt1 * Math.sin(tri)));
                    }

                    p = p + "\" />";

                    p = p.replace(",", "."); // falls durch Windows-Locale notwendig
                    out.println(p);
                    
                }
                
            } else if (tmpDrawGroup == DrawGroup.CIRCLE) {

                // Standardsymbol Kreis, Skalierung über Radius und Strichstärke
                double skalierung = element.getScale() / 200;
                // The radius is the distance of the second point from the local origin.
                if (dukte.size() >= 2) {
                    double abstand = dukte.get(1).magnitude();
                    skalierung = skalierung * Math.abs(abstand / tmpDrawWidth * 2);
                }
                
                String p = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />",
                        - verschiebungPunkt.getX() + xZeichnung + element.getX(), + verschiebungPunkt.getY() - yZeichnung - element.getY(), element.getAngle(),
                        skalierung, tmpDrawWidth / skalierung * m,
                        drawColor, drawColorOpacity,
                        drawFill, drawFillOpacity,
                        lineCap,
                        tmpDrawSymbol);
                p = p.replace(",", "."); // dann 4.50 durch Windows-Locale statt 4,50
                out.println(p);
                
            } else if (tmpDrawType == DrawTypes.CLOSE) {
                
                // keine Ausgabe
                
            } else {
                 
                ArrayList<Point2D> bezier = element.getBezier();

                // This changes the element itself, not just the output. Without it, the symbol
                // scale and entry offset below, which multiply by the scale, would collapse to
                // zero.
                if (element.getScale() == 0) {
                    element.setScale(1.0);
                }

                // default: all lines as bezier
                if (!tmpDrawUnder) {
                    
                    String p = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" %s", 
                            - verschiebungPunkt.getX() + xZeichnung + element.getX(), + verschiebungPunkt.getY() - yZeichnung - element.getY(), 
                            tmpDrawWidth * m, 
                            drawColor, drawColorOpacity,
                            drawFill, drawFillOpacity, lineCap,
                            dashes);

                    // The list is a start point followed by control-point triples, one per cubic
                    // segment. The list must not be empty.
                    p = p + String.format("d=\"M %.2f %.2f C ", bezier.get(0).getX(), -bezier.get(0).getY());
                    for (int i = 1; i < bezier.size(); i++) {
                        p = p + String.format("%.2f %.2f ", bezier.get(i).getX(), -bezier.get(i).getY());
                    }
                    if (tmpDrawFill) {
                        p = p + String.format("Z");
                    }
                    p = p + "\" />";

                    p = p.replace(",", "."); // falls durch Windows-Locale notwendig
                    out.println(p);

                }

                if (tmpDrawDistance > 0) {
                    // Symbole entlang der Linie im Abstand tmpDrawDistance
                    int j = 1;
                    int k = 0;
                    Point2D istPunkt1 = element.getPoint();

                    for (int i = 0; i < bezier.size() - 3; i += 3) {
                        // The parameter step is inversely proportional to the chord length, so a
                        // sample is taken roughly every half point on paper. Example: a chord of
                        // 10 with m = 0.176 gives tt of about 0.0088, or about 113 samples. A
                        // zero-length segment gives an infinite step, so only t = 0 is sampled.
                        double tt = 1d / bezier.get(i).distance(bezier.get(i + 3)) * m / 2;
                        for (double t = 0; t < 1.0; t = t + tt) {

                            Point2D b1 = b.bezierInterpolation(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));

                            Point2D istPunkt2 = element.getPoint().add(b1);

                            // Abstand mindestens gemäß tmpDrawDistance; an erster Position, also Startposition ebenfalls wenn Abstand halb gewählt
                            if (tmpDrawDistance > 0 && (istPunkt1.distance(istPunkt2) >= tmpDrawDistance * m || (j == 1 && istPunkt1.distance(istPunkt2) >= tmpDrawDistance * m / 2))) {

                                // Once the limit is reached, break leaves only the current
                                // segment. Later segments reach it again at their first qualifying
                                // point, because k no longer grows.
                                if (k <= maxSymbole) {

                                    j = 0;
                                    istPunkt1 = istPunkt2;

                                    Point2D b2 = b.bezierTangente(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                                    // Y is negated for SVG, and the result is converted to degrees
                                    // for rotate().
                                    double z = Math.atan2(-b2.getY(), b2.getX()) / Math.PI * 180;

                                    String p2 = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />",
                                            - verschiebungPunkt.getX() + xZeichnung + istPunkt2.getX(), + verschiebungPunkt.getY() - yZeichnung - istPunkt2.getY(), z,
                                            element.getScale() * m, tmpDrawSymbolWidth,
                                            drawSymbolStroke, drawColorOpacity,
                                            drawSymbolFill, drawColorOpacity,
                                            lineCap,
                                            tmpDrawSymbol);
                                    p2 = p2.replace(",", "."); // dann 4.50 durch Windows-Locale statt 4,50
                                    out.println(p2);
                                    k++;

                                } else {

                                    break;

                                }
                            }
                        }
                    }
                }

                if (tmpDrawEntry > 0) {
                    
                    // zusätzliche, parallel versetzte Linie
                    double tt = 0;
                    ArrayList<Point2D> ptList = new ArrayList<>();
                    ArrayList<Point2D> ptList1 = new ArrayList<>();
                    ArrayList<Point2D> ptList2 = new ArrayList<>();
                    for (int i = 0; i < bezier.size() - 3; i += 3) {
                        // Schrittweite abhängig von der Segmentlänge
                        tt = 1d / bezier.get(i).distance(bezier.get(i + 3)) * m / 2;
                        for (double t = 0; t < 1.0; t = t + tt) {
                            Point2D b1 = b.bezierInterpolation(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                            Point2D b2 = b.bezierTangente(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                            double z = Math.atan2(-b2.getY(), b2.getX());
                            ptList.add(b1);
                            // senkrecht zur Tangente versetzter Punkt
                            b1 = new Point2D(b1.getX() - Math.sin(z) * tmpDistanceEntry * element.getScale() * m, b1.getY() - Math.cos(z) * tmpDistanceEntry * element.getScale() * m);
                            ptList1.add(b1);
                        }
                    }

                    // The sampling loops stop before t = 1, so the exact end point is added here.
                    if (bezier.size() > 3) {
                        Point2D b1 = b.bezierInterpolation(1, bezier.get(bezier.size() - 4), bezier.get(bezier.size() - 3), bezier.get(bezier.size() - 2), bezier.get(bezier.size() - 1));
                        Point2D b2 = b.bezierTangente(1, bezier.get(bezier.size() - 4), bezier.get(bezier.size() - 3), bezier.get(bezier.size() - 2), bezier.get(bezier.size() - 1));
                        double z = Math.atan2(-b2.getY(), b2.getX());
                        ptList.add(b1);
                        b1 = new Point2D(bezier.get(bezier.size() - 1).getX() - Math.sin(z) * tmpDistanceEntry * element.getScale() * m, bezier.get(bezier.size() - 1).getY() - Math.cos(z) * tmpDistanceEntry * element.getScale() * m);
                        ptList1.add(b1);
                    }

                    // nur versetzte Punkte mit ausreichendem Abstand zur Linie übernehmen
                    int grenze = Math.min(100, ptList1.size() / 2 - 1);
                    for (int i = 0; i < ptList1.size(); i++) {
                        boolean c1 = true;
                        for (int j = i - grenze; j <= i + grenze; j++) {

                            // Adding 2 * size keeps the index non-negative before the modulo,
                            // which lets closed paths wrap around.
                            int q = (j + 2 * ptList1.size()) % ptList1.size();
                            // An offset point that comes closer than 99 % of the offset to any
                            // nearby line sample lies inside a tight bend and is dropped.
                            if ((ptList1.get(i).distance(ptList.get(q)) / m < 0.99 * Math.abs(tmpDistanceEntry))) {
                                c1 = false;
                                break;
                            }
                        }
                        if (c1) {
                            ptList2.add(ptList1.get(i));
                        }
                    }
                    ptList1 = b.interpolate(ptList2, 0.25);

                    String dashes2 = "";
                    if (tmpDrawSinterDash > 0) {
                        dashes2 = String.format("stroke-dasharray=\"%.2f %.2f\" ", tmpDrawSinterDash * m, tmpDrawSinterDashEmpty * m);
                    }

                    String p = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" %s",
                            - verschiebungPunkt.getX() + xZeichnung + element.getX(), + verschiebungPunkt.getY() - yZeichnung - element.getY(),
                            tmpDrawEntry * m,
                            drawColor, drawColorOpacity,
                            drawFill, drawFillOpacity,
                            lineCap,
                            dashes2);
                    
                    // Three decimals give the interpolated offset line finer precision than the
                    // other paths.
                    p = p + String.format("d=\"M %.3f %.3f C ", ptList1.get(0).getX(), -ptList1.get(0).getY());
                    for (int i = 1; i < ptList1.size(); i++) {
                        p = p + String.format("%.3f %.3f ", ptList1.get(i).getX(), -ptList1.get(i).getY());
                    }
                    p = p + "\" />";

                    p = p.replace(",", "."); // falls durch Windows-Locale notwendig
                    
                    out.println(p);
                    
                }
                
            }
            
        }    // Elements
        
    }    
    
}
