/*
 * Stand-in for GeoTools' SLD utility class, which is not available here: wraps symbolizers into a
 * style of one rule.
 */
package org.geotools.styling;

import java.util.Arrays;

public final class SLD {

    private SLD() {
    }

    /** A style with one feature type style holding one rule with these symbolizers. */
    public static Style wrapSymbolizers(Symbolizer... symbolizers) {
        Rule rule = new Rule();
        rule.symbolizers().addAll(Arrays.asList(symbolizers));
        FeatureTypeStyle fts = new FeatureTypeStyle();
        fts.rules().add(rule);
        Style style = new Style();
        style.featureTypeStyles().add(fts);
        return style;
    }
}
