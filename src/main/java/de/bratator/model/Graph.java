/*
 * Keeps Knoten in insertion order; getKnoten returns the live list itself, not a copy.
 */
package de.bratator.model;

import java.util.ArrayList;
import java.util.Collection;

public class Graph {
	ArrayList<Knoten> knoten = new ArrayList<>();

	public Collection<Knoten> getKnoten() {
		return knoten;
	}

	public void addKnoten( final Knoten knoten ) {
		this.knoten.add( knoten );
	}
}
