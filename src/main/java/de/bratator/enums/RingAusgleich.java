package de.bratator.enums;

/**
 * Order fixes ordinal() and values(), so reordering the modes changes both.
 */
public enum RingAusgleich {
	KEIN,		//Die Berechnung der Koordinaten erfolgt ohne stillen Ausgleich
	RING,		//Die Brechnung der Koordinaten erfolgt mit Ausgleich nur innerhalb von Ringen
	AUTO,		//Die einzelnen Punkte werden so angepasst, das alle Referenzen ausgeglichen sind und die Ringe sich schliessen
	GEWICHT		//Punkte bewegen sich unterschiedlich weit gemaess ihrem Gewicht
}
