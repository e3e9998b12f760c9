/*
 * Holds one worksheet: its number, its label, a list-selection flag, the saved Ribbon, Contour and
 * Ansicht state, and two observable selection lists, all reachable as JavaFX properties or plain
 * references and serialized by JAXB in the given propOrder. clone builds the copy through the
 * two-argument constructor, then sets each nested object to the result of that object's own clone
 * method and fills the copy's lists with cloned entries. The setters for the nested objects and
 * the lists swap the reference only and copy nothing.
 */
package de.bratator.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlType;

/**
 * Modellklasse eines Arbeitsblatts: Stand von Ribbon, Höhenlinien und Ansicht mit der Auswahl der
 * Höhlen und Zeichnungen
 */
@XmlType( propOrder = {"sheet", "bezeichnung", "selected", "controls", "contour", "view", "select", "selectDrawing"} )
public class Sheet {

    /**
     * Initialisierung mit leeren Werten
     */
    public Sheet() {
        // The properties are created by the field initializers before this body runs, so this call
        // sets the label to an empty string instead of leaving it null; the number keeps the
        // SimpleLongProperty default of 0.
        this.setBezeichnung( "" );
    }

    /**
     * Initialisierung mit Werten
     *
     * @param a Nummer des Arbeitsblatts
     * @param b Bezeichnung des Arbeitsblatts
     */
    public Sheet( long a, String b ) {
        // Both values are stored as given; b may be null, and selected stays false.
        this.sheet.set( a );
        this.bezeichnung.set( b );
    }

    // Nummer des Arbeitsblatts
    private LongProperty sheet = new SimpleLongProperty();
    // Bezeichnung des Arbeitsblatts
    private StringProperty bezeichnung = new SimpleStringProperty();
    // In der Liste ausgewählt
    private BooleanProperty selected = new SimpleBooleanProperty();
    // Gespeicherter Stand
    private Ribbon controls = new Ribbon();
    private Contour contour = new Contour();
    private Ansicht view = new Ansicht();
    // Ausgewählte Höhlen und Zeichnungen
    private ObservableList<Select> select = FXCollections.observableArrayList();
    private ObservableList<SelectDrawing> selectDrawing = FXCollections.observableArrayList();

    /**
     * Tiefe Kopie: Ribbon, Höhenlinien, Ansicht und Auswahllisten werden kopiert
     */
    @Override
    public Sheet clone() {
        // The constructor carries over only number and label, so the selection flag is set on the
        // next line; the copy's lists start empty from its own initializers, and the loops below
        // append to them.
        Sheet clone = new Sheet( this.getSheet(), this.getBezeichnung() );
        clone.setSelected( this.isSelected() );
        // These setters replace the default Ribbon, Contour and Ansicht that the new instance
        // created in its field initializers.
        clone.setControls( this.controls.clone() );
        clone.setContour( this.contour.clone() );
        clone.setView( this.view.clone() );
        for (Select s : this.select) {
            clone.getSelect().add( s.clone() );
        }
        for (SelectDrawing s : this.selectDrawing) {
            clone.getSelectDrawing().add( s.clone() );
        }
        return clone;
    }

    // The accessors return the current property values; the xxxProperty methods hand out the live
    // property so bindings follow later changes.
    final public long getSheet() {
        return this.sheet.get();
    }

    final public void setSheet( long a ) {
        this.sheet.set( a );
    }

    public LongProperty sheetProperty() {
        return this.sheet;
    }

    final public String getBezeichnung() {
        return this.bezeichnung.get();
    }

    // Final, so the call from the no-argument constructor cannot run a subclass override on a
    // half-built object.
    final public void setBezeichnung( String a ) {
        this.bezeichnung.set( a );
    }

    public StringProperty bezeichnungProperty() {
        return this.bezeichnung;
    }

    final public boolean isSelected() {
        return this.selected.get();
    }

    final public void setSelected( boolean a ) {
        this.selected.set( a );
    }

    // Returns the stored object itself, so changes made through it change this sheet directly.
    public Ribbon getControls() {
        return this.controls;
    }

    public void setControls( Ribbon controls ) {
        this.controls = controls;
    }

    public Contour getContour() {
        return this.contour;
    }

    public void setContour( Contour contour ) {
        this.contour = contour;
    }

    public Ansicht getView() {
        return this.view;
    }

    public void setView( Ansicht view ) {
        this.view = view;
    }

    public ObservableList<Select> getSelect() {
        return this.select;
    }

    // Only the reference is replaced; code that fetched the previous list through getSelect keeps
    // the old instance and its listeners.
    public void setSelect( ObservableList<Select> select ) {
        this.select = select;
    }

    public ObservableList<SelectDrawing> getSelectDrawing() {
        return this.selectDrawing;
    }

    public void setSelectDrawing( ObservableList<SelectDrawing> selectDrawing ) {
        this.selectDrawing = selectDrawing;
    }
}
