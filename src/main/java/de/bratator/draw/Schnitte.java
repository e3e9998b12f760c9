/*
 * Counts crossings against a polyline for the even-odd rule. ungeradeSchnittpunkte checks the
 * segment a–b against each pair of consecutive path points with intersectLines. setPath must be
 * called before it.
 */
package de.bratator.draw;

import java.util.ArrayList;

import javafx.geometry.Point2D;

public class Schnitte {
	ArrayList<Point2D> path;

	public void setPath(ArrayList<Point2D> path) {
		this.path = path;
	}

	public boolean ungeradeSchnittpunkte(Point2D a, Point2D b) {
        Point2D schnitt = null;
        int anzahlSchnitte = 0;
        for (int i = 0; i < path.size() - 1; i++) {
    		schnitt = intersectLines(a, b, path.get(i), path.get(i + 1));
    		if (schnitt != null) {
    			anzahlSchnitte++;
    		}
		}
		// An odd count puts a and b on different sides of a closed path; a path with fewer than
		// two points gives zero crossings and so false.
		return anzahlSchnitte%2==1;
		
	}

	public Point2D intersectLines(Point2D p1, Point2D p2, Point2D p3, Point2D p4) {
		double x1 = p1.getX();
		double x2 = p2.getX();
		double x3 = p3.getX();
		double x4 = p4.getX();
		double y1 = p1.getY();
		double y2 = p2.getY();
		double y3 = p3.getY();
		double y4 = p4.getY();

		double zaehlerX = (x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4);
		double zaehlerY = (x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4);
		double nenner = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);

		// Parallel segments give a zero denominator, so sx and sy become NaN or infinite, and the
		// checks below return null in either case.
		double sx = zaehlerX / nenner;
		double sy = zaehlerY / nenner;
		if (Double.isNaN(sx) || Double.isNaN(sy))
			return null;
		final double eps = 1e-6;
		// The point must lie inside both segments' bounding boxes widened by eps. For example,
		// (0,0)-(2,2) and (0,2)-(2,0) give sx = -8/-8 = 1 and sy = 1, which is inside both boxes.
		if (sx + eps < x1 && sx + eps < x2)
			return null;
		if (sx - eps > x1 && sx - eps > x2)
			return null;
		if (sy + eps < y1 && sy + eps < y2)
			return null;
		if (sy - eps > y1 && sy - eps > y2)
			return null;
		if (sx + eps < x3 && sx + eps < x4)
			return null;
		if (sx - eps > x3 && sx - eps > x4)
			return null;
		if (sy + eps < y3 && sy + eps < y4)
			return null;
		if (sy - eps > y3 && sy - eps > y4)
			return null;
		return new Point2D(sx, sy);
	}

}
