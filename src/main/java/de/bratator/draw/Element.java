/*
 * Holds one drawing element: position, type, drawing order, colours, text settings and a point
 * path, plus transient data for selection, undo and a derived Bézier list. JAXB maps it through
 * its getter and setter pairs in a fixed propOrder, with adapters for Color and the point list.
 * clone and copy build an independent path and rebuild bezier from it with Bezier.interpolate,
 * while undo links stay shared.
 */
package de.bratator.draw;

import de.bratator.model.Symbol;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType
(propOrder={"type","order","color","fill","x","y","angle","scale","text","style","align","path","polyline"})
public class Element {
//  Klasse zur Speicherung und Visualisierung von Zeichnungselementen


	private double x,y;                 // Position
	private DrawTypes type;
	// A JavaFX property, so views can bind or listen to drawing-order changes; the final getter
	// and setter both go through it.
	private LongProperty order = new SimpleLongProperty();   // Zeichnungsebene

	private Color color;
	private Color fill;
	
	private ArrayList<Point2D> path = new ArrayList(); // Hilfskonturen
	// Anchor and control points derived from path by Bezier.interpolate.
	private ArrayList<Point2D> bezier = new ArrayList(); // Zeichenkonturen
	private String text;                // Text
	private FontStyle style;            // Zeichensatzstyle
	private FontAlign align;            // Textausrichtung

	private double angle,scale;         // Drehwinkel, Skalierung (optional)
	// Handle length factor passed to Bezier.interpolate. It is not written to XML, because its
	// getter is @XmlTransient.
	private double curve;               // Richtungsfaktor für Hilfskontrollen
	private boolean polyline;
	
	private BooleanProperty selected = new SimpleBooleanProperty();    // Markiert oder nicht markiert
	// Undo bookkeeping that is not serialized. copy passes all three fields on unchanged, so a
	// copy refers to the same undoRef Element.
	private int undoGroup;
	private UndoCommand undoCommand;
	private Element undoRef;
	
	private Symbol symbol = null;

	// Only this constructor sets text to "" and the black and transparent colours. The other
	// constructors leave unset fields at Java defaults: text is null where it is not passed, style
	// and align are null, curve and scale are 0, and path and bezier are empty lists.
	public Element(){text = ""; color= Color.BLACK; fill= Color.TRANSPARENT; order.set(0);}

	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, String text, double angle, double scale){
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.text = text;
		this.angle = angle;
		this.scale = scale;
		selected.set(false);
	}
	
	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, String text, FontStyle style, FontAlign align, double angle, double scale){
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.text = text;
		this.style = style;
		this.align = align;
		this.angle = angle;
		this.scale = scale;
		selected.set(false);
	}

	// The lists passed in here and in the later constructors are stored as given, so the caller
	// and the element share them.
	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, String text, double curve, ArrayList<Point2D> path, ArrayList<Point2D> bezier){
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.text = text;
		this.curve= curve;
		this.path = path;
		this.bezier = bezier;
		selected.set(false);

	}

	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, double curve, ArrayList<Point2D> path, ArrayList<Point2D> bezier, boolean polyline) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.curve= curve;
		this.path = path;
		this.bezier = bezier;
		this.polyline = polyline;
		selected.set(false);
	}

	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, double curve, ArrayList<Point2D> path, ArrayList<Point2D> bezier) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.curve= curve;
		this.path = path;
		this.bezier = bezier;
		selected.set(false);
	}

	
	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, double curve, ArrayList<Point2D> path, ArrayList<Point2D> bezier, double scale){
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.curve= curve;
		this.path = path;
		this.bezier = bezier;
		this.scale = scale;
		selected.set(false);
	}

	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, String text, ArrayList<Point2D>path, double scale){
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.text = text;
		this.path = path;
		this.scale = scale;
		selected.set(false);
	}

	public Element(double x, double y, DrawTypes type, long order, Color color, Color fill, ArrayList<Point2D> path, double scale){
		this.x = x;
		this.y = y;
		this.type = type;
		this.order.set(order);
		this.color = color;
		this.fill = fill;
		this.path = path;
		this.scale = scale;
		selected.set(false);
	}

	// Builds a default Element and fills it through copy; Object.clone is never called, so
	// Cloneable is not needed.
	@Override
	public Element clone()
	{
		Element c= new Element();
		copy(c);
		return c;
	}

	// Overwrites the target's data with this element's. Path points go into a new list, and bezier
	// is recomputed from that copy with this element's curve instead of being copied. Selection
	// and symbol are not transferred.
	public void copy(Element c)
	{
		Bezier b = new Bezier();      
		c.setType(getType());
		c.setX(getX());
		c.setY(getY());
		c.setColor(getColor());
		c.setFill(getFill());
		c.setOrder(getOrder());
		c.setStyle(getStyle());
		c.setAlign(getAlign());
		c.setAngle(getAngle());
		c.setText(getText());
		c.setScale(getScale());
		c.setCurve(getCurve());
		c.setPolyline(isPolyline());
		
		ArrayList<Point2D> pa = new ArrayList<Point2D>() ;
		for (int i=0; i<getPath().size();i++){
			pa.add(new Point2D(getPath().get(i).getX(), getPath().get(i).getY()));
		}
		c.setPath(pa);	
		// interpolate returns its argument for paths of zero or one point, so in that case bezier
		// and path are the same list.
		c.setBezier(b.interpolate(c.getPath(), getCurve()));
		c.setUndoGroup(getUndoGroup());
		c.setUndoCommand(getUndoCommand());
		c.setUndoRef(getUndoRef());	
	}

	// ********************************************************************************************************

	//GETTER+SETTER->

	public double getX() {
		return x;
	}
	public void setX(double x) {
		this.x = x;
	}
	public double getY() {
		return y;
	}
	public void setY(double y) {
		this.y = y;
	}	
	// @XmlTransient hides the point property; x and y are written separately.
	@XmlTransient
	public void setPoint(Point2D p)	{x=p.getX();	y=p.getY();	}
	public Point2D getPoint(){return new Point2D(x,y);	}

	public DrawTypes getType() {
		return type;
	}
	public void setType(DrawTypes type) {
		this.type = type;
	}

	// Color is read and written through ColorTypeAdapter.
	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
	
	@XmlJavaTypeAdapter(ColorTypeAdapter.class)
	public Color getFill() {
		return fill;
	}
	public void setFill(Color fill) {
		this.fill = fill;
	}

	// The value lives in the property, so listeners on orderProperty see changes made through
	// setOrder.
	public final long getOrder(){return order.get();}
	public final void setOrder(long value){order.set(value);}
	public LongProperty orderProperty(){return order;}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public FontStyle getStyle() {
		return style;
	}

	public void setStyle(FontStyle style) {
		this.style = style;
	}

	public FontAlign getAlign() {
		return align;
	}

	public void setAlign(FontAlign align) {
		this.align = align;
	}

	@XmlTransient
	public double getCurve() {
		return curve;
	}

	public void setCurve(double curve) {
		this.curve = curve;	
	}

	// Each point of the path is converted through Point2DAdapter.
	@XmlJavaTypeAdapter(Point2DAdapter.class)
	public ArrayList<Point2D> getPath() {
		return path;
	}
	public void setPath(ArrayList<Point2D> path) {
		this.path = path;
	}

	public boolean isPolyline() {
		return polyline;
	}

	public void setPolyline(boolean polyline) {
		this.polyline = polyline;
	}

	@XmlTransient
	public ArrayList<Point2D> getBezier() {
		return bezier;
	}

	public void setBezier(ArrayList<Point2D> bezier) {
		this.bezier = bezier;
	}

	public double getAngle() {
		return angle;
	}
	public void setAngle(double angle) {
		this.angle = angle;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	@XmlTransient
	public final boolean isSelected() {return selected.get();}
	public final void setSelected(boolean value) {selected.set(value);}
	public BooleanProperty selectedProperty() { return selected;}

	@XmlTransient
	public int getUndoGroup() {
		return undoGroup;
	}
	public void setUndoGroup(int undoGroup) {
		this.undoGroup = undoGroup;
	}
	
	@XmlTransient
	public UndoCommand getUndoCommand() {
		return undoCommand;
	}
	public void setUndoCommand(UndoCommand undoCommand) {
		this.undoCommand = undoCommand;
	}
	
	@XmlTransient
	public Element getUndoRef() {
		return undoRef;
	}
	public void setUndoRef(Element undoRef) {
		this.undoRef = undoRef;
	}

	// Not serialized, and not passed on by copy.
	@XmlTransient
	public Symbol getSymbol() {
		return symbol;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	// ********************************************************************************************************

}
