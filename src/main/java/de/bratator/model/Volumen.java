/*
 * Turns each surveyed line of a cave into a closed JavaFX TriangleMesh shaped like a tube, whose
 * cross-section is a ring built from four quarter-ellipses. For every qualifying line, build
 * places one ring of points around the reference end and one around the line's own end, adds the
 * two end centres, then joins the rings with side triangles and closes both ends with triangle
 * fans. The Ribbon's colour mode picks how texture coordinates are made: wrapped side and planar
 * cap coordinates for the texture modes, a lookup through calcRange for TIEFE, or one shared
 * coordinate otherwise. Each mesh and its line are appended together to two caller-owned lists.
 */
package de.bratator.model;

import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LinkTypes;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.shape.TriangleMesh;

public class Volumen {

	public Volumen() {
	}

	/**
	 * The i-th mesh added to volumes belongs to the i-th line added to volumesLinien, because both
	 * are appended in the same step and skipped lines add to neither. texture_height, minz and
	 * maxz are read only in TIEFE mode. Neither output list is cleared here, so a second call with
	 * the same lists keeps the earlier meshes.
	 */
	public void build(ObservableList<Linie> caveData, Setup setup, Ribbon ribbon, double texture_height, double minz, double maxz,
			ObservableList<TriangleMesh> volumes, ObservableList<Linie> volumesLinien, long colourIndex) {
		// faces is the number of points on each ring, and so the number of side quads and cap
		// triangles per end. quer is half the default volume size and serves as the fallback
		// semi-axis for a line with no extents.
		int faces = setup.getVolumenFaces();
		double quer = setup.getVolumenDefault() / 2d;

		// BUILD THE PROFIL =======================================================

		ObservableList<Punkt> profil = FXCollections.observableArrayList();
		// These scratch points and the profil list are shared by all lines and rewritten before
		// each use.
		Punkt v = new Punkt();
		Punkt punkt = new Punkt();
		Punkt refPunkt = new Punkt();

		// build a volume for each line ===========================================
		for (Linie linie : caveData) {
			// A line with no point, or with a length under 0.01 in absolute value, gets no mesh
			// and is not added to volumesLinien.
			if (!linie.getPunkt().isEmpty() && Math.abs(linie.getLänge()) >= 0.01) {

				// punkt is the line's own end and refPunkt its reference end, both shifted by the
				// cave's coordinates.
				punkt.Set(linie.getPunkt3D().Add(linie.getCave().getKoor()));
				refPunkt.Set(linie.getPunktRef3D().Add(linie.getCave().getKoor()));

				TriangleMesh volume = new TriangleMesh();

				// These four extents become the semi-axes of the ring at punkt: links and rechts
				// for negative and positive profile x, oben and unten for positive and negative
				// profile y.
				double querLinks = linie.getLinks();
				double querRechts = linie.getRechts();
				double querOben = linie.getOben();
				double querUnten = linie.getUnten();

				// For a RÜCKWÄRTS line the left and right extents are swapped.
				if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
					querLinks = linie.getRechts();
					querRechts = linie.getLinks();
				}

				// A line with all four extents at zero gets quer on every side, which gives a
				// round ring of the default size.
				if (querLinks == 0 && querRechts == 0 && querOben == 0 && querUnten == 0) {
					querLinks = quer;
					querRechts = quer;
					querOben = quer;
					querUnten = quer;
				}

				// Adding 0.01 keeps a zero extent from collapsing its side of the ring onto the
				// centre. It also keeps the sums rechts+links and oben+unten, used as divisors in
				// the texture mapping, above zero when the extents are not negative.
				querLinks += 0.01;
				querRechts += 0.01;
				querOben += 0.01;
				querUnten += 0.01;

				// The reference end gets the same swap, default and 0.01 offset from its own
				// extents, so the two rings can differ in size and the tube tapers between them.
				double querRefLinks = linie.getRefLinks();
				double querRefRechts = linie.getRefRechts();
				double querRefOben = linie.getRefOben();
				double querRefUnten = linie.getRefUnten();

				if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
					querRefLinks = linie.getRefRechts();
					querRefRechts = linie.getRefLinks();
				}

				if (querRefLinks == 0 && querRefRechts == 0 && querRefOben == 0 && querRefUnten == 0) {
					querRefLinks = quer;
					querRefRechts = quer;
					querRefOben = quer;
					querRefUnten = quer;
				}

				querRefLinks += 0.01;
				querRefRechts += 0.01;
				querRefOben += 0.01;
				querRefUnten += 0.01;

				// Each ring plane has its own azimuth and tilt, in radians as Math.sin expects.
				// Their sines and cosines are computed once per line and reused for every ring
				// point.
				double sinQuerAzimut = Math.sin(linie.getQuerAzimut());
				double cosQuerAzimut = Math.cos(linie.getQuerAzimut());
				double sinQuerNeigung = Math.sin(linie.getQuerNeigung());
				double cosQuerNeigung = Math.cos(linie.getQuerNeigung());
				double sinQuerRefAzimut = Math.sin(linie.getQuerRefAzimut());
				double cosQuerRefAzimut = Math.cos(linie.getQuerRefAzimut());
				double sinQuerRefNeigung = Math.sin(linie.getQuerRefNeigung());
				double cosQuerRefNeigung = Math.cos(linie.getQuerRefNeigung());

				// Texture ==============================================================
				if (ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_1
						|| ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_2
						|| ribbon.getLayoutLineColors() == LayoutLineColors.TEXTURE_3) {

					// BUILD THE VOLUMEN ====================================================
					if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) { // move last point to the start
						// In reverse, the side texture group starts with u = 1 instead of ending
						// with it. Either way the group holds faces+1 entries starting at index 0,
						// so the face indices below fit both directions.
						volume.getTexCoords().addAll(1, 0);
					}

					profil.clear();
					// Profile points lie at angles i/faces of a full turn, and each quarter uses
					// the semi-axes of the sides it touches. With faces = 8, i 0 and 1 use
					// rechts/oben, 2 and 3 links/oben, 4 and 5 links/unten, and 6 and 7
					// rechts/unten. In reverse, i runs from faces-1 down to 0, which reverses the
					// ring's point order and therefore the winding of every face built from it.
					for (int n = 0; n < faces; n++) {
						int i = n;
						if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
							i = faces - n - 1;
						}

						double cosAlpha = Math.cos((double) i / (double) faces * (2d * Math.PI));
						double sinAlpha = Math.sin((double) i / (double) faces * (2d * Math.PI));

						// upper right quarter
						if (i >= 0 && i < faces / 4) {
							Punkt p = new Punkt();
							p.x = cosAlpha * querRefRechts;
							p.y = sinAlpha * querRefOben;
							profil.add(p);
						}
						// upper left quarter
						else if (i >= faces / 4 && i < faces / 2) {
							Punkt p = new Punkt();
							p.x = cosAlpha * querRefLinks;
							p.y = sinAlpha * querRefOben;
							profil.add(p);
						}
						// lower left quarter
						else if (i >= faces / 2 && i < faces * 3 / 4) {
							Punkt p = new Punkt();
							p.x = cosAlpha * querRefLinks;
							p.y = sinAlpha * querRefUnten;
							profil.add(p);
						}
						// lower right quarter
						else {
							Punkt p = new Punkt();
							p.x = cosAlpha * querRefRechts;
							p.y = sinAlpha * querRefUnten;
							profil.add(p);
						}

						// Side texture u follows the ring position from 0 towards 1; v = 0 marks
						// the reference ring.
						volume.getTexCoords().addAll((float) i / (float) faces, (float) 0);
					}

					// Forward groups end with u = 1, so the last side quad maps to the end of the
					// texture instead of jumping back to u = 0.
					if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
						volume.getTexCoords().addAll(1, 0);
					}

					// A profile point (x, y) is placed in a plane through refPunkt. x runs along
					// the horizontal direction (cos azimut, -sin azimut, 0), and y runs along
					// (-sin azimut*sin tilt, -cos azimut*sin tilt, cos tilt). With tilt 0, profile
					// y points straight up, so (0, 2) lands 2 above refPunkt.
					for (Punkt profilPunkt : profil) {
						v.x = refPunkt.x + profilPunkt.x * cosQuerRefAzimut
								- profilPunkt.y * sinQuerRefAzimut * sinQuerRefNeigung;
						v.y = refPunkt.y - profilPunkt.x * sinQuerRefAzimut
								- profilPunkt.y * cosQuerRefAzimut * sinQuerRefNeigung;
						v.z = refPunkt.z + profilPunkt.y * cosQuerRefNeigung;

						volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z);
						// Cap coordinates map the ring's bounding box onto 0 to 1: x = -links
						// gives u = 0 and x = rechts gives u = 1, and unten and oben do the same
						// for v.
						volume.getTexCoords().addAll((float) ((profilPunkt.x + querRefLinks)
								/ (querRefRechts + querRefLinks)), (float) ((profilPunkt.y + querRefUnten)
										/ (querRefOben + querRefUnten)));
					}

					if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
						// This repeats the cap coordinate of the first forward ring point (angle
						// 0, x = rechts, y = 0), so the last cap triangle can use index
						// faces+1+faces without a modulo.
						volume.getTexCoords().addAll(1, (float) (querRefUnten / (querRefOben + querRefUnten)));
					}

					// In reverse the first ring point sits at the last angle, so its cap
					// coordinate is computed here. The (1, 1) that follows opens the second side
					// group one place early, matching the (1, 0) moved to the front above.
					if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
						volume.getTexCoords().addAll((float) ((profil.get(0).x + querRefLinks) / (querRefRechts + querRefLinks)),
								(float) ((profil.get(0).y + querRefUnten) / (querRefOben + querRefUnten)));
						volume.getTexCoords().addAll(1, 1);
					}

					// The second ring surrounds the line's own end with its own extents. Its side
					// texture v is 1, so the texture stretches once along the tube.
					profil.clear();
					for (int n = 0; n < faces; n++) {
						int i = n;
						if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
							i = faces - n - 1;
						}

						double cosAlpha = Math.cos((double) i / (double) faces * (2d * Math.PI));
						double sinAlpha = Math.sin((double) i / (double) faces * (2d * Math.PI));
						// upper right quarter
						if (i >= 0 && i < faces / 4) {
							Punkt p = new Punkt();
							p.x = cosAlpha * querRechts;
							p.y = sinAlpha * querOben;
							profil.add(p);
						}
						// upper left quarter
						else if (i >= faces / 4 && i < faces / 2) {
							Punkt p = new Punkt();
							p.x = cosAlpha * querLinks;
							p.y = sinAlpha * querOben;
							profil.add(p);
						}
						// lower left quarter
						else if (i >= faces / 2 && i < faces * 3 / 4) {
							Punkt p = new Punkt();
							p.x = cosAlpha * querLinks;
							p.y = sinAlpha * querUnten;
							profil.add(p);
						}
						// lower right quarter
						else {
							Punkt p = new Punkt();
							p.x = cosAlpha * querRechts;
							p.y = sinAlpha * querUnten;
							profil.add(p);
						}

						volume.getTexCoords().addAll((float) i / (float) faces, 1);
					}

					if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
						volume.getTexCoords().addAll(1, 1);
					}

					// This uses the same plane transform as the reference ring, with the line's
					// own angles and centred on punkt.
					for (Punkt profilPunkt : profil) {
						v.x = punkt.x + profilPunkt.x * cosQuerAzimut - profilPunkt.y * sinQuerAzimut * sinQuerNeigung;
						v.y = punkt.y - profilPunkt.x * sinQuerAzimut - profilPunkt.y * cosQuerAzimut * sinQuerNeigung;
						v.z = punkt.z + profilPunkt.y * cosQuerNeigung;

						volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z);
						volume.getTexCoords().addAll((float) ((profilPunkt.x + querLinks) / (querRechts + querLinks)),
								(float) ((profilPunkt.y + querUnten) / (querOben + querUnten)));
					}

					// This extra entry repeats the first ring point's cap coordinate, as for the
					// reference ring.
					if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
						volume.getTexCoords().addAll(1, (float) (querUnten / (querOben + querUnten)));
					} else {
						volume.getTexCoords().addAll((float) ((profil.get(0).x + querLinks) / (querRechts + querLinks)),
								(float) ((profil.get(0).y + querUnten) / (querOben + querUnten)));
					}

					// The end centres come after both rings: index 2*faces is refPunkt and
					// 2*faces+1 is punkt, and the cap fans below use them as their shared corner.
					volume.getPoints().addAll((float) refPunkt.x, (float) refPunkt.y, (float) refPunkt.z);
					volume.getPoints().addAll((float) punkt.x, (float) punkt.y, (float) punkt.z);

					// The centres get the cap coordinate of profile point (0, 0). Texture
					// coordinates now run: reference side group from 0, its cap group from
					// faces+1, end side group from 2*faces+2, its cap group from 3*faces+3, and
					// the centres at 4*faces+4 and 4*faces+5.
					volume.getTexCoords().addAll((float) (querRefLinks / (querRefRechts + querRefLinks)),
							(float) (querRefUnten / (querRefOben + querRefUnten))); // ref
					volume.getTexCoords().addAll((float) (querLinks / (querRechts + querLinks)),
							(float) (querUnten / (querOben + querUnten))); // points

					// Volumen Faces --------
					for (int i = 0; i < faces; i++) { // 3D side
						// Each face lists a point and a texcoord per corner (p0, t0, p1, t1, p2,
						// t2). Every side quad between ring positions i and i+1 is split into two
						// triangles. Points wrap with % faces, but texcoords use i+1 directly.
						// With faces = 8 and i = 7, the quad closes on point 0 but on texcoord 8,
						// which holds u = 1 in forward order.
						volume.getFaces().addAll(i, i, faces + i, 2 * faces + 2 + i, faces + (i + 1) % faces,
								2 * faces + 2 + (i + 1));
						volume.getFaces().addAll(i, i, faces + (i + 1) % faces, 2 * faces + 2 + (i + 1), (i + 1) % faces,
								i + 1);
					}
					for (int i = 0; i < faces; i++) { // ref side
						// The reference cap is a fan of faces triangles from each ring edge to
						// refPunkt at point 2*faces.
						volume.getFaces().addAll(i, 1 * faces + 1 + i, (i + 1) % faces, 1 * faces + 1 + (i + 1),
								2 * faces, 4 * faces + 4);
					}
					for (int i = 0; i < faces; i++) { // points side
						// The end cap fans to punkt at 2*faces+1. The centre is listed second
						// instead of third, so this cap winds opposite to the reference cap.
						volume.getFaces().addAll(faces + i, 3 * faces + 3 + i, 2 * faces + 1, 4 * faces + 5,
								faces + (i + 1) % faces, 3 * faces + 3 + (i + 1));
					}
				}

				// BUILD THE COLORS =======================================================
				else {
					// CONST COLOR FROM DEPTH OF CAVE =======================================
					if (ribbon.getLayoutLineColors() == LayoutLineColors.TIEFE) {
						// This mode builds the same two rings and centres, but each vertex gets
						// texture v from calcRange of its own z, with u fixed at 0.
						profil.clear();
						for (int n = 0; n < faces; n++) {
							int i = n;
							if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
								i = faces - n - 1;
							}
							double cosAlpha = Math.cos((double) i / (double) faces * (2d * Math.PI));
							double sinAlpha = Math.sin((double) i / (double) faces * (2d * Math.PI));
							// upper right quarter
							if (i >= 0 && i < faces / 4) {
								Punkt p = new Punkt();
								p.x = cosAlpha * querRefRechts;
								p.y = sinAlpha * querRefOben;
								profil.add(p);
							}
							// upper left quarter
							else if (i >= faces / 4 && i < faces / 2) {
								Punkt p = new Punkt();
								p.x = cosAlpha * querRefLinks;
								p.y = sinAlpha * querRefOben;
								profil.add(p);
							}
							// lower left quarter
							else if (i >= faces / 2 && i < faces * 3 / 4) {
								Punkt p = new Punkt();
								p.x = cosAlpha * querRefLinks;
								p.y = sinAlpha * querRefUnten;
								profil.add(p);
							}
							// lower right quarter
							else {
								Punkt p = new Punkt();
								p.x = cosAlpha * querRefRechts;
								p.y = sinAlpha * querRefUnten;
								profil.add(p);
							}
						}
						for (Punkt profilPunkt : profil) {
							v.x = refPunkt.x + profilPunkt.x * cosQuerRefAzimut
									- profilPunkt.y * sinQuerRefAzimut * sinQuerRefNeigung;
							v.y = refPunkt.y - profilPunkt.x * sinQuerRefAzimut
									- profilPunkt.y * cosQuerRefAzimut * sinQuerRefNeigung;
							v.z = refPunkt.z + profilPunkt.y * cosQuerRefNeigung;
							volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z);
							volume.getTexCoords().addAll(0, calcRange(texture_height, minz, maxz, v.z));
						}
						// A forward ring starts at angle 0, where profile y is 0, so its first
						// point's z equals refPunkt.z. A reverse ring starts at the last angle, so
						// that z is recomputed from its profile point.
						if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
							volume.getTexCoords().addAll(0, calcRange(texture_height, minz, maxz, refPunkt.z));
						} else {
							volume.getTexCoords().addAll(0, calcRange(texture_height, minz, maxz,
									refPunkt.z + profil.get(0).y * cosQuerRefNeigung));
						}

						profil.clear();
						for (int n = 0; n < faces; n++) {
							int i = n;
							if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
								i = faces - n - 1;
							}
							double cosAlpha = Math.cos((double) i / (double) faces * (2d * Math.PI));
							double sinAlpha = Math.sin((double) i / (double) faces * (2d * Math.PI));
							// upper right quarter
							if (i >= 0 && i < faces / 4) {
								Punkt p = new Punkt();
								p.x = cosAlpha * querRechts;
								p.y = sinAlpha * querOben;
								profil.add(p);
							}
							// upper left quarter
							else if (i >= faces / 4 && i < faces / 2) {
								Punkt p = new Punkt();
								p.x = cosAlpha * querLinks;
								p.y = sinAlpha * querOben;
								profil.add(p);
							}
							// lower left quarter
							else if (i >= faces / 2 && i < faces * 3 / 4) {
								Punkt p = new Punkt();
								p.x = cosAlpha * querLinks;
								p.y = sinAlpha * querUnten;
								profil.add(p);
							}
							// lower right quarter
							else {
								Punkt p = new Punkt();
								p.x = cosAlpha * querRechts;
								p.y = sinAlpha * querUnten;
								profil.add(p);
							}
						}
						for (Punkt profilPunkt : profil) {
							v.x = punkt.x + profilPunkt.x * cosQuerAzimut
									- profilPunkt.y * sinQuerAzimut * sinQuerNeigung;
							v.y = punkt.y - profilPunkt.x * sinQuerAzimut
									- profilPunkt.y * cosQuerAzimut * sinQuerNeigung;
							v.z = punkt.z + profilPunkt.y * cosQuerNeigung;

							volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z);
							volume.getTexCoords().addAll(0, calcRange(texture_height, minz, maxz, v.z));
						}
						if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
							volume.getTexCoords().addAll(0, calcRange(texture_height, minz, maxz, punkt.z));
						} else {
							volume.getTexCoords().addAll(0, calcRange(texture_height, minz, maxz,
									punkt.z + profil.get(0).y * cosQuerNeigung));
						}
						// The centres at points 2*faces and 2*faces+1 get their own entries at
						// 2*faces+2 and 2*faces+3, after the two ring groups of faces+1 entries
						// each.
						volume.getPoints().addAll((float) refPunkt.x, (float) refPunkt.y, (float) refPunkt.z);
						volume.getPoints().addAll((float) punkt.x, (float) punkt.y, (float) punkt.z);

						volume.getTexCoords().addAll(0, calcRange(texture_height, minz, maxz, refPunkt.z)); // ref
						volume.getTexCoords().addAll(0, calcRange(texture_height, minz, maxz, punkt.z)); // points

						// Volumen Faces --------
						// build + link de faces ---------
						for (int i = 0; i < faces; i++) { // 3D side
							// The texcoord groups start at 0 and faces + 1. The extra entry per
							// group repeats the depth of the first ring point, so the last face
							// can use index faces without a modulo.
							volume.getFaces().addAll(i, i, faces + i, faces + 1 + i, faces + (i + 1) % faces,
									faces + 1 + (i + 1));
							volume.getFaces().addAll(i, i, faces + (i + 1) % faces, faces + 1 + (i + 1), (i + 1) % faces,
									i + 1);
						}
						// The reference cap fan uses ring texcoords i and i+1 and the reference
						// centre's entry at 2*faces+2.
						for (int i = 0; i < faces; i++) { // ref side
							volume.getFaces().addAll(i, i, (i + 1) % faces, i + 1,
									2 * faces, 2 * faces + 2);
						}
						// The end cap fan around punkt is listed in the opposite order to the
						// reference cap.
						for (int i = 0; i < faces; i++) { // points side
							volume.getFaces().addAll(faces + i, faces + 1 + i, 2 * faces + 1, 2 * faces + 3,
									faces + (i + 1) % faces, faces + 1 + (i + 1));
						}
					}
					// Flat COLOR OF CAVE ========================================================
					else {
						// Any other colour mode builds the same geometry without per-vertex
						// texture coordinates.
						profil.clear();
						for (int n = 0; n < faces; n++) {
							int i = n;
							if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
								i = faces - n - 1;
							}
							double cosAlpha = Math.cos((double) i / (double) faces * (2d * Math.PI));
							double sinAlpha = Math.sin((double) i / (double) faces * (2d * Math.PI));
							// upper right quarter
							if (i >= 0 && i < faces / 4) {
								Punkt p = new Punkt();
								p.x = cosAlpha * querRefRechts;
								p.y = sinAlpha * querRefOben;
								profil.add(p);
							}
							// upper left quarter
							else if (i >= faces / 4 && i < faces / 2) {
								Punkt p = new Punkt();
								p.x = cosAlpha * querRefLinks;
								p.y = sinAlpha * querRefOben;
								profil.add(p);
							}
							// lower left quarter
							else if (i >= faces / 2 && i < faces * 3 / 4) {
								Punkt p = new Punkt();
								p.x = cosAlpha * querRefLinks;
								p.y = sinAlpha * querRefUnten;
								profil.add(p);
							}
							// lower right quarter
							else {
								Punkt p = new Punkt();
								p.x = cosAlpha * querRefRechts;
								p.y = sinAlpha * querRefUnten;
								profil.add(p);
							}
						}
						for (Punkt profilPunkt : profil) {
							v.x = refPunkt.x + profilPunkt.x * cosQuerRefAzimut
									- profilPunkt.y * sinQuerRefAzimut * sinQuerRefNeigung;
							v.y = refPunkt.y - profilPunkt.x * sinQuerRefAzimut
									- profilPunkt.y * cosQuerRefAzimut * sinQuerRefNeigung;
							v.z = refPunkt.z + profilPunkt.y * cosQuerRefNeigung;
							volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z);
						}
						profil.clear();
						for (int n = 0; n < faces; n++) {
							int i = n;
							if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
								i = faces - n - 1;
							}
							double cosAlpha = Math.cos((double) i / (double) faces * (2d * Math.PI));
							double sinAlpha = Math.sin((double) i / (double) faces * (2d * Math.PI));
							// upper right quarter
							if (i >= 0 && i < faces / 4) {
								Punkt p = new Punkt();
								p.x = cosAlpha * querRechts;
								p.y = sinAlpha * querOben;
								profil.add(p);
							}
							// upper left quarter
							else if (i >= faces / 4 && i < faces / 2) {
								Punkt p = new Punkt();
								p.x = cosAlpha * querLinks;
								p.y = sinAlpha * querOben;
								profil.add(p);
							}
							// lower left quarter
							else if (i >= faces / 2 && i < faces * 3 / 4) {
								Punkt p = new Punkt();
								p.x = cosAlpha * querLinks;
								p.y = sinAlpha * querUnten;
								profil.add(p);
							}
							// lower right quarter
							else {
								Punkt p = new Punkt();
								p.x = cosAlpha * querRechts;
								p.y = sinAlpha * querUnten;
								profil.add(p);
							}
						}
						for (Punkt profilPunkt : profil) {
							v.x = punkt.x + profilPunkt.x * cosQuerAzimut
									- profilPunkt.y * sinQuerAzimut * sinQuerNeigung;
							v.y = punkt.y - profilPunkt.x * sinQuerAzimut
									- profilPunkt.y * cosQuerAzimut * sinQuerNeigung;
							v.z = punkt.z + profilPunkt.y * cosQuerNeigung;

							volume.getPoints().addAll((float) v.x, (float) v.y, (float) v.z);
						}
						volume.getPoints().addAll((float) refPunkt.x, (float) refPunkt.y, (float) refPunkt.z);
						volume.getPoints().addAll((float) punkt.x, (float) punkt.y, (float) punkt.z);

						// single texture coordinate shared by all faces
						volume.getTexCoords().addAll(0, 0);
						// Volumen Faces --------
						// build + link de faces ---------

						for (int i = 0; i < faces; i++) { // 3D side
							// Every corner of every face refers to texcoord 0, so the whole mesh
							// samples a single texture coordinate.
							volume.getFaces().addAll(i, 0, faces + i, 0, faces + (i + 1) % faces, 0);
							volume.getFaces().addAll(i, 0, faces + (i + 1) % faces, 0, (i + 1) % faces, 0);
						}
						for (int i = 0; i < faces; i++) { // ref side
							volume.getFaces().addAll(i, 0, (i + 1) % faces, 0,
									2 * faces, 0);
						}
						for (int i = 0; i < faces; i++) { // points side
							volume.getFaces().addAll(faces + i, 0, 2 * faces + 1, 0,
									faces + (i + 1) % faces, 0);
						}
					}
				}

				// volumes and volumesLinien grow together, which keeps each mesh and its line at
				// the same index.
				volumes.add(volume);
				// A colourIndex of 0 or less leaves the line's stored colour index unchanged.
				if (colourIndex > 0) {
					linie.setColorIndex(colourIndex); // save color index
				}
				volumesLinien.add(linie);
			}
		}
	}

	/**
	 * Maps a height z to texture v for TIEFE mode. z is normalised between minz and maxz and
	 * clamped to 0..1, then squeezed to lie between 0.5/height and 1 - 0.5/height, the centres of
	 * the first and last of height equal rows. minz maps to the high end.
	 */
	private float calcRange(double height, double minz, double maxz, double z) {
		double range = 0d;
		// When minz equals maxz, every z gives 0 and the division is skipped.
		if (minz != maxz) {
			range = (z - minz) / (maxz - minz);
			range = Math.max(0d, Math.min(1d, range));
			// With height 10: z = minz gives 1 - 0 - 0.05 = 0.95, z = maxz gives 1 - 0.9 - 0.05 =
			// 0.05, and the midpoint gives 0.5.
			range = 1d - (range / height * (height - 1d)) - (0.5 / height);
		}
		return (float) range;
	}
}
