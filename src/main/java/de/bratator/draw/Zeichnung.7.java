package de.bratator.draw;

import de.bratator.BrataTor;
import de.bratator.model.Huf6hle;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Symbol;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.prefs.Preferences;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javax.xml.bind.annotation.XmlType;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.ceil;
import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;

/**
 * JAXB writes the properties in this order. Every mapped property must be listed here, or the JAXB
 * context fails to build.
 */
@XmlType(propOrder = {"drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien", "regel", "auswahl",
        "selected", "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror", "draftDisplay", "elements"})
public class Zeichnung {

    // Source for the "$" variables in texts.
    private Huf6hle höhle;

    // Offset added to every element position, since elements are stored relative to it.
    private double xZeichnung;
    private double yZeichnung;

    private Point2D selectedKoor = null;                        // Angeklickte Koordinate für die Auswahl-Erkennung
    private Element lastSelectedElement = null;                 // Zuletzt selektiertes Element für AUSWAHL, VERSCHIEBEN Tools

    private SortedList<Element> sortedElements;                 // Sortierte Liste der Elemente

    private boolean filter = false;

    private Bezier b = new Bezier();

    DrawModus modus = DrawModus.VIEW;                           // Bearbeitungs-Modus für die Zeichnung

    Color defaultColor = Color.BLACK;                           // Default-Zeichenfarbe

    private ArrayList<Image> cacheImage = new ArrayList<>();


    /*
     *  Generisches Zeichnen der Elemente einer Zeichnungs-Ebene mit Icons, Bildern, etc.
     *
     * canvasWidth, canvasHeight: Breite und Höhe der GraphicsContexts
     * displayKoor: Koordinate des Zentrums der Ansicht in Zeichnungskoordinaten
     * zoom:  Bildschirm-Zoom in Screen Pixeln pro Zeichnungseinheit
     * scale; Maßstab: 10, 20, 50, 100, 200, 500, 1000, ...
     */
    public void drawElements(GraphicsContext gc, double canvasWidth, double canvasHeight, Point2D displayKoor, double zoom,
                             double scale,
                             Setup setup, Ribbon auswahl, ObservableList<Symbol> symbols) {

        // Besides drawing, a pass with selectedKoor set does hit testing and toggles the selection
        // of the hit element. In DELETE mode it also removes selected elements, and it sets a
        // scale of 0 to 1 on curve elements.
        long start = System.currentTimeMillis();

        // 2.54 / 72 converts typographic points to centimetres, scaled by scale / 100. At scale
        // 100 zeichnungsZoom ≈ 0.0353; at 200 it is ≈ 0.0706. Widths, dash lengths and symbol
        // sizes from prepareDrawElement are multiplied by it.
        double cmZoom = zoom * scale / 100 / 72 * 2.54; // Bildschirm-Zoom in Screen Pixeln pro cm
        double zeichnungsZoom = scale / 100 / 72 * 2.54; // Bildschirm-Zoom von cm auf Zeichnungs Einheiten
        double scl = 25;                                    // scl : 20 (oder 25) Meter entsprechen Maßstab 1:10, 1:20, ... 1:200


        // Tells scales whose leading digits are 2.5 apart from the 2-5-10 series. For 250, log10
        // is 2.40, which rounds to 2; 250 / 100 = 2.5, so scl = 10. For 500 it rounds to 3, giving
        // 0.5 and scl = 25. For 50 the result is 0.5 and scl = 2.5. scl is the length in metres
        // printed on the scale bars.
        if ((scale / (Math.pow(10, Math.round(Math.log10(scale))))) == 2.5) {
            scl = scale / 25;                       // 2,5 : 1 Maßstab = 1:25, 1:250, ...
        } else {
            scl = scale / 20;                       // 2 : 1 Maßstab = 1:20, 1:200, ...
        }

        Element pointer = null;         // Element, das auf die vom Anwender zuletzt angeklickte Position zeigt

        // Caps the number of symbols per element: pattern points, hatch lines and symbols along a
        // line. The checks stop only once the count exceeds the limit, so up to limit + 1 are
        // drawn. The default is 500.
        int limit = Preferences.userNodeForPackage(BrataTor.class).getInt("maxSymbols", 500);

        // Elements are drawn in sortedElements order, so later ones end up on top. Each hit
        // overwrites pointer, so a click selects the last matching, i.e. topmost, element.
        for (Element element : sortedElements) {

            // In filter mode only types accepted by isRandlinienType are drawn at all.
            if (filter && !isRandlinienType(element.getType())) {
                continue;
            }

            DrawElement drawElement = prepareDrawElement(element, cmZoom, zeichnungsZoom, scl, setup, symbols);

            double drawDistance = drawElement.drawDistance;
            double drawWidth = drawElement.drawWidth;
            double drawSymbolWidth = drawElement.drawSymbolWidth;
            double drawDash = drawElement.drawDash;
            double drawDashEmpty = drawElement.drawDashEmpty;
            double drawPointEmpty = drawElement.drawPointEmpty;
            double drawSinterDash = drawElement.drawSinterDash;
            double drawSinterDashEmpty = drawElement.drawSinterDashEmpty;
            double drawLegende = drawElement.drawLegende;
            boolean drawUnder = drawElement.drawUnder;
            boolean drawFill = drawElement.drawFill;
            boolean drawStroke = drawElement.drawStroke;
            boolean drawSymbolFill = drawElement.drawSymbolFill;
            boolean drawHatch   = drawElement.drawHatch;
            boolean drawDetail  = drawElement.drawDetail;
            boolean drawRoundCap   = drawElement.drawRoundCap;
            boolean drawPattern   = drawElement.drawPattern;
            double xdist = drawElement.xdist;
            double ydist = drawElement.ydist;
            double xsymb = drawElement.xsymb;
            double ysymb = drawElement.ysymb;
            double xrand = drawElement.xrand;
            double yrand = drawElement.yrand;
            boolean rotRand = drawElement.rotRand;
            String drawFont = drawElement.drawFont;
            String drawSymbol = drawElement.drawSymbol;
            String drawSymbolName = drawElement.drawSymbolName;
            double drawSymbolScale = drawElement.drawSymbolScale;
            boolean drawSymbolError = drawElement.drawSymbolError;
            double drawEntry = drawElement.drawEntry;
            double distanceEntry = drawElement.distanceEntry;
            DrawTypes drawType = drawElement.drawType;
            DrawGroup drawGroup = drawElement.drawGroup;
            Color drawColorElement = drawElement.drawColorElement;
            Color drawFillElement = drawElement.drawFillElement;

            // In filter mode everything except FLOOD and AREA is reduced to a plain stroke, 1.5
            // wide with round caps. drawDetail is forced on, so these elements are drawn even if
            // prepareDrawElement suppressed them.
            if (filter && !(element.getType() == DrawTypes.FLOOD || element.getType() == DrawTypes.AREA)) {
                drawDistance = 0;
                drawWidth = 1.5;
                drawDash = 0;
                drawDashEmpty = 0;
                drawPointEmpty = 0;
                drawSinterDash = 0;
                drawSinterDashEmpty = 0;
                drawEntry = 0;
                distanceEntry = 0;
                drawLegende = 0;
                drawUnder = false;
                drawFill = false;
                drawStroke = true;
                drawSymbolFill = false;
                drawHatch   = false;
                drawDetail  = true;
                drawRoundCap   = true;
                drawPattern   = false;
            }

            if (drawDetail) {
                // The selection highlight is not used in CHANGE, DELETE and MOVE_1, where the
                // element keeps its own colours. The bitmap branch repeats this condition, and
                // both must stay aligned.
                if (element.isSelected() && modus != DrawModus.CHANGE && modus != DrawModus.DELETE && modus != DrawModus.MOVE_1) {
                    if (drawType == DrawTypes.FLOOD) {
                        gc.setStroke(Color.PINK);
                    } else {
                        gc.setStroke(Color.RED);
                    }
                    if (drawGroup == DrawGroup.TEXT || drawType == DrawTypes.POINT || drawType == DrawTypes.SAND || drawType == DrawTypes.ENTRY) {
                        gc.setFill(Color.RED);
                    } else if (drawType == DrawTypes.BITMAP || drawType == DrawTypes.BITMAP_FIT) {
                        // An eight-digit web colour carries alpha, so the bitmap beneath this fill
                        // stays visible.
                        gc.setFill(Color.web("#ff829880"));
                    } else {
                        gc.setFill(Color.PINK);
                    }
                } else if (defaultColor.equals(Color.GRAY)) {
                    if (drawType == DrawTypes.FLOOD) {
                        gc.setStroke(Color.LIGHTGRAY);
                    } else {
                        gc.setStroke(Color.GRAY);
                    }
                    if (drawGroup == DrawGroup.TEXT || drawType == DrawTypes.POINT || drawType == DrawTypes.SAND || drawType == DrawTypes.ENTRY) {
                        gc.setFill(Color.GRAY);
                    } else {
                        gc.setFill(Color.LIGHTGRAY);
                    }
                } else {
                    gc.setStroke(drawColorElement);
                    gc.setFill(drawFillElement);
                }

                ArrayList<Point2D> koors = element.getPath();

                // Closed paths (at least 3 points, last equals first) and circles are filled
                // whenever the fill colour is not fully transparent. A fully transparent fill
                // colour turns fill off, even if prepareDrawElement asked for it.
                if (((koors.size() >= 3 && koors.get(0).equals(koors.get(koors.size() - 1))) || drawType == DrawTypes.CIRCLE) && (drawFillElement.getOpacity() != 0)) {
                    drawFill = true;
                }

                if (drawFillElement.getOpacity() == 0) {
                    drawFill = false;
                }

                // Dashes and line cap are set outside save/restore in several branches and would
                // otherwise carry over to the next element.
                gc.setLineDashes(null);                                 // Defaults
                if (drawRoundCap) {
                    gc.setLineCap(StrokeLineCap.ROUND);
                } else {
                    gc.setLineCap(StrokeLineCap.SQUARE);
                }

                if (drawGroup == DrawGroup.TEXT) {
                    // Text is culled by its anchor with a margin of a full canvas in each
                    // direction, because the text extends beyond the anchor.
                    if (Math.abs(displayKoor.getX() - xZeichnung - element.getX()) < (canvasWidth / 2 / zoom * 2) && Math.abs(displayKoor.getY() - yZeichnung - element.getY()) < (canvasHeight / 2 / zoom * 2)) {
                        if (element.getStyle() == FontStyle.BOLD) {
                            gc.setFont(Font.font(drawFont, FontWeight.BOLD, element.getScale()));
                        } else if (element.getStyle() == FontStyle.ITALIC) {
                            gc.setFont(Font.font(drawFont, FontPosture.ITALIC, element.getScale()));
                        } else {
                            gc.setFont(new Font(drawFont, element.getScale()));
                        }

                        gc.save();

                        // Drawing y points up and canvas y points down. After centring and
                        // zooming, every branch translates with negated y and draws path points
                        // with -y.
                        gc.translate(canvasWidth / 2, canvasHeight / 2);                                                // Zoom - Tranformations
                        gc.scale(zoom, zoom);
                        gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                        // After this scale one unit is one typographic point, so
                        // element.getScale() acts as the font size in points.
                        gc.scale(zeichnungsZoom, zeichnungsZoom);
                        gc.rotate(element.getAngle());
                        if (element.getAlign() == FontAlign.LEFT) {
                            gc.setTextAlign(TextAlignment.LEFT);
                        } else if (element.getAlign() == FontAlign.RIGHT) {
                            gc.setTextAlign(TextAlignment.RIGHT);
                        } else {
                            gc.setTextAlign(TextAlignment.CENTER);
                        }
                        gc.setTextBaseline(VPos.CENTER);

                        if (selectedKoor != null) {
                            // Font size in drawing units: 12 pt at scale 100 gives 12 / 72 * 2.54
                            // ≈ 0.42.
                            double ztf = element.getScale() / 72 * 2.54 * scale / 100;         // Schriftgröße in Zeichnungseinheiten

                            Text mText = new Text(element.getText());
                            mText.setFont(new Font(drawFont, element.getScale()));

                            // Text width in drawing units plus a quarter of the font size as
                            // margin. ah..ar is the horizontal hit range relative to the anchor
                            // for the chosen alignment.
                            double l = mText.getLayoutBounds().getWidth() / 72 * 2.54 * scale / 100 + ztf / 4;
                            double ah, ar;
                            if (element.getAlign() == FontAlign.LEFT) {
                                ah = 0;
                                ar = l;
                            } else if (element.getAlign() == FontAlign.RIGHT) {
                                ah = -l;
                                ar = 0;
                            } else {
                                ah = -l / 2;
                                ar = l / 2;
                            }
                            double dx = (selectedKoor.getX() - xZeichnung - element.getX());
                            double dy = (selectedKoor.getY() - yZeichnung - element.getY());
                            // Rotates the click offset into the text's own frame. The clockwise
                            // canvas rotation is counter-clockwise in the y-up drawing frame,
                            // hence the positive angle here.
                            double xa = Math.cos(element.getAngle() / 180 * Math.PI) * dx - Math.sin(element.getAngle() / 180 * Math.PI) * dy;
                            double ya = Math.sin(element.getAngle() / 180 * Math.PI) * dx + Math.cos(element.getAngle() / 180 * Math.PI) * dy;

                            int mAnzahlZeilen = 1;                                  // Anzahl Zeilen bei mehrzeiligen Texten
                            for (int i = 0; i < element.getText().length(); i++) {
                                if (element.getText().charAt(i) == '\n') {
                                    mAnzahlZeilen++;
                                }
                            }
                            // The text is centred vertically, so the tolerance is symmetric. One
                            // line at 0.42 accepts |ya| up to about 0.24.
                            if (xa >= ah && xa <= ar && Math.abs(ya) <= ztf * mAnzahlZeilen / 1.75) {
                                pointer = element;
                            }
                        }
                        String str = element.getText();

                        // Text variables marked with "$" are replaced by textVariablen from höhle;
                        // plain texts skip the call.
                        if (str.contains("$")) {
                            str = textVariablen(str, höhle);
                        }
                        gc.fillText(str, 0, 0);

                        gc.restore();
                    }

                } else if (drawPattern) {     // ==================================== PATTERN ===================================================

                    double drawAngle = element.getAngle();
                    ArrayList<Point2D> pointsInPattern = new ArrayList<>();
                    double sx = drawSymbolScale * zeichnungsZoom;     // * Symbolmaßstab -> SVG-Faktor für Symbol-Pfade

                    double kxMax = -Double.MAX_VALUE, kxMin = Double.MAX_VALUE, kyMax = -Double.MAX_VALUE, kyMin = Double.MAX_VALUE;
                    // Half width and half height of one symbol, forming the box that must lie
                    // inside the outline.
                    double pw = xsymb * sx / 2;
                    double ph = ysymb * sx / 2;
                    double xAst = xdist * sx;
                    double yAst = ydist * sx;
                    double kxAst = xrand * sx;
                    double kyAst = yrand * sx;

                    // The last path point is skipped, which assumes a closed outline whose last
                    // point repeats the first.
                    for (int i = 0; i < koors.size() - 1; i++) {
                        kxMin = min(kxMin, koors.get(i).getX());
                        kxMax = max(kxMax, koors.get(i).getX());
                        kyMin = min(kyMin, koors.get(i).getY());
                        kyMax = max(kyMax, koors.get(i).getY());
                    }
                    // The bounds snap outward to multiples of the grid step in absolute drawing
                    // coordinates, so the grid is tied to the drawing origin, not to the element.
                    // If xdist, ydist or the symbol scale is 0, the bounds become NaN, the view
                    // check below fails and nothing is drawn.
                    kxMin = floor((xZeichnung + element.getX() + kxMin) / xAst) * xAst;
                    kyMin = floor((yZeichnung + element.getY() + kyMin) / yAst) * yAst;
                    kxMax = ceil((xZeichnung + element.getX() + kxMax) / xAst) * xAst;
                    kyMax = ceil((yZeichnung + element.getY() + kyMax) / yAst) * yAst;

                    // Skips the pattern when its grid-aligned bounds lie completely outside the
                    // view plus 10 %.
                    if ((kxMin < displayKoor.getX() + (canvasWidth / 2 / zoom * 1.1)) && kxMax > displayKoor.getX() - (canvasWidth / 2 / zoom * 1.1) && kyMin < displayKoor.getY() + (canvasHeight / 2 / zoom * 1.1) && kyMax > displayKoor.getY() - (canvasHeight / 2 / zoom * 1.1)) {

                        Schnitte schnitte = new Schnitte();
                        schnitte.setPath(koors);

                        // The fixed seed 0 makes the jitter repeat identically on every redraw, so
                        // the pattern does not jump while panning or zooming. The random rotations
                        // in the symbol loop continue the same sequence.
                        Random random = new Random();
                        random.setSeed(0);
                        int anz = 0;
                        for (double y = kyMax; y > kyMin; y -= yAst) {
                            // Every other row is shifted by half a grid step. (y / yAst) % 2 is
                            // the row index parity: row 3 gives an offset of xAst / 2 and row 4
                            // gives 0. Negative rows give -xAst / 2, which still staggers.
                            for (double x = kxMin + (y / yAst) % 2 / 2 * xAst; x < kxMax; x += xAst) {
                                double px = x + kxAst * (random.nextDouble() - 0.5);
                                double py = y + kyAst * (random.nextDouble() - 0.5);

                                double xe = kxMax - xZeichnung - element.getX();
                                double xst = px - xZeichnung - element.getX();
                                double yst = py - yZeichnung - element.getY();
                                // A candidate is kept only if ungeradeSchnittpunkte holds for each
                                // corner of the symbol box (half sizes pw, ph). Each test uses a
                                // horizontal segment from that corner to the right edge xe, in
                                // element-local coordinates.
                                if (schnitte.ungeradeSchnittpunkte(new Point2D(xst - pw, yst - ph), new Point2D(xe, yst - ph)) &&
                                        schnitte.ungeradeSchnittpunkte(new Point2D(xst - pw, yst + ph), new Point2D(xe, yst + ph)) &&
                                        schnitte.ungeradeSchnittpunkte(new Point2D(xst + pw, yst - ph), new Point2D(xe, yst - ph)) &&
                                        schnitte.ungeradeSchnittpunkte(new Point2D(xst + pw, yst + ph), new Point2D(xe, yst + ph))) {
                                    pointsInPattern.add(new Point2D(px, py));
                                    anz++;
                                }
                                if (anz > limit) {
                                    break;
                                }
                            }
                            if (anz > limit) {
                                break;
                            }
                        }

                        // The outline is traced in a transparent stroke only to build a path for
                        // isPointInPath. The click is converted to canvas pixels the same way the
                        // transforms map drawing coordinates.
                        if (selectedKoor != null) {     // Klick-Erkennung     =====================================================
                            gc.setLineWidth(drawWidth * zeichnungsZoom);

                            gc.save();
                            gc.beginPath();

                            gc.translate(canvasWidth / 2, canvasHeight / 2);                          // Zoom - Tranformations
                            gc.scale(zoom, zoom);
                            gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                            gc.setStroke(Color.TRANSPARENT);

                            gc.moveTo(koors.get(0).getX(), -koors.get(0).getY());
                            for (int i = 1; i < koors.size(); i++) {
                                gc.lineTo(koors.get(i).getX(), -koors.get(i).getY());
                            }
                            gc.stroke();

                            if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                                pointer = element;
                            }
                            gc.restore();
                        }

                        // The width is divided by sx because gc.scale(sx, sx) below multiplies it
                        // again. The drawn width is then drawWidth * zeichnungsZoom in drawing
                        // units.
                        gc.setLineWidth(drawWidth / sx * zeichnungsZoom);

                        for (Point2D koor : pointsInPattern) {
                            gc.save();
                            gc.beginPath();

                            gc.translate(canvasWidth / 2, canvasHeight / 2);                          // Zoom - Tranformations
                            gc.scale(zoom, zoom);
                            // Pattern points are already absolute drawing coordinates, so
                            // xZeichnung and the element position are not added again.
                            gc.translate(-displayKoor.getX() + koor.getX(), displayKoor.getY() - koor.getY());
                            if (rotRand == true) {
                                gc.rotate(drawAngle + 360 * random.nextDouble());
                            } else {
                                gc.rotate(drawAngle);
                            }
                            gc.scale(sx, sx);

                            gc.appendSVGPath(drawSymbol);

                            if (drawFill) {
                                gc.fill();
                            }
                            if (drawStroke) {
                                gc.stroke();
                            }
                            gc.restore();
                        }
                    }

                } else if (drawGroup.toString().contains("SYMBOL")) {   // ======================================= SYMBOLGRUPPEN =========================================================

                    if (Math.abs(displayKoor.getX() - xZeichnung - element.getX()) < (canvasWidth / 2 / zoom * 1.1) && Math.abs(displayKoor.getY() - yZeichnung - element.getY()) < (canvasHeight / 2 / zoom * 1.1)) {

                        double drawAngle = element.getAngle();
                        double sx;
                        // sx maps symbol path units to drawing units. SYMBOL_RANDOM is not
                        // multiplied by zeichnungsZoom, and SYMBOL_LEGENDE uses drawLegende
                        // unchanged.
                        if (drawGroup == DrawGroup.SYMBOL_RANDOM) {
                            sx = element.getScale() / 200;
                        } else if (drawGroup == DrawGroup.SYMBOL_LEGENDE) {
                            sx = drawLegende;
                        } else if (drawGroup == DrawGroup.SYMBOL_CUSTOM) {
                            sx = drawSymbolScale * zeichnungsZoom;     // * Symbolmaßstab -> SVG-Faktor für Symbol-Pfade
                            // A symbol flagged with drawSymbolError is drawn unrotated.
                            if (drawSymbolError) {
                                drawAngle = 0;
                            }
                        } else {
                            sx = element.getScale() / 200 * zeichnungsZoom;     // -> SVG-Faktor für Pfade
                        }

                        gc.setLineWidth(drawWidth / sx * zeichnungsZoom);

                        gc.save();
                        gc.beginPath();

                        gc.translate(canvasWidth / 2, canvasHeight / 2);                          // Zoom - Tranformations
                        gc.scale(zoom, zoom);
                        gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());
                        gc.rotate(drawAngle);
                        gc.scale(sx, sx);

                        if (selectedKoor != null) {
                            // Built-in symbols are hit within 100 path units after scaling plus
                            // zeichnungsZoom. Custom symbols use a fixed radius of 6 *
                            // zeichnungsZoom.
                            if ((drawGroup != DrawGroup.SYMBOL_CUSTOM && selectedKoor.distance(element.getPoint()) <= (sx * 100 + zeichnungsZoom)) || (drawGroup == DrawGroup.SYMBOL_CUSTOM && selectedKoor.distance(element.getPoint()) <= 6 * zeichnungsZoom)) {
                                pointer = element;
                            }
                        }

                        gc.appendSVGPath(drawSymbol);

                        // Scale bar labels are drawn inside the scaled and rotated symbol frame,
                        // so they follow the bar. The text is scl metres, e.g. "2.5 m" at 1:50,
                        // with the locale's decimal separator.
                        if (drawType == DrawTypes.SCALE_H) {

                            gc.setFill(gc.getStroke());
                            gc.setFont(new Font(drawFont, drawWidth * 20));

                            gc.translate(0, drawWidth * 25);
                            gc.setTextAlign(TextAlignment.CENTER);
                            gc.setTextBaseline(VPos.CENTER);

                            String str = new DecimalFormat("0.#").format(scl) + " m";
                            gc.fillText(str, 0, 0);
                        } else if (drawType == DrawTypes.SCALE_V) {
                            gc.setFill(gc.getStroke());
                            gc.setFont(new Font(drawFont, drawWidth * 20));

                            gc.translate(drawWidth * 20, 0);
                            gc.setTextAlign(TextAlignment.LEFT);
                            gc.setTextBaseline(VPos.CENTER);

                            String str = new DecimalFormat("0.#").format(scl) + " m";
                            gc.fillText(str, 0, 0);
                        } else if (drawGroup == DrawGroup.SYMBOL_CUSTOM && !drawSymbolName.isEmpty()) {
                            gc.setFill(gc.getStroke());
                            gc.setFont(new Font(drawFont, drawWidth * 220));

                            gc.translate(0, -drawWidth * 20);
                            gc.setTextAlign(TextAlignment.LEFT);
                            gc.setTextBaseline(VPos.CENTER);

                            String str = drawSymbolName;
                            gc.fillText(str, 200, 0);
                        }

                        // Fill and stroke apply to the appended symbol path; the fillText above
                        // does not add to it.
                        if (drawFill) {
                            gc.fill();
                        }
                        if (drawStroke) {
                            gc.stroke();
                        }
                        gc.restore();
                    }

                } else if (drawType == DrawTypes.LEARN) {   // ================================================= LERN-FUNKTION  ======================================================

                    // The learn branch writes the SVG path to the system clipboard on every redraw
                    // while such an element exists.
                    String sPath = "";            // ================= SVG-Pfad aus Koordinaten extrahieren und in Zwischenablage kopieren

                    gc.setLineWidth(drawWidth);
                    ArrayList<Point2D> beziers = element.getBezier();

                    gc.setLineWidth(1.0);
                    // Scaling by 1 / zoom cancels the zoom, so curve coordinates act as screen
                    // pixels. y is not negated here, matching the y-down convention of the copied
                    // SVG path.
                    double bZoom = 1 / zoom;

                    gc.save();
                    gc.beginPath();

                    gc.translate(canvasWidth / 2, canvasHeight / 2);                          // Zoom - Tranformations
                    gc.scale(zoom, zoom);
                    gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                    gc.scale(bZoom, bZoom);

                    gc.moveTo(beziers.get(0).getX(), beziers.get(0).getY());
                    // Curve lists hold a start point followed by triples of (control, control,
                    // end). Any other length runs past the end of the list.
                    for (int i = 1; i < beziers.size(); i += 3) {
                        gc.bezierCurveTo(beziers.get(i).getX(), beziers.get(i).getY(), beziers.get(i + 1).getX(), beziers.get(i + 1).getY(), beziers.get(i + 2).getX(), beziers.get(i + 2).getY());
                    }
                    // Coordinates are rounded to whole numbers in the copied path.
                    sPath = String.format("M %.0f %.0f C", beziers.get(0).getX(), beziers.get(0).getY());
                    for (int i = 1; i < beziers.size(); i++) {
                        sPath = String.format("%s %.0f %.0f", sPath, beziers.get(i).getX(), beziers.get(i).getY());
                    }
                    sPath = sPath.replace(",", ".");
                    gc.stroke();
                    gc.restore();

                    final Clipboard clipboard = Clipboard.getSystemClipboard();
                    final ClipboardContent content = new ClipboardContent();
                    content.putString(sPath);
                    clipboard.setContent(content);

                } else if (drawHatch) {   // =============================================== SCHRAFFUR    ======================================================

                    double kxMax = -Double.MAX_VALUE, kxMin = Double.MAX_VALUE, kyMax = -Double.MAX_VALUE, kyMin = Double.MAX_VALUE;

                    // As for patterns, the last point is skipped because the outline is closed.
                    for (int i = 0; i < koors.size() - 1; i++) {
                        kxMin = min(kxMin, koors.get(i).getX());
                        kxMax = max(kxMax, koors.get(i).getX());
                        kyMin = min(kyMin, koors.get(i).getY());
                        kyMax = max(kyMax, koors.get(i).getY());
                    }
                    kxMin = xZeichnung + element.getX() + kxMin;
                    kxMax = xZeichnung + element.getX() + kxMax;
                    kyMin= yZeichnung + element.getY() + kyMin;
                    kyMax = yZeichnung + element.getY() + kyMax;
                    if ((kxMin < displayKoor.getX() + (canvasWidth / 2 / zoom * 1.1)) && kxMax > displayKoor.getX() - (canvasWidth / 2 / zoom * 1.1) && kyMin < displayKoor.getY() + (canvasHeight / 2 / zoom * 1.1) && kyMax > displayKoor.getY() - (canvasHeight / 2 / zoom * 1.1)) {


                        Schraffur schraffur = new Schraffur();
                        schraffur.setPath(koors, xZeichnung + element.getX(), yZeichnung + element.getY());
                        schraffur.calcSchraffur(drawType, 6 * zeichnungsZoom, scl);

                        if (schraffur.getSchraffur().size() >= 1) {

                            gc.setLineWidth(drawWidth * zeichnungsZoom);

                            gc.save();
                            gc.beginPath();
                            gc.translate(canvasWidth / 2, canvasHeight / 2);
                            gc.scale(zoom, zoom);
                            gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                            int i = 0;
                            // At most limit + 1 hatch lines are drawn.
                            for (int j = 0; i < schraffur.getSchraffur().size() && j <= limit; j++, i++) {
                                gc.moveTo(schraffur.getSchraffur().get(i).getStartX(), -schraffur.getSchraffur().get(i).getStartY());
                                gc.lineTo(schraffur.getSchraffur().get(i).getEndX(), -schraffur.getSchraffur().get(i).getEndY());
                            }
                            gc.stroke();

                            // The outline is appended to the path that still holds the hatch
                            // lines, and the combined path is tested with isPointInPath.
                            if (selectedKoor != null) {

                                gc.setStroke(Color.TRANSPARENT);
                                gc.moveTo(koors.get(0).getX(), -koors.get(0).getY());
                                for (int j = 1; j < koors.size(); j++) {
                                    gc.lineTo(koors.get(j).getX(), -koors.get(j).getY());
                                }
                                gc.stroke();

                                if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                                    pointer = element;
                                }

                            }
                            gc.restore();
                        }
                    }

                } else if (drawType == DrawTypes.BITMAP || drawType == DrawTypes.BITMAP_FIT) {     //  ======================== Bitmap-Image zeichnen ============================================================

                    // koors[2] holds the image extent in drawing units, and its sign gives the
                    // direction. A zero width or height draws nothing.
                    if (koors.size() >= 3 && koors.get(2).getX() != 0 && koors.get(2).getY() != 0) {
                        Image cImage = getCacheImage(element.getText());

                        if (cImage != null && cImage.getWidth() > 0 && cImage.getHeight() > 0) {
                            // lx and ly place the top-left corner. For a negative width the image
                            // extends left of the anchor; for a positive height (y up) its top
                            // lies at that height.
                            double lx = min(0, koors.get(2).getX());
                            double ly = max(0, koors.get(2).getY());

                            double sw = abs(koors.get(2).getX()) / cImage.getWidth();
                            double sh = abs(koors.get(2).getY()) / cImage.getHeight();
                            // BITMAP keeps the aspect ratio by using the smaller factor for both
                            // axes; BITMAP_FIT stretches. Example: a 200 × 100 px image in a 10 ×
                            // 10 box gives sw 0.05 and sh 0.1. sh becomes 0.05 and ly goes from 10
                            // to 5, so the image is 10 × 5 with its bottom on the anchor.
                            if (drawType == DrawTypes.BITMAP) {
                                if (sw >= sh) {
                                    lx = lx / sw * sh;
                                    sw = sh;
                                }else{
                                    ly = ly / sh * sw;
                                    sh = sw;
                                }
                            }

                            gc.save();

                            gc.translate(canvasWidth / 2, canvasHeight / 2);
                            gc.scale(zoom, zoom);
                            gc.translate(- displayKoor.getX() + xZeichnung + element.getX() + lx, displayKoor.getY() - yZeichnung - element.getY() - ly);
                            gc.scale(sw, sh);

                            // Ausgewähltes Bild wird unter der Auswahlfarbe gezeichnet
                            if (element.isSelected() && modus != DrawModus.CHANGE && modus != DrawModus.DELETE && modus != DrawModus.MOVE_1) {
                                gc.drawImage(cImage, 0, 0, cImage.getWidth(), cImage.getHeight());
                            }
                            // For an unselected image this fill is the background, with the image
                            // drawn on top afterwards. For a selected image it is the translucent
                            // highlight over the image drawn before it.
                            gc.beginPath();
                            gc.moveTo(0, 0);
                            gc.lineTo(cImage.getWidth(), 0);
                            gc.lineTo(cImage.getWidth(), cImage.getHeight());
                            gc.lineTo(0, cImage.getHeight());
                            gc.closePath();
                            gc.fill();

                            if (!element.isSelected() || (modus == DrawModus.CHANGE || modus == DrawModus.DELETE  || modus == DrawModus.MOVE_1)) {
                                gc.drawImage(cImage, 0, 0, cImage.getWidth(), cImage.getHeight());
                            }

                            // Bitmaps are clickable only when drawFill is set.
                            if (selectedKoor != null && drawFill) {
                                if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                                    pointer = element;
                                }
                            }
                            gc.restore();

                        }else {
                            gc.save();
                            gc.beginPath();

                            gc.translate(canvasWidth / 2, canvasHeight / 2);
                            gc.scale(zoom, zoom);
                            gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                            gc.moveTo(koors.get(0).getX(), -koors.get(0).getY());
                            for (int j = 1; j < koors.size(); j++) {
                                gc.lineTo(koors.get(j).getX(), -koors.get(j).getY());
                            }
                            gc.closePath();
                            gc.fill();

                            if (selectedKoor != null && drawFill) {
                                if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                                    pointer = element;
                                }
                            }
                            gc.restore();
                        }
                    }

                } else if (drawGroup == DrawGroup.FRAME || drawGroup == DrawGroup.STRAIGHT) {      // =====================================Linie aus Koordinaten zeichnen ===================================================
                    if (koors.size() >= 2) {
                        gc.setLineWidth(drawWidth * zeichnungsZoom);

                        gc.save();
                        gc.beginPath();
                        gc.translate(canvasWidth / 2, canvasHeight / 2);
                        gc.scale(zoom, zoom);
                        gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                        gc.moveTo(koors.get(0).getX(), -koors.get(0).getY());
                        for (int i = 1; i < koors.size(); i++) {
                            gc.lineTo(koors.get(i).getX(), -koors.get(i).getY());
                        }
                        // The path is closed when it is filled or when its last point repeats the
                        // first, so the join at the start is not left open.
                        if (drawFill || (koors.size() >= 3 && koors.get(0).equals(koors.get(koors.size() - 1)))) {
                            gc.closePath();
                        }

                        if (drawDashEmpty > 0 && drawPointEmpty == 0) {
                            gc.setLineDashes(drawDash * zeichnungsZoom, drawDashEmpty * zeichnungsZoom);
                        }
                        // Draws an arrowhead at koors[1], pointing along the vector from the local
                        // origin to it. The tip is one line width ahead; the wings are 4 widths
                        // back and 3.3 widths to each side. atan2(x, y) measures from the y axis,
                        // so (sin, cos) is that direction.
                        if (drawType == DrawTypes.POINTER) {
                            double xr = koors.get(1).getX();
                            double yr = koors.get(1).getY();
                            double ang = atan2(xr, yr);
                            double sp = drawWidth * zeichnungsZoom;
                            gc.moveTo(xr - sp * 4 * sin(ang) - sp * 3.3 * cos(ang), -yr + sp * 4 * cos(ang) - sp * 3.3 * sin(ang));
                            gc.lineTo(xr + sp * 1 * sin(ang), -yr - sp * 1 * cos(ang));
                            gc.lineTo(xr - sp * 4 * sin(ang) + sp * 3.3 * cos(ang), -yr + sp * 4 * cos(ang) + sp * 3.3 * sin(ang));
                        }

                        if (drawFill) {
                            gc.fill();
                        }
                        if (drawStroke) {
                            gc.stroke();
                        }

                        if (selectedKoor != null && drawFill) {
                            if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                                pointer = element;
                            }
                        }
                        gc.restore();

                        if (selectedKoor != null) {
                            for (int j = 0; j < (koors.size() - 1); j++) {
                                // Chooses the parameter step so that samples are zeichnungsZoom /
                                // 2 drawing units apart; a 10-unit segment at 0.0353 gives about
                                // 570 samples. A zero-length segment gives an infinite step and is
                                // sampled once, at its start.
                                double distZelle = 1 / koors.get(j).distance(koors.get(j + 1)) * zeichnungsZoom / 2;

                                for (double z = 0; z < 1; z += distZelle) {

                                    Point2D koord = element.getPoint().add(koors.get(j).add((koors.get(j + 1).subtract(koors.get(j))).multiply(z)));
                                    // The line hit tolerance is 10 screen pixels.
                                    if (selectedKoor.distance(koord) <= 10 / zoom) {         // px / zoom
                                        pointer = element;
                                    }
                                }
                            }
                        }
                    }

                } else if (drawGroup == DrawGroup.CIRCLE) {    // =================================Symbole Kreise zeichnen ======================================================
                    double sx = element.getScale() / 200;

                    if (koors.size() >= 2) {
                        sx = sx * abs(((koors.get(1)).magnitude() / drawWidth * 2));
                    }

                    gc.setLineWidth(drawWidth / sx * zeichnungsZoom);

                    gc.save();
                    gc.beginPath();

                    gc.translate(canvasWidth / 2, canvasHeight / 2);
                    gc.scale(zoom, zoom);
                    gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                    gc.rotate(element.getAngle());
                    gc.scale(sx, sx);

                    if (selectedKoor != null) {
                        // A hit is a click within 10 screen pixels of the ring of radius sx * 100.
                        if (abs(selectedKoor.distance(element.getPoint()) - (sx * 100)) <= 10 / zoom) {
                            pointer = element;
                        }
                    }
                    gc.appendSVGPath(drawSymbol);

                    if (drawFill) {
                        gc.fill();
                    }
                    if (drawStroke) {
                        gc.stroke();
                    }

                    if (selectedKoor != null && drawFill) {
                        if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                            pointer = element;
                        }
                    }
                    gc.restore();

                } else {     // ============================================= Elemente aus Bezier Koordinaten zeichnen ====================================================

                    boolean koInScope = false;
                    final ArrayList<Point2D> bezier = element.getBezier();

                    // The element is culled only when no curve point lies within a full canvas of
                    // the view centre.
                    for (int i = 0; i < bezier.size(); i++) {    // Prüfen, ob ein Stützpunkt im sichtbaren Bereich liegt
                        if (abs(displayKoor.getX() - xZeichnung - element.getX() - bezier.get(i).getX()) < (canvasWidth / 2 / zoom * 2) && abs(displayKoor.getY() - yZeichnung - element.getY() - bezier.get(i).getY()) < (canvasHeight / 2 / zoom * 2)) {
                            koInScope = true;
                        }
                    }
                    if (koInScope) {
                        gc.setLineWidth(drawWidth * zeichnungsZoom);

                        // This is written back to the element, so a scale of 0 becomes 1
                        // permanently. Symbol sizes and entry offsets are multiplied by it.
                        if (element.getScale() == 0) {
                            element.setScale(1);
                        }

                        // drawUnder suppresses the line itself; symbols and the entry line are
                        // still drawn.
                        if (!drawUnder) {
                            // Three patterns. Dashes only. Dots only, i.e. zero-length dashes that
                            // the line cap makes visible. Or dash and dot, where drawPointEmpty
                            // sets both gaps and drawDashEmpty only selects this case.
                            if (drawDashEmpty > 0 && drawPointEmpty == 0) {
                                gc.setLineDashes(drawDash * zeichnungsZoom, drawDashEmpty * zeichnungsZoom);
                            } else if (drawDashEmpty == 0 && drawPointEmpty > 0) {
                                gc.setLineDashes(0, drawPointEmpty * zeichnungsZoom);
                            } else if (drawPointEmpty > 0) {
                                gc.setLineDashes(drawDash * zeichnungsZoom, drawPointEmpty * zeichnungsZoom, 0, drawPointEmpty * zeichnungsZoom);
                            } else {
                                gc.setLineDashes(null);
                            }
                            gc.save();
                            gc.beginPath();

                            gc.translate(canvasWidth / 2, canvasHeight / 2);
                            gc.scale(zoom, zoom);

                            gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                            gc.moveTo(bezier.get(0).getX(), -bezier.get(0).getY());
                            for (int i = 1; i < bezier.size(); i += 3) {
                                gc.bezierCurveTo(bezier.get(i).getX(), -bezier.get(i).getY(), bezier.get(i + 1).getX(), -bezier.get(i + 1).getY(), bezier.get(i + 2).getX(), -bezier.get(i + 2).getY());
                            }

                            if (drawFill) {
                                gc.fill();
                            }
                            if (drawStroke) {
                                gc.stroke();
                            }

                            if (selectedKoor != null && drawFill) {
                                if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                                    pointer = element;
                                }
                            }
                            gc.restore();
                        }

                        if (drawDistance > 0 || selectedKoor != null) {         // Einzelsymbole entlang der Linie zeichnen
                            boolean firstPoint = true;

                            int aZ = 0;

                            // Symbols are filled in the stroke colour and use drawSymbolWidth
                            // unscaled.
                            gc.setFill(gc.getStroke());
                            gc.setLineWidth(drawSymbolWidth);

                            Point2D oKoord = element.getPoint();

                            for (int i = 0; i < bezier.size() - 3; i += 3) {

                                // Same sampling as for straight lines, measured on the chord
                                // between the segment's end points. A segment whose ends coincide
                                // is sampled only at z = 0.
                                double distZelle = 1 / bezier.get(i).distance(bezier.get(i + 3)) * zeichnungsZoom / 2;

                                for (double z = 0; z < 1; z += distZelle) {

                                    Point2D koord = element.getPoint().add(b.bezierInterpolation(z, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3)));

                                    // Short ROCK pieces (up to 6 path points) are never hit on
                                    // their line. They are selected only together with the rock
                                    // before them in the list.
                                    if (selectedKoor != null && selectedKoor.distance(koord) <= 10 / zoom && (element.getType() != DrawTypes.ROCK || element.getPath().size() > 6)) {
                                        pointer = element;
                                    }

                                    // Spacing is the straight-line distance from the last placed
                                    // symbol, not the arc length. The first symbol sits at half
                                    // spacing from the element point, and at most limit + 1
                                    // symbols are drawn.
                                    if (drawDistance > 0 && (oKoord.distance(koord) >= drawDistance * zeichnungsZoom || (firstPoint && oKoord.distance(koord) >= drawDistance * zeichnungsZoom / 2)) && aZ <= limit) {

                                        firstPoint = false;
                                        oKoord = koord;
                                        gc.save();
                                        gc.beginPath();

                                        gc.translate(canvasWidth / 2, canvasHeight / 2);
                                        gc.scale(zoom, zoom);
                                        gc.translate(-displayKoor.getX() + xZeichnung + koord.getX(), displayKoor.getY() - yZeichnung - koord.getY());
                                        gc.scale(element.getScale() * zeichnungsZoom, element.getScale() * zeichnungsZoom);

                                        Point2D p = b.bezierTangente(z, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                                        // Converts the tangent to a canvas angle in degrees, with
                                        // y negated.
                                        gc.rotate(atan2(-p.getY(), p.getX()) / PI * 180);

                                        gc.appendSVGPath(drawSymbol);
                                        if (drawSymbolFill) {
                                            gc.fill();
                                        } else {
                                            gc.stroke();
                                        }
                                        gc.restore();
                                        aZ++;
                                    }
                                }
                            }
                        }

                        if (drawEntry > 0) { // === EINSTIEG ===

                            ArrayList<Point2D> pointer1 = new ArrayList<>();
                            ArrayList<Point2D> pointer2 = new ArrayList<>();

                            ArrayList<Point2D> pointerFinal = new ArrayList<>();

                            for (int i = 0; i < bezier.size() - 3; i += 3) {
                                double distZelle = 1 / bezier.get(i).distance(bezier.get(i + 3)) * zeichnungsZoom / 2;

                                for (double z = 0; z < 1; z += distZelle) {
                                    Point2D koord = b.bezierInterpolation(z, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                                    Point2D p = b.bezierTangente(z, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                                    double angle = atan2(-p.getY(), p.getX());
                                    pointer1.add(koord);
                                    // The offset is the tangent turned clockwise in the y-up
                                    // drawing frame. It lies to the right of the direction of
                                    // travel for a positive distanceEntry and to the left for a
                                    // negative one.
                                    pointer2.add(new Point2D(koord.getX() - sin(angle) * distanceEntry * element.getScale() * zeichnungsZoom, koord.getY() - cos(angle) * distanceEntry * element.getScale() * zeichnungsZoom));
                                }
                            }
                            // The sampling loops stop before z = 1, so the end of the last segment
                            // is added separately.
                            if (bezier.size() > 3) {    // letzter Punkt
                                Point2D koord = b.bezierInterpolation(1, bezier.get(bezier.size() - 4), bezier.get(bezier.size() - 3), bezier.get(bezier.size() - 2), bezier.get(bezier.size() - 1));
                                Point2D p = b.bezierTangente(1, bezier.get(bezier.size() - 4), bezier.get(bezier.size() - 3), bezier.get(bezier.size() - 2), bezier.get(bezier.size() - 1));
                                double angle = atan2(-p.getY(), p.getX());
                                pointer1.add(koord);
                                pointer2.add(new Point2D(bezier.get(bezier.size() - 1).getX() - sin(angle) * distanceEntry * element.getScale() * zeichnungsZoom, bezier.get(bezier.size() - 1).getY() - cos(angle) * distanceEntry * element.getScale() * zeichnungsZoom));
                            }

                            // The search covers at most 100 samples on each side, and half the
                            // list for short lines. With fewer than two samples the range is
                            // negative, the inner loop does not run and every offset point is
                            // kept.
                            final int range = Math.min(100, (pointer2.size() / 2 - 1)); // wie weit links bzw. rechts gesucht wird, um Überschneidungen zu erkennen

                            for (int i = 0; i < pointer2.size(); i++) {
                                boolean pointOK = true;

                                for (int j = i - range; j <= i + range; j++) {
                                    // Adding 2 * size keeps the index non-negative before %, so
                                    // the search wraps around both ends as if the line were
                                    // closed.
                                    int j1 = (j + 2 * pointer2.size()) % pointer2.size();
                                    // Drops offset points that come closer than 99 % of the entry
                                    // distance to any nearby base point, as happens on the inside
                                    // of tight bends. At element scale 1 an undisturbed offset
                                    // point lies at exactly distanceEntry, so the 0.99 factor
                                    // keeps it despite rounding.
                                    if (pointer2.get(i).distance(pointer1.get(j1)) / zeichnungsZoom < 0.99 * Math.abs(distanceEntry)) {
                                        pointOK = false;
                                        break;
                                    }
                                }

                                if (pointOK) {
                                    pointerFinal.add(pointer2.get(i));
                                }
                            }

                            ArrayList<Point2D> pointerBezier = b.interpolate(pointerFinal, 0.25);

                            if (drawSinterDash > 0) {
                                gc.setLineDashes(drawSinterDash * zeichnungsZoom, drawSinterDashEmpty * zeichnungsZoom);
                            } else {
                                gc.setLineDashes(null);
                            }

                            gc.setLineWidth(drawEntry * zeichnungsZoom);
                            gc.save();
                            gc.beginPath();
                            gc.translate(canvasWidth / 2, canvasHeight / 2);
                            gc.scale(zoom, zoom);
                            gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                            gc.moveTo(pointerBezier.get(0).getX(), -pointerBezier.get(0).getY());
                            for (int i = 1; i < pointerBezier.size(); i += 3) {
                                gc.bezierCurveTo(pointerBezier.get(i).getX(), -pointerBezier.get(i).getY(), pointerBezier.get(i + 1).getX(), -pointerBezier.get(i + 1).getY(), pointerBezier.get(i + 2).getX(), -pointerBezier.get(i + 2).getY());
                            }
                            if (drawFill) {
                                gc.fill();
                            }
                            if (drawStroke) {
                                gc.stroke();
                            }
                            gc.restore();
                        }
                    }
                }
            }
        }

        if (pointer != null) {

            // A ROCK with more than 6 path points carries along up to three directly following
            // ROCK elements with at most 6 points in sortedElements. They receive the state the
            // rock gets after its toggle. This must run before the rock's own toggle below,
            // because it reads the rock's current state.
            if (pointer.getType() == DrawTypes.ROCK && pointer.getPath().size() > 6) {
                Element pointerUnten = null, pointerMitte = null, pointerOben = null;

                int pos = sortedElements.indexOf(pointer);
                pos++;
                if (pos < sortedElements.size() && sortedElements.get(pos).getType() == DrawTypes.ROCK && sortedElements.get(pos).getPath().size() <= 6) {
                    pointerUnten = sortedElements.get(pos);
                    pos++;
                    if (pos < sortedElements.size() && sortedElements.get(pos).getType() == DrawTypes.ROCK && sortedElements.get(pos).getPath().size() <= 6) {
                        pointerMitte = sortedElements.get(pos);
                        pos++;
                        if (pos < sortedElements.size() && sortedElements.get(pos).getType() == DrawTypes.ROCK && sortedElements.get(pos).getPath().size() <= 6) {
                            pointerOben = sortedElements.get(pos);
                        }
                    }
                }
                if (pointerUnten != null) {
                    pointerUnten.setSelected(!pointer.isSelected());
                }
                if (pointerMitte != null) {
                    pointerMitte.setSelected(!pointer.isSelected());
                }
                if (pointerOben != null) {
                    pointerOben.setSelected(!pointer.isSelected());
                }
            }

            // The toggle means a click on a selected element deselects it.
            pointer.setSelected(!pointer.isSelected());

            lastSelectedElement = null;

            // Only an element newly selected in SELECT or MOVE_1 becomes lastSelectedElement;
            // otherwise the field stays cleared.
            if ((modus == DrawModus.SELECT || modus == DrawModus.MOVE_1) && pointer.isSelected())   {
                lastSelectedElement = pointer;
            }
        }

        gc.setLineDashes(null);                                 // Defaults
        gc.setStroke(Color.RED);
        gc.setFill(Color.RED);
        gc.setLineWidth(1.0);

        // Deletion happens after the loop, so sortedElements is not changed while it is being
        // iterated.
        if (modus == DrawModus.DELETE && isElementSelected()) { // Ausgewählte Elemente löschen

            removeSelected();
        }
        // Clearing selectedKoor limits hit testing and toggling to one pass per click.
        selectedKoor = null;
    }

}
