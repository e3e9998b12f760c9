/*
 * Holds one drawing symbol's settings as JavaFX properties, so views can bind to or observe each
 * value, and JAXB writes and reads them as XML through the public getter and setter pairs in the
 * order given by propOrder. The two colours are plain fields rather than properties, and they are
 * converted for XML by ColorTypeAdapter on their getters. The constructors and clone all fill an
 * instance through the same setters. toString yields only the bezeichnung text.
 */
package de.bratator.model;

import de.bratator.draw.ColorTypeAdapter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(propOrder = {"symbol", "name", "bezeichnung", "path", "scale", "select", "rotate", "fill",
		"color", "fillColor", "pattern", "xsymb", "ysymb", "xdist", "ydist", "xrand", "yrand", "rotrand"})
public class Symbol {
	// The no-argument constructor is what JAXB uses when reading XML. It sets the three strings to
	// empty so that their getters never return null, and sets the fill colour to black. The stroke
	// colour stays null, the numbers start at 0 and the flags start at false until a setter or the
	// XML supplies them.
	public Symbol(){
		setName("");
		setBezeichnung("");
		setPath("");
		setFillColor(Color.BLACK);
	}
	// scale, select, rotate and fill must not be null, because their setters unbox them into
	// primitive properties and would throw NullPointerException. The pattern flag and the six
	// spacing and random values keep their defaults of false and 0.
	public Symbol(long symbol, String name, String bezeichnung, String path, Double scale, Boolean select, Boolean rotate, Boolean fill, Color color, Color fillColor) {
		setSymbol(symbol);
		setName(name);
		setBezeichnung(bezeichnung);
		setPath(path);
		setScale(scale);
		setSelect(select);
		setRotate(rotate);
		setColor(color);
		setFillColor(fillColor);
		setFill(fill);
	}
	// This constructor also sets the pattern fields. The primitive double arguments are autoboxed
	// to match the Double setters, so only the Boolean and Double parameters can be null, and a
	// null one throws on unboxing.
	public Symbol(long symbol, String name, String bezeichnung, String path, Double scale, Boolean select, Boolean rotate, Boolean fill, Color color, Color fillColor,
			Boolean pattern, double xsymb, double ysymb, double xdist, double ydist, double xrand, double yrand, Boolean rotrand) {
		setSymbol(symbol);
		setName(name);
		setBezeichnung(bezeichnung);
		setPath(path);
		setScale(scale);
		setSelect(select);
		setRotate(rotate);
		setColor(color);
		setFillColor(fillColor);
		setFill(fill);
		setPattern(pattern);
		setXsymb(xsymb);
		setYsymb(ysymb);
		setXdist(xdist);
		setYdist(ydist);
		setXrand(xrand);
		setYrand(yrand);		
		setRotrand(rotrand);
	}

	private LongProperty symbol = new SimpleLongProperty();
	private StringProperty name = new SimpleStringProperty();
	private StringProperty bezeichnung = new SimpleStringProperty();
	private StringProperty path = new SimpleStringProperty();
	private DoubleProperty scale = new SimpleDoubleProperty();
	private BooleanProperty select = new SimpleBooleanProperty();
	private BooleanProperty rotate = new SimpleBooleanProperty();
	// color and fillColor are not observable, so a listener gets no notice when they change. They
	// can also hold null, which the property-backed fields cannot.
	private Color color;
	private Color fillColor;
	private BooleanProperty fill = new SimpleBooleanProperty();
	private BooleanProperty pattern = new SimpleBooleanProperty();
	private DoubleProperty xsymb = new SimpleDoubleProperty();
	private DoubleProperty ysymb = new SimpleDoubleProperty();
	private DoubleProperty xdist = new SimpleDoubleProperty();
	private DoubleProperty ydist = new SimpleDoubleProperty();
	private DoubleProperty xrand = new SimpleDoubleProperty();
	private DoubleProperty yrand = new SimpleDoubleProperty();
	private BooleanProperty rotrand = new SimpleBooleanProperty();

	public final long getSymbol() {
		return symbol.get();
	}
	public final void setSymbol(long symbol) {
		this.symbol.set(symbol);
	}
	public LongProperty symbolProperty() {
		return symbol;
	}

	public final String getName() {
		return name.get();
	}
	public final void setName(String name) {
		this.name.set(name);
	}
	public StringProperty nameProperty() {
		return name;
	}
	
	public final String getBezeichnung() {
		return bezeichnung.get();
	}
	public final void setBezeichnung(String bezeichnung) {
		this.bezeichnung.set(bezeichnung);
	}
	public StringProperty bezeichnungProperty() {
		return bezeichnung;
	}

	public final String getPath() {
		return path.get();
	}
	public final void setPath(String path) {
		this.path.set(path);
	}
	public StringProperty pathProperty() {
		return path;
	}

	// The value is boxed from a primitive property, so it is never null. An unset scale reads as
	// 0.0.
	public final Double getScale() {
		return scale.get();
	}
	public final void setScale(Double scale) {
		this.scale.set(scale);
	}
	public DoubleProperty scaleProperty() {
		return scale;
	}
	
	public final Boolean isRotate() {
		return rotate.get();
	}
	public final void setRotate(Boolean rotate) {
		this.rotate.set(rotate);
	}
	public BooleanProperty rotateProperty() {
		return rotate;
	}

	public final Boolean isSelect() {
		return select.get();
	}
	public final void setSelect(Boolean select) {
		this.select.set(select);
	}
	public BooleanProperty selectProperty() {
		return select;
	}

	public final Boolean isFill() {
		return fill.get();
	}
	public final void setFill(Boolean fill) {
		this.fill.set(fill);
	}
	public BooleanProperty fillProperty() {
		return fill;
	}

	public final Boolean isPattern() {
		return pattern.get();
	}
	public final void setPattern(Boolean pattern) {
		this.pattern.set(pattern);
	}
	public BooleanProperty patternProperty() {
		return pattern;
	}

	public final Double getXsymb() {
		return xsymb.get();
	}
	public final void setXsymb(Double xsymb) {
		this.xsymb.set(xsymb);
	}
	public DoubleProperty xsymbProperty() {
		return xsymb;
	}

	public final Double getYsymb() {
		return ysymb.get();
	}
	public final void setYsymb(Double ysymb) {
		this.ysymb.set(ysymb);
	}
	public DoubleProperty ysymbProperty() {
		return ysymb;
	}

	public final Double getXdist() {
		return xdist.get();
	}
	public final void setXdist(Double xdist) {
		this.xdist.set(xdist);
	}
	public DoubleProperty xdistProperty() {
		return xdist;
	}

	public final Double getYdist() {
		return ydist.get();
	}
	public final void setYdist(Double ydist) {
		this.ydist.set(ydist);
	}
	public DoubleProperty ydistProperty() {
		return ydist;
	}
	
	public final Double getXrand() {
		return xrand.get();
	}
	public final void setXrand(Double xrand) {
		this.xrand.set(xrand);
	}
	public DoubleProperty xrandProperty() {
		return xrand;
	}

	public final Double getYrand() {
		return yrand.get();
	}
	public final void setYrand(Double yrand) {
		this.yrand.set(yrand);
	}
	public DoubleProperty yrandProperty() {
		return yrand;
	}
	
	public final Boolean isRotrand() {
		return rotrand.get();
	}
	public final void setRotrand(Boolean rotrand) {
		this.rotrand.set(rotrand);
	}
	public BooleanProperty rotrandProperty() {
		return rotrand;
	}

	// The adapter on the getter converts the Color to and from its XML form. setColor is the
	// setter JAXB pairs with it when reading.
	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getColor() {
	    return color;
	}

	public void setColor(Color color) {
	    this.color = color;
	}
	
	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getFillColor() {
	    return fillColor;
	}

	public void setFillColor(Color fillColor) {
	    this.fillColor = fillColor;
	}

	// Builds a new instance through the no-argument constructor and copies every value across, so
	// the copy gets its own property objects, and listeners or bindings on the original do not
	// carry over. The Color references are shared between the two objects, which is harmless
	// because JavaFX Color is immutable.
	@Override
	public Symbol clone() {
		Symbol symbol = new Symbol();
		symbol.setSymbol(getSymbol());
		symbol.setName(getName());
		symbol.setBezeichnung(getBezeichnung());
		symbol.setColor(getColor());
		symbol.setFillColor(getFillColor());
		symbol.setPath(getPath());
		symbol.setScale(getScale());
		symbol.setRotate(isRotate());
		symbol.setSelect(isSelect());		
		symbol.setFill(isFill());
		symbol.setPattern(isPattern());
		symbol.setXsymb(getXsymb());
		symbol.setYsymb(getYsymb());
		symbol.setXdist(getXdist());
		symbol.setYdist(getYdist());
		symbol.setXrand(getXrand());
		symbol.setYrand(getYrand());
		symbol.setRotrand(isRotrand());
		return symbol;
	}

	// Returns the bezeichnung alone, which is an empty string for a symbol made with the
	// no-argument constructor.
	@Override
	public String toString(){
		return bezeichnung.get();
	}
}
