/*
 * Stand-in for GeoTools' Style, which is not available here: the feature type styles of a layer,
 * drawn in list order.
 */
package org.geotools.styling;

import java.util.ArrayList;
import java.util.List;

public class Style {

    private final List<FeatureTypeStyle> featureTypeStyles = new ArrayList<>();

    Style() {
    }

    /** The live, ordered list. */
    public List<FeatureTypeStyle> featureTypeStyles() {
        return featureTypeStyles;
    }
}
