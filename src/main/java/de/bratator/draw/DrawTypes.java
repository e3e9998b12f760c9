/*
 * Flat list of the drawing type constants an Element carries, with no fields or methods. Element's
 * type is written by JAXB, which stores each constant by name. Renaming a constant therefore
 * changes stored XML, while reordering does not.
 */
package de.bratator.draw;

public enum DrawTypes {

	LINE_1,LINE_2,LINE_3,                           // durchgezogene Linien

	DASH_1,DASH_2,DASH_3,DASH_4,DASH_5,DASH_6,      // gestrichelte Linien

	PUIT_1,PUIT_2,PUIT_3,PUIT_4,PUIT_5,PUIT_6,      // geloechte Linien

	RESS_1,RESS_2,RESS_3,

	DASH_1_2,DASH_2_2,DASH_3_2,DASH_4_2,DASH_5_2,DASH_6_2,      // gestrichelte Linien doppelt

	PUIT_1_2,PUIT_2_2,PUIT_3_2,PUIT_4_2,PUIT_5_2,PUIT_6_2,      // geloechte Linien doppelt

	RESS_1_2,RESS_2_2,RESS_3_2,

	
	/**
	 * From here to RESS_3_2_E, each constant of the block above reappears in the same order with
	 * an _E suffix.
	 */
	LINE_1_E,LINE_2_E,LINE_3_E,                           // durchgezogene Linien

	DASH_1_E,DASH_2_E,DASH_3_E,DASH_4_E,DASH_5_E,DASH_6_E,      // gestrichelte Linien

	PUIT_1_E,PUIT_2_E,PUIT_3_E,PUIT_4_E,PUIT_5_E,PUIT_6_E,      // geloechte Linien

	RESS_1_E,RESS_2_E,RESS_3_E,

	DASH_1_2_E,DASH_2_2_E,DASH_3_2_E,DASH_4_2_E,DASH_5_2_E,DASH_6_2_E,      // gestrichelte Linien doppelt

	PUIT_1_2_E,PUIT_2_2_E,PUIT_3_2_E,PUIT_4_2_E,PUIT_5_2_E,PUIT_6_2_E,      // geloechte Linien doppelt

	RESS_1_2_E,RESS_2_2_E,RESS_3_2_E,

	
	DOT_1,DOT_2,DOT_3,
	DOT_1_2,DOT_2_2,DOT_3_2,

	/**
	 * Same _E mirroring for the DOT constants above.
	 */
	DOT_1_E,DOT_2_E,DOT_3_E,
	DOT_1_2_E,DOT_2_2_E,DOT_3_2_E,

	
	UNDER_1,UNDER_1_2,
	UNDER,
	UNDER_2,UNDER_3,

	UNDER_3_2,
	
	CEILING_1,CEILING_1_2,
	CEILING_2,CEILING_2_2,CEILING_3,CEILING_3_2,
	
	SINTER_1,SINTER_1_2,SINTER_2,SINTER_2_2,SINTER_3,SINTER_3_2,

	OVER,                                    
	
	LINE_ISO,

	CURVE,
	POINT, PROFIL, SURVEY,
	SURVEY_DASH,
	PLUS,MINUS,STAR,          // Vorzeichen

	SAND,

	ARROW,
	WIND,WIND_L,WIND_S,
	
	MITE,
	TITE,
	NATE,
	STRAW,
	
	HELIC,     
	
	SYMBOL,SYMBOL_1,SYMBOL_2,SYMBOL_3,
	
	PATTERN,
	BACK, FRONT, ERASE,
	
	AREA, CLOSE, CRACK,
	
	DEBRIS,
	
	STONE,
	ROCK,
	LINE,LINE_P,
	STONE_0,STONE_1,STONE_2,STONE_3,STONE_4,
	ROCK_1,ROCK_2,ROCK_3,ROCK_4,

	WATER_00,WATER_0,WATER_1,WATER_2,WATER_3,      // Wasserflaechen
	/**
	 * Each WATER constant above has a _D twin, in the same order.
	 */
	WATER_00_D,WATER_0_D,WATER_1_D,WATER_2_D,WATER_3_D,      // Wasserflaechen

	
	FLOW,SOURCE,PONOR,                          // Fliessrichtung Quelle Ponor
	FILL,HATCH,LAKE,SIPHON,
	
	HEADER,
	GRID, GRID_P,
	ENTRY,NORTH,SCALE_H,SCALE_V,

	STRAIGHT,POINTER,

	/**
	 * FRAME, CIRCLE and POLY each have a _FILL counterpart.
	 */
	FRAME, CIRCLE, POLY, FRAME_FILL, CIRCLE_FILL, POLY_FILL,

	FLOOD,BITMAP, BITMAP_FIT,

	TEXT_A,TEXT_T,TEXT_C,TEXT_N,

	LEARN, SKETCH,

}
