package de.bratator.draw;
import de.bratator.bundles.Messages;
import de.bratator.model.Setup;
import de.bratator.model.Symbol;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder must name exactly the properties JAXB maps for this class. A missing or unknown name
 * makes JAXB reject the class when its context is created. The order also fixes the element order
 * in written XML.
 */
@XmlType(propOrder = { "drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien", "regel", "auswahl", "selected",
        "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror", "draftDisplay", "elements" })
public class Zeichnung {

    // Defaults to VIEW, in which no invisible colors are highlighted.
    DrawModus modus = DrawModus.VIEW;

    // WHITE makes the code below swap black and white. GRAY suppresses the CLOSE highlight.
    Color defaultColor = Color.BLACK;
    // Stroke and fill color for BACK, FRONT and ERASE.
    Color eraseColor = Color.WHITE;

    // Resolves one element into a new DrawElement holding widths, dash pattern, symbol path,
    // visibility and final colors. It makes three passes over the type: base style, edge-line
    // offsets, then zoom adjustments. Side effects on the element: the scale is set for ENTRY and
    // SAND, and the symbol is set or cleared for symbol types. setup is read only for TEXT_A,
    // TEXT_T and TEXT_C, and symbols only for symbol and pattern types.
    private DrawElement prepareDrawElement(Element element, double scaleEffect, double waterScale, double legendScale, Setup setup,
            ObservableList<Symbol> symbols) {
        double drawDistance = 0.0;
        double drawWidth = 0.75;
        double drawSymbolWidth = 0.75;
        double drawDash = 0.0;
        double drawDashEmpty = 0.0;
        double drawPointEmpty = 0.0;
        double drawSinterDash = 0.0;
        double drawSinterDashEmpty = 0.0;
        double drawLegende = 0.0;
        boolean drawUnder = false;
        boolean drawFill = false;
        boolean drawStroke = true;
        boolean drawSymbolFill = false;
        boolean drawHatch = false;
        boolean drawDetail = true;
        boolean drawRoundCap = true;
        boolean drawPattern = false;
        double xdist = 0.0;
        double ydist = 0.0;
        double xsymb = 0.0;
        double ysymb = 0.0;
        double xrand = 0.0;
        double yrand = 0.0;
        boolean rotRand = false;
        String font = "";
        String symbolPath = "";
        String symbolName = "";
        // Default symbol scale. A matched symbol supplies its own scale, and the error marker uses
        // 0.05.
        double symbolScale = 0.03;
        boolean symbolError = false;
        double drawEntry = 0.0;
        double distanceEntry = 0.0;
        DrawTypes type = element.getType();
        DrawGroup drawGroup = getDrawGroup(type);
        Color color = element.getColor();
        Color fill = element.getFill();
        // A filled type whose fill is fully transparent takes its stroke color as fill and drops
        // the stroke, so the shape is still drawn as a solid area. A fill with any opacity above 0
        // is kept as it is.
        if ((type == DrawTypes.FILL || type == DrawTypes.AREA || type == DrawTypes.FRONT || type == DrawTypes.BACK || type == DrawTypes.ERASE
                || type == DrawTypes.CIRCLE_FILL || type == DrawTypes.POLY_FILL || type == DrawTypes.FRAME_FILL || type == DrawTypes.FLOOD)
                && fill.getOpacity() == 0.0) {
            fill = color;
            color = Color.TRANSPARENT;
        } else if (type != DrawTypes.BITMAP && type != DrawTypes.BITMAP_FIT) {
            // These types always draw their color as a solid fill with no stroke, whatever fill
            // the element carries.
            if (type == DrawTypes.POINT || type == DrawTypes.SAND || type == DrawTypes.ENTRY) {
                fill = color;
                color = Color.TRANSPARENT;
            }
        } else {
            // Bitmaps get neither a stroke color nor a fill color.
            fill = Color.TRANSPARENT;
            color = Color.TRANSPARENT;
        }
        // Zeichnungsfarbe umkehren/ersetzen
        if (defaultColor.equals(Color.WHITE) && color.equals(Color.WHITE)) {
            color = Color.BLACK;
        } else if (defaultColor.equals(Color.WHITE) && color.equals(Color.BLACK)) {
            color = Color.WHITE;
        }
        if (defaultColor.equals(Color.WHITE) && fill.equals(Color.WHITE)) {
            fill = Color.BLACK;
        } else if (defaultColor.equals(Color.WHITE) && fill.equals(Color.BLACK)) {
            fill = Color.WHITE;
        }
        // Linien und Flächen ohne sichtbare Farbe markieren (nicht in den Modi VIEW, DRAW und VORLAGE)
        if (modus != DrawModus.VIEW && modus != DrawModus.DRAW && modus != DrawModus.VORLAGE) {
            if (defaultColor.equals(Color.BLACK)
                    && (fill.equals(Color.WHITE) || fill.getOpacity() == 0.0) && (color.equals(Color.WHITE) || color.getOpacity() == 0.0)) {
                // Nur weiß auf schwarz!
                fill = Color.web("#ffc0ff");
            } else if (defaultColor.equals(Color.WHITE)
                    && (fill.equals(Color.BLACK) || fill.getOpacity() == 0.0) && (color.equals(Color.BLACK) || color.getOpacity() == 0.0)) {
                // Nur schwarz auf weiß!
                fill = Color.web("#ffc0ff");
            }
            if (defaultColor.equals(Color.BLACK) && (color.equals(Color.WHITE) || color.getOpacity() == 0.0)) {
                // Nur weiß auf schwarz!
                color = Color.MAGENTA;
            } else if (defaultColor.equals(Color.WHITE) && (color.equals(Color.BLACK) || color.getOpacity() == 0.0)) {
                // Nur schwarz auf weiß!
                color = Color.MAGENTA;
            }
        }
        // This runs after the marking, so the text fill and the FLOOD stroke follow any highlight
        // color set above.
        if (drawGroup == DrawGroup.TEXT) {
            fill = color;
        } else if (type == DrawTypes.FLOOD) {
            color = fill;
        }
        // These are output copies of the resolved colors. Later cases (LEARN, missing symbol,
        // CLOSE, BACK/FRONT/ERASE) override only these copies, so color and fill keep what the
        // rules above derived.
        Color colorElement = color;
        Color fillElement = fill;
        switch (type) {
        case FLOOD:
            drawWidth = 1.25;
            drawFill = true;
            drawStroke = true;
            break;
        case AREA:
        case BACK:
        case FRONT:
        case ERASE:
            drawWidth = 0.25;
            drawFill = true;
            drawStroke = false;
            break;
        case CLOSE:
            drawWidth = 1.5;
            break;
        case LINE_2:
        case SINTER_2:
        case SINTER_2_2:
            drawWidth = 1.5;
            break;
        case PROFIL:
            drawWidth = 1.5;
            break;
        case LINE_3:
        case SINTER_3:
        case SINTER_3_2:
            drawWidth = 2.5;
            break;
        case PUIT_3:
            drawDistance = 8.0;
            drawWidth = 2.5;
            drawSymbolFill = true;
            symbolPath = "M -3.38 0 0 -8.0 3.38 0 Z";
            break;
        case PUIT_6:
            drawDistance = 8.0;
            drawWidth = 2.5;
            symbolPath = "M -3.06 0 0 -7.1 3.06 0 Z";
            break;
        case RESS_3:
            drawDistance = 8.0;
            drawWidth = 2.5;
            symbolPath = "M 0 0 L 0 -7.25";
            break;
        // This falls through to DASH_3, so DASH_6 keeps its point gap of 5.0 and also takes dash
        // 5.0, gap 8.0 and width 2.5.
        case DASH_6:
            drawPointEmpty = 5.0;
        case DASH_3:
            drawDashEmpty = 8.0;
            drawDash = 5.0;
            drawWidth = 2.5;
            break;
        case DOT_3:
            drawPointEmpty = 5.0;
            drawWidth = 2.5;
            break;
        case UNDER_3:
            drawDistance = 16.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -5 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 10 0 a 0.875 0.875 0 0 1 0 1.75 l -10 0"
                    + "M -5 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 10 0 a 0.375 0.375 0 0 1 0 0.75 l -10 0 "
                    + "M -0.75 -1.25 l 0 -1.5 l 1.5 0 l 0 1.5 M -0.375 -1.25 l 0 -1.5 l 0.75 0 l 0 1.5 ";
            break;
        case CEILING_3:
            drawDistance = 20.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -7 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 14 0 a 0.875 0.875 0 0 1 0 1.75 l -14 0 M -7 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 14 0 a 0.375 0.375 0 0 1 0 0.75 l -14 0 M 0 -1.25 l 0 -6";
            break;
        case PUIT_3_2:
            // 5.33 is about two thirds of 8.0. The _2 variants use this shorter spacing with
            // smaller symbols.
            drawDistance = 5.33;
            drawWidth = 2.5;
            drawSymbolFill = true;
            symbolPath = "M -2.54 0 0 -6 2.54 0 Z";
            break;
        case PUIT_6_2:
            drawDistance = 5.33;
            drawWidth = 2.5;
            symbolPath = "M -2.22 0 0 -5.25 2.22 0 Z";
            break;
        case RESS_3_2:
            drawDistance = 5.33;
            drawWidth = 2.5;
            symbolPath = "M 0 0 L 0 -5.25";
            break;
        // This falls through to DASH_3_2: point gap 4.0 plus dash 3.33, gap 5.33 and width 2.5.
        case DASH_6_2:
            drawPointEmpty = 4.0;
        case DASH_3_2:
            drawDashEmpty = 5.33;
            drawDash = 3.33;
            drawWidth = 2.5;
            break;
        case DOT_3_2:
            drawPointEmpty = 4.0;
            drawWidth = 2.5;
            break;
        case UNDER_3_2:
            drawDistance = 11.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -3 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 6 0 a 0.875 0.875 0 0 1 0 1.75 l -6 0"
                    + "M -3 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 6 0 a 0.375 0.375 0 0 1 0 0.75 l -6 0 "
                    + "M -0.5 -1.25 l 0 -0.75 l 1 0 l 0 0.75 M -0.5 -1.25 l 1 0 ";
            break;
        case CEILING_3_2:
            drawDistance = 13.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -4 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 8 0 a 0.875 0.875 0 0 1 0 1.75 l -8 0 M -4 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 8 0 a 0.375 0.375 0 0 1 0 0.75 l -8 0 M 0 -1.25 l 0 -4";
            break;
        case LINE_1_E:
        case LINE_2_E:
        case LINE_3_E:
        case LINE_1:
        case SINTER_1:
        case SINTER_1_2:
            drawWidth = 0.75;
            break;
        case RESS_1_E:
        case RESS_2_E:
        case RESS_3_E:
        case RESS_1:
            drawDistance = 8.0;
            drawWidth = 0.75;
            symbolPath = "M 0 0 L 0 -6";
            break;
        case RESS_1_2_E:
        case RESS_2_2_E:
        case RESS_3_2_E:
        case RESS_1_2:
            drawDistance = 5.33;
            drawWidth = 0.75;
            symbolPath = "M 0 0 L 0 -4";
            break;
        case PUIT_1_E:
        case PUIT_2_E:
        case PUIT_3_E:
        case PUIT_1:
            drawDistance = 8.0;
            drawWidth = 0.75;
            drawSymbolFill = true;
            symbolPath = "M -2.85 0 0 -6.75 2.85 0 Z";
            break;
        case PUIT_4_E:
        case PUIT_5_E:
        case PUIT_6_E:
        case PUIT_4:
            drawDistance = 8.0;
            drawWidth = 0.75;
            symbolPath = "M -2.5 -0.1 0 -5.9 2.5 -0.1 Z";
            break;
        case PUIT_1_2_E:
        case PUIT_2_2_E:
        case PUIT_3_2_E:
        case PUIT_1_2:
            drawDistance = 5.33;
            drawWidth = 0.75;
            drawSymbolFill = true;
            symbolPath = "M -1.9 0 0 -4.5 1.9 0 Z";
            break;
        case PUIT_4_2_E:
        case PUIT_5_2_E:
        case PUIT_6_2_E:
        case PUIT_4_2:
            drawDistance = 5.33;
            drawWidth = 0.75;
            symbolPath = "M -1.66 -0.05 0 -3.73 1.66 -0.05 Z";
            break;
        case DASH_1_E:
        case DASH_2_E:
        case DASH_3_E:
        case DASH_1:
        case SURVEY_DASH:
            drawDashEmpty = 6.0;
            drawDash = 5.0;
            drawWidth = 0.75;
            break;
        case DASH_4_E:
        case DASH_5_E:
        case DASH_6_E:
        case DASH_4:
            drawPointEmpty = 3.0;
            drawDashEmpty = 6.0;
            drawDash = 5.0;
            drawWidth = 0.75;
            break;
        case DASH_1_2_E:
        case DASH_2_2_E:
        case DASH_3_2_E:
        case DASH_1_2:
            drawDashEmpty = 3.33;
            drawDash = 3.33;
            drawWidth = 0.75;
            break;
        case DASH_4_2_E:
        case DASH_5_2_E:
        case DASH_6_2_E:
        case DASH_4_2:
            drawPointEmpty = 2.0;
            drawDashEmpty = 3.33;
            drawDash = 3.33;
            drawWidth = 0.75;
            break;
        case DOT_1_E:
        case DOT_2_E:
        case DOT_3_E:
        case DOT_1:
            drawPointEmpty = 3.0;
            drawWidth = 0.75;
            break;
        case DOT_1_2_E:
        case DOT_2_2_E:
        case DOT_3_2_E:
        case DOT_1_2:
            drawPointEmpty = 2.0;
            drawWidth = 0.75;
            break;
        case TEXT_A:
            font = setup.getFont1();
            break;
        case TEXT_T:
            font = setup.getFont2();
            break;
        case TEXT_C:
            font = setup.getFont3();
            break;
        case TEXT_N:
            font = "Arial";
            break;
        case CIRCLE:
            // The width comes from the element scale, not from a fixed weight.
            drawWidth = element.getScale();
            // Symbol paths are laid out around the origin within about -100..100. This one is a
            // full circle of radius 100 built from two half arcs.
            symbolPath = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
            break;
        case CIRCLE_FILL:
            drawWidth = element.getScale();
            drawFill = true;
            drawStroke = false;
            symbolPath = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
            break;
        case HATCH:
        case SURVEY:
        case DEBRIS:
        case STONE:
        case ROCK:
        case LINE_P:
        case LINE_ISO:
        case LINE:
            drawWidth = 0.75;
            break;
        case LAKE:
        case SIPHON:
        case GRID:
        case GRID_P:
            drawWidth = 0.75;
            drawHatch = true;
            break;
        case LEARN:
            colorElement = Color.MAGENTA;
            drawWidth = 1.0;
            break;
        case ENTRY:
            symbolPath = "M -100 40 L 100 0 L -100 -40 Z";
            drawFill = true;
            drawStroke = false;
            // This writes back to the model element: every ENTRY leaves this call with scale 24.0,
            // overwriting its previous value.
            element.setScale(24.0);
            break;
        case NORTH:
            drawWidth = 4.0;
            drawRoundCap = false;
            // Example: scale 200 and legendScale 1.0 give 200 / 200 * 1.0 / 2 = 0.5. The north
            // arrow gets half the factor that SCALE_H and SCALE_V get.
            drawLegende = element.getScale() / 200.0 * legendScale / 2.0;
            symbolPath = "M 0 100 L 0 -90 M -30 -50 L 0 -100 L 30 -50 M -30 60 L -30 -20 M -25.15 -17.4 L 25.15 57.4"
                    + " M 30 60 L 30 -20";
            break;
        case SCALE_H:
            drawWidth = 1.5;
            font = "Arial";
            // Example: scale 100 and legendScale 2.0 give 100 / 200 * 2.0 = 1.0.
            drawLegende = element.getScale() / 200.0 * legendScale;
            symbolPath = "M -100 -10 L 100 -10 L 100 10 L -100 10 L -100 -10 ZM -60 -10 L -60 10 M -20 -10 L -20 10 M 20 -10 L 20 10 M 60 -10 L 60 10";
            break;
        case SCALE_V:
            drawWidth = 1.5;
            font = "Arial";
            drawLegende = element.getScale() / 200.0 * legendScale;
            symbolPath = "M -10 -100 L -10 100 L 10 100 L 10 -100 L -10 -100 ZM -10 -60 L 10 -60 M -10 -20 L 10 -20 M -10 20 L 10 20 M -10 60 L 10 60";
            break;
        // These fall through to CURVE, so they take the element scale as width but draw square
        // caps.
        case STRAIGHT:
        case POINTER:
        case FRAME:
        case POLY:
            drawRoundCap = false;
        case CURVE:
            drawWidth = element.getScale();
            break;
        case FRAME_FILL:
        case BITMAP:
        case BITMAP_FIT:
        case POLY_FILL:
            drawWidth = 0.75;
            drawFill = true;
            drawStroke = false;
            break;
        case WATER_00:
            // Water widths shrink as waterScale grows: with waterScale 0.5, WATER_1 below gets
            // 0.25 / 0.5 = 0.5. A waterScale of 0 yields an infinite width rather than an
            // exception.
            drawWidth = 0.0625 / waterScale;
            break;
        case WATER_0:
            drawWidth = 0.125 / waterScale;
            break;
        case WATER_1:
            drawWidth = 0.25 / waterScale;
            break;
        case WATER_2:
            drawWidth = 0.5 / waterScale;
            break;
        case WATER_3:
            drawWidth = 1.0 / waterScale;
            break;
        // Dash and gap are equal and four times the width: waterScale 1 gives width 0.0625 with
        // dash and gap 0.25.
        case WATER_00_D:
            drawDashEmpty = 0.25 / waterScale;
            drawDash = 0.25 / waterScale;
            drawWidth = 0.0625 / waterScale;
            break;
        case WATER_0_D:
            drawDashEmpty = 0.5 / waterScale;
            drawDash = 0.5 / waterScale;
            drawWidth = 0.125 / waterScale;
            break;
        case WATER_1_D:
            drawDashEmpty = 1.0 / waterScale;
            drawDash = 1.0 / waterScale;
            drawWidth = 0.25 / waterScale;
            break;
        case WATER_2_D:
            drawDashEmpty = 2.0 / waterScale;
            drawDash = 2.0 / waterScale;
            drawWidth = 0.5 / waterScale;
            break;
        case WATER_3_D:
            drawDashEmpty = 4.0 / waterScale;
            drawDash = 4.0 / waterScale;
            drawWidth = 1.0 / waterScale;
            break;
        case RESS_2_2:
            drawDistance = 5.33;
            drawWidth = 1.5;
            symbolPath = "M 0 0 L 0 -4.75";
            break;
        case RESS_2:
            drawDistance = 8.0;
            drawWidth = 1.5;
            symbolPath = "M 0 0 L 0 -6.75";
            break;
        case PUIT_2_2:
            drawDistance = 5.33;
            drawWidth = 1.5;
            drawSymbolFill = true;
            symbolPath = "M -2.23 0 0 -5.25 2.23 0 Z";
            break;
        case PUIT_2:
            drawDistance = 8.0;
            drawWidth = 1.5;
            drawSymbolFill = true;
            symbolPath = "M -3.17 0 0 -7.5 3.17 0 Z";
            break;
        case PUIT_5_2:
            drawDistance = 5.33;
            drawWidth = 1.5;
            symbolPath = "M -1.9 0 0 -4.5 1.9 0 Z";
            break;
        case PUIT_5:
            drawDistance = 8.0;
            drawWidth = 1.5;
            symbolPath = "M -2.7 0 0 -6.35 2.7 0 Z";
            break;
        // This falls through to DASH_2_2: point gap 2.66 plus dash 3.33, gap 4.33 and width 1.5.
        case DASH_5_2:
            drawPointEmpty = 2.66;
        case DASH_2_2:
            drawDashEmpty = 4.33;
            drawDash = 3.33;
            drawWidth = 1.5;
            break;
        // This falls through to DASH_2 and OVER: point gap 4.0 plus dash 5.0, gap 7.0 and width
        // 1.5.
        case DASH_5:
            drawPointEmpty = 4.0;
        case DASH_2:
        case OVER:
            drawDashEmpty = 7.0;
            drawDash = 5.0;
            drawWidth = 1.5;
            break;
        case DOT_2_2:
            drawPointEmpty = 2.66;
            drawWidth = 1.5;
            break;
        case DOT_2:
            drawPointEmpty = 4.0;
            drawWidth = 1.5;
            break;
        case CEILING_1:
            drawDistance = 14.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -5 0 l 10 0 M 0 -0.375 l 0 -6";
            break;
        case CEILING_2:
            drawDistance = 17.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -6 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 12 0 a 0.375 0.375 0 0 1 0 0.75 l -12 0"
                    + " M 0 -0.75 l 0 -6";
            break;
        case CEILING_1_2:
            drawDistance = 9.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -3 0 l 6 0 M 0 -0.375 l 0 -4";
            break;
        case CEILING_2_2:
            drawDistance = 11.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -3.5 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 7 0 a 0.375 0.375 0 0 1 0 0.75 l -7 0"
                    + " M 0 -0.75 l 0 -4";
            break;
        case UNDER_1:
            drawDistance = 10.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -3.5 0 l 7 0"
                    + " M -0.75 -0.375 l 0 -1.5 l 1.5 0 l 0 1.5 M -0.375 -0.375 l 0 -1.5 l 0.75 0 l 0 1.5 ";
            break;
        case UNDER:
            drawDistance = 12.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -4 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 8 0 a 0.375 0.375 0 0 1 0 0.75 l -8 0"
                    + " M -0.75 -0.75 l 0 -1.5 l 1.5 0 l 0 1.5 M -0.375 -0.75 l 0 -1.5 l 0.75 0 l 0 1.5 ";
            break;
        case UNDER_1_2:
            drawDistance = 6.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -2 0 l 4 0 M -0.5 -0.375 l 0 -0.75 l 1 0 l 0 0.75 M -0.5 -0.5 l 1 0 ";
            break;
        case UNDER_2:
            drawDistance = 8.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -2.5 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 5 0 a 0.375 0.375 0 0 1 0 0.75 l -5 0"
                    + " M -0.5 -0.75 l 0 -0.75 l 1 0 l 0 0.75 M -0.5 -0.75 l 1 0 ";
            break;
        case FILL:
            drawWidth = 0.75;
            drawFill = true;
            drawStroke = false;
            break;
        case PLUS:
            symbolPath = "M -100 0 L 100 0 M 0 -100 L 0 100";
            break;
        case MINUS:
            symbolPath = "M -100 0 L 100 0";
            break;
        case STAR:
            symbolPath = "M -100 0 L 100 0 M 50 -87 L -50 87 M 50 87 L -50 -87";
            break;
        case POINT:
            drawFill = true;
            drawStroke = false;
            symbolPath = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
            break;
        case SAND:
            symbolPath = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
            drawFill = true;
            drawStroke = false;
            // This writes back to the model element: SAND is reset to scale 1.0 on every call.
            element.setScale(1.0);
            break;
        case STONE_0:
            drawFill = true;
            symbolPath = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
            break;
        case STONE_1:
            drawFill = true;
            symbolPath = "M 0 -100 C -21 -100 -100 -21 -100 0 -100 21 -21 100 0 100 21 100 100 21 100 0 100 -21 21 -100 0 -100";
            break;
        case STONE_2:
            drawFill = true;
            symbolPath = "M 0 100 C -15 100 -79 63 -87 50 -94 37 -94 -37 -87 -50 -79 -63 -15 -100 0 -100 15 -100 79 -63 87 -50 94 -37 94 37 87 50 79 63 15 100 0 100";
            break;
        case STONE_3:
            drawFill = true;
            symbolPath = "M 0 70 C -15 70 -90 62 -100 50 -110 38 -110 -38 -100 -50 -90 -62 -15 -70 0 -70 15 -70 90 -62 100 -50 110 -38 110 38 100 50 90 62 15 70 0 70";
            break;
        case STONE_4:
            drawFill = true;
            symbolPath = "M -50 100 C -60 102 -97 60 -100 50 -105 36 -105 -36 -100 -50 -97 -60 -60 -102 -50 -100 -25 -96 80 -36 100 -20 105 -16 105 16 100 20 80 36 -25 96 -50 100";
            break;
        case ROCK_1:
            drawFill = true;
            symbolPath = "M 0 -100 C -21 -100 -100 -21 -100 0 -100 21 -21 100 0 100 21 100 100 21 100 0 100 -21 21 -100 0 -100"
                    + "M -52.5 -62.5 L 10 0 M -52.5 62.5 L 10 0 M 10 0 L 100 0";
            break;
        case ROCK_2:
            drawFill = true;
            symbolPath = "M 0 100 C -15 100 -79 63 -87 50 -94 37 -94 -37 -87 -50 -79 -63 -15 -100 0 -100 15 -100 79 -63 87 -50 94 -37 94 37 87 50 79 63 15 100 0 100"
                    + "M -87 50 L 0 0 M 87 50 L 0 0 M 0 0 L 0 -100";
            break;
        case ROCK_3:
            drawFill = true;
            symbolPath = "M 0 70 C -15 70 -90 62 -100 50 -110 38 -110 -38 -100 -50 -90 -62 -15 -70 0 -70 15 -70 90 -62 100 -50 110 -38 110 38 100 50 90 62 15 70 0 70"
                    + "M -100 -50 L -50 0 M -100 50 L -50 0 M -50 0 L 50 0 M 100 -50 L 50 0 M 100 50 L 50 0";
            break;
        case ROCK_4:
            drawFill = true;
            symbolPath = "M -50 100 C -60 102 -97 60 -100 50 -105 36 -105 -36 -100 -50 -97 -60 -60 -102 -50 -100 -25 -96 80 -36 100 -20 105 -16 105 16 100 20 80 36 -25 96 -50 100"
                    + "M -78 78 L 0 0 M -78 -78 L 0 0 M 0 0 L 103 0";
            break;
        case ARROW:
            symbolPath = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33";
            break;
        case WIND_L:
            symbolPath = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33 M -100 0 L -120 50";
            break;
        case WIND:
            symbolPath = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33 M -100 0 L -120 50 M -60 0 L -80 50";
            break;
        case WIND_S:
            symbolPath = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33 M -100 0 L -120 50 M -60 0 L -80 50 M -20 0 L -40 50";
            break;
        case TITE:
            symbolPath = "M -33 -100 L 0 -50 L 33 -100 M 0 -50 L 0 100";
            break;
        case MITE:
            symbolPath = "M -33 100 L 0 50 L 33 100 M 0 50 L 0 -100";
            break;
        case NATE:
            symbolPath = "M -33 100 L 0 50 L 33 100 M 0 50 L 0 -50 M -33 -100 L 0 -50 L 33 -100";
            break;
        case HELIC:
            symbolPath = "M -50 -100 L -50 0 L 50 0 L 50 100 M 0 -100 L 0 100";
            break;
        case STRAW:
            symbolPath = "M -100 -100 L 100 -100 M -50 -100 L -50 50 M 0 -100 L 0 0 M 50 -100 L 50 100";
            break;
        case CRACK:
            symbolPath = "M -100 -33 L 100 -33 M -100 33 L 100 33";
            break;
        case FLOW:
            symbolPath = "M -100 0"
                    + " C -93 -4 -88 -11 -80 -10 -65 -7 -56 10 -40 10 -24 10 -16 -10 0 -10 16 -10 25 8 40 10 51 12 59 2 70 0 80 -2 90 0 100 0"
                    + "M 50 33 L 100 0 L 50 -33";
            break;
        case SOURCE:
            symbolPath = "M -100 0"
                    + " C -93 -4 -88 -11 -80 -10 -65 -7 -56 10 -40 10 -24 10 -16 -10 0 -10 16 -10 25 8 40 10 51 12 59 2 70 0 80 -2 90 0 100 0"
                    + "M -75 -50 C -100 -50 -125 -25 -125 0 -125 25 -100 50 -75 50" + "M 50 33 L 100 0 L 50 -33";
            break;
        case PONOR:
            symbolPath = "M -100 0"
                    + " C -93 -4 -88 -11 -80 -10 -65 -7 -56 10 -40 10 -24 10 -16 -10 0 -10 16 -10 25 8 40 10 51 12 59 2 70 0 80 -2 90 0 100 0"
                    + "M 75 -50 C 100 -50 125 -25 125 0 125 25 100 50 75 50" + "M 50 33 L 100 0 L 50 -33";
            break;
        case PATTERN:
        case SYMBOL:
        case SYMBOL_1:
        case SYMBOL_2:
        case SYMBOL_3:
            // SYMBOL and PATTERN look up the element text by name. SYMBOL_1 to SYMBOL_3 use the
            // fixed names "1" to "3".
            String symbol;
            if (type == DrawTypes.SYMBOL) {
                symbol = element.getText();
            } else if (type == DrawTypes.SYMBOL_1) {
                symbol = "1";
            } else if (type == DrawTypes.SYMBOL_2) {
                symbol = "2";
            } else if (type == DrawTypes.SYMBOL_3) {
                symbol = "3";
            } else {
                symbol = element.getText();
            }
            symbolError = true;
            // The element's symbol is cleared first so that an earlier match never survives a
            // failed lookup. Only the first symbol with a matching name is used.
            element.setSymbol(null);
            for (Symbol s : symbols) {
                if (s.getName().equals(symbol)) {
                    symbolPath = s.getPath();
                    symbolScale = s.getScale();
                    drawFill = s.isFill();
                    symbolError = false;
                    // Tiling is enabled only when all hold: the type is PATTERN, the symbol is
                    // flagged as a pattern, and both spacings are above zero. Otherwise a PATTERN
                    // draws its symbol once, like SYMBOL.
                    if (type == DrawTypes.PATTERN && s.isPattern() && s.getXdist() > 0.0 && s.getYdist() > 0.0) {
                        drawPattern = true;
                        xsymb = s.getXsymb();
                        ysymb = s.getYsymb();
                        xdist = s.getXdist();
                        ydist = s.getYdist();
                        xrand = s.getXrand();
                        yrand = s.getYrand();
                        rotRand = s.isRotrand();
                    }
                    element.setSymbol(s);
                    break;
                }
            }
            // When no symbol matched, a red crossed circle with the formatted error text is drawn,
            // at scale 0.05 instead of 0.03. drawFill stays false and symbolError stays set in the
            // result.
            if (symbolError) {
                // Symbol nicht gefunden: durchgestrichenen Kreis mit Fehlertext anzeigen
                colorElement = Color.RED;
                fillElement = Color.TRANSPARENT;
                symbolPath = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200 M -71 71 L 71 -71";
                symbolName = String.format(Messages.getString("DataModel.SymbolError"), symbol);
                symbolScale = 0.05;
            }
            break;
        default:
            // Types without a case here draw no detail, and the later passes cannot turn it back
            // on.
            drawDetail = false;
            break;
        }
        // Second pass: edge-line offsets. The *_E types get an edge width matching their weight
        // class (0.75, 1.5, 2.5) at the positive distances 3.125, 3.5 and 4.0. The SINTER types
        // get a dash pattern of their own and negative distances instead.
        switch (type) {
        case SINTER_3:
            drawEntry = 0.75;
            drawSinterDashEmpty = 6.0;
            drawSinterDash = 5.0;
            distanceEntry = -4.0;
            break;
        case SINTER_3_2:
            drawEntry = 0.75;
            drawSinterDashEmpty = 3.33;
            drawSinterDash = 3.33;
            distanceEntry = -3.0;
            break;
        case LINE_1_E:
        case RESS_1_E:
        case RESS_1_2_E:
        case PUIT_1_E:
        case PUIT_4_E:
        case PUIT_1_2_E:
        case PUIT_4_2_E:
        case DASH_1_E:
        case DASH_4_E:
        case DASH_1_2_E:
        case DASH_4_2_E:
        case DOT_1_E:
        case DOT_1_2_E:
            drawEntry = 0.75;
            distanceEntry = 3.125;
            break;
        case LINE_2_E:
        case RESS_2_E:
        case RESS_2_2_E:
        case PUIT_2_E:
        case PUIT_5_E:
        case PUIT_2_2_E:
        case PUIT_5_2_E:
        case DASH_2_E:
        case DASH_5_E:
        case DASH_2_2_E:
        case DASH_5_2_E:
        case DOT_2_E:
        case DOT_2_2_E:
            drawEntry = 1.5;
            distanceEntry = 3.5;
            break;
        case LINE_3_E:
        case RESS_3_E:
        case RESS_3_2_E:
        case PUIT_3_E:
        case PUIT_6_E:
        case PUIT_3_2_E:
        case PUIT_6_2_E:
        case DASH_3_E:
        case DASH_6_E:
        case DASH_3_2_E:
        case DASH_6_2_E:
        case DOT_3_E:
        case DOT_3_2_E:
            drawEntry = 2.5;
            distanceEntry = 4.0;
            break;
        case SINTER_1:
            drawEntry = 0.75;
            drawSinterDashEmpty = 6.0;
            drawSinterDash = 5.0;
            distanceEntry = -3.125;
            break;
        case SINTER_1_2:
            drawEntry = 0.75;
            drawSinterDashEmpty = 3.33;
            drawSinterDash = 3.33;
            distanceEntry = -2.125;
            break;
        case SINTER_2:
            drawEntry = 0.75;
            drawSinterDashEmpty = 6.0;
            drawSinterDash = 5.0;
            distanceEntry = -3.5;
            break;
        case SINTER_2_2:
            drawEntry = 0.75;
            drawSinterDashEmpty = 3.33;
            drawSinterDash = 3.33;
            distanceEntry = -2.5;
            break;
        default:
            break;
        }
        // Third pass: zoom adjustments. A width floor of k / scaleEffect grows as scaleEffect
        // shrinks. At 0.25 the floor 1.0 / 0.25 = 4.0 lifts a 2.5 width to 4.0, while at 2.0 the
        // floor 0.5 leaves it alone. A scaleEffect of 0 makes the floor infinite. drawDetail is
        // only ever set to false, here and in the first switch, and never back to true.
        switch (type) {
        case FLOOD:
        case AREA:
        case CIRCLE_FILL:
        case FRAME_FILL:
        case BITMAP:
        case BITMAP_FIT:
        case POLY_FILL:
            drawWidth = Math.max(drawWidth, 0.5 / scaleEffect);
            break;
        case CLOSE:
            drawWidth = Math.max(drawWidth, 1.0 / scaleEffect);
            // At scaleEffect 0.5 and above, CLOSE shows in magenta in editing modes unless the
            // default color is gray, and is hidden otherwise. Below 0.5 it keeps its normal colors
            // and stays visible.
            if (scaleEffect >= 0.5) {
                if (modus != DrawModus.VIEW && modus != DrawModus.VORLAGE && !defaultColor.equals(Color.GRAY)) {
                    colorElement = Color.MAGENTA;
                } else {
                    drawDetail = false;
                }
            }
            break;
        case LINE_2:
        case LINE_3:
        case PUIT_3:
        case PUIT_6:
        case RESS_3:
        case PUIT_3_2:
        case PUIT_6_2:
        case RESS_3_2:
        case LINE_3_E:
        case RESS_3_E:
        case RESS_3_2_E:
        case PUIT_3_E:
        case PUIT_6_E:
        case PUIT_3_2_E:
        case PUIT_6_2_E:
        case SURVEY:
        case LEARN:
        case RESS_2_2:
        case RESS_2:
        case PUIT_2_2:
        case PUIT_2:
        case PUIT_5_2:
        case PUIT_5:
            drawWidth = Math.max(drawWidth, 1.0 / scaleEffect);
            // Below scaleEffect 0.5 the symbol spacing is cleared, while the width floor above
            // still applies.
            if (scaleEffect < 0.5) {
                drawDistance = 0.0;
            }
            break;
        case TEXT_A:
        case TEXT_T:
        case TEXT_C:
        case TEXT_N:
            // Text is hidden once scaleEffect times the element scale drops below 9. With scale 12
            // the threshold is 9 / 12 = 0.75. A scale of 0 gives an infinite threshold and always
            // hides the text.
            if (scaleEffect < 9.0 / element.getScale()) {
                drawDetail = false;
            }
            break;
        case CIRCLE:
        case STRAIGHT:
        case FRAME:
        case POLY:
        case CURVE:
            drawWidth = Math.max(drawWidth, 1.0 / scaleEffect);
            break;
        case HATCH:
        case STONE:
        case ROCK:
        case LAKE:
        case SIPHON:
        case LINE_1:
        case RESS_1_2:
        case RESS_1:
        case PUIT_1_2:
        case PUIT_1:
        case PUIT_4_2:
        case PUIT_4:
        case STONE_0:
        case STONE_1:
        case STONE_2:
        case STONE_3:
        case STONE_4:
        case ROCK_1:
        case ROCK_2:
        case ROCK_3:
        case ROCK_4:
            if (scaleEffect < 0.5)
                drawDetail = false;
            break;
        // Grids keep their detail at every zoom.
        case GRID:
        case GRID_P:
            break;
        case PROFIL:
            drawWidth = Math.max(drawWidth, 1.0 / scaleEffect);
            if (scaleEffect < 0.5)
                drawDetail = false;
            break;
        case WATER_00:
        case WATER_0:
        case WATER_1:
        case WATER_2:
        case WATER_3:
        case WATER_00_D:
        case WATER_0_D:
        case WATER_1_D:
        case WATER_2_D:
        case WATER_3_D:
        case FILL:
            // Water lines and FILL keep their detail down to scaleEffect 0.25, half the usual
            // threshold.
            if (scaleEffect < 0.25)
                drawDetail = false;
            break;
        // Whatever colors were derived above, BACK, FRONT and ERASE paint stroke and fill in
        // eraseColor. Editing modes outside VIEW, DRAW and VORLAGE show them in magenta with a
        // pink fill instead.
        case BACK:
        case FRONT:
        case ERASE:
            drawWidth = Math.max(drawWidth, 0.5 / scaleEffect);
            colorElement = eraseColor;
            fillElement = eraseColor;
            if (modus != DrawModus.VIEW && modus != DrawModus.DRAW && modus != DrawModus.VORLAGE) {
                colorElement = Color.MAGENTA;
                fillElement = Color.web("#ffc0ff");
            }
            break;
        default:
            // Every type not listed in this switch, including dashes, dots, symbols and arrows,
            // loses its detail below scaleEffect 0.5.
            if (scaleEffect < 0.5)
                drawDetail = false;
            break;
        }
        // Each call builds a new DrawElement, so no drawing state is shared between elements.
        DrawElement drawElement = new DrawElement();
        drawElement.drawDistance = drawDistance;
        drawElement.drawWidth = drawWidth;
        drawElement.drawSymbolWidth = drawSymbolWidth;
        drawElement.drawDash = drawDash;
        drawElement.drawDashEmpty = drawDashEmpty;
        drawElement.drawPointEmpty = drawPointEmpty;
        drawElement.drawSinterDash = drawSinterDash;
        drawElement.drawSinterDashEmpty = drawSinterDashEmpty;
        drawElement.drawLegende = drawLegende;
        drawElement.drawUnder = drawUnder;
        drawElement.drawFill = drawFill;
        drawElement.drawStroke = drawStroke;
        drawElement.drawSymbolFill = drawSymbolFill;
        drawElement.drawHatch = drawHatch;
        drawElement.drawDetail = drawDetail;
        drawElement.drawRoundCap = drawRoundCap;
        drawElement.drawPattern = drawPattern;
        drawElement.xdist = xdist;
        drawElement.ydist = ydist;
        drawElement.xsymb = xsymb;
        drawElement.ysymb = ysymb;
        drawElement.xrand = xrand;
        drawElement.yrand = yrand;
        drawElement.rotRand = rotRand;
        drawElement.drawFont = font;
        drawElement.drawSymbol = symbolPath;
        drawElement.drawSymbolName = symbolName;
        drawElement.drawSymbolScale = symbolScale;
        drawElement.drawSymbolError = symbolError;
        drawElement.drawEntry = drawEntry;
        drawElement.distanceEntry = distanceEntry;
        drawElement.drawType = type;
        drawElement.drawGroup = drawGroup;
        drawElement.drawColorElement = colorElement;
        drawElement.drawFillElement = fillElement;
        return drawElement;
    }

}
