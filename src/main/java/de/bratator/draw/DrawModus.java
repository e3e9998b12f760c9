/*
 * Eight mode constants, from VIEW to VORLAGE, with no fields or methods.
 */
package de.bratator.draw;

public enum DrawModus {

	VIEW,DRAW,SELECT,DELETE,CHANGE,MOVE,MOVE_1,VORLAGE;

}
