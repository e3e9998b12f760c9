/*
 * Table column headings, each constant holding a message key whose translated text toString
 * returns through Messages on every call.
 */
package de.bratator.enums;

import de.bratator.bundles.Messages;

public enum Tabelle {
	HÖHLE("Tabelle.Höhle"),
	REFHÖHLE("Tabelle.RefHöhle"),
	REFGANG("Tabelle.RefGang"),
	REFPUNKT("Tabelle.RefPunkt"),
	GANG("Tabelle.Gang"),
	PUNKT("Tabelle.Punkt"),
	START("Tabelle.Start"),
	ENDE("Tabelle.Ende"),
	LÄNGE("Tabelle.Länge"),
	AZIMUT("Tabelle.Azimut"),
	NEIGUNG("Tabelle.Neigung"),
	TIEFE("Tabelle.Tiefe"),
	QUERSCHNITT("Tabelle.Querschnitt"),
	LINKS("Tabelle.Links"),
	RECHTS("Tabelle.Rechts"),
	OBEN("Tabelle.Oben"),
	UNTEN("Tabelle.Unten"),
	PROFIL("Tabelle.Profil"),
	PROFILX("Tabelle.ProfilX"),
	PROFILY("Tabelle.ProfilY"),
	/**
	 * Key names do not always match the constant: GERÄTE uses "Tabelle.Gerät" and MASSNAHME uses
	 * "Tabelle.Maßnahmen".
	 */
	GERÄTE("Tabelle.Gerät"),
	RICHTUNG("Tabelle.Richtung"),
	GEWICHT("Tabelle.Gewicht"),
	RING("Tabelle.Ring"),
	FARBE("Tabelle.Farbe"),
	EBENE("Tabelle.Ebene"),
	DATUM("Tabelle.Datum"),
	VERMESSER("Tabelle.Vermesser"),
	BEZEICHNUNG("Tabelle.Bezeichnung"),
	INFO("Tabelle.Info"),
	MATERIAL("Tabelle.Material"),
	MASSNAHME("Tabelle.Maßnahmen"),
	BEMERKUNG("Tabelle.Bemerkung"),
	REFX("Tabelle.RefX"),
	REFY("Tabelle.RefY"),
	REFZ("Tabelle.RefZ"),
    X("Tabelle.X"),
    Y("Tabelle.Y"),
    Z("Tabelle.Z"),
	/**
	 * STATUS is the last constant, and its key suffix is all capitals unlike the others.
	 */
	STATUS("Tabelle.STATUS");
	
	private String key;
	
	private Tabelle(String key) {
		this.key = key;
	}
	
	@Override
	public String toString() {
		// Nothing is cached, so each call asks Messages again for the key.
		return Messages.getString(key);
	}	
}
