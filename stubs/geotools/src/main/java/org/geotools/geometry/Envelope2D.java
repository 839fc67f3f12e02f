/*
 * Stand-in for GeoTools' Envelope2D, which is not available here: a rectangle in world
 * coordinates with its coordinate reference system (which may be null).
 */
package org.geotools.geometry;

import java.awt.geom.Rectangle2D;

import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class Envelope2D extends Rectangle2D.Double implements Envelope {

    private final transient CoordinateReferenceSystem crs;

    public Envelope2D(CoordinateReferenceSystem crs, double x, double y, double width,
            double height) {
        super(x, y, width, height);
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    @Override
    public double getMinimum(int dimension) {
        return dimension == 0 ? getMinX() : getMinY();
    }

    @Override
    public double getMaximum(int dimension) {
        return dimension == 0 ? getMaxX() : getMaxY();
    }
}
