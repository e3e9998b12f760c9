/*
 * Error categories whose display text is looked up when asked; each constant holds a resource key
 * such as "ErrorTypes.Ring".
 */
package de.bratator.enums;

import de.bratator.bundles.Messages;

public enum ErrorTypes {
    REFERENZ("ErrorTypes.Referenz"),
    HÖHLE("ErrorTypes.Höhle"),
    RING("ErrorTypes.Ring"),
    GERÄT("ErrorTypes.Gerät"),
    VERMESSER("ErrorTypes.Vermesser"),
    EBENE("ErrorTypes.Ebene"),
    TIEFE("ErrorTypes.Tiefe"),
    LÄNGE("ErrorTypes.Länge");

    private String key;

    private ErrorTypes(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        // Looked up on every call, so the text follows whatever Messages returns for the key at
        // that moment.
        return Messages.getString(key);
    }
}
