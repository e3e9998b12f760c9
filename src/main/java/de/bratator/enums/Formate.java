/*
 * Format choices; toString gives the stored label, "Default" for DE and "US" for EN.
 */
package de.bratator.enums;

public enum Formate {
    DE("Default"),
    EN("US");

    private String value;

    private Formate(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
