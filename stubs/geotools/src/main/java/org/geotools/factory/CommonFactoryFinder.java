/*
 * Stand-in for GeoTools' CommonFactoryFinder, which is not available here: hands out the shared
 * style and filter factories.
 */
package org.geotools.factory;

import org.geotools.styling.StyleFactory;
import org.opengis.filter.FilterFactory2;

public final class CommonFactoryFinder {

    private static final StyleFactory STYLES = new StyleFactory();
    private static final FilterFactory2 FILTERS = new FilterFactory2();

    private CommonFactoryFinder() {
    }

    /** The shared StyleFactory; the hints are ignored. */
    public static StyleFactory getStyleFactory(Hints hints) {
        return STYLES;
    }

    /** The shared FilterFactory2; the hints are ignored. */
    public static FilterFactory2 getFilterFactory2(Hints hints) {
        return FILTERS;
    }
}
