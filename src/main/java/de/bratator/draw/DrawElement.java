package de.bratator.draw;

import javafx.scene.paint.Color;

/**
 * Style settings for one drawing element. The constructor fills in the defaults that callers rely
 * on.
 */
class DrawElement {
	// Ein Zeichenelement

	double drawDistance;
	double drawWidth;              // Standard Linienstaerke
	double drawSymbolWidth;        // Standard Symbolgroesse
	double drawDash;               // Standard Strichelung (Groesse der Striche)
	double drawDashEmpty;          // Standard Strichelung (Groesse der Luecken zwischen den Strichen)
	double drawPointEmpty;         // Standard Punktierung (Groesse der Luecke)
	double drawSinterDash;         // Standard Sinter Strichelung (Groesse der Striche)
	double drawSinterDashEmpty;    // Standard Sinter Strichelung (Groesse der Luecken zwischen den Strichen)
	double drawLegende;            // Parameter fuer Linientyp Legende

    boolean drawUnder;
	boolean drawFill;       // fuellen
	boolean drawStroke;     // stroke
	boolean drawHatch;
	boolean drawDetail;
	boolean drawRoundCap;   // Konturlinien mit Rundungen verbinden
	boolean drawPattern;    // wird ein Muster gezeichnet
	boolean drawSymbolFill;

	double drawEntry;
	double distanceEntry;

	double xdist,ydist,xsymb,ysymb;
	double xrand,yrand;
	boolean rotRand;

	String drawFont;            // Zeichensatz Text
	String drawSymbol;          // Symbol
	String drawSymbolName;      // Symbol Name (optional)
	double drawSymbolScale;     // Skalierung des Symbols
	boolean drawSymbolError;

	DrawTypes drawType;
	DrawGroup drawGroup;        // Objektgruppe
	
	Color drawColorElement;      // Elementfarbe
	Color drawFillElement;       // Fuellfarbe	
	
	// Erzeugt ein Zeichenelement mit Standardwerten
	DrawElement ()
	{		
		drawDistance = 0;
	    // These float literals widen to exactly 0.75 as doubles.
	    drawWidth = 0.75f;             // Standard Linienstaerke
		drawSymbolWidth = 0.75f;       // Standard Symbolgroesse
		drawDash = 0;                  // Standard Strichelung (Groesse der Striche)
		drawDashEmpty = 0;             // Standard Strichelung (Groesse der Luecken zwischen den Strichen)
		drawPointEmpty = 0;            // Standard Punktierung (Groesse der Luecke)
		drawSinterDash = 0;            // Standard Sinter Strichelung (Groesse der Striche)
		drawSinterDashEmpty = 0;       // Standard Sinter Strichelung (Groesse der Luecken zwischen den Strichen)
		drawLegende = 0;               // Parameter fuer Linientyp Legende
		drawUnder = false;
		drawFill = false;
		// Stroke, detail and round caps are on by default; fill, hatch, pattern and symbol fill
		// are off.
		drawStroke = true;
		drawSymbolFill = false;
		drawHatch = false;
		drawDetail = true;
		drawRoundCap = true;
		drawPattern = false;

		xdist=0;
		ydist=0;
		xsymb=0;
		ysymb=0;
		xrand=0;
		yrand=0;
		rotRand = false;
	
		// Strings start empty, not null.
		drawFont = "";            // Zeichensatz Text
		drawSymbol = "";          // Symbol
		drawSymbolName = "";      // Symbol Name (optional)
		// Default symbol scale factor is 0.03.
		drawSymbolScale = 0.03;   // Skalierung des Symbols
		drawSymbolError = false;
		
		drawEntry = 0;
		distanceEntry = 0;
	}

}
