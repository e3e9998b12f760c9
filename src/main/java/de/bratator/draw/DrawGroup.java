package de.bratator.draw;

/**
 * Object group that DrawElement.drawGroup refers to.
 */
public enum DrawGroup {
	LINE,                   // freie Kurven
	FRAME,                  // Rahmen
	TEXT,                   // Texte
	SYMBOL_FREE,
	SYMBOL_FIX,
	SYMBOL_RANDOM,
	SYMBOL_LEGENDE,         // Legenden Symbole
	SYMBOL_CUSTOM,          // Custom Symbole
	STRAIGHT,
	CIRCLE                  // Kreise
}
