/*
 * Three constants, DELETE, RESET and MOVE, with no fields or methods.
 */
package de.bratator.draw;

public enum DrawContextMenu {
	DELETE, RESET, MOVE
}
