/*
 * Link direction, forward or backward, as two bare constants.
 */
package de.bratator.enums;

public enum LinkTypes {
    VORWÄRTS,
    RÜCKWÄRTS
}
