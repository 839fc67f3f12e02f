/*
 * Stand-in for GeoTools' FeatureCollection, which is not available here: an ordered, in-memory
 * collection of features.
 */
package org.geotools.feature;

import org.geotools.geometry.jts.ReferencedEnvelope;

public interface FeatureCollection<T, F> extends Iterable<F> {

    /**
     * A new envelope holding every feature's default geometry on each call, so the caller may
     * change it. An empty collection gives a null (empty) envelope.
     */
    ReferencedEnvelope getBounds();

    boolean isEmpty();

    boolean add(F feature);
}
