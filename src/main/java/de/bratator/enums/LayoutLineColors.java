/*
 * Line coloring modes as bare constants; DEFAULT comes first at ordinal zero.
 */
package de.bratator.enums;

public enum LayoutLineColors {
	DEFAULT,
	LINIEN,
	TIEFE,
	DATUM,
	VERMESSER,
	RING,
	AUSGLEICH,
	EBENE,
	HÖHLE,
	RICHTUNG,
	TEXTURE_1,
	TEXTURE_2,
	TEXTURE_3;	
}
