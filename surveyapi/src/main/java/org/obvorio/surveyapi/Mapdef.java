package org.obvorio.surveyapi;

import java.beans.PropertyChangeEvent;

/**
 * A map of the project: its parameters and its layers, keyed by layer name.
 */
public class Mapdef extends Bean {

    private String name;
    private FSPMap<String, MapLayerDef> layers;
    private FSPMap<String, String> parameters;
    private transient Project project;

    public Mapdef() {
        setLayers(new FSPMap<String, MapLayerDef>());
        setParameters(new FSPMap<String, String>());
    }

    void setProject(Project project) {
        this.project = project;
    }

    /** Changes inside the map reach its project, not the maps: they are no change of the maps. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (project != null && !isResult(evt)) {
            project.getChangeSupport().firePropertyChange(evt);
        }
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
        propertyChange(new PropertyChangeEvent(this, "parameters", null, parameters));
    }

    /** Drops the grids of all layers, so that they are gridded again. */
    public void clearGrids() {
        for (MapLayerDef layer : layers.values()) {
            layer.setGrid((float[][]) null);
        }
    }
}
