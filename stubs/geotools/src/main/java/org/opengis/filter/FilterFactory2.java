/*
 * Stand-in for GeoAPI's FilterFactory2, which is not available here: builds the literals,
 * property reads, functions and the one comparison the map styles use.
 */
package org.opengis.filter;

import java.util.Arrays;
import java.util.ServiceLoader;
import java.util.logging.Logger;

import org.geotools.filter.FunctionExpressionImpl;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.Function;
import org.opengis.filter.expression.Literal;
import org.opengis.filter.expression.PropertyName;

public class FilterFactory2 {

    private static final Logger LOG = Logger.getLogger(FilterFactory2.class.getName());

    public Literal literal(Object value) {
        return new Literal(value);
    }

    public PropertyName property(String name) {
        return new PropertyName(name);
    }

    /**
     * A new instance of the function registered (META-INF/services/org.opengis.filter.expression.Function,
     * seen through the thread's context class loader) under this name, given these parameters. An
     * unknown name is logged and gives a function that evaluates to null; a wrong number of
     * parameters throws IllegalArgumentException.
     */
    public Function function(String name, Expression... parameters) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Function.class.getClassLoader();
        }
        for (Function f : ServiceLoader.load(Function.class, loader)) {
            if (name.equals(f.getName()) && f instanceof FunctionExpressionImpl) {
                FunctionExpressionImpl function = (FunctionExpressionImpl) f;
                if (function.getArgCount() >= 0 && function.getArgCount() != parameters.length) {
                    throw new IllegalArgumentException("Function " + name + " takes "
                            + function.getArgCount() + " parameters, not " + parameters.length);
                }
                function.setParameters(Arrays.asList(parameters));
                return function;
            }
        }
        LOG.warning("No function registered under the name " + name);
        FunctionExpressionImpl none = new FunctionExpressionImpl(name) {
            @Override
            public Object evaluate(Object object) {
                return null;
            }
        };
        none.setParameters(Arrays.asList(parameters));
        return none;
    }

    /**
     * True when both sides are numbers and the first is smaller. A null or non-numeric side gives
     * false.
     */
    public Filter less(Expression first, Expression second) {
        return object -> {
            Object a = first.evaluate(object);
            Object b = second.evaluate(object);
            return a instanceof Number && b instanceof Number
                    && ((Number) a).doubleValue() < ((Number) b).doubleValue();
        };
    }
}
