/*
 * Stand-in for GeoTools' LabelPlacement, which is not available here: marks where a label goes
 * (at a point or along a line).
 */
package org.geotools.styling;

public interface LabelPlacement {
}
