/*
 * Text style choices: normal, bold or italic.
 */
package de.bratator.draw;

public enum FontStyle {
	NORMAL, BOLD, ITALIC
}
