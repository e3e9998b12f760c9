package de.bratator.model;

import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LinkTypes;
import de.bratator.enums.VolumenTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.shape.TriangleMesh;

/**
 * Volumen-Darstellung aus Hüllen um die Splays der Messpunkte.
 *
 * <p>Je Station wird anhand ihrer Splays ein Volumentyp bestimmt (LRUD, konvex
 * oder konkav). Daraus entstehen konvexe Hüllen je Messzug bzw. konkave Hüllen
 * je Station. Messzüge ohne brauchbare Splays werden an {@link Volumen}
 * weitergereicht.
 */
public class Envelope {
    /** Mindestanzahl Splays, damit eine Station als Hülle dargestellt wird. */
    private static final int MIN_SPLAYS = 3;

    /** Ab dieser summierten Reichweite beider Stationen gilt eine Station als konkav. */
    private static final double KONKAV_ABDECKUNG = 1.5;

    /** Cos des Kegels um die Zugrichtung, in dem Splays zur Reichweite zählen. */
    private static final double KEGEL_COS = Math.cos(Math.toRadians(45));

    /** Numerische Grenze für Null-Längen. */
    private static final double EPS = 1e-9;

    /** Winkelraster der Splay-Ausdünnung. */
    private static final double RASTER_WINKEL = Math.toRadians(4);

    /** Cos-Grenze, bis zu der ein Splay als quer zum Zug gilt. */
    private static final double QUER_COS = Math.cos(Math.toRadians(60));

    /** Splays aller Stationen, relativ zur Station. */
    private Map<String, List<Punkt>> splaysByStation = new HashMap<>();

    /** Weltposition aller Stationen. */
    private Map<String, Punkt> positionByStation = new HashMap<>();

    /** Messzug einer Station, aus dem ihre Hülle gebaut wird. */
    private Map<String, Linie> linieByStation = new HashMap<>();

    /** Stationen, denen bereits ein Messzug zugeordnet ist. */
    private Set<String> messzugLinie = new HashSet<>();

    /** Volumentyp je Station. */
    private Map<String, VolumenTypes> typByStation = new HashMap<>();

    /** Dreiecksfläche der konvexen Hülle mit Aufpunkt und Normale. */
    private static class Fläche {
        /**
         * The normal is (b − a) × (c − a), so swapping b and c reverses it.
         */
        final int a, b, c;
        // Aufpunkt (Ecke a)
        final double px, py, pz;
        // Normale (nicht normiert)
        final double nx, ny, nz;

        Fläche(Punkt[] p, int a, int b, int c) {
            this.a = a;
            this.b = b;
            this.c = c;
            px = p[a].x;
            py = p[a].y;
            pz = p[a].z;
            double ux = p[b].x - px, uy = p[b].y - py, uz = p[b].z - pz;
            double vx = p[c].x - px, vy = p[c].y - py, vz = p[c].z - pz;
            nx = uy * vz - uz * vy;
            ny = uz * vx - ux * vz;
            nz = ux * vy - uy * vx;
        }
    }

    /**
     * Nachbarstation einer Station, mit der Richtung der Verbindung.
     */
    private static class Nachbar {
        /**
         * Points from the station owning this entry to the neighbour.
         */
        final Punkt v; // Vektor der Verbindung zum Nachbarpunkt
        final String key; // key des Nachbarpunkts

        Nachbar(Punkt v, String key) {
            this.v = v;
            this.key = key;
        }
    }

    /** Hülle eines Messpunkts, lokal relativ zur Station. */
    private static class StationsHülle {
        // Weltposition der Station
        Punkt station;
        // zugehöriger Messzug
        Linie linie;
        // Eckpunkte relativ zur Station
        List<Punkt> punkte = new ArrayList<>();

        // Dreiecke als Indizes in punkte
        List<int[]> dreiecke = new ArrayList<>();
    }

    /**
     * Baut die Hüllen aller Stationen bzw. Messzüge und füllt das Volumen-Modell.
     * Messzüge ohne Hülle werden mit {@link Volumen} dargestellt.
     *
     * @param caveData      gesamte Höhlendaten
     * @param setup         zentrale Setup-Werte
     * @param ribbon        Darstellungseinstellungen (Linienfarben)
     * @param texture_height Texturhöhe für die Tiefenfärbung
     * @param minz          minimale Höhe für die Tiefenfärbung
     * @param maxz          maximale Höhe für die Tiefenfärbung
     * @param volumes       erzeugte Meshes
     * @param volumesLinien zu den Meshes gehörende Messzüge
     * @param colourIndex   Farbindex, wird gesetzt wenn größer 0
     */
    public void build(ObservableList<Linie> caveData, Setup setup,
                      Ribbon ribbon, double texture_height,
                      double minz, double maxz,
                      ObservableList<TriangleMesh> volumes,
                      ObservableList<Linie> volumesLinien,
                      long colourIndex) {
        collectStations(caveData);
        setzeVolumenTypen(caveData);

        // Splays nicht-konkaver Stationen ausdünnen
        for (Map.Entry<String, List<Punkt>> entry : splaysByStation.entrySet()) {
            // Runs after setzeVolumenTypen, so the type decision sees all splays. Concave stations
            // keep their full set for ConcaveHull.
            if (typFürStation(entry.getKey()) != VolumenTypes.KONKAV) {
                entry.setValue(dünneAus(entry.getValue()));
            }
        }

        List<StationsHülle> hüllen = new ArrayList<>();
        ObservableList<Linie> fallback = FXCollections.observableArrayList();
        buildHüllen(caveData, setup, hüllen, fallback);

        for (StationsHülle hülle : hüllen) {
            TriangleMesh volume = buildMesh(hülle, ribbon, texture_height, minz, maxz);
            volumes.add(volume);
            // Only positive indices are applied.
            if (colourIndex > 0) {
                hülle.linie.setColorIndex(colourIndex);
            }
            volumesLinien.add(hülle.linie);
        }

        // übrige Messzüge klassisch darstellen
        if (!fallback.isEmpty()) {
            new Volumen().build(fallback, setup, ribbon, texture_height,
                    minz, maxz, volumes, volumesLinien, colourIndex);
        }
    }

    /**
     * Erstellt je Messzug die passende Hülle; Messzüge ohne Hülle landen in {@code fallback}.
     * Konkave Stationen erhalten je eine eigene Hülle.
     */
    private void buildHüllen(ObservableList<Linie> caveData, Setup setup,
                             List<StationsHülle> hüllen, ObservableList<Linie> fallback) {
        // A concave station can end several Zug lines but gets only one hull.
        Set<String> hülleAusgegeben = new HashSet<>();
        for (Linie linie : caveData) {
            if (linie.getPunkt().isEmpty()) {
                continue; // Splay
            }
            VolumenTypes refTyp = linie.getRefVolumenType();
            VolumenTypes zielTyp = linie.getVolumenType();

            if (refTyp == VolumenTypes.KONKAV) {
                addKonkavHülle(stationKey(linie.getCave(), linie.getHöhle(),
                        linie.getRefGang(), linie.getRefPunkt()), hüllen, hülleAusgegeben);
            }
            if (zielTyp == VolumenTypes.KONKAV) {
                addKonkavHülle(stationKey(linie.getCave(), linie.getHöhle(),
                        linie.getGang(), linie.getPunkt()), hüllen, hülleAusgegeben);
            }
            // Uses the same threshold as collectStations.
            if (Math.abs(linie.getLänge()) < 0.01) {
                // Messzug ohne Länge: Hülle um den Punkt
                if (refTyp != VolumenTypes.KONKAV && zielTyp != VolumenTypes.KONKAV) {
                    addHülle(buildPunktHülle(linie), linie, hüllen);
                }
                // Zero-length lines never reach the segment hull or fallback.
                continue;
            }
            if (refTyp == VolumenTypes.LRUD && zielTyp == VolumenTypes.LRUD) {
                fallback.add(linie);
                continue;
            }
            if (refTyp == VolumenTypes.KONKAV && zielTyp == VolumenTypes.KONKAV) {
                continue; // beide Enden bereits durch konkave Hüllen abgedeckt
            }
            StationsHülle hülle = buildStreckenHülle(linie, setup);
            if (hülle == null) {
                fallback.add(linie);
            } else {
                addHülle(hülle, linie, hüllen);
            }
        }
        // konkave Stationen auch ohne Messzug ausgeben
        for (Map.Entry<String, VolumenTypes> entry : typByStation.entrySet()) {
            if (entry.getValue() == VolumenTypes.KONKAV) {
                addKonkavHülle(entry.getKey(), hüllen, hülleAusgegeben);
            }
        }
    }

    /**
     * Ordnet der Hülle den Messzug zu und fügt sie hinzu; {@code null} wird ignoriert.
     */
    private void addHülle(StationsHülle hülle, Linie linie, List<StationsHülle> hüllen) {
        if (hülle == null) {
            return;
        }
        hülle.linie = linie;
        hüllen.add(hülle);
    }

    /**
     * Erstellt für eine konkave Station einmalig die Hülle aus ihren Splays.
     * Gelingt die konkave Triangulierung nicht, wird die konvexe Hülle verwendet.
     */
    private void addKonkavHülle(String key, List<StationsHülle> hüllen, Set<String> hülleAusgegeben) {
        // The key is marked before any check, so a station that fails later is not retried for
        // another Zug.
        if (!hülleAusgegeben.add(key)) {
            return;
        }
        List<Punkt> splays = splaysByStation.get(key);
        Linie linie = linieByStation.get(key);
        Punkt station = positionByStation.get(key);
        if (splays == null || linie == null || station == null) {
            return;
        }
        // Splay-Richtungen als Einheitsvektoren
        List<Punkt> richtungen = new ArrayList<>();
        // Directions keep the splay order, so their indices match those of punkte. The station
        // appended afterwards has index splays.size(). Zero-length splays become a zero vector
        // instead of being dropped, which keeps that alignment.
        for (Punkt s : splays) {
            double länge = Math.sqrt(s.x * s.x + s.y * s.y + s.z * s.z);
            richtungen.add(länge < EPS ? new Punkt(0, 0, 0) : new Punkt(s.x / länge, s.y / länge, s.z / länge));
        }
        StationsHülle hülle = new StationsHülle();
        hülle.punkte.addAll(splays);
        // Station selbst als zusätzlicher Punkt
        hülle.punkte.add(new Punkt(0, 0, 0));
        hülle.dreiecke.addAll(ConcaveHull.triangulate(richtungen));
        if (hülle.dreiecke.isEmpty()) {
            // Ersatz: konvexe Hülle aus Station und Splays
            List<Punkt> lokal = new ArrayList<>();
            lokal.add(new Punkt(0, 0, 0));
            lokal.addAll(splays);
            // Rebuilds from scratch, because the convex hull has its own point list with the
            // station at index 0.
            hülle = hülleAusPunkten(lokal);
            if (hülle == null) {
                return;
            }
        }
        hülle.station = station;
        hülle.linie = linie;
        hüllen.add(hülle);
    }

    /**
     * Sammelt Splays, Weltpositionen und zugehörige Messzüge aller Stationen.
     */
    private void collectStations(ObservableList<Linie> caveData) {
        splaysByStation.clear();
        positionByStation.clear();
        linieByStation.clear();
        messzugLinie.clear();
        for (Linie linie : caveData) {
            // Lines shorter than 0.01, splays included, contribute nothing.
            if (Math.abs(linie.getLänge()) < 0.01) {
                continue;
            }
            Punkt ref = linie.getPunktRef3D();
            Punkt ziel = linie.getPunkt3D();
            if (linie.getPunkt().isEmpty()) { // Splay
                String key = stationKey(linie.getCave(), linie.getHöhle(),
                        linie.getRefGang(), linie.getRefPunkt());
                splaysByStation.computeIfAbsent(key, k -> new ArrayList<>())
                        .add(new Punkt(ziel.x - ref.x, ziel.y - ref.y, ziel.z - ref.z));
                // Splays only fill gaps, and a Messzug's position and line override them.
                positionByStation.putIfAbsent(key, ref.Add(linie.getCave().getKoor()));
                linieByStation.putIfAbsent(key, linie);
            } else { // Messzug
                String refKey = stationKey(linie.getCave(), linie.getHöhle(),
                        linie.getRefGang(), linie.getRefPunkt());
                String zielKey = stationKey(linie.getCave(), linie.getHöhle(),
                        linie.getGang(), linie.getPunkt());
                // Later Messzüge overwrite the position.
                positionByStation.put(refKey, ref.Add(linie.getCave().getKoor()));
                positionByStation.put(zielKey, ziel.Add(linie.getCave().getKoor()));
                // der erste Messzug einer Station hat Vorrang vor Splays
                if (messzugLinie.add(refKey)) {
                    linieByStation.put(refKey, linie);
                }
                if (messzugLinie.add(zielKey)) {
                    linieByStation.put(zielKey, linie);
                }
            }
        }
    }

    /**
     * Bestimmt den Volumentyp jeder Station über {@link #typFürStation(List, List)}
     * und setzt ihn an beiden Enden der Messzüge.
     */
    private void setzeVolumenTypen(ObservableList<Linie> caveData) {
        typByStation.clear();
        Map<String, List<Nachbar>> nachbarn = new HashMap<>();
        for (Linie linie : caveData) {
            // Splays and zero-length lines are not connections.
            if (linie.getPunkt().isEmpty() || Math.abs(linie.getLänge()) < 0.01) {
                continue;
            }
            String refKey = stationKey(linie.getCave(), linie.getHöhle(),
                    linie.getRefGang(), linie.getRefPunkt());
            String zielKey = stationKey(linie.getCave(), linie.getHöhle(),
                    linie.getGang(), linie.getPunkt());
            Punkt v = zugVektor(linie);
            nachbarn.computeIfAbsent(refKey, k -> new ArrayList<>()).add(new Nachbar(v, zielKey));
            // Stored reversed, so each Nachbar.v points away from its own station.
            nachbarn.computeIfAbsent(zielKey, k -> new ArrayList<>())
                    .add(new Nachbar(new Punkt(-v.x, -v.y, -v.z), refKey));
        }
        // Only stations with splays get a type, and all others read as LRUD.
        for (Map.Entry<String, List<Punkt>> entry : splaysByStation.entrySet()) {
            typByStation.put(entry.getKey(),
                    typFürStation(entry.getValue(), nachbarn.get(entry.getKey())));
        }
        for (Linie linie : caveData) {
            if (linie.getPunkt().isEmpty()) {
                continue;
            }
            String refKey = stationKey(linie.getCave(), linie.getHöhle(),
                    linie.getRefGang(), linie.getRefPunkt());
            String zielKey = stationKey(linie.getCave(), linie.getHöhle(),
                    linie.getGang(), linie.getPunkt());
            linie.setRefVolumenType(typFürStation(refKey));
            linie.setVolumenType(typFürStation(zielKey));

            Punkt v = zugVektor(linie);
            double reichRef = reichweite(splaysByStation.get(refKey), v);
            // The reach at the ziel end is measured along −v, towards the ref station.
            double reichZiel = reichweite(splaysByStation.get(zielKey), new Punkt(-v.x, -v.y, -v.z));
            System.out.println(linie.getHöhle() + " " + linie.getRefPunkt() + "-" + linie.getPunkt() + "  Splays "
                    + anzahlSplays(refKey) + "/" + anzahlSplays(zielKey)
                    + "  Reichweite " + Math.round(100.0 * reichRef) + "%/" + Math.round(100.0 * reichZiel) + "% = "
                    + Math.round(100.0 * (reichRef + reichZiel)) + "%  "
                    + linie.getRefVolumenType() + "-" + linie.getVolumenType());
        }
    }

    /** Vektor eines Messzugs vom Referenz- zum Zielpunkt. */
    private Punkt zugVektor(Linie linie) {
        Punkt ref = linie.getPunktRef3D();
        Punkt ziel = linie.getPunkt3D();
        return new Punkt(ziel.x - ref.x, ziel.y - ref.y, ziel.z - ref.z);
    }

    /** Volumentyp einer Station, LRUD wenn keiner bestimmt wurde. */
    private VolumenTypes typFürStation(String key) {
        VolumenTypes typ = typByStation.get(key);
        return typ == null ? VolumenTypes.LRUD : typ;
    }

    /**
     * Bestimmt den Volumentyp einer Station aus ihren Splays und Nachbarn.
     *
     * <p>Zu wenige Splays ergeben LRUD. Reicht die Abdeckung zu mindestens einem
     * Nachbarn nicht bis {@link #KONKAV_ABDECKUNG}, ist die Station konvex, sonst
     * (auch ohne Nachbarn) konkav.
     */
    private VolumenTypes typFürStation(List<Punkt> splays, List<Nachbar> nachbarn) {
        // Counts the unthinned splays, since thinning runs later.
        if (splays.size() < MIN_SPLAYS) {
            return VolumenTypes.LRUD;
        }
        // A station with splays but no Messzug counts as concave.
        if (nachbarn == null) {
            return VolumenTypes.KONKAV;
        }
        for (Nachbar nachbar : nachbarn) {
            // A single neighbour with too little combined reach is enough for KONVEX. For example,
            // 0.8 + 0.6 = 1.4 < 1.5 gives KONVEX, while 0.9 + 0.7 = 1.6 does not.
            if (abdeckung(splays, splaysByStation.get(nachbar.key), nachbar.v) < KONKAV_ABDECKUNG) {
                return VolumenTypes.KONVEX;
            }
        }
        return VolumenTypes.KONKAV;
    }

    /** Summe der Reichweiten beider Stationen entlang der Verbindung, bezogen auf deren Länge. */
    private double abdeckung(List<Punkt> splays, List<Punkt> splaysNachbar, Punkt v) {
        return reichweite(splays, v) + reichweite(splaysNachbar, new Punkt(-v.x, -v.y, -v.z));
    }

    /**
     * Größte Projektion eines Splays im Kegel um {@code v}, als Anteil der Länge von {@code v}.
     */
    private double reichweite(List<Punkt> splays, Punkt v) {
        double v2 = v.x * v.x + v.y * v.y + v.z * v.z;
        // A station without splays, or a zero-length v, has no reach.
        if (splays == null || v2 < EPS) {
            return 0;
        }
        double vLänge = Math.sqrt(v2);
        double best = 0;
        for (Punkt s : splays) {
            double länge = Math.sqrt(s.x * s.x + s.y * s.y + s.z * s.z);
            if (länge < EPS) {
                continue;
            }
            double skalar = s.x * v.x + s.y * v.y + s.z * v.z;
            // Splays more than 45° off v are ignored.
            if (skalar / (länge * vLänge) < KEGEL_COS) {
                continue; // außerhalb des Kegels
            }
            // Gives the projection length relative to |v|. A 10 m Zug and an 8 m splay at 30° give
            // 8 · cos 30° / 10 ≈ 0.69.
            best = Math.max(best, skalar / v2);
        }
        return best;
    }

    /** Anzahl der Splays an einer Station. */
    private int anzahlSplays(String key) {
        List<Punkt> splays = splaysByStation.get(key);
        return splays == null ? 0 : splays.size();
    }

    /** Eindeutiger Schlüssel einer Station. */
    private String stationKey(Höhle cave, String höhle, long gang, String punkt) {
        // The cave enters by object identity, so two distinct cave objects with equal content give
        // different keys.
        return System.identityHashCode(cave) + "|" + höhle + "|" + gang + "|" + punkt;
    }

    /**
     * Dünnt Splays auf einem Winkelraster aus; je Rasterzelle bleibt der kürzeste Splay.
     */
    private List<Punkt> dünneAus(List<Punkt> punkte) {
        Map<Long, Punkt> raster = new HashMap<>();
        Map<Long, Double> rasterLänge = new HashMap<>();
        for (Punkt p : punkte) {
            double länge = Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z);
            if (länge < EPS) {
                continue;
            }
            // iTheta runs 0..45 over the polar angle and iPhi 0..90 over the azimuth. For example,
            // a horizontal splay along +x lands in theta cell 22 and phi cell 45.
            long iTheta = (long) (Math.acos(Math.max(-1, Math.min(1, p.z / länge))) / RASTER_WINKEL);
            long iPhi = (long) ((Math.atan2(p.y, p.x) + Math.PI) / RASTER_WINKEL);
            // iTheta goes in the upper 32 bits and iPhi in the lower ones. Both are non-negative,
            // so distinct cells never share a key. Cells near the poles cover a smaller solid
            // angle.
            long zelle = (iTheta << 32) | iPhi;
            Double bisher = rasterLänge.get(zelle);
            // Keeps the shortest splay of each cell. An equally long later splay does not replace
            // it.
            if (bisher == null || länge < bisher) {
                raster.put(zelle, p);
                rasterLänge.put(zelle, länge);
            }
        }
        // The result follows HashMap order, not input order.
        return new ArrayList<>(raster.values());
    }

    /**
     * Baut die Hülle eines Messzugs ohne Länge aus den Splays beider Stationen.
     */
    private StationsHülle buildPunktHülle(Linie linie) {
        String refKey = stationKey(linie.getCave(), linie.getHöhle(),
                linie.getRefGang(), linie.getRefPunkt());
        String zielKey = stationKey(linie.getCave(), linie.getHöhle(),
                linie.getGang(), linie.getPunkt());
        Punkt station = positionByStation.get(refKey);
        if (station == null) {
            station = positionByStation.get(zielKey);
        }
        if (station == null) {
            return null;
        }
        List<Punkt> lokal = new ArrayList<>();
        lokal.add(new Punkt(0, 0, 0));
        List<Punkt> splays = splaysByStation.get(refKey);
        if (splays != null) {
            lokal.addAll(splays);
        }
        // When both ends are the same station, its splays would otherwise be added twice.
        if (!zielKey.equals(refKey)) {
            splays = splaysByStation.get(zielKey);
            if (splays != null) {
                lokal.addAll(splays);
            }
        }
        // The station origin is not counted as a splay.
        if (lokal.size() - 1 < MIN_SPLAYS) {
            return null; // zu wenige Splays
        }
        StationsHülle ergebnis = hülleAusPunkten(lokal);
        if (ergebnis == null) {
            return null;
        }
        ergebnis.station = station;
        return ergebnis;
    }

    /**
     * Baut die konvexe Hülle eines Messzugs aus beiden Endpunkten und den Splays
     * bzw. LRUD-Ecken an beiden Enden.
     */
    private StationsHülle buildStreckenHülle(Linie linie, Setup setup) {
        String refKey = stationKey(linie.getCave(), linie.getHöhle(),
                linie.getRefGang(), linie.getRefPunkt());
        String zielKey = stationKey(linie.getCave(), linie.getHöhle(),
                linie.getGang(), linie.getPunkt());
        Punkt station = positionByStation.get(refKey);
        if (station == null) {
            return null;
        }
        Punkt ref = linie.getPunktRef3D();
        Punkt ziel = linie.getPunkt3D();
        Punkt v = new Punkt(ziel.x - ref.x, ziel.y - ref.y, ziel.z - ref.z);

        // Only mixed end types or both KONVEX get a segment hull. Both LRUD or both KONKAV return
        // null, and the caller then puts the line into fallback.
        if (linie.getRefVolumenType() == linie.getVolumenType() && linie.getRefVolumenType() != VolumenTypes.KONVEX) {
            return null;
        }
        List<Punkt> lokal = new ArrayList<>();
        // The local origin is the ref station. Ziel splays are shifted by v so both ends share
        // that origin.
        lokal.add(new Punkt(0, 0, 0));
        lokal.add(new Punkt(v.x, v.y, v.z));
        List<Punkt> splaysRef = endSplays(linie.getRefVolumenType(), splaysByStation.get(refKey), v);
        if (splaysRef != null) {
            lokal.addAll(splaysRef);
        }
        List<Punkt> splaysZiel = endSplays(linie.getVolumenType(), splaysByStation.get(zielKey), v);
        if (splaysZiel != null) {
            for (Punkt s : splaysZiel) {
                lokal.add(new Punkt(v.x + s.x, v.y + s.y, v.z + s.z));
            }
        }
        // Enden ohne verwendbare Splays erhalten LRUD-Ecken
        if (splaysRef == null) {
            // An end without usable splays (LRUD type, no splays, or too few cross splays) gets a
            // ring of LRUD corners instead.
            addLrudEcken(lokal, linie, true, new Punkt(0, 0, 0), setup);
        }
        if (splaysZiel == null) {
            addLrudEcken(lokal, linie, false, v, setup);
        }
        StationsHülle ergebnis = hülleAusPunkten(lokal);
        if (ergebnis == null) {
            return null;
        }
        ergebnis.station = station;
        return ergebnis;
    }

    /**
     * Splays, die an einem Zugende verwendet werden: bei konvexen Stationen alle,
     * bei konkaven nur die quer zum Zug liegenden; sonst {@code null}.
     */
    private List<Punkt> endSplays(VolumenTypes typ, List<Punkt> splays, Punkt v) {
        if (splays == null || typ == VolumenTypes.LRUD) {
            return null;
        }
        if (typ == VolumenTypes.KONVEX) {
            // Returns the list held in splaysByStation itself.
            return splays;
        }
        double vLänge = Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
        if (vLänge < EPS) {
            return null;
        }
        List<Punkt> quer = new ArrayList<>();
        for (Punkt s : splays) {
            double länge = Math.sqrt(s.x * s.x + s.y * s.y + s.z * s.z);
            if (länge < EPS) {
                continue;
            }
            // Keeps splays between 60° and 120° to the Zug, i.e. |cos| ≤ 0.5. A splay at 30° to
            // the Zug is dropped.
            if (Math.abs((s.x * v.x + s.y * v.y + s.z * v.z) / (länge * vLänge)) <= QUER_COS) {
                quer.add(s);
            }
        }
        // With fewer than MIN_SPLAYS cross splays, this end falls back to LRUD corners.
        return quer.size() < MIN_SPLAYS ? null : quer;
    }

    /**
     * Fügt die Querschnittsecken aus den LRUD-Werten eines Zugendes hinzu.
     */
    private void addLrudEcken(List<Punkt> lokal, Linie linie, boolean refEnde, Punkt versatz, Setup setup) {
        double links = refEnde ? linie.getRefLinks() : linie.getLinks();
        double rechts = refEnde ? linie.getRefRechts() : linie.getRechts();
        double oben = refEnde ? linie.getRefOben() : linie.getOben();
        double unten = refEnde ? linie.getRefUnten() : linie.getUnten();
        // RÜCKWÄRTS lines swap left and right before the corners are placed.
        if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) { // links und rechts tauschen
            double tausch = links;
            links = rechts;
            rechts = tausch;
        }
        // All four values at zero means no LRUD was measured, so half the default diameter is used
        // on every side.
        if (links == 0 && rechts == 0 && oben == 0 && unten == 0) {
            // ohne LRUD-Werte den Standarddurchmesser verwenden
            double quer = setup.getVolumenDefault() / 2;
            links = quer;
            rechts = quer;
            oben = quer;
            unten = quer;
        }
        double azimut = refEnde ? linie.getQuerRefAzimut() : linie.getQuerAzimut();
        double neigung = refEnde ? linie.getQuerRefNeigung() : linie.getQuerNeigung();
        double sinA = Math.sin(azimut);
        double cosA = Math.cos(azimut);
        double sinN = Math.sin(neigung);
        double cosN = Math.cos(neigung);
        int faces = setup.getVolumenFaces();
        for (int i = 0; i < faces; i++) {
            double cosAlpha = Math.cos((double) i / faces * 2 * Math.PI);
            double sinAlpha = Math.sin((double) i / faces * 2 * Math.PI);
            // Points with i from faces/4 up to below 3·faces/4 use links, the rest use rechts. The
            // first half of the ring uses oben. With faces = 8: i = 0 gives (rechts, 0), i = 2
            // gives (0, oben), i = 4 gives (−links, 0), and i = 6 gives (0, −unten).
            double px = cosAlpha * ((i >= faces / 4 && i < 3 * faces / 4) ? links : rechts);
            double py = sinAlpha * (i < faces / 2 ? oben : unten);
            // Turns the cross-section: px is placed horizontally by the azimuth and py is tilted
            // by the inclination. With neigung 0 the point is (px·cosA, −px·sinA, py).
            lokal.add(new Punkt(versatz.x + px * cosA - py * sinA * sinN,
                    versatz.y - px * sinA - py * cosA * sinN,
                    versatz.z + py * cosN));
        }
    }

    /**
     * Bildet die konvexe Hülle der lokalen Punkte; nur verwendete Punkte werden übernommen.
     *
     * @param lokal Punkte relativ zur Station
     * @return die Hülle oder {@code null} bei weniger als vier Punkten oder entarteter Lage
     */
    private StationsHülle hülleAusPunkten(List<Punkt> lokal) {
        int n = lokal.size();
        // At least four points are needed for a start tetrahedron.
        if (n < 4) {
            return null;
        }
        List<int[]> hülle = convexHull(lokal.toArray(new Punkt[0]));
        if (hülle == null || hülle.isEmpty()) {
            return null;
        }
        // -1 marks points not on the hull. Those points are dropped, and the rest are renumbered
        // in order of first use.
        int[] meshIndex = new int[n];
        for (int i = 0; i < n; i++) {
            meshIndex[i] = -1;
        }
        List<Integer> vertexIdx = new ArrayList<>();
        for (int[] face : hülle) {
            for (int idx : face) {
                if (meshIndex[idx] < 0) {
                    meshIndex[idx] = vertexIdx.size();
                    vertexIdx.add(idx);
                }
            }
        }
        StationsHülle ergebnis = new StationsHülle();
        for (int idx : vertexIdx) {
            ergebnis.punkte.add(lokal.get(idx));
        }
        for (int[] face : hülle) {
            ergebnis.dreiecke.add(new int[]{meshIndex[face[0]], meshIndex[face[1]], meshIndex[face[2]]});
        }
        return ergebnis;
    }

    /**
     * Erzeugt das Mesh einer Hülle in Weltkoordinaten mit Texturkoordinaten passend zur Linienfarbe.
     */
    private TriangleMesh buildMesh(StationsHülle hülle, Ribbon ribbon,
                                   double texture_height, double minz, double maxz) {
        Punkt station = hülle.station;
        TriangleMesh volume = new TriangleMesh();
        for (Punkt p : hülle.punkte) {
            volume.getPoints().addAll(
                    (float) (station.x + p.x),
                    (float) (station.y + p.y),
                    (float) (station.z + p.z));
        }
        if (ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_1
                || ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_2
                || ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_3) {
            // Kugelkoordinaten der Richtung als Texturkoordinaten
            for (Punkt p : hülle.punkte) {
                double länge = Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z);
                // A zero-length offset, such as the station itself, has no direction and gets the
                // texture centre.
                float u = 0.5f, v = 0.5f;
                if (länge >= EPS) {
                    // u runs 0..1 over the azimuth. v runs 0..1 over the elevation, with straight
                    // up at 0.
                    u = (float) (Math.atan2(p.y, p.x) / (2 * Math.PI) + 0.5);
                    v = (float) (0.5 - Math.asin(Math.max(-1, Math.min(1, p.z / länge))) / Math.PI);
                }
                volume.getTexCoords().addAll(u, v);
            }
            for (int[] d : hülle.dreiecke) {
                // There is one texture coordinate per point, so point and texture indices are the
                // same.
                volume.getFaces().addAll(d[0], d[0], d[1], d[1], d[2], d[2]);
            }
        } else if (ribbon.getLayoutLineColors() == LayoutLineColors.TIEFE) {
            // Färbung nach Höhe
            for (Punkt p : hülle.punkte) {
                // u stays 0, and only v varies with the world height.
                volume.getTexCoords().addAll(0, calcRange(texture_height, minz, maxz, station.z + p.z));
            }
            for (int[] d : hülle.dreiecke) {
                volume.getFaces().addAll(d[0], d[0], d[1], d[1], d[2], d[2]);
            }
        } else {
            volume.getTexCoords().addAll(0, 0);
            for (int[] d : hülle.dreiecke) {
                // All corners share the single texture coordinate at index 0.
                volume.getFaces().addAll(d[0], 0, d[1], 0, d[2], 0);
            }
        }
        return volume;
    }

    /**
     * Inkrementelle konvexe Hülle; liefert Dreiecke als Punktindizes oder {@code null} bei entarteter Lage.
     */
    private List<int[]> convexHull(Punkt[] p) {
        int n = p.length;
        // Startsimplex aus Extrempunkten
        int[] min = new int[3];
        int[] max = new int[3];
        // Starts at 1 because min and max begin at index 0.
        for (int i = 1; i < n; i++) {
            if (p[i].x < p[min[0]].x) {
                min[0] = i;
            }
            if (p[i].y < p[min[1]].y) {
                min[1] = i;
            }
            if (p[i].z < p[min[2]].z) {
                min[2] = i;
            }
            if (p[i].x > p[max[0]].x) {
                max[0] = i;
            }
            if (p[i].y > p[max[1]].y) {
                max[1] = i;
            }
            if (p[i].z > p[max[2]].z) {
                max[2] = i;
            }
        }
        int i0 = -1, i1 = -1, i2 = -1, i3 = -1;
        // Compares squared distances, so point pairs closer than about 3e-5 count as coincident.
        double best = EPS;
        for (int a = 0; a < 3; a++) { // am weitesten entferntes Extrempunktpaar
            double d = dist2(p[min[a]], p[max[a]]);
            if (d > best) {
                best = d;
                i0 = min[a];
                i1 = max[a];
            }
        }
        if (i0 < 0) {
            return null; // alle Punkte fallen zusammen
        }
        // Uses the squared distance to the line through i0 and i1.
        best = EPS; // am weitesten von der Kante entfernter Punkt
        for (int i = 0; i < n; i++) {
            double d = dist2Line(p[i0], p[i1], p[i]);
            if (d > best) {
                best = d;
                i2 = i;
            }
        }
        if (i2 < 0) {
            return null; // kollinear
        }
        Punkt ebene = cross(sub(p[i1], p[i0]), sub(p[i2], p[i0]));
        best = EPS; // am weitesten von der Ebene entfernter Punkt
        for (int i = 0; i < n; i++) {
            // ebene is not normalised, so d is the plane distance times its length. Only the
            // comparison with EPS depends on that.
            double d = Math.abs(dot(ebene, sub(p[i], p[i0])));
            if (d > best) {
                best = d;
                i3 = i;
            }
        }
        if (i3 < 0) {
            return null; // koplanar
        }
        // The centroid of the start tetrahedron lies inside it, and therefore inside every later
        // hull.
        Punkt zentrum = new Punkt((p[i0].x + p[i1].x + p[i2].x + p[i3].x) / 4,
                (p[i0].y + p[i1].y + p[i2].y + p[i3].y) / 4,
                (p[i0].z + p[i1].z + p[i2].z + p[i3].z) / 4);
        List<Fläche> flächen = new ArrayList<>();
        addFläche(flächen, p, zentrum, i0, i1, i2);
        addFläche(flächen, p, zentrum, i0, i1, i3);
        addFläche(flächen, p, zentrum, i0, i2, i3);
        addFläche(flächen, p, zentrum, i1, i2, i3);

        // übrige Punkte einzeln einfügen
        for (int i = 0; i < n; i++) {
            if (i == i0 || i == i1 || i == i2 || i == i3) {
                continue;
            }
            double x = p[i].x, y = p[i].y, z = p[i].z;
            List<Fläche> sichtbar = null;
            for (Fläche f : flächen) {
                // The normal is not normalised, so the EPS margin scales with the face area.
                // Points on a face or barely outside it count as inside and are skipped.
                if (f.nx * (x - f.px) + f.ny * (y - f.py) + f.nz * (z - f.pz) > EPS) {
                    if (sichtbar == null) {
                        sichtbar = new ArrayList<>();
                    }
                    sichtbar.add(f);
                }
            }
            if (sichtbar == null) {
                continue; // Punkt liegt innerhalb der Hülle
            }
            // Horizontkanten: Kanten sichtbarer Flächen ohne sichtbare Gegenkante
            Set<Long> kanten = new HashSet<>();
            for (Fläche f : sichtbar) {
                kanten.add(edgeKey(f.a, f.b));
                kanten.add(edgeKey(f.b, f.c));
                kanten.add(edgeKey(f.c, f.a));
            }
            // Fläche does not override equals, so removal matches by identity. The HashSet only
            // speeds up the lookup.
            flächen.removeAll(new HashSet<>(sichtbar));
            for (Fläche f : sichtbar) {
                if (!kanten.contains(edgeKey(f.b, f.a))) {
                    // Keeps the old edge direction, so the new face's normal also points away from
                    // the hull.
                    flächen.add(new Fläche(p, f.a, f.b, i));
                }
                if (!kanten.contains(edgeKey(f.c, f.b))) {
                    flächen.add(new Fläche(p, f.b, f.c, i));
                }
                if (!kanten.contains(edgeKey(f.a, f.c))) {
                    flächen.add(new Fläche(p, f.c, f.a, i));
                }
            }
        }
        List<int[]> hülle = new ArrayList<>();
        for (Fläche f : flächen) {
            hülle.add(new int[]{f.a, f.b, f.c});
        }
        return hülle;
    }

    /**
     * Fügt eine Fläche hinzu, deren Normale vom Zentrum weg zeigt.
     */
    private void addFläche(List<Fläche> flächen, Punkt[] p, Punkt zentrum, int a, int b, int c) {
        Fläche f = new Fläche(p, a, b, c);
        // Flips the winding when the normal points towards the centre, so every start face faces
        // outward.
        if (f.nx * (f.px - zentrum.x) + f.ny * (f.py - zentrum.y) + f.nz * (f.pz - zentrum.z) < 0) {
            f = new Fläche(p, a, c, b);
        }
        flächen.add(f);
    }

    private Punkt sub(Punkt a, Punkt b) {
        return new Punkt(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    private Punkt cross(Punkt a, Punkt b) {
        return new Punkt(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    private double dot(Punkt a, Punkt b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    private double dist2(Punkt a, Punkt b) {
        double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Quadrierter Abstand des Punkts q von der Geraden durch a und b.
     */
    private double dist2Line(Punkt a, Punkt b, Punkt q) {
        Punkt ab = sub(b, a);
        Punkt aq = sub(q, a);
        Punkt c = cross(ab, aq);
        // Computes |ab × aq|² / |ab|². The start pair is chosen with a squared distance above EPS,
        // which keeps the divisor non-zero.
        return dot(c, c) / dot(ab, ab);
    }

    /** Schlüssel einer gerichteten Kante von a nach b. */
    private long edgeKey(int a, int b) {
        // Directed key, so edgeKey(a, b) differs from edgeKey(b, a). The mask stops a negative b
        // from sign-extending over the bits of a.
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    /**
     * Texturkoordinate für die Färbung nach Höhe.
     *
     * @param z Höhe des Punkts
     * @return v-Koordinate in der Textur
     */
    private float calcRange(double height, double minz, double maxz, double z) {
        double range = 0;
        // Equal bounds would divide by zero, so every point then gets v = 0.
        if (minz != maxz) {
            range = ((z - minz) / (maxz - minz));
            range = Math.max(0, Math.min(1, range));
            // Maps the clamped 0..1 height onto texel centres of a texture with height rows, with
            // maxz at the top. For example, height 10 gives 0.95 for minz and 0.05 for maxz.
            range = 1 - range / height * (height - 1) - 0.5 / height;
        }
        return (float) range;
    }
}
