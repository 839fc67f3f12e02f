/*
 * Stand-in for GeoAPI's SimpleFeatureType, which is not available here: a named, ordered list of
 * attributes, built by SimpleFeatureTypeBuilder.
 */
package org.opengis.feature.simple;

public interface SimpleFeatureType {

    String getTypeName();

    int getAttributeCount();

    /** Position of the named attribute, or -1. */
    int indexOf(String name);

    /** Position of the first geometry attribute (the default geometry), or -1. */
    int getGeometryIndex();
}
