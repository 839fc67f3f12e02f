/*
 * Stand-in for GeoTools' SimpleFeatureTypeBuilder, which is not available here: collects a name,
 * an SRS code and ordered attribute bindings into a SimpleFeatureType.
 */
package org.geotools.feature.simple;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeatureType;

public class SimpleFeatureTypeBuilder {

    private String name;
    private String srs;
    private final List<String> names = new ArrayList<>();
    private final List<Class<?>> bindings = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    /** Remembers the code (for example "EPSG:32633"); it is not decoded. */
    public void setSRS(String srs) {
        this.srs = srs;
    }

    public void add(String attribute, Class<?> binding) {
        names.add(attribute);
        bindings.add(binding);
    }

    /** The maximum length of the next attribute; not enforced. */
    public SimpleFeatureTypeBuilder length(int length) {
        return this;
    }

    public SimpleFeatureType buildFeatureType() {
        int geometry = -1;
        for (int i = 0; i < bindings.size() && geometry < 0; i++) {
            if (Geometry.class.isAssignableFrom(bindings.get(i))) {
                geometry = i;
            }
        }
        return new FeatureType(name, srs, new ArrayList<>(names), geometry);
    }

    /** An immutable feature type. */
    private static final class FeatureType implements SimpleFeatureType {

        private final String name;
        private final String srs;
        private final List<String> names;
        private final int geometry;

        FeatureType(String name, String srs, List<String> names, int geometry) {
            this.name = name;
            this.srs = srs;
            this.names = names;
            this.geometry = geometry;
        }

        @Override
        public String getTypeName() {
            return name;
        }

        @Override
        public int getAttributeCount() {
            return names.size();
        }

        @Override
        public int indexOf(String attribute) {
            return names.indexOf(attribute);
        }

        @Override
        public int getGeometryIndex() {
            return geometry;
        }

        @Override
        public String toString() {
            return name + " " + names + " (" + srs + ")";
        }
    }
}
