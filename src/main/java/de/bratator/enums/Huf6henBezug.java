package de.bratator.enums;

public enum Huf6henBezug {
    EINGANG,
    /**
     * SEEHÖHE is a non-ASCII identifier, so compile with a matching source encoding.
     */
    SEEHÖHE
}
