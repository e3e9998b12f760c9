/*
 * Volume modes as bare constants, with LRUD first at ordinal zero.
 */
package de.bratator.enums;

public enum VolumenTypes {
    LRUD,
    KONVEX,
    KONKAV;
}
