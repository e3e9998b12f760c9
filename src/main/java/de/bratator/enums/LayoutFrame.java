/*
 * Three frame choices, from none to a grid, as bare constants.
 */
package de.bratator.enums;

public enum LayoutFrame {
    KEIN, RAHMEN, RASTER;
}
