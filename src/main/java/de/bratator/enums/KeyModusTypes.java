/*
 * Modifier key combinations as bare constants, with NONE as the empty combination.
 */
package de.bratator.enums;

public enum KeyModusTypes {
    NONE,
    CTRL,
    SHIFT,
    SHIFT_CTRL,
    ALT,
    ALT_CTRL;
}
