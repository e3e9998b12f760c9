/*
 * Bare constants without fields; only their identity and declaration order exist.
 */
package de.bratator.enums;

public enum DisplayTypes {
    SETUP,
    DATEN,
    GRUNDRISS,
    LÄNGSSCHNITT,
    PROFIL,
    OPENTOPO,
    MAPS,
    ANIMATION,
    VOLUMEN,
    EXPORT,
    OPENTOPO_WORLDIMAGERY;
}
