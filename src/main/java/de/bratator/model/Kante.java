package de.bratator.model;

/**
 * Klasse für den Dijkstra-Algorithmus
 */
public class Kante{
    public long idRef;                  // ID des Folgeknotens
    public long id;
    public double dx, dy, dz;           // Koordinaten der Folgestation
    public double dl, dp;               // Rotierte Koordinaten für Grundriss und Profil
    public double gewichtXY;            // Gewicht in x/y-Richtung
    public double gewichtZ;             // Gewicht in z-Richtung
    public String stationRef, station;

    Knoten nachfolger;
    double weg;                         // Länge dieses Weges

    /**
     * Edge with offsets and weights. stationRef, station, weg and nachfolger stay null or 0.
     */
    public Kante(long idRef, long id, double dx, double dy, double dz, double dl, double dp, double gewichtXY, double gewichtZ){
        this.idRef = idRef;
        this.id = id;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.dl = dl;
        this.dp = dp;
        this.gewichtXY = gewichtXY;
        this.gewichtZ = gewichtZ;
    }

    /**
     * Edge for the path search between named stations. Offsets and weights stay 0, and nachfolger
     * stays null.
     */
    public Kante(long idRef, long id, String stationRef, String station, double weg){
        this.idRef = idRef;
        this.id = id;
        this.stationRef = stationRef;
        this.station = station;
        this.weg = weg;
    }

    public long getId(){
        return id;
    }
    public long getIdRef(){
        return idRef;
    }
}
