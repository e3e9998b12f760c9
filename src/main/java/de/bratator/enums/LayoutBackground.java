/*
 * Three background choices, black, grey or white, as bare constants.
 */
package de.bratator.enums;

public enum LayoutBackground {
    SCHWARZ, GRAU, WEISS;
}
