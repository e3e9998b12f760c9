/*
 * Simplifies and smooths freehand point lists. filter thins a list with Ramer-Douglas-Peucker
 * recursion and snaps nearly closed results shut. It stores its tolerance in epsilon, where
 * ramerDouglasPeuckerFunction reads it. interpolate turns vertices into anchor and control points
 * for consecutive cubic Bézier segments. bezierInterpolation and bezierTangente give the point and
 * the slope of one such segment.
 */
package de.bratator.draw;

import java.util.ArrayList;

import javafx.geometry.Point2D;

public class Bezier {
    private double epsilon;

    public Bezier() {
    }

    /**
     * Drops points that lie within meshSize of the chord between kept points, then snaps nearly
     * closed results shut. The caller's list may be changed in place, and a list of at most one
     * point is returned as it is.
     */
    public ArrayList<Point2D> filter(ArrayList<Point2D> vertex, double meshSize, double precision) {
        epsilon = meshSize;
        if (vertex.size() <= 1) return vertex;

        // If first and last are equal, the top-level chord has zero length and the distance
        // formula would divide by zero, so one copy of the repeated point is removed.
        if (vertex.get(0).distance(vertex.get(vertex.size() - 1)) == 0) {
            vertex.remove(vertex.get(vertex.size() - 1));
        }

        double[][] pointArray = new double[vertex.size()][2];
        for (int i = 0; i < vertex.size(); i++) {
            pointArray[i] = new double[]{vertex.get(i).getX(), vertex.get(i).getY()};

        }

        // recursively go through the process of finding the Ramer-Douglas-Peucker
        double[][] resultArray = ramerDouglasPeuckerFunction(pointArray, 0, pointArray.length - 1);
        ArrayList<Point2D> result = new ArrayList<>();
        for (int i = 0; i < resultArray.length; i++) {
            result.add(new Point2D(resultArray[i][0], resultArray[i][1]));

        }
        // Ends within precision are joined by setting the last point to the first, because
        // interpolate detects a loop only by exact equality. For example, ends (0,0) and (0.3,0)
        // with precision 0.5 both become (0,0).
        if (result.size() > 3 && result.get(0).distance(result.get(result.size() - 1))<=precision){
            result.set(result.size() - 1,result.get(0));
        }
        return result;
    }


    /**
     * Keeps the points from index x to y inclusive. Each inner point's distance to the chord is
     * |yDiff*px - xDiff*py + b| / mag, and the farthest point splits the range if that distance
     * reaches epsilon. Example with epsilon 0.5 on (0,0),(1,1),(2,0): xDiff 2, yDiff 0, b 0, mag
     * 2, and the distance of (1,1) is 2/2 = 1, so all three points stay.
     */
    protected double[][] ramerDouglasPeuckerFunction(double[][] pointList, int x, int y) {
        double maxDist = 0;
        int maxIdx = 0;
        double xDiff = pointList[y][0] - pointList[x][0];
        double yDiff = pointList[y][1] - pointList[x][1];
        double b = -(yDiff * pointList[x][0] - xDiff * pointList[x][1]);
        double mag = Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2));

        // Loop through point list to find maximum point
        for (int i = x + 1; i < y; i++) {
            double tempDist = Math.abs(yDiff * pointList[i][0] - xDiff * pointList[i][1] + b) / mag;
            if (tempDist > maxDist) {
                maxDist = tempDist;
                maxIdx = i;
            }
        }
        if (maxDist >= epsilon) {
            double[][] leftChunk = ramerDouglasPeuckerFunction(pointList, x, maxIdx);
            double[][] rightChunk = ramerDouglasPeuckerFunction(pointList, maxIdx, y);
            // The split point ends leftChunk and starts rightChunk, so leftChunk's last row is
            // skipped to keep it once; 2 + 2 rows give 3.
            double[][] retVal = new double[leftChunk.length - 1 + rightChunk.length][2];
            System.arraycopy(leftChunk, 0, retVal, 0, leftChunk.length - 1);
            System.arraycopy(rightChunk, 0, retVal, leftChunk.length - 1, rightChunk.length);
            return retVal;
        } else {
            return new double[][]{pointList[x], pointList[y]};
        }
    }

    /**
     * Cubic Bézier in Bernstein form, giving p0 at t=0 and p3 at t=1. The four points match one
     * anchor, control, control, anchor run of interpolate's output.
     */
    Point2D bezierInterpolation(double t, Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        return new Point2D(Math.pow(1 - t, 3) * p0.getX() + 3 * t * Math.pow(1 - t, 2) * p1.getX()
                + 3 * (1 - t) * t * t * p2.getX() + Math.pow(t, 3) * p3.getX(),
                Math.pow(1 - t, 3) * p0.getY() + 3 * t * Math.pow(1 - t, 2) * p1.getY()
                        + 3 * (1 - t) * t * t * p2.getY() + Math.pow(t, 3) * p3.getY());
    }

    /**
     * Derivative of bezierInterpolation in t, not normalized. It equals 3(p1-p0) at t=0 and
     * 3(p3-p2) at t=1.
     */
    Point2D bezierTangente(double t, Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        return new Point2D(-3 * Math.pow(1 - t, 2) * p0.getX() + 3 * (Math.pow(1 - t, 2) - 2 * t * (1 - t)) * p1.getX()
                + 3 * ((1 - t) * 2 * t - t * t) * p2.getX() + 3 * Math.pow(t, 2) * p3.getX(),
                -3 * Math.pow(1 - t, 2) * p0.getY() + 3 * (Math.pow(1 - t, 2) - 2 * t * (1 - t)) * p1.getY()
                        + 3 * ((1 - t) * 2 * t - t * t) * p2.getY() + 3 * Math.pow(t, 2) * p3.getY());
    }

    // Kontrollpunkte, jeweil vorderer und hinterer Punkt zu den eigentlichen Vertices setzen
    public ArrayList<Point2D> interpolate(ArrayList<Point2D> vertex, double curve) {
        // n vertices yield 3n-2 points: anchor and control for the first, control, anchor and
        // control for each inner vertex, and control and anchor for the last. Segment k therefore
        // spans indices 3k to 3k+3.
        ArrayList<Point2D> result = new ArrayList<>();

        if(vertex.size()<=1) return vertex;

        boolean fill = true;
        // Only a path of three or more points whose ends are exactly equal counts as a loop, with
        // tangents taken across the seam.
        if (vertex.size() < 3 || vertex.get(0).distance(vertex.get(vertex.size() - 1)) > 0) fill = false;
        for (int i = 0; i < vertex.size(); i++) {
            if (fill && i == 0) {
                // The last point repeats the first, so the point before it is vertex 0's real
                // predecessor on a loop.
                Point2D next = vertex.get(vertex.size() - 2);
                Point2D center = vertex.get(i);
                Point2D after = vertex.get(i + 1);
                Point2D tang=center.add(after.subtract(next).normalize().multiply(curve *after.subtract(center).magnitude()));
                result.add(center);
                result.add(tang);
            } else if (i == 0) {
                Point2D center = vertex.get(i);
                Point2D after = vertex.get(i + 1);
                result.add(center);
                result.add(center.add(after.subtract(center).multiply(curve)));
            } else if (fill && i == vertex.size() - 1) {
                Point2D before = vertex.get(i - 1);
                Point2D center = vertex.get(i);
                Point2D next = vertex.get(1);
                Point2D tang = center.subtract(next.subtract(before).normalize().multiply(curve * center.subtract(before).magnitude()));
                result.add(tang);
                result.add(center);
            } else if (i == vertex.size() - 1) {
                Point2D before = vertex.get(i - 1);
                Point2D center = vertex.get(i);
                result.add(center.subtract(center.subtract(before).multiply(curve)));
                result.add(center);
            } else {
                Point2D before = vertex.get(i - 1);
                Point2D center = vertex.get(i);
                Point2D next = vertex.get(i + 1);
                // Handles run parallel to the line from the previous to the next vertex. If the
                // neighbours coincide, normalize yields (0,0) and both handles fall onto the
                // vertex.
                Point2D ortho = next.subtract(before).normalize();
                // Handle length is curve times the distance to the neighbour on that side. For
                // example, before (0,0), center (1,0), next (3,0) and curve 0.25 give (0.75,0) and
                // (1.5,0).
                Point2D tang1 = center.subtract(ortho.multiply(curve * center.subtract(before).magnitude()));
                Point2D tang2 = center.add(ortho.multiply(curve * next.subtract(center).magnitude()));
                result.add(tang1);
                result.add(center);
                result.add(tang2);

            }
        }
        return result;
    }

}
