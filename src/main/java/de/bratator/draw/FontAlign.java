/*
 * Horizontal text alignment choices: left, centred or right.
 */
package de.bratator.draw;

public enum FontAlign {
	LEFT, CENTER, RIGHT
}
