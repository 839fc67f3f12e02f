/*
 * Stand-in for GeoAPI's CoordinateReferenceSystem, which is not available here: only the name and
 * the coordinate system that the loop report prints. Made by org.geotools.referencing.CRS.
 */
package org.opengis.referencing.crs;

import org.opengis.referencing.cs.CoordinateSystem;

public interface CoordinateReferenceSystem {

    /** Name, for example "WGS 84 / UTM zone 33N". */
    String getName();

    CoordinateSystem getCoordinateSystem();
}
