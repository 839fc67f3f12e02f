/*
 * Stand-in for GeoAPI's Function, which is not available here: a named expression over parameter
 * expressions. Implementations are found with java.util.ServiceLoader under this interface's name.
 */
package org.opengis.filter.expression;

import java.util.List;

public interface Function extends Expression {

    /** Name the function is looked up by. */
    String getName();

    List<Expression> getParameters();

    /** Value to use when the function cannot be evaluated (may be null). */
    Literal getFallbackValue();
}
