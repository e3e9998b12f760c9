/*
 * Bare constants naming context menu entries; they carry no fields or methods.
 */
package de.bratator.enums;

public enum GrafikContextMenu {
    DATENSATZ,
    INFORMATION,
    ZENTRIEREN,
    ABSTAND,
    KOORDINATEN,
    RICHTUNG,
    PROFIL,
    BEZEICHNUNG,
    DEAKTIVIEREN;
}
