/*
 * Two height reference choices, entrance or sea level, as bare constants.
 */
package de.bratator.enums;

public enum HöhenBezug {
    EINGANG,
    SEEHÖHE
}
