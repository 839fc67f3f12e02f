/*
 * Stand-in for GeoTools' Layer, which is not available here: one drawable layer of a map.
 */
package org.geotools.map;

import org.geotools.geometry.jts.ReferencedEnvelope;

public abstract class Layer {

    /** A new envelope of the layer's data on each call, so the caller may change it. */
    public abstract ReferencedEnvelope getBounds();
}
