/*
 * Rule choices whose display text comes from message keys, with KEINE holding an empty key.
 */
package de.bratator.enums;

import de.bratator.bundles.Messages;

public enum Regel {
	KEINE("")
	, EBENE("Regel.Ebene")
	, GANG("Regel.Gang")
	, JAHR("Regel.Jahr")
	, MONAT("Regel.Monat")
	, TAG("Regel.Tag")
	, TIEFE("Regel.Tiefe")
	, HÖHE("Regel.Höhe")
	, SEEHÖHE("Regel.Seehöhe")
	, ID("Regel.ID")	
	, AUSWAHL("Regel.Auswahl");
	
	private String key;
	
	private Regel(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		// The empty key of KEINE short-circuits to an empty result, so Messages is never asked for
		// it.
		return key.isEmpty() ? "" : Messages.getString(key);
	}		
}
