/*
 * Page orientation, portrait or landscape, as two bare constants.
 */
package de.bratator.enums;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE;
}
