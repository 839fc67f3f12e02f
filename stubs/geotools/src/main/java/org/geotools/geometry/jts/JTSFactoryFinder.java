/*
 * Stand-in for GeoTools' JTSFactoryFinder, which is not available here: hands out a plain JTS
 * GeometryFactory (floating precision, no SRID).
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.GeometryFactory;

import org.geotools.factory.Hints;

public final class JTSFactoryFinder {

    private JTSFactoryFinder() {
    }

    /** A new GeometryFactory; the hints are ignored. */
    public static GeometryFactory getGeometryFactory(Hints hints) {
        return new GeometryFactory();
    }
}
