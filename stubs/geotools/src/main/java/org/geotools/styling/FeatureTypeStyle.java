/*
 * Stand-in for GeoTools' FeatureTypeStyle, which is not available here: the rules applied to each
 * feature, in list order.
 */
package org.geotools.styling;

import java.util.ArrayList;
import java.util.List;

public class FeatureTypeStyle {

    private final List<Rule> rules = new ArrayList<>();

    FeatureTypeStyle() {
    }

    /** The live, ordered list. */
    public List<Rule> rules() {
        return rules;
    }
}
