/*
 * Setup pane identifiers as bare constants, with ALLGEMEIN first at ordinal zero.
 */
package de.bratator.enums;

public enum SetupPanes {
    ALLGEMEIN,
    GERÄTE,
    FARBEN,
    SCHRIFTARTEN,
    EBENEN,
    VERMESSER,
    SYMBOLE;
}
