/*
 * Computes the convex hull of 2D points by gift wrapping, plus its extension, the largest distance
 * between two hull points. Points come in through add, and calcConvexHull must run before the
 * getters return results.
 */
package de.bratator.model;

import java.util.ArrayList;

public class ConvexHull {

	ArrayList<Punkt> points = new ArrayList<>();
	ArrayList<Punkt> result = new ArrayList<>();
	ArrayList<Integer> next = new ArrayList<>();
	
	double extension = 0.0;
	ConvexHull() {
		clear();
	}
	
	public void clear() {
		points.clear();
		result.clear();
		next.clear();
		extension = 0;
	}
	
	public void add(double x, double y) {
		// Coordinates are rounded to 0.01, and only a point equal to the last added one is
		// skipped; earlier duplicates remain.
		x= (Math.round(x*100))*0.01;
		y= (Math.round(y*100))*0.01;
		if (points.size()==0||points.get(points.size()-1).x!=x||points.get(points.size()-1).y!=y) {
			points.add(new Punkt(x, y));
		}
	}
	
    private boolean CCW(Punkt p1, Punkt p2, Punkt p3)
    {
        // True only for a strictly negative cross term, so a collinear point never replaces the
        // current candidate.
        if ((p2.y - p1.y) * (p3.x - p2.x) - (p2.x - p1.x) * (p3.y - p2.y) >= 0)
        	return false;
        return true;
    }

    public void calcConvexHull() {
		int n = points.size();
        result.clear();
        next.clear();
        extension = 0.0;
		if (n < 3) {
			for (int i=0;i<n;i++) result.add(points.get(i));
			return;
		}
        for (int i=0;i<n;i++) next.add(-1);
        int l = 0;
        for (int i = 1; i < n; i++)
            if (points.get(i).x < points.get(l).x)
                l = i;
        // This shifts the stored leftmost point itself, so the points list is altered by the call.
        points.get(l).x -= 0.005;
        // 'do...while', da p zu Beginn gleich l ist; c begrenzt die Anzahl der Schritte
        int p = l, q, i, c = 0;
        do
        {
        	q = (p + 1) % n;
            for (i = 0; i < n; i++) {
            	// i liegt weiter außen als der bisherige Kandidat q
                if (CCW(points.get(p),points.get(i),points.get(q)))
                    q = i;
            }
            next.set(p,q);
            p = q;
            c++;
        } while (p != l && c<=n);
        // Hull points are collected in the index order of their predecessors, not in walking
        // order.
        for (i=0;i<next.size();i++)
        	if (next.get(i)!=-1)
        		result.add(points.get(next.get(i)));
        // Comparing every pair makes extension the hull diameter; with fewer than three points it
        // stays 0.
        for (i=0;i<result.size();i++)
        	for (int j=i+1;j<result.size();j++)
        		extension = Math.max(extension,Math.sqrt(Math.pow(result.get(i).x-result.get(j).x, 2.0)+Math.pow(result.get(i).y-result.get(j).y, 2.0)));
    }

    public ArrayList<Punkt> getConvexHull() {
    	return result;
    }

    public double getExtension() {
    	return extension;
    }
}
