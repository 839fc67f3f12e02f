/*
 * Turns a project's surveyed stations into GeoTools map layers: either a point layer of station
 * symbols and names, or a colored raster grid of one chosen quantity with optional contour lines.
 * createLayers posts the work to a shared background queue. That task reads the layer definition's
 * string parameters into fields, builds the layers and hands them to a listener in a "layerReady"
 * event. Grid building collects station values into pointsToGrid and a min/max range, then
 * interpolates them by inverse distance, optionally refining the result in minimum-curvature
 * chunks with interim "layerInProgress" events. The finished grid is stored in the layer
 * definition, and contour building reads it back from there. The color map built from the data
 * range colors both the raster and the contour label halos, and cancel() stops gridding through a
 * static flag.
 */
package org.obvorio.surveyui.graphics;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.vecmath.Point3d;

import org.geotools.coverage.CoverageFactoryFinder;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.Envelope2D;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.FeatureLayer;
import org.geotools.map.GridCoverageLayer;
import org.geotools.map.Layer;
import org.geotools.styling.AnchorPoint;
import org.geotools.styling.ColorMap;
import org.geotools.styling.ColorMapEntry;
import org.geotools.styling.FeatureTypeStyle;
import org.geotools.styling.Fill;
import org.geotools.styling.Font;
import org.geotools.styling.Graphic;
import org.geotools.styling.Halo;
import org.geotools.styling.LabelPlacement;
import org.geotools.styling.LinePlacement;
import org.geotools.styling.LineSymbolizer;
import org.geotools.styling.Mark;
import org.geotools.styling.PointSymbolizer;
import org.geotools.styling.RasterSymbolizer;
import org.geotools.styling.Rule;
import org.geotools.styling.SLD;
import org.geotools.styling.Stroke;
import org.geotools.styling.Style;
import org.geotools.styling.StyleFactory;
import org.geotools.styling.Symbolizer;
import org.geotools.styling.TextSymbolizer;
import org.obvorio.surveyapi.Contour;
import org.obvorio.surveyapi.Contours;
import org.obvorio.surveyapi.FSPList;
import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.Gridding;
import org.obvorio.surveyapi.GriddingInverseDistance;
import org.obvorio.surveyapi.GriddingMinimumCurvature;
import org.obvorio.surveyapi.Line;
import org.obvorio.surveyapi.MapLayerDef;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyapi.Station;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;
import org.opengis.geometry.Envelope;
import org.openide.util.Cancellable;
import org.openide.util.Exceptions;
import org.openide.util.RequestProcessor;

/**
 * Implements Cancellable so that a progress handle created with this object can offer a cancel
 * action, which calls cancel().
 */
public class ProjectMapLayer implements Cancellable {

    /**
     * Each feature type is built once per instance on first use and then reused; it takes its SRS
     * from the project at that moment.
     */
    private SimpleFeatureType stations_feature_type = null;
    private SimpleFeatureType contours_feature_type = null;
    /**
     * Set to 10 when grid or contour layers are built and to 20 when the stations layer is built;
     * nothing in this class reads it.
     */
    public int index = 0;
    private Project project;
    private MapLayerDef layerDef;
    /**
     * Written by the background task and read from other threads, hence volatile; it is null while
     * a build runs and after clearLayers().
     */
    private volatile Layer[] layers = null;
    /**
     * Factories shared by all instances, each looked up once with default hints.
     */
    static StyleFactory styleFactory =
            CommonFactoryFinder.getStyleFactory(null);
    static FilterFactory2 filterFactory =
            CommonFactoryFinder.getFilterFactory2(null);
    static GridCoverageFactory coverageFactory =
            CoverageFactoryFinder.getGridCoverageFactory(null);
    static GeometryFactory geometryFactory =
            JTSFactoryFinder.getGeometryFactory(null);
    /**
     * A single static queue for every layer; a RequestProcessor created with only a name runs its
     * tasks one at a time, so layer builds do not overlap.
     */
    private static final RequestProcessor gridProcessor =
            new RequestProcessor("Grids");
    /**
     * Kept so that createGridLayer can send interim events during minimum-curvature gridding, not
     * only the final event from createLayers.
     */
    private PropertyChangeListener listener;
    private Gridding gridding;
    /**
     * Station x, y and value triples for gridding, refilled by each collectStationsData call that
     * is given a data name.
     */
    private ArrayList<Point3d> pointsToGrid = new ArrayList<Point3d>();
    private volatile boolean griddingInProgress = false;
    /**
     * Marks cells without data: the color map makes this value transparent, and contours that
     * carry it are drawn without labels.
     */
    private double nanvalue = Gridding.NANVALUE;
    /**
     * Range of the gridded values from the latest data collection; it drives the color map and the
     * automatic contour interval.
     */
    private double mindata, maxdata;
    private boolean hideBases;
    private boolean showStationsWithoutReadings;
    //Default values of layer params
    private boolean showNames = true;
    private int fontSize = 12;
    private Color fontColor = Color.BLACK;
    private boolean showSymbols = true;
    private int symbolSize = 5;
    private int symbol = 0;
    private Color foregroundColor = Color.BLACK;
    private Color backgroundColor = Color.GRAY;
    /**
     * Zero or less means derive the step from the station extent; once derived, it is stored here
     * and reused by later builds.
     */
    private double step = -1;
    /**
     * 0 selects inverse distance only; 1 adds minimum-curvature refinement on top of the
     * inverse-distance grid; any other value gives inverse distance with no radius set.
     */
    private int method = 0;
    private double order = 2;
    private double radius = 0;
    private int maxpoints = 20;
    private int maxIterations = 20000;
    private double threshold = 0.0001;
    private boolean drawContours = true;
    private boolean autoContoursInterval = true;
    private double contourInterval = 1;
    private double contourLabelInterval = 5;
    private Color contourColor = Color.BLACK;
    private int contourFontSize = 12;
    private double contourWidth = 0.1;
    private double labelContourWidth = 0.5;
    /**
     * Iterations per minimum-curvature chunk between interim replots; parseParams sets it above
     * maxIterations when replotting is off, so the whole run becomes one chunk.
     */
    private int replotIterations = 1000;
    private boolean replotWhileGridding = true;
    private boolean predictiveGridding = false;
    /**
     * Static, so one flag is shared by every ProjectMapLayer. cancel() sets it, and each gridding
     * clears it when it starts and the minimum curvature loop when that loop stops.
     */
    static boolean cancelProgress = false;

    /**
     * Writes into the layer definition's parameters whether the project saves map grids, as the
     * text "true" or "false", overwriting any earlier value.
     */
    public ProjectMapLayer(Project project, MapLayerDef layerDef,
            boolean hideBases, boolean showStationsWithoutReadings) {
        this.project = project;
        this.layerDef = layerDef;
        this.hideBases = hideBases;
        this.showStationsWithoutReadings = showStationsWithoutReadings;
        layerDef.getParameters().put("savegrid",
                project.isSaveMapGrids() ? "true" : "false");
    }

    /**
     * Return map layers contained in this project layer definition
     * @return map layers
     */
    public synchronized Layer[] getLayers() {
        return layers;
    }

    public void clearLayers() {
        layers = null;
    }

    public boolean isGriddingInProgress() {
        return griddingInProgress;
    }

    /**
     * Create map layers for display
     */
    public void createLayers(final PropertyChangeListener propertyListener) {
        // Stored in a field because createGridLayer also sends interim events through it while
        // minimum curvature runs.
        listener = propertyListener;
        //If this is stations layer post immediately,
        //otherwise delay posting by 500 ms
        int delay = 500;
        // Example: a stations layer runs at once, while a grid layer waits 500 ms on the queue
        // before gridding starts.
        if ("Stations".equals(layerDef.getParameters().get("data"))) {
            delay = 0;
        }
        gridProcessor.post(new Runnable() {
            @Override
            public void run() {
                // Parameters are read inside the task, so the build uses whatever the definition
                // holds when the task runs, not when it was posted.
                parseParams();
                // Cleared first so that getLayers() returns null while the build runs.
                layers = null;
                if ("Stations".equals(layerDef.getParameters().get("data"))) {
                    layers = new Layer[]{createStationsLayer()};
                } else {
                    if (drawContours) {
                        // The grid layer must come first: it stores the grid in the layer
                        // definition, and contour building reads that grid back through
                        // getGridForPlot().
                        Layer gridLayer = createGridLayer();
                        Layer contoursLayer = createContoursLayer();
                        // A null contour layer, caused by an error or by no contour lines, leaves
                        // a one-layer array.
                        if (contoursLayer == null) {
                            layers = new Layer[]{gridLayer};
                        } else {
                            layers = new Layer[]{gridLayer, contoursLayer};
                        }
                    } else {
                        layers = new Layer[]{createGridLayer()};
                    }
                }
                // Inside the anonymous Runnable, this refers to the Runnable, so the event source
                // is the task rather than the ProjectMapLayer; the old value carries the data name
                // and the new value carries the layer array.
                listener.propertyChange(new PropertyChangeEvent(this,
                        "layerReady", layerDef.getParameters().get("data"), layers));
            }
        }, delay);
    }

    /**
     * Only keys that are present overwrite fields, so absent keys keep earlier values or the
     * defaults; a malformed number makes parseInt or parseDouble throw NumberFormatException out
     * of the background task.
     */
    private void parseParams() {
        FSPMap<String, String> parameters = layerDef.getParameters();
        if (parameters.containsKey("shownames")) {
            // Boolean.parseBoolean yields true only for the text "true", in any letter case; any
            // other text turns the option off.
            showNames = Boolean.parseBoolean(parameters.get("shownames"));
        }
        if (parameters.containsKey("fontsize")) {
            fontSize = Integer.parseInt(parameters.get("fontsize"));
        }
        if (parameters.containsKey("fontcolor")) {
            // Colors are stored as integers; new Color(int) takes the low 24 bits as RGB and makes
            // the color opaque.
            fontColor = new Color(Integer.parseInt(parameters.get("fontcolor")));
        }
        if (parameters.containsKey("showsymbols")) {
            showSymbols = Boolean.parseBoolean(parameters.get("showsymbols"));
        }
        if (parameters.containsKey("symbol")) {
            symbol = Integer.parseInt(parameters.get("symbol"));
        }
        if (parameters.containsKey("symbolsize")) {
            symbolSize = Integer.parseInt(parameters.get("symbolsize"));
        }
        if (parameters.containsKey("foregroundcolor")) {
            foregroundColor = new Color(Integer.parseInt(parameters.get("foregroundcolor")));
        }
        if (parameters.containsKey("backgroundcolor")) {
            backgroundColor = new Color(Integer.parseInt(parameters.get("backgroundcolor")));
        }
        if (parameters.containsKey("step")) {
            step = Double.parseDouble(parameters.get("step"));
        }
        if (parameters.containsKey("method")) {
            method = Integer.parseInt(parameters.get("method"));
        }
        if (parameters.containsKey("order")) {
            order = Double.parseDouble(parameters.get("order"));
        }
        if (parameters.containsKey("radius")) {
            radius = Double.parseDouble(parameters.get("radius"));
        }
        if (parameters.containsKey("maxstations")) {
            // The "maxstations" key feeds maxpoints, the inverse-distance point limit.
            maxpoints = Integer.parseInt(parameters.get("maxstations"));
        }
        if (parameters.containsKey("maxiterations")) {
            maxIterations = Integer.parseInt(parameters.get("maxiterations"));
        }
        if (parameters.containsKey("threshold")) {
            threshold = Double.parseDouble(parameters.get("threshold"));
        }
        if (parameters.containsKey("drawcontours")) {
            drawContours = Boolean.parseBoolean(parameters.get("drawcontours"));
        }
        if (parameters.containsKey("autocontoursinterval")) {
            autoContoursInterval = Boolean.parseBoolean(parameters.get("autocontoursinterval"));
        }
        if (parameters.containsKey("contourinterval")) {
            contourInterval = Double.parseDouble(parameters.get("contourinterval"));
        }
        if (parameters.containsKey("contourlabelinterval")) {
            contourLabelInterval = Double.parseDouble(parameters.get("contourlabelinterval"));
        }
        if (parameters.containsKey("contourcolor")) {
            contourColor = new Color(Integer.parseInt(parameters.get("contourcolor")));
        }
        if (parameters.containsKey("contourfontsize")) {
            contourFontSize = Integer.parseInt(parameters.get("contourfontsize"));
        }
        if (parameters.containsKey("contourwidth")) {
            contourWidth = Double.parseDouble(parameters.get("contourwidth"));
        }
        if (parameters.containsKey("labelcontourwidth")) {
            labelContourWidth = Double.parseDouble(parameters.get("labelcontourwidth"));
        }
        if (parameters.containsKey("replotwhilegridding")) {
            replotWhileGridding = Boolean.parseBoolean(parameters.get("replotwhilegridding"));
        }
        if (parameters.containsKey("predictivegridding")) {
            predictiveGridding = Boolean.parseBoolean(parameters.get("predictivegridding"));
        }
        // Must come after the maxiterations and replotwhilegridding reads. Example: maxIterations
        // 20000 with replotting off gives 20001, so Math.min in createGridLayer yields a single
        // chunk of 20000.
        if (parameters.containsKey("replotiterations")) {
            if (replotWhileGridding) {
                replotIterations = Integer.parseInt(parameters.get("replotiterations"));
            } else {
                replotIterations = maxIterations + 1;
            }
        } else {
            replotIterations = maxIterations + 1;
        }
    }

    /**
     * Collects station values and sizes a grid around them. It interpolates only when the layer
     * definition holds no grid yet, then wraps the stored grid as a colored coverage layer.
     */
    private Layer createGridLayer() {
        index = 10;
        // This call also refills pointsToGrid and mindata/maxdata for the selected data name.
        FeatureCollection<SimpleFeatureType, SimpleFeature> stationsData =
                collectStationsData(layerDef.getParameters().get("data"));
        ReferencedEnvelope envelope = stationsData.getBounds();
        //expand grid area by 5 % on each side
        envelope.expandBy(envelope.getWidth() / 20, envelope.getHeight() / 20);
        double xmin = envelope.getMinX();
        double ymin = envelope.getMinY();
        //Calculate processing grid step if not supplied by user
        if (step <= 0) {
            // Example: stations spanning 3000 by 1500 units become 3300 by 1650 after expansion,
            // so step = max(11, 5.5) = 11, nx = 300 and ny = 150.
            step = Math.max(envelope.getWidth() / 300, envelope.getHeight() / 300);
        }
        int nx = (int) (Math.floor(envelope.getWidth() / step));
        int ny = (int) (Math.floor(envelope.getHeight() / step));
        // When the definition already holds a grid, gridding is skipped entirely and that grid is
        // only rewrapped below.
        if (layerDef.getGridForPlot() == null) {
            griddingInProgress = true;
            // Clears any cancel left over from an earlier run before the progress handle exists.
            cancelProgress = false;
            //inverse distance grid, also the starting grid for minimum curvature
            gridding = new GriddingInverseDistance();
            ((GriddingInverseDistance) gridding).order = order;
            ((GriddingInverseDistance) gridding).maxpoints = maxpoints;
            // Radius limits inverse distance only for method 0; with minimum curvature, the radius
            // is applied afterwards as a mask.
            if (method == 0) {
                ((GriddingInverseDistance) gridding).radius = radius;
            }

            // Uses the points just collected by collectStationsData at the top of this method.
            gridding.setInputData(pointsToGrid.toArray(new Point3d[0]));
            // The grid has three extra nodes on each side, nx + 6 by ny + 6, starting three steps
            // before xmin and ymin; in the example above that is 306 by 156 nodes.
            gridding.setupGrid(xmin - 3 * step, ymin - 3 * step, step,
                    nx + 6, ny + 6);
            // Passing this as the Cancellable lets the progress UI call cancel().
            ProgressHandle progress = ProgressHandleFactory.createHandle(
                    "Gridding data", this);
            progress.start();
            // The inverse-distance result is the final grid for method 0 and the starting grid for
            // method 1.
            double[][] grid = gridding.gridData(progress);
            int iterations = maxIterations;
            if (method == 1) { //minimum curvature
                // Runs minimum curvature in chunks of at most replotIterations, each chunk with a
                // fresh GriddingMinimumCurvature told where it starts in the total run. Example:
                // 20000 iterations with replotIterations 1000 gives up to 20 chunks, starting at
                // 0, 1000, and so on up to 19000.
                while (iterations > 0) {
                    if (replotWhileGridding) {
                        // The replot happens before each chunk, so the first interim layer shows
                        // the inverse-distance grid; the float copy is transposed and reversed the
                        // same way as the final copy below.
                        float[][] fgrid = new float[grid[0].length][grid.length];
                        for (int i = 0; i < grid.length; i++) {
                            for (int j = 0; j < grid[0].length; j++) {
                                fgrid[fgrid.length - 1 - j][i] = (float) grid[i][j];
                            }
                        }
                        layerDef.setGrid(fgrid);
                        Envelope gridEnv = new Envelope2D(
                                envelope.getCoordinateReferenceSystem(), xmin - 7 * step / 2, ymin - 7 * step / 2,
                                step * (nx + 6), step * (ny + 6));
                        GridCoverage2D rawGrid = coverageFactory.create("rawdata",
                                layerDef.getGridForPlot(), gridEnv);
                        RasterSymbolizer rs = styleFactory.getDefaultRasterSymbolizer();
                        rs.setColorMap(createColorMap());
                        GridCoverageLayer gridLayer = new GridCoverageLayer(rawGrid,
                                SLD.wrapSymbolizers(new Symbolizer[]{rs}));
                        // Interim layers replace the field, so getLayers() shows progress while
                        // gridding continues.
                        layers = null;
                        if (drawContours) {
                            Layer contoursLayer = createContoursLayer();
                            if (contoursLayer == null) {
                                layers = new Layer[]{gridLayer};
                            } else {
                                layers = new Layer[]{gridLayer, contoursLayer};
                            }
                        } else {
                            layers = new Layer[]{gridLayer};
                        }
                        // Here the event source is this ProjectMapLayer, and the new value is text
                        // such as "iteration 1000".
                        listener.propertyChange(new PropertyChangeEvent(this,
                                "layerInProgress", null, "iteration " + (maxIterations - iterations)));
                    }
                    // The last chunk may be shorter: with 2500 iterations left and
                    // replotIterations 1000, the chunks are 1000, 1000 and 500.
                    int doIterations = Math.min(iterations, replotIterations);
                    gridding = new GriddingMinimumCurvature();
                    ((GriddingMinimumCurvature) gridding).maxIterations = doIterations;
                    ((GriddingMinimumCurvature) gridding).totalIterations = maxIterations;
                    ((GriddingMinimumCurvature) gridding).startIteration = maxIterations - iterations;
                    ((GriddingMinimumCurvature) gridding).threshold = threshold;
                    ((GriddingMinimumCurvature) gridding).predictiveGridding = predictiveGridding;
                    gridding.setInputData(pointsToGrid.toArray(new Point3d[0]));
                    ((GriddingMinimumCurvature) gridding).
                            setGrid(grid, xmin - 3 * step, ymin - 3 * step, step,
                            nx + 6, ny + 6);
                    gridding.gridData(progress);
                    iterations -= doIterations;
                    // Another chunk follows only while the last change is not below threshold and
                    // no cancel has been asked for; otherwise iterations is forced to 0 to end the
                    // loop, and the cancel flag is reset.
                    if (!(((GriddingMinimumCurvature) gridding).lastStep <
                            threshold) && !cancelProgress) {
                        continue;
                    }
                    iterations = 0;
                    cancelProgress = false;
                }
                // After minimum curvature, a positive radius masks the grid instead of limiting
                // the interpolation.
                if (radius > 0) {
                    gridding.maskRadius(radius, progress);
                }
            }

            progress.progress("Finalizing...");
            // Copies to floats with the axes swapped and the second index reversed: fgrid[rows - 1
            // - j][i] = grid[i][j], where rows is grid[0].length. Example: a 3 by 2 grid gives a 2
            // by 3 fgrid, and grid[0][0] lands in fgrid[1][0].
            float[][] fgrid = new float[grid[0].length][grid.length];
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[0].length; j++) {
                    fgrid[fgrid.length - 1 - j][i] = (float) grid[i][j];
                }
            }
            layerDef.setGrid(fgrid);
            progress.finish();
            griddingInProgress = false;
        }
        // The coverage envelope starts three and a half steps before xmin and ymin, half a step
        // beyond the gridding origin, and spans nx + 6 by ny + 6 steps, matching the node count.
        Envelope gridEnv = new Envelope2D(
                envelope.getCoordinateReferenceSystem(), xmin - 7 * step / 2, ymin - 7 * step / 2,
                step * (nx + 6), step * (ny + 6));
        // Reads the grid back from the definition, so the plot shows either what setGrid just
        // stored or a grid that was already there.
        GridCoverage2D rawGrid = coverageFactory.create("rawdata",
                layerDef.getGridForPlot(), gridEnv);
        RasterSymbolizer rs = styleFactory.getDefaultRasterSymbolizer();
        rs.setColorMap(createColorMap());
        return new GridCoverageLayer(rawGrid,
                SLD.wrapSymbolizers(new Symbolizer[]{rs}));
    }

    /**
     * Spreads seven colors evenly from mindata to maxdata, so the colors follow the current data
     * range. Example: mindata 10 and maxdata 70 give colstep 10 and stops blue 10, cyan 20, green
     * 30, yellow 40, orange 50, red 60 and magenta 70.
     */
    private ColorMap createColorMap() {
        ColorMap cm = styleFactory.createColorMap();
        double colstep = (maxdata - mindata) / 6;
        ColorMapEntry cm1 = styleFactory.createColorMapEntry();
        cm1.setColor(filterFactory.literal(Color.BLUE));
        cm1.setQuantity(filterFactory.literal(mindata));
        cm.addColorMapEntry(cm1);
        cm1 = styleFactory.createColorMapEntry();
        cm1.setColor(filterFactory.literal(Color.CYAN));
        cm1.setQuantity(filterFactory.literal(mindata + colstep));
        cm.addColorMapEntry(cm1);
        cm1 = styleFactory.createColorMapEntry();
        cm1.setColor(filterFactory.literal(Color.GREEN));
        cm1.setQuantity(filterFactory.literal(mindata + 2 * colstep));
        cm.addColorMapEntry(cm1);
        cm1 = styleFactory.createColorMapEntry();
        cm1.setColor(filterFactory.literal(Color.YELLOW));
        cm1.setQuantity(filterFactory.literal(mindata + 3 * colstep));
        cm.addColorMapEntry(cm1);
        cm1 = styleFactory.createColorMapEntry();
        cm1.setColor(filterFactory.literal(Color.ORANGE));
        cm1.setQuantity(filterFactory.literal(mindata + 4 * colstep));
        cm.addColorMapEntry(cm1);
        cm1 = styleFactory.createColorMapEntry();
        cm1.setColor(filterFactory.literal(Color.RED));
        cm1.setQuantity(filterFactory.literal(mindata + 5 * colstep));
        cm.addColorMapEntry(cm1);
        cm1 = styleFactory.createColorMapEntry();
        cm1.setColor(filterFactory.literal(Color.MAGENTA));
        cm1.setQuantity(filterFactory.literal(maxdata));
        cm.addColorMapEntry(cm1);
        // The extra entry at nanvalue has zero opacity, so no-data cells are see-through.
        cm1 = styleFactory.createColorMapEntry();
        cm1.setColor(filterFactory.literal(Color.MAGENTA));
        cm1.setQuantity(filterFactory.literal(nanvalue));
        cm1.setOpacity(filterFactory.literal(0));
        cm.addColorMapEntry(cm1);
        return cm;
    }

    /**
     * Built from the current mindata and maxdata, so the scale matches the map only after a data
     * collection has run.
     */
    Widget createColorScaleWidget(Scene scene, int width, int height) {
        return new ColorScaleWidget(scene, width, height,
                layerDef, createColorMap());
    }

    /**
     * Returns null when contour collection throws, after printing the stack trace, or when no
     * contour lines result; callers then leave the contour layer out.
     */
    private Layer createContoursLayer() {
        index = 10;
        FeatureCollection collection = null;
        try {
            collection = collectContoursData();
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
            return null;
        }
        if (collection.isEmpty()) {
            return null;
        }
        return new FeatureLayer(collection, createContoursStyle());
    }

    /**
     * Stations are collected with no data name, so the gridding points and the data range stay as
     * they were.
     */
    private Layer createStationsLayer() {
        index = 20;
        return new FeatureLayer(collectStationsData(), createStationStyle());
    }

    private FeatureCollection collectStationsData() {
        return collectStationsData(null);
    }

    /**
     * Builds station point features. With a non-null data name it also rebuilds pointsToGrid and
     * mindata/maxdata. Returns null without a project, and no features when there are no lines.
     * With a null data name, pointsToGrid and the min/max are left untouched.
     */
    private FeatureCollection collectStationsData(String data) {
        if (project == null) {
            return null;
        }
        if (data != null) {
            // Only a collection with a data name resets the gridding points; the value range is
            // reset by the first kept point further down.
            pointsToGrid.clear();
        }
        SimpleFeatureCollection collection = FeatureCollections.newCollection();
        SimpleFeatureBuilder builder =
                new SimpleFeatureBuilder(createStationsFeatureType());
        FSPMap<String, Line> lines = project.getLines();
        if (lines.isEmpty()) {
            return collection;
        }
        String s = lines.firstKey();
        boolean minmaxset = false;
        // Walks lines by key from firstKey through higherKey until higherKey returns null; lines
        // without stations are skipped.
        for (; s != null; s = lines.higherKey(s)) {
            Line line = lines.get(s);
            FSPMap<String, Station> stations = line.getStations().getStations();
            if (stations.isEmpty()) {
                continue;
            }
            String st = stations.firstKey();
            while (st != null) {
                Station station = stations.get(st);
                // The next key is fetched before the current station is handled.
                st = stations.higherKey(st);
                // A station is kept unless it is a gravity base while bases are hidden; it also
                // needs a state of at least 30, or at least 10 when stations without readings are
                // shown. Example: state 20 passes only with showStationsWithoutReadings.
                if (!(hideBases && station.isIsGravityBase())
                        && (station.getState() >= 30
                        || (showStationsWithoutReadings
                        && station.getState() >= 10))) {
                    Point point = geometryFactory.createPoint(new Coordinate(station.getProjectedCoords(project)[0],
                            station.getProjectedCoords(project)[1]));
                    // A station at 0, 0 aborts the whole collection with an exception; in contour
                    // building it is caught and no contour layer is made, and from other callers
                    // it passes on to their callers.
                    if ((point.getX() == 0) && (point.getY() == 0)) {
                        throw new IndexOutOfBoundsException("Station has both UTM coordinates equal to zero.");
                    }
                    // Values are added in the feature type's attribute order: location, then name.
                    builder.add(point);
                    builder.add(station.getName());
                    SimpleFeature feature = builder.buildFeature(null);
                    collection.add(feature);
                    //Collect x, y, z data for grid
                    if (data != null) {
                        // The value starts at 0, so a data name not matched below is gridded as
                        // zeros.
                        double[] coords = new double[]{station.getProjectedCoords(project)[0],
                            station.getProjectedCoords(project)[1], 0};
                        if (data.equals("Elevation")) {
                            coords[2] = station.getOutputCoords(project)[2];
                        } else if (data.equals("Terrain corrections")) {
                            coords[2] = station.getTerrainCorrection();
                        } else if (data.equals("SRTM differences")) {
                            // A missing SRTM difference is gridded as 0.
                            if (station.getSrtmDifference() != null) {
                                coords[2] = station.getSrtmDifference();
                            } else {
                                coords[2] = 0;
                            }
                        } else if (data.equals("Free air anomaly")) {
                            // The anomalies build on each other: free air is measured gravity
                            // minus normal gravity plus the free-air correction, Bouguer also
                            // subtracts the Bouguer correction, and complete Bouguer adds the
                            // terrain correction on top of that.
                            coords[2] = station.getAbsGravity()
                                    - station.computeNormalGravity(project)
                                    + station.computeFreeAirCorrection(project);
                        } else if (data.equals("Bouguer anomaly")) {
                            coords[2] = station.getAbsGravity()
                                    - station.computeNormalGravity(project)
                                    + station.computeFreeAirCorrection(project)
                                    - station.computeBouguerCorrection(project);
                        } else if (data.equals("Complete Bouguer anomaly")) {
                            coords[2] = station.getAbsGravity()
                                    - station.computeNormalGravity(project)
                                    + station.computeFreeAirCorrection(project)
                                    - station.computeBouguerCorrection(project)
                                    + station.getTerrainCorrection();
                        }
                        Point3d p3d = new Point3d(coords);
                        pointsToGrid.add(p3d);
                        // The first kept point seeds both bounds, so no sentinel starting values
                        // are needed.
                        if (!minmaxset) {
                            mindata = coords[2];
                            maxdata = mindata;
                            minmaxset = true;
                        } else {
                            mindata = Math.min(mindata, coords[2]);
                            maxdata = Math.max(maxdata, coords[2]);
                        }
                    }
                }
            }
        }
        return collection;
    }

    /**
     * Rebuilds the same grid geometry as createGridLayer, turns the stored grid back into its
     * gridding layout and traces contours on it.
     */
    private FeatureCollection collectContoursData() throws Exception {
        SimpleFeatureCollection collection = FeatureCollections.newCollection();
        SimpleFeatureBuilder builder =
                new SimpleFeatureBuilder(createContoursFeatureType());
        // This call also refreshes pointsToGrid and mindata/maxdata, which the automatic interval
        // below uses.
        FeatureCollection<SimpleFeatureType, SimpleFeature> stationsData =
                collectStationsData(layerDef.getParameters().get("data"));
        ReferencedEnvelope envelope = stationsData.getBounds();
        //expand grid area by 5 % on each side
        envelope.expandBy(envelope.getWidth() / 20, envelope.getHeight() / 20);
        double xmin = envelope.getMinX();
        double ymin = envelope.getMinY();
        //Calculate processing grid step if not supplied by user
        if (step <= 0) {
            step = Math.max(envelope.getWidth() / 300, envelope.getHeight() / 300);
        }
        // Once createGridLayer has stored the step, nx and ny here match the gridded extent, so
        // the contours line up with the raster.
        int nx = (int) (Math.floor(envelope.getWidth() / step));
        int ny = (int) (Math.floor(envelope.getHeight() / step));
        float[][] fgrid = layerDef.getGridForPlot();
        // Undoes the plot layout: grid[j][rows - 1 - i] = fgrid[i][j], with rows = fgrid.length,
        // is the inverse of the copy in createGridLayer; fgrid needs at least one row, since
        // fgrid[0] is read.
        float[][] grid = new float[fgrid[0].length][fgrid.length];
        for (int i = 0; i < fgrid.length; i++) {
            for (int j = 0; j < fgrid[0].length; j++) {
                grid[j][grid[0].length - 1 - i] = fgrid[i][j];
            }
        }
        // The label interval comes from findStep on the data range, and the contour interval
        // divides it according to its leading digit. Example: 20 has l = 1 and r = 2, giving a
        // contour interval of 5; 50 gives r = 5 and an interval of 10.
        if (autoContoursInterval) {
            contourLabelInterval = ProjectMapComponentImpl.findStep(maxdata - mindata);
            double l = Math.floor(Math.log10(contourLabelInterval));
            double r = Math.floor(contourLabelInterval / Math.pow(10, l));
            if (r == 2) {
                contourInterval = contourLabelInterval / 4;
            } else {
                contourInterval = contourLabelInterval / 5;
            }
        }
        // The origin is three steps before xmin and ymin, matching the gridding origin in
        // createGridLayer.
        Contours c = new Contours(grid, grid.length, grid[0].length,
                xmin - 3 * step, ymin - 3 * step, step, contourInterval,
                nanvalue);
        FSPList<Contour> contours = c.makeContours();
        // A null result leaves the collection empty, which createContoursLayer turns into no
        // layer.
        if (contours != null) {
            for (int i = 0; i < contours.size(); i++) {
                Contour contour = contours.get(i);
                ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
                for (int j = 0; j < contour.data.size(); j++) {
                    coordinates.add(new Coordinate(contour.data.get(j).x,
                            contour.data.get(j).y));
                }
                LineString line = geometryFactory.createLineString(coordinates.toArray(new Coordinate[0]));
                builder.add(line);
                // Only contours at a multiple of the label interval, within 1e-6 of the ratio, get
                // a value, rounded to six decimals; all others carry nanvalue. Example: interval 5
                // and z 15.0000001 give 15.0, while z 12.5 gives nanvalue.
                Double value = nanvalue;
                if (Math.abs(contour.z / contourLabelInterval
                        - Math.rint(contour.z / contourLabelInterval)) < 1e-6) {
                    value = Math.rint(contour.z * 1e6) / 1e6;
                }
                builder.add(value);
                SimpleFeature feature = builder.buildFeature(null);
                collection.add(feature);
            }
        }
        return collection;
    }

    /**
     * Stations schema: a point location plus a name attribute with length 20.
     */
    private SimpleFeatureType createStationsFeatureType() {
        if (stations_feature_type == null) {
            SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
            builder.setName("StationsData");
            builder.setSRS(project.getProjectedEPSG());
            builder.add("Location", Point.class);
            builder.length(20).add("Name", String.class);
            stations_feature_type = builder.buildFeatureType();
        }
        return stations_feature_type;
    }

    /**
     * Contours schema: a line geometry plus the Double label value set in collectContoursData.
     */
    private SimpleFeatureType createContoursFeatureType() {
        if (contours_feature_type == null) {
            SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
            builder.setName("Contours");
            builder.setSRS(project.getProjectedEPSG());
            builder.add("Contour", LineString.class);
            builder.add("Value", Double.class);
            contours_feature_type = builder.buildFeatureType();
        }
        return contours_feature_type;
    }

    /**
     * Builds one rule with an optional point symbol and an optional name label.
     */
    private Style createStationStyle() {
        Rule rule = styleFactory.createRule();

        if (showSymbols) {
            Graphic gr = styleFactory.createDefaultGraphic();
            // Circle is the default and is kept for symbol 0 and for any value outside 1 to 5.
            Mark mark = styleFactory.getCircleMark();
            if (symbol == 1) {
                mark = styleFactory.getCrossMark();
            } else if (symbol == 2) {
                mark = styleFactory.getSquareMark();
            } else if (symbol == 3) {
                mark = styleFactory.getStarMark();
            } else if (symbol == 4) {
                mark = styleFactory.getTriangleMark();
            } else if (symbol == 5) {
                mark = styleFactory.getXMark();
            }
            mark.setStroke(styleFactory.createStroke(filterFactory.literal(foregroundColor),
                    filterFactory.literal(1)));
            mark.setFill(styleFactory.createFill(filterFactory.literal(backgroundColor)));
            // The default graphic's symbols are cleared so that only the chosen mark is drawn.
            gr.graphicalSymbols().clear();
            gr.graphicalSymbols().add(mark);
            gr.setSize(filterFactory.literal(symbolSize));

            PointSymbolizer sym = styleFactory.createPointSymbolizer(gr, null);
            rule.symbolizers().add(sym);
        }

        if (showNames) {
            // Labels move further out when symbols are drawn. Example: symbolSize 5 gives 7 + 5 /
            // 2 = 9 in integer arithmetic.
            int displ = 0;
            if (showSymbols) {
                displ = 7 + symbolSize / 2;
            }
            LabelPlacement lp = styleFactory.createPointPlacement(AnchorPoint.DEFAULT,
                    styleFactory.createDisplacement(
                    filterFactory.literal(0), filterFactory.literal(displ)),
                    Expression.NIL);
            Fill fill = styleFactory.createFill(filterFactory.literal(fontColor));
            TextSymbolizer tsym = styleFactory.createTextSymbolizer(fill, null, null,
                    filterFactory.property("Name"), lp, null);
            Font font = styleFactory.createFont(
                    filterFactory.literal("Serif"), filterFactory.literal("normal"),
                    filterFactory.literal("normal"), filterFactory.literal(fontSize));
            tsym.setFont(font);
            rule.symbolizers().add(tsym);
        }

        FeatureTypeStyle fts = styleFactory.createFeatureTypeStyle();
        fts.rules().add(rule);
        Style style = styleFactory.createStyle();
        style.featureTypeStyles().add(fts);
        return style;
    }

    /**
     * One feature type style holds two rules: labelled contours get the wider labelContourWidth
     * stroke and a value label, and the else rule draws every other contour with contourWidth.
     */
    private Style createContoursStyle() {
        Rule elserule = styleFactory.createRule();
        elserule.setElseFilter(true);
        Stroke stroke2 = styleFactory.createStroke(filterFactory.literal(contourColor),
                filterFactory.literal(contourWidth));
        LineSymbolizer sym2 = styleFactory.createLineSymbolizer(stroke2, null);
        sym2.setStroke(stroke2);
        elserule.symbolizers().add(sym2);
        ColorMap cm = createColorMap();
        Stroke stroke = styleFactory.createStroke(filterFactory.literal(contourColor),
                filterFactory.literal(labelContourWidth));
        LineSymbolizer sym = styleFactory.createLineSymbolizer(stroke, null);
        sym.setStroke(stroke);
        LinePlacement lp = styleFactory.createLinePlacement(filterFactory.literal(0));
        lp.setRepeated(true);
        Fill fill = styleFactory.createFill(filterFactory.literal(fontColor));
        FeatureTypeStyle fts = styleFactory.createFeatureTypeStyle();
        Rule rule = styleFactory.createRule();
        rule.symbolizers().add(sym);
        // The label halo is filled by the ColorAdapter function, which is given the grid's color
        // map and the contour value.
        Fill haloFill = styleFactory.createFill(filterFactory.function("ColorAdapter",
                new Expression[]{filterFactory.literal(cm), filterFactory.property("Value")}));
        Halo halo = styleFactory.createHalo(haloFill, filterFactory.literal(2));
        TextSymbolizer tsym = styleFactory.createTextSymbolizer(fill, null, halo,
                filterFactory.property("Value"), lp, null);
        Font font = styleFactory.createFont(
                filterFactory.literal("Serif"), filterFactory.literal("normal"),
                filterFactory.literal("normal"), filterFactory.literal(contourFontSize));
        tsym.setFont(font);
        // Sets a label priority of 10000 for the renderer's label conflict handling.
        tsym.setPriority(filterFactory.literal(10000));
        rule.symbolizers().add(tsym);
        // Applies only where Value is below nanvalue; unlabelled contours carry nanvalue itself,
        // so they fail this test and fall to the else rule.
        rule.setFilter(filterFactory.less(filterFactory.property("Value"),
                filterFactory.literal(nanvalue)));
        fts.rules().add(rule);
        fts.rules().add(elserule);
        Style style = styleFactory.createStyle();
        style.featureTypeStyles().add(fts);
        return style;
    }

    /**
     * Cancel gridding in progress
     *
     * @return True
     */
    public boolean cancel() {
        // The minimum-curvature loop checks this flag after each chunk; the gridding object that
        // is current at this moment is also told to cancel.
        cancelProgress = true;
        if (gridding != null) {
            gridding.cancelProgress();
        }
        // Always reports the cancel as accepted.
        return true;
    }
}
