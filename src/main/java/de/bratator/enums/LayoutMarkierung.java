/*
 * Three marking choices, none, lines or circles, as bare constants.
 */
package de.bratator.enums;

public enum LayoutMarkierung {
    KEINE, LINIEN, KREISE;
}
