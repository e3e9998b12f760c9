/*
 * Vertical direction choices, nadir, horizontal or zenith, shown through their translated message
 * key text.
 */
package de.bratator.enums;

import de.bratator.bundles.Messages;

public enum Vertik {
	NADIRAL("Vertik.Nadiral"),
	HORIZONTAL("Vertik.Horizontal"),
	ZENITAL("Vertik.Zenital");
	
	private String key;
	
	private Vertik(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return Messages.getString(key);
	}	
}
