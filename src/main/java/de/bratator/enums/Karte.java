/*
 * Map choices; toString returns the stored display name, e.g. CYCLOSM prints as "CyclOSM".
 */
package de.bratator.enums;

public enum Karte {
    OPENTOPOMAP("OpenTopoMap"),
    CYCLOSM("CyclOSM"),
    THUNDERFOREST("Thunderforest"),
    WORLDIMAGERY("WorldImagery");

    private String value;

    private Karte(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
