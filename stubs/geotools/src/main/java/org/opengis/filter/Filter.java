/*
 * Stand-in for GeoAPI's Filter, which is not available here: a yes/no test on a feature.
 */
package org.opengis.filter;

public interface Filter {

    boolean evaluate(Object object);
}
