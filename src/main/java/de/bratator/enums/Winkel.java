/*
 * Angle units, degrees or gon, whose toString returns the translated text for the key.
 */
package de.bratator.enums;

import de.bratator.bundles.Messages;

public enum Winkel {
	GRAD("Winkel.Grad"),
	GON("Winkel.Gon");
	
	private String key;
	
	private Winkel(String key) {
		this.key = key;
	}
	
	@Override
	public String toString() {
		return Messages.getString(key);
	}
}
