/*
 * Holds a tour's number, bezeichnung and date as JavaFX properties for binding and XML mapping.
 * Its date goes through LocalDateAdapter, because JAXB has no built-in mapping for LocalDate.
 */
package de.bratator.model;

import java.time.LocalDate;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class Tour {
	/**
	 * Only bezeichnung gets a starting value, the empty string. The tour number stays 0 and datum
	 * stays null until it is set.
	 */
	public Tour(){
		setBezeichnung("");
	}

	private LongProperty tour = new SimpleLongProperty();
	private StringProperty bezeichnung = new SimpleStringProperty();
	private ObjectProperty<LocalDate> datum = new SimpleObjectProperty<LocalDate>();
	
	public final long getTour() {
		return tour.get();
	}
	public final void setTour(long tour) {
		this.tour.set(tour);
	}
	public LongProperty tourProperty() {
		return tour;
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
	
	/**
	 * The adapter on the getter converts LocalDate to and from its XML text. The final setDatum
	 * below is the setter JAXB pairs with it when unmarshalling.
	 */
	@XmlJavaTypeAdapter(LocalDateAdapter.class)
    public final LocalDate getDatum() {
        return datum.get();
    }       
    public final void setDatum(LocalDate date) {
        datum.set(date);
    }
    public ObjectProperty<LocalDate> datumProperty() {
        return datum;
    }

}
