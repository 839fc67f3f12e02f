/*
 * Stand-in for GeoTools' FunctionExpressionImpl, which is not available here: the base of a named
 * filter function such as the map's ColorAdapter. Subclasses supply evaluate(Object).
 */
package org.geotools.filter;

import java.util.ArrayList;
import java.util.List;

import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.Function;
import org.opengis.filter.expression.Literal;

public abstract class FunctionExpressionImpl implements Function {

    private final String name;
    private List<Expression> parameters = new ArrayList<>();
    private Literal fallback;

    protected FunctionExpressionImpl(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Expression> getParameters() {
        return parameters;
    }

    public void setParameters(List<Expression> parameters) {
        this.parameters = new ArrayList<>(parameters);
    }

    @Override
    public Literal getFallbackValue() {
        return fallback;
    }

    public void setFallbackValue(Literal fallback) {
        this.fallback = fallback;
    }

    /** Number of parameters the function takes; -1 (the default) means any number. */
    public int getArgCount() {
        return -1;
    }
}
