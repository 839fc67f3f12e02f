/*
 * Stand-in for GeoTools' MapContext, which is not available here: the ordered layers of a map
 * (first drawn first) and the area to show.
 */
package org.geotools.map;

import java.util.ArrayList;
import java.util.List;

import org.geotools.geometry.jts.ReferencedEnvelope;

public class MapContext {

    private final List<Layer> layers = new ArrayList<>();
    private ReferencedEnvelope area;

    /** Adds the layer on top of the others. */
    public boolean addLayer(Layer layer) {
        return layers.add(layer);
    }

    public Layer[] getLayers() {
        return layers.toArray(new Layer[0]);
    }

    public Layer getLayer(int index) {
        return layers.get(index);
    }

    /** The live list of layers, bottom first. */
    public List<Layer> layers() {
        return layers;
    }

    /** Keeps a copy of the area. */
    public void setAreaOfInterest(ReferencedEnvelope area) {
        this.area = new ReferencedEnvelope(area);
    }

    /** A copy of the area, or null when none was set. */
    public ReferencedEnvelope getAreaOfInterest() {
        return area == null ? null : new ReferencedEnvelope(area);
    }

    /** Forgets all layers. */
    public void dispose() {
        layers.clear();
    }
}
