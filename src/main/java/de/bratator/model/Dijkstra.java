package de.bratator.model;

import java.util.PriorityQueue;

public class Dijkstra {

    /**
     * Sets weg to the shortest distance from start and vorgänger to the previous node on that
     * path. Unreachable nodes keep Double.MAX_VALUE and a null predecessor. start should be one of
     * g's nodes so that its flags are reset.
     */
    public void dijkstra( Graph g, Knoten start ) {

        // Warteschlange zum Finden des nächsten Knotens
        PriorityQueue<Knoten> queue = new PriorityQueue<>();

        // Alle Knoten auf ungesehen + Weg unendlich + kein Vorgänger
        for ( Knoten k : g.getKnoten() ) {
            k.weg = Double.MAX_VALUE;
            k.gesehen = false;
            k.vorgänger = null;
        }

        // Distanz zu Start = 0
        start.weg = 0.0;

        // und ab in die Warteschlange
        queue.add( start );

        // Nun geht es los
        while ( !queue.isEmpty() ) {
            // Nimm den mit dem besten Weg
            Knoten a = queue.poll();

            // Wenn er schon gesehen wurde -> ignorieren
            if ( a.gesehen ) {
                // A node may be queued several times after improvements. Only its first poll, with
                // the shortest distance, counts, and later copies are skipped.
                continue;
            }
            a.gesehen = true;

            // Iteriere über die Kanten
            for ( Kante k : a.kanten ) {
                // Hole den Nachfolger
                Knoten nachfolger = k.nachfolger;
                // Hole die Wegbeziehung (Gewicht)
                double weg = k.weg;
                // Wenn der negativ ist - kann Dijkstra das nicht
                if ( weg < 0.0 ) {
                    // This check runs only on edges of reached nodes. When it throws, weg and
                    // vorgänger are left partly updated.
                    throw new RuntimeException( "Negativ" );
                }
                // Wenn der Weg zwischen Knoten neu kürzer ist als alle anderen
                if ( nachfolger.weg > a.weg + weg ) {
                    // Aktualisiere den Wert für diesen Knoten
                    nachfolger.weg = a.weg + weg;
                    // und merke woher wir gekommen sind
                    nachfolger.vorgänger = a;
                    // In die Warteschlange damit und durchsuchen wir seine Nachbarn
                    queue.add( nachfolger );
                }
            }
        }
    }
}
