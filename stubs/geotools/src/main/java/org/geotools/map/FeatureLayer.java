/*
 * Stand-in for GeoTools' FeatureLayer, which is not available here: features drawn with a style.
 */
package org.geotools.map;

import org.geotools.feature.FeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.styling.Style;

public class FeatureLayer extends Layer {

    private final FeatureCollection<?, ?> features;
    private final Style style;

    /** A null collection is drawn as an empty one. */
    public FeatureLayer(FeatureCollection<?, ?> features, Style style) {
        this.features = features;
        this.style = style;
    }

    /** The features, or null. */
    public FeatureCollection<?, ?> getFeatureCollection() {
        return features;
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public ReferencedEnvelope getBounds() {
        return features == null ? new ReferencedEnvelope() : features.getBounds();
    }
}
