/*
 * Holds one surveyor entry, with an id, a name and a remark, as JavaFX properties, and maps them
 * to XML in the propOrder sequence. toString joins the id and the name for display.
 */
package de.bratator.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"vermesser", "name", "bemerkung"})
public class Vermesser {
	// JAXB needs this no-argument constructor. It sets the name and the remark to empty so their
	// getters do not return null, while the id stays 0.
	public Vermesser(){
		setName("");
		setBemerkung("");
	}
	// Writes the id and the name straight into their properties, which has the same effect as
	// calling the final setters, and still sets the remark to empty.
	public Vermesser(long vermesser, String name){
		this.vermesser.set(vermesser);
		this.name.set(name);
		setBemerkung("");
	}

	private LongProperty vermesser = new SimpleLongProperty();
	private StringProperty name = new SimpleStringProperty();
	private StringProperty bemerkung = new SimpleStringProperty();
	
	public final long getVermesser() {
		return vermesser.get();
	}
	public final void setVermesser(long vermesser) {
		this.vermesser.set(vermesser);
	}
	public LongProperty vermesserProperty() {
		return vermesser;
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
	
	public final String getBemerkung() {
		return bemerkung.get();
	}
	public final void setBemerkung(String bemerkung) {
		this.bemerkung.set(bemerkung);
	}
	public StringProperty bemerkungProperty() {
		return bemerkung;
	}
	
	// Joins the id and the name with one space, so an id of 7 with the name "Team A" gives "7 Team
	// A". A default instance gives "0 " with a trailing space.
	@Override
	public String toString(){
		return getVermesser() + " " + getName();
	}
}
