/*
 * Stand-in for GeoTools' CoverageFactoryFinder, which is not available here: hands out the shared
 * grid coverage factory.
 */
package org.geotools.coverage;

import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.factory.Hints;

public final class CoverageFactoryFinder {

    private static final GridCoverageFactory FACTORY = new GridCoverageFactory();

    private CoverageFactoryFinder() {
    }

    /** The shared factory; the hints are ignored. */
    public static GridCoverageFactory getGridCoverageFactory(Hints hints) {
        return FACTORY;
    }
}
