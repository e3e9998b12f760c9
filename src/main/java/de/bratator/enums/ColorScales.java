/*
 * Color scale choices; toString returns the display label stored with each constant, e.g. TURBO
 * prints as "Turbo".
 */
package de.bratator.enums;

public enum ColorScales {
    RAINBOW("Rainbow"),
    COOLWARM("Coolwarm"),
    TURBO("Turbo"),
    INFERNO("Inferno"),
    VIRIDIS("Viridis");

    private String value;

    private ColorScales(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
