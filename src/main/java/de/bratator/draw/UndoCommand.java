package de.bratator.draw;

/**
 * Undo operation kinds: an element added, removed or changed.
 */
public enum UndoCommand {
	ADD, REMOVE, CHANGE
}
