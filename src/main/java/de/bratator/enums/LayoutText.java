/*
 * Text label choices as bare constants, with KEINE first at ordinal zero.
 */
package de.bratator.enums;

public enum LayoutText {
	KEINE,
	HÖHLE,
	LINIE,
	BEZEICHNUNG,
	INFO,
	MATERIAL,
	MASSNAHME;	
}
