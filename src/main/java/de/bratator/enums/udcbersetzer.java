/*
 * Four constants matching Sprache's codes; toString returns the string passed to each constructor.
 */
package de.bratator.enums;

public enum udcbersetzer {
    DE(""),
    EN(""),
    FR(""),
    CS("");

    private String value;

    private udcbersetzer(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
