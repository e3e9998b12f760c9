/*
 * Holds the data of one cave or cave section as a JavaFX and JAXB model: identity and title texts,
 * the geographic and UTM origin, the survey date with magnetic declination, terrain height,
 * drawing lists, and the bounds, counts and rings that other code computes and stores through
 * setters. JavaFX properties back the fields that listeners and bindings follow, while plain
 * fields hold the rest. The propOrder list fixes the XML element order, and getters marked
 * XmlTransient keep computed values out of the XML. getElevationService fills dem and
 * getDeclinationService fills deklination and änderung from public web services, so lat, lon and,
 * for declination, datum must be set first.
 */
package de.bratator.model;

import de.bratator.draw.Zeichnung;
import de.bratator.enums.RingAusgleich;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/*
 * Eine HUF Ausgle Gruppe mit allen zugehörigen Ringen und Linien
 */
@XmlType(propOrder =
        {
                "cave_id", "kataster", "höhle", "name", "info", "beschreibung", "qrCode", "lat", "lon", "alt",
                "zoneLon", "zoneLat", "utmX", "utmY", "ringAusgleich", "meridiankonvergenz", "dem", "datum",
                "deklination", "änderung", "x", "y", "z", "lx", "p", "schnitt", "profil", "selected", "verbindung",
                "drawings", "drawing_plan", "drawing_section", "drawing_profile"})

public class Höhle  {

    // The identity fields are JavaFX properties so that listeners and bindings see every change;
    // cave_id and kataster are written to XML through their getters.
    private LongProperty cave_id = new SimpleLongProperty();
    private LongProperty kataster = new SimpleLongProperty();
    private StringProperty höhle = new SimpleStringProperty();
    private StringProperty name = new SimpleStringProperty();                            // Höhlenname oder Teil-Höhlenname
    private StringProperty info =new SimpleStringProperty();                             // Höhleninfo
    private StringProperty qrCode = new SimpleStringProperty();                          // Link zum Kataster
    private BooleanProperty verbindung = new SimpleBooleanProperty();                    // Verbindet mindestens zwei HÖhlen

    // lat and lon of the origin are the inputs of both web service queries; a value of exactly 0.0
    // in either one makes both queries skip the request.
    private double lat;                                // geographische Breite des Ursprungs
    private double lon;                                // geographische Länge des Ursprungs
    // alt goes into the declination query divided by 1000, so 850 is sent as 0.850000.
    private double alt;                                // Höhe über NHN des Ursprungs
    private String beschreibung;                       // Beschreibung der Höhle
    private double x;                                  // Ostkoordinate relativ zum Ursprung (also immer 0)
    private double y;                                  // Nordkoordinate relativ zum Ursprung (also immer 0)
    private double z;                                  // Höhenkoordinate relativ zum Ursprung (also immer 0)
    private double lx;                                 // Liniengrundriss x relativ zum Ursprung (also immer 0)
    private double p;                                  // Liniengrundriss y relativ zum Ursprung (also immer 0)
    private double schnitt;
    private double profil;

    // The setter keeps only two decimals, so the stored value can differ from the one passed in.
    private double meridiankonvergenz;  // Winkel zwischen Nord-Richtung und y-Achse (also Süd-Richtung)
    // Filled by getElevationService(); it becomes 0.0 when the origin has a zero coordinate or the
    // request fails before a value is parsed.
    private double dem;                                // Höhe des Geländes über dem Ursprung
    // getDeclinationService() only resets deklination and änderung to 0.0 while this is null, and
    // the constructor leaves it null.
    private ObjectProperty<LocalDate> datum = new SimpleObjectProperty<LocalDate>();          // Datum der Vermessung
    // Filled by getDeclinationService(), which stores both values rounded to two decimals and
    // divides änderung by 60 first.
    private DoubleProperty deklination = new SimpleDoubleProperty();     // magnetische Deklination an deim Ursprunr
    private DoubleProperty änderung = new SimpleDoubleProperty();        // Änderung pro Jahr

    // Zeichnungen
    private double lg;
    // Like lg, these have XmlTransient getters, so they are not written to XML, and clone does not
    // copy them; getKoorL and getKoorP read lg and pg rather than lx and p.
    private double pg;
    private double schnittg;
    private double profilg;

    private boolean localS;
    private boolean localP;

    // drawings has no extractor, so it reports only additions and removals, whereas the three view
    // lists below also report changes of an element's drawing_id.
    private ObservableList<Zeichnung>  drawings             = FXCollections.observableArrayList();
    // The extractor makes the list fire an update event whenever the drawing_idProperty of a
    // contained Zeichnung changes, not only on add or remove.
    private ObservableList<Zeichnung>  drawing_plan         = FXCollections.observableArrayList(k -> new javafx.beans.Observable[] {k.drawing_idProperty()});
    private ObservableList<Zeichnung>  drawing_section      = FXCollections.observableArrayList(k -> new javafx.beans.Observable[] {k.drawing_idProperty()});
    private ObservableList<Zeichnung>  drawing_profile      = FXCollections.observableArrayList(k -> new javafx.beans.Observable[] {k.drawing_idProperty()});
    // zeichnung is not recomputed automatically; the no-argument setZeichnung() must be called
    // after the view lists change.
    private BooleanProperty            zeichnung = new SimpleBooleanProperty();              // Enthält mindestens einen Linienzug

    // Die Grenzen dar Gruppe
    private long size;                                 // Anzahl der Linien in der Gruppe
    // Bounds of the group in x, y, z and in the rotated l and p coordinates; they are set from
    // outside, kept out of XML and not copied by clone, so a clone starts with all bounds at 0.
    private double minx;
    private double miny;
    private double minz;
    private double minl;
    private double minp;
    private double maxx;
    private double maxy;
    private double maxz;
    private double maxl;
    private double maxp;

    // maxAusgleich and ringe are kept out of XML and not copied by clone; getRinge hands out the
    // live list, so callers edit it in place.
    private double maxAusgleich;
    private ObservableList<Ring> ringe  = FXCollections.observableArrayList();

    // Written to XML and copied by clone; the constructor starts it at KEIN, so it is only null if
    // a caller sets null.
    private RingAusgleich ringAusgleich;               // Art des Ringausglichs

    // Kept out of XML; both stay null until a caller sets them.
    private LocalDate minDatum;                        // Frühestes Bearbeitungsdatum eines Knotens
    private LocalDate maxDatum;                        // Spätestes Bearbeitungsdatum eines Knotens

    // The UTM values are stored as given; nothing in this class converts between them and lat/lon.
    private int zoneLon;                               // UTM-Zonennummer
    private char zoneLat;                              // UTM-Zone :  z.B 33U
    private double utmX;                               // UTM-Ostkoordinate  z. B 3948599
    private double utmY;                               // UTM-Nordkoordinate z. B. 5294875

    // selected is part of the XML order list, so the selection state is saved with the group.
    private boolean selected;
    // These statistics are kept out of XML and stay 0 in a clone.
    private double gesamtlänge;                        // Gesamte Ganglänge
    private long messlinien;                           // Anzahl der Messlinien
    private long hilfslinien;                          // Anzahl der Hilfslinien
    private long ausgleichlinien;                      // Anzahl der Ausgleichlinien

    // The hull object is created with each Höhle and handed out by getHülle; a clone gets its own
    // new hull.
    private ConvexHull hülle = new ConvexHull();       // konvexe Hülle

    // berechnet and lineFound are plain flags set from outside; a clone starts with both false.
    private boolean berechnet;                         // Berechnungen wurden durchgeführt
    private boolean lineFound;


    // The string properties start as empty strings so getTitel can call isEmpty on a fresh object;
    // datum stays null, and bounds and counts start at 0.
    public Höhle(){
        setCave_id(0);
        setHöhle("");
        setName("");
        setInfo("");
        setQrCode("");
        setBeschreibung("");
        ringAusgleich = RingAusgleich.KEIN;
        size             = 0;
    }

    // Builds the copy through the constructor and setters rather than super.clone, copying only
    // the fields that are written to XML; computed bounds, counts, rings, hull, the lg/pg offsets
    // and the flags berechnet, lineFound and zeichnung keep their defaults in the copy.
    @Override
    public Höhle clone(){
        Höhle gruppe = new Höhle();                            // Neue Höhle

        gruppe.setCave_id(this.getCave_id());
        gruppe.setKataster(this.getKataster());
        gruppe.setHöhle(this.getHöhle());                          // StringProprty
        gruppe.setName(this.getName());                            // StringProprty
        gruppe.setInfo(this.getInfo());                            // StringProprty
        gruppe.setQrCode(this.getQrCode());
        gruppe.setBeschreibung(this.getBeschreibung());
        gruppe.setLat(this.getLat());                              // double
        gruppe.setLon(this.getLon());                              // double
        gruppe.setAlt(this.getAlt());                              // double
        gruppe.setZoneLon(this.getZoneLon());                      // int
        gruppe.setZoneLat(this.getZoneLat());                      // char
        gruppe.setUtmX(this.getUtmX());                            // double
        gruppe.setUtmY(this.getUtmY());                            // double
        gruppe.setRingAusgleich(this.getRingAusgleich());          // Enum
        gruppe.setMeridiankonvergenz(this.getMeridiankonvergenz());// double
        gruppe.setDem(this.getDem());                              // double
        gruppe.setDatum(this.getDatum());                          // ObjectProperty
        gruppe.setDeklination(this.getDeklination());              // DoubleProperty
        gruppe.setÄnderung(this.getÄnderung());                    // DoubleProperty
        gruppe.setX(this.getX());                                  // double
        gruppe.setY(this.getY());
        gruppe.setZ(this.getZ());
        gruppe.setLx(this.getLx());
        gruppe.setP(this.getP());
        gruppe.setSchnitt(this.getSchnitt());
        gruppe.setProfil(this.getProfil());
        gruppe.setSelected(this.isSelected());
        gruppe.setVerbindung(this.isVerbindung());                 // Property

        // Each list is copied into a new list, so adding or removing in the copy leaves the
        // original alone, but the Zeichnung objects themselves are shared; the new lists are
        // created without the drawing_id extractor.
        gruppe.setDrawings(FXCollections.observableArrayList(this.getDrawings()));
        gruppe.setDrawing_plan(FXCollections.observableArrayList(this.getDrawing_plan()));
        gruppe.setDrawing_section(FXCollections.observableArrayList(this.getDrawing_section()));
        gruppe.setDrawing_profile(FXCollections.observableArrayList(this.getDrawing_profile()));

        return gruppe;
    }

    public final long getCave_id(){
        return cave_id.get();
    }

    public final void setCave_id(long value){
        cave_id.set(value);
    }

    // Returns the property itself, so bindings and listeners attached to it follow later
    // setCave_id calls.
    public LongProperty cave_idProperty(){
        return cave_id;
    }

    public final long getKataster(){
        return kataster.get();
    }

    public final void setKataster(long value){
        kataster.set(value);
    }

    public LongProperty katasterProperty(){
        return kataster;
    }

    public final String getHöhle(){
        return höhle.get();
    }

    public final void setHöhle(String value){
        höhle.set(value);
    }

    public StringProperty höhleProperty(){
        return höhle;
    }

    public final String getName(){
        return name.get();
    }

    public final void setName(String value){
        name.set(value);
    }

    public StringProperty nameProperty(){
        return name;
    }

    public final String getInfo(){
        return info.get();
    }

    public final void setInfo(String value){
        info.set(value);
    }

    public StringProperty infoProperty(){
        return info;
    }

    // Both getter and setter turn null into an empty string, so getQrCode returns a non-null
    // string even if null was set directly on the property.
    public final String getQrCode(){
        return qrCode.get() == null ? "" : qrCode.get();
    }

    public final void setQrCode(String value){
        qrCode.set(value == null ? "" : value);
    }

    public StringProperty qrCodeProperty(){
        return qrCode;
    }

    public final boolean isVerbindung(){
        return verbindung.get();
    }

    public final void setVerbindung(boolean value){
        verbindung.set(value);
    }

    public BooleanProperty verbindungProperty(){
        return verbindung;
    }

    // Joins cave and section name, e.g. höhle "A" and name "B" give "A: B", while an empty höhle
    // gives just "B"; this relies on höhle being non-null, as the constructor sets it.
    public String getTitel(){
        if( !getHöhle().isEmpty())
            return getHöhle() + ": " + getName();
        else
            return getName();
    }

    public double getLat(){
        return lat;
    }

    public void setLat(double lat){
        this.lat = lat;
    }

    public double getLon(){
        return lon;
    }

    public void setLon(double lon){
        this.lon = lon;
    }

    public double getAlt(){
        return alt;
    }

    public void setAlt(double alt){
        this.alt = alt;
    }

    public String getBeschreibung(){
        return beschreibung;
    }

    public void setBeschreibung(String beschreibung){
        this.beschreibung = beschreibung;
    }

    public double getX(){
        return x;
    }

    public void setX(double x){
        this.x = x;
    }

    public double getY(){
        return y;
    }

    public void setY(double y){
        this.y = y;
    }

    public double getZ(){
        return z;
    }

    public void setZ(double z){
        this.z = z;
    }

    public double getLx(){
        return lx;
    }

    public void setLx(double lx){
        this.lx = lx;
    }

    // getL and setL are aliases for lx; marking getL transient keeps the value from appearing
    // twice in the XML, where it is written only as lx.
    @XmlTransient
    public double getL(){
        return lx;
    }

    public void setL(double l){
        this.lx = l;
    }

    public double getP(){
        return p;
    }

    public void setP(double p){
        this.p = p;
    }

    public double getSchnitt(){
        return schnitt;
    }

    public void setSchnitt(double schnitt){
        this.schnitt = schnitt;
    }

    public double getProfil(){
        return profil;
    }

    public void setProfil(double profil){
        this.profil = profil;
    }

    /* Überzählige Nachkommastellen abschneiden */
    public double getMeridiankonvergenz(){
        return meridiankonvergenz;
    }

    public void setMeridiankonvergenz(double value){
        // Rounds to two decimals, e.g. 1.23456 gives Math.round(123.456) = 123 and then 1.23.
        meridiankonvergenz = Math.round((double) value * 100) / 100.0;
    }

    public double getDem(){
        return dem;
    }

    public void setDem(double dem){
        this.dem = dem;
    }

    // The adapter converts LocalDate for JAXB, which has no built-in mapping for that type.
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    public final LocalDate getDatum(){
        return datum.get();
    }

    public final void setDatum(LocalDate date){
        datum.set(date);
    };

    public ObjectProperty<LocalDate> datumProperty(){
        return datum;
    }

    public final double getDeklination(){
        return deklination.get();
    }

    public final void setDeklination(double value){
        deklination.set(value);
    }

    public DoubleProperty deklinationProperty(){
        return deklination;
    }

    public final double getÄnderung(){
        return änderung.get();
    }

    public final void setÄnderung(double value){
        änderung.set(value);
    }

    public DoubleProperty änderungProperty(){
        return änderung;
    }

    @XmlTransient
    public double getLg(){
        return lg;
    }

    public void setLg(double lg){
        this.lg = lg;
    }

    @XmlTransient
    public double getPg(){
        return pg;
    }

    public void setPg(double pg){
        this.pg = pg;
    }

    @XmlTransient
    public double getProfilg(){
        return profilg;
    }

    public void setProfilg(double profilg){
        this.profilg = profilg;
    }

    @XmlTransient
    public double getSchnittg(){
        return schnittg;
    }

    public void setSchnittg(double schnittg){
        this.schnittg = schnittg;
    }

    public int getZoneLon(){
        return zoneLon;
    }

    public void setZoneLon(int zoneLon){
        this.zoneLon = zoneLon;
    }

    public char getZoneLat(){
        return zoneLat;
    }

    public void setZoneLat(char zoneLat){
        this.zoneLat = zoneLat;
    }

    public double getUtmX(){
        return utmX;
    }

    public void setUtmX(double utmX){
        this.utmX = utmX;
    }

    public double getUtmY(){
        return utmY;
    }

    public void setUtmY(double utmY){
        this.utmY = utmY;
    }

    @XmlTransient
    public long getSize(){
        return size;
    }

    public void setSize(long n){
        this.size = n;
    }

    @XmlTransient
    public double getMinx(){
        return minx;
    }

    public void setMinx(double minx){
        this.minx = minx;
    }

    @XmlTransient
    public double getMiny(){
        return miny;
    }

    public void setMiny(double miny){
        this.miny = miny;
    }

    @XmlTransient
    public double getMinz(){
        return minz;
    }

    public void setMinz(double minz){
        this.minz = minz;
    }

    @XmlTransient
    public double getMaxx(){
        return maxx;
    }

    public void setMaxx(double maxx){
        this.maxx = maxx;
    }

    @XmlTransient
    public double getMaxy(){
        return maxy;
    }

    public void setMaxy(double maxy){
        this.maxy = maxy;
    }

    @XmlTransient
    public double getMaxz(){
        return maxz;
    }

    public void setMaxz(double maxz){
        this.maxz = maxz;
    }

    @XmlTransient
    public double getMinp(){
        return minp;
    }

    public void setMinp(double minp){
        this.minp = minp;
    }

    @XmlTransient
    public double getMaxp(){
        return maxp;
    }

    public void setMaxp(double maxp){
        this.maxp = maxp;
    }

    @XmlTransient
    public double getMinl(){
        return minl;
    }

    public void setMinl(double minl){
        this.minl = minl;
    }

    @XmlTransient
    public double getMaxl(){
        return maxl;
    }

    public void setMaxl(double maxl){
        this.maxl = maxl;
    }

    // Each call builds a new Punkt from the current fields, so later changes to the Höhle do not
    // alter a Punkt already returned.
    public final Punkt getKoor(){
        return new Punkt(x, y, z);
    }

    // The two-argument Punkt uses lg, not lx, together with z.
    public final Punkt getKoorL(){
        return new Punkt(lg, z);
    }

    public final Punkt getKoorP(){
        return new Punkt(pg, z);
    }

    // getMin and getMax cover only x, y and z; the l and p bounds have no Punkt accessor.
    public final Punkt getMin(){
        return new Punkt(minx, miny, minz);
    }

    public final Punkt getMax(){
        return new Punkt(maxx, maxy, maxz);
    }

    public RingAusgleich getRingAusgleich(){
        return ringAusgleich;
    }

    public void setRingAusgleich(RingAusgleich value){
        ringAusgleich = value;
    }

    @XmlTransient
    public ObservableList<Ring> getRinge(){
        return ringe;
    }

    @XmlTransient
    public double getMaxAusgleich(){
        return maxAusgleich;
    }

    public void setMaxAusgleich(double maxabw){
        this.maxAusgleich = maxabw;
    }

    @XmlTransient
    public LocalDate getMinDatum(){
        return minDatum;
    }

    public void setMinDatum(LocalDate datum){
        this.minDatum = datum;
    }

    @XmlTransient
    public LocalDate getMaxDatum(){
        return maxDatum;
    }

    public void setMaxDatum(LocalDate datum){
        this.maxDatum = datum;
    }

    public boolean isSelected(){
        return selected;
    }

    public void setSelected(boolean value){
        selected = value;
    }

    @XmlTransient
    public double getGesamtlänge(){
        return gesamtlänge;
    }

    public void setGesamtlänge(double gesamtlänge){
        this.gesamtlänge = gesamtlänge;
    }

    @XmlTransient
    public long getMesslinien(){
        return messlinien;
    }

    public void setMesslinien(long linien){
        messlinien = linien;
    }

    @XmlTransient
    public long getHilfslinien(){
        return hilfslinien;
    }

    public void setHilfslinien(long linien){
        hilfslinien = linien;
    }

    @XmlTransient
    public long getAusgleichlinien(){
        return ausgleichlinien;
    }

    public void setAusgleichlinien(long linien){
        ausgleichlinien = linien;
    }

    @XmlTransient
    public ConvexHull getHülle(){
        return hülle;
    }

    @XmlTransient
    public boolean isBerechnet(){
        return berechnet;
    }

    public void setBerechnet(boolean value){
        berechnet = value;
    }

    @XmlTransient
    public boolean isLineFound(){
        return lineFound;
    }

    public void setLineFound(boolean value){
        lineFound = value;
    }

    // Zeichnungen
    public ObservableList<Zeichnung> getDrawings(){
        return drawings;
    }

    public void setDrawings(ObservableList<Zeichnung> drawings){
        this.drawings = drawings;
    }

    public ObservableList<Zeichnung> getDrawing_plan(){
        return drawing_plan;
    }

    public void setDrawing_plan(ObservableList<Zeichnung> drawings){
        this.drawing_plan = drawings;
    }

    public ObservableList<Zeichnung> getDrawing_section(){
        return drawing_section;
    }

    public void setDrawing_section(ObservableList<Zeichnung> drawings){
        this.drawing_section = drawings;
    }

    public ObservableList<Zeichnung> getDrawing_profile(){
        return drawing_profile;
    }

    public void setDrawing_profile(ObservableList<Zeichnung> drawings){
        this.drawing_profile = drawings;
    }

    @XmlTransient
    public final boolean isZeichnung(){
        return zeichnung.get();
    }

    public final void setZeichnung(boolean value){
        zeichnung.set(value);
    }

    public final void setZeichnung(){
        // True when any of the plan, section or profile lists holds an element; the general
        // drawings list does not count.
        zeichnung.setValue(!drawing_plan.isEmpty() || !drawing_section.isEmpty() || !drawing_profile.isEmpty());
    }

    public BooleanProperty zeichnungProperty(){
        return zeichnung;
    }

    // Auslesen der Höhe über dem Meeresspiegel (NHN)
    public void getElevationService(){
        // Stores the result in dem, overwriting any earlier value even when the lookup yields 0.0.
        dem = getElevationService(lat, lon);
    }

    // Queries an elevation web service for the given point and scans the reply line by line for an
    // "elevation" key; each match overwrites the previous value, the value is rounded to two
    // decimals, and 0.0 is returned when the point has a zero coordinate or no value is parsed
    // before an IOException.
    public double getElevationService(double lat, double lon){
        double elevation = 0.0;
        HttpURLConnection con = null;
        BufferedReader br = null;
        int startIndex, endIndex;
        // A coordinate of exactly 0.0 is treated as unset, so points on the equator or prime
        // meridian get no request.
        if((lat != 0.0) && (lon != 0.0)){
            try{
                // String.format uses the default locale, which may write a decimal comma, e.g.
                // 47,512300 in a German locale; replacing commas with dots keeps the query valid,
                // and the separating comma between the two numbers is added afterwards, so it is
                // not affected.
                con = (HttpURLConnection) URI.create("https://api.opentopodata.org/v1/srtm30m?locations=" + String.format("%f", lat).replace(",", ".") + "," + String.format("%f", lon).replace(",", ".")).toURL().openConnection();
                con.setRequestMethod("GET");
                // A timeout raises an IOException subclass, which the catch below absorbs, so a
                // slow or unreachable service ends there instead of blocking indefinitely.
                con.setConnectTimeout(3000);
                con.setReadTimeout(2000);
                con.connect();
                br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                while(null != (line = br.readLine())){
                    startIndex = line.indexOf("elevation");
                    if(startIndex >= 0){
                        // Cuts the text after the key and then after the next colon, e.g.
                        // "elevation": 431.5, becomes 431.5, after trimming.
                        line = line.substring(startIndex + "elevation".length());
                        startIndex = line.indexOf(':');
                        if(startIndex >= 0){
                            line = line.substring(startIndex + 1).trim();
                            endIndex = 0;    // Ganzzahl oder Kommazahl bestimmen
                            // Takes the longest prefix made of digits, dots and minus signs, so
                            // 431.5, stops before the comma and -12 keeps its sign.
                            while(endIndex < line.length() && (Character.isDigit(line.charAt(endIndex)) || line.charAt(endIndex) == '.' || line.charAt(endIndex) == '-')){
                                endIndex++;
                            }
                            // endIndex stays 0 when the value starts with any other character,
                            // such as the n of null, and then elevation keeps its previous value.
                            if(endIndex > 0){
                                // Rounds to two decimals, e.g. 431.456 gives Math.round(43145.6) =
                                // 43146 and then 431.46.
                                elevation = (double) Math.round(100 * Double.parseDouble(line.substring(0, endIndex))) / 100.0;
                            }
                        }
                    }
                }
            } catch(IOException e){
            } finally{
                // The reader is closed in finally so the stream is released on both success and
                // failure; a failing close is ignored.
                if(br != null)
                    try{br.close();} catch(IOException e){}
            }
        }
        return elevation;
    }

    // Magnetische Deklination
    public void getDeclinationService(){
        HttpURLConnection con = null;
        BufferedReader br = null;
        int startIndex;
        int zähl = 0;

        // Reset first, so both values read 0.0 whenever the request is skipped or fails before
        // they are parsed.
        deklination.set(0.0);
        änderung.set(0.0);

        // Needs the origin and a survey date, because the query is made for that place and day.
        if((lat != 0.0) && (lon != 0.0) && (getDatum() != null)){
            try{
                // The coordinates get the same comma-to-dot treatment as in the elevation query,
                // alt is divided by 1000 (850 is sent as 0.850000) and the date is written as
                // year-month-day.
                con = (HttpURLConnection) URI.create("http://geomag.bgs.ac.uk/web_service/GMModels/igrf/14/"
                        + "?latitude=" + String.format("%f", lat).replace(",", ".")
                        + "&longitude=" + String.format("%f", lon).replace(",", ".")
                        + "&altitude=" + String.format("%f", alt / 1000).replace(",", ".")
                        + "&date=" + DateTimeFormatter.ofPattern("yyyy-MM-dd").format(datum.get())
                        + "&format=json").toURL().openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(3000);
                con.setReadTimeout(2000);
                con.connect();
                br = new BufferedReader(new InputStreamReader(con.getInputStream()));

                String line;
                // zähl counts lines containing "declination": the first match fills deklination,
                // the second fills änderung, and any later match is skipped.
                while((line = br.readLine()) != null){
                    startIndex = line.indexOf("declination");
                    if(startIndex >= 0 && zähl == 0){
                        // After a match the next line is skipped and the one after it is expected
                        // to carry the "value" entry; these two readLine calls consume both lines,
                        // so the outer loop continues after them.
                        line = br.readLine();    // Leerzeile
                        line = br.readLine();
                        startIndex = line.indexOf("value");
                        if(startIndex >= 0)
                            deklination.set((double) Math.round(100 * Double.parseDouble(line.substring(startIndex + "value".length() + 3))) / 100.0);
                        zähl++;
                    } else
                    if(startIndex >= 0 && zähl == 1){
                        line = br.readLine();    // Leerzeile
                        line = br.readLine();
                        startIndex = line.indexOf("value");
                        if(startIndex >= 0)
                            änderung.set((double) Math.round(100 * Double.parseDouble(line.substring(startIndex + "value".length() + 3)) / 60.0) / 100.0);
                        zähl++;
                    }
                }
            } catch(IOException incomnex){
                // The trace is printed and the method returns normally; a deklination read before
                // the failure is kept while änderung may stay 0.0.
                incomnex.printStackTrace();
            } finally{
                if(br != null)
                    try{br.close();} catch(IOException e){}
            }
        }
    }

}
