/*
 * Print resolution choices; toString returns the stored dpi label, so R300 prints as "300 dpi".
 */
package de.bratator.enums;

public enum DruckAuflösung {
    R100("100 dpi"),
    R150("150 dpi"),
    R200("200 dpi"),
    R300("300 dpi"),
    R400("400 dpi"),
    R600("600 dpi");

    private String value;

    private DruckAuflösung(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
