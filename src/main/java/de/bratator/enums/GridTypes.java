/*
 * Ten bare constants; X, Y and Z each have a matching constant ending in TEXT.
 */
package de.bratator.enums;

public enum GridTypes {
    X, Y, Z, XTEXT, YTEXT, ZTEXT, TEILBLATT, TITEL, AUSWAHL, PROFIL;
}
