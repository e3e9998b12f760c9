/*
 * Cross-section modes, each pairing a signed numeric code with a message key; getValue exposes the
 * code and toString shows both.
 */
package de.bratator.enums;

import de.bratator.bundles.Messages;

public enum QuerschnittTypes {
	AUTOMATISCH			         (0, "Querschnitte.Automatisch"),
	WINKELHALBIEREND	   	     (1, "Querschnitte.Winkelhalbierend"),
	SPITZER_WINKEL			     (2, "Querschnitte.SpitzerWinkel"),
	RECHTER_WINKEL			     (3, "Querschnitte.RechterWinkel"),
	/**
	 * The _SENKRECHT variants carry their counterpart's code negated, e.g. 2 and -2; AUTOMATISCH
	 * alone has 0.
	 */
	WINKELHALBIEREND_SENKRECHT(-1, "Querschnitte.WinkelhalbierendSenkrecht"),
	SPITZER_WINKEL_SENKRECHT  (-2, "Querschnitte.SpitzerWinkelSenkrecht"),
	RECHTER_WINKEL_SENKRECHT  (-3, "Querschnitte.RechterWinkelSenkrecht");
	
	private final int value;
	private final String key;
	
	private QuerschnittTypes(int value, String key) {
		this.value = value;
		this.key = key;
	}
	
	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		// E.g. SPITZER_WINKEL yields "2 " followed by the text Messages returns for its key.
		return "" + value + " " + Messages.getString(key);
	}
}
