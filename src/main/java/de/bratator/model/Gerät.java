/*
 * Stores one device record in JavaFX properties so that fields can be bound, and serializes them
 * in the XML order declared below. The durchhang setter also derives korrektur, a transient plain
 * field that is not written to XML. The number constructor fills defaults but leaves datum null.
 * The full constructor sets every property.
 */
package de.bratator.model;

import de.bratator.enums.Vertik;
import de.bratator.enums.Winkel;

import java.time.LocalDate;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Modelklasse Gerät
 */
@XmlType(propOrder = {
		"gerät",
		"bezeichnung",
		"teiler",
		"durchhang",
		"azimut",
		"datum",
		"deklination",
		"änderung",
		"neigung",
		"vertik",
})
public class Gerät {


	// Sets only bezeichnung; the object properties stay null and the numbers 0 until set.
	public Gerät() {
		setBezeichnung( "" );
	}

	/**
	 * Konstruktor
	 *
	 * @param newNumber
	 */
	public Gerät( final long newNumber ) {
		// datum is not set here and stays null.
		setGerät( newNumber );
		setBezeichnung( "" );
		setTeiler( 0 );
		setDurchhang( 0 );
		setAzimut( Winkel.GRAD );
		setÄnderung( 0 );
		setDeklination( 0 );
		setNeigung( Winkel.GRAD );
		setVertik( Vertik.HORIZONTAL );
	}


	/**
	 * Konstruktor
	 *
	 * @param number
	 * @param bezeichnung
	 * @param teiler
	 * @param durchhang
	 * @param azimut
	 * @param deklination
	 * @param datum
	 * @param änderung
	 * @param neigung
	 * @param vertik
	 */
	public Gerät( final long number, final String bezeichnung, final double teiler, final double durchhang,
				  final Winkel azimut, final double deklination, final LocalDate datum, final double änderung,
				  final Winkel neigung, final Vertik vertik ) {
		// Routing through the setters means setDurchhang also computes korrektur.
		setGerät( number );
		setBezeichnung( bezeichnung );
		setTeiler( teiler );
		setDurchhang( durchhang );
		setAzimut( azimut );
		setDatum( datum );
		setÄnderung( änderung );
		setDeklination( deklination );
		setNeigung( neigung );
		setVertik( vertik );
	}



	private LongProperty gerät = new SimpleLongProperty();
	private StringProperty bezeichnung = new SimpleStringProperty();
	private DoubleProperty teiler = new SimpleDoubleProperty();
	private DoubleProperty durchhang = new SimpleDoubleProperty();
	private ObjectProperty<Winkel> azimut = new SimpleObjectProperty<>();
	private ObjectProperty<LocalDate> datum = new SimpleObjectProperty<>();
	private DoubleProperty deklination = new SimpleDoubleProperty();
	private DoubleProperty änderung = new SimpleDoubleProperty();
	private ObjectProperty<Winkel> neigung = new SimpleObjectProperty<>();
	private ObjectProperty<Vertik> vertik = new SimpleObjectProperty<>();
	// Plain field, not a property, so listeners are not told when it changes.
	private double korrektur;


	public final long getGerät() {
		return gerät.get();
	}

	public final void setGerät( final long value ) {
		gerät.set( value );
	}

	public LongProperty gerätProperty() {
		return gerät;
	}


	public final String getBezeichnung() {
		return bezeichnung.get();
	}

	public final void setBezeichnung( final String value ) {
		bezeichnung.set( value );
	}

	public StringProperty bezeichnungProperty() {
		return bezeichnung;
	}


	public final double getTeiler() {
		return teiler.get();
	}

	public final void setTeiler( final double value ) {
		teiler.set( value );
	}

	public DoubleProperty teilerProperty() {
		return teiler;
	}


	public final double getDurchhang() {
		return durchhang.get();
	}

	public final void setDurchhang( final double value ) {
		durchhang.set( value );
		// Only this setter keeps korrektur in step; writing through durchhangProperty().set does
		// not recompute it.
		setKorrektur( value );
	}

	public DoubleProperty durchhangProperty() {
		return durchhang;
	}


	public final Winkel getAzimut() {
		return azimut.get();
	}

	public final void setAzimut( final Winkel value ) {
		azimut.set( value );
	}

	public ObjectProperty<Winkel> azimutProperty() {
		return azimut;
	}


	@XmlJavaTypeAdapter( value = LocalDateAdapter.class )
	public final LocalDate getDatum() {
		return datum.get();
	}

	public final void setDatum( final LocalDate value ) {
		datum.set( value );
	}

	public ObjectProperty<LocalDate> datumProperty() {
		return datum;
	}


	public final double getDeklination() {
		return deklination.get();
	}

	public final void setDeklination( final double value ) {
		deklination.set( value );
	}

	public DoubleProperty deklinationProperty() {
		return deklination;
	}


	public final double getÄnderung() {
		return änderung.get();
	}

	public final void setÄnderung( final double value ) {
		änderung.set( value );
	}

	public DoubleProperty änderungProperty() {
		return änderung;
	}


	public final Winkel getNeigung() {
		return neigung.get();
	}

	public final void setNeigung( final Winkel value ) {
		neigung.set( value );
	}

	public ObjectProperty<Winkel> neigungProperty() {
		return neigung;
	}


	public final Vertik getVertik() {
		return vertik.get();
	}

	public final void setVertik( final Vertik value ) {
		vertik.set( value );
	}

	public ObjectProperty<Vertik> vertikProperty() {
		return vertik;
	}


	@Override
	public String toString() {
		// Number, a space, then the label, so 3 with "A" gives "3 A".
		return "" + getGerät() + " " + getBezeichnung();
	}


	// Not written to XML; it is recomputed when setDurchhang runs.
	@XmlTransient
	public double getKorrektur() {
		return korrektur;
	}

	public void setKorrektur( final double sag ) {
		// For sag = 0 the hyperbolic angle is 0 and sinh(0) = 0, so the branch avoids a 0/0
		// result.
		if( sag == 0 ) {
			korrektur = 0;
		} else {
			// acosh( 1 + sag / 100 )
			final double test7 = 1 + sag / 100d;
			// Needs test7 >= 1, that is sag >= -100, otherwise Math.sqrt returns NaN. For sag =
			// 100, test7 = 2 and test8 is about 1.317.
			final double test8 = Math.log( test7 + Math.sqrt( test7 * test7 - 1 ) );
			// For sag = 100, sinh(test8) = sqrt(3), about 1.732, so korrektur = (1.317 - 1.732) /
			// 1.732, about -0.24.
			korrektur = (test8 - Math.sinh( test8 )) / Math.sinh( test8 );
		}
	}
}
