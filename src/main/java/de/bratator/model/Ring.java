/*
 * Holds the figures of one ring: an id, a count of messzüge, the values gesamtlänge and
 * gesamtlängeXY, the ring's Linie objects, the flags ringschluss and nurSenkrechte, and five plain
 * doubles x, y, z, l and p. Every value is written from outside through setters, except the line
 * list, which is filled in place.
 */
package de.bratator.model;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Ring {

    /**
     * Apart from nurSenkrechte, which starts true, these assignments repeat Java's defaults. ring
     * and the five doubles are left at 0.
     */
    public Ring() {
        this.messzüge = 0L;
        this.gesamtlänge = 0D;
        this.gesamtlängeXY = 0D;
        this.ringschluss = false;
        this.nurSenkrechte = true;
    }

    private long ring;
    private long messzüge;
    private double gesamtlänge;
    private double gesamtlängeXY;
    /**
     * Created once and has no setter, so callers add and remove Linie objects on the list returned
     * by getRingLinien(). Any listeners registered on that list see those changes.
     */
    private ObservableList<Linie> ringLinien = FXCollections.observableArrayList();
    private boolean ringschluss;
    private boolean nurSenkrechte;

    /**
     * Package-private, so other classes in de.bratator.model can read and write these directly
     * without the setters.
     */
    double x;
    double y;
    double z;
    double l;
    double p;

    public long getRing() {
        return ring;
    }

    public void setRing(long ring) {
        this.ring = ring;
    }

    public long getMesszüge() {
        return messzüge;
    }

    public void setMesszüge(long messzüge) {
        this.messzüge = messzüge;
    }

    public double getGesamtlänge() {
        return gesamtlänge;
    }

    public void setGesamtlänge(double gesamtlänge) {
        this.gesamtlänge = gesamtlänge;
    }

    public double getGesamtlängeXY() {
        return gesamtlängeXY;
    }

    public void setGesamtlängeXY(double gesamtlängeXY) {
        this.gesamtlängeXY = gesamtlängeXY;
    }

    public boolean isRingschluss() {
        return ringschluss;
    }

    public void setRingschluss(boolean ringschluss) {
        this.ringschluss = ringschluss;
    }

    public boolean isNurSenkrechte() {
        return nurSenkrechte;
    }

    public void setNurSenkrechte(boolean nurSenkrechte) {
        this.nurSenkrechte = nurSenkrechte;
    }

    public ObservableList<Linie> getRingLinien() {
        return ringLinien;
    }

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

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public double getL() {
        return l;
    }

    public void setL(double l) {
        this.l = l;
    }

    public double getP() {
        return p;
    }

    public void setP(double p) {
        this.p = p;
    }
}
