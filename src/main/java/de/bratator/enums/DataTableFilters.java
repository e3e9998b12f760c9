/*
 * Filter constants split by prefix into a COL_ group and a ROW_ group, each group starting with an
 * ALLE entry.
 */
package de.bratator.enums;

public enum DataTableFilters {
    COL_ALLE,
    COL_MESSDATEN,
    COL_DARSTELLUNG,
    COL_ZUSATZDATEN,
    COL_KOORDINATEN,
    ROW_ALLE,
    ROW_MESSLINIEN,
    ROW_REFERENZEN,
    ROW_HILFSLINIEN,
    ROW_FEHLER;
}
