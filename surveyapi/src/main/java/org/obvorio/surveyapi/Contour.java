package org.obvorio.surveyapi;

import javax.vecmath.Point2d;

/**
 * One contour line: a polyline of at least two points in map coordinates at level z. A closed
 * contour ends on its first point.
 */
public class Contour {

    /** The points in order along the line. */
    public FSPList<Point2d> data = new FSPList<Point2d>();
    /** The level. */
    public double z;

    public Contour() {
    }
}
