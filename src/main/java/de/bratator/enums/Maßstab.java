/*
 * Drawing scales from 1:10 up to 1:100000, ordered from largest to smallest; toString returns the
 * ratio label.
 */
package de.bratator.enums;

public enum Maßstab {
    M10("1:10"),
    M20("1:20"),
    M25("1:25"),
    M50("1:50"),
    M100("1:100"),
    M200("1:200"),
    M250("1:250"),
    M500("1:500"),
    M1000("1:1000"),
    M2000("1:2000"),
    M2500("1:2500"),
    M5000("1:5000"),
    M10000("1:10000"),
    M20000("1:20000"),
    M25000("1:25000"),
    M50000("1:50000"),
    M100000("1:100000");

    private String value;

    private Maßstab(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
