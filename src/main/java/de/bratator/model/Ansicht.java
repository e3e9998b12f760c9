/*
 * Ansicht holds the settings of one cave view and turns cave survey data into lines that can be
 * drawn. It keeps the view type, zoom, page, scale and sheet selection, and JAXB persists these in
 * the listed order. Extents are computed first over all caves in calcAnsicht. The legend builders
 * and prepareProfile then fill world-space frame, grid and profile lists, and calcLayout assigns
 * colours and labels. The calc methods project every line through the shared matrix into DC
 * points, and the draw methods paint those points on a GraphicsContext relative to the canvas
 * centre. setMatrix must run before any projecting method, and calcTeilblätter before any sheet
 * method.
 */
package de.bratator.model;

import de.bratator.animation.Matrix;
import de.bratator.animation.Position;
import de.bratator.bundles.View;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.GridTypes;
import de.bratator.enums.HöhenBezug;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutFrame;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;
import de.bratator.enums.LinkTypes;
import de.bratator.enums.Maßstab;
import de.bratator.enums.Orientation;
import de.bratator.enums.PaperSize;
import de.bratator.enums.Regel;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/*
 * Ansicht: Erzeugt aus allen Cave-Daten die 
 *          darzustellenden Linien
 */
@XmlType(propOrder =
        {
            "displayType",
            "zoom",
            "punktZoom",
            "orientation",
            "paperSize",
            "maßstab",
            "offsetX",
            "offsetY",
            "teilblattAuswahl",
            "viewpos",
            "positionen",
            "position",
            "regel",
            "auswahl"
        })
public class Ansicht {

    /* Ansicht */
    private DisplayTypes displayType;
    // Extents over all used caves, one per axis: x, y and z for plan and 3D, l for the
    // longitudinal section and p for the profile. calcAnsicht fills them. calcÜbersicht, the
    // legend builders, calcColor and the colour legend read them.
    private double minx, miny, minz, minl, minp;
    private double maxx, maxy, maxz, maxl, maxp;
    // Largest loop-closure adjustment over the caves, the divisor for RING colouring in calcColor
    // and drawFarbLegende. Below 0.0001 it makes every RING line take the frame colour.
    private double maxAusgleich;
    // Earliest and latest survey date seen by calcAnsicht. Both are null when no cave supplies
    // lines, and calcColor then falls back to range 1.0 for DATUM.
    private LocalDate minDatum, maxDatum;
    private double zentrumx, zentrumy, zentrumz, zentruml, zentrump;
    // Length of the diagonal of the 3D extent box, computed in calcAnsicht. calcFrameVolumes
    // derives the frame beam thickness from it.
    private double diameter;
    // Projection shared by every calc method that fills DC points and by drawAreas. It starts out
    // null, so setMatrix must be called before calcFrame, calcLinien, calcGrid, calcProfile,
    // calcContour or drawAreas, or they throw a NullPointerException.
    private Matrix matrix = null;
    private Punkt punktZoom = new Punkt();
    private double zoom;
    private double fitZoom;
    private Position viewpos = new Position();
    // Persisted list of positions plus the index kept in position. clone copies both into the new
    // object.
    private ObservableList<Position> positionen = FXCollections.observableArrayList();
    private long position = 0;

    /* Daten für View */
    private ObservableList<Linie> caveFrame = FXCollections.observableArrayList();
    // Grid ticks, axis labels, the title and the sheet boundaries and selections, stored as Linie
    // objects whose GridType tells drawGrid how to paint each one. The legend builders clear this
    // list and refill it, together with caveFrame, on every call.
    private ObservableList<Linie> caveGrid = FXCollections.observableArrayList();
    // Profile lines built by prepareProfile: shifted copies of survey lines, their cross-sections
    // and the rotated helper lines. The list is cleared at the start of every prepareProfile call.
    private ObservableList<Linie> caveProfile = FXCollections.observableArrayList();
    // volumes and volumesLinien grow in step. calcFrameVolumes appends a mesh and its source line
    // at the same position, and clearVolumes empties both together.
    private ObservableList<TriangleMesh> volumes = FXCollections.observableArrayList();
    private ObservableList<Linie> volumesLinien = FXCollections.observableArrayList();
    // areas and areasLinien are parallel lists filled by Area.build. drawAreas takes the colour
    // for polygon i from areasLinien at index i. drawLines uses areasLinien to skip lines already
    // shown as a filled area.
    private ObservableList<ObservableList<Punkt>> areas = FXCollections.observableArrayList();
    private ObservableList<Linie> areasLinien = FXCollections.observableArrayList();

    private boolean init = true;
    private boolean center = false;
    private boolean sync = false;
    private boolean syncMap = false;

    // Length totals and line counts summed over the caves by calcAnsicht, which resets them on
    // every run.
    private double gesamtlänge, horizontallänge;
    private long messlinien, hilfslinien, ausgleichlinien;
    // Screen position of the last label, tick or marker placed. drawLines, drawGrid and
    // drawMarkers use it to drop an item that would crowd the previous one, and each resets it to
    // Double.MAX_VALUE first so its first item always passes.
    private double x_alt, y_alt;
    // Output scale factor. Line widths, dash lengths, label offsets and crowding distances are
    // multiplied by it, so at 2.0 the 6-pixel label offset in drawLines becomes 12 pixels.
    private double scale = 1.0;

    /*Layout*/
    private Orientation orientation = Orientation.PORTRAIT;
    private PaperSize paperSize = PaperSize.A4;
    // Drawing scale. getMaßstabDouble turns it into the number that calcTeilblätter uses to
    // convert page size into world size.
    private Maßstab maßstab = Maßstab.M500;
    // World position of a sheet boundary. Both being zero means no offset has been chosen yet, and
    // calcTeilblätter then derives one from the drawing extents.
    private double offsetX = 0;
    private double offsetY = 0;
    // Page size and margins (marginX, marginY) that calcTeilblätter subtracts to get the printable
    // part. A page width or height of zero switches sheet splitting off.
    private double pageWidth = 0;
    private double pageHeight = 0;
    // Size of one sheet in world units, computed by calcTeilblätter. The Min/Max fields below are
    // the outer edges of the sheet grid, so teilblattMaxX is the right edge of the last sheet, not
    // its left edge.
    private double teilblattX = 0;
    private double teilblattY = 0;
    private double teilblattMinX = 0;
    private double teilblattMaxX = 0;
    private double teilblattMinY = 0;
    private double teilblattMaxY = 0;
    private double marginX = 0;
    private double marginY = 0;
    // One point per marked sheet. A sheet counts as marked when any point in this list lies inside
    // it, so the points are positions, not sheet indices.
    private ObservableList<Punkt> teilblattAuswahl = FXCollections.observableArrayList();
    private Regel regel = Regel.KEINE;
    private String auswahl;
    // Convex hull over all used caves. calcAnsicht clears it, adds each cave's hull shifted by the
    // cave position and recomputes it.
    private ConvexHull hülle = new ConvexHull();

    /* Zeichnung */
    private Zeichnung zeichnung;

    /* Liniendaten für Zeichenbereich */
    Punkt minDraw = new Punkt();
    Punkt maxDraw = new Punkt();
    // While true, calcBackground returns white, calcLayout turns white lines black instead of
    // black lines white, and drawGrayLines uses plain grey.
    boolean printing = false;
    // Reusable point buffers for drawContour. A polyline is flushed once 100 points are collected,
    // so the write index stays within the 100 slots.
    double[] pointsx = new double[100];
    double[] pointsy = new double[100];

    // Used by JAXB and by clone. displayType stays null, which calcQuader handles like the plan
    // view. auswahl starts as an empty string rather than null.
    public Ansicht() {
        this.displayType = null;
        this.auswahl = "";
    }

    // Creates a view for a fixed display type with an empty selection text. Extents, matrix and
    // lists stay unset until calcAnsicht and setMatrix run.
    public Ansicht(DisplayTypes displayType) {
        this.displayType = displayType;
        this.auswahl = "";
    }

    // Copies only the persisted settings, the same fields named in the XmlType order. Extents,
    // matrix, page data and computed line lists start empty and must be recalculated. The copied
    // lists are new lists that still share their Punkt and Position elements with this object,
    // while punktZoom and viewpos are cloned one by one.
    @Override
    public Ansicht clone() {
        Ansicht clone = new Ansicht();

        clone.setDisplayType(this.getDisplayType());
        clone.setZoom(this.getZoom());
        clone.setPunktZoom(this.getPunktZoom().clone());
        clone.setOrientation(this.getOrientation());
        clone.setPaperSize(this.getPaperSize());
        clone.setMaßstab(this.getMaßstab());
        clone.setOffsetX(this.getOffsetX());
        clone.setOffsetY(this.getOffsetY());
        ObservableList<Punkt> cloneTeilblattAuswahl = FXCollections.observableArrayList(this.getTeilblattAuswahl());
        clone.setTeilblattAuswahl(cloneTeilblattAuswahl);
        clone.setViewpos(this.getViewpos().clone());
        ObservableList<Position> clonePositionen = FXCollections.observableArrayList(this.getPositionen());
        clone.setPositionen(clonePositionen);
        clone.setPosition(this.getPosition());
        clone.setAuswahl(this.getAuswahl());
        clone.setRegel(this.getRegel());

        return clone;
    }

    /*
     * Getter Setter für JaxB
     */
    public DisplayTypes getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypes displayType) {
        this.displayType = displayType;
    }

    @XmlTransient
    public double getMinx() {
        return minx;
    }

    public void setMinx(double minx) {
        this.minx = minx;
    }

    @XmlTransient
    public double getMiny() {
        return miny;
    }

    public void setMiny(double miny) {
        this.miny = miny;
    }

    @XmlTransient
    public double getMinz() {
        return minz;
    }

    public void setMinz(double minz) {
        this.minz = minz;
    }

    @XmlTransient
    public double getMaxx() {
        return maxx;
    }

    public void setMaxx(double maxx) {
        this.maxx = maxx;
    }

    @XmlTransient
    public double getMaxy() {
        return maxy;
    }

    public void setMaxy(double maxy) {
        this.maxy = maxy;
    }

    @XmlTransient
    public double getMaxz() {
        return maxz;
    }

    public void setMaxz(double maxz) {
        this.maxz = maxz;
    }

    @XmlTransient
    public double getMinp() {
        return minp;
    }

    public void setMinp(double minp) {
        this.minp = minp;
    }

    @XmlTransient
    public double getMaxp() {
        return maxp;
    }

    public void setMaxp(double maxp) {
        this.maxp = maxp;
    }

    @XmlTransient
    public double getMinl() {
        return minl;
    }

    public void setMinl(double minl) {
        this.minl = minl;
    }

    @XmlTransient
    public double getMaxl() {
        return maxl;
    }

    public void setMaxl(double maxl) {
        this.maxl = maxl;
    }

    @XmlTransient
    public double getZentrumx() {
        return zentrumx;
    }

    public void setZentrumx(double zentrumx) {
        this.zentrumx = zentrumx;
    }

    @XmlTransient
    public double getZentrumy() {
        return zentrumy;
    }

    public void setZentrumy(double zentrumy) {
        this.zentrumy = zentrumy;
    }

    @XmlTransient
    public double getZentrumz() {
        return zentrumz;
    }

    public void setZentrumz(double zentrumz) {
        this.zentrumz = zentrumz;
    }

    @XmlTransient
    public double getZentrump() {
        return zentrump;
    }

    public void setZentrump(double zentrump) {
        this.zentrump = zentrump;
    }

    @XmlTransient
    public double getZentruml() {
        return zentruml;
    }

    public void setZentruml(double zentruml) {
        this.zentruml = zentruml;
    }

    @XmlTransient
    public double getDiameter() {
        return diameter;
    }

    public void setDiameter(double diameter) {
        this.diameter = diameter;
    }

    @XmlTransient
    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    @XmlTransient
    public void setCaveFrame(ObservableList<Linie> caveFrame) {
        this.caveFrame = caveFrame;
    }

    /*
     *  Funktionen
     */
    public final Punkt getPunktMin() {
        // Each call builds a new Punkt from the extents, so callers may change the returned point
        // without touching this view.
        return new Punkt(minx, miny, minz);
    }

    public final Punkt getPunktMax() {
        return new Punkt(maxx, maxy, maxz);
    }

    public final Punkt getPunktMinL() {
        // The L and P variants pass the section coordinate and z to the two-value Punkt
        // constructor. This is the same pairing that calcÜbersicht writes into x and y for the
        // longitudinal section and profile views.
        return new Punkt(minl, minz);
    }

    public final Punkt getPunktMaxL() {
        return new Punkt(maxl, maxz);
    }

    public final Punkt getPunktMinP() {
        return new Punkt(minp, minz);
    }

    public final Punkt getPunktMaxP() {
        return new Punkt(maxp, maxz);
    }

    @XmlTransient
    public double getMaxAusgleich() {
        return maxAusgleich;
    }

    public void setMaxAusgleich(double maxAusgleich) {
        this.maxAusgleich = maxAusgleich;
    }

    @XmlTransient
    public LocalDate getMinDatum() {
        return minDatum;
    }

    public void setMinDatum(LocalDate minDatum) {
        this.minDatum = minDatum;
    }

    @XmlTransient
    public LocalDate getMaxDatum() {
        return maxDatum;
    }

    public void setMaxDatum(LocalDate maxDatum) {
        this.maxDatum = maxDatum;
    }

    public final Punkt getPunktZentrum() {
        // Centre points follow the same pattern as the extent points: 3D (x, y, z) here, and (l,
        // z) or (p, z) in the two section variants below.
        return new Punkt(zentrumx, zentrumy, zentrumz);
    }

    public final Punkt getPunktZentrumL() {
        return new Punkt(zentruml, zentrumz);
    }

    public final Punkt getPunktZentrumP() {
        return new Punkt(zentrump, zentrumz);
    }

    public Punkt getPunktZoom() {
        return punktZoom;
    }

    public void setPunktZoom(Punkt punktZoom) {
        this.punktZoom = punktZoom;
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    @XmlTransient
    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    @XmlTransient
    public boolean isCenter() {
        return center;
    }

    public void setCenter(boolean center) {
        this.center = center;
    }

    @XmlTransient
    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    @XmlTransient
    public boolean isSyncMap() {
        return syncMap;
    }

    public void setSyncMap(boolean syncMap) {
        this.syncMap = syncMap;
    }

    @XmlTransient
    public double getFitZoom() {
        return fitZoom;
    }

    public void setFitZoom(double fitZoom) {
        this.fitZoom = fitZoom;
    }

    public Position getViewpos() {
        return viewpos;
    }

    public void setViewpos(Position viewpos) {
        this.viewpos = viewpos;
    }

    @XmlTransient
    public ObservableList<TriangleMesh> getVolumes() {
        return volumes;
    }

    @XmlTransient
    public ObservableList<Linie> getVolumesLinien() {
        return volumesLinien;
    }

    @XmlTransient
    public double getGesamtlänge() {
        return gesamtlänge;
    }

    public void setGesamtlänge(double gesamtlänge) {
        this.gesamtlänge = gesamtlänge;
    }

    @XmlTransient
    public double getHorizontallänge() {
        return horizontallänge;
    }

    public void setHorizontallänge(double horizontallänge) {
        this.horizontallänge = horizontallänge;
    }

    @XmlTransient
    public long getMesslinien() {
        return messlinien;
    }

    public void setMesslinien(long messlinien) {
        this.messlinien = messlinien;
    }

    @XmlTransient
    public long getHilfslinien() {
        return hilfslinien;
    }

    public void setHilfslinien(long hilfslinien) {
        this.hilfslinien = hilfslinien;
    }

    @XmlTransient
    public long getAusgleichlinien() {
        return ausgleichlinien;
    }

    public void setAusgleichlinien(long ausgleichlinien) {
        this.ausgleichlinien = ausgleichlinien;
    }

    @XmlTransient
    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public PaperSize getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(PaperSize paperSize) {
        this.paperSize = paperSize;
    }

    public Maßstab getMaßstab() {
        return maßstab;
    }

    public double getMaßstabDouble() {
        // Drops the first two characters of the scale's text form and parses the rest, so a text
        // such as "1:250" yields 250. Any text whose remainder is not a number falls back to 500.
        double m;
        try {
            m = Double.parseDouble(maßstab.toString().substring(2));
        } catch (NumberFormatException n) {
            m = 500;
        }
        return m;
    }

    public void setMaßstab(Maßstab maßstab) {
        this.maßstab = maßstab;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(double offsetX) {
        this.offsetX = offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(double offsetY) {
        this.offsetY = offsetY;
    }

    @XmlTransient
    public double getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(double pageWidth) {
        this.pageWidth = pageWidth;
    }

    @XmlTransient
    public double getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(double pageHeight) {
        this.pageHeight = pageHeight;
    }

    @XmlTransient
    public double getTeilblattX() {
        return teilblattX;
    }

    public void setTeilblattX(double teilblattX) {
        this.teilblattX = teilblattX;
    }

    @XmlTransient
    public double getTeilblattY() {
        return teilblattY;
    }

    public void setTeilblattY(double teilblattY) {
        this.teilblattY = teilblattY;
    }

    @XmlTransient
    public double getTeilblattMinX() {
        return teilblattMinX;
    }

    public void setTeilblattMinX(double teilblattMinX) {
        this.teilblattMinX = teilblattMinX;
    }

    @XmlTransient
    public double getTeilblattMaxX() {
        return teilblattMaxX;
    }

    public void setTeilblattMaxX(double teilblattMaxX) {
        this.teilblattMaxX = teilblattMaxX;
    }

    @XmlTransient
    public double getTeilblattMinY() {
        return teilblattMinY;
    }

    public void setTeilblattMinY(double teilblattMinY) {
        this.teilblattMinY = teilblattMinY;
    }

    @XmlTransient
    public double getTeilblattMaxY() {
        return teilblattMaxY;
    }

    public void setTeilblattMaxY(double teilblattMaxY) {
        this.teilblattMaxY = teilblattMaxY;
    }

    @XmlTransient
    public double getMarginX() {
        return marginX;
    }

    public void setMarginX(double marginX) {
        this.marginX = marginX;
    }

    @XmlTransient
    public double getMarginY() {
        return marginY;
    }

    public void setMarginY(double marginY) {
        this.marginY = marginY;
    }

    public ObservableList<Punkt> getTeilblattAuswahl() {
        return teilblattAuswahl;
    }

    public void setTeilblattAuswahl(ObservableList<Punkt> teilblattAuswahl) {
        this.teilblattAuswahl = teilblattAuswahl;
    }

    public ObservableList<Position> getPositionen() {
        return positionen;
    }

    public void setPositionen(ObservableList<Position> positionen) {
        this.positionen = positionen;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public String getAuswahl() {
        return auswahl;
    }

    public void setAuswahl(String auswahl) {
        this.auswahl = auswahl;
    }

    public Regel getRegel() {
        return regel;
    }

    public void setRegel(Regel regel) {
        this.regel = regel;
    }

    @XmlTransient
    public ConvexHull getHülle() {
        return hülle;
    }

    @XmlTransient
    public Punkt getMinDraw() {
        return minDraw;
    }

    public void setMinDraw(Punkt minDraw) {
        this.minDraw = minDraw;
    }

    @XmlTransient
    public Punkt getMaxDraw() {
        return maxDraw;
    }

    public void setMaxDraw(Punkt maxDraw) {
        this.maxDraw = maxDraw;
    }

    @XmlTransient
    public boolean isPrinting() {
        return printing;
    }

    public void setPrinting(boolean printing) {
        this.printing = printing;
    }

    @XmlTransient
    public Zeichnung getZeichnung() {
        return zeichnung;
    }

    public void setZeichnung(Zeichnung zeichnung) {
        this.zeichnung = zeichnung;
    }

    /*
     * Rechnet 2D-Rahmen
     * pmin, pmax: Minimum und Maximum der Darstellung
     */
    public void prepare2DFrame(Punkt pmin, Punkt pmax) {
        // Appends the four edges of the rectangle at z 0, going pmin → (max, min) → pmax → (min,
        // max) → pmin. It does not clear caveFrame, so the callers clear the list first.
        caveFrame.add(new Linie(pmin.x, pmin.y, 0, pmax.x, pmin.y, 0));
        caveFrame.add(new Linie(pmax.x, pmin.y, 0, pmax.x, pmax.y, 0));
        caveFrame.add(new Linie(pmax.x, pmax.y, 0, pmin.x, pmax.y, 0));
        caveFrame.add(new Linie(pmin.x, pmax.y, 0, pmin.x, pmin.y, 0));
    }

    /*
     * Rechnet 3D-Rahmen
     */
    public void prepare3DFrame(Punkt pmin, Punkt pmax) {
        // Appends the twelve edges of the 3D box: four around the face at pmin.x, four around the
        // face at pmax.x, and four along x joining their corners.
        caveFrame.add(new Linie(pmin.x, pmin.y, pmin.z, pmin.x, pmin.y, pmax.z));
        caveFrame.add(new Linie(pmin.x, pmin.y, pmax.z, pmin.x, pmax.y, pmax.z));
        caveFrame.add(new Linie(pmin.x, pmax.y, pmax.z, pmin.x, pmax.y, pmin.z));
        caveFrame.add(new Linie(pmin.x, pmax.y, pmin.z, pmin.x, pmin.y, pmin.z));

        caveFrame.add(new Linie(pmax.x, pmin.y, pmin.z, pmax.x, pmin.y, pmax.z));
        caveFrame.add(new Linie(pmax.x, pmin.y, pmax.z, pmax.x, pmax.y, pmax.z));
        caveFrame.add(new Linie(pmax.x, pmax.y, pmax.z, pmax.x, pmax.y, pmin.z));
        caveFrame.add(new Linie(pmax.x, pmax.y, pmin.z, pmax.x, pmin.y, pmin.z));

        caveFrame.add(new Linie(pmin.x, pmin.y, pmin.z, pmax.x, pmin.y, pmin.z));
        caveFrame.add(new Linie(pmin.x, pmin.y, pmax.z, pmax.x, pmin.y, pmax.z));
        caveFrame.add(new Linie(pmin.x, pmax.y, pmax.z, pmax.x, pmax.y, pmax.z));
        caveFrame.add(new Linie(pmin.x, pmax.y, pmin.z, pmax.x, pmax.y, pmin.z));
    }

    /*
     * Rechnet 2D-Raster
     * pmin, pmax: Minimum und Maximum der Darstellung
     */
    public void prepare2DGrid(Punkt pmin, Punkt pmax) {
        // The spacing is a rounded tenth of the larger side. With x from −123 to 457 and y from 0
        // to 200, the larger side is 580, so calcOpt(58) gives 50.
        double raster = calcOpt(Math.max(pmax.x - pmin.x, pmax.y - pmin.y) / 10);
        DecimalFormat df = new DecimalFormat("0");

        // Starts on the first multiple of the spacing inside the range: (−123 + 50 − 0.01) / 50
        // floors to −2, so x runs −100, −50, … 450. The ±0.01 keeps an end value that lands
        // exactly on an edge in spite of rounding.
        for (double x = Math.floor((pmin.x + raster - 0.01) / raster) * raster; x <= pmax.x + 0.01; x = x + raster) {
            // Labelled ticks for x go along the bottom edge (pmin.y) and labelled ticks for y
            // along the right edge (pmax.x). The "0" pattern rounds each value to a whole number.
            caveGrid.add(new Linie(x, pmin.y, 0, x, pmin.y, 0, GridTypes.XTEXT, df.format(x)));
        }
        // Counts downward from the top: (200 − 50 + 0.01) / 50 rounds up to 4, so y runs 200, 150,
        // … 0.
        for (double y = Math.ceil((pmax.y - raster + 0.01) / raster) * raster; y >= pmin.y - 0.01; y = y - raster) {
            caveGrid.add(new Linie(pmax.x, y, 0, pmax.x, y, 0, GridTypes.YTEXT, df.format(y)));
        }
        // Unlabelled X and Y ticks repeat the same positions on the opposite edges, the top edge
        // (pmax.y) and the left edge (pmin.x).
        for (double x = Math.floor((pmin.x + raster - 0.01) / raster) * raster; x <= pmax.x + 0.01; x = x + raster) {
            caveGrid.add(new Linie(x, pmax.y, 0, x, pmax.y, 0, GridTypes.X, ""));
        }
        for (double y = Math.ceil((pmax.y - raster + 0.01) / raster) * raster; y >= pmin.y - 0.01; y = y - raster) {
            caveGrid.add(new Linie(pmin.x, y, 0, pmin.x, y, 0, GridTypes.Y, ""));
        }
    }

    /*
     * Rechnet 3D-Raster
     * pmin, pmax: Minimum und Maximum der Darstellung
     */
    public void prepare3DGrid(Punkt pmin, Punkt pmax) {
        // Only the vertical axis is labelled in 3D. The spacing comes from a tenth of the z range,
        // and ZTEXT ticks are placed along the vertical edge at (pmax.x, pmin.y).
        double raster = calcOpt((pmax.z - pmin.z) / 10);
        DecimalFormat df = new DecimalFormat("0");

        for (double z = Math.ceil((pmax.z - raster + 0.01) / raster) * raster; z >= pmin.z - 0.01; z = z - raster) {
            caveGrid.add(new Linie(pmax.x, pmin.y, z, pmax.x, pmin.y, z, GridTypes.ZTEXT, df.format(z)));
        }
    }

    /*
     * Rechnet Nordpfeil
     * size: Basis-Größe
     */
    public void prepareNordpfeil(ObservableList<Höhle> caveList, double size) {
        // Anchors the arrow at the first cave's coordinate, so caveList must not be empty. All
        // offsets scale with size, with the tip at +0.65·size.
        Punkt p = caveList.get(0).getKoor();

        // Cross bar of width size, and a shaft from −0.5·size up to the base of the head at
        // +0.42·size.
        caveFrame.add(new Linie(p.x - 0.5 * size, p.y, p.z, p.x + 0.5 * size, p.y, p.z));
        caveFrame.add(new Linie(p.x, p.y - 0.5 * size, p.z, p.x, p.y + 0.42 * size, p.z));
        // Triangular head: a base 0.16·size wide and two sides meeting at the tip.
        caveFrame.add(new Linie(p.x - 0.08 * size, p.y + 0.42 * size, p.z, p.x + 0.08 * size, p.y + 0.42 * size, p.z));
        caveFrame.add(new Linie(p.x + 0.08 * size, p.y + 0.42 * size, p.z, p.x, p.y + 0.65 * size, p.z));
        caveFrame.add(new Linie(p.x, p.y + 0.65 * size, p.z, p.x - 0.08 * size, p.y + 0.42 * size, p.z));
        // Three strokes between +0.69·size and +0.81·size above the anchor, forming an N beside
        // the tip.
        caveFrame.add(new Linie(p.x - 0.05 * size, p.y + 0.69 * size, p.z, p.x - 0.05 * size, p.y + 0.81 * size, p.z));
        caveFrame.add(new Linie(p.x - 0.05 * size, p.y + 0.81 * size, p.z, p.x + 0.05 * size, p.y + 0.69 * size, p.z));
        caveFrame.add(new Linie(p.x + 0.05 * size, p.y + 0.69 * size, p.z, p.x + 0.05 * size, p.y + 0.81 * size, p.z));
    }

    /*
     * Setzt offsetX, offsetY auf Null
     */
    public void resetTeilblätter() {
        // Zeroing both offsets makes the next calcTeilblätter derive a fresh offset from the
        // current extents, because it only does so when both are zero.
        offsetX = 0;
        offsetY = 0;
    }

    /*
     * Setzt Koordinaten des Zeichenbereichs
     */
    public void setDrawMinMax(Punkt minDraw, Punkt maxDraw) {
        setMinDraw(minDraw);
        // Stores both corners as given, without copying them.
        setMaxDraw(maxDraw);
    }

    /*
     * Berechnet den Übersichtsbereich je nach Ansicht
     */
    public void calcÜbersicht(Punkt pmin, Punkt pmax) {
        // Writes into the caller's points instead of returning new ones, and touches only x and y.
        // The longitudinal section and profile use l or p as x and depth z as y, while every other
        // type uses plan x and y.
        if (displayType == DisplayTypes.LÄNGSSCHNITT) {
            pmin.x = minl;
            pmax.x = maxl;
            pmin.y = minz;
            pmax.y = maxz;
        } else if (displayType == DisplayTypes.PROFIL) {
            pmin.x = minp;
            pmax.x = maxp;
            pmin.y = minz;
            pmax.y = maxz;
        } else {
            pmin.x = minx;
            pmax.x = maxx;
            pmin.y = miny;
            pmax.y = maxy;
        }
    }

    /*
     * Berechnet die Teilblätter
     * pmin, pmax: Minimum und Maximum der Darstellung
     */
    public void calcTeilblätter(Punkt pmin, Punkt pmax) {

        // Wenn keine Seitengröße bekannt => keine Teilblätter
        if (pageWidth == 0 || pageHeight == 0) {
            // Without a known page size no sheets are computed. The zero sizes make
            // prepareTeilblätter skip drawing.
            teilblattX = 0;
            teilblattY = 0;
            return;
        } else {
            // Printable page size times the scale divided by 100. With a page 21 wide, a margin of
            // 1 and a scale of 500, one sheet spans 20 / 100 · 500 = 100 world units.
            teilblattX = (pageWidth - marginX) / 100 * getMaßstabDouble();
            teilblattY = (pageHeight - marginY) / 100 * getMaßstabDouble();

            // Wenn kein Offset bekannt wird er ermittelt
            if (offsetX == 0 && offsetY == 0) {
                // Places a sheet centre or a sheet edge on the drawing centre. With x from 0 to
                // 250 and sheets of 100, 2.5 % 2 = 0.5 < 1, so the offset becomes (0 + 250 + 100)
                // / 2 = 175, a boundary half a sheet right of the centre 125, which puts a sheet's
                // middle at 125.
                if ((pmax.x - pmin.x) / teilblattX % 2 < 1) {
                    offsetX = (pmin.x + pmax.x + teilblattX) / 2;
                } else {
                    offsetX = (pmin.x + pmax.x) / 2;
                }
                if ((pmax.y - pmin.y) / teilblattY % 2 < 1) {
                    offsetY = (pmin.y + pmax.y + teilblattY) / 2;
                } else {
                    offsetY = (pmin.y + pmax.y) / 2;
                }
            }

            // berechnet Teilblatt-Begrenzungen
            teilblattMinX = (Math.ceil((pmin.x - teilblattX - offsetX % teilblattX + 0.01) / teilblattX) * teilblattX + offsetX % teilblattX);
            // Snaps the extents outward onto the boundary lattice offset % size + k·size. In the
            // example, 175 % 100 = 75, the minimum rounds up from −1.7499 to −1 giving −25, and
            // the maximum floors 2.7499 to 2 giving 275. Three sheets, −25–75, 75–175 and 175–275,
            // then cover 0–250.
            teilblattMaxX = (Math.floor((pmax.x + teilblattX - offsetX % teilblattX - 0.01) / teilblattX) * teilblattX + offsetX % teilblattX);
            teilblattMinY = (Math.ceil((pmin.y - teilblattY - offsetY % teilblattY + 0.01) / teilblattY) * teilblattY + offsetY % teilblattY);
            teilblattMaxY = (Math.floor((pmax.y + teilblattY - offsetY % teilblattY - 0.01) / teilblattY) * teilblattY + offsetY % teilblattY);
        }
    }

    /*
     * Rechnet 2D-Teilblatt Markierung
     */
    public void prepareTeilblätter() {

        // calcTeilblätter sets zero sizes when no page is known, and zero sizes would make the
        // loops below run forever.
        if (teilblattX == 0 || teilblattY == 0) {
            return;
        }

        // nicht mehr als 50 Seiten in jeder Richtung
        if (((teilblattMaxX - teilblattMinX) / teilblattX > 50) || ((teilblattMaxY - teilblattMinY) / teilblattY > 50)) {
            // Grids wider or taller than 50 sheets are not drawn at all, which keeps the number of
            // grid lines bounded.
            return;
        }

        // zeichnet Blattgrenzen
        for (double x = teilblattMinX; x <= teilblattMaxX + teilblattX - 0.01; x = x + teilblattX) {
            // Boundary lines run one step past teilblattMaxX because that value is the right edge
            // of the last sheet. For −25 to 275 with size 100, vertical lines fall at −25, 75, 175
            // and 275.
            caveGrid.add(new Linie(x, teilblattMinY, 0, x, teilblattMaxY, 0, GridTypes.TEILBLATT, ""));
        }
        for (double y = teilblattMinY; y <= teilblattMaxY + teilblattY - 0.01; y = y + teilblattY) {
            caveGrid.add(new Linie(teilblattMinX, y, 0, teilblattMaxX, y, 0, GridTypes.TEILBLATT, ""));
        }

        // zeichnet Markierte Blätter
        for (double x = teilblattMinX; x <= teilblattMaxX - 0.01; x = x + teilblattX) {
            // Visits each sheet by its lower-left corner. Sheets containing a marked point get one
            // AUSWAHL line from their top-left to their bottom-right corner, which drawGrid fills
            // as a rectangle. The break stops two points in the same sheet from adding it twice.
            for (double y = teilblattMinY; y <= teilblattMaxY - 0.01; y = y + teilblattY) {
                for (Punkt p : teilblattAuswahl) {
                    if (p.x >= x && p.x < x + teilblattX && p.y >= y && p.y < y + teilblattY) {
                        caveGrid.add(new Linie(x, teilblattY + y, 0, teilblattX + x, y, 0, GridTypes.AUSWAHL, ""));
                        break;
                    }
                }
            }
        }
    }

    /*
     * Setzt oder löscht Markierung für Teilblatt
     */
    public void selectTeilblatt(Punkt pAuswahl) {

        // Toggles a sheet. It finds the sheet containing pAuswahl and gathers every marked point
        // inside that sheet for removal, so a sheet marked twice is fully unmarked by one click.
        ObservableList<Punkt> toRemove = FXCollections.observableArrayList();

        for (double x = teilblattMinX; x <= teilblattMaxX - 0.01; x = x + teilblattX) {
            for (double y = teilblattMinY; y <= teilblattMaxY - 0.01; y = y + teilblattY) {
                // Containment is half-open, so a point exactly on a shared boundary belongs to the
                // sheet that starts there.
                if (pAuswahl.x >= x && pAuswahl.x < x + teilblattX && pAuswahl.y >= y && pAuswahl.y < y + teilblattY) {
                    for (Punkt p : teilblattAuswahl) {
                        if (p.x >= x && p.x < x + teilblattX && p.y >= y && p.y < y + teilblattY) {
                            toRemove.add(p);
                        }
                    }
                    // Leaves only the inner loop. Sheets do not overlap, so no other sheet in the
                    // outer loop can contain the point either.
                    break;
                }
            }
        }
        // Wurde ein Element markiert wird es gelöscht
        teilblattAuswahl.removeAll(toRemove);
        // Wurde kein Element gelöscht so wird ein neues markiert
        if (toRemove.size() == 0) {
            // Nothing was removed, so the sheet was unmarked, and the clicked point itself becomes
            // its marker. A click outside the sheet grid also lands here and stores a point that
            // no sheet contains.
            teilblattAuswahl.add(pAuswahl);
        }
    }

    /*
     * Löscht Markierung für alle Teilblätter
     */
    public void deleteAllTeilblätter() {
        // Empties the selection, so prepareTeilblätter marks no sheet on its next run.
        teilblattAuswahl.clear();
    }

    /*
     * Setzt Markierung für alle Teilblätter
     */
    public void selectAllTeilblätter() {

        // Replaces any existing marks with one centre point per sheet. A grid from −25 to 275 in x
        // and 0 to 200 in y with size 100 gets 3 × 2 = 6 points.
        teilblattAuswahl.clear();

        for (double x = teilblattMinX; x <= teilblattMaxX - 0.01; x = x + teilblattX) {
            for (double y = teilblattMinY; y <= teilblattMaxY - 0.01; y = y + teilblattY) {
                teilblattAuswahl.add(new Punkt(x + teilblattX / 2, y + teilblattY / 2, 0));
            }
        }
    }

    /*
     * Rechnet Titelzeile
     * pmin, pmax: Minimum und Maximum der Darstellung
     */
    public void prepareTitel(ObservableList<Sheet> caveSheet, ObservableList<Höhle> caveList, String filename, Ribbon ribbon, Punkt pmin, Punkt pmax) {

        // Builds the title from up to three parts: the first cave's title, the file name and the
        // first sheet's name, each only when its ribbon option is set.
        String titel = "";
        String sheet = "";
        String file = "";

        // setzt den Titel aus Infos zusammen
        if (ribbon.isLayoutTitel()) {
            titel = caveList.get(0).getTitel();
        }
        if (ribbon.isLayoutTitelFile()) {
            // Removes every ".xml" occurrence from the name, not just a trailing extension.
            file = filename.replace(".xml", "");
        }
        if (ribbon.isLayoutTitelSheet() && caveSheet.size() > 0) {
            sheet = caveSheet.get(0).getBezeichnung();
        }
        // Separators go only between non-empty parts. A cave title "A" with an empty file part and
        // sheet "B" gives "A, B", and a lone sheet name stays without a comma.
        if (!titel.isEmpty() && !file.isEmpty()) {
            titel = titel + ", ";
        }
        titel = titel + file;
        if (!titel.isEmpty() && !sheet.isEmpty()) {
            titel = titel + ", ";
        }
        titel = titel + sheet;

        // The title is a zero-length grid line at the top centre of the given bounds. drawGrid
        // prints its text centred, 12·scale pixels above that point.
        caveGrid.add(new Linie((pmin.x + pmax.x) / 2, pmax.y, 0, (pmin.x + pmax.x) / 2, pmax.y, 0, GridTypes.TITEL, titel));
    }

    /*
     * Rechnet Legende
     * ribbon: Singleton für Optionsdaten aus GUI
     */
    public void prepare2DLegende(ObservableList<Sheet> caveSheet, ObservableList<Höhle> caveList, String filename, Ribbon ribbon) {

        // Rebuilds frame and grid from scratch. Sheet boundaries are added before the drawing-mode
        // check, so they survive when isLayoutZeichnung returns early and leaves no frame or
        // title.
        caveFrame.clear();
        caveGrid.clear();

        // setzt die Einzelbestandteile zusammen
        if (ribbon.isLayoutTeilblätter()) {
            prepareTeilblätter();
        }
        if (ribbon.isLayoutZeichnung()) {
            return;
        }
        // Uses the extents that match the view: (l, z) for the longitudinal section, (p, z) for
        // the profile and plan x/y otherwise. RASTER implies the frame, so RAHMEN draws only the
        // frame and RASTER draws frame and ticks.
        if (getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
            if (ribbon.isLayoutTitel() || ribbon.isLayoutTitelSheet() || ribbon.isLayoutTitelFile()) {
                prepareTitel(caveSheet, caveList, filename, ribbon, getPunktMinL(), getPunktMaxL());
            }
            if (ribbon.getLayoutFrame() == LayoutFrame.RAHMEN || ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
                prepare2DFrame(getPunktMinL(), getPunktMaxL());
            }
            if (ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
                prepare2DGrid(getPunktMinL(), getPunktMaxL());
            }
        } else if (getDisplayType() == DisplayTypes.PROFIL) {
            if (ribbon.isLayoutTitel() || ribbon.isLayoutTitelSheet() || ribbon.isLayoutTitelFile()) {
                prepareTitel(caveSheet, caveList, filename, ribbon, getPunktMinP(), getPunktMaxP());
            }
            if (ribbon.getLayoutFrame() == LayoutFrame.RAHMEN || ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
                prepare2DFrame(getPunktMinP(), getPunktMaxP());
            }
            if (ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
                prepare2DGrid(getPunktMinP(), getPunktMaxP());
            }
        } else {
            if (ribbon.isLayoutTitel() || ribbon.isLayoutTitelSheet() || ribbon.isLayoutTitelFile()) {
                prepareTitel(caveSheet, caveList, filename, ribbon, getPunktMin(), getPunktMax());
            }
            if (ribbon.getLayoutFrame() == LayoutFrame.RAHMEN || ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
                prepare2DFrame(getPunktMin(), getPunktMax());
            }
            if (ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
                prepare2DGrid(getPunktMin(), getPunktMax());
            }

            // Arrow size is a twentieth of the larger plan extent, at least 1/20. A 400-wide cave
            // gets an arrow of 20, while a cave narrower than 1 still gets 0.05. Only the
            // plan-like branch has an arrow.
            double size = Math.max(1, Math.max(getMaxx() - getMinx(), getMaxy() - getMiny())) / 20;
            if (ribbon.isLayoutNordpfeil()) {
                prepareNordpfeil(caveList, size);
            }
        }
    }

    /*
     * Rechnet Legende für Export Teilblatt
     * ribbon: Singleton für Optionsdaten aus GUI
     * pmin, pmax: Minimum und Maximum der Darstellung
     */
    public void prepareTeilblattLegende(ObservableList<Sheet> caveSheet, ObservableList<Höhle> caveList, String filename, Ribbon ribbon, Punkt pmin, Punkt pmax) {

        // Same layout as prepare2DLegende but bounded by the given sheet area instead of the full
        // extents, and without sheet boundaries. The north arrow is added only when the display
        // type is GRUNDRISS.
        caveFrame.clear();
        caveGrid.clear();

        if (ribbon.isLayoutZeichnung()) {
            return;
        }
        if (ribbon.isLayoutTitel() || ribbon.isLayoutTitelSheet() || ribbon.isLayoutTitelFile()) {
            prepareTitel(caveSheet, caveList, filename, ribbon, pmin, pmax);
        }
        if (ribbon.getLayoutFrame() == LayoutFrame.RAHMEN || ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
            prepare2DFrame(pmin, pmax);
        }
        if (ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
            prepare2DGrid(pmin, pmax);
        }
        if (getDisplayType() == DisplayTypes.GRUNDRISS) {
            // Sized from the sheet bounds passed in, so each exported sheet gets an arrow
            // proportional to its own area.
            double size = Math.max(1, Math.max(pmax.x - pmin.x, pmax.y - pmin.y)) / 20;
            if (ribbon.isLayoutNordpfeil()) {
                prepareNordpfeil(caveList, size);
            }
        }
    }

    /*
     * Rechnet 3D Rahmen und Nordpfeil
     * ribbon: Singleton für Optionsdaten aus GUI
     */
    public void prepare3DLegende(ObservableList<Höhle> caveList, Ribbon ribbon) {
        // The frame box is built for any 3D view. The z ticks and the north arrow follow the
        // ribbon's display type, not this view's own displayType, and are added only for
        // ANIMATION.
        caveFrame.clear();
        caveGrid.clear();

        if (ribbon.getLayoutFrame() == LayoutFrame.RAHMEN || ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
            prepare3DFrame(getPunktMin(), getPunktMax());
        }
        if (ribbon.getDisplayType() == DisplayTypes.ANIMATION) {
            if (ribbon.getLayoutFrame() == LayoutFrame.RASTER) {
                prepare3DGrid(getPunktMin(), getPunktMax());
            }

            double size = Math.max(1, Math.max(getMaxx() - getMinx(), getMaxy() - getMiny())) / 20;
            if (ribbon.isLayoutNordpfeil()) {
                prepareNordpfeil(caveList, size);
            }
        }
    }

    /*
     * Rechnet Profile abhängig von 
     * caveList: Liste der Cave-Objekte
     * caveData: Liste der Daten für Rendering
     * datamodel: Singleton mit Rohdaten zum Berechnen der Profile
     * displayType: Durch User gewählte Ansicht
     * ribbon: Singleton für Optionsdaten aus GUI 
     * farben: Singleton für Farbdaten
     */
    public void prepareProfile(ObservableList<Höhle> caveList, ObservableList<Linie> caveData, DataModel datamodel, DisplayTypes displayType, Ribbon ribbon, Farben farben) {

        // The list is cleared even when profiles are switched off, so disabling them removes stale
        // profile lines on the next call.
        caveProfile.clear();

        if (!ribbon.isLayoutProfile()) {
            return;
        }

        for (Linie linie : caveData) {

            // Ignoriert leere Profile oder Profile bei denen der Richtungsvektor nicht 
            // der ausgewählten Projektion entspricht
            if (linie.getProfilX() == 0 || linie.getProfilY() == 0) {
                // Skips lines without a profile offset. Both offset components must be non-zero,
                // so an offset purely along one axis is also skipped.
                continue;
            }
            // Profile code 1 belongs to the longitudinal section, code 2 to the profile and every
            // other code to the plan. Lines whose code does not match the requested view are left
            // out.
            if (!(displayType == DisplayTypes.LÄNGSSCHNITT && linie.getProfil() == 1
                    || displayType == DisplayTypes.PROFIL && linie.getProfil() == 2
                    || displayType == DisplayTypes.GRUNDRISS && linie.getProfil() != 1 && linie.getProfil() != 2)) {
                continue;
            }

            /* 
             * Verschiebt Profil oder Profil-Querschnitte entlang des 
             * Verschiebungsvektor
             */
            Linie profile = linie.clone();
            // The copy runs from the original station (ref) to that station shifted by the offset.
            // The second offset component moves both y and z, and the first moves x, l and p, so
            // one offset pair serves every view.
            profile.setRefX(linie.getX());
            profile.setRefY(linie.getY());
            profile.setRefZ(linie.getZ());
            profile.setRefL(linie.getL());
            profile.setRefP(linie.getP());
            profile.setX(linie.getX() + linie.getProfilX());
            profile.setY(linie.getY() + linie.getProfilY());
            profile.setZ(linie.getZ() + linie.getProfilY());
            profile.setL(linie.getL() + linie.getProfilX());
            profile.setP(linie.getP() + linie.getProfilX());
            profile.setRefGang(linie.getGang());
            profile.setRefPunkt(linie.getPunkt());
            // As a PROFIL line, drawLines draws it dashed and always draws its cross-sections,
            // while the shadow branch of drawLines skips it.
            profile.setGridType(GridTypes.PROFIL);
            // The copy's cross-section links are reset, so only the cross-sections built below
            // from this line's own widths hang off the profile line.
            profile.setQuerLinks(null);
            profile.setQuerRechts(null);
            profile.setQuerOben(null);
            profile.setQuerUnten(null);

            // Links
            if (linie.getLinks() != 0) {
                // Left cross-section: starts at the shifted station and reaches getLinks() toward
                // smaller x, l and p. With the station at x 10, offset 5 and links 2, it spans x
                // 15 to 13.
                Linie quer = new Linie(
                        linie.getX() + linie.getProfilX(),
                        linie.getY() + linie.getProfilY(),
                        linie.getZ() + linie.getProfilY(),
                        linie.getL() + linie.getProfilX(),
                        linie.getP() + linie.getProfilX(),
                        linie.getX() + linie.getProfilX() - linie.getLinks(),
                        linie.getY() + linie.getProfilY(),
                        linie.getZ() + linie.getProfilY(),
                        linie.getL() + linie.getProfilX() - linie.getLinks(),
                        linie.getP() + linie.getProfilX() - linie.getLinks()
                );
                quer.setCave(linie.getCave());
                quer.setRefGang(linie.getGang());
                quer.setRefPunkt(linie.getPunkt());

                profile.setQuerLinks(quer);
            }
            // Rechts
            if (linie.getRechts() != 0) {
                // Right cross-section: the mirror of the left one, reaching getRechts() toward
                // larger x, l and p.
                Linie quer = new Linie(
                        linie.getX() + linie.getProfilX(),
                        linie.getY() + linie.getProfilY(),
                        linie.getZ() + linie.getProfilY(),
                        linie.getL() + linie.getProfilX(),
                        linie.getP() + linie.getProfilX(),
                        linie.getX() + linie.getProfilX() + linie.getRechts(),
                        linie.getY() + linie.getProfilY(),
                        linie.getZ() + linie.getProfilY(),
                        linie.getL() + linie.getProfilX() + linie.getRechts(),
                        linie.getP() + linie.getProfilX() + linie.getRechts()
                );
                quer.setCave(linie.getCave());
                quer.setRefGang(linie.getGang());
                quer.setRefPunkt(linie.getPunkt());

                profile.setQuerRechts(quer);
            }
            // Oben
            if (linie.getOben() != 0) {
                // Upward cross-section: moves y and z by getOben() and keeps x, l and p, so it
                // shows vertically in the sections and along y in the plan.
                Linie quer = new Linie(
                        linie.getX() + linie.getProfilX(),
                        linie.getY() + linie.getProfilY(),
                        linie.getZ() + linie.getProfilY(),
                        linie.getL() + linie.getProfilX(),
                        linie.getP() + linie.getProfilX(),
                        linie.getX() + linie.getProfilX(),
                        linie.getY() + linie.getProfilY() + linie.getOben(),
                        linie.getZ() + linie.getProfilY() + linie.getOben(),
                        linie.getL() + linie.getProfilX(),
                        linie.getP() + linie.getProfilX()
                );
                quer.setCave(linie.getCave());
                quer.setRefGang(linie.getGang());
                quer.setRefPunkt(linie.getPunkt());

                profile.setQuerOben(quer);
            }
            // Unten
            if (linie.getUnten() != 0) {
                // Downward cross-section: the same as the upward one with getUnten() subtracted.
                Linie quer = new Linie(
                        linie.getX() + linie.getProfilX(),
                        linie.getY() + linie.getProfilY(),
                        linie.getZ() + linie.getProfilY(),
                        linie.getL() + linie.getProfilX(),
                        linie.getP() + linie.getProfilX(),
                        linie.getX() + linie.getProfilX(),
                        linie.getY() + linie.getProfilY() - linie.getUnten(),
                        linie.getZ() + linie.getProfilY() - linie.getUnten(),
                        linie.getL() + linie.getProfilX(),
                        linie.getP() + linie.getProfilX()
                );
                quer.setCave(linie.getCave());
                quer.setRefGang(linie.getGang());
                quer.setRefPunkt(linie.getPunkt());

                profile.setQuerUnten(quer);
            }
            caveProfile.add(profile);

            /*
             *  Verschiebt Profile = Rendern der Daten versetzt
             */
            datamodel.setFilteredCalcLine(linie.getGang(), linie.getPunkt());

            // Ermittelt Drehwinkel Profil
            Matrix tmatrix = new Matrix();
            // Builds a turn from the line's cross-section tilt and azimuth, both taken in radians
            // by Math.sin and Math.cos. The two factor matrices are multiplied into tmatrix, tilt
            // first and azimuth second.
            Matrix matrix = new Matrix();

            tmatrix.Clear();
            matrix.Clear();
            matrix.m[1][1] = -Math.sin(linie.getQuerNeigung());
            matrix.m[1][2] = Math.cos(linie.getQuerNeigung());
            matrix.m[2][1] = Math.cos(linie.getQuerNeigung());
            matrix.m[2][2] = Math.sin(linie.getQuerNeigung());
            tmatrix.Mult(matrix);
            matrix.Clear();
            matrix.m[1][1] = Math.cos(linie.getQuerAzimut());
            matrix.m[1][0] = -Math.sin(linie.getQuerAzimut());
            matrix.m[0][1] = Math.sin(linie.getQuerAzimut());
            matrix.m[0][0] = Math.cos(linie.getQuerAzimut());
            tmatrix.Mult(matrix);

            // Weitere Linien für Profilrendering
            for (Linie hilf : datamodel.getFilteredCalcData()) {
                // Each helper line keeps its start at its own ref point moved by the profile
                // offset. Its end is the start plus its delta turned by tmatrix, with the turned x
                // going into x, l and p and the turned y into y and z.
                Linie hilfslinie = hilf.clone();
                Punkt u = new Punkt(hilf.getDx(), hilf.getDy(), hilf.getDz());
                Punkt v = tmatrix.MultPunkt(u);

                hilfslinie.setRefX(hilf.getRefX() + linie.getProfilX());
                hilfslinie.setRefY(hilf.getRefY() + linie.getProfilY());
                hilfslinie.setRefZ(hilf.getRefZ() + linie.getProfilY());
                hilfslinie.setRefL(hilf.getRefL() + linie.getProfilX());
                hilfslinie.setRefP(hilf.getRefP() + linie.getProfilX());
                hilfslinie.setX(hilf.getRefX() + linie.getProfilX() + v.x);
                hilfslinie.setY(hilf.getRefY() + linie.getProfilY() + v.y);
                hilfslinie.setZ(hilf.getRefZ() + linie.getProfilY() + v.y);
                hilfslinie.setL(hilf.getRefL() + linie.getProfilX() + v.x);
                hilfslinie.setP(hilf.getRefP() + linie.getProfilX() + v.x);

                caveProfile.add(hilfslinie);
            }
        }
    }

    /*
     * Getter Funktionen
     */
    public ObservableList<Linie> getCaveFrame() {
        return caveFrame;
    }

    public ObservableList<Linie> getCaveGrid() {
        return caveGrid;
    }

    public ObservableList<Linie> getCaveProfile() {
        return caveProfile;
    }

    /*
     * Berechnung von Minimum und Maximum über alle Höhlen
     */
    public void calcAnsicht(ObservableList<Höhle> caveList) {
        // found records any cave with lines. foundKoor records any such cave with a non-zero lat
        // or lon, which decides whether caves without coordinates take part in the extents.
        boolean found = false;
        boolean foundKoor = false;

        hülle.clear();

        // An empty cave list gets zero extents and returns before the minimum-size and centre
        // steps, so centre and diameter keep their previous values.
        if (caveList.size() == 0) {
            // Default-Daten
            setMinx(0);
            setMiny(0);
            setMinz(0);
            setMinl(0);
            setMinp(0);
            setMaxx(0);
            setMaxy(0);
            setMaxz(0);
            setMaxl(0);
            setMaxp(0);
            setMaxAusgleich(0);
            setMinDatum(null);
            setMaxDatum(null);
            setGesamtlänge(0);
            setHorizontallänge(0);
            setMesslinien(0);
            setHilfslinien(0);
            setAusgleichlinien(0);
            return;
        }

        /*
         * minimum, maximum auf Default-Setzen
         */
        setMinx(java.lang.Double.MAX_VALUE);
        // Sentinels that make the first Math.min or Math.max adopt the first cave's value. The
        // dates start inverted (LocalDate.MAX and MIN) for the same reason.
        setMiny(java.lang.Double.MAX_VALUE);
        setMinz(java.lang.Double.MAX_VALUE);
        setMinl(java.lang.Double.MAX_VALUE);
        setMinp(java.lang.Double.MAX_VALUE);
        setMaxx(-java.lang.Double.MAX_VALUE);
        setMaxy(-java.lang.Double.MAX_VALUE);
        setMaxz(-java.lang.Double.MAX_VALUE);
        setMaxl(-java.lang.Double.MAX_VALUE);
        setMaxp(-java.lang.Double.MAX_VALUE);
        setMinDatum(LocalDate.MAX);
        setMaxDatum(LocalDate.MIN);
        setMaxAusgleich(0);
        setGesamtlänge(0);
        setHorizontallänge(0);
        setMesslinien(0);
        setHilfslinien(0);
        setAusgleichlinien(0);

        for (Höhle höhle : caveList) {
            if (höhle.isLineFound()) {
                found = true;
                // Caves with coordinates add their own local extents shifted by the cave position.
                // A cave at x 1000 with local minx −20 pushes minx down to 980 at most.
                if (höhle.getLat() != 0 || höhle.getLon() != 0) {
                    foundKoor = true;
                    setMinx(Math.min(getMinx(), höhle.getX() + höhle.getMinx()));
                    setMiny(Math.min(getMiny(), höhle.getY() + höhle.getMiny()));
                    setMinz(Math.min(getMinz(), höhle.getZ() + höhle.getMinz()));
                    setMinl(Math.min(getMinl(), höhle.getLg() + höhle.getMinl()));
                    setMinp(Math.min(getMinp(), höhle.getPg() + höhle.getMinp()));
                    setMaxx(Math.max(getMaxx(), höhle.getX() + höhle.getMaxx()));
                    setMaxy(Math.max(getMaxy(), höhle.getY() + höhle.getMaxy()));
                    setMaxz(Math.max(getMaxz(), höhle.getZ() + höhle.getMaxz()));
                    setMaxl(Math.max(getMaxl(), höhle.getLg() + höhle.getMaxl()));
                    setMaxp(Math.max(getMaxp(), höhle.getPg() + höhle.getMaxp()));

                    // Shifts each hull point of the cave by the cave's x and y before adding it to
                    // the shared hull.
                    ArrayList<Punkt> result = höhle.getHülle().getConvexHull();
                    for (int i = 0; i < result.size(); i++) {
                        hülle.add(result.get(i).x + höhle.getX(), result.get(i).y + höhle.getY());
                    }
                }
                // Dates and totals are gathered from every cave with lines, with or without
                // coordinates. A cave with a null date leaves the range unchanged.
                if (höhle.getMaxDatum() != null && getMaxDatum().compareTo(höhle.getMaxDatum()) < 0) {
                    setMaxDatum(höhle.getMaxDatum());
                }
                if (höhle.getMinDatum() != null && getMinDatum().compareTo(höhle.getMinDatum()) > 0) {
                    setMinDatum(höhle.getMinDatum());
                }
                setMaxAusgleich(Math.max(getMaxAusgleich(), höhle.getMaxAusgleich()));
                setGesamtlänge(getGesamtlänge() + höhle.getGesamtlänge());
                setMesslinien(getMesslinien() + höhle.getMesslinien());
                setHilfslinien(getHilfslinien() + höhle.getHilfslinien());
                setAusgleichlinien(getAusgleichlinien() + höhle.getAusgleichlinien());

            }
        }

        // Keine Höhle mit Koordinaten => Höhlen ohne Koordinaten verwenden
        if (found == true && foundKoor == false) {
            // Second pass used only when no cave with lines has coordinates. The caves are then
            // combined at their own x, y and z positions, in the same way as above.
            for (Höhle höhle : caveList) {
                if (höhle.isLineFound() && höhle.getLat() == 0 && höhle.getLon() == 0) {
                    setMinx(Math.min(getMinx(), höhle.getX() + höhle.getMinx()));
                    setMiny(Math.min(getMiny(), höhle.getY() + höhle.getMiny()));
                    setMinz(Math.min(getMinz(), höhle.getZ() + höhle.getMinz()));
                    setMinl(Math.min(getMinl(), höhle.getLg() + höhle.getMinl()));
                    setMinp(Math.min(getMinp(), höhle.getPg() + höhle.getMinp()));
                    setMaxx(Math.max(getMaxx(), höhle.getX() + höhle.getMaxx()));
                    setMaxy(Math.max(getMaxy(), höhle.getY() + höhle.getMaxy()));
                    setMaxz(Math.max(getMaxz(), höhle.getZ() + höhle.getMaxz()));
                    setMaxl(Math.max(getMaxl(), höhle.getLg() + höhle.getMaxl()));
                    setMaxp(Math.max(getMaxp(), höhle.getPg() + höhle.getMaxp()));

                    ArrayList<Punkt> result = höhle.getHülle().getConvexHull();
                    for (int i = 0; i < result.size(); i++) {
                        hülle.add(result.get(i).x + höhle.getX(), result.get(i).y + höhle.getY());
                    }
                }
            }
        }

        // keine Daten vorhanden => Default-Daten
        if (found == false) {
            // Default-Daten
            setMinx(0);
            // No cave had lines, so the sentinel values are replaced by zero, and the next step
            // widens the zero box to ±10.
            setMiny(0);
            setMinz(0);
            setMinl(0);
            setMinp(0);
            setMaxx(0);
            setMaxy(0);
            setMaxz(0);
            setMaxl(0);
            setMaxp(0);
            setMinDatum(null);
            setMaxDatum(null);
            setMaxAusgleich(0);
            setGesamtlänge(0);
            setHorizontallänge(0);
            setMesslinien(0);
            setHilfslinien(0);
            setAusgleichlinien(0);
        }

        // Mindestausdehnung 10 Meter in jede Richtung
        if (getMinx() == getMaxx() && getMiny() == getMaxy() && getMinz() == getMaxz() && getMinl() == getMaxl() && getMinp() == getMaxp()) {
            // Widens only when every axis is degenerate, so a single station at the origin becomes
            // a box of −10 to 10, while a cave that is flat in z alone keeps zero height.
            setMinx(getMinx() - 10);
            setMiny(getMiny() - 10);
            setMinz(getMinz() - 10);
            setMinl(getMinl() - 10);
            setMinp(getMinp() - 10);
            setMaxx(getMaxx() + 10);
            setMaxy(getMaxy() + 10);
            setMaxz(getMaxz() + 10);
            setMaxl(getMaxl() + 10);
            setMaxp(getMaxp() + 10);
        }

        /*
         * Zentrum und Durchmesser ermitteln
         */
        setZentrumx((getMinx() + getMaxx()) / 2);
        // Centres are the midpoints of the final, possibly widened extents.
        setZentrumy((getMiny() + getMaxy()) / 2);
        setZentrumz((getMinz() + getMaxz()) / 2);
        setZentruml((getMinl() + getMaxl()) / 2);
        setZentrump((getMinp() + getMaxp()) / 2);
        // Diagonal of the 3D box. The widened single-point box of 20 per side gives √(3 · 400) ≈
        // 34.64.
        setDiameter(Math.sqrt((getMaxx() - getMinx()) * (getMaxx() - getMinx())
                + (getMaxy() - getMiny()) * (getMaxy() - getMiny())
                + (getMaxz() - getMinz()) * (getMaxz() - getMinz())));

        // The hull is computed only after every cave's points have been added above.
        hülle.calcConvexHull();
    }

    /*
     * Finale Layout-Berechnung
     * caveList: Liste der Cave-Objekte
     * caveData: Liste der Daten für Rendering
     * displayType: Durch User gewählte Ansicht
     * ribbon: Singleton für Optionsdaten aus GUI 
     * farben: Singleton für Farbdaten
     */
    public void calcLayout(ObservableList<Höhle> caveList, ObservableList<Linie> caveData, DisplayTypes displayType, Ribbon ribbon, Farben farben) {

        // Cave of the previous line, used to place each cave's title only on the first qualifying
        // line after a change of cave.
        Höhle höhle_alt = null;

        /*
         * berechnet die Farben und Beschrifftungen der Linienzüge
         */
        Color farbe = Color.BLACK;
        // farbe and farbIndex carry over between iterations, but each case below sets both, so
        // every line gets values of its own.
        long farbIndex = 0;

        for (Linie linie : caveData) {
            // Linienfarben
            switch (ribbon.getLayoutLineColors()) {
                case LINIEN:
                    farbe = farben.getFarbe(linie.getFarbe());
                    farbIndex = farben.getFarbIndex(linie.getFarbe());
                    break;
                // calcColor stores a raw scale index on the line. getScaleColorIndex then turns
                // that stored index into the final one written back at the end of the loop.
                case TIEFE:
                case DATUM:
                case RING:
                    farbe = calcColor(linie, displayType, ribbon.getLayoutLineColors(), farben);
                    farbIndex = farben.getScaleColorIndex(linie.getColorIndex());
                    break;
                case VERMESSER:
                    farbe = farben.getFarbe_1(linie.getVermesser());
                    farbIndex = farben.getFarbIndex_1(linie.getVermesser());
                    break;
                case EBENE:
                    farbe = farben.getFarbe_1(linie.getEbene());
                    farbIndex = farben.getFarbIndex_1(linie.getEbene());
                    break;
                case HÖHLE:
                    farbe = farben.getFarbe_1(linie.getCave_id());
                    farbIndex = farben.getFarbIndex_1(linie.getCave_id());
                    break;
                case RICHTUNG:
                    // Lines without a station point are helper lines and get the helper colour. A
                    // negative direction selects the left colour and any other value the right
                    // colour.
                    if (linie.getPunkt().isEmpty()) {
                        farbe = farben.getHilfslinienFarbe();
                        farbIndex = farben.getHilfslinienFarbIndex();
                    } else if (linie.getRichtung() < 0) {
                        farbe = farben.getLinksFarbe();
                        farbIndex = farben.getLinksFarbIndex();
                    } else {
                        farbe = farben.getRechtsFarbe();
                        farbIndex = farben.getRechtsFarbIndex();
                    }
                    break;
                case DEFAULT:
                default:
                    // With shadows on in the 2D, map and export views, every line takes the shadow
                    // colour, helper and survey lines alike.
                    if (ribbon.isLayoutSchatten()
                            && (displayType == DisplayTypes.GRUNDRISS
                            || displayType == DisplayTypes.OPENTOPO
                            || displayType == DisplayTypes.MAPS
                            || displayType == DisplayTypes.EXPORT
                            || displayType == DisplayTypes.LÄNGSSCHNITT
                            || displayType == DisplayTypes.PROFIL)) {
                        farbe = farben.getSchattenFarbe();
                        farbIndex = farben.getSchattenFarbIndex();
                    } else if (linie.getPunkt().isEmpty()) {
                        farbe = farben.getHilfslinienFarbe();
                        farbIndex = farben.getHilfslinienFarbIndex();
                    } else {
                        farbe = farben.getLinienFarbe();
                        farbIndex = farben.getLinienFarbIndex();
                    }
                    break;
            }
            // Keeps lines visible against the background. On screen, black turns white on a black
            // background and in the VOLUMEN view. White turns black for printing or on a white
            // background.
            if (farbe.equals(Color.BLACK) && (printing == false) && (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ || ribbon.getDisplayType() == DisplayTypes.VOLUMEN)) {
                farbe = Color.WHITE;
                farbIndex = farben.getFarbIndexWeiss();
            } else if (farbe.equals(Color.WHITE) && (printing == true || ribbon.getLayoutBackground() == LayoutBackground.WEISS)) {
                farbe = Color.BLACK;
                farbIndex = farben.getFarbIndexSchwarz();
            }
            linie.setColor(farbe);
            linie.setColorIndex(farbIndex);

            // Linienbeschriftungen
            String text = "";
            String textAdd = "";
            // Map views get no line labels. Elsewhere the enabled parts are joined with ", ", and
            // empty parts add no separator.
            if (displayType != DisplayTypes.OPENTOPO
                    && displayType != DisplayTypes.MAPS) {

                if (!linie.getPunkt().isEmpty() && ribbon.isLayoutTextLinie()) {
                    textAdd = linie.getNummer();
                    if (!text.isEmpty() && !textAdd.isEmpty()) {
                        text = text + ", ";
                    }
                    text = text + textAdd;
                }
                if (ribbon.isLayoutTextBezeichnung()) {
                    textAdd = linie.getBezeichnung();
                    if (!text.isEmpty() && !textAdd.isEmpty()) {
                        text = text + ", ";
                    }
                    text = text + textAdd;
                }
                if (!linie.getPunkt().isEmpty() && ribbon.isLayoutTextTiefe()) {
                    // With sea-level reference the cave altitude is added. Altitude 800 and z
                    // −35.5 give "764.50 m", formatted in the default locale, so the decimal mark
                    // may be a comma.
                    if (ribbon.getHöhenBezug() == HöhenBezug.SEEHÖHE) {
                        textAdd = String.format("%.2f m", linie.getCave().getAlt() + linie.getZ());
                    } else {
                        textAdd = String.format("%.2f m", linie.getZ());
                    }
                    if (!text.isEmpty() && !textAdd.isEmpty()) {
                        text = text + ", ";
                    }
                    text = text + textAdd;
                }
                if (ribbon.isLayoutTextInfo()) {
                    textAdd = linie.getInfo();
                    if (!text.isEmpty() && !textAdd.isEmpty()) {
                        text = text + ", ";
                    }
                    text = text + textAdd;
                }
                if (ribbon.isLayoutTextMaterial()) {
                    textAdd = linie.getMaterial();
                    if (!text.isEmpty() && !textAdd.isEmpty()) {
                        text = text + ", ";
                    }
                    text = text + textAdd;
                }
                if (ribbon.isLayoutTextMaßnahme()) {
                    textAdd = linie.getMaßnahmen();
                    if (!text.isEmpty() && !textAdd.isEmpty()) {
                        text = text + ", ";
                    }
                    text = text + textAdd;
                }
            }
            // At the cave origin (all three coordinates within 0.01 of zero) and on the first such
            // line of a new cave, the cave title replaces any label built above.
            if (ribbon.isLayoutTextHöhle() && höhle_alt != linie.getCave() && linie.getCave() != null && Math.abs(linie.getX()) < 0.01 && Math.abs(linie.getY()) < 0.01 && Math.abs(linie.getZ()) < 0.01) {
                text = linie.getCave().getTitel();
            }
            linie.setText(text);

            höhle_alt = linie.getCave();
        }
    }

    /*
     * Finale Layout-Berechnung für Frame
     * caveFrame: Liste der aus 2D oder 3D abgeleiteten Frame-Linien
     * farben: Singleton für Farbdaten
     */
    public void calcFrame(ObservableList<Höhle> caveList, ObservableList<Linie> caveFrame, Farben farben) {
        for (Linie linie : caveFrame) {
            // Frame lines are already in world coordinates, so unlike calcLinien no cave origin is
            // added before projection. Every frame line gets the frame colour.
            matrix.MultLinie(linie.getPunktRef3D(), linie.getPunkt3D(), linie.getPunktRefDC(), linie.getPunktDC());
            linie.setColor(farben.getRahmenfarbe());
        }
    }

    /*
     * Finale Layout-Berechnung für Linienzüge
     * caveList: Liste der Cave-Objekte
     * caveData: Liste der Daten für Rendering
     * displayType: Durch User gewählte Ansicht
     * ribbon: Singleton für Optionsdaten aus GUI 
     * farben: Singleton für Farbdaten
     */
    public void calcLinien(ObservableList<Höhle> caveList, ObservableList<Linie> caveData, DisplayTypes displayType, Ribbon ribbon, Farben farben, Setup setup) {
        for (Linie linie : caveData) {
            if (displayType == DisplayTypes.LÄNGSSCHNITT) {
                // Line coordinates are combined with the cave's own origin for the current view
                // (getKoorL, getKoorP or getKoor) before projection. The projected ends land in
                // the line's two DC points, which the draw methods read.
                matrix.MultLinie(linie.getPunktRefL().Add(linie.getCave().getKoorL()), linie.getPunktL().Add(linie.getCave().getKoorL()), linie.getPunktRefDC(), linie.getPunktDC());
            } else if (displayType == DisplayTypes.PROFIL) {
                matrix.MultLinie(linie.getPunktRefP().Add(linie.getCave().getKoorP()), linie.getPunktP().Add(linie.getCave().getKoorP()), linie.getPunktRefDC(), linie.getPunktDC());
            } else {
                matrix.MultLinie(linie.getPunktRef3D().Add(linie.getCave().getKoor()), linie.getPunkt3D().Add(linie.getCave().getKoor()), linie.getPunktRefDC(), linie.getPunktDC());
            }
            if (linie.getQuerLinks() != null) {
                // Cross-sections and boxes copy the line's current colour, so calcLayout must have
                // run before this call for the chosen colouring to apply.
                calcQuer(caveList, linie, linie.getQuerLinks(), ribbon, farben);
            }
            if (linie.getQuerRechts() != null) {
                calcQuer(caveList, linie, linie.getQuerRechts(), ribbon, farben);
            }
            if (linie.getQuerOben() != null) {
                calcQuer(caveList, linie, linie.getQuerOben(), ribbon, farben);
            }
            if (linie.getQuerUnten() != null) {
                calcQuer(caveList, linie, linie.getQuerUnten(), ribbon, farben);
            }
            calcQuader(caveList, linie, ribbon, farben, setup);
        }
    }

    /*
     * Finale Layout-Berechnung für Querschnitt
     * caveList: Liste der Cave-Objekte
     * linie : Messlinie
     * ribbon: Singleton für Optionsdaten aus GUI 
     * farben: Singleton für Farbdaten
     */
    public void calcQuer(ObservableList<Höhle> caveList, Linie linie, Linie quer, Ribbon ribbon, Farben farben) {

        // Chooses the projection from the view's own displayType, not from a parameter, and takes
        // the origin from the parent line's cave.
        if (displayType == DisplayTypes.LÄNGSSCHNITT) {
            matrix.MultLinie(quer.getPunktRefL().Add(linie.getCave().getKoorL()), quer.getPunktL().Add(linie.getCave().getKoorL()), quer.getPunktRefDC(), quer.getPunktDC());
        } else if (displayType == DisplayTypes.PROFIL) {
            matrix.MultLinie(quer.getPunktRefP().Add(linie.getCave().getKoorP()), quer.getPunktP().Add(linie.getCave().getKoorP()), quer.getPunktRefDC(), quer.getPunktDC());
        } else {
            matrix.MultLinie(quer.getPunktRef3D().Add(linie.getCave().getKoor()), quer.getPunkt3D().Add(linie.getCave().getKoor()), quer.getPunktRefDC(), quer.getPunktDC());
        }
        // In DEFAULT and RICHTUNG colouring cross-sections get their own colour. Every other mode
        // repeats the parent line's colour.
        if (ribbon.getLayoutLineColors() == LayoutLineColors.DEFAULT || ribbon.getLayoutLineColors() == LayoutLineColors.RICHTUNG) {
            quer.setColor(farben.getQuerschnittFarbe());
        } else {
            quer.setColor(linie.getColor());
        }

    }

    /*
     * Berechnet die Querschnitts-Quader an Messlinien aus den Querschnittsmaßen
     * 
     * caveList: Liste der Cave-Objekte
     * linie : Messlinie
     * ribbon: Singleton für Optionsdaten aus GUI 
     * farben: Singleton für Farbdaten
     * setup:  Setup bei dem Volumentiefe geändert werden kann ohne 
     *         Neuladen der Daten
     */
    public void calcQuader(ObservableList<Höhle> caveList, Linie linie, Ribbon ribbon, Farben farben, Setup setup) {

        // Emptied first, so a line that has lost its cross-section widths keeps no old box.
        linie.getQuader().clear();

        // Boxes are built only when boxes or shadows are switched on.
        if (!ribbon.isLayoutQuader() && !ribbon.isLayoutSchatten()) {
            return;
        }

        double quer = setup.getVolumenDefault() / 2.0;

        Punkt punkt = new Punkt();
        Punkt refPunkt = new Punkt();
        ObservableList<PunktCave> ecken = FXCollections.observableArrayList();
        ObservableList<Punkt> profil = FXCollections.observableArrayList();

        // Rückwärts verknüpfte Linien: links und rechts tauschen
        double querLinks = linie.getLinks();
        double querRechts = linie.getRechts();
        double querOben = linie.getOben();
        double querUnten = linie.getUnten();
        double querRefLinks = linie.getRefLinks();
        double querRefRechts = linie.getRefRechts();
        double querRefOben = linie.getRefOben();
        double querRefUnten = linie.getRefUnten();
        // For a backward-linked line, left and right are swapped at both ends, so the box is not
        // mirrored relative to the line direction.
        if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
            querLinks = linie.getRechts();
            querRechts = linie.getLinks();
            querRefLinks = linie.getRefRechts();
            querRefRechts = linie.getRefLinks();
        }

        // Keine Profile
        if (querRefLinks == 0 && querRefRechts == 0 && querRefOben == 0 && querRefUnten == 0 && querLinks == 0 && querRechts == 0 && querOben == 0 && querUnten == 0) {
            // No width, height or depth at either end means there is nothing to build.
            return;
        }
        // Länge=0
        if (Math.abs(linie.getLänge()) < 0.01) {
            // A line shorter than 0.01 has no direction to build a box along.
            return;
        }

        /*
         * Volumenberechnung
         */
        if (displayType == DisplayTypes.GRUNDRISS
                || displayType == DisplayTypes.OPENTOPO
                || displayType == DisplayTypes.MAPS
                || displayType == null) {

            // Plan, maps and a null type get a flat outline: the left and right widths at both
            // ends, placed across the line by the azimuth. Heights are ignored here.
            double sinQuerAzimut = Math.sin(linie.getQuerAzimut());
            double cosQuerAzimut = Math.cos(linie.getQuerAzimut());
            double sinQuerNeigung = Math.sin(linie.getQuerNeigung());
            double cosQuerNeigung = Math.cos(linie.getQuerNeigung());
            double sinQuerRefAzimut = Math.sin(linie.getQuerRefAzimut());
            double cosQuerRefAzimut = Math.cos(linie.getQuerRefAzimut());
            double sinQuerRefNeigung = Math.sin(linie.getQuerRefNeigung());
            double cosQuerRefNeigung = Math.cos(linie.getQuerRefNeigung());

            refPunkt.Set(linie.getPunktRef3D());
            punkt.Set(linie.getPunkt3D());

            profil.clear();
            // Corner = end point + right width · (cos az, −sin az). At azimuth 0, right 2 and left
            // 1 around (0, 0), the corners are (2, 0) and (−1, 0). With a zero vertical part the
            // tilt terms drop out.
            profil.add(new Punkt(querRefRechts, 0));
            profil.add(new Punkt(-querRefLinks, 0));
            for (Punkt profilPunkt : profil) {
                PunktCave v = new PunktCave();
                v.x = refPunkt.x + profilPunkt.x * cosQuerRefAzimut - profilPunkt.y * sinQuerRefAzimut * sinQuerRefNeigung;
                v.y = refPunkt.y - profilPunkt.x * sinQuerRefAzimut - profilPunkt.y * cosQuerRefAzimut * sinQuerRefNeigung;
                v.z = refPunkt.z + profilPunkt.y * cosQuerRefNeigung;
                ecken.add(v);
            }
            profil.clear();
            profil.add(new Punkt(querRechts, 0));
            profil.add(new Punkt(-querLinks, 0));
            for (Punkt profilPunkt : profil) {
                PunktCave v = new PunktCave();
                v.x = punkt.x + profilPunkt.x * cosQuerAzimut - profilPunkt.y * sinQuerAzimut * sinQuerNeigung;
                v.y = punkt.y - profilPunkt.x * sinQuerAzimut - profilPunkt.y * cosQuerAzimut * sinQuerNeigung;
                v.z = punkt.z + profilPunkt.y * cosQuerNeigung;
                ecken.add(v);
            }

            //      2------3
            //      |      |
            //      |      |
            //      0------1
            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(1)));
            // Corners 0–1 lie at the ref end and 2–3 at the far end, so the outline goes
            // 0→1→3→2→0.
            linie.getQuader().add(new Linie(ecken.get(1), ecken.get(3)));
            linie.getQuader().add(new Linie(ecken.get(3), ecken.get(2)));
            linie.getQuader().add(new Linie(ecken.get(2), ecken.get(0)));

        } else if (displayType == DisplayTypes.LÄNGSSCHNITT) {

            // The longitudinal section uses the direction angles (getQuerRichtung) instead of the
            // tilt, and only the up and down heights. The L points hold l in x and z in y, as the
            // corner formulas read them.
            double sinQuerAzimut = Math.sin(linie.getQuerAzimut());
            double cosQuerAzimut = Math.cos(linie.getQuerAzimut());
            double sinQuerNeigung = Math.sin(linie.getQuerRichtung());
            double cosQuerNeigung = Math.cos(linie.getQuerRichtung());
            double sinQuerRefAzimut = Math.sin(linie.getQuerRefAzimut());
            double cosQuerRefAzimut = Math.cos(linie.getQuerRefAzimut());
            double sinQuerRefNeigung = Math.sin(linie.getQuerRefRichtung());
            double cosQuerRefNeigung = Math.cos(linie.getQuerRefRichtung());

            refPunkt.Set(linie.getPunktRefL());
            punkt.Set(linie.getPunktL());

            profil.clear();
            profil.add(new Punkt(0, querRefOben));
            profil.add(new Punkt(0, -querRefUnten));
            for (Punkt profilPunkt : profil) {
                PunktCave v = new PunktCave();
                // A vertical offset leans along l by −sin and rises in z by cos. With angle 0 and
                // up 3 at (l 5, z −10), the corner is (5, −7).
                v.l = refPunkt.x - profilPunkt.y * sinQuerRefNeigung;
                v.z = refPunkt.y + profilPunkt.y * cosQuerRefNeigung;
                ecken.add(v);
            }
            profil.clear();
            profil.add(new Punkt(0, querOben));
            profil.add(new Punkt(0, -querUnten));
            for (Punkt profilPunkt : profil) {
                PunktCave v = new PunktCave();
                v.l = punkt.x - profilPunkt.y * sinQuerNeigung;
                v.z = punkt.y + profilPunkt.y * cosQuerNeigung;
                ecken.add(v);
            }

            //      2-------3
            //      |       |
            //      0-------1
            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(1)));
            // Two vertical end lines and two joining lines, one along the top and one along the
            // bottom.
            linie.getQuader().add(new Linie(ecken.get(2), ecken.get(3)));
            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(2)));
            linie.getQuader().add(new Linie(ecken.get(1), ecken.get(3)));

        } else if (displayType == DisplayTypes.PROFIL) {

            // The profile builds the full eight-corner box at both ends, turns it horizontally by
            // the azimuth and projects it onto the cave's profile direction. getProfilg is taken
            // in degrees and converted to radians.
            double sinQuerAzimut = Math.sin(linie.getQuerAzimut());
            double cosQuerAzimut = Math.cos(linie.getQuerAzimut());
            double sinQuerNeigung = Math.sin(linie.getQuerNeigung());
            double cosQuerNeigung = Math.cos(linie.getQuerNeigung());
            double sinQuerRefAzimut = Math.sin(linie.getQuerRefAzimut());
            double cosQuerRefAzimut = Math.cos(linie.getQuerRefAzimut());
            double sinQuerRefNeigung = Math.sin(linie.getQuerRefNeigung());
            double cosQuerRefNeigung = Math.cos(linie.getQuerRefNeigung());

            refPunkt.Set(linie.getPunktRefP());
            punkt.Set(linie.getPunktP());
            double sinAlpha = Math.sin(linie.getCave().getProfilg() * Math.PI / 180.0);
            double cosAlpha = Math.cos(linie.getCave().getProfilg() * Math.PI / 180.0);

            profil.clear();
            profil.add(new Punkt(querRefRechts, querRefOben));
            profil.add(new Punkt(querRefRechts, -querRefUnten));
            profil.add(new Punkt(-querRefLinks, -querRefUnten));
            profil.add(new Punkt(-querRefLinks, querRefOben));
            for (Punkt profilPunkt : profil) {
                PunktCave v = new PunktCave();
                double dx = profilPunkt.x * cosQuerRefAzimut - profilPunkt.y * sinQuerRefAzimut * sinQuerRefNeigung;
                double dy = -profilPunkt.x * sinQuerRefAzimut - profilPunkt.y * cosQuerRefAzimut * sinQuerRefNeigung;
                // p is the end coordinate plus the horizontal offset turned by the profile angle.
                // At angle 0 only dx counts, so the corner at the right width 2 and azimuth 0
                // moves p by 2.
                v.p = refPunkt.x + dx * cosAlpha - dy * sinAlpha;
                v.z = refPunkt.y + profilPunkt.y * cosQuerRefNeigung;
                ecken.add(v);
            }
            profil.clear();
            profil.add(new Punkt(querRechts, querOben));
            profil.add(new Punkt(querRechts, -querUnten));
            profil.add(new Punkt(-querLinks, -querUnten));
            profil.add(new Punkt(-querLinks, querOben));
            for (Punkt profilPunkt : profil) {
                PunktCave v = new PunktCave();
                double dx = profilPunkt.x * cosQuerAzimut - profilPunkt.y * sinQuerAzimut * sinQuerNeigung;
                double dy = -profilPunkt.x * sinQuerAzimut - profilPunkt.y * cosQuerAzimut * sinQuerNeigung;
                v.p = punkt.x + dx * cosAlpha - dy * sinAlpha;
                v.z = punkt.y + profilPunkt.y * cosQuerNeigung;
                ecken.add(v);
            }

            //      0------1
            //      |      |
            //      |      |
            //      3------2  HINTEN
            //
            //      4------5
            //      |      |
            //      |      |
            //      7------6  VORNE
            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(1)));
            // Corners 0–3 form the ref end (HINTEN) and 4–7 the far end (VORNE). Four edges close
            // each ring and four join matching corners.
            linie.getQuader().add(new Linie(ecken.get(1), ecken.get(2)));
            linie.getQuader().add(new Linie(ecken.get(2), ecken.get(3)));
            linie.getQuader().add(new Linie(ecken.get(3), ecken.get(0)));
            linie.getQuader().add(new Linie(ecken.get(4), ecken.get(5)));
            linie.getQuader().add(new Linie(ecken.get(5), ecken.get(6)));
            linie.getQuader().add(new Linie(ecken.get(6), ecken.get(7)));
            linie.getQuader().add(new Linie(ecken.get(7), ecken.get(4)));
            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(4)));
            linie.getQuader().add(new Linie(ecken.get(1), ecken.get(5)));
            linie.getQuader().add(new Linie(ecken.get(2), ecken.get(6)));
            linie.getQuader().add(new Linie(ecken.get(3), ecken.get(7)));

        } else {
            // 3D views build eight corners per end, each offset by its width along the azimuth and
            // its height through the tilt, and join them into a 12-edge box.
            double sinQuerAzimut = Math.sin(linie.getQuerAzimut());
            double cosQuerAzimut = Math.cos(linie.getQuerAzimut());
            double sinQuerNeigung = Math.sin(linie.getQuerNeigung());
            double cosQuerNeigung = Math.cos(linie.getQuerNeigung());
            double sinQuerRefAzimut = Math.sin(linie.getQuerRefAzimut());
            double cosQuerRefAzimut = Math.cos(linie.getQuerRefAzimut());
            double sinQuerRefNeigung = Math.sin(linie.getQuerRefNeigung());
            double cosQuerRefNeigung = Math.cos(linie.getQuerRefNeigung());

            refPunkt.Set(linie.getPunktRef3D());
            punkt.Set(linie.getPunkt3D());

            profil.clear();
            profil.add(new Punkt(querRefRechts, querRefOben));
            profil.add(new Punkt(querRefRechts, -querRefUnten));
            profil.add(new Punkt(-querRefLinks, -querRefUnten));
            profil.add(new Punkt(-querRefLinks, querRefOben));
            for (Punkt profilPunkt : profil) {
                PunktCave v = new PunktCave();
                v.x = refPunkt.x + profilPunkt.x * cosQuerRefAzimut - profilPunkt.y * sinQuerRefAzimut * sinQuerRefNeigung;
                v.y = refPunkt.y - profilPunkt.x * sinQuerRefAzimut - profilPunkt.y * cosQuerRefAzimut * sinQuerRefNeigung;
                v.z = refPunkt.z + profilPunkt.y * cosQuerRefNeigung;
                ecken.add(v);
            }
            profil.clear();
            profil.add(new Punkt(querRechts, querOben));
            profil.add(new Punkt(querRechts, -querUnten));
            profil.add(new Punkt(-querLinks, -querUnten));
            profil.add(new Punkt(-querLinks, querOben));
            for (Punkt profilPunkt : profil) {
                PunktCave v = new PunktCave();
                v.x = punkt.x + profilPunkt.x * cosQuerAzimut - profilPunkt.y * sinQuerAzimut * sinQuerNeigung;
                v.y = punkt.y - profilPunkt.x * sinQuerAzimut - profilPunkt.y * cosQuerAzimut * sinQuerNeigung;
                v.z = punkt.z + profilPunkt.y * cosQuerNeigung;
                ecken.add(v);
            }

            //      0------1
            //      |      |
            //      |      |
            //      3------2  HINTEN
            //
            //      4------5
            //      |      |
            //      |      |
            //      7------6  VORNE
            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(1)));
            linie.getQuader().add(new Linie(ecken.get(1), ecken.get(2)));
            linie.getQuader().add(new Linie(ecken.get(2), ecken.get(3)));
            linie.getQuader().add(new Linie(ecken.get(3), ecken.get(0)));
            linie.getQuader().add(new Linie(ecken.get(4), ecken.get(5)));
            linie.getQuader().add(new Linie(ecken.get(5), ecken.get(6)));
            linie.getQuader().add(new Linie(ecken.get(6), ecken.get(7)));
            linie.getQuader().add(new Linie(ecken.get(7), ecken.get(4)));
            linie.getQuader().add(new Linie(ecken.get(0), ecken.get(4)));
            linie.getQuader().add(new Linie(ecken.get(1), ecken.get(5)));
            linie.getQuader().add(new Linie(ecken.get(2), ecken.get(6)));
            linie.getQuader().add(new Linie(ecken.get(3), ecken.get(7)));

        }
        // Box edges are projected and coloured in the same way as cross-sections in calcQuer, so
        // they follow the same view and colouring rules.
        for (Linie l : linie.getQuader()) {
            if (displayType == DisplayTypes.LÄNGSSCHNITT) {
                matrix.MultLinie(l.getPunktRefL().Add(linie.getCave().getKoorL()), l.getPunktL().Add(linie.getCave().getKoorL()), l.getPunktRefDC(), l.getPunktDC());
            } else if (displayType == DisplayTypes.PROFIL) {
                matrix.MultLinie(l.getPunktRefP().Add(linie.getCave().getKoorP()), l.getPunktP().Add(linie.getCave().getKoorP()), l.getPunktRefDC(), l.getPunktDC());
            } else {
                matrix.MultLinie(l.getPunktRef3D().Add(linie.getCave().getKoor()), l.getPunkt3D().Add(linie.getCave().getKoor()), l.getPunktRefDC(), l.getPunktDC());
            }
            if (ribbon.getLayoutLineColors() == LayoutLineColors.DEFAULT || ribbon.getLayoutLineColors() == LayoutLineColors.RICHTUNG) {
                l.setColor(farben.getQuerschnittFarbe());
            } else {
                l.setColor(linie.getColor());
            }
        }
    }
    
    public void clearVolumes() {
        // Empties both parallel lists together, which keeps them aligned for calcFrameVolumes and
        // Envelope.build to append to.
        volumes.clear();
        volumesLinien.clear();
    }

    /*
     * Berechnet die Hüllkörper (Volumen) der Messlinien
     * caveData: Liste der Daten für Rendering
     * setup:  Setup bei dem Volumentiefe geändert werden kann ohne 
     *         Neuladen der Daten
     */
    public void calcEnvelopes(ObservableList<Höhle> caveList, ObservableList<Linie> caveData, double width, double height, Setup setup, Ribbon ribbon, double texture_height, long colourIndex) {
        Envelope envelope = new Envelope();
        // Passes this view's depth extent (minz, maxz) and its two shared volume lists.
        // Envelope.build appends to them, so clearVolumes decides when old volumes go.
        envelope.build(caveData, setup, ribbon, texture_height, minz, maxz, volumes, volumesLinien, colourIndex);
    }

    public void calcAreas(ObservableList<Linie> caveData, Setup setup, Ribbon ribbon) {
        // Cleared before the checks, so switching shadows off or changing to another view removes
        // the old areas.
        areas.clear();
        areasLinien.clear();
        if (!ribbon.isLayoutSchatten()) {
            return;
        }
        if (displayType != DisplayTypes.GRUNDRISS
                && displayType != DisplayTypes.OPENTOPO
                && displayType != DisplayTypes.MAPS
                && displayType != DisplayTypes.LÄNGSSCHNITT
                && displayType != DisplayTypes.PROFIL) {
            return;
        }

        // Only the plan, map, longitudinal section and profile views get areas. Area.build fills
        // the parallel areas and areasLinien lists for the current displayType.
        Area area = new Area();
        area.build(caveData, setup, ribbon, displayType, areas, areasLinien);
    }

    /*
     * Berechnung der Mesh-Volumen der Rahmenlinien
     * Jede Rahmenlinie wird zu einem dünnen Quader
     * 
     * caveFrame: Liste der Rahmenlinien
     */
    public void calcFrameVolumes(ObservableList<Linie> caveFrame, double width, double height, Setup setup, Ribbon ribbon, double texture_height) {

        double d;
        Punkt v = new Punkt();
        Punkt punkt = new Punkt();
        Punkt refPunkt = new Punkt();

        // Beam half-thickness is 1/2000 of the diagonal, so a diagonal of 500 gives beams 0.5
        // thick around each frame edge.
        d = getDiameter() / 2000;
        for (Linie frame : caveFrame) {
            punkt.Set(frame.getPunkt3D());
            refPunkt.Set(frame.getPunktRef3D());
            TriangleMesh volume = new TriangleMesh();
            // One texture coordinate at (0, 0), which every face vertex below references with
            // index 0.
            volume.getTexCoords().addAll(0, 0);

            v.x = Math.min(punkt.x, refPunkt.x) - d;
            v.y = Math.min(punkt.y, refPunkt.y) - d;
            v.z = Math.min(punkt.z, refPunkt.z) - d;
            // Corners of the line's padded bounding box. Index = 4·(x at max) + 2·(y at max) + (z
            // at max), so 0 is all minimum and 7 all maximum.
            volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z); // 0

            v.x = Math.min(punkt.x, refPunkt.x) - d;
            v.y = Math.min(punkt.y, refPunkt.y) - d;
            v.z = Math.max(punkt.z, refPunkt.z) + d;
            volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z); // 1

            v.x = Math.min(punkt.x, refPunkt.x) - d;
            v.y = Math.max(punkt.y, refPunkt.y) + d;
            v.z = Math.min(punkt.z, refPunkt.z) - d;
            volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z); // 2

            v.x = Math.min(punkt.x, refPunkt.x) - d;
            v.y = Math.max(punkt.y, refPunkt.y) + d;
            v.z = Math.max(punkt.z, refPunkt.z) + d;
            volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z); // 3

            v.x = Math.max(punkt.x, refPunkt.x) + d;
            v.y = Math.min(punkt.y, refPunkt.y) - d;
            v.z = Math.min(punkt.z, refPunkt.z) - d;
            volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z);  //4

            v.x = Math.max(punkt.x, refPunkt.x) + d;
            v.y = Math.min(punkt.y, refPunkt.y) - d;
            v.z = Math.max(punkt.z, refPunkt.z) + d;
            volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z); // 5

            v.x = Math.max(punkt.x, refPunkt.x) + d;
            v.y = Math.max(punkt.y, refPunkt.y) + d;
            v.z = Math.min(punkt.z, refPunkt.z) - d;
            volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z); // 6

            v.x = Math.max(punkt.x, refPunkt.x) + d;
            v.y = Math.max(punkt.y, refPunkt.y) + d;
            v.z = Math.max(punkt.z, refPunkt.z) + d;
            volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z); // 7

            // Each face is three (point, texture) index pairs. Two triangles cover each of the six
            // box sides, giving 12 faces.
            volume.getFaces().addAll(0, 0, 1, 0, 2, 0);
            volume.getFaces().addAll(3, 0, 2, 0, 1, 0);
            volume.getFaces().addAll(4, 0, 6, 0, 5, 0);
            volume.getFaces().addAll(7, 0, 5, 0, 6, 0);
            volume.getFaces().addAll(1, 0, 0, 0, 4, 0);
            volume.getFaces().addAll(4, 0, 5, 0, 1, 0);
            volume.getFaces().addAll(2, 0, 7, 0, 6, 0);
            volume.getFaces().addAll(2, 0, 3, 0, 7, 0);
            volume.getFaces().addAll(3, 0, 1, 0, 5, 0);
            volume.getFaces().addAll(3, 0, 5, 0, 7, 0);
            volume.getFaces().addAll(4, 0, 2, 0, 6, 0);
            volume.getFaces().addAll(2, 0, 4, 0, 0, 0);

            // The mesh and its frame line are appended at the same position, which keeps volumes
            // and volumesLinien aligned.
            volumes.add(volume);

            frame.setColorIndex(35);
            volumesLinien.add(frame);
        }
    }

    /*
     * Finale Layout-Berechnung für Profile
     * caveProfile: berechnete Daten für Profilrendering
     */
    public void calcProfile(ObservableList<Höhle> caveList, ObservableList<Linie> caveProfile, Ribbon ribbon, Farben farben) {
        // Projects profile lines the way calcLinien projects survey lines, including their
        // cross-sections, but builds no boxes.
        for (Linie linie : caveProfile) {
            if (displayType == DisplayTypes.LÄNGSSCHNITT) {
                matrix.MultLinie(linie.getPunktRefL().Add(linie.getCave().getKoorL()), linie.getPunktL().Add(linie.getCave().getKoorL()), linie.getPunktRefDC(), linie.getPunktDC());
            } else if (displayType == DisplayTypes.PROFIL) {
                matrix.MultLinie(linie.getPunktRefP().Add(linie.getCave().getKoorP()), linie.getPunktP().Add(linie.getCave().getKoorP()), linie.getPunktRefDC(), linie.getPunktDC());
            } else {
                matrix.MultLinie(linie.getPunktRef3D().Add(linie.getCave().getKoor()), linie.getPunkt3D().Add(linie.getCave().getKoor()), linie.getPunktRefDC(), linie.getPunktDC());
            }
            if (linie.getQuerLinks() != null) {
                calcQuer(caveList, linie, linie.getQuerLinks(), ribbon, farben);
            }
            if (linie.getQuerRechts() != null) {
                calcQuer(caveList, linie, linie.getQuerRechts(), ribbon, farben);
            }
            if (linie.getQuerOben() != null) {
                calcQuer(caveList, linie, linie.getQuerOben(), ribbon, farben);
            }
            if (linie.getQuerUnten() != null) {
                calcQuer(caveList, linie, linie.getQuerUnten(), ribbon, farben);
            }
        }
    }

    /*
     * Finale Layout-Berechnung für Grid
     * caveGrid: Liste mit den Linien des Grid
     */
    public void calcGrid(ObservableList<Höhle> caveList, ObservableList<Linie> caveFrame, Farben farben) {
        for (Linie linie : caveFrame) {
            // Grid lines are world coordinates with no cave origin added and are all coloured with
            // the frame colour.
            matrix.MultLinie(linie.getPunktRef3D(), linie.getPunkt3D(), linie.getPunktRefDC(), linie.getPunktDC());
            linie.setColor(farben.getRahmenfarbe());
        }

    }

    /*
     * Finale Layout-Berechnung für Contour (Projektion entlang z-Achse)
     */
    public void calcContour(ObservableList<Höhle> caveList, ObservableList<Linie> caveContour, Farben farben, Ribbon ribbon) {
        // Contour points are moved by the first cave's UTM position, so caveList must not be
        // empty.
        double x = caveList.get(0).getUtmX();
        double y = caveList.get(0).getUtmY();
        double z;
        // The height reference depends on the ribbon setting. Sea-level mode uses the cave z minus
        // its altitude, and any other setting uses the altitude itself.
        if (ribbon.getHöhenBezug() == HöhenBezug.SEEHÖHE) {
            z = caveList.get(0).getZ() - caveList.get(0).getAlt();
        } else {
            z = caveList.get(0).getAlt();
        }
        Color color;
        if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
            // One fixed colour for a black background and another for all other backgrounds,
            // applied to every contour line.
            color = Color.web("0xcc8033a0");
        } else {
            color = Color.web("0xffa040a0");
        }

        for (Linie linie : caveContour) {
            Punkt p1 = new Punkt(linie.getRefX() - x, linie.getRefY() - y, linie.getRefZ() - z);
            Punkt p2 = new Punkt(linie.getX() - x, linie.getY() - y, linie.getZ() - z);

            matrix.MultLinie(p1, p2, linie.getPunktRefDC(), linie.getPunktDC());
            linie.setColor(color);
        }

    }

    public Color calcBackground(Ribbon ribbon) {
        // Printing always yields white, whatever background the ribbon selects.
        if (printing == false && ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }

    /*
     * Ermittelt die Farbe einer Linie aus der Farbskala
     * nach Tiefe, Datum oder Ringschluss-Ausgleich
     */
    public Color calcColor(Linie linie, DisplayTypes displayType, LayoutLineColors layoutlineColor, Farben farben) {

        /*
         * DEFAULT: Tiefe
         */
        double range;
        switch (layoutlineColor) {
            case DATUM:
                if (linie.getDatum() == null || getMinDatum() == null || getMaxDatum() == null || getMaxDatum().equals(getMinDatum())) {
                    range = 1.0;
                } else {
                    range = 1.0 - (double) ChronoUnit.DAYS.between(getMinDatum(), linie.getDatum())
                            / (double) ChronoUnit.DAYS.between(getMinDatum(), getMaxDatum());
                }
                break;
            case RING:
                if (getMaxAusgleich() < 0.0001) {
                    linie.setColorIndex(farben.getRahmenFarbIndex());
                    return farben.getRahmenfarbe();
                } else if (linie.getAusgleich() < 0.0001) {
                    linie.setColorIndex(farben.getRahmenFarbIndex());
                    return farben.getRahmenfarbe();
                } else {
                    range = linie.getAusgleich() / getMaxAusgleich();
                }
                break;
            default:
                if (getMaxz() == getMinz()) {
                    range = 0;
                } else {
                    range = (linie.getZ() + linie.getCave().getZ() - getMinz()) / (getMaxz() - getMinz());
                }
                break;
        }

        range = Math.max(0.0, Math.min(0.999, range));

        if (displayType == DisplayTypes.VOLUMEN || displayType == DisplayTypes.EXPORT) {
            linie.setColorIndex((long) Math.floor(range * 16.0));
        } else {
            linie.setColorIndex(0);
        }
        return farben.getScaleColor(range);
    }

    /*
     * Sortiert Linien-Liste nach Tiefe zur Anzeige und zum Picken
     */
    public ObservableList<Linie> zSortLines(ObservableList<Linie> lines) {

        long miliSecond = System.currentTimeMillis();

        // The SortedList is a live view of the given list, ordered by descending DC z, with null
        // entries first. It follows later changes to the source.
        SortedList<Linie> zSortLines = new SortedList<>(lines);
        zSortLines.setComparator(new Comparator<Linie>() {
            @Override
            public int compare(Linie o1, Linie o2) {
                if (o1 == null && o2 == null) {
                    return 0;
                } else if (o1 == null) {
                    return -1;
                } else if (o2 == null) {
                    return 1;
                }

                if (o1.getPunktDC().z > o2.getPunktDC().z) {
                    return -1;
                } else if (o1.getPunktDC().z < o2.getPunktDC().z) {
                    return 1;
                }
                return 0;
            }
        });
        return zSortLines;
    }

    /*
     * Sortiert Linien-Liste nach Z zur Anzeige und zum Picken
     */
    public ObservableList<Linie> zSortMapLines(ObservableList<Linie> lines) {

        long miliSecond = System.currentTimeMillis();

        // Orders by world z, lowest first, instead of by the projected depth, again as a live view
        // with null entries first.
        SortedList<Linie> zSortLines = new SortedList<>(lines);
        zSortLines.setComparator(new Comparator<Linie>() {
            @Override
            public int compare(Linie o1, Linie o2) {
                if (o1 == null && o2 == null) {
                    return 0;
                } else if (o1 == null) {
                    return -1;
                } else if (o2 == null) {
                    return 1;
                }

                if (o1.getZ() < o2.getZ()) {
                    return -1;
                } else if (o1.getZ() > o2.getZ()) {
                    return 1;
                }
                return 0;
            }
        });
        return zSortLines;
    }

    /*
     * Zeichnet Hintergrund nach Grafikauswahl
     * 
     * ribbon: Singleton für GUI-Daten
     */
    public void drawBackground(GraphicsContext gc, double width, double height, Ribbon ribbon) {
        // The grey background is a vertical gradient over the whole canvas, using proportional
        // coordinates 0 to 1. Printing or any other choice fills a single colour from
        // calcBackground.
        if (printing == false && ribbon.getLayoutBackground() == LayoutBackground.GRAU) {
            gc.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                    new Stop(0f, Color.web("#444444")),
                    new Stop(1f, Color.web("#aaaaaa"))));
        } else {
            gc.setFill(calcBackground(ribbon));
        }
        gc.fillRect(0, 0, width, height);
    }

    /*
     * Zeichnet Flächen, nach Tiefe sortiert
     */
    public void drawAreas(GraphicsContext gc, double width, double height) {

        // Returns without changing the GraphicsContext when there are no areas.
        if (areas.isEmpty()) {
            return;
        }

        if (displayType == DisplayTypes.OPENTOPO
                || displayType == DisplayTypes.MAPS) {
            // Map views stroke four times as thick as the other views: scale · 2 against scale /
            // 2, never below 1 pixel.
            gc.setLineWidth(Math.max(1, scale * 2));
        } else {
            gc.setLineWidth(Math.max(1, scale / 2));
        }
        gc.setLineDashes(null);

        int n = areas.size();
        double[][] xs = new double[n][];
        double[][] ys = new double[n][];
        double[] zs = new double[n];
        Integer[] order = new Integer[n];

        for (int i = 0; i < n; i++) {
            ObservableList<Punkt> polygon = areas.get(i);
            xs[i] = new double[polygon.size()];
            ys[i] = new double[polygon.size()];
            for (int j = 0; j < polygon.size(); j++) {
                // Screen x is the canvas centre plus DC x, and screen y is the centre minus DC y
                // because canvas y grows downward. The first vertex's depth stands for the whole
                // polygon.
                Punkt dc = matrix.MultPunkt(polygon.get(j));
                xs[i][j] = width / 2 + dc.x;
                ys[i][j] = height / 2 - dc.y;
                if (j == 0) {
                    zs[i] = dc.z;
                }
            }
            order[i] = i;
        }

        // Sorts indices by descending depth, so polygons with larger DC z are painted first and
        // later ones cover them.
        Arrays.sort(order, (a, b) -> Double.compare(zs[b], zs[a]));

        for (int idx : order) {
            // The colour comes from the line at the polygon's own index, so the sort keeps
            // polygons and their lines paired.
            Linie linie = areasLinien.get(idx);

            gc.setFill(linie.getColor());
            gc.setStroke(linie.getColor());

            gc.fillPolygon(xs[idx], ys[idx], xs[idx].length);
            gc.strokePolygon(xs[idx], ys[idx], xs[idx].length);
        }
    }

    /*
     * Zeichnet Linien für Picken oder zum Anzeigen im 2D oder 3D Projektion
     */
    public void drawLines(ObservableList<Linie> lines, GraphicsContext gc, double width, double height, Ribbon ribbon) {

        // Resetting the last label position lets the first label always pass the crowding test.
        x_alt = Double.MAX_VALUE;
        y_alt = Double.MAX_VALUE;

        gc.setTextAlign(TextAlignment.LEFT);
        // Linienbreite
        if (displayType == DisplayTypes.OPENTOPO
                || displayType == DisplayTypes.MAPS) {
            gc.setLineWidth(Math.max(1, scale * 2));
            gc.setFont(Font.font("System", FontWeight.BOLD, 12));
        } else {
            gc.setLineWidth(Math.max(1, scale / 2));
            gc.setFont(Font.font("System"));
        }

        // Flächenlinien als Set für schnelles Nachschlagen
        Set<Linie> flächenLinien = new HashSet<>(areasLinien);

        // Dashes are reset for each line because a previous profile line may have turned them on.
        for (Linie linie : lines) {
            gc.setLineDashes(null);

            // Schatten
            if (ribbon.isLayoutSchatten() && (displayType == DisplayTypes.GRUNDRISS
                    || displayType == DisplayTypes.OPENTOPO
                    || displayType == DisplayTypes.MAPS
                    || displayType == DisplayTypes.LÄNGSSCHNITT
                    || displayType == DisplayTypes.PROFIL)) {
                // Shadow mode draws only survey lines that are not already areas and not profile
                // lines. Cross-sections, boxes and helper lines are left out.
                if (!flächenLinien.contains(linie) && !linie.getPunkt().isEmpty() && linie.getGridType() != GridTypes.PROFIL) {
                    double refx = width / 2 + linie.getPunktRefDC().x;
                    double refy = height / 2 - linie.getPunktRefDC().y;
                    double x = width / 2 + linie.getPunktDC().x;
                    double y = height / 2 - linie.getPunktDC().y;
                    if (linie.getPunktDC().z != -1) {
                        gc.setStroke(linie.getColor());
                        gc.strokeLine(refx, refy, x, y);
                    }
                }
                if (!linie.getText().isEmpty()) {
                    double x = width / 2 + linie.getPunktDC().x;
                    double y = height / 2 - linie.getPunktDC().y;
                    // A label is skipped when it lies within 12·scale of the previous label on
                    // both axes or outside the canvas. At scale 1, a label 5 px right and 8 px
                    // below the last one is dropped.
                    if (linie.getPunktDC().z != -1
                            && (Math.abs(x - x_alt) >= scale * 12 || Math.abs(y - y_alt) >= scale * 12)
                            && x >= 0 && x <= width && y >= 0 && y <= height) {
                        gc.setFill(linie.getColor());
                        gc.fillText(linie.getText(), x + scale * 6, y - scale * 6);
                    }
                    // The last position is updated even for a dropped label, so a dense run of
                    // stations keeps dropping labels until the run moves 12·scale away.
                    x_alt = x;
                    y_alt = y;
                }
            } else {
                // Querschnitte
                if ((ribbon.getLayoutLinien() == LayoutLinien.ALLE
                        || ribbon.getLayoutLinien() == LayoutLinien.QUERSCHNITTE)) {
                    // Left and right cross-sections are hidden in the longitudinal section, and up
                    // and down in plan and map views, except on profile lines, which always show
                    // all four.
                    if (linie.getQuerLinks() != null && (displayType != DisplayTypes.LÄNGSSCHNITT || linie.getGridType() == GridTypes.PROFIL)) {
                        drawQuer(linie.getQuerLinks(), gc, width, height);
                    }
                    if (linie.getQuerRechts() != null && (displayType != DisplayTypes.LÄNGSSCHNITT || linie.getGridType() == GridTypes.PROFIL)) {
                        drawQuer(linie.getQuerRechts(), gc, width, height);
                    }
                    if (linie.getQuerOben() != null && ((displayType != DisplayTypes.GRUNDRISS && displayType != DisplayTypes.OPENTOPO && displayType != DisplayTypes.MAPS) || linie.getGridType() == GridTypes.PROFIL)) {
                        drawQuer(linie.getQuerOben(), gc, width, height);
                    }
                    if (linie.getQuerUnten() != null && ((displayType != DisplayTypes.GRUNDRISS && displayType != DisplayTypes.OPENTOPO && displayType != DisplayTypes.MAPS) || linie.getGridType() == GridTypes.PROFIL)) {
                        drawQuer(linie.getQuerUnten(), gc, width, height);
                    }
                }
                // Quader
                if (ribbon.isLayoutQuader()) {
                    for (Linie l : linie.getQuader()) {
                        drawQuer(l, gc, width, height);
                    }
                }
                // Profile lines are dashed outside map views. The dash stays set for the line
                // drawn below and is reset at the next iteration.
                if (linie.getGridType() == GridTypes.PROFIL && displayType != DisplayTypes.OPENTOPO && displayType != DisplayTypes.MAPS) {
                    gc.setLineDashes(scale * 8, scale * 8);
                }

                // Messlinien
                if (!linie.getPunkt().isEmpty() || ribbon.getLayoutLinien() == LayoutLinien.ALLE || ribbon.getLayoutLinien() == LayoutLinien.HILFSLINIEN) {
                    // Survey lines are always drawn. Helper lines are drawn only when the ribbon
                    // shows all lines or helper lines.
                    double refx = width / 2 + linie.getPunktRefDC().x;
                    double refy = height / 2 - linie.getPunktRefDC().y;
                    double x = width / 2 + linie.getPunktDC().x;
                    double y = height / 2 - linie.getPunktDC().y;
                    if (linie.getPunktDC().z != -1) {
                        gc.setStroke(linie.getColor());
                        gc.strokeLine(refx, refy, x, y);
                    }
                    if (!linie.getText().isEmpty()) {
                        if (linie.getPunktDC().z != -1
                                && (Math.abs(x - x_alt) >= scale * 12 || Math.abs(y - y_alt) >= scale * 12)
                                && x >= 0 && x <= width && y >= 0 && y <= height) {
                            gc.setFill(linie.getColor());
                            gc.fillText(linie.getText(), x + scale * 6, y - scale * 6);
                        }
                        x_alt = x;
                        y_alt = y;
                    }
                }
            }
        }

        // Resets line dashes
        gc.setLineDashes(null);
        // Resets font
        gc.setFont(Font.font("System"));
    }

    /*
     * Zeichnet Messlinien in Grau
     */
    public void drawGrayLines(ObservableList<Linie> lines, GraphicsContext gc, double width, double height, Ribbon ribbon) {
        // Draws only survey lines, all in one grey, with no labels, cross-sections or dashes.
        x_alt = Double.MAX_VALUE;
        y_alt = Double.MAX_VALUE;

        gc.setTextAlign(TextAlignment.LEFT);
        // Linienbreite
        if (displayType == DisplayTypes.OPENTOPO
                || displayType == DisplayTypes.MAPS) {
            gc.setLineWidth(Math.max(1, scale * 2));
        } else {
            gc.setLineWidth(Math.max(1, scale / 2));
        }
        Color gray;
        // Printing gets plain grey, a black screen background light grey, and any other background
        // dim grey.
        if (isPrinting()) {
            gray = Color.GRAY;
        } else if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
            gray = Color.LIGHTGRAY;
        } else {
            gray = Color.DIMGRAY;
        }

        for (Linie linie : lines) {
            gc.setLineDashes(null);

            if (!linie.getPunkt().isEmpty()) {
                double refx = width / 2 + linie.getPunktRefDC().x;
                double refy = height / 2 - linie.getPunktRefDC().y;
                double x = width / 2 + linie.getPunktDC().x;
                double y = height / 2 - linie.getPunktDC().y;
                if (linie.getPunktDC().z != -1) {
                    gc.setStroke(gray);
                    gc.strokeLine(refx, refy, x, y);
                }
            }
        }
    }

    /*
     * Zeichnet Marker
     */
    public void drawMarkers(ObservableList<Linie> lines, GraphicsContext gc, double width, double height, Ribbon ribbon) {

        // Markers use a fixed spacing of 12 pixels, not scaled by scale, and skip stations outside
        // the canvas.
        x_alt = Double.MAX_VALUE;
        y_alt = Double.MAX_VALUE;

        gc.setLineWidth(Math.max(1, scale / 2));
        gc.setLineDashes(null);

        for (Linie linie : lines) {
            if (!linie.getPunkt().isEmpty()) {
                double refx = width / 2 + linie.getPunktRefDC().x;
                double refy = height / 2 - linie.getPunktRefDC().y;
                double x = width / 2 + linie.getPunktDC().x;
                double y = height / 2 - linie.getPunktDC().y;
                if (linie.getPunktDC().z != -1
                        && (Math.abs(x - x_alt) >= 12 || Math.abs(y - y_alt) >= 12) && x >= 0 && x <= width && y >= 0 && y <= height) {
                    gc.setStroke(linie.getColor());
                    // A line whose reference gang and point equal its own gets an × of 8·scale.
                    if (ribbon.getLayoutMarkierung() == LayoutMarkierung.LINIEN && linie.getRefGang() == linie.getGang() && linie.getRefPunkt().equals(linie.getPunkt())) {
                        gc.strokeLine(x - scale * 4, y - scale * 4, x + scale * 4, y + scale * 4);
                        gc.strokeLine(x - scale * 4, y + scale * 4, x + scale * 4, y - scale * 4);
                    } else if (ribbon.getLayoutMarkierung() == LayoutMarkierung.LINIEN && (Math.abs(refx - x) >= 0.01 || Math.abs(refy - y) >= 0.01)) {
                        // Other lines get a tick across their direction. A line running along +x
                        // has alpha 0, so the tick is vertical from y − 5·scale to y + 5·scale.
                        double alpha = Math.atan2(refy - y, refx - x);
                        gc.strokeLine(x + scale * 5 * Math.sin(alpha), y - scale * 5 * Math.cos(alpha),
                                x - scale * 5 * Math.sin(alpha), y + scale * 5 * Math.cos(alpha));
                    } else if (ribbon.getLayoutMarkierung() == LayoutMarkierung.KREISE) {
                        // Circle mode draws an 8·scale circle at every station, ignoring line
                        // direction.
                        gc.strokeOval(x - scale * 4, y - scale * 4, scale * 8, scale * 8);
                    }
                }
                x_alt = x;
                y_alt = y;
            }
        }
    }

    /*
     * Zeichnet Mauszeiger und Messlinie
     * linieCursor : Mauszeigerposition in 3D Bildschirmkoordinaten
     * linieMess   : Messlinie in 3D Bildschirmkoordinaten
     */
    public void drawCursor(Linie linieCursor, Linie linieMess, GraphicsContext gc, double width, double height, Ribbon ribbon) {

        Color gray;

        // The cursor colour depends only on the background setting. Unlike the other draw methods
        // it ignores printing.
        if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
            gray = Color.LIGHTGRAY;
        } else {
            gray = Color.DIMGRAY;
        }

        if (linieCursor != null && linieCursor.getPunktDC().z != -1) {
            gc.setLineWidth(Math.max(1, scale / 2));
            gc.setLineDashes(null);

            double x = width / 2 + linieCursor.getPunktDC().x;
            double y = height / 2 - linieCursor.getPunktDC().y;
            gc.setStroke(gray);
            // Crosshair arms reach 20·scale from the point, with a 16·scale circle around it.
            gc.strokeLine(x - scale * 20, y, x + scale * 20, y);
            gc.strokeLine(x, y + scale * 20, x, y - scale * 20);
            gc.strokeOval(x - scale * 8, y - scale * 8, scale * 16, scale * 16);

            if (linieMess != null && linieMess.getPunktDC().z != -1) {
                // The dashed connector is drawn only when the measurement line is visible too, and
                // the dashes are reset right after it.
                gc.setLineDashes(scale * 8, scale * 8);
                double xMess = width / 2 + linieMess.getPunktDC().x;
                double yMess = height / 2 - linieMess.getPunktDC().y;
                gc.strokeLine(x, y, xMess, yMess);
                gc.setLineDashes(null);
            }

        }
    }

    /*
     * Zeichnet Frame
     */
    public void drawFrame(ObservableList<Linie> lines, GraphicsContext gc, double width, double height, Ribbon ribbon) {
        // Linienbreite
        gc.setLineWidth(Math.max(1, scale / 2));

        // Frame lines are drawn solid in their stored colour, and a DC z of −1 hides a line.
        gc.setLineDashes(null);

        for (Linie linie : lines) {
            double refx = width / 2 + linie.getPunktRefDC().x;
            double refy = height / 2 - linie.getPunktRefDC().y;
            double x = width / 2 + linie.getPunktDC().x;
            double y = height / 2 - linie.getPunktDC().y;
            if (linie.getPunktDC().z != -1) {
                gc.setStroke(linie.getColor());
                gc.strokeLine(refx, refy, x, y);
            }
        }
    }

    /*
     * Zeichnet Raster
     */
    public void drawGrid(ObservableList<Linie> lines, GraphicsContext gc, double width, double height, Ribbon ribbon) {
        // The reset lets the first grid item pass the spacing test.
        x_alt = Double.MAX_VALUE;
        y_alt = Double.MAX_VALUE;

        // Linienbreite
        gc.setLineWidth(Math.max(1, scale / 2));

        // This fill is used for marked sheets. Labels switch the fill to the line colour, so later
        // sheets in the same call are filled in that colour.
        if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
            gc.setFill(Color.web("0x7d23b950"));
        } else {
            gc.setFill(Color.web("0x7d23b928"));
        }

        for (Linie linie : lines) {

            double refx = width / 2 + linie.getPunktRefDC().x;
            double refy = height / 2 - linie.getPunktRefDC().y;
            double x = width / 2 + linie.getPunktDC().x;
            double y = height / 2 - linie.getPunktDC().y;
            // Ticks closer than 48·scale horizontally and 24·scale vertically to the previous one
            // are skipped, so a dense grid thins out when zoomed out.
            if (linie.getPunktDC().z != -1
                    && (Math.abs(x - x_alt) >= scale * 48 || Math.abs(y - y_alt) >= scale * 24)) {
                gc.setLineDashes(null);

                gc.setStroke(linie.getColor());
                switch (linie.getGridType()) {
                    case X:
                    case XTEXT:
                        gc.strokeLine(x, y - scale * 5, x, y + scale * 5);
                        break;
                    case Y:
                    case YTEXT:
                        gc.strokeLine(x - scale * 5, y, x + scale * 5, y);
                        break;
                    case TITEL:
                        break;
                    case ZTEXT:
                        break;
                    case TEILBLATT:
                        // Sheet boundaries use short dashes with long gaps, 2·scale on and 8·scale
                        // off.
                        gc.setLineDashes(scale * 2, scale * 8);
                        gc.strokeLine(refx, refy, x, y);
                        break;
                    case AUSWAHL:
                        // The AUSWAHL line runs from the sheet's top-left corner to its
                        // bottom-right corner, so the width and height between its two ends fill
                        // the whole sheet.
                        gc.fillRect(refx, refy, (x - refx), (y - refy));
                        // Pushing y off the canvas suppresses any label and makes the next item
                        // pass the spacing test, since it compares against this y.
                        y = Double.MAX_VALUE;
                        break;
                    default:
                        break;
                }
                // Labels outside the canvas are skipped. X labels sit centred 20·scale below the
                // tick, y and z labels 10·scale to the right, and the title 12·scale above its
                // anchor.
                if (!linie.getText().isEmpty()) {
                    if (x >= 0 && x <= width && y >= 0 && y <= height) {
                        gc.setFill(linie.getColor());
                        switch (linie.getGridType()) {
                            case XTEXT:
                                gc.setTextAlign(TextAlignment.CENTER);
                                gc.fillText(linie.getText(), x, y + scale * 20);
                                break;
                            case YTEXT:
                            case ZTEXT:
                                gc.setTextAlign(TextAlignment.LEFT);
                                gc.fillText(linie.getText(), x + scale * 10, y + scale * 3);
                                break;
                            case TEILBLATT:
                                break;
                            case X:
                                break;
                            case Y:
                                break;
                            case TITEL:
                                gc.setTextAlign(TextAlignment.CENTER);
                                gc.fillText(linie.getText(), x, y - scale * 12);
                                break;
                            default:
                                break;
                        }

                    }
                }
                x_alt = x;
                y_alt = y;
            }
        }
    }

    /*
     * Zeichnet Legende für LineColors
     */
    public void drawFarbLegende(ObservableList<Linie> lines, ObservableList<Ebene> ebenen, ObservableList<Vermesser> vermesser,
            GraphicsContext gc, double width, double height, Ribbon ribbon, Farben farben) {
        if (!ribbon.isLegende()) {
            return;
        }
        if (ribbon.isLayoutZeichnung()) {
            return;
        }
        // Every mode listed here gets a legend. Any other mode returns without drawing.
        LayoutLineColors mode = ribbon.getLayoutLineColors();
        if (mode != LayoutLineColors.TIEFE
                && mode != LayoutLineColors.DATUM
                && mode != LayoutLineColors.RING
                && mode != LayoutLineColors.LINIEN
                && mode != LayoutLineColors.EBENE
                && mode != LayoutLineColors.HÖHLE
                && mode != LayoutLineColors.VERMESSER
                && mode != LayoutLineColors.DEFAULT
                && mode != LayoutLineColors.RICHTUNG) {
            return;
        }
        if (displayType != DisplayTypes.GRUNDRISS
                && displayType != DisplayTypes.LÄNGSSCHNITT
                && displayType != DisplayTypes.PROFIL
                && displayType != DisplayTypes.ANIMATION
                && displayType != DisplayTypes.VOLUMEN
                && displayType != DisplayTypes.OPENTOPO
                && displayType != DisplayTypes.MAPS) {
            return;
        }

        ArrayList<Color> colors = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // Only the depth scale labels the boundaries between bands, so it has one label more than
        // swatches.
        boolean intervalScale = false; // TIEFE: Beschriftung an den Intervallgrenzen

        if (mode == LayoutLineColors.LINIEN) {
            // Keyed by colour index + 1, so each colour appears once in index order. Its label is
            // the resource text "Setup.Farben.Farbe" followed by that key.
            TreeMap<Long, Color> used = new TreeMap<>();
            for (Linie linie : lines) {
                used.put(farben.getFarbIndex(linie.getFarbe()) + 1L, farben.getFarbe(linie.getFarbe()));
            }
            if (used.isEmpty()) {
                return;
            }
            for (Map.Entry<Long, Color> e : used.entrySet()) {
                colors.add(e.getValue());
                labels.add(View.getString("Setup.Farben.Farbe" + String.valueOf(e.getKey())));
            }
        } else if (mode == LayoutLineColors.EBENE || mode == LayoutLineColors.HÖHLE || mode == LayoutLineColors.VERMESSER) {
            // Several values can share one colour slot, so their names are gathered per slot and
            // joined with ", ". A value without a known name is shown as its number.
            HashMap<Long, String> textMap = new HashMap<>();
            if (mode == LayoutLineColors.EBENE) {
                for (Ebene e : ebenen) {
                    textMap.put(e.getEbene(), e.getBezeichnung());
                }
            } else if (mode == LayoutLineColors.VERMESSER) {
                for (Vermesser v : vermesser) {
                    textMap.put(v.getVermesser(), v.getName());
                }
            }
            // group all distinct names per color slot so that several values
            // sharing one color are all listed
            TreeMap<Long, Color> slotColor = new TreeMap<>();
            TreeMap<Long, TreeSet<String>> slotLabels = new TreeMap<>();
            for (Linie linie : lines) {
                long wert = mode == LayoutLineColors.HÖHLE ? linie.getCave_id()
                        : (mode == LayoutLineColors.VERMESSER ? linie.getVermesser() : linie.getEbene());
                long slot = farben.getFarbIndex_1(wert);
                slotColor.put(slot, farben.getFarbe_1(wert));
                String name;
                if (mode == LayoutLineColors.HÖHLE) {
                    name = linie.getCave() != null ? linie.getCave().getName() : String.valueOf(wert);
                } else {
                    String txt = textMap.get(wert);
                    name = (txt == null || txt.isEmpty()) ? String.valueOf(wert) : txt;
                }
                slotLabels.computeIfAbsent(slot, key -> new TreeSet<>()).add(name);
            }
            if (slotColor.isEmpty()) {
                return;
            }
            for (Map.Entry<Long, Color> e : slotColor.entrySet()) {
                colors.add(e.getValue());
                labels.add(String.join(", ", slotLabels.get(e.getKey())));
            }
        } else if (mode == LayoutLineColors.DEFAULT) {
            if (displayType == DisplayTypes.VOLUMEN) {
                colors.add(farben.getLinienFarbe());
                labels.add(View.getString("Ribbon.Grafik.Volumen"));
            } else {
                colors.add(farben.getLinienFarbe());
                labels.add(View.getString("Setup.Farben.Linien"));
                colors.add(farben.getHilfslinienFarbe());
                labels.add(View.getString("Setup.Farben.Hilfslinien"));
                colors.add(farben.getQuerschnittFarbe());
                labels.add(View.getString("Setup.Farben.Querschnitte"));
                if (displayType != DisplayTypes.ANIMATION) {
                    colors.add(farben.getSchattenFarbe());
                    labels.add(View.getString("Setup.Farben.Schatten"));
                }
            }
        } else if (mode == LayoutLineColors.RICHTUNG) {
            colors.add(farben.getLinksFarbe());
            labels.add(View.getString("Setup.Farben.Links"));
            colors.add(farben.getRechtsFarbe());
            labels.add(View.getString("Setup.Farben.Rechts"));
            if (displayType != DisplayTypes.VOLUMEN) {
                colors.add(farben.getHilfslinienFarbe());
                labels.add(View.getString("Setup.Farben.Hilfslinien"));
            }
        } else if (mode == LayoutLineColors.DATUM) {
            if (getMinDatum() == null || getMaxDatum() == null) {
                return;
            }
            DateTimeFormatter datumFormat = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
            if (!getMinDatum().equals(getMaxDatum())) {
                long tage = ChronoUnit.DAYS.between(getMinDatum(), getMaxDatum());
                TreeMap<Integer, LocalDate> bucketDate = new TreeMap<>();
                for (Linie linie : lines) {
                    if (linie.getDatum() == null) {
                        continue;
                    }
                    double range = 1.0 - (double) ChronoUnit.DAYS.between(getMinDatum(), linie.getDatum()) / tage;
                    int bucket = (int) Math.floor(Math.max(0.0, Math.min(0.999, range)) * 16.0);
                    LocalDate cur = bucketDate.get(bucket);
                    if (cur == null || linie.getDatum().isBefore(cur)) {
                        bucketDate.put(bucket, linie.getDatum());
                    }
                }
                // Listed from the highest band down, so the oldest dates come first.
                for (LocalDate d : bucketDate.descendingMap().values()) {
                    double range = 1.0 - (double) ChronoUnit.DAYS.between(getMinDatum(), d) / tage;
                    colors.add(farben.getScaleColor(Math.max(0.0, Math.min(0.999, range))));
                    labels.add(datumFormat.format(d));
                }
            } else {
                colors.add(farben.getScaleColor(0.999));
                labels.add(datumFormat.format(getMinDatum()));
            }
        } else if (mode == LayoutLineColors.TIEFE) {
            // Sixteen swatches are coloured at the band centres. Seventeen boundary labels run
            // from maxz at range 1 down to minz at range 0, so with z from −50 to 0 the first
            // label reads 0 m and the last −50 m.
            if (getMinz() != getMaxz()) {
                intervalScale = true;
                int bands = 16;
                for (int i = 0; i < bands; i++) {
                    double range = 1.0 - (i + 0.5) / bands; // swatch centres
                    colors.add(farben.getScaleColor(Math.max(0.0, Math.min(0.999, range))));
                }
                for (int k = 0; k <= bands; k++) {
                    double range = 1.0 - (double) k / bands; // interval boundaries
                    double z = getMinz() + range * (getMaxz() - getMinz());
                    labels.add(String.format("%.0f m", z));
                }
            } else {
                colors.add(farben.getScaleColor(0L));
                labels.add(String.format("%.0f m", getMinz()));
            }
        } else {
            // Sixteen steps from the full adjustment down to zero. With a maximum of 0.2 the
            // labels run from "20.0 %" to "0.0 %", and the last swatch takes the frame colour
            // because its value is below 0.0001.
            if (getMaxAusgleich() < 0.0001) {
                colors.add(farben.getRahmenfarbe());
                labels.add(String.format("%.1f", 0.0) + " %");
            } else {
                int bands = 16;
                for (int i = 0; i < bands; i++) {
                    double range = 1.0 - (double) i / (bands - 1);
                    Color swatchColor = farben.getScaleColor(Math.max(0.0, Math.min(0.999, range)));
                    double a = range * getMaxAusgleich();
                    if (a < 0.0001) {
                        swatchColor = farben.getRahmenfarbe();
                    }
                    colors.add(swatchColor);
                    labels.add(String.format("%.1f", a * 100) + " %");
                }
            }
        }

        int n = colors.size();
        if (n == 0) {
            return;
        }

        // layout: vertical stack of swatches with labels on the right
        double swatchW = 18;
        // The legend sits 12 px from the left edge, centred vertically. Sixteen rows of 14 + 2 px
        // make it 16 · 16 − 2 = 254 px tall.
        double swatchH = 14;
        double gap = 2;
        double x = 12;
        double totalH = n * (swatchH + gap) - gap;
        double y0 = (height - totalH) / 2;

        // on maps the legend box is always light with dark text
        boolean isMap = displayType == DisplayTypes.OPENTOPO || displayType == DisplayTypes.MAPS;
        // Maps always get a light box with dark text. Elsewhere a black background gives a dark
        // box.
        boolean boxDark = !isMap && ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ;
        Color textColor = boxDark ? Color.WHITE : Color.BLACK;
        Color backColor = boxDark ? Color.BLACK : Color.WHITE;

        gc.setLineWidth(1);
        gc.setLineDashes(null);
        gc.setFont(Font.font("System", 11));
        gc.setTextAlign(TextAlignment.LEFT);

        // measure the widest label to size the opaque backdrop
        double pad = 6;
        // Measures each label with a Text node in the same 11-pt font to find the widest one,
        // which sets the width of the backdrop.
        Text measure = new Text();
        measure.setFont(Font.font("System", 11));
        double labelW = 0;
        for (String s : labels) {
            measure.setText(s);
            labelW = Math.max(labelW, measure.getLayoutBounds().getWidth());
        }
        if (!isMap && ribbon.getLayoutBackground() == LayoutBackground.GRAU) {
            // mirror the chart background gradient (#444444 -> #aaaaaa) over the same on-canvas span
            Color gTop = Color.web("#444444");
            Color gBot = Color.web("#aaaaaa");
            // The box gradient uses the chart gradient's colours at the box's top and bottom as
            // fractions of the canvas height, clamped to 0–1, so the box blends into the grey
            // background.
            double fracTop = Math.max(0, Math.min(1, (y0 - pad) / height));
            double fracBot = Math.max(0, Math.min(1, (y0 + totalH + pad) / height));
            gc.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                    new Stop(0, gTop.interpolate(gBot, fracTop)),
                    new Stop(1, gTop.interpolate(gBot, fracBot))));
        } else {
            gc.setFill(backColor);
        }
        // The backdrop spans the swatch, a 6 px gap, the widest label and 6 px padding on every
        // side.
        gc.fillRect(x - pad, y0 - pad, swatchW + 6 + labelW + 2 * pad, totalH + 2 * pad);

        for (int i = 0; i < n; i++) {
            double y = y0 + i * (swatchH + gap);
            Color c = colors.get(i);
            // black/white swatches follow the foreground so they stay visible on the box
            if (boxDark && c.equals(Color.BLACK)) {
                // Pure black or white swatches would vanish on a box of the same colour, so they
                // take the text colour.
                c = Color.WHITE;
            } else if (!boxDark && c.equals(Color.WHITE)) {
                c = Color.BLACK;
            }
            gc.setFill(c);
            gc.fillRect(x, y, swatchW, swatchH);
            // Swatches are outlined only on light boxes.
            if (!boxDark) {
                // dark border only needed when the swatch (black/white) would
                // otherwise merge with the light background
                gc.setStroke(textColor);
                gc.strokeRect(x, y, swatchW, swatchH);
            }
        }
        gc.setFill(textColor);
        if (intervalScale) {
            // TIEFE: interval boundary labels spaced along the full scale
            for (int k = 0; k < labels.size(); k++) {
                // Depth labels are spread evenly over the full swatch column, 254 / 16 px apart
                // for 17 labels, instead of one per row.
                double y = y0 + k * totalH / (labels.size() - 1);
                gc.fillText(labels.get(k), x + swatchW + 6, y + 4);
            }
        } else {
            for (int i = 0; i < n; i++) {
                double y = y0 + i * (swatchH + gap);
                gc.fillText(labels.get(i), x + swatchW + 6, y + swatchH - 3);
            }
        }
    }

    /*
     * Zeichnet Contour (Projektion entlang z-Achse)
     */
    public void drawContour(ObservableList<Linie> lines, GraphicsContext gc, double width, double height, Ribbon ribbon) {

        // Collects consecutive visible points into a polyline in pointsx/pointsy and strokes it
        // when the chain breaks, when it turns hidden or when the buffer is full.
        double lastx = Double.MAX_VALUE;
        double lasty = Double.MAX_VALUE;
        double lastz = Double.MAX_VALUE;
        int points = 0;
        double x, y, refx, refy, z;
        // Linienbreite
        gc.setLineWidth(Math.max(1, scale / 2));

        gc.setLineDashes(null);

        for (Linie linie : lines) {
            refx = width / 2 + linie.getPunktRefDC().x;
            refy = height / 2 - linie.getPunktRefDC().y;
            x = width / 2 + linie.getPunktDC().x;
            y = height / 2 - linie.getPunktDC().y;
            z = linie.getPunktDC().z;
            // A new chain starts at the first visible line's ref point.
            if (points == 0 && z != -1) {
                pointsx[points] = refx;
                pointsy[points] = refy;
                points++;
            }
            // Flushes when the new line starts away from the previous end in both x and y, when
            // the previous point was visible and this one is hidden, or at 100 points. The next
            // chain then starts at this line's ref point.
            if (lastx != java.lang.Double.MAX_VALUE
                    && (refx != lastx && refy != lasty || lastz != -1 && z == -1)
                    || points == 100) {
                gc.setStroke(linie.getColor());
                gc.strokePolyline(pointsx, pointsy, points);
                points = 0;
                pointsx[points] = refx;
                pointsy[points] = refy;
                points++;
            }
            if (z != -1) {
                pointsx[points] = x;
                pointsy[points] = y;
                points++;
            }
            // The last chain is stroked only if the final line is visible. Lines are matched by
            // identity with the list's last element.
            if (linie == lines.get(lines.size() - 1) && z != -1) {
                gc.setStroke(linie.getColor());
                gc.strokePolyline(pointsx, pointsy, points);
            }
            lastx = x;
            lasty = y;
            lastz = z;
        }
    }

    /*
     * Zeichnet Querschnitte
     */
    public void drawQuer(Linie linie, GraphicsContext gc, double width, double height) {
        // Draws one line from its DC points around the canvas centre, in its own colour. It keeps
        // the current width and dashes and skips lines whose DC z is −1.
        double refx = width / 2 + linie.getPunktRefDC().x;
        double refy = height / 2 - linie.getPunktRefDC().y;
        double x = width / 2 + linie.getPunktDC().x;
        double y = height / 2 - linie.getPunktDC().y;
        if (linie.getPunktDC().z != -1) {
            gc.setStroke(linie.getColor());
            gc.strokeLine(refx, refy, x, y);
        }
    }

    /*
     * Zeichnet weißen Rand zum Druck bzw. für Teilblätter
     */
    public void drawClipping(GraphicsContext gc, double width, double height, double marginX, double marginY) {

        // Covers the margin bands in white, each stopping max(1, scale/4) short of the border.
        // With marginY 40 and scale 2 the top band is 20 − 1 = 19 px tall.
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, width, marginY / 2 - Math.max(1, scale / 4));
        gc.fillRect(0, height - marginY / 2 + Math.max(1, scale / 4), width, height);
        gc.fillRect(0, 0, marginX / 2 - Math.max(1, scale / 4), height);
        gc.fillRect(width - marginX / 2 + Math.max(1, scale / 4), 0, width, height);
    }

    /*
     * Hilfsfunktion zum Erzeugen von "schönen" Ganzzahligen Weltkoordinaten
     * aus gegebenen Schätzwerten
     */
    private double calcOpt(double opt) {
        double fact;
        double log1;

        // Rounds a rough spacing to 1, 2, 5 or 10 times a power of ten. For 37, fact is 10 and 37
        // / 10 / 1.41 ≈ 2.62 > 2, giving 50. For 0.3, the log truncates to 0, fact is 1 and the
        // result is 1, the lower limit.
        fact = Math.pow(10, (int) Math.log10(opt));
        log1 = opt / fact / 1.41;
        if (log1 > 5) {
            opt = 10 * fact;
        } else if (log1 > 2) {
            opt = 5 * fact;
        } else if (log1 > 1) {
            opt = 2 * fact;
        } else {
            opt = fact;
        }
        return Math.max(1.0, opt);
    }

    /*
     * Sucht Linie im Gangdiagramm 
     * aus gegebenen Koordinaten (x,y in Bildschirmkoordinaten), 
     * oder null
     */
    public Linie searchLine(ObservableList<Linie> lines, double x, double y, double width, double height, Ribbon ribbon) {

        // Returns the first line whose end lies within 10 px of the point on both axes, in list
        // order. Survey lines are checked first, and helper lines only when none matches and
        // helper lines are shown.
        Linie foundLine = null;

        // Erst Messlinien durchsuchen
        for (Linie linie : lines) {
            if (!linie.getPunkt().isEmpty()) {
                if (Math.abs(x - (width / 2 + linie.getPunktDC().x)) <= 10
                        && Math.abs(y - (height / 2 - linie.getPunktDC().y)) <= 10) {
                    foundLine = linie;
                    break;
                }
            }
        }
        // Ergebnislos Hilfslinien durchsuchen
        if (foundLine == null && (ribbon.getLayoutLinien() == LayoutLinien.ALLE || ribbon.getLayoutLinien() == LayoutLinien.HILFSLINIEN)) {
            for (Linie linie : lines) {
                if ((linie.getPunkt().isEmpty())) {
                    if (Math.abs(x - (width / 2 + linie.getPunktDC().x)) <= 10
                            && Math.abs(y - (height / 2 - linie.getPunktDC().y)) <= 10) {
                        foundLine = linie;
                        break;
                    }
                }
            }
        }
        return foundLine;
    }

    /*
     * Sucht Volumen im Gangdiagramm 
     * aus gegebenen Koordinaten (x,y in 3D Bildschirmkoordinaten), 
     * oder null
     */
    public Linie searchVolume(ObservableList<Linie> lines, double x, double y) {

        // Compares the point with raw DC coordinates, without centring them on the canvas, and
        // with a 25-unit tolerance. Only survey lines at least 0.01 long are considered.
        Linie foundLine = null;

        // Messlinien mit Länge durchsuchen
        for (Linie linie : lines) {
            if (!linie.getPunkt().isEmpty() && Math.abs(linie.getLänge()) >= 0.01) {
                if (Math.abs(x - linie.getPunktDC().x) <= 25
                        && Math.abs(y - linie.getPunktDC().y) <= 25) {
                    foundLine = linie;
                    break;
                }
            }
        }

        return foundLine;
    }
}
