package de.bratator.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Konkave Hülle einer Sub Cloud
 * Diese Klasse erzeugt aus einer Punktewolke eine konkave Hülle.
 */
public class ConcaveHull {

	private static final int K_NACHBARN = 5;
	private static final double KANTEN_FAKTOR = 2.0;
	private static final double LOCH_WINKEL = Math.toRadians(45.0);
	/**
	 * Chord of a 45° arc on the unit circle, 2·sin(22.5°) ≈ 0.765; zuLang never rejects an edge
	 * shorter than this.
	 */
	private static final double LOCH_SEHNE = 2.0 * Math.sin(LOCH_WINKEL / 2.0);
	private static final double DUPLIKAT_ABSTAND = 0.01;
	private static final double RASTER_WINKEL_2D = Math.toRadians(10.0);
	private static final double EPS = 1e-9;

	/**
	 * The normal is the unnormalized cross product, so its length is twice the triangle area and
	 * every EPS test against it scales with face size. No equals is defined, so faces compare by
	 * identity.
	 */
	private static class Fläche {

		final int a, b, c;
		final double px, py, pz, nx, ny, nz;

		Fläche(final Punkt[] punkte, final int a, final int b, final int c) {
			this.a = a;
			this.b = b;
			this.c = c;
			px = punkte[a].x;
			py = punkte[a].y;
			pz = punkte[a].z;
			final double dx = punkte[b].x - px, dy = punkte[b].y - py, dz = punkte[b].z - pz;
			final double ex = punkte[c].x - px, ey = punkte[c].y - py, ez = punkte[c].z - pz;
			// Kreuzprodukt (b-a) × (c-a) = Flächennormale
			nx = dy * ez - dz * ey;
			ny = dz * ex - dx * ez;
			nz = dx * ey - dy * ex;
		}
	}

	/**
	 * Erzeugt die Hüllen-Dreiecke als Index-Tripel in die übergebene Punkteliste.
	 * Grundlage ist eine inkrementell aufgebaute 3D-Konvex-Hülle (Start-Tetraeder über die
	 * extremalen Punkte, Erweiterung über die Horizontkanten); Dreiecke mit zu langen Kanten
	 * werden verworfen. Randkanten ohne Gegenkante werden mit dem Zusatzindex
	 * {@code punkte.size()} zu Dreiecken geschlossen.
	 */
	public static List<int[]> triangulate(final List<Punkt> punkte) {
		// Dubletten (binnen 1 cm) ausfiltern
		final List<Punkt> clean = new ArrayList<>(punkte.size());
		final List<Integer> cleanOrig = new ArrayList<>(punkte.size());
		final Set<Long> voll = new HashSet<>();
		for (int i = 0; i < punkte.size(); i++) {
			final Punkt a = punkte.get(i);
			// Points in the same 1 cm grid cell count as duplicates and only the first is kept.
			// Two close points in neighbouring cells both survive. cleanOrig maps each kept index
			// back to the caller's index.
			final long schlüssel = schlüssel((int) Math.floor(a.x / DUPLIKAT_ABSTAND),
					(int) Math.floor(a.y / DUPLIKAT_ABSTAND), (int) Math.floor(a.z / DUPLIKAT_ABSTAND));
			if (voll.add(schlüssel)) {
				clean.add(a);
				cleanOrig.add(i);
			}
		}
		final Punkt[] p = clean.toArray(new Punkt[0]);
		// The start tetrahedron needs four distinct points.
		if (p.length < 4) {
			return new ArrayList<>();
		}
		final List<int[]> hull = convexHull(p);
		if (hull == null) {
			return new ArrayList<>();
		}
		final double[] knn = kNachbarAbstand(p);
		// Facetten mit zu langen Kanten verwerfen, Volumenbeiträge der übrigen aufsummieren
		final List<int[]> filtriert = new ArrayList<>();
		// Only the sign of this sum is used, to decide the orientation of the kept faces.
		double vol6 = 0.0;
		for (final int[] t : hull) {
			if (zuLang(p, knn, t[0], t[1]) || zuLang(p, knn, t[1], t[2]) || zuLang(p, knn, t[2], t[0])) {
				continue;
			}
			filtriert.add(t);
			vol6 += radialAnteil(p, t);
		}
		if (vol6 < 0.0) { // alle Flächen nach außen zeigend orientieren
			// All kept faces are reversed together, so they stay consistent with each other.
			for (final int[] t : filtriert) {
				final int tmp = t[1];
				t[1] = t[2];
				t[2] = tmp;
			}
		}
		// Gerichtete Kanten für die Randerkennung
		final Set<Long> kanten = new HashSet<>();
		for (final int[] t : filtriert) {
			kanten.add(edgeKey(t[0], t[1]));
			kanten.add(edgeKey(t[1], t[2]));
			kanten.add(edgeKey(t[2], t[0]));
		}
		final List<int[]> out = new ArrayList<>();
		// Boundary triangles refer to index punkte.size(), one past the caller's list, so the
		// consumer needs a vertex at that index.
		final int mittelIdx = punkte.size();
		for (final int[] t : filtriert) {
			out.add(new int[] { cleanOrig.get(t[0]), cleanOrig.get(t[1]), cleanOrig.get(t[2]) });
			// Randkante ohne Gegenkante → Dreieck zum Zusatzpunkt mit Index punkte.size()
			for (int i = 0; i < 3; i++) {
				final int a = t[i], b = t[i == 2 ? 0 : i + 1];
				// If the reverse edge b→a is missing, no kept face lies across this edge. The
				// added triangle runs b→a, the direction a neighbour would use, so its winding
				// matches.
				if (!kanten.contains(edgeKey(b, a))) {
					out.add(new int[] { cleanOrig.get(b), cleanOrig.get(a), mittelIdx });
				}
			}
		}
		return out;
	}

	/**
	 * Liefert ein nach Winkel sortiertes Polygon der Punkte in der xy-Ebene: der Winkelraum
	 * wird in 10°-Zellen gerastert, pro Zelle bleibt der radial weiteste Punkt. Ist die
	 * Winkellücke zum nächsten Punkt größer als 45°, wird der Nullpunkt eingefügt.
	 * Liefert {@code null}, wenn weniger als drei Punkte übrig bleiben.
	 */
	public static List<Punkt> polygon2D(final List<Punkt> punkte) {
		final List<double[]> radial = new ArrayList<>(); // {angle, x, y, radius}
		for (final Punkt a : punkte) {
			final double r = Math.sqrt(a.x * a.x + a.y * a.y);
			// A point at the origin has no defined angle.
			if (r < EPS) {
				continue;
			}
			radial.add(new double[] { Math.atan2(a.y, a.x), a.x, a.y, r });
		}
		if (radial.size() < 3) {
			return null;
		}
		final Map<Long, double[]> zellen = new HashMap<>();
		for (final double[] a : radial) {
			final long zelle = (long) Math.floor(a[0] / RASTER_WINKEL_2D);
			final double[] bestand = zellen.get(zelle);
			// Only the radially farthest point of each 10° cell remains, so no two vertices share
			// a cell.
			if (bestand == null || a[3] > bestand[3]) {
				zellen.put(zelle, a);
			}
		}
		final List<double[]> hull = new ArrayList<>(zellen.values());
		if (hull.size() < 3) {
			return null;
		}
		hull.sort((Comparator<double[]>) (a, b) -> Double.compare(a[0], b[0]));
		final List<Punkt> poly = new ArrayList<>();
		final int n = hull.size();
		for (int i = 0; i < n; i++) {
			final double[] akt = hull.get(i);
			// Only x and y are carried over.
			poly.add(new Punkt(akt[1], akt[2]));
			// The gap from the last point back to the first is negative and gets 2π added.
			// Example: last at 170°, first at -170° gives -340° + 360° = 20°.
			double lücke = hull.get((i + 1) % n)[0] - akt[0];
			if (lücke < 0) {
				lücke += 2.0 * Math.PI;
			}
			if (lücke > LOCH_WINKEL) { // großer Winkel ohne Punkte: Begrenzung zum Nullpunkt einziehen
				// The origin goes right after the current point, between the two points that bound
				// the gap.
				poly.add(new Punkt(0, 0));
			}
		}
		return poly.size() < 3 ? null : poly;
	}

	// Abstand jedes Punktes zu seinem K_NACHBARN-ten nächsten Nachbarn als lokale
	// Abmessung der Punktewolke
	private static double[] kNachbarAbstand(final Punkt[] p) {
		final double[] r = new double[p.length];
		// The buffer is reused for every point. Callers pass at least 4 points, so m is at least
		// 3.
		final double[] d2 = new double[p.length - 1];
		for (int i = 0; i < p.length; i++) {
			int m = 0;
			for (int j = 0; j < p.length; j++) {
				if (j != i) {
					d2[m++] = abstand2(p[i], p[j]);
				}
			}
			Arrays.sort(d2, 0, m);
			// Example with 4 points: m = 3, so the 3rd neighbour, the farthest one, is used
			// instead of the 5th.
			r[i] = Math.sqrt(d2[Math.min(K_NACHBARN, m) - 1]);
		}
		return r;
	}

	// Kante ist länger als das KANTEN_FAKTOR-fache der größeren lokalen Abmessung ihrer
	// Endpunkte, mindestens aber als die Sehne zum Lochwinkel
	private static boolean zuLang(final Punkt[] p, final double[] knn, final int a, final int b) {
		// Example: knn 0.2 and 0.3 give 0.6, which is raised to the floor of 0.765. knn 0.5 gives
		// 1.0. Squared lengths are compared, so no square root is needed.
		final double grenze = Math.max(KANTEN_FAKTOR * Math.max(knn[a], knn[b]), LOCH_SEHNE);
		return abstand2(p[a], p[b]) > grenze * grenze;
	}

	// Vorzeichenbehafteter Volumenbeitrag eines Dreiecks bezogen auf den Ursprung
	private static double radialAnteil(final Punkt[] p, final int[] t) {
		final Punkt a = p[t[0]], b = p[t[1]], c = p[t[2]];
		final double nx = (b.y - a.y) * (c.z - a.z) - (b.z - a.z) * (c.y - a.y);
		final double ny = (b.z - a.z) * (c.x - a.x) - (b.x - a.x) * (c.z - a.z);
		final double nz = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
		// n·a = n·b = n·c = a·(b×c), so the result is 3·a·(b×c): 18 times the signed volume of the
		// tetrahedron spanned with the origin.
		return nx * (a.x + b.x + c.x) + ny * (a.y + b.y + c.y) + nz * (a.z + b.z + c.z);
	}

	private static List<int[]> convexHull(final Punkt[] p) {
		final int n = p.length;
		// Extremalpunkte (min/max in x, y, z)
		final int[] lo = { 0, 0, 0 }, hi = { 0, 0, 0 };
		for (int i = 1; i < n; i++) {
			if (p[i].x < p[lo[0]].x) {
				lo[0] = i;
			}
			if (p[i].y < p[lo[1]].y) {
				lo[1] = i;
			}
			if (p[i].z < p[lo[2]].z) {
				lo[2] = i;
			}
			if (p[i].x > p[hi[0]].x) {
				hi[0] = i;
			}
			if (p[i].y > p[hi[1]].y) {
				hi[1] = i;
			}
			if (p[i].z > p[hi[2]].z) {
				hi[2] = i;
			}
		}
		// Am weitesten voneinander entferntes Extremalpunkt-Paar → Startkante
		int a = -1, b = -1, c, d;
		// The pair's squared distance must exceed EPS, otherwise null is returned.
		double best = EPS;
		for (int k = 0; k < 3; k++) {
			final double e = abstand2(p[lo[k]], p[hi[k]]);
			if (e > best) {
				best = e;
				a = lo[k];
				b = hi[k];
			}
		}
		if (a < 0) {
			return null; // Punkte praktisch deckungsgleich
		}
		// Punkt mit dem größten Abstand zur Startkante
		c = -1;
		// dist2Line yields a squared distance, so the 1e-9 threshold means a distance of about
		// 3.2e-5.
		best = EPS;
		for (int i = 0; i < n; i++) {
			final double e = dist2Line(p[a], p[b], p[i]);
			if (e > best) {
				best = e;
				c = i;
			}
		}
		if (c < 0) {
			return null; // alle Punkte kollinear
		}
		// Punkt mit dem größten Abstand zur Startebene
		Punkt u = cross(sub(p[b], p[a]), sub(p[c], p[a]));
		d = -1;
		best = EPS;
		for (int i = 0; i < n; i++) {
			// u is not normalized, so this value is the distance times |u| and the threshold is
			// relative to the size of the start triangle.
			final double e = Math.abs(dot(u, sub(p[i], p[a])));
			if (e > best) {
				best = e;
				d = i;
			}
		}
		if (d < 0) {
			return null; // alle Punkte komplanar
		}
		// Start-Tetraeder, alle Flächen nach außen zeigend
		final Punkt ctr = new Punkt((p[a].x + p[b].x + p[c].x + p[d].x) / 4, (p[a].y + p[b].y + p[c].y + p[d].y) / 4,
				(p[a].z + p[b].z + p[c].z + p[d].z) / 4);
		final List<Fläche> hüllfl = new ArrayList<>();
		addFläche(hüllfl, p, ctr, a, b, c);
		addFläche(hüllfl, p, ctr, a, b, d);
		addFläche(hüllfl, p, ctr, a, c, d);
		addFläche(hüllfl, p, ctr, b, c, d);
		// Erweiterung: jeden Punkt, der über die Hülle hinausragt, in die Hülle aufnehmen
		for (int e = 0; e < n; e++) {
			if (e == a || e == b || e == c || e == d) {
				continue;
			}
			final double ex = p[e].x, ey = p[e].y, ez = p[e].z;
			List<Fläche> sichtbar = null;
			for (final Fläche fl : hüllfl) {
				// A face is visible only if the point lies more than EPS above its plane. Points
				// on or near the hull are treated as inside.
				if (fl.nx * (ex - fl.px) + fl.ny * (ey - fl.py) + fl.nz * (ez - fl.pz) > EPS) {
					if (sichtbar == null) {
						sichtbar = new ArrayList<>();
					}
					sichtbar.add(fl);
				}
			}
			if (sichtbar == null) {
				continue; // innerhalb der Hülle
			}
			// Horizont bestimmen: Kanten, deren Gegenkante ebenfalls zu einer sichtbaren
			// Fläche gehört, liegen im Inneren
			final Set<Long> liste = new HashSet<>();
			for (final Fläche fl : sichtbar) {
				liste.add(edgeKey(fl.a, fl.b));
				liste.add(edgeKey(fl.b, fl.c));
				liste.add(edgeKey(fl.c, fl.a));
			}
			// removeAll matches faces by identity, and the HashSet keeps each lookup constant
			// time.
			hüllfl.removeAll(new HashSet<>(sichtbar));
			for (final Fläche fl : sichtbar) {
				// Edge a→b is on the horizon when no visible face contains b→a. The new face keeps
				// the removed face's winding a→b, so its normal still points outward.
				if (!liste.contains(edgeKey(fl.b, fl.a))) {
					hüllfl.add(new Fläche(p, fl.a, fl.b, e));
				}
				if (!liste.contains(edgeKey(fl.c, fl.b))) {
					hüllfl.add(new Fläche(p, fl.b, fl.c, e));
				}
				if (!liste.contains(edgeKey(fl.a, fl.c))) {
					hüllfl.add(new Fläche(p, fl.c, fl.a, e));
				}
			}
		}
		final List<int[]> out = new ArrayList<>();
		for (final Fläche fl : hüllfl) {
			out.add(new int[] { fl.a, fl.b, fl.c });
		}
		return out;
	}

	private static void addFläche(final List<Fläche> hüllfl, final Punkt[] p, final Punkt ctr, final int a,
			final int b, final int c) {
		Fläche fl = new Fläche(p, a, b, c);
		if (fl.nx * (fl.px - ctr.x) + fl.ny * (fl.py - ctr.y) + fl.nz * (fl.pz - ctr.z) < 0) {
			fl = new Fläche(p, a, c, b); // Normale zeigt nach innen → andere Umlaufrichtung
		}
		hüllfl.add(fl);
	}

	private static Punkt sub(final Punkt a, final Punkt b) {
		return new Punkt(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	private static Punkt cross(final Punkt a, final Punkt b) {
		return new Punkt(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	private static double dot(final Punkt a, final Punkt b) {
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	private static double dist2Line(final Punkt l1, final Punkt l2, final Punkt p) {
		final Punkt ab = sub(l2, l1);
		final Punkt s = cross(ab, sub(p, l1));
		// |ab×ap|² / |ab|² is the squared distance from p to the line. ab is non-zero because a
		// and b were chosen more than EPS apart.
		return dot(s, s) / dot(ab, ab);
	}

	private static long edgeKey(final int i, final int j) {
		// The key is directed, so (i,j) and (j,i) differ. j is masked so that sign extension
		// cannot overwrite the bits of i.
		return ((long) i << 32) | (j & 0xffffffffL);
	}

	/** Packt drei Rasterindizes (je 21 Bit, um 0x100000 versetzt) in einen Schlüssel. */
	private static long schlüssel(final int i, final int j, final int k) {
		// Each index must lie in -0x100000..0xFFFFF, which at 0.01 per cell means coordinates
		// within about ±10485. Outside that range the fields overlap and distinct cells can share
		// a key.
		return (((long) (i + 0x100000)) << 42) | (((long) (j + 0x100000)) << 21) | (k + 0x100000);
	}

	private static double abstand2(final Punkt p1, final Punkt p2) {
		final double dx = p1.x - p2.x, dy = p1.y - p2.y, dz = p1.z - p2.z;
		return dx * dx + dy * dy + dz * dz;
	}
}
