/*
 * Stand-in for GeoTools' DefaultMapContext, which is not available here: the plain MapContext.
 */
package org.geotools.map;

public class DefaultMapContext extends MapContext {
}
