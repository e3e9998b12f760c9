/*
 * Models one survey line that runs from a reference point (refX/refY/refZ) to a target point
 * (x/y/z), together with the station numbers, measurements and descriptive texts recorded for it.
 * Values written to XML are JavaFX properties, so UI controls can bind to them, and JAXB reads and
 * writes them through their get/set pairs in the order fixed by propOrder. Values computed at
 * runtime, such as deltas, direction cosines, neighbouring lines and error flags, sit in plain
 * fields whose getters carry @XmlTransient, so they are never saved. Of those runtime values,
 * clone copies only the cave reference. Every constructor fills each string property with an empty
 * string and may also set both end points, and the getPunkt…G/L/P/3D getters build fresh points
 * from the current property values.
 */
package de.bratator.model;

import de.bratator.enums.ErrorTypes;
import de.bratator.enums.GridTypes;
import de.bratator.enums.LinkTypes;
import de.bratator.enums.QuerschnittTypes;
import de.bratator.enums.VolumenTypes;

import java.time.LocalDate;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * propOrder fixes the order of XML elements, and each name must match a bean property derived from
 * a getter/setter pair, e.g. "refX" from getRefX/setRefX and "höhle" from getHöhle/setHöhle. JAXB
 * rejects the mapping if a name here has no matching property, so renaming an accessor needs the
 * same change in this list.
 */
@XmlType(propOrder = { 
		"cave_id", "id", "selected", "status", "kataster", "höhle", "refGang", "refPunkt", "gang", "punkt", 
		"start", "ende", "tiefe", "refTiefe", "länge", "azimut", "neigung", "querschnitt", 
		"links", "rechts", "oben", "unten", "gerät", "richtung", "gewicht", "ring", "farbe", "ebene", "datum", "vermesser", 
		"bezeichnung", "info", "material", "maßnahmen", "bemerkung", 
		"refHöhle", "refX", "refY", "refZ", "x", "y", "z", "profil", "profilX", "profilY", "linked" })
public class Linie {
	
	// Plain field, not a property, so UI bindings get no change events for it; setCave also writes
	// it.
	private long cave_id;
	// Held as Boolean so that the unselected state is stored as null rather than false.
	private Boolean selected;
	
	// No-argument constructor, which JAXB needs to create instances before calling the setters.
	// Numeric properties keep their default of 0 and the enum fields stay null.
	public Linie() {
		this.cave = null;
		this.refLinie = null;
		this.nextLinie = null;
		
		// Field initializers run before any constructor body, so all property objects already
		// exist here even though they are declared further down.
		this.id.set(0l);
		// Setting each string property to "" means its getter returns an empty string instead of
		// null for a line that was never filled in.
		this.setStatus("");
		this.setRefHöhle("");
		this.setHöhle("");
		this.setRefPunkt("");
		this.setPunkt("");
		this.setBezeichnung("");
		this.setInfo("");
		this.setMaterial("");
		this.setMaßnahmen("");
		this.setBemerkung("");
		
		// text is a plain field, also set to "" so display code need not check for null.
		this.setText("");
	}

	// Copies all five coordinates of each PunktCave, including l and p, which only this
	// constructor and the ten-value one fill. Both arguments must be non-null, since their fields
	// are read directly.
	public Linie(PunktCave pRef, PunktCave punkt) {
		this.cave = null;
		this.refLinie = null;
		this.nextLinie = null;
		
		this.id.set(0l);
		
		// l and p of each end are @XmlTransient, so they exist only at runtime and are lost after
		// an XML round trip.
		this.refx.set(pRef.x);
		this.refy.set(pRef.y);
		this.refz.set(pRef.z);
		this.refl.set(pRef.l);
		this.refp.set(pRef.p);

		this.x.set(punkt.x);
		this.y.set(punkt.y);
		this.z.set(punkt.z);
		this.l.set(punkt.l);
		this.p.set(punkt.p);

		this.setStatus("");
		this.setRefHöhle("");
		this.setHöhle("");
		this.setRefPunkt("");
		this.setPunkt("");
		this.setBezeichnung("");
		this.setInfo("");
		this.setMaterial("");
		this.setMaßnahmen("");
		this.setBemerkung("");
		
		this.setText("");
	}
	
	// Sets only the 3D coordinates of both ends; refl, refp, l and p keep their default of 0.
	public Linie(double prefx, double prefy, double prefz, double px, double py, double pz) {
		this.cave = null;
		this.refLinie = null;
		this.nextLinie = null;
		
		this.id.set(0l);
		
		this.refx.set(prefx);
		this.refy.set(prefy);
		this.refz.set(prefz);

		this.x.set(px);
		this.y.set(py);
		this.z.set(pz);

		this.setStatus("");
		this.setRefHöhle("");
		this.setHöhle("");
		this.setRefPunkt("");
		this.setPunkt("");
		this.setBezeichnung("");
		this.setInfo("");
		this.setMaterial("");
		this.setMaßnahmen("");
		this.setBemerkung("");
		
		this.setText("");
	}

	// Same as the six-value constructor, plus a display text and a grid type. It is the only
	// constructor that sets gridType; the others leave it null.
	public Linie(double prefx, double prefy, double prefz, double px, double py, double pz, GridTypes gridType, String text) {
		this.cave = null;
		this.refLinie = null;
		this.nextLinie = null;
		
		this.id.set(0l);
		
		this.refx.set(prefx);
		this.refy.set(prefy);
		this.refz.set(prefz);
	
		this.x.set(px);
		this.y.set(py);
		this.z.set(pz);

		this.setStatus("");
		this.setRefHöhle("");
		this.setHöhle("");
		this.setRefPunkt("");
		this.setPunkt("");
		this.setBezeichnung("");
		this.setInfo("");
		this.setMaterial("");
		this.setMaßnahmen("");
		this.setBemerkung("");
		
		// The text is taken as given, so passing null makes getText return null instead of "".
		this.setText(text);
		this.setGridType(gridType);
	}

	// Takes the full set of five values for each end, matching what the PunktCave constructor
	// reads from its two points.
	public Linie(double prefx, double prefy, double prefz, double prefl, double prefp, double px, double py, double pz, double pl, double pp) {
		this.cave = null;
		this.refLinie = null;
		this.nextLinie = null;
		
		this.id.set(0l);
		
		this.refx.set(prefx);
		this.refy.set(prefy);
		this.refz.set(prefz);
		this.refl.set(prefl);
		this.refp.set(prefp);

		this.x.set(px);
		this.y.set(py);
		this.z.set(pz);
		this.l.set(pl);
		this.p.set(pp);

		this.setStatus("");
		this.setRefHöhle("");
		this.setHöhle("");
		this.setRefPunkt("");
		this.setPunkt("");
		this.setBezeichnung("");
		this.setInfo("");
		this.setMaterial("");
		this.setMaßnahmen("");
		this.setBemerkung("");
		
		this.setText("");
	}
	
	// Builds a new instance through the no-argument constructor instead of super.clone, then
	// copies each serialized property except selected, plus the cave reference. Runtime state is
	// not copied: refL/refP/L/P, text, deltas, direction cosines, the cross-section lines, quader,
	// refLinie, nextLinie, error and the type fields keep the defaults of a new Linie.
	@Override
	public Linie clone() {
		Linie clone = new Linie();
		
		// setCave overwrites cave_id from the cave when it is non-null. The next line then copies
		// this line's own cave_id, so the clone keeps the source's value even if it differs from
		// the cave's.
		clone.setCave(this.getCave());
		clone.setCave_id(this.getCave_id());
		clone.setStatus(this.getStatus());
		clone.setKataster(this.getKataster());
		clone.setHöhle(this.getHöhle());
		// The clone gets the same id as the source, so both objects carry one id until one of them
		// is changed.
		clone.setId(this.getId());
		clone.setRefGang(this.getRefGang());
		clone.setRefPunkt(this.getRefPunkt());
		clone.setGang(this.getGang());
		clone.setPunkt(this.getPunkt());
		clone.setStart(this.getStart());
		clone.setEnde(this.getEnde());
		clone.setLänge(this.getLänge());
		clone.setAzimut(this.getAzimut());
		clone.setNeigung(this.getNeigung());
		clone.setTiefe(this.getTiefe());
		clone.setRefTiefe(this.getRefTiefe());
		clone.setQuerschnitt(this.getQuerschnitt());
		clone.setLinks(this.getLinks());
		clone.setRechts(this.getRechts());
		clone.setOben(this.getOben());
		clone.setUnten(this.getUnten());
		clone.setGerät(this.getGerät());
		clone.setRichtung(this.getRichtung());
		clone.setGewicht(this.getGewicht());
		clone.setRing(this.getRing());
		clone.setFarbe(this.getFarbe());
		clone.setEbene(this.getEbene());
		// LocalDate is immutable, so sharing the same instance between source and clone is
		// harmless.
		clone.setDatum(this.getDatum());
		clone.setVermesser(this.getVermesser());
		clone.setBezeichnung(this.getBezeichnung());
		clone.setInfo(this.getInfo());
		clone.setMaterial(this.getMaterial());
		clone.setMaßnahmen(this.getMaßnahmen());
		clone.setBemerkung(this.getBemerkung());
		clone.setRefHöhle(this.getRefHöhle());
		clone.setRefX(this.getRefX());
		clone.setRefY(this.getRefY());
		clone.setRefZ(this.getRefZ());
		clone.setX(this.getX());
		clone.setY(this.getY());
		clone.setZ(this.getZ());
		clone.setProfil(this.getProfil());
		clone.setProfilX(this.getProfilX());
		clone.setProfilY(this.getProfilY());
		// linked is the only non-property value in propOrder that clone copies; it may be null.
		clone.setLinked(this.getLinked());
		
		return clone;
	}
	
	// Plain accessors, so JAXB reads and writes cave_id through them like the property-backed
	// values.
	public long getCave_id() {return cave_id;} public void setCave_id(long cave_id) {this.cave_id = cave_id;}
	// isSelected compares with Boolean.TRUE, so a null field yields false without an unboxing
	// NullPointerException. setSelected(false) stores null, setSelected(true) stores TRUE.
	public boolean isSelected() {return Boolean.TRUE.equals(selected);} public void setSelected(boolean selected) {this.selected = selected ? true : null;}
	 
    // Each property below has a final value getter and setter, which JAXB uses, and an
    // xxxProperty() method that hands out the live property for UI binding; a value set through
    // either path is seen by the other.
    private StringProperty status = new SimpleStringProperty();
    public final String getStatus() {return this.status.get();} public final void setStatus(String value) {this.status.set(value);} public StringProperty statusProperty() {return this.status;}
    
    private LongProperty kataster = new SimpleLongProperty();
    public final long getKataster() {return this.kataster.get();} public final void setKataster(long value) {this.kataster.set(value);} public LongProperty katasterProperty() {return this.kataster;}
    
    private StringProperty höhle = new SimpleStringProperty();
    public final String getHöhle() {return this.höhle.get();} public final void setHöhle(String value) {this.höhle.set(value);} public StringProperty höhleProperty() {return this.höhle;}
    
    // id holds 0 after construction; a value of 0 is what a line that never had setId called
    // carries.
    private LongProperty id = new SimpleLongProperty();
    public final long getId() {return this.id.get();} public final void setId(long value) {this.id.set(value);} public LongProperty idProperty() {return this.id;}
    
    private LongProperty refGang = new SimpleLongProperty();
    public final long getRefGang() {return this.refGang.get();} public final void setRefGang(long value) {this.refGang.set(value);} public LongProperty refGangProperty() {return this.refGang;}
    
    private StringProperty refPunkt = new SimpleStringProperty();
    public final String getRefPunkt() {return this.refPunkt.get();} public final void setRefPunkt(String value) {this.refPunkt.set(value);} public StringProperty refPunktProperty() {return this.refPunkt;}
    
    private LongProperty gang = new SimpleLongProperty();
    public final long getGang() {return this.gang.get();} public final void setGang(long value) {this.gang.set(value);} public LongProperty gangProperty() {return this.gang;}
    
    private StringProperty punkt = new SimpleStringProperty();
    public final String getPunkt() {return this.punkt.get();} public final void setPunkt(String value) {this.punkt.set(value);} public StringProperty punktProperty() {return this.punkt;}
 	
    private DoubleProperty start = new SimpleDoubleProperty();
    public final double getStart() {return this.start.get();} public final void setStart(double value) {this.start.set(value);} public DoubleProperty startProperty() {return this.start;}
    
    private DoubleProperty ende = new SimpleDoubleProperty();
    public final double getEnde() {return this.ende.get();} public final void setEnde(double value) {this.ende.set(value);} public DoubleProperty endeProperty() {return this.ende;}
    
    private DoubleProperty tiefe = new SimpleDoubleProperty();
    public final double getTiefe() {return this.tiefe.get();} public final void setTiefe(double value) {this.tiefe.set(value);} public DoubleProperty tiefeProperty() {return this.tiefe;}
    
    private DoubleProperty refTiefe = new SimpleDoubleProperty();
    public final double getRefTiefe() {return this.refTiefe.get();} public final void setRefTiefe(double value) {this.refTiefe.set(value);} public DoubleProperty refTiefeProperty() {return this.refTiefe;}
    
    private DoubleProperty länge = new SimpleDoubleProperty();
    public final double getLänge() {return this.länge.get();} public final void setLänge(double value) {this.länge.set(value);} public DoubleProperty längeProperty() {return this.länge;}
    
    private DoubleProperty azimut = new SimpleDoubleProperty();
    public final double getAzimut() {return this.azimut.get();} public final void setAzimut(double value) {this.azimut.set(value);} public DoubleProperty azimutProperty() {return this.azimut;}
    
    private DoubleProperty neigung = new SimpleDoubleProperty();
    public final double getNeigung() {return this.neigung.get();} public final void setNeigung(double value) {this.neigung.set(value);} public DoubleProperty neigungProperty() {return this.neigung;}
   
    private LongProperty querschnitt = new SimpleLongProperty();
    public final long getQuerschnitt() {return this.querschnitt.get();} public final void setQuerschnitt(long value) {this.querschnitt.set(value);} public LongProperty querschnittProperty() {return this.querschnitt;}
    
    private DoubleProperty links = new SimpleDoubleProperty();
    public final double getLinks() {return this.links.get();} public final void setLinks(double value) {this.links.set(value);} public DoubleProperty linksProperty() {return this.links;}
    
    private DoubleProperty rechts = new SimpleDoubleProperty();
    public final double getRechts() {return this.rechts.get();} public final void setRechts(double value) {this.rechts.set(value);} public DoubleProperty rechtsProperty() {return this.rechts;}
    
    private DoubleProperty oben = new SimpleDoubleProperty();
    public final double getOben() {return this.oben.get();} public final void setOben(double value) {this.oben.set(value);} public DoubleProperty obenProperty() {return this.oben;}
    
    private DoubleProperty unten = new SimpleDoubleProperty();
    public final double getUnten() {return this.unten.get();} public final void setUnten(double value) {this.unten.set(value);} public DoubleProperty untenProperty() {return this.unten;}
    
    private LongProperty gerät = new SimpleLongProperty();
    public final long getGerät() {return this.gerät.get();} public final void setGerät(long value) {this.gerät.set(value);} public LongProperty gerätProperty() {return this.gerät;}
   
    private DoubleProperty richtung = new SimpleDoubleProperty();
    public final double getRichtung() {return this.richtung.get();} public final void setRichtung(double value) {this.richtung.set(value);} public DoubleProperty richtungProperty() {return this.richtung;}
    
    private DoubleProperty gewicht = new SimpleDoubleProperty();
    public final double getGewicht() {return this.gewicht.get();} public final void setGewicht(double value){this.gewicht.set(value);} public DoubleProperty gewichtProperty() {return this.gewicht;}
    
    private LongProperty ring = new SimpleLongProperty();
    public final long getRing() {return this.ring.get();} public final void setRing(long value) {this.ring.set(value);} public LongProperty ringProperty() {return this.ring;}
    
    private LongProperty farbe = new SimpleLongProperty();
    public final long getFarbe() {return this.farbe.get();} public final void setFarbe(long value) {this.farbe.set(value);} public LongProperty farbeProperty() {return this.farbe;}
    
    private LongProperty ebene = new SimpleLongProperty();
    public final long getEbene() {return this.ebene.get();} public final void setEbene(long value) {this.ebene.set(value);} public LongProperty ebeneProperty() {return this.ebene;}
    
    // ObjectProperty holding a LocalDate; null until set, as no constructor assigns it.
    private ObjectProperty<LocalDate> datum = new SimpleObjectProperty<LocalDate>();
	// JAXB cannot map java.time types on its own, so this adapter converts the date to and from
	// XML text when reading and writing.
	@XmlJavaTypeAdapter(LocalDateAdapter.class)
    public final LocalDate getDatum() {return this.datum.get();} public final void setDatum(LocalDate value) {this.datum.set(value);} public ObjectProperty<LocalDate> datumProperty() {return this.datum;}
    
    private LongProperty vermesser = new SimpleLongProperty();
    public final long getVermesser() {return this.vermesser.get();} public final void setVermesser(long value) {this.vermesser.set(value);} public LongProperty vermesserProperty() {return this.vermesser;}
    
    private StringProperty bezeichnung = new SimpleStringProperty();
    public final String getBezeichnung() {return this.bezeichnung.get();} public final void setBezeichnung(String value) {this.bezeichnung.set(value);} public StringProperty bezeichnungProperty() {return this.bezeichnung;}
    
    private StringProperty info = new SimpleStringProperty();
    public final String getInfo() {return this.info.get();} public final void setInfo(String value) {this.info.set(value);} public StringProperty infoProperty() {return this.info;}
    
    private StringProperty material = new SimpleStringProperty();
    public final String getMaterial() {return this.material.get();} public final void setMaterial(String value) {this.material.set(value);} public StringProperty materialProperty() {return this.material;}
    
    private StringProperty maßnahmen = new SimpleStringProperty();
    public final String getMaßnahmen() {return this.maßnahmen.get();} public final void setMaßnahmen(String value) {this.maßnahmen.set(value);} public StringProperty maßnahmenProperty() {return this.maßnahmen;}
    
    private StringProperty bemerkung = new SimpleStringProperty();
    public final String getBemerkung() {return this.bemerkung.get();} public final void setBemerkung(String value) {this.bemerkung.set(value);} public StringProperty bemerkungProperty() {return this.bemerkung;}

    private StringProperty refHöhle = new SimpleStringProperty();
    public final String getRefHöhle() {return this.refHöhle.get();} public final void setRefHöhle(String value) {this.refHöhle.set(value);} public StringProperty refHöhleProperty() {return this.refHöhle;}

    // refx/refy/refz hold the 3D reference point, saved to XML as refX, refY and refZ through the
    // getter names.
    private DoubleProperty refx = new SimpleDoubleProperty();
    public final double getRefX() {return this.refx.get();} public final void setRefX(double value) {this.refx.set(value);} public DoubleProperty refxProperty() {return this.refx;}
    
    private DoubleProperty refy = new SimpleDoubleProperty();
    public final double getRefY() {return this.refy.get();} public final void setRefY(double value) {this.refy.set(value);} public DoubleProperty refyProperty() {return this.refy;}
    
    private DoubleProperty refz = new SimpleDoubleProperty();
    public final double getRefZ() {return this.refz.get();} public final void setRefZ(double value) {this.refz.set(value);} public DoubleProperty refzProperty() {return this.refz;}
    
    // refl and refp are excluded from XML by @XmlTransient on their getters; after loading from
    // XML they stay 0 until set again.
    private DoubleProperty refl = new SimpleDoubleProperty();
    @XmlTransient public final double getRefL() {return this.refl.get();} public final void setRefL(double value) {this.refl.set(value);} public DoubleProperty reflProperty() {return this.refl;}
    
    private DoubleProperty refp = new SimpleDoubleProperty();
    @XmlTransient public final double getRefP() {return this.refp.get();} public final void setRefP(double value) {this.refp.set(value);} public DoubleProperty refpProperty() {return this.refp;}
    
    // x/y/z hold the 3D target point, saved to XML and read by getPunktG, getPunkt3D and, for z,
    // by getPunktL and getPunktP.
    private DoubleProperty x = new SimpleDoubleProperty();
    public final double getX() {return this.x.get();} public final void setX(double value) {this.x.set(value);} public DoubleProperty xProperty() {return this.x;}
    
    private DoubleProperty y = new SimpleDoubleProperty();
    public final double getY() {return this.y.get();} public final void setY(double value) {this.y.set(value);} public DoubleProperty yProperty() {return this.y;}
    
    private DoubleProperty z = new SimpleDoubleProperty();
    public final double getZ() {return this.z.get();} public final void setZ(double value) {this.z.set(value);} public DoubleProperty zProperty() {return this.z;}

    // l and p, like refl and refp, exist only at runtime and are paired with z in getPunktL and
    // getPunktP.
    private DoubleProperty l = new SimpleDoubleProperty();
    @XmlTransient public final double getL() {return this.l.get();} public final void setL(double value) {this.l.set(value);} public DoubleProperty lProperty() {return this.l;}
    
    private DoubleProperty p = new SimpleDoubleProperty();
    @XmlTransient public final double getP() {return this.p.get();} public final void setP(double value) {this.p.set(value);} public DoubleProperty pProperty() {return this.p;}
    
    private LongProperty profil = new SimpleLongProperty();
    public final long getProfil() {return this.profil.get();} public final void setProfil(long value) {this.profil.set(value);} public LongProperty profilProperty() {return this.profil;}
    
    // profilx and profily are the only coordinates used by getPunktProfil3D, which places them at
    // z = 0.
    private DoubleProperty profilx = new SimpleDoubleProperty();
    public final double getProfilX() {return this.profilx.get();} public final void setProfilX(double value) {this.profilx.set(value);} public DoubleProperty profilxProperty() {return this.profilx;}
    
    private DoubleProperty profily = new SimpleDoubleProperty();
    public final double getProfilY() {return this.profily.get();} public final void setProfilY(double value) {this.profily.set(value);} public DoubleProperty profilyProperty() {return this.profily;}
   
    // höhe and the values below are plain doubles, not properties, so changing them fires no
    // listener and binding code cannot observe them.
    @XmlTransient public double getHöhe() {return höhe;} public void setHöhe(double höhe) {this.höhe = höhe;}

	// d-values are set from outside; nothing in this class computes or reads them, and clone
	// leaves them at 0.
	@XmlTransient public double getDx() {return dx;} public void setDx(double dx) {this.dx = dx;}
	@XmlTransient public double getDy() {return dy;} public void setDy(double dy) {this.dy = dy;}
	@XmlTransient public double getDz() {return dz;} public void setDz(double dz) {this.dz = dz;}
	@XmlTransient public double getDl() {return dl;} public void setDl(double dl) {this.dl = dl;}
	@XmlTransient public double getDp() {return dp;} public void setDp(double dp) {this.dp = dp;}

	// r-values follow the same pattern as the d-values: stored and returned unchanged, not saved
	// and not cloned.
	@XmlTransient public double getRx() {return rx;} public void setRx(double rx) {this.rx = rx;}
	@XmlTransient public double getRy() {return ry;} public void setRy(double ry) {this.ry = ry;}
	@XmlTransient public double getRz() {return rz;} public void setRz(double rz) {this.rz = rz;}
	@XmlTransient public double getRl() {return rl;} public void setRl(double rl) {this.rl = rl;}
	@XmlTransient public double getRp() {return rp;} public void setRp(double rp) {this.rp = rp;}

	// ausgleich is a runtime-only value, not written to XML and reset to 0 in a clone.
	@XmlTransient public double getAusgleich() {return ausgleich;} public void setAusgleich(double ausgleich) {this.ausgleich = ausgleich;}

	// Each getPunkt… method builds a new Punkt from the current property values on every call, so
	// changing the returned point does not change this line. G pairs x with y, L pairs l with z, P
	// pairs p with z; for example refx 5, refy 7 gives a reference point (5, 7).
	public final Punkt getPunktRefG() {return new Punkt(refx.get(), refy.get());}
	public final Punkt getPunktRefL() {return new Punkt(refl.get(), refz.get());}
	public final Punkt getPunktRefP() {return new Punkt(refp.get(), refz.get());}
	
	public final Punkt getPunktG() {return new Punkt(x.get(), y.get());}
	public final Punkt getPunktL() {return new Punkt(l.get(), z.get());}
	public final Punkt getPunktP() {return new Punkt(p.get(), z.get());}
	
	// 3D variants use the three stored coordinates of each end; a line built with the no-argument
	// constructor yields (0, 0, 0) for both.
	public final Punkt getPunktRef3D() {return new Punkt(refx.get(), refy.get(), refz.get());}
	public final Punkt getPunkt3D() {return new Punkt(x.get(), y.get(), z.get());}
	public final Punkt getPunktProfil3D() {return new Punkt(profilx.get(), profily.get(), 0);}

	// Unlike the getters above, these return the stored Punkt objects themselves, so changing a
	// returned point changes this line's state.
	@XmlTransient public Punkt getPunktRefDC() {return punktRefDC;} public void setPunktRefDC(Punkt punktRefDC) {this.punktRefDC = punktRefDC;}
	@XmlTransient public Punkt getPunktDC() {return punktDC;} public void setPunktDC(Punkt punktDC) {this.punktDC = punktDC;}
	@XmlTransient public Punkt getPunktProfilDC() {return punktProfilDC;} public void setPunktProfilDC(Punkt punktProfilDC) {this.punktProfilDC = punktProfilDC;}

	/** Gang/Punkt (wenn Gang = 0 nur Punkt) */
	public String getNummer() {
		// Example: gang 3 and punkt "12" gives "3/12", while gang 0 gives just "12". getStation,
		// by contrast, always prints the gang, so gang 0 there gives "0.12". If punkt was set to
		// null, the gang-0 branch returns null.
		if(getGang() != 0l) return getGang() + "/" + getPunkt();
		else return getPunkt();
	}

	/** Gang.Punkt */
	public String getStation() {return String.format("%d.%s", getGang(), getPunkt());}
	
	/** Ref-Gang/Ref-Punkt (wenn Ref-Gang = 0 nur Ref-Punkt) */
	public String getRefNummer() {
		// Same rule as getNummer, applied to refGang and refPunkt: refGang 2 and refPunkt "4a"
		// gives "2/4a", refGang 0 gives "4a".
		if(getRefGang() != 0l) return getRefGang() + "/" + getRefPunkt();
		else return getRefPunkt();
	}
	
	/** Ref-Gang.Ref-Punkt */
	public String getRefStation() {return String.format("%d.%s", getRefGang(), getRefPunkt());}
	
	// Backing field for getHöhe/setHöhe; runtime only.
	private double höhe;
	
	private double dx, dy, dz, dl, dp;
	private double rx, ry, rz, rl, rp;
	private double ausgleich;

	// Set through setCave, which keeps cave_id in step whenever the cave is non-null.
	private Höhle cave = null;
	// The three direction-cosine points start as empty Punkt objects, so their getters return a
	// non-null value unless a caller sets null.
	private Punkt punktRefDC = new Punkt();		// Direction Cosine
	private Punkt punktDC = new Punkt();
	private Punkt punktProfilDC = new Punkt();
	// color and colorIndex are runtime display values, separate from the serialized farbe
	// property.
	private Color color;
	private long colorIndex;
	private String text;
	
	// Computed line geometry; each angle has an Orig copy that keeps the first value set through
	// its Orig setter.
	private double linieLänge;
	private double linieAzimut, linieNeigung;
	private double linieAzimutOrig, linieNeigungOrig;
	
	// Cross-section angles and directions for this line's own end and for its reference end, all
	// runtime only.
	private double querAzimut, querNeigung;
	private double querRefAzimut, querRefNeigung;
	
	private double querRichtung;
	private double querRefRichtung;
	
	// Reference-end counterparts of the serialized links/rechts/oben/unten values, kept only at
	// runtime.
	private double refLinks, refRechts, refOben, refUnten;

	// Other Linie objects for the four cross-section directions; null until set and never copied
	// by clone.
	private Linie querLinks = null;
	private Linie querRechts = null;
	private Linie querOben = null;
	private Linie querUnten = null;

	// Package-private and created empty for each instance; getQuader returns this same live list,
	// so callers add and remove elements in place and listeners on it see those changes.
	ObservableList<Linie> quader = FXCollections.observableArrayList();
	
	// The only enum field saved to XML, since getLinked has no @XmlTransient; it is null unless
	// set.
	private LinkTypes linked;
	// References to neighbouring Linie objects, null after construction and not saved, so any
	// chain of lines has to be rebuilt after loading.
	private Linie refLinie, nextLinie;
	private ErrorTypes error;
	// Runtime flags; each starts false and is never saved.
	private boolean recalced;
	private boolean senkrecht;
	private QuerschnittTypes querschnittType;
	// gridType is non-null only for lines made by the eight-argument constructor or set
	// explicitly.
	private GridTypes gridType;
	private VolumenTypes refVolumenType, volumenType;

	private boolean zyklus;
	
	// zyklus is a runtime flag with default false, not written to XML.
	public @XmlTransient boolean isZyklus() {return zyklus;} public void setZyklus(boolean zyklus) {this.zyklus = zyklus;}

	// When cave is null only the reference is cleared and cave_id keeps its previous value; e.g. a
	// line with cave_id 7 still reports 7 after setCave(null).
	public @XmlTransient Höhle getCave() {return cave;} public void setCave(Höhle cave) {
		this.cave = cave;
		if(cave != null) this.cave_id = cave.getCave_id();
	}

	public @XmlTransient Color getColor() {return color;} public void setColor(Color color) {this.color = color;}
	public @XmlTransient long getColorIndex() {return colorIndex;} public void setColorIndex(long colorIndex) {this.colorIndex = colorIndex;}
	public @XmlTransient String getText() {return text;} public void setText(String text) {this.text = text;}

	public @XmlTransient double getLinieLänge() {return linieLänge;} public void setLinieLänge(double linieLänge) {this.linieLänge = linieLänge;}
	public @XmlTransient double getLinieAzimut() {return linieAzimut;} public void setLinieAzimut(double linieAzimut) {this.linieAzimut = linieAzimut;}
	// Writes both the Orig value and the current azimuth. Example: setLinieAzimutOrig(90) makes
	// both 90; a later setLinieAzimut(95) changes only the current value, so getLinieAzimutOrig
	// still returns 90.
	public @XmlTransient double getLinieAzimutOrig() {return linieAzimutOrig;} public void setLinieAzimutOrig(double linieAzimut) {this.linieAzimutOrig = this.linieAzimut = linieAzimut;}
	public @XmlTransient double getLinieNeigung() {return linieNeigung;} public void setLinieNeigung(double linieNeigung) {this.linieNeigung = linieNeigung;}
	// Same dual assignment for the inclination: the Orig setter resets the current value as well,
	// the plain setter changes only the current one.
	public @XmlTransient double getLinieNeigungOrig() {return linieNeigungOrig;} public void setLinieNeigungOrig(double linieNeigung) {this.linieNeigungOrig = this.linieNeigung = linieNeigung;}

	// Plain reference setters: no check that the given line differs from this one or links back.
	public @XmlTransient Linie getQuerLinks() {return querLinks;} public void setQuerLinks(Linie querLinks) {this.querLinks = querLinks;}
	public @XmlTransient Linie getQuerRechts() {return querRechts;} public void setQuerRechts(Linie querRechts) {this.querRechts = querRechts;}
	public @XmlTransient Linie getQuerOben() {return querOben;} public void setQuerOben(Linie querOben) {this.querOben = querOben;}
	public @XmlTransient Linie getQuerUnten() {return querUnten;} public void setQuerUnten(Linie querUnten) {this.querUnten = querUnten;}

	// Paired getter and setter without @XmlTransient, so JAXB maps it as the "linked" element
	// listed in propOrder.
	public LinkTypes getLinked() {return linked;} public void setLinked(LinkTypes linked) {this.linked = linked;}
	public @XmlTransient ErrorTypes getError() {return error;} public void setError(ErrorTypes error) {this.error = error;}
	// refLinie and nextLinie are reset to null in every constructor and are not copied by clone.
	public @XmlTransient Linie getRefLinie() {return refLinie;} public void setRefLinie(Linie refLinie) {this.refLinie = refLinie;}
	public @XmlTransient Linie getNextLinie() {return nextLinie;} public void setNextLinie(Linie nextLinie) {this.nextLinie = nextLinie;}
	public @XmlTransient boolean isRecalced() {return recalced;} public void setRecalced(boolean recalced) {this.recalced = recalced;}
	public @XmlTransient double getQuerAzimut() {return querAzimut;} public void setQuerAzimut(double querAzimut) {this.querAzimut = querAzimut;}
	public @XmlTransient double getQuerNeigung() {return querNeigung;} public void setQuerNeigung(double querNeigung) {this.querNeigung = querNeigung;}
	public @XmlTransient double getQuerRefAzimut() {return querRefAzimut;} public void setQuerRefAzimut(double querRefAzimut) {this.querRefAzimut = querRefAzimut;}
	public @XmlTransient double getQuerRefNeigung() {return querRefNeigung;} public void setQuerRefNeigung(double querRefNeigung) {this.querRefNeigung = querRefNeigung;}
	public @XmlTransient double getQuerRefRichtung() {return querRefRichtung;} public void setQuerRefRichtung(double querRefRichtung) {this.querRefRichtung = querRefRichtung;}
	public @XmlTransient double getQuerRichtung() {return querRichtung;} public void setQuerRichtung(double querRichtung) {this.querRichtung = querRichtung;}
	public @XmlTransient double getRefLinks() {return refLinks;} public void setRefLinks(double refLinks) {this.refLinks = refLinks;}
	public @XmlTransient double getRefRechts() {return refRechts;} public void setRefRechts(double refRechts) {this.refRechts = refRechts;}
	public @XmlTransient double getRefOben() {return refOben;} public void setRefOben(double refOben) {this.refOben = refOben;}
	public @XmlTransient double getRefUnten() {return refUnten;} public void setRefUnten(double refUnten) {this.refUnten = refUnten;}
	// No setter exists, so the list object itself never changes; only its contents do.
	public @XmlTransient ObservableList<Linie> getQuader() {return quader;}

	public @XmlTransient boolean isSenkrecht() {return senkrecht;} public void setSenkrecht(boolean senkrecht) {this.senkrecht = senkrecht;}
	// querschnittType is a runtime enum separate from the serialized long querschnitt; each starts
	// null.
	public @XmlTransient QuerschnittTypes getQuerschnittType() {return querschnittType;} public void setQuerschnittType(QuerschnittTypes querschnittType) {this.querschnittType = querschnittType;}
	public @XmlTransient GridTypes getGridType() {return gridType;} public void setGridType(GridTypes gridType) {this.gridType = gridType;}
	
	public @XmlTransient VolumenTypes getRefVolumenType() {return refVolumenType;} public void setRefVolumenType(VolumenTypes refVolumenType) {this.refVolumenType = refVolumenType;}
	// Both volume types start null and are neither saved nor cloned.
	public @XmlTransient VolumenTypes getVolumenType() {return volumenType;} public void setVolumenType(VolumenTypes volumenType) {this.volumenType = volumenType;}
}
