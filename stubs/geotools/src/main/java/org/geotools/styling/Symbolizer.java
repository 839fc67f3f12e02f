/*
 * Stand-in for GeoTools' Symbolizer, which is not available here: marks the ways a rule can draw
 * a feature (point, line, text, raster).
 */
package org.geotools.styling;

public interface Symbolizer {
}
