/*
 * Stand-in for GeoTools' SimpleFeatureBuilder, which is not available here: takes attribute
 * values in attribute order and builds a feature, then starts over.
 */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class SimpleFeatureBuilder {

    private static int lastId = 0;
    private final SimpleFeatureType type;
    private final List<Object> values = new ArrayList<>();

    public SimpleFeatureBuilder(SimpleFeatureType type) {
        this.type = type;
    }

    /** Sets the next attribute value. */
    public void add(Object value) {
        values.add(value);
    }

    /**
     * A feature of the values added since the last build (missing ones are null); the builder is
     * then empty again. A null id gives a generated one.
     */
    public SimpleFeature buildFeature(String id) {
        Object[] attributes = new Object[type.getAttributeCount()];
        for (int i = 0; i < attributes.length && i < values.size(); i++) {
            attributes[i] = values.get(i);
        }
        values.clear();
        return new Feature(id != null ? id : nextId(), type, attributes);
    }

    private static synchronized String nextId() {
        return "fid-" + (++lastId);
    }

    /** A feature holding its values in attribute order. */
    private static final class Feature implements SimpleFeature {

        private final String id;
        private final SimpleFeatureType type;
        private final Object[] attributes;

        Feature(String id, SimpleFeatureType type, Object[] attributes) {
            this.id = id;
            this.type = type;
            this.attributes = attributes;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public Object getAttribute(String name) {
            int i = type.indexOf(name);
            return i < 0 ? null : attributes[i];
        }

        @Override
        public Object getDefaultGeometry() {
            int i = type.getGeometryIndex();
            return i < 0 ? null : attributes[i];
        }
    }
}
