package de.bratator.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlType;

/**
 * Modellklasse zum Eintragen der Ebenen mit Bezeichnung
 */
@XmlType( propOrder = {"ebene", "bezeichnung", "bemerkung"} )
public class Ebene {

    /**
     * Initialisierung mit leeren Werten
     */
    public Ebene() {
        // The text fields start empty instead of null, and ebene defaults to 0.
        this.setBezeichnung( "" );
        this.setBemerkung( "" );
    }

    /**
     * Initialisierung mit Werten
     *
     * @param a Nummer der Ebene
     * @param b Bezeichnung der Ebene
     */
    public Ebene( long a, String b ) {
        // The property fields are declared further down, but field initializers run before this
        // body, so they are never null here.
        this.ebene.set( a );
        this.bezeichnung.set( b );
        this.setBemerkung( "" );
    }

    // Nummer der Ebene
    private LongProperty ebene = new SimpleLongProperty();

    /**
     * Getter der Ebene
     *
     * @return Nummer der Ebene
     */
    final public long getEbene() {
        return this.ebene.get();
    }

    /**
     * Setter der Ebene
     *
     * @param a Nummer der Ebene
     */
    final public void setEbene( long a ) {
        this.ebene.set( a );
    }

    // The property accessors hand the live property to JavaFX bindings. Since they have no setter,
    // JAXB does not map them, so the XML elements come only from the getter and setter pairs named
    // in propOrder.
    public LongProperty ebeneProperty() {
        return this.ebene;
    }

    // Name der Ebene
    private StringProperty bezeichnung = new SimpleStringProperty();

    /**
     * Getter der Bezeichnung
     *
     * @return Bezeichnung der Ebene
     */
    final public String getBezeichnung() {
        return this.bezeichnung.get();
    }

    /**
     * Setter der Bezeichnung
     *
     * @param a Bezeichnung der Ebene
     */
    final public void setBezeichnung( String a ) {
        this.bezeichnung.set( a );
    }

    public StringProperty bezeichnungProperty() {
        return this.bezeichnung;
    }

    // Bemerkung zur Ebene
    private StringProperty bemerkung = new SimpleStringProperty();

    /**
     * Getter der Bemerkung zur Ebene
     *
     * @return Bemerkung zur Ebene
     */
    final public String getBemerkung() {
        return this.bemerkung.get();
    }

    /**
     * Setter der Bemerkung zur Ebene
     *
     * @param a Bemerkung zur Ebene
     */
    final public void setBemerkung( String a ) {
        this.bemerkung.set( a );
    }

    public StringProperty bemerkungProperty() {
        return this.bemerkung;
    }

    /**
     * toString-Methode zum Ausgeben als Box-Element
     *
     * @return Nummer der Ebene und Bezeichnung
     */
    @Override
    public String toString() {
        // Text shown in selection boxes. For example, ebene 3 with bezeichnung "Main" prints "3
        // Main".
        return this.getEbene() + " " + this.getBezeichnung();
    }
}
