/*
 * Stand-in for GeoAPI's CoordinateSystemAxis, which is not available here: an axis name and the
 * symbol of its unit.
 */
package org.opengis.referencing.cs;

public interface CoordinateSystemAxis {

    /** Name, for example "Easting" or "Geodetic latitude". */
    String getName();

    /** Unit symbol, for example "m" or "°". */
    String getUnit();
}
