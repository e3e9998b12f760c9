/*
 * Constants naming column kinds; they hold no fields or methods of their own.
 */
package de.bratator.enums;

public enum ColumnTypes {
    NATURAL,
    NUMBER,
    DECIMAL1,
    DECIMAL2,
    DECIMAL3,
    FIX2,
    DATE,
    STRING,
    COMBOBOX,
    NUMBERBOX,
    STRINGBOX,
    PERCENT;
}
