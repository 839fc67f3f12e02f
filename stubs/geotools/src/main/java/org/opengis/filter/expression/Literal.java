/*
 * Stand-in for GeoAPI's Literal, which is not available here: a constant that evaluates to the
 * very object it holds, whatever the feature.
 */
package org.opengis.filter.expression;

public final class Literal implements Expression {

    private final Object value;

    public Literal(Object value) {
        this.value = value;
    }

    /** The held object. */
    public Object getValue() {
        return value;
    }

    @Override
    public Object evaluate(Object object) {
        return value;
    }
}
