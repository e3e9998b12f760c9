/*
 * North reference choice, geographic or grid, as two bare constants.
 */
package de.bratator.enums;

public enum NordAusrichtung {
    GEOGRAPHISCH,
    GITTER;
}
