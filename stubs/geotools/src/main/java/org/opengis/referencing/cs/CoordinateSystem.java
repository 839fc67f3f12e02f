/*
 * Stand-in for GeoAPI's CoordinateSystem, which is not available here: the ordered axes of a
 * coordinate reference system.
 */
package org.opengis.referencing.cs;

public interface CoordinateSystem {

    CoordinateSystemAxis getAxis(int dimension);
}
