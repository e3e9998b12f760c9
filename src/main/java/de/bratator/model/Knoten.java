package de.bratator.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Klasse für den Dijkstra-Algorithmus
 */

public class Knoten implements Comparable<Knoten> {
    public long id;                                     // ID aus der Datenbank
    public double x, y, z;                              // Koordinaten relativ zum Ursprung der Gruppe
    public double l, p;                                 // Rotierte Koordinaten

    double weg;                                      // Länge dieses Weges
    boolean gesehen;
    Knoten vorgänger;
    ArrayList<Kante> kanten = new ArrayList<>();       // Ausgehende Kanten

    public Knoten(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public Collection<Kante> getKanten(){
        return kanten;
    }

    public void addKante(Kante kante){
        kanten.add(kante);
    }

    /**
     * Orders by weg ascending, so the shortest known path comes first. Equal weg gives 0 even when
     * the ids differ, so a sorted set would keep only one of such nodes.
     */
    @Override
    public int compareTo(Knoten k){
        if(weg < k.weg) {
            return -1;
        } else if (weg == k.weg) {
            return 0;
        }
        return 1;
    }
}
