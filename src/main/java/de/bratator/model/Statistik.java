/*
 * One row of the loop-closure statistics, filled entirely by its constructor and exposed as JavaFX
 * properties for binding. Every value is stored exactly as passed and nothing is derived or
 * checked here, so consistency between fehler, delta, länge and the three components rests on the
 * caller. cave_id is a plain long and, with getRing, is one of only two values that have a plain
 * getter; the others are reached through their property methods.
 */
package de.bratator.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Modellklasse einer Zeile der Ringschluss-Statistik (wird bei jeder Berechnung neu erstellt)
 */
public class Statistik {

    // Höhle, zu der der Ring gehört
    private long cave_id;
    /**
     * The cave's text is kept apart from the numeric cave_id, so the row can show a label and
     * still be matched by id.
     */
    private StringProperty höhle = new SimpleStringProperty();
    // Nummer des Rings
    private LongProperty ring = new SimpleLongProperty();
    // Ringschluss "refGang/refPunkt - gang/punkt"
    private StringProperty ringschluss = new SimpleStringProperty();
    /**
     * Stored as passed; nothing ties messzüge to länge.
     */
    private LongProperty messzüge = new SimpleLongProperty();
    private DoubleProperty länge = new SimpleDoubleProperty();
    // Fehler = Delta / Länge
    private DoubleProperty fehler = new SimpleDoubleProperty();
    /**
     * delta and its three components are separate values; the constructor does not check that
     * delta equals the length of the vector (deltaX, deltaY, deltaZ).
     */
    private DoubleProperty delta = new SimpleDoubleProperty();
    private DoubleProperty deltaX = new SimpleDoubleProperty();
    private DoubleProperty deltaY = new SimpleDoubleProperty();
    private DoubleProperty deltaZ = new SimpleDoubleProperty();

    /**
     * Initialisierung mit Werten
     */
    public Statistik( long cave_id, String höhle, long ring, String ringschluss, long messzüge, double länge,
            double fehler, double delta, double deltaX, double deltaY, double deltaZ ) {
        // cave_id has no property and no setter, so it stays fixed once the row is built and only
        // getCave_id reads it.
        this.cave_id = cave_id;
        this.höhle.set( höhle );
        this.ring.set( ring );
        this.ringschluss.set( ringschluss );
        this.messzüge.set( messzüge );
        this.länge.set( länge );
        // Taken as passed: for delta 0.5 and länge 100 the field comment's rule gives 0.005, but
        // whatever value the caller computes is kept as it is.
        this.fehler.set( fehler );
        this.delta.set( delta );
        this.deltaX.set( deltaX );
        this.deltaY.set( deltaY );
        this.deltaZ.set( deltaZ );
    }

    public long getCave_id() {
        return this.cave_id;
    }

    public long getRing() {
        return this.ring.get();
    }

    public StringProperty höhleProperty() {
        return this.höhle;
    }

    public LongProperty ringProperty() {
        return this.ring;
    }

    public StringProperty ringschlussProperty() {
        return this.ringschluss;
    }

    public LongProperty messzügeProperty() {
        return this.messzüge;
    }

    public DoubleProperty längeProperty() {
        return this.länge;
    }

    public DoubleProperty fehlerProperty() {
        return this.fehler;
    }

    public DoubleProperty deltaProperty() {
        return this.delta;
    }

    public DoubleProperty deltaXProperty() {
        return this.deltaX;
    }

    public DoubleProperty deltaYProperty() {
        return this.deltaY;
    }

    public DoubleProperty deltaZProperty() {
        return this.deltaZ;
    }
}
