package org.obvorio.surveyapi;

/**
 * A map of the project: its parameters and its layers, keyed by layer name.
 */
public class Mapdef extends Bean {

    private String name;
    private FSPMap<String, MapLayerDef> layers;
    private FSPMap<String, String> parameters;

    public Mapdef() {
        setLayers(new FSPMap<String, MapLayerDef>());
        setParameters(new FSPMap<String, String>());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        changeSupport.firePropertyChange("name", old, name);
    }

    public FSPMap<String, MapLayerDef> getLayers() {
        return layers;
    }

    public void setLayers(FSPMap<String, MapLayerDef> layers) {
        this.layers = own(this.layers, layers);
    }

    public FSPMap<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(FSPMap<String, String> parameters) {
        FSPMap<String, String> old = this.parameters;
        this.parameters = own(old, parameters);
        changeSupport.firePropertyChange("parameters", null, parameters);
    }

    /** Drops the grids of all layers, so that they are gridded again. */
    public void clearGrids() {
        for (MapLayerDef layer : layers.values()) {
            layer.setGrid((float[][]) null);
        }
    }
}
