/*
 * Stand-in for GeoAPI's Expression, which is not available here: a value computed from a feature
 * (or from nothing, for literals), with the conversions the map code asks for.
 */
package org.opengis.filter.expression;

public interface Expression {

    /** An expression whose value is always null (for example "no rotation"). */
    Expression NIL = object -> null;

    /** Value of this expression for the given feature (may be null). */
    Object evaluate(Object object);

    /**
     * Value converted to the given type: the value itself if it already is one, a number turned
     * into a Double, anything turned into a String; otherwise null.
     */
    default <T> T evaluate(Object object, Class<T> context) {
        Object value = evaluate(object);
        if (value == null || context.isInstance(value)) {
            return context.cast(value);
        }
        if (value instanceof Number && context == Double.class) {
            return context.cast(((Number) value).doubleValue());
        }
        if (context == String.class) {
            return context.cast(value.toString());
        }
        return null;
    }
}
