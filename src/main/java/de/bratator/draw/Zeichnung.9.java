package de.bratator.draw;
import de.bratator.model.Huf6hle;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order of the XML elements. JAXB rejects the class if a listed name is not a
 * mapped property, or if a mapped property is missing from this list.
 */
@XmlType(propOrder = {"drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien", "regel", "auswahl", "selected", "draftFile",
        "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror", "draftDisplay", "elements"})
public class Zeichnung {
    /**
     * Ordnet einem Zeichentyp seine Gruppe zu.
     *
     * @param types Zeichentyp
     * @return Gruppe des Zeichentyps
     */
    public DrawGroup getDrawGroup(DrawTypes types) {
        // A null type makes the switch throw a NullPointerException.
        switch (types) {
            case FRAME:
            case FRAME_FILL:
                return DrawGroup.FRAME;
            case FLOOD:
            case STRAIGHT:
            case POINTER:
            case POLY:
            case POLY_FILL:
            case SURVEY_DASH:
            case SURVEY:
            case HATCH:
            case PROFIL:
                return DrawGroup.STRAIGHT;
            case SYMBOL_1:
            case SYMBOL_2:
            case SYMBOL_3:
            case PATTERN:
            case SYMBOL:
                return DrawGroup.SYMBOL_CUSTOM;
            case PLUS:
            case MINUS:
            case STAR:
            case POINT:
            case SAND:
            case TITE:
            case MITE:
            case NATE:
            case HELIC:
            case STRAW:
                return DrawGroup.SYMBOL_FIX;
            case STONE_0:
            case STONE_1:
            case STONE_2:
            case STONE_3:
            case STONE_4:
            case ROCK_1:
            case ROCK_2:
            case ROCK_3:
            case ROCK_4:
                return DrawGroup.SYMBOL_RANDOM;
            case CIRCLE:
            case CIRCLE_FILL:
                return DrawGroup.CIRCLE;
            case TEXT_A:
            case TEXT_T:
            case TEXT_C:
            case TEXT_N:
                return DrawGroup.TEXT;
            case NORTH:
            case SCALE_H:
            case SCALE_V:
                return DrawGroup.SYMBOL_LEGENDE;
            case SOURCE:
            case FLOW:
            case ENTRY:
            case ARROW:
            case PONOR:
            case WIND_L:
            case WIND:
            case WIND_S:
            case CRACK:
                return DrawGroup.SYMBOL_FREE;
            // Bitmaps and the header are grouped with the frames under FRAME.
            case BITMAP:
            case BITMAP_FIT:
            case HEADER:
                return DrawGroup.FRAME;
            // Every type not listed above falls into LINE, including constants added to DrawTypes
            // later.
            default:
                return DrawGroup.LINE;
        }

    }

    /**
     * Ersetzt Platzhalter wie $length durch Werte der Höhle.
     *
     * @param text    Text mit Platzhaltern
     * @param huf6hle Höhle, ohne sie bleibt der Text unverändert
     */
    public String textVariablen(String text, Huf6hle huf6hle) {
        String p = text;
        // Without a cave the text comes back unchanged, even when it is null. With a cave the text
        // must not be null.
        if (huf6hle == null) {
            return p;
        }
        // Every occurrence of a placeholder is replaced. The contains check only skips formatting
        // values that are not needed.
        if (p.contains("$length")) {
            // Values are formatted with the default locale, so the decimal separator may be a
            // comma, as in "1234,50 m".
            p = p.replace("$length", String.format("%.2f m", huf6hle.getGesamtlänge()));
        }
        if (p.contains("$depth")) {
            // Depth is the negated height span. For example, maxz 12.0 and minz -30.5 give "-42.50
            // m".
            p = p.replace("$depth", String.format("%.2f m", -(huf6hle.getMaxz() - huf6hle.getMinz())));
        }
        if (p.contains("$low")) {
            p = p.replace("$low", String.format("%.2f m", huf6hle.getMinz()));
        }
        if (p.contains("$high")) {
            p = p.replace("$high", String.format("%.2f m", huf6hle.getMaxz()));
        }
        if (p.contains("$expansion")) {
            p = p.replace("$expansion", String.format("%.2f m", huf6hle.getHülle().getExtension()));
        }
        return p;
    }

    /**
     * Ersetzen der Sonderzeichen
     *
     * @param text
     */
    public String utf8(String text) {
        // "&" is escaped first so that the ampersands of the entities added by later steps are not
        // escaped again. Moved further down, "§" would end up as "&amp;#167;". Any non-ASCII
        // character not in the list becomes one space per code point, so the result is always
        // plain ASCII.
        return
                text
                        .replaceAll("&", "&amp;")
                        .replaceAll("§", "&#167;")
                        .replaceAll("€", "&#8364;")
                        .replaceAll("\u00b5", "&#181;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("»", "&#187;")
                        .replaceAll("«", "&#171;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        .replaceAll("°", "&#176;")
                        .replaceAll("©", "&#169;")
                        .replaceAll("²", "&#178;")
                        .replaceAll("³", "&#179;")
                        .replaceAll("Ä", "&#196;")
                        .replaceAll("ä", "&#228;")
                        .replaceAll("Á", "&#193;")
                        .replaceAll("á", "&#225;")
                        .replaceAll("À", "&#192;")
                        .replaceAll("à", "&#224;")
                        .replaceAll("Â", "&#194;")
                        .replaceAll("â", "&#226;")
                        .replaceAll("Æ", "&#198;")
                        .replaceAll("æ", "&#230;")
                        .replaceAll("Å", "&#197;")
                        .replaceAll("å", "&#229;")
                        .replaceAll("Ç", "&#199;")
                        .replaceAll("ç", "&#231;")
                        .replaceAll("Č", "&#268;")
                        .replaceAll("č", "&#269;")
                        .replaceAll("Ď", "&#270;")
                        .replaceAll("ď", "&#271;")
                        .replaceAll("\u00d0", "&#208;")
                        .replaceAll("ð", "&#240;")
                        .replaceAll("Ě", "&#282;")
                        .replaceAll("ě", "&#283;")
                        .replaceAll("È", "&#200;")
                        .replaceAll("è", "&#232;")
                        .replaceAll("É", "&#201;")
                        .replaceAll("é", "&#233;")
                        .replaceAll("Ê", "&#202;")
                        .replaceAll("ê", "&#234;")
                        .replaceAll("Ë", "&#203;")
                        .replaceAll("ë", "&#235;")
                        .replaceAll("Ğ", "&#286;")
                        .replaceAll("ğ", "&#287;")
                        .replaceAll("Í", "&#205;")
                        .replaceAll("í", "&#237;")
                        .replaceAll("Î", "&#206;")
                        .replaceAll("î", "&#238;")
                        .replaceAll("Ï", "&#207;")
                        .replaceAll("ï", "&#239;")
                        .replaceAll("İ", "&#304;")
                        .replaceAll("ı", "&#305;")
                        .replaceAll("Ň", "&#327;")
                        .replaceAll("ň", "&#328;")
                        .replaceAll("Ö", "&#214;")
                        .replaceAll("ö", "&#246;")
                        .replaceAll("Ó", "&#211;")
                        .replaceAll("ó", "&#243;")
                        .replaceAll("Ô", "&#212;")
                        .replaceAll("ô", "&#244;")
                        .replaceAll("Ó", "&#211;")
                        .replaceAll("ó", "&#243;")
                        .replaceAll("Œ", "&#338;")
                        .replaceAll("œ", "&#339;")
                        .replaceAll("Ø", "&#216;")
                        .replaceAll("ø", "&#248;")
                        .replaceAll("Ř", "&#344;")
                        .replaceAll("ř", "&#345;")
                        .replaceAll("Š", "&#352;")
                        .replaceAll("š", "&#353;")
                        .replaceAll("Ş", "&#350;")
                        .replaceAll("ş", "&#351;")
                        .replaceAll("\u0164", "&#356;")
                        .replaceAll("\u0165", "&#357;")
                        .replaceAll("Þ", "&#222;")
                        .replaceAll("þ", "&#254;")
                        .replaceAll("Ü", "&#220;")
                        .replaceAll("ü", "&#252;")
                        .replaceAll("Ú", "&#218;")
                        .replaceAll("ú", "&#250;")
                        .replaceAll("Ù", "&#217;")
                        .replaceAll("ù", "&#249;")
                        .replaceAll("Û", "&#219;")
                        .replaceAll("û", "&#251;")
                        .replaceAll("Ů", "&#366;")
                        .replaceAll("ů", "&#367;")
                        .replaceAll("Ÿ", "&#376;")
                        .replaceAll("ÿ", "&#255;")
                        .replaceAll("Ý", "&#221;")
                        .replaceAll("ý", "&#253;")
                        .replaceAll("Ž", "&#381;")
                        .replaceAll("ž", "&#382;")
                        .replaceAll("ß", "&#223;")
                        .replaceAll("[^\\p{ASCII}]", " ")
                ;
    }

}
