/*
 * Holds the view and layout settings of a Ribbon as a JAXB-bound bean: table filters, north
 * alignment, height reference, ring balancing, display type, map, rule, selection and many layout
 * switches, each with a field default. The constructor replaces the background default with one
 * chosen from the user's darkMode preference. clone() copies the properties through setters, and
 * getLayoutBackground() derives an effective background from the drawing flag and the display
 * type. XML reads and writes go through the public getters and setters in the order fixed by
 * propOrder, while muster and polyline stay out of the XML and out of clone().
 */
package de.bratator.model;

import de.bratator.BrataTor;
import de.bratator.enums.DataTableFilters;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.HöhenBezug;
import de.bratator.enums.Karte;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutFrame;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;
import de.bratator.enums.LayoutText;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.Regel;
import de.bratator.enums.RingAusgleich;

import java.util.prefs.Preferences;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"colFilter", "rowFilter",
        "nordAusrichtung", "höhenBezug", "ringAusgleich",
        "displayType", "karte", "parallel", "utm", "legende", "regel", "auswahl", "filter", "expand",
        "layoutLinien", "layoutProfile", "layoutQuader", "layoutSchatten", "layoutScanner", "layoutMarkierung",
        "layoutText", "layoutTextHöhle", "layoutTextLinie", "layoutTextBezeichnung", "layoutTextTiefe",
        "layoutTextInfo", "layoutTextMaterial", "layoutTextMaßnahme",
        "layoutLineColors", "layoutBackground",
        "layoutZeichnung", "layoutFrame", "layoutNordpfeil", "layoutTitel", "layoutTitelFile", "layoutTitelSheet", "layoutTeilblätter"})
public class Ribbon {

    // Column and row filters share the DataTableFilters type, so each setter accepts any of its
    // constants; only the defaults COL_ALLE and ROW_ALLE tell the two apart.
    private DataTableFilters colFilter = DataTableFilters.COL_ALLE;

    private DataTableFilters rowFilter = DataTableFilters.ROW_ALLE;

    private NordAusrichtung nordAusrichtung = NordAusrichtung.GEOGRAPHISCH;
    private HöhenBezug höhenBezug = HöhenBezug.EINGANG;
    private RingAusgleich ringAusgleich = RingAusgleich.KEIN;
    // Together with layoutZeichnung, this decides whether getLayoutBackground() forces WEISS:
    // GRUNDRISS, LÄNGSSCHNITT and PROFIL do, while the default DATEN does not.
    private DisplayTypes displayType = DisplayTypes.DATEN;
    private Karte karte = Karte.OPENTOPOMAP;
    private boolean parallel = false;
    private boolean utm = false;
    private boolean legende = false;
    private Regel regel = Regel.KEINE;
    // Starts as an empty string, so getAuswahl() returns non-null unless setAuswahl(null) is
    // called or an XML value replaces it.
    private String auswahl = "";
    private boolean filter = false;
    // Kept only in memory: its getter is @XmlTransient and clone() does not copy it, so both a
    // copy and a freshly loaded Ribbon start with false.
    private boolean muster = false;
    private boolean expand = false;
    private LayoutLinien layoutLinien = LayoutLinien.HILFSLINIEN;
    private boolean layoutProfile = false;
    private boolean layoutQuader = false;
    private boolean layoutSchatten = false;
    private boolean layoutScanner = false;
    private LayoutMarkierung layoutMarkierung = LayoutMarkierung.KEINE;
    private LayoutText layoutText = LayoutText.KEINE;
    // The only text switch that starts true; the text switches below it all start false.
    private boolean layoutTextHöhle = true;
    private boolean layoutTextLinie = false;
    private boolean layoutTextBezeichnung = false;
    private boolean layoutTextTiefe = false;
    private boolean layoutTextInfo = false;
    private boolean layoutTextMaterial = false;
    private boolean layoutTextMaßnahme = false;
    private LayoutLineColors layoutLineColors = LayoutLineColors.DEFAULT;
    // This initializer always runs before the constructor body, which overwrites it with SCHWARZ
    // or WEISS from the darkMode preference.
    private LayoutBackground layoutBackground = LayoutBackground.WEISS;
    private boolean layoutZeichnung = false;
    private LayoutFrame layoutFrame = LayoutFrame.RASTER;
    private boolean layoutNordpfeil = true;
    private boolean layoutTeilblätter = false;
    private boolean layoutTitel = false;
    private boolean layoutTitelFile = false;
    private boolean layoutTitelSheet = false;

    // Has no initializer, so it starts false. Like muster, it is excluded from XML and not carried
    // over by clone().
    private boolean polyline;

    // Each new instance reads the user preferences node for the BrataTor package. That
    // includes instances made by clone() and by JAXB unmarshalling, where a saved layoutBackground
    // later replaces this value. If darkMode is unset, it defaults to false and the background is
    // WEISS.
    public Ribbon() {
        if  (Preferences.userNodeForPackage(BrataTor.class).getBoolean("darkMode", false)) {
            layoutBackground = LayoutBackground.SCHWARZ;
        } else {
            layoutBackground = LayoutBackground.WEISS;
        }
    }

    // Builds the copy with the no-argument constructor and setters rather than Object.clone(), so
    // neither Cloneable nor CloneNotSupportedException is involved. Every copied value is an enum,
    // a boolean or a String, so the copy and the source share no mutable state.
    @Override
    public Ribbon clone() {
        // Running the constructor reads the darkMode preference again. setLayoutBackground below
        // then overwrites that result, so the copy keeps the source's background even if the
        // preference has changed since.
        Ribbon clone = new Ribbon();
        clone.setColFilter(this.getColFilter());
        clone.setRowFilter(this.getRowFilter());
        clone.setNordAusrichtung(this.getNordAusrichtung());
        clone.setHöhenBezug(this.getHöhenBezug());
        clone.setRingAusgleich(this.getRingAusgleich());
        clone.setDisplayType(this.getDisplayType());
        clone.setKarte(this.getKarte());
        clone.setParallel(this.isParallel());
        clone.setUtm(this.isUtm());
        clone.setLegende(this.isLegende());
        clone.setRegel(this.getRegel());
        clone.setAuswahl(this.getAuswahl());
        clone.setFilter(this.isFilter());
        clone.setExpand(this.isExpand());
        clone.setLayoutLinien(this.getLayoutLinien());
        clone.setLayoutProfile(this.isLayoutProfile());
        clone.setLayoutQuader(this.isLayoutQuader());
        clone.setLayoutSchatten(this.isLayoutSchatten());
        clone.setLayoutScanner(this.isLayoutScanner());
        clone.setLayoutMarkierung(this.getLayoutMarkierung());
        clone.setLayoutText(this.getLayoutText());
        clone.setLayoutTextHöhle(this.isLayoutTextHöhle());
        clone.setLayoutTextLinie(this.isLayoutTextLinie());
        clone.setLayoutTextBezeichnung(this.isLayoutTextBezeichnung());
        clone.setLayoutTextTiefe(this.isLayoutTextTiefe());
        clone.setLayoutTextInfo(this.isLayoutTextInfo());
        clone.setLayoutTextMaterial(this.isLayoutTextMaterial());
        clone.setLayoutTextMaßnahme(this.isLayoutTextMaßnahme());
        clone.setLayoutLineColors(this.getLayoutLineColors());
        // This copies the stored field, not the effective value from getLayoutBackground().
        // Example: with layoutZeichnung true, display type GRUNDRISS and stored SCHWARZ, the copy
        // stores SCHWARZ and shows it again once layoutZeichnung is turned off.
        clone.setLayoutBackground(this.layoutBackground);
        // The setters only assign fields, so the order of these calls does not matter. The link
        // between the drawing flag and the background is applied only when getLayoutBackground()
        // is read.
        clone.setLayoutZeichnung(this.isLayoutZeichnung());
        clone.setLayoutFrame(this.getLayoutFrame());
        clone.setLayoutNordpfeil(this.isLayoutNordpfeil());
        clone.setLayoutTeilblätter(this.isLayoutTeilblätter());
        clone.setLayoutTitel(this.isLayoutTitel());
        clone.setLayoutTitelFile(this.isLayoutTitelFile());
        clone.setLayoutTitelSheet(this.isLayoutTitelSheet());
        return clone;
    }

    public DataTableFilters getColFilter() {
        return colFilter;
    }

    public void setColFilter(DataTableFilters colFilter) {
        this.colFilter = colFilter;
    }

    public DataTableFilters getRowFilter() {
        return rowFilter;
    }

    public void setRowFilter(DataTableFilters rowFilter) {
        this.rowFilter = rowFilter;
    }

    public DisplayTypes getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypes displayType) {
        this.displayType = displayType;
    }

    public Karte getKarte() {
        return karte;
    }

    public void setKarte(Karte karte) {
        this.karte = karte;
    }

    public boolean isParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    public Regel getRegel() { return regel; }

    public boolean isUtm() {
        return utm;
    }

    public void setUtm(boolean utm) {
        this.utm = utm;
    }

    public boolean isLegende() {
        return legende;
    }

    public void setLegende(boolean legende) {
        this.legende = legende;
    }

    public void setRegel(Regel regel) {
        this.regel = regel;
    }

    public String getAuswahl() {
        return auswahl;
    }

    public void setAuswahl(String auswahl) {
        this.auswahl = auswahl;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    // JAXB writes the background through this getter, so a saved file holds the effective value.
    // For example, with layoutZeichnung true, display type PROFIL and stored SCHWARZ, the XML gets
    // WEISS, and loading that file stores WEISS in the field. Within this class, only clone()
    // reads the field without going through this getter, so it keeps SCHWARZ.
    public LayoutBackground getLayoutBackground() {
        // drawings in plan, section and profile views always use a white background
        if (isLayoutZeichnung() &&
                (getDisplayType() == DisplayTypes.GRUNDRISS ||
                        getDisplayType() == DisplayTypes.LÄNGSSCHNITT ||
                        getDisplayType() == DisplayTypes.PROFIL) ) {
            // The stored field is not changed, so this override lasts only while both conditions
            // hold.
            return LayoutBackground.WEISS;
        } else {
            // Reached when layoutZeichnung is false or the display type is any other, including
            // the default DATEN. For example, layoutZeichnung true with DATEN and stored SCHWARZ
            // returns SCHWARZ.
            return layoutBackground;
        }
    }

    // Stores the value as given, without the drawing override. A SCHWARZ set here is still
    // reported as WEISS by the getter while the drawing conditions hold.
    public void setLayoutBackground(LayoutBackground layoutBackground) {
        this.layoutBackground = layoutBackground;
    }

    public LayoutLineColors getLayoutLineColors() {
        return layoutLineColors;
    }

    public void setLayoutLineColors(LayoutLineColors layoutLineColors) {
        this.layoutLineColors = layoutLineColors;
    }

    public LayoutText getLayoutText() {
        return layoutText;
    }

    public void setLayoutText(LayoutText layoutText) {
        this.layoutText = layoutText;
    }

    public boolean isLayoutTextHöhle() {
        return layoutTextHöhle;
    }

    public void setLayoutTextHöhle(boolean layoutTextHöhle) {
        this.layoutTextHöhle = layoutTextHöhle;
    }

    public boolean isLayoutTextLinie() {
        return layoutTextLinie;
    }

    public void setLayoutTextLinie(boolean layoutTextLinie) {
        this.layoutTextLinie = layoutTextLinie;
    }

    public boolean isLayoutTextBezeichnung() {
        return layoutTextBezeichnung;
    }

    public void setLayoutTextBezeichnung(boolean layoutTextBezeichnung) {
        this.layoutTextBezeichnung = layoutTextBezeichnung;
    }

    public boolean isLayoutTextTiefe() {
        return layoutTextTiefe;
    }

    public void setLayoutTextTiefe(boolean layoutTextTiefe) {
        this.layoutTextTiefe = layoutTextTiefe;
    }

    public boolean isLayoutTextInfo() {
        return layoutTextInfo;
    }

    public void setLayoutTextInfo(boolean layoutTextInfo) {
        this.layoutTextInfo = layoutTextInfo;
    }

    public boolean isLayoutTextMaterial() {
        return layoutTextMaterial;
    }

    public void setLayoutTextMaterial(boolean layoutTextMaterial) {
        this.layoutTextMaterial = layoutTextMaterial;
    }

    public boolean isLayoutTextMaßnahme() {
        return layoutTextMaßnahme;
    }

    public void setLayoutTextMaßnahme(boolean layoutTextMaßnahme) {
        this.layoutTextMaßnahme = layoutTextMaßnahme;
    }

    public LayoutLinien getLayoutLinien() {
        return layoutLinien;
    }

    public void setLayoutLinien(LayoutLinien layoutLinien) {
        this.layoutLinien = layoutLinien;
    }

    public boolean isLayoutProfile() {
        return layoutProfile;
    }

    public void setLayoutProfile(boolean layoutProfile) {
        this.layoutProfile = layoutProfile;
    }

    public boolean isLayoutQuader() {
        return layoutQuader;
    }

    public void setLayoutQuader(boolean layoutQuader) {
        this.layoutQuader = layoutQuader;
    }

    public boolean isLayoutSchatten() {
        return layoutSchatten;
    }

    public void setLayoutSchatten(boolean layoutSchatten) {
        this.layoutSchatten = layoutSchatten;
    }

    public boolean isLayoutScanner() {
        return layoutScanner;
    }

    public void setLayoutScanner(boolean layoutScanner) {
        this.layoutScanner = layoutScanner;
    }

    public LayoutMarkierung getLayoutMarkierung() {
        return layoutMarkierung;
    }

    public void setLayoutMarkierung(LayoutMarkierung layoutMarkierung) {
        this.layoutMarkierung = layoutMarkierung;
    }

    public RingAusgleich getRingAusgleich() {
        return ringAusgleich;
    }

    public void setRingAusgleich(RingAusgleich ringAusgleich) {
        this.ringAusgleich = ringAusgleich;
    }

    public NordAusrichtung getNordAusrichtung() {
        return nordAusrichtung;
    }

    public void setNordAusrichtung(NordAusrichtung nordAusrichtung) {
        this.nordAusrichtung = nordAusrichtung;
    }

    public HöhenBezug getHöhenBezug() {
        return höhenBezug;
    }

    public void setHöhenBezug(HöhenBezug höhenBezug) {
        this.höhenBezug = höhenBezug;
    }

    public LayoutFrame getLayoutFrame() {
        return layoutFrame;
    }

    public boolean isLayoutZeichnung() {
        return layoutZeichnung;
    }

    public void setLayoutZeichnung(boolean layoutZeichnung) {
        this.layoutZeichnung = layoutZeichnung;
    }

    public void setLayoutFrame(LayoutFrame layoutFrame) {
        this.layoutFrame = layoutFrame;
    }

    public boolean isLayoutNordpfeil() {
        return layoutNordpfeil;
    }

    public void setLayoutNordpfeil(boolean layoutNordpfeil) {
        this.layoutNordpfeil = layoutNordpfeil;
    }

    public boolean isLayoutTeilblätter() {
        return layoutTeilblätter;
    }

    public void setLayoutTeilblätter(boolean layoutTeilblätter) {
        this.layoutTeilblätter = layoutTeilblätter;
    }

    public boolean isLayoutTitel() {
        return layoutTitel;
    }

    public void setLayoutTitel(boolean layoutTitel) {
        this.layoutTitel = layoutTitel;
    }

    public boolean isLayoutTitelFile() {
        return layoutTitelFile;
    }

    public void setLayoutTitelFile(boolean layoutTitelFile) {
        this.layoutTitelFile = layoutTitelFile;
    }

    public boolean isLayoutTitelSheet() {
        return layoutTitelSheet;
    }

    public void setLayoutTitelSheet(boolean layoutTitelSheet) {
        this.layoutTitelSheet = layoutTitelSheet;
    }

    // @XmlTransient on the getter removes the whole muster property from the XML mapping; the
    // setter alone creates no mapping.
    @XmlTransient
    public boolean isMuster() {
        return muster;
    }

    public void setMuster(boolean muster) {
        this.muster = muster;
    }

    // Excludes polyline from XML in the same way. As with muster, a loaded Ribbon has false here
    // until setPolyline is called.
    @XmlTransient
    public boolean isPolyline() {
        return polyline;
    }

    public void setPolyline(boolean polyline) {
        this.polyline = polyline;
    }
}
