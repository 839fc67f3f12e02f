/*
 * Stand-in for GeoAPI's Envelope, which is not available here: an axis-aligned extent.
 */
package org.opengis.geometry;

public interface Envelope {

    /** Lowest coordinate along the given axis (0 = x, 1 = y). */
    double getMinimum(int dimension);

    /** Highest coordinate along the given axis (0 = x, 1 = y). */
    double getMaximum(int dimension);
}
