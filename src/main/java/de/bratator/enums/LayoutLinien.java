/*
 * Line selection constants; ALLE is first, the others name single line kinds.
 */
package de.bratator.enums;

public enum LayoutLinien {
	ALLE,
	MESSLINIEN,
	QUERSCHNITTE,
	HILFSLINIEN;	
}
