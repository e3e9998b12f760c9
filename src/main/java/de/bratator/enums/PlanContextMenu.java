/*
 * Three plan context menu entries as bare constants without fields.
 */
package de.bratator.enums;

public enum PlanContextMenu {
    TEILBLATT,
    AUSWAHL,
    SNAPSHOT;
}
