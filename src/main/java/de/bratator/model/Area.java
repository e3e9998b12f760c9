package de.bratator.model;

import de.bratator.enums.DisplayTypes;
import de.bratator.enums.LinkTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Berechnet die Flächen-Polygone einer Höhle aus Splays bzw. LRUD-Werten.
 *
 * <p>Die Messpunkte werden nach {@code RefGang/RefPunkt} und {@code Gang/Punkt}
 * gruppiert. Linien mit leerem {@code Punkt} sind Splays und werden ihrer
 * Ausgangsstation zugeordnet.
 *
 * <p>Zu jedem Polygon wird die zugehörige {@link Linie} mitgeliefert.
 */
public class Area {

	/** Mindestanzahl Splays für ein Polygon. */
	private static final int MIN_SPLAYS = 3;

	/** Toleranz für den Kollinearitäts-Test in der Hüllberechnung. */
	private static final double EPS = 1e-9;

	/** Station-Schlüssel -> Splay-Endpunkte relativ zur Station. */
	private Map<String, List<Punkt>> splaysByStation = new HashMap<>();

	/** Station-Schlüssel -> Position der Station. */
	private Map<String, Punkt> positionByStation = new HashMap<>();

	/** Station-Schlüssel -> Linie, der das Polygon zugeordnet wird. */
	private Map<String, Linie> linieByStation = new HashMap<>();

	/** Stationen, die an einer Messstrecke liegen. */
	private Set<String> messpunkte = new HashSet<>();

	/** Aktuelle Darstellungsart (Grundriss / Profil / Längsschnitt). */
	private DisplayTypes displayType = DisplayTypes.GRUNDRISS;

	/**
	 * Berechnet die Flächen-Polygone im Grundriss.
	 *
	 * @param caveData Alle Höhlendaten.
	 * @param setup Programm-Setup.
	 * @param ribbon Ribbon mit dem Flag {@code isLayoutScanner}.
	 * @param areas Wird mit den berechneten Polygonen gefüllt.
	 * @param areasLinien Wird mit den zu den Polygonen gehörenden Linien gefüllt.
	 */
	public void build(ObservableList<Linie> caveData, Setup setup, Ribbon ribbon,
			ObservableList<ObservableList<Punkt>> areas,
			ObservableList<Linie> areasLinien) {
		build(caveData, setup, ribbon, DisplayTypes.GRUNDRISS, areas, areasLinien);
	}

	public void build(ObservableList<Linie> caveData, Setup setup, Ribbon ribbon,
			DisplayTypes displayType,
			ObservableList<ObservableList<Punkt>> areas,
			ObservableList<Linie> areasLinien) {
		// Stored on the instance and read by every projection helper, so it must be set before
		// collectStations runs.
		this.displayType = displayType;
		collectStations(caveData);

		// Layout Scanner: Flächen pro Station, sonst pro Messstrecke.
		if (ribbon.isLayoutScanner()) {
			buildPunktFlächen(caveData, areas, areasLinien);
		} else {
			buildStreckenFlächen(caveData, areas, areasLinien);
		}
	}

	/**
	 * Stations-Polygone aus den Splays (konkave Umrisse); Strecken, deren beide
	 * Enden kein Stations-Polygon haben, bekommen ein LRUD-Quad.
	 */
	private void buildPunktFlächen(ObservableList<Linie> caveData,
			ObservableList<ObservableList<Punkt>> areas,
			ObservableList<Linie> areasLinien) {

		Set<String> stationOk = new HashSet<>();
		for (Map.Entry<String, List<Punkt>> en : splaysByStation.entrySet()) {
			String key = en.getKey();
			Linie l = linieByStation.get(key);
			if (l == null) {
				continue;
			}
			ObservableList<Punkt> poly = buildScanPolygon(key);
			if (poly == null) {
				continue;
			}
			areas.add(poly);
			areasLinien.add(l);
			stationOk.add(key);
		}

		for (Linie l : caveData) {
			if (l.getPunkt().isEmpty()) {
				continue; // keine Strecke (Splay)
			}
			// Shots shorter than 0.01 in either sign are ignored, just as in collectStations.
			if (Math.abs(l.getLänge()) < 0.01) {
				continue; // ungültiger Schuss
			}

			String key0 = stationKey(l.getCave(), l.getHöhle(), l.getRefGang(), l.getRefPunkt());
			String key1 = stationKey(l.getCave(), l.getHöhle(), l.getGang(),    l.getPunkt());

			// Beide Enden schon durch Stations-Polygone abgedeckt.
			if (stationOk.contains(key0) && stationOk.contains(key1)) {
				continue;
			}
			ObservableList<Punkt> poly = buildLrudQuad(l);
			if (poly == null) {
				continue;
			}
			areas.add(poly);
			areasLinien.add(l);
		}
	}

	/**
	 * Strecken-Polygone: konvexe Hülle der Splays beider Schuss-Enden, sonst
	 * LRUD-Quad; dazu Stations-Polygone für Splays ohne eigene Messstrecke.
	 */
	private void buildStreckenFlächen(ObservableList<Linie> caveData,
			ObservableList<ObservableList<Punkt>> areas,
			ObservableList<Linie> areasLinien) {

		for (Linie l : caveData) {

			if (l.getPunkt().isEmpty()) {
				continue; // keine Strecke (Splay)
			}
			if (Math.abs(l.getLänge()) < 0.01) {
				continue; // ungültiger Schuss
			}

			String key0 = stationKey(l.getCave(), l.getHöhle(), l.getRefGang(), l.getRefPunkt());
			String key1 = stationKey(l.getCave(), l.getHöhle(), l.getGang(),    l.getPunkt());

			// Primär: Hülle der Splays beider Schuss-Enden.
			ObservableList<Punkt> poly = buildShotPolygon(l, key0, key1);

			// Fallback: LRUD-4-Eck der Strecke.
			if (poly == null) {
				poly = buildLrudQuad(l);
			}
			if (poly == null) {
				continue;
			}
			areas.add(poly);
			areasLinien.add(l);
		}

		// Splays ohne eigene Messstrecke als Stations-Polygon.
		for (Map.Entry<String, List<Punkt>> en : splaysByStation.entrySet()) {
			String key = en.getKey();
			// Stations on a shot are already covered by that shot's hull or LRUD quad.
			if (messpunkte.contains(key)) {
				continue;
			}
			Linie l = linieByStation.get(key);
			if (l == null) {
				continue;
			}
			ObservableList<Punkt> poly = buildPointPolygon(key);
			if (poly == null) {
				continue;
			}
			areas.add(poly);
			areasLinien.add(l);
		}
	}

	/** Projektion des Ausgangspunkts der Linie für die aktuelle Darstellungsart. */
	private Punkt refProjektion(Linie l) {
		if (displayType == de.bratator.enums.DisplayTypes.LÄNGSSCHNITT) return l.getPunktRefL();
		if (displayType == de.bratator.enums.DisplayTypes.PROFIL) return l.getPunktRefP();
		return l.getPunktRef3D();
	}

	/** Projektion des Zielpunkts der Linie für die aktuelle Darstellungsart. */
	private Punkt zielProjektion(Linie l) {
		if (displayType == de.bratator.enums.DisplayTypes.LÄNGSSCHNITT) return l.getPunktL();
		if (displayType == de.bratator.enums.DisplayTypes.PROFIL) return l.getPunktP();
		return l.getPunkt3D();
	}

	/** Koordinaten-Offset der Höhle für die aktuelle Darstellungsart. */
	private Punkt koorProjektion(Höhle c) {
		if (displayType == de.bratator.enums.DisplayTypes.LÄNGSSCHNITT) return c.getKoorL();
		if (displayType == de.bratator.enums.DisplayTypes.PROFIL) return c.getKoorP();
		return c.getKoor();
	}

	/**
	 * Durchläuft alle Linien und sammelt pro Station die Splay-Endpunkte,
	 * Stationspositionen und zugehörigen Linien für die Projektion des
	 * aktuellen {@link #displayType}:
	 * <ul>
	 *   <li>{@code GRUNDRISS}: {@link Linie#getPunktRef3D()} / {@link Linie#getPunkt3D()}</li>
	 *   <li>{@code LÄNGSSCHNITT}: {@link Linie#getPunktRefL()} / {@link Linie#getPunktL()}</li>
	 *   <li>{@code PROFIL}: {@link Linie#getPunktRefP()} / {@link Linie#getPunktP()}</li>
	 * </ul>
	 */
	private void collectStations(ObservableList<Linie> caveData) {
		// Clearing first stops the data of a previous build call from mixing into this one.
		splaysByStation.clear();
		positionByStation.clear();
		linieByStation.clear();
		messpunkte.clear();

		for (Linie l : caveData) {
			// The length filter is applied to splays as well as shots.
			if (Math.abs(l.getLänge()) < 0.01) {
				continue; // ungültige Linie überspringen
			}
			Punkt ref = refProjektion(l);
			Punkt ziel = zielProjektion(l);
			Punkt koor = koorProjektion(l.getCave());

			// An empty Punkt marks a splay. The splay belongs to the station given by
			// RefGang/RefPunkt.
			if (l.getPunkt().isEmpty()) {
				// Splay: Endpunkt relativ zur Station sammeln
				String key = stationKey(l.getCave(), l.getHöhle(), l.getRefGang(), l.getRefPunkt());
				splaysByStation
						.computeIfAbsent(key, k -> new java.util.ArrayList<>())
						.add(new Punkt(ziel.x - ref.x, ziel.y - ref.y));
				// Stationsposition = ref + Cave-Offset
				positionByStation.put(key, ref.Add(koor));
				linieByStation.putIfAbsent(key, l);
			} else {
				// Reguläre Messstrecke – beide Stationen merken
				String refKey = stationKey(l.getCave(), l.getHöhle(), l.getRefGang(), l.getRefPunkt());
				String toKey  = stationKey(l.getCave(), l.getHöhle(), l.getGang(),    l.getPunkt());
				positionByStation.putIfAbsent(refKey, ref.Add(koor));
				positionByStation.putIfAbsent(toKey,  ziel.Add(koor));
				// messpunkte.add returns true only the first time, so each station on a shot keeps
				// the first shot that touches it. This put also replaces a splay Linie stored
				// earlier by putIfAbsent.
				if (messpunkte.add(refKey)) linieByStation.put(refKey, l);
				if (messpunkte.add(toKey))  linieByStation.put(toKey,  l);
			}
		}
	}

	/** Eindeutiger Stations-Schlüssel über Cave-Instanz + Höhle + Gang/Punkt. */
	private String stationKey(Höhle cave, String höhle, long gang, String punkt) {
		// The key uses the cave object's identity rather than its contents, so two distinct but
		// equal cave objects give different keys, and a key is only meaningful while the same
		// instances are in use.
		return System.identityHashCode(cave) + "|" + höhle + "|" + gang + "|" + punkt;
	}

	/**
	 * 2D-Konvexe-Hülle aus beiden Schuss-Enden und den Splays an diesen Stationen.
	 *
	 * @param l Strecke
	 * @param refKey Stations-Schlüssel der Ref-Station
	 * @param zielKey Stations-Schlüssel der Ziel-Station
	 * @return Polygon-Liste oder {@code null}, wenn zu wenige Splays für eine Hülle
	 */
	private ObservableList<Punkt> buildShotPolygon(
			Linie l, String refKey, String zielKey) {

		Punkt koor   = koorProjektion(l.getCave());
		Punkt refPos = refProjektion(l).Add(koor);
		Punkt zielPos = zielProjektion(l).Add(koor);

		java.util.List<Punkt> refSplays = splaysByStation.get(refKey);
		java.util.List<Punkt> zielSplays  = splaysByStation.get(zielKey);

		int gesamt = (refSplays == null ? 0 : refSplays.size())
				   + (zielSplays  == null ? 0 : zielSplays.size());
		// Splays of both ends are counted together, so 2 at the ref station plus 1 at the target
		// station already reach MIN_SPLAYS.
		if (gesamt < MIN_SPLAYS) {
			return null;
		}

		// Kandidaten: beide Stationen plus deren Splay-Endpunkte.
		java.util.List<Punkt> kandidaten = new java.util.ArrayList<>();
		// Both stations are hull candidates, so the polygon always covers the shot line itself.
		kandidaten.add(new Punkt(refPos.x, refPos.y));
		kandidaten.add(new Punkt(zielPos.x,  zielPos.y));
		if (refSplays != null)
			for (Punkt s : refSplays)
				kandidaten.add(new Punkt(refPos.x  + s.x, refPos.y  + s.y));
		if (zielSplays  != null)
			for (Punkt s : zielSplays)
				kandidaten.add(new Punkt(zielPos.x + s.x, zielPos.y + s.y));

		java.util.List<Punkt> hülle = convexHull2D(kandidaten);
		if (hülle == null) {
			return null; // alle Punkte kollinear
		}

		// Z = Mittel der beiden Stationshöhen.
		double z = (refPos.z + zielPos.z) / 2.0;

		ObservableList<Punkt> poly = FXCollections.observableArrayList();
		for (Punkt p : hülle) {
			poly.add(new Punkt(p.x, p.y, z));
		}
		return poly;
	}

	/**
	 * Konkaver Umriss der Splays einer Station, mit Z der Station.
	 * Ohne Umriss wird auf {@link #buildPointPolygon(String)} zurückgegriffen.
	 *
	 * @param key Stations-Schlüssel
	 * @return Polygon-Liste oder {@code null}, wenn zu wenige Splays für ein Polygon
	 */
	private ObservableList<Punkt> buildScanPolygon(String key) {
		Punkt pos = positionByStation.get(key);
		java.util.List<Punkt> splays = splaysByStation.get(key);
		if (pos == null || splays == null || splays.size() < MIN_SPLAYS) return null;

		// Only the splays go in, without the station point, unlike buildPointPolygon.
		java.util.List<Punkt> umriss = ConcaveHull.polygon2D(splays);
		if (umriss == null) {
			// Fallback auf die konvexe Hülle.
			return buildPointPolygon(key);
		}
		ObservableList<Punkt> poly = FXCollections.observableArrayList();
		for (Punkt p : umriss) {
			// The outline is relative to the station, so the station position is added back.
			poly.add(new Punkt(pos.x + p.x, pos.y + p.y, pos.z));
		}
		return poly;
	}

	/**
	 * 2D-Konvexe-Hülle aus den Splays einer Station inklusive des Stationspunkts,
	 * mit Z der Station.
	 *
	 * @param key Stations-Schlüssel
	 * @return Polygon-Liste oder {@code null}, wenn zu wenige Splays für ein Polygon
	 */
	private ObservableList<Punkt> buildPointPolygon(String key) {
		Punkt pos = positionByStation.get(key);
		java.util.List<Punkt> splays = splaysByStation.get(key);
		if (pos == null || splays == null || splays.size() < MIN_SPLAYS) {
			return null;
		}

		java.util.List<Punkt> kandidaten = new java.util.ArrayList<>(splays);
		// With the origin added, the hull always contains the station, even when all splays point
		// to one side.
		kandidaten.add(new Punkt(0.0, 0.0)); // Station selbst (relativer Nullpunkt)

		java.util.List<Punkt> hülle = convexHull2D(kandidaten);
		if (hülle == null) {
			return null; // alle Punkte kollinear
		}

		ObservableList<Punkt> poly = FXCollections.observableArrayList();
		for (Punkt p : hülle) {
			poly.add(new Punkt(pos.x + p.x, pos.y + p.y, pos.z));
		}
		return poly;
	}

	/**
	 * Erzeugt ein Polygon aus den LRUD-Entfernungen einer Linie an beiden
	 * Stationen. Bei {@link LinkTypes#RÜCKWÄRTS} werden links und rechts getauscht.
	 * Im Profil ist das Ergebnis die konvexe Hülle der acht Querschnitts-Ecken.
	 *
	 * @param l Linie mit LRUD-Daten
	 * @return Polygon-Liste, oder {@code null} wenn alle LRUD-Werte 0 sind
	 *         bzw. die Profil-Ecken kollinear liegen
	 */
	private ObservableList<Punkt> buildLrudQuad(Linie l) {
		double li = l.getLinks(), re = l.getRechts(), ob = l.getOben(), un = l.getUnten();
		double rLi = l.getRefLinks(), rRe = l.getRefRechts(), rOb = l.getRefOben(), rUn = l.getRefUnten();
		// Only left and right are swapped for a backwards link; up and down stay as measured.
		if (l.getLinked() == LinkTypes.RÜCKWÄRTS) {
			li = l.getRechts(); re = l.getLinks();
			rLi = l.getRefRechts(); rRe = l.getRefLinks();
		}

		// This is an exact compare, so any single nonzero value still produces a polygon.
		if (rLi == 0.0 && rRe == 0.0 && rOb == 0.0 && rUn == 0.0
				&& li == 0.0 && re == 0.0 && ob == 0.0 && un == 0.0) {
			return null; // keine LRUD-Daten
		}

		ObservableList<Punkt> poly = FXCollections.observableArrayList();

		if (displayType == de.bratator.enums.DisplayTypes.LÄNGSSCHNITT) {
			// Oben/Unten quer zur Streckenrichtung auftragen
			double bgSin  = Math.sin(l.getQuerRichtung());
			double bgCos  = Math.cos(l.getQuerRichtung());
			double rckSin = Math.sin(l.getQuerRefRichtung());
			double rckCos = Math.cos(l.getQuerRefRichtung());
			Punkt koor  = l.getCave().getKoorL();
			Punkt rckpnkt = l.getPunktRefL().Add(koor);
			Punkt bgpnkt  = l.getPunktL().Add(koor);
			// The order is ref top, ref bottom, ziel bottom, ziel top, which walks around the quad
			// without crossing itself.
			poly.add(new Punkt(rckpnkt.x - rOb * rckSin, rckpnkt.y + rOb * rckCos, rckpnkt.z));
			poly.add(new Punkt(rckpnkt.x + rUn * rckSin, rckpnkt.y - rUn * rckCos, rckpnkt.z));
			poly.add(new Punkt(bgpnkt.x  + un * bgSin, bgpnkt.y - un * bgCos, bgpnkt.z));
			poly.add(new Punkt(bgpnkt.x  - ob * bgSin, bgpnkt.y + ob * bgCos, bgpnkt.z));
		} else if (displayType == de.bratator.enums.DisplayTypes.PROFIL) {

			// Querschnitts-Ecken über Azimut und Neigung drehen, dann in die
			// Profilebene (Winkel profilg) projizieren.
			double sinA = Math.sin(l.getCave().getProfilg() * Math.PI / 180.0);
			double cosA = Math.cos(l.getCave().getProfilg() * Math.PI / 180.0);
			double sinB = Math.sin(l.getQuerAzimut());
			double cosB = Math.cos(l.getQuerAzimut());
			double sinC = Math.sin(l.getQuerNeigung());
			double cosC = Math.cos(l.getQuerNeigung());
			double sinD = Math.sin(l.getQuerRefAzimut());
			double cosD = Math.cos(l.getQuerRefAzimut());
			double sinE = Math.sin(l.getQuerRefNeigung());
			double cosE = Math.cos(l.getQuerRefNeigung());

			Punkt koor  = l.getCave().getKoorP();
			Punkt rckpnkt = l.getPunktRefP().Add(koor);
			Punkt bgpnkt  = l.getPunktP().Add(koor);
			java.util.List<Punkt> hülle = new java.util.ArrayList<>();

			// The corner order right/top, right/bottom, left/bottom, left/top is kept, but after
			// rotation the eight points may cross, so the convex hull rebuilds the outline.
			double[][] rRepuperter = {
				{  rRe, rOb }, {  rRe, -rUn },
				{ -rLi, -rUn }, { -rLi, rOb },
			};
			for (double[] c : rRepuperter) {
				double tx = c[0] * cosD - c[1] * sinD * sinE;
				double ty = -c[0] * sinD - c[1] * cosD * sinE;
				// X is the turned corner projected onto the profile plane. Y is only the vertical
				// part scaled by the cosine of the inclination.
				hülle.add(new Punkt(rckpnkt.x + tx * cosA - ty * sinA, rckpnkt.y + c[1] * cosE));
			}

			double[][] eckenV = {
				{  re, ob }, {  re, -un },
				{ -li, -un }, { -li, ob },
			};
			for (double[] c : eckenV) {
				double tx = c[0] * cosB - c[1] * sinB * sinC;
				double ty = -c[0] * sinB - c[1] * cosB * sinC;
				hülle.add(new Punkt(bgpnkt.x + tx * cosA - ty * sinA, bgpnkt.y + c[1] * cosC));
			}

			java.util.List<Punkt> konvex = convexHull2D(hülle);
			if (konvex == null) return null; // alle Punkte kollinear
			poly.addAll(konvex);
			return poly;

		} else {

			// Grundriss: Links/Rechts quer zum Azimut auftragen
			double cosA = Math.cos(l.getQuerAzimut()),    sinA = Math.sin(l.getQuerAzimut());
			double cosB = Math.cos(l.getQuerRefAzimut()), sinB = Math.sin(l.getQuerRefAzimut());

			Punkt koor   = l.getCave().getKoor();
			Punkt rckpnkt = l.getPunktRef3D().Add(koor);
			Punkt bgpnkt  = l.getPunkt3D().Add(koor);

			// The order is ref right, ref left, ziel left, ziel right, so the four points form a
			// non-crossing quad.
			poly.add(new Punkt(rckpnkt.x + rRe * cosB, rckpnkt.y - rRe * sinB, rckpnkt.z));
			poly.add(new Punkt(rckpnkt.x - rLi * cosB, rckpnkt.y + rLi * sinB, rckpnkt.z));
			poly.add(new Punkt(bgpnkt.x  - li * cosA, bgpnkt.y  + li * sinA, bgpnkt.z));
			poly.add(new Punkt(bgpnkt.x  + re * cosA, bgpnkt.y  - re * sinA, bgpnkt.z));
		}
		return poly;
	}

	/**
	 * Berechnet die 2D-Konvexe-Hülle (monotone Kette) eines Punkt-Sets und
	 * ignoriert dabei die Z-Koordinate.
	 *
	 * @param pnkte Punkt-Liste (mindestens 3)
	 * @return Eckpunkte der Hülle, oder {@code null}, wenn weniger als drei
	 *         Eckpunkte entstehen (z.&nbsp;B. alle Punkte kollinear)
	 */
	private java.util.List<Punkt> convexHull2D(
			java.util.List<Punkt> pnkte) {

		java.util.List<Punkt> p = new java.util.ArrayList<>(pnkte);
		int n = p.size();
		if (n < 3) return null;

		// Sortieren nach x, y auf einer Kopie; die Eingabe bleibt unverändert.
		p.sort((a, b) -> a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));

		int k = 0;
		// 2n slots are enough: the lower chain holds at most n points and the upper chain adds at
		// most n - 1.
		Punkt[] hülle = new Punkt[2 * n];
		// Untere Kette
		for (int i = 0; i < n; ++i) {
			while (k >= 2 && kreuz(hülle[k-2], hülle[k-1], p.get(i)) <= EPS) k--;
			hülle[k++] = p.get(i);
		}
		// Obere Kette
		int t = k + 1;
		for (int i = n - 2; i >= 0; --i) {
			while (k >= t && kreuz(hülle[k-2], hülle[k-1], p.get(i)) <= EPS) k--;
			hülle[k++] = p.get(i);
		}
		// Der letzte Punkt ist wieder der Startpunkt: k-1 = Eckpunktanzahl

		if (k - 1 < 3) return null; // kollinear

		java.util.List<Punkt> ergebnis = new java.util.ArrayList<>();
		for (int i = 0; i < k - 1; ++i) {
			ergebnis.add(hülle[i]);
		}
		return ergebnis;
	}

	/** 2D-Kreuzprodukt (a - o) x (b - o). */
	private double kreuz(Punkt o,
						 Punkt a,
						 Punkt b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}
}
