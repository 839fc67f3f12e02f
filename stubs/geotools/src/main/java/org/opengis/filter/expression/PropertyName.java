/*
 * Stand-in for GeoAPI's PropertyName, which is not available here: reads one attribute of a
 * simple feature.
 */
package org.opengis.filter.expression;

import org.opengis.feature.simple.SimpleFeature;

public final class PropertyName implements Expression {

    private final String name;

    public PropertyName(String name) {
        this.name = name;
    }

    public String getPropertyName() {
        return name;
    }

    /** The named attribute of a SimpleFeature, or null for anything else. */
    @Override
    public Object evaluate(Object object) {
        if (object instanceof SimpleFeature) {
            return ((SimpleFeature) object).getAttribute(name);
        }
        return null;
    }
}
