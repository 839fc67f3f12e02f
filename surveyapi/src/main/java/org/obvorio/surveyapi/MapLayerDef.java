package org.obvorio.surveyapi;

/**
 * A layer of a map: the stations, or a grid of one station quantity ("data" parameter).
 */
public class MapLayerDef extends Bean {

    private String name;
    private FSPMap<String, String> parameters;
    private transient float[][] grid;

    public MapLayerDef() {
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

    public FSPMap<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(FSPMap<String, String> parameters) {
        FSPMap<String, String> old = this.parameters;
        this.parameters = own(old, parameters);
        changeSupport.firePropertyChange("parameters", null, parameters);
    }

    /** Every layer but the stations is a grid. */
    public boolean isGridLayer() {
        return !"Stations".equals(parameters.get("data"));
    }

    /** The grid as plotted, [rows][columns] with the top row first; null when not gridded. */
    public float[][] getGridForPlot() {
        return grid;
    }

    /** The grid as saved with the project: only when the layer's "savegrid" says so. */
    public float[][] getGrid() {
        return "true".equals(parameters.get("savegrid")) ? grid : null;
    }

    public void setGrid(float[][] grid) {
        float[][] old = this.grid;
        this.grid = grid;
        changeSupport.firePropertyChange("grid", old, grid);
    }
}
