/*
 * Builds hatch lines for a closed path. calcSchraffur lays parallel lines over the path's bounding
 * box according to the draw type, and schraffurLinie clips each line to the spans inside the path
 * and appends them to schraffur. The path is in element-local coordinates, and xElement, yElement
 * give the element's offset. setPath must be called before calcSchraffur, and schraffur is never
 * cleared here, so lines build up across calls.
 */
package de.bratator.draw;

import java.util.ArrayList;

import javafx.geometry.Point2D;
import javafx.scene.shape.Line;

public class Schraffur {
	ArrayList<Point2D> path;
	ArrayList<Line> schraffur = new ArrayList<Line>();
	double xElement, yElement;

	public void setPath(ArrayList<Point2D> path, double xElement, double yElement) {
		this.path = path;
		this.xElement = xElement;
		this.yElement = yElement;
	}

	public ArrayList<Line> getSchraffur() {
		return schraffur;
	}

	public void calcSchraffur(DrawTypes type, double scale, double rasterSize) {
		double min_x = Double.MAX_VALUE;
		double max_x = -Double.MAX_VALUE;
		double min_y = Double.MAX_VALUE;
		double max_y = -Double.MAX_VALUE;
		double hatch = rasterSize;
		double hatchy = rasterSize;
		// LAKE and SIPHON use 1.41 times scale as the spacing on both axes; all other types use
		// rasterSize.
		if(type==DrawTypes.LAKE || type==DrawTypes.SIPHON) hatch=1.41*scale;
		if(type==DrawTypes.LAKE || type==DrawTypes.SIPHON) hatchy=1.41*scale;

		// The bounding box covers every path point except the last.
		for (int i = 0; i < path.size() - 1; i++) {
			min_x=Math.min(min_x,path.get(i).getX());
			max_x=Math.max(max_x,path.get(i).getX());
			min_y=Math.min(min_y,path.get(i).getY());
			max_y=Math.max(max_y,path.get(i).getY());
		}

		min_x += xElement;
		max_x += xElement;
		min_y += yElement;
		max_y += yElement;
		// Adding the offset and then snapping outward to multiples of the spacing puts the lines
		// on a grid fixed in absolute coordinates. With spacing 10, min_x 13 becomes 10 and max_x
		// 27 becomes 30.
		min_x=Math.floor(min_x/hatch)*hatch;
		max_x=Math.ceil(max_x/hatch)*hatch;
		min_y=Math.floor(min_y/hatchy)*hatchy;
		max_y=Math.ceil(max_y/hatchy)*hatchy;
		// Each line runs from min_y to max_y while x grows by the same amount, a 45-degree slope.
		// Starting one box height left of min_x lets lines still reach the corner at (min_x,
		// max_y). SIPHON draws this diagonal and also LAKE's opposite one, so it is cross-hatched.
		if(type==DrawTypes.SIPHON) 
			for (double i = min_x-max_y+min_y; i < max_x; i+=hatch) 
				schraffurLinie(new Point2D(i-xElement, min_y-yElement),
						new Point2D(i + max_y - min_y-xElement, max_y-yElement));
		if(type==DrawTypes.LAKE || type==DrawTypes.SIPHON) 
			for (double i = min_x-max_y+min_y; i < max_x; i+=hatch) 
				schraffurLinie(new Point2D(i + max_y - min_y-xElement, min_y-yElement), 
						new Point2D(i-xElement, max_y-yElement));

		// GRID gets vertical and horizontal lines, while GRID_P gets only horizontal ones. Each
		// endpoint goes back to local coordinates by subtracting the offset.
		if(type==DrawTypes.GRID) for (double i = min_x; i < max_x; i+=hatch) schraffurLinie(new Point2D(i-xElement, min_y-yElement), new Point2D(i-xElement, max_y-yElement));
		if(type==DrawTypes.GRID||type==DrawTypes.GRID_P) for (double i = min_y; i < max_y; i+=hatchy) schraffurLinie(new Point2D(min_x-xElement, i-yElement), new Point2D(max_x-xElement, i-yElement));
		

	}

	public void schraffurLinie(Point2D A, Point2D B) {
		ArrayList<Point2D> schnitte = new ArrayList<Point2D>();
		Point2D schnitt = null;
		for (int i = 0; i < path.size() - 1; i++) {
			schnitt = intersectLines(A, B, path.get(i), path.get(i + 1));
			if (schnitt != null)
				schnitte.add(schnitt);
		}
		// Sorts the crossings by x with adjacent swaps.
		for (int i = 0; i < schnitte.size() - 2; i++) {
			for (int j = 0; j < schnitte.size() - 1; j++) {
				if (schnitte.get(j).getX() > schnitte.get(j + 1).getX()) {
					Point2D q = schnitte.get(j);
					schnitte.set(j, schnitte.get(j + 1));
					schnitte.set(j + 1, q);

				}
			}
		}
		// Pairs the crossings 0-1, 2-3 and so on, each pair being one span inside the path; an
		// unpaired last crossing adds nothing.
		for (int i = 0; i < schnitte.size() - 1; i += 2) {
			schraffur.add(new Line(schnitte.get(i).getX(), schnitte.get(i).getY(), schnitte.get(i + 1).getX(), schnitte.get(i + 1).getY()));
		}
	}

	/**
	 * Only the path segment's box is checked, so A–B acts as an infinite line. The start x of both
	 * segments is moved left by eps, which tilts exactly vertical segments slightly.
	 */
	public Point2D intersectLines(Point2D p1, Point2D p2, Point2D p3, Point2D p4) {
		double eps = 1e-6;
		double x1 = p1.getX() - eps;
		double x2 = p2.getX();
		double x3 = p3.getX() - eps;
		double x4 = p4.getX();
		double y1 = p1.getY();
		double y2 = p2.getY();
		double y3 = p3.getY();
		double y4 = p4.getY();

		double zaehlerX = (x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4);
		double zaehlerY = (x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4);
		double nenner = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);

		double sx = zaehlerX / nenner;
		double sy = zaehlerY / nenner;
		if (Double.isNaN(sx) || Double.isNaN(sy))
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
