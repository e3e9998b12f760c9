/*
 * Language choices; toString returns each language's own name, e.g. FR prints as "Français".
 */
package de.bratator.enums;

public enum Sprache {
    DE("Deutsch"),
    EN("English"),
    FR("Français"),
    CS("Čeština");

    private String value;

    private Sprache(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
