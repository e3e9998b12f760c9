/*
 * Holds a colour template made of a numeric id, a name, a line colour and a fill colour,
 * serialised with JAXB. Id and name are JavaFX properties that views can bind to, while the two
 * colours are plain fields written through ColorTypeAdapter.
 */
package de.bratator.model;

import de.bratator.draw.ColorTypeAdapter;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Fixes the order of the XML elements for the four getter-based properties.
 */
@XmlType(propOrder={"colorTemplate", "name", "color", "fillColor"})
public class ColorTemplate {

	// JAXB needs this no-argument constructor; the id keeps the SimpleLongProperty default of 0.
	public ColorTemplate() {
		this.setName("");
		this.setColor(Color.BLACK);
		this.setFillColor(Color.TRANSPARENT);
	}

	public ColorTemplate(long colorTemplate, String name, Color color, Color fillColor) {
		this.setColorTemplate(colorTemplate);
		this.setName(name);
		this.setColor(color);
		this.setFillColor(fillColor);
	}

	// Field initialisers run before any constructor body, so the setters called above already find
	// these properties created.
	private LongProperty colorTemplate = new SimpleLongProperty();
	private StringProperty name = new SimpleStringProperty();
	private Color color;
	private Color fillColor;

	public final long getColorTemplate() {
		return colorTemplate.get();
	}

	public final void setColorTemplate(long colorTemplate) {
		this.colorTemplate.set(colorTemplate);
	}

	public LongProperty colorTemplateProperty() {
		return colorTemplate;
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

	// Color is no JAXB bean, so the adapter converts it to and from its XML form.
	@XmlJavaTypeAdapter(value=ColorTypeAdapter.class)
	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	@XmlJavaTypeAdapter(value=ColorTypeAdapter.class)
	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	@Override
	public String toString() {
		return name.get();
	}

}
