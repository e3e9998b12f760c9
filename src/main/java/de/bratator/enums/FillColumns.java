/*
 * Fill-column choices, each bound to a message key; toString turns that key into display text
 * through Messages, resolving it anew on each call rather than storing the text.
 */
package de.bratator.enums;

import de.bratator.bundles.Messages;

public enum FillColumns {
    GANG("FillColumns.Gang"),
    GANG_RELATIV("FillColumns.GangRelativ"),
    GERÄT("FillColumns.Gerät"),
    MESSLINIE("FillColumns.Messlinie"),
    QUERSCHNITT("FillColumns.Querschnitt"),
    RICHTUNG("FillColumns.Richtung"),
    RICHTUNG_ÄNDERN("FillColumns.RichtungÄndern"),
    RICHTUNG_AZIMUT("FillColumns.RichtungAzimut"),
    GEWICHT("FillColumns.Gewicht"),
    RING("FillColumns.Ring"),
    FARBE("FillColumns.Farbe"),
    EBENE("FillColumns.Ebene"),
    DATUM("FillColumns.Datum"),
    VERMESSER("FillColumns.Vermesser");

    /**
     * Holds the resource key, not the text itself; it is set once by the constructor.
     */
    private String key;

    private FillColumns(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        // E.g. RICHTUNG_ÄNDERN yields the text Messages returns for key
        // "FillColumns.RichtungÄndern".
        return Messages.getString(key);
    }
}
