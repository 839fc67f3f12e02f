/*
 * Stand-in for GeoTools' FeatureCollections, which is not available here: makes new, empty,
 * in-memory feature collections that keep insertion order.
 */
package org.geotools.feature;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;

public final class FeatureCollections {

    private FeatureCollections() {
    }

    public static SimpleFeatureCollection newCollection() {
        return new ListCollection();
    }

    /** Features in a list, in the order they were added. */
    private static final class ListCollection implements SimpleFeatureCollection {

        private final List<SimpleFeature> features = new ArrayList<>();

        @Override
        public ReferencedEnvelope getBounds() {
            ReferencedEnvelope bounds = new ReferencedEnvelope();
            for (SimpleFeature feature : features) {
                Object geometry = feature.getDefaultGeometry();
                if (geometry instanceof Geometry) {
                    bounds.expandToInclude(((Geometry) geometry).getEnvelopeInternal());
                }
            }
            return bounds;
        }

        @Override
        public boolean isEmpty() {
            return features.isEmpty();
        }

        @Override
        public boolean add(SimpleFeature feature) {
            // This stub keeps every added feature in insertion order, duplicates included;
            // GeoTools' default collection keys features by ID in a sorted map, so it iterates in
            // ID order and refuses a repeated ID.
            return features.add(feature);
        }

        @Override
        public Iterator<SimpleFeature> iterator() {
            return features.iterator();
        }
    }
}
