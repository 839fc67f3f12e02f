/*
 * Stand-in for GeoAPI's SimpleFeature, which is not available here: one record of a feature type,
 * built by SimpleFeatureBuilder.
 */
package org.opengis.feature.simple;

public interface SimpleFeature {

    String getID();

    /** Value of the named attribute, or null when the type has no such attribute. */
    Object getAttribute(String name);

    /** The JTS geometry of the default geometry attribute, or null. */
    Object getDefaultGeometry();
}
