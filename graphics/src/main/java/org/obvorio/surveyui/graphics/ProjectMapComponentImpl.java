package org.obvorio.surveyui.graphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JScrollPane;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.DefaultMapContext;
import org.geotools.map.Layer;
import org.geotools.map.MapContext;
import org.geotools.renderer.lite.StreamingRenderer;
import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.MapLayerDef;
import org.obvorio.surveyapi.Mapdef;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.editors.TcDesc;
import org.obvorio.surveyui.nodes.MapNode;
import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.layout.LayoutFactory;
import org.netbeans.api.visual.widget.ImageWidget;
import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;
import org.netbeans.spi.palette.PaletteController;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 *  Wrapper class for project maps. Loads, scales and positions the map, provides
 *  its printable representation, handles map zooming, loads the relevant
 *  <i>Palette Elements</i> and provides API for integration with Netbeans
 *  platform. The map is plotted when the UI is ready, while map data and
 *  layers are loaded in a worker thread.
 */
public class ProjectMapComponentImpl extends TopComponent implements TcDesc,
        PropertyChangeListener, ComponentListener,
        Scene.SceneListener, Serializable{

    /**
     * The value is inches per metre (1 / 0.0254), so a length in metres times INCH2M gives inches;
     * together with dpi and scale it turns map metres into pixels.
     */
    private final static double INCH2M = 39.37007874015748;

    /** InstanceContent holding the TopComponent transient data */
    private InstanceContent content;
    
    /** Scroll pane holding the map drawing widget */
    JScrollPane scrollPane;

    /** MapNode linked to this ProjectMap window */
    MapNode node = null;

    /** Project with the data for the map */
    Project project = null;

    /** MapContext holding map layers data */
    MapContext map;

    /** GeoTools Layer for the stations locations. It is the topmost Layer in the
     * map */
    private Layer stationsLayer = null;

    /** Color scale Widget to display reference color scale parallel to the map
      */
    private Widget colorScaleWidget = null;

    /** Scene for holding the map drawing widget in ScrollPane */
    private Scene scene;
    
    /** Map Layer */
    private LayerWidget mapLayer;

    /** Chart Layer */
    private LayerWidget chartLayer;

    /** Messge Layer */
    private LayerWidget messageLayer;

    /** Map frame with the map Image Widget */
    private MapFrame chart;

    /** Left margin in pixels */
    private int leftMargin = 30;

    /** Right margin in pixels */
    private int rightMargin = 30;

    /** Top margin in pixels */
    private int topMargin = 30;

    /** Bottom margin in pixels */
    private int bottomMargin = 30;

    /** Minimum width in pixels */
    private int minWidth = 300;

    /** Minimum height in pixels */
    private int minHeight = 300;

    /** Margin for map content, do not draw features which are within the margin
      */
    private int mapMargin = 22;

    /** X-axis ticks */
    private int xtick = 0;

    /** Y-axis ticks */
    private int ytick = 0;

    /** DecimalFormat for X axis labels */
     private DecimalFormat xFormat = new DecimalFormat("#,##0");

    /** DecimalFormatSymbols for X axis labels */
    DecimalFormatSymbols dfs = xFormat.getDecimalFormatSymbols();

    /** DecimalFormat for Y axis labels */
    private DecimalFormat yFormat = new DecimalFormat("#,##0");

    /** Layers to display in this ProjectMap, names and ProjectMapLayer objects
       */
    private TreeMap<String, ProjectMapLayer> mapLayers = new TreeMap();

    /** If autoFit=true in Mapdef, fit the map to the window */
    private boolean autoFit = true;

    /** Drawing dpi - (for preview) */
    private double dpi = 150;

    /** Map scale - (for preview) */
    private int scale = 10000;

    /** Hide stations marked as Bases */
    private boolean hideBases;

    /** Show stations without readings */
    private boolean showStationsWithoutReadings = false;

    /** Draw color scale reference for data visualization */
    private boolean drawColorScale = false;

    /** Width of the color scale in pixels, if shown */
    private int colorScaleWidth = 100;

    /** Height of the color scale in pixels, if shown */
    private int colorScaleHeight = 500;

    /** Palette for this ProjectMapComponentImpl */
    PaletteController palette = null;

    /** static processor for blocking operations */
    static private RequestProcessor processor = new RequestProcessor("ProjectMapComponent");

    /** Current zoom factor and multiplier */
    private double currentZoom = 1;

    /** Name of the layer currently being generated */
    private String inProgressText = "";

    /** Private constructor passing map InstanceContent to super */
    private ProjectMapComponentImpl(InstanceContent content) {
        super(new AbstractLookup(content));
        this.content = content;
    }

    /** Constructor that instantiates InstanceContent that serves to the superclass
       Lookup */
    public ProjectMapComponentImpl() {
        // Field initializers, including xFormat and dfs, have already run by the time the body
        // continues after this call.
        this(new InstanceContent());

        // Build separator for X and Y axis label displays
        dfs.setGroupingSeparator(' ');
        // getDecimalFormatSymbols returns a copy, so the space separator only takes effect once
        // the symbols are set back on each format. With it, 1234567 is printed as "1 234 567".
        xFormat.setDecimalFormatSymbols(dfs);
        yFormat.setDecimalFormatSymbols(dfs);

        // Initialize the Scene
        scene = new Scene();
        scene.setLayout(LayoutFactory.createAbsoluteLayout());
        mapLayer = new LayerWidget(scene);
        chartLayer = new LayerWidget(scene);
        messageLayer = new LayerWidget(scene);
        // Children are painted in the order added, so the frame and axes draw over the map image
        // and the progress message draws over both.
        scene.addChild(mapLayer);
        scene.addChild(chartLayer);
        scene.addChild(messageLayer);

        // Construct MapFrame and populate it with margins, sizes and ticks
        chart = new MapFrame(chartLayer);

        // The values are copied into the MapFrame once. Changing the margin fields later does not
        // reach the chart.
        chart.leftMargin = leftMargin;
        chart.rightMargin = rightMargin;
        chart.topMargin = topMargin;
        chart.bottomMargin = bottomMargin;
        chart.mapMargin = mapMargin;
        chart.minWidth = minWidth;
        chart.minHeight = minHeight;
        chart.xtick = xtick;
        chart.ytick = ytick;

        // Create the ScrollPane
        scrollPane = new JScrollPane(scene.createView());
        // Resizing the scroll pane triggers a replot, because the auto-fitted map size depends on
        // the window size.
        scrollPane.addComponentListener(this);

        // Add the ScrollPane to the Top Component
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));

        // Add pan and zoom actions to the Scene
        scene.getActions().addAction(ActionFactory.createPanAction());
        // A zoom step changes the Scene zoom factor. sceneRepaint folds it into currentZoom and
        // re-renders the map instead of scaling the bitmap.
        scene.getActions().addAction(ActionFactory.createCenteredZoomAction(1.2));
        scene.setToolTipText("Press mouse wheel to pan, ctrl-wheel to zoom.");
        scene.getView().putClientProperty("print.printable", Boolean.TRUE); 

        scene.addSceneListener(this);
    }

    /**
     * Set the MapNode for this Component
     * @param node
     */
    public void setNode(Node node) {
        // The class must be exactly MapNode; acceptsType rejects subclasses.
        if (acceptsType(node.getClass())) {
            if (this.node != null) {
                content.remove(this.node);
            }
            if (palette != null) {
                content.remove(palette);
            }
            this.node = (MapNode) node;
            if (node != null) {
                
                palette = MapPaletteSupport.createPalette(this.node);
                content.add(node);
                content.add(palette);

                // Without a Project in the node's lookup, no map is built. The node and palette
                // stay in the lookup.
                project = node.getLookup().lookup(Project.class);
                if (project == null) {
                    return;
                }
                if (map != null) {
                    map.dispose();
                }
                scene.getView().putClientProperty("print.name", node.getDisplayName());
                // Dropping the cached layers forces every layer of the new node's Mapdef to be
                // regenerated.
                mapLayers.clear();
                replotMap();
            }
        }
    }

    /**
     * Plot the map into the Scene
     */
    synchronized private void plotMap() {

        // While layers are still being generated, a message is shown and the map is drawn from
        // whatever layers are ready. Each call adds another label at the same position until the
        // progress ends.
        if (layersInProgress) {
            LabelWidget message = new LabelWidget(scene);
            message.setLabel(" Generating map. Please wait... " + inProgressText);
            Font font = new Font("Serif", Font.BOLD, 20);
            message.setFont(font);
            message.setBackground(Color.white);
            message.setForeground(Color.blue);
            message.setOpaque(true);
            message.setPreferredLocation(new Point(leftMargin + 20, topMargin + 80));
            messageLayer.addChild(message);
            scene.validate();
        }

        if (map == null) {
            return;
        }

        // Reset area of interest to data bounds and expand by 5% X and Y
        ReferencedEnvelope area = null;
        // The last layer added has the highest index, which makes it the topmost.
        if (stationsLayer == null) {
            area = map.getLayer(map.getLayers().length - 1).getBounds();
        } else {
            area = stationsLayer.getBounds();
        }
        // Without any station to show the area is empty and there is nothing to draw.
        if (area.isNull()) {
            mapLayer.removeChildren();
            messageLayer.removeChildren();
            return;
        }
        // expandBy adds the margin on each side. A 2000 m wide area gets 100 m on the left and
        // right and becomes 2200 m wide.
        area.expandBy(area.getWidth() / 20.0, area.getHeight() / 20.0);
        map.setAreaOfInterest(area);
        mapLayer.removeChildren();
        
        // Compute size of the Image
        ReferencedEnvelope bounds = map.getAreaOfInterest();
        chart.xmin = bounds.getMinX();
        chart.xmax = bounds.getMaxX();
        chart.ymin = bounds.getMinY();
        chart.ymax = bounds.getMaxY();
        // Auto-fit keeps the map's aspect ratio and fills the window along the tighter axis.
        if (autoFit) {
            double screenWidth = getWidth() - leftMargin - rightMargin;
            double screenHeight = getHeight() - topMargin - bottomMargin;
            double mapRatio = bounds.getWidth() / bounds.getHeight();
            double screenRatio = screenWidth / screenHeight;
            // Map wider than the screen area: the width fills the window, and the height becomes
            // screenWidth / mapRatio plus margins. Example: a window of 800x600 with 30 px margins
            // gives 740x540. A 2000x1000 m map then gets width 800 and height 740/2 + 60 = 430.
            if (mapRatio > screenRatio) {
                chart.width = getWidth();
                chart.height = screenHeight * screenRatio / mapRatio + topMargin + bottomMargin;
            } else {
                chart.width = screenWidth * mapRatio / screenRatio + leftMargin + rightMargin;
                chart.height = getHeight();
            }
        } else {
            // Fixed scale: metres are converted to inches on paper, then to pixels. Example: 1000
            // m at 1:10000 and 150 dpi gives 1000 * 39.37 / 10000 * 150 ≈ 590.6 px, plus 60 px of
            // margins.
            chart.width = (INCH2M * (chart.xmax - chart.xmin)
                    / scale * dpi + leftMargin + rightMargin);
            chart.height = (INCH2M * (chart.ymax - chart.ymin)
                    / scale * dpi + topMargin + bottomMargin);
        }
        // The zoom multiplies the whole size, margins included.
        chart.width *= currentZoom;
        chart.height *= currentZoom;

        // Compute the step interval
        chart.xstep = Math.max(findStep(chart.xmax - chart.xmin),
                findStep(chart.ymax - chart.ymin));
        // Both axes use the larger of the two steps, so ticks are equally spaced in X and Y.
        chart.ystep = chart.xstep;
        // Compute the first tick
        chart.xstart = (Math.floor(chart.xmin / chart.xstep) + 1.0) * chart.xstep;
        // Each start is the first multiple of the step strictly above the minimum. With xmin 1234
        // and step 50 it is 25 * 50 = 1250. With xmin exactly 1250, the first tick is 1300.
        chart.ystart = (Math.floor(chart.ymin / chart.ystep) + 1.0) * chart.ystep;
        chart.xFormat = xFormat;
        chart.yFormat = yFormat;

        // Create the map image
        if (chart.width <= leftMargin + rightMargin) {
            // BufferedImage rejects a width or height below 1, so the plot area is kept at least
            // one pixel in each direction.
            chart.width = leftMargin + rightMargin + 1;
        }
        if (chart.height <= topMargin + bottomMargin) {
            chart.height = topMargin + bottomMargin + 1;
        }
        // The image sits inside the margins, and the MapFrame draws axes and labels in the margin
        // space.
        final Point mapLocation = new Point(leftMargin, topMargin);
        final Dimension mapSize = new Dimension((int) chart.width - leftMargin - rightMargin,
                (int) chart.height - topMargin - bottomMargin);
        BufferedImage mapImage = new BufferedImage(mapSize.width, mapSize.height,
                BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D graphics = mapImage.createGraphics();
        StreamingRenderer renderer = new StreamingRenderer();

        // Set the rendering hints for the renderer
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_ON);
        renderer.setJava2DHints(hints);
        Map rendererParams = new HashMap();
        rendererParams.put("optimizedDataLoadingEnabled", new Boolean(true));
        renderer.setRendererHints(rendererParams);
        renderer.setContext(map);

        // Paint the map
        renderer.paint(graphics, new Rectangle(mapSize.width, mapSize.height), bounds);
        graphics.dispose();
        final ImageWidget mapWidget = new ImageWidget(scene, mapImage);
        mapWidget.setPreferredLocation(mapLocation);
        mapWidget.setPreferredSize(mapSize);
        mapLayer.addChild(mapWidget);
        scene.validate();
        // The frame is plotted after the image widget is added and validated.
        chart.plotChart();

        if (colorScaleWidget != null) {
            // The colour scale goes 10 px right of the chart and is centred vertically on it.
            colorScaleWidget.setPreferredLocation(new Point((int) (chart.width + 10), 
                    (int) (chart.height/2 - colorScaleHeight / 2)));
            chartLayer.addChild(colorScaleWidget);
            chartLayer.revalidate(true);
        }
        // The progress message stays until a plot happens with no layer in progress.
        if (!layersInProgress) {
            messageLayer.removeChildren();
        }
        scene.validate();
    }

    /**
     * Create GeoTools MapContext for the project. Layers created for a mapdef
     * are kept, therefore layers which have been created already are reused
     * and not regenerated.
     */
    synchronized public void createMap() {
        // A new MapContext is built on every call. Only the ProjectMapLayer objects in mapLayers
        // persist between calls.
        map = new DefaultMapContext();
        if (node != null) {
            Mapdef mapdef = node.getLookup().lookup(Mapdef.class);
            TreeMap<Integer, Layer> tempLayers = new TreeMap();
            // The Stations layer is requested before any other layer, so its generation starts
            // first. The loop below then skips it because it is already in mapLayers.
            String layerName = "Stations"; // First generate station layer
            if (mapdef.getLayers().containsKey(layerName)) {
                if (!mapLayers.containsKey(layerName)) {
                    ProjectMapLayer layer = new ProjectMapLayer(project,
                        mapdef.getLayers().get(layerName),
                            hideBases, showStationsWithoutReadings);
                    mapLayers.put(layerName, layer);
                    // Layer creation is started with this component passed in. Until its layers
                    // exist, the map is marked as in progress.
                    layer.createLayers(ProjectMapComponentImpl.this);
                    layersInProgress = true;
                }
            }
            // Only names not yet in mapLayers get a new ProjectMapLayer. Existing ones are reused
            // until mapLayers is cleared.
            for (layerName = mapdef.getLayers().isEmpty() ? null : mapdef.getLayers().firstKey();
                    layerName != null; layerName = mapdef.getLayers().higherKey(layerName)) {
                if (!mapLayers.containsKey(layerName)) {
                    ProjectMapLayer layer = new ProjectMapLayer(project,
                        mapdef.getLayers().get(layerName),
                            hideBases, showStationsWithoutReadings);
                    mapLayers.put(layerName, layer);
                    layer.createLayers(ProjectMapComponentImpl.this);
                    layersInProgress = true;
                }
            }
            layerName = mapLayers.isEmpty() ? null : mapLayers.firstKey();
            stationsLayer = null;
            colorScaleWidget = null;
            while (layerName != null) {
                Layer[] layers = mapLayers.get(layerName).getLayers();
                if (layers != null) {
                    for (int i = 0; i < layers.length; i++) {
                        Layer layer = layers[i];
                        // Draw order comes from the layer's index plus its position, not from its
                        // name. A later entry with the same key replaces the earlier one.
                        int index = mapLayers.get(layerName).index + i;
                        tempLayers.put(index, layer);

                        // An index of 20 or more marks the stations layer. If several qualify, the
                        // last one visited wins.
                        if (mapLayers.get(layerName).index >= 20) {
                            stationsLayer = layer;
                        } else if (drawColorScale) {
                            // The widget is recreated for each non-stations sub-layer, so with
                            // several such layers the last one in name order is the one shown.
                            colorScaleWidget = mapLayers.get(layerName).createColorScaleWidget(
                                    scene, colorScaleWidth, colorScaleHeight);
                        }
                        if (mapLayers.get(layerName).isGriddingInProgress()) {
                            layersInProgress = true;
                        }
                    }
                } else {
                    // getLayers returned null, meaning the layer is not generated yet.
                    layersInProgress = true;
                }
                layerName = mapLayers.higherKey(layerName);
            }
            if (!tempLayers.isEmpty()) {

                // Layers are added in ascending key order, so higher keys draw on top.
                Integer i = tempLayers.firstKey();
                while (i != null) {
                    map.addLayer(tempLayers.get(i));
                    i = tempLayers.higherKey(i);
                }
                
                // Reset area of interest to data bounds and expand by 5% X and Y
                ReferencedEnvelope area = null;
                if (stationsLayer == null) {
                    area = map.getLayer(map.getLayers().length - 1).getBounds();
                } else {
                    area = stationsLayer.getBounds();
                    // Here only the stations bounds get the 5% margin on each side.
                    area.expandBy(area.getWidth() / 20, area.getHeight() / 20);
                }
                map.setAreaOfInterest(area);
            } else {
                // A null map makes plotMap draw nothing but the progress message.
                map = null;
            }
        }
    }
    
    /**
     * Get Scene where this ProjectMap is drawn
     * @return Scene where this ProjectMap is drawn
     */
    public Scene getScene() {
        return scene;
    }

    /**
     * Compute the step size of axis ticks
     * @param interval
     * @return
     */
    static double findStep(double interval) {
        // A zero range returns 0. The interval is expected to be non-negative.
        if (interval == 0) {
            return 0;
        }
        double step = 1;
        while (10 * step > interval) {    //step too big
            step /= 10;
        }
        while (100 * step < interval) {  //step too small
            step *= 10;
        }
        // After the loops, step <= interval / 10 <= 10 * step. Multiplying by 2 and then by 2.5
        // picks a step of 1, 2 or 5 times a power of ten.
        if (10 * step < interval) {
            step *= 2;
        }
        if (12 * step < interval) {
            step *= 2.5;
        }
        // Example: for 350, step ends at 10, then becomes 20 (since 100 < 350), then 50 (since 240
        // < 350), which gives 7 ticks. For 0.5, the result is 0.05.
        return step;
    }

    /**
     * Parse the Mapdef parameters
     */
    private void parseParams() {
        Mapdef mapdef = node.getLookup().lookup(Mapdef.class);
        FSPMap<String, String> parameters = mapdef.getParameters();
        // Only keys present change a field, so settings from earlier calls persist. parseBoolean
        // gives false for anything other than "true", ignoring case.
        if (parameters.containsKey("autofit")) {
            autoFit = Boolean.parseBoolean(parameters.get("autofit"));
        }
        if (parameters.containsKey("scale")) {
            // scale and dpi must be integer strings; anything else makes parseInt throw
            // NumberFormatException.
            scale = Integer.parseInt(parameters.get("scale"));
        }
        if (parameters.containsKey("dpi")) {
            dpi = Integer.parseInt(parameters.get("dpi"));
        }
        if (parameters.containsKey("hidebases")) {
            hideBases = Boolean.parseBoolean(parameters.get("hidebases"));
        }
        if (parameters.containsKey("showstationswithoutreadings")) {
            showStationsWithoutReadings =
                    Boolean.parseBoolean(parameters.get("showstationswithoutreadings"));
        }
        if (parameters.containsKey("drawcolorscale")) {
            drawColorScale = Boolean.parseBoolean(parameters.get("drawcolorscale"));
        }
    }

    /**
     * Returns true if this Component can be used in Netbeans Platform. It asks
     * by providing Class of a Netbeans Node. However, this class only uses
     * MapNode. With any other class, it will return false.
     * @param type the Class of a Node to be used
     * @return true if this Component can use Node of the provided Class
     */
    @Override
    public boolean acceptsType(Class type) {
        if (type.equals(MapNode.class)) {
            return true;
        }
        return false;
    }

    /** This is an external window, thus this method returns PERSISTENCE_NEVER
     * @return PERSISTENCE_NEVER
     */
    @Override
    public int getPersistenceType() {
        // The window is not restored in a later session.
        return TopComponent.PERSISTENCE_NEVER;
    }

    /** This method returns the title of this window. It is the same as
     * DisplayName of the MapNode associated with this window.
     * @return the title of this window
     */
    @Override
    public String getDisplayName() {
        if (node != null) {
            return node.getDisplayName();
        } else {
            return "Project map";
        }
    }         

    /** This method returns the ImageIcon of this window. It is the same as
     * Icon of the MapNode associated with this window.
     * @return the Image icon of this window
     */
    @Override
    public Image getIcon() {
        return node.getIcon(BeanInfo.ICON_COLOR_16x16);
    }

    /** This method returns the HelpCtxt of this window: maps-palette-tools
     * @return HelpCtx("maps-palette-tools")
     */
    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("maps-palette-tools");
    }

    /** This method returns unique ID of this window
     * @return unique ID
     */
    @Override
    public String preferredID() {
        if (node == null) {
            return "ProjectMap";
        } else {
            // The node name is appended so that windows for different maps get distinct IDs.
            return "ProjectMap" + node.getName();
        }
    }

    /** This method returns all actions associated with this window. It is
     * the same set of MapNode Actions.
     * @return a set of MapNode actions
     * @see MapNode#getActions(boolean) 
     */
    @Override
    public Action[] getActions() {
        return node.getActions(true);
    }

    /**
     * Subscribe for notification of data changes in this project and open the
     * map properties component
     */
    @Override
    public void componentActivated() {
        super.componentActivated();
        replotMap();
        // The listener is weak, so the project's change support does not keep this window alive.
        project.getChangeSupport().addPropertyChangeListener(
                WeakListeners.propertyChange(this, node));
        if (MapPaletteSupport.propsComponent != null) {
            MapPaletteSupport.propsComponent.open();
        }
    }

    /**
     * Unsubscribe from notification of data changes in this project, clear
     * the palette selection and close the map properties component
     */
    @Override
    public void componentDeactivated() {
        super.componentDeactivated();
        project.getChangeSupport().removePropertyChangeListener(
                WeakListeners.propertyChange(this, node));
        if (palette != null) {
            palette.clearSelection();
            if (MapPaletteSupport.propsComponent != null) {
                MapPaletteSupport.propsComponent.close();
            }
        }
    }

    /**
     * Handle the changes in the project data: schedule the map re-drawing if the
     * project was changed.
     * @param evt
     */
    @Override
    synchronized public void propertyChange(PropertyChangeEvent evt) {

        // A halted gridding run (new value null) or a changed data point makes the cached layers
        // stale. They are all dropped so the next replot regenerates them.
        if ((evt.getPropertyName().equalsIgnoreCase("grid")
                && evt.getNewValue() == null) || evt.getPropertyName().equalsIgnoreCase("put")) {
            // Clear all layers if gridding was halted or a data point was changed
           if (map != null) {
               map.dispose();
           }
           mapLayers.clear();
           inProgressText = "";
        }

        // This check comes after the clearing above, so a halt still clears the layers. Other grid
        // events are dropped while a layer is being generated.
        if (!"".equals(inProgressText) && evt.getPropertyName().equals("grid")) {
            // Ignore grid properties change if there is a layer being generated
            return;
        }

        if (evt.getPropertyName().equalsIgnoreCase("layerInProgress") &&
                evt.getNewValue() != null) {
            inProgressText = (String) evt.getNewValue();
        }

        // The Stations layer finishing while another layer is still in progress causes no replot.
        if (evt.getPropertyName().equals("layerReady") && !"".equals(inProgressText) &&
                "Stations".equals(evt.getOldValue())) {
            // Ignore layer change event when the Stations layer finished generating
            // while another layer is still in progress
            return;
        }

        replotMap();
    }

    /**
     * Handle the changes in the project data: schedule the map re-drawing if the
     * size of this ProjectMap was changed.
     * @param e
     */
    @Override
    public void componentResized(ComponentEvent e) {
        replotMap();
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    // Holds a value true if a replot request was made in the last 100 ms
    private boolean replotScheduled = false;

    // Holds a value true replotting is in progress
    private boolean replotting = false;

    // Holds a value true if layers of this ProjectMap are being generated
    private boolean layersInProgress = false;

    /**
     * Return value of replotting
     * @return true if replotting is in progress
     */
    synchronized public boolean isReplotting() {
        return replotting;
    }

    /**
     * This is the main method use to (re)draw the map in the Swing event dispatch
     * thread (AWT)
     */
    synchronized private void replotMap() {

        // Use the 100 ms counter to prevent
        // multiple replots when multiple replot requests are received.
        // in this case, if the first request was less than 100 ms ago,
        // return. If more than 100 ms passed since the last replot request
        // replot the map.
        if (replotScheduled) {
            // A worker is already queued and has not started. It will handle this request.
            return;
        }
        replotScheduled = true;
        replotting = true;
        // The processor is static, so all map windows share it.
        processor.post(new Runnable() {

            @Override
            public void run() {
                // Start of the worker thread
                synchronized (ProjectMapComponentImpl.this) {
                    // The flag is cleared before the pause so that any request arriving during the
                    // 100 ms queues a new worker.
                    replotScheduled = false;
                } // End of synchronized
                try { // Wait to receive subsequent map drawing requests
                    // Requests arriving within 100 ms are merged into one replot.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Exceptions.printStackTrace(ex);
                }
                synchronized (ProjectMapComponentImpl.this) {
                    // A newer worker is queued and will do the drawing, so this one stops.
                    if (replotScheduled) { // Exit drawing the map if more requests has been posted
                        return;
                    }
                }

                // Initialize drawing the map
                layersInProgress = false;
                // Parameters and layers are prepared off the UI thread, and the drawing itself
                // runs once the UI is ready.
                parseParams(); // App-specific parameters from the Mapdef
                createMap(); // Create MapContext
                WindowManager.getDefault().invokeWhenUIReady(new Runnable() {

                    @Override
                    public void run() {
                        plotMap(); // Plot map
                        synchronized(ProjectMapComponentImpl.this) {
                            // replotting stays true while another replot is queued or layers are
                            // still generating.
                            if (!replotScheduled && !layersInProgress) {
                                replotting = false;
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void sceneRepaint() {
        // A zoom of 1.2 applied twice gives currentZoom 1.44. Resetting the Scene zoom to 1 stops
        // the next repaint from applying it again.
        if (scene.getZoomFactor() != 1) {
            // Scene zoom was used. Note zoom factor and set Scene zoom to 1
            currentZoom *= scene.getZoomFactor();
            scene.setZoomFactor(1);
            replotMap();
        }
    }

    @Override
    public void sceneValidating() {
    }

    @Override
    public void sceneValidated() {
    }
}
