/*
 * Plots one survey line as stacked charts against distance along the line: the Bouguer anomaly
 * (simple and, where available, complete), optionally the anomaly recomputed with a density
 * derived from the line, and station elevation. setNode loads the line's stations, orders them by
 * name and keys each by its cumulative distance, which both passes of plotGraph then walk in
 * ascending order. Resizes, activation and line property changes all go through scheduleReplot,
 * which only acts while the element is active and runs plotGraph twice, clearing the scene and
 * then repositioning it, on the window system's UI thread. The stations map, the scene and the
 * plotComputedDensity flag are the state these methods share.
 */
package org.obvorio.surveyui.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.obvorio.surveyapi.Line;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyapi.Station;
import org.obvorio.surveyui.editors.ViewDesc;
import org.obvorio.surveyui.nodes.LineNode;
import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.PopupMenuProvider;
import org.netbeans.api.visual.layout.LayoutFactory;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.Widget;
import org.netbeans.api.visual.widget.general.IconNodeWidget;
import org.netbeans.core.spi.multiview.CloseOperationState;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.netbeans.core.spi.multiview.MultiViewElementCallback;
import org.openide.awt.UndoRedo;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Acts both as the view descriptor (createElement returns this instance) and as the multi-view
 * element, and it listens to its own size changes and to property changes of the displayed line.
 */
public class LineGraphTopComponent extends JScrollPane implements ViewDesc,
        MultiViewElement, ComponentListener, PropertyChangeListener,
        Serializable {

    /**
     * Value reported by getOrder.
     */
    public static final int ORDER = 20;
    private final static BasicStroke bstroke = new BasicStroke();
    /**
     * Dashed copy of the default stroke (10 on, 10 off, phase 0), used only for the
     * computed-density edges so they differ from the solid edges of the same colour.
     */
    private final static Stroke stroke =
            new BasicStroke(bstroke.getLineWidth(),
            bstroke.getEndCap(),
            bstroke.getLineJoin(),
            bstroke.getMiterLimit(),
            new float[]{10, 10},
            0);
    /**
     * Set by setNode; plotGraph, getIcon, getActions and getLookup dereference it without a check,
     * so setNode must run before any of them.
     */
    LineNode lineNode = null;
    private LineGraphScene scene;
    /**
     * Pixel margins handed to the charts; topMargin is also the offset from which the chart bands
     * are divided in plotGraph.
     */
    private final int topMargin = 50;
    private final int bottomMargin = 50;
    private final int leftMargin = 50;
    private final int rightMargin = 25;
    private JPopupMenu menu = new JPopupMenu();
    /**
     * Maps a padded sort key to the station's name. The padding right-aligns names to 20
     * characters, so shorter names sort first and "9" comes before "10"; a name longer than 20
     * keeps only its last 20 characters, so two such names with the same ending share one entry.
     */
    private TreeMap<String, String> stations_list = new TreeMap<String, String>();
    /**
     * Distance along the line mapped to its station. Two stations with the same cumulative
     * distance, such as coincident positions, share one key and the later put replaces the earlier
     * one.
     */
    private TreeMap<Double, Station> stations = new TreeMap<Double, Station>();
    /**
     * Read on every replot; when true plotGraph adds a third chart and the widgets whose ids carry
     * a "d".
     */
    public boolean plotComputedDensity = false;

    /**
     * Builds the scene and the shared popup menu; nothing is drawn until the element is activated,
     * because replot starts false and scheduleReplot does nothing until componentActivated sets
     * it.
     */
    public LineGraphTopComponent() {

        scene = new LineGraphScene();
        // Absolute layout makes the preferred locations set in plotGraph act as pixel positions in
        // the scene.
        scene.setLayout(LayoutFactory.createAbsoluteLayout());

        JMenuItem item;

        item = new JMenuItem(new ComputeReductionDensityAction(this));
        item.setText("Toggle show computed reduction density");
        menu.add(item);

        item = new JMenuItem(new SaveLineGraphAction(this));
        item.setText("Save plot");
        menu.add(item);

        // The popup action is on the scene as a whole, and PopupProvider hands back this one menu
        // for every widget and point.
        scene.getActions().addAction(ActionFactory.createPopupMenuAction(new PopupProvider()));
        setViewportView(scene.createView());

        // Resizes reach componentResized, which schedules a replot sized to the new bounds.
        addComponentListener(this);
        // printing support
        putClientProperty("print.printable", Boolean.TRUE);
    }

    /**
     * Draws the plot in two walks over the stations: the first finds the data bounds, the second
     * places station widgets, pins and connecting edges through the charts' coords. With clear
     * true the scene is emptied first; called again with false, it reuses the widgets just
     * created, which by then have a laid-out size so labels can be centred.
     */
    protected void plotGraph(boolean clear) {
        if (clear) {
            // clear
            clearScene();
        }

        // Plot size is the component size less 20 pixels, floored at 300; a 250 by 800 component
        // gives width 300 and height 780.
        int width = this.getWidth() - 20;
        int height = this.getHeight() - 20;
        if (width < 300) {
            width = 300;
        }
        if (height < 300) {
            height = 300;
        }

        // compute min and max elevation and bouguer anomaly
        double min_x = 0, max_x = 0;
        double min_bouguer = 0, max_bouguer = 0;
        double min_bouguerd = 0, max_bouguerd = 0;
        double min_elevation = 0, max_elevation = 0;
        // Only assigned when plotComputedDensity is set; they keep their last value between
        // stations.
        Double bad = null;
        Double cbad = null;

        Project project =
                lineNode.getLookup().lookup(Project.class);
        Line line = lineNode.getLookup().lookup(Line.class);
        // Computed on each replot even when the computed-density chart is hidden, because the
        // second walk also computes the density-based values for every station.
        double computedDensity = line.computeReductionDensity(project);

        boolean anyReading = false;
        Double d = null;
        if (!stations.isEmpty()) {
            d = stations.firstKey();
        }
        while (d != null) {
            Station st = stations.get(d);
            // Only stations whose state is at least 30 are plotted; the second walk uses the same
            // test, so bounds and points cover the same stations.
            if (st.getState() >= 30) {
                // is station in line
                double x = d.doubleValue();
                double elevation = st.getElevation();
                Double ba = st.computeBouguerAnomaly(project);
                Double cba = st.computeCompleteBouguerAnomaly(project);
                if (plotComputedDensity) {
                    bad = st.computeBouguerAnomaly(project, computedDensity);
                    cbad = st.computeCompleteBouguerAnomaly(project, computedDensity);
                }

                // is complete Bouguer anomaly available 
                boolean complete = false;
                // A station with neither anomaly is skipped entirely, including its elevation, so
                // it neither widens the bounds nor gets a point.
                if (cba != null) {
                    complete = true;
                } else if (ba == null) {
                    // no data at this station
                    d = stations.higherKey(d);
                    continue;
                }

                // is complete Bouguer anomaly available for computed density plot
                boolean completed = false;
                if (plotComputedDensity && cbad != null) {
                    completed = true;
                }

                // The first usable station seeds every bound, so an all-negative anomaly series
                // gets a negative minimum instead of being pinned to zero.
                if (!anyReading) {
                    anyReading = true;
                    min_x = x;
                    max_x = x;
                    min_bouguer = ba;
                    max_bouguer = ba;
                    if (complete) {
                        max_bouguer = cba;
                    }
                    if (plotComputedDensity) {
                        min_bouguerd = bad;
                        max_bouguerd = bad;
                        if (completed) {
                            max_bouguerd = cbad;
                        }
                    }
                    min_elevation = elevation;
                    max_elevation = elevation;
                } else {
                    max_x = Math.max(x, max_x);
                    min_x = Math.min(x, min_x);
                    // bouguer anomaly
                    if (complete) {
                        // Maxima come from the complete anomaly where it exists and otherwise from
                        // the simple one, while minima always come from the simple anomaly.
                        max_bouguer = Math.max(max_bouguer, cba);
                    } else {
                        max_bouguer = Math.max(max_bouguer, ba);
                    }
                    min_bouguer = Math.min(min_bouguer, ba);
                    if (plotComputedDensity) {
                        if (complete) {
                            max_bouguerd = Math.max(max_bouguerd, cbad);
                        } else {
                            max_bouguerd = Math.max(max_bouguerd, bad);
                        }
                        min_bouguerd = Math.min(min_bouguerd, bad);
                    }
                    // elevation
                    max_elevation = Math.max(max_elevation, elevation);
                    min_elevation = Math.min(min_elevation, elevation);
                }
            }
            d = stations.higherKey(d);
        }

        // Returns before any chart is configured or painted, so with clear set the view is left
        // empty.
        if (!anyReading) {
            return; // no data to be shown
        }

        // Rounds each range outward to whole steps. For x from 0 to 1234, getStep gives 100,
        // doubled to 200 since 12.34 intervals exceed 10, so the axis runs 0 to 1400. old_min
        // keeps the unrounded minimum so that getMax computes the same step as getStep;
        // overwriting min_x first would change the delta.
        double xstep = getStep(min_x, max_x);
        double old_min = min_x;
        min_x = getMin(old_min, max_x);
        max_x = getMax(old_min, max_x);
        // bouguer anomaly
        double bouguerStep = getStep(min_bouguer, max_bouguer);
        old_min = min_bouguer;
        min_bouguer = getMin(old_min, max_bouguer);
        max_bouguer = getMax(old_min, max_bouguer);
        // bouguer anomaly with computed density
        double bouguerStepd = 0;
        if (plotComputedDensity) {
            bouguerStepd = getStep(min_bouguerd, max_bouguerd);
            old_min = min_bouguerd;
            min_bouguerd = getMin(old_min, max_bouguerd);
            max_bouguerd = getMax(old_min, max_bouguerd);
        }
        // elevation
        double elevationStep = getStep(min_elevation, max_elevation);
        old_min = min_elevation;
        min_elevation = getMin(old_min, max_elevation);
        max_elevation = getMax(old_min, max_elevation);

        // make line plot
        Chart bouguerChart = scene.getBouguerChart();
        Chart elevationChart = scene.getElevationChart();
        Chart bouguerChartd = scene.getBouguerChartd();

        // compute geometry of plot layers
        int numCharts = 2;
        if (plotComputedDensity) {
            numCharts++;
        }
        bouguerChart.bottomMargin = topMargin + height - height / numCharts;
        bouguerChart.topMargin = topMargin;
        bouguerChart.leftMargin = leftMargin;
        bouguerChart.rightMargin = rightMargin;
        elevationChart.bottomMargin = bottomMargin;
        elevationChart.topMargin = topMargin + height - height / numCharts;
        elevationChart.leftMargin = leftMargin;
        elevationChart.rightMargin = rightMargin;

        // compute main chart properties (Bouguer anomaly layer)
        bouguerChart.xmin = min_x;
        bouguerChart.xmax = max_x;
        bouguerChart.xstep = xstep;
        // Both axis positions are set to the rounded minima, so each axis sits at the low end of
        // the other's range.
        bouguerChart.yAxis = min_x;
        bouguerChart.ymin = min_bouguer;
        bouguerChart.ymax = max_bouguer;
        bouguerChart.ystep = bouguerStep;
        bouguerChart.xAxis = min_bouguer;
        bouguerChart.width = width;
        bouguerChart.height = height;
        bouguerChart.yFormat = new DecimalFormat("0.000");
        bouguerChart.xFormat = new DecimalFormat("0");
        bouguerChart.title = "Line " + lineNode.getName();
        bouguerChart.xLabel = "Distance [m]";
        bouguerChart.yLabel = "Bouguer anomaly [mGal]";

        if (plotComputedDensity) {
            // compute computed-density Bouguer anomaly layer
            bouguerChartd.bottomMargin = topMargin + height / numCharts;
            bouguerChartd.topMargin = topMargin + height / numCharts;
            bouguerChartd.leftMargin = leftMargin;
            bouguerChartd.rightMargin = rightMargin;
            bouguerChartd.xmin = min_x;
            bouguerChartd.xmax = max_x;
            bouguerChartd.xstep = xstep;
            bouguerChartd.yAxis = min_x;
            bouguerChartd.ymin = min_bouguerd;
            bouguerChartd.ymax = max_bouguerd;
            bouguerChartd.ystep = bouguerStepd;
            bouguerChartd.xAxis = min_bouguerd;
            bouguerChartd.width = width;
            bouguerChartd.height = height;
            bouguerChartd.yFormat = new DecimalFormat("0.000");
            bouguerChartd.xFormat = new DecimalFormat("0");
            // The density in the title is formatted with the elevation chart's y format.
            bouguerChartd.title = "Computed reduction density " +
                    "(Jung method): " +
                    elevationChart.yFormat.format(computedDensity);
            bouguerChartd.titleFontSize = 14;
            bouguerChartd.xLabel = "Distance [m]";
            bouguerChartd.yLabel = "Bouguer anomaly [mGal]";
        }

        // compute elevation layer
        elevationChart.xmin = min_x;
        elevationChart.xmax = max_x;
        elevationChart.xstep = xstep;
        elevationChart.yAxis = min_x;
        elevationChart.ymin = min_elevation;
        elevationChart.ymax = max_elevation;
        elevationChart.ystep = elevationStep;
        elevationChart.xAxis = min_elevation;
        elevationChart.width = width;
        elevationChart.height = height;
        elevationChart.yFormat = new DecimalFormat("0.000");
        elevationChart.xFormat = new DecimalFormat("0");
        elevationChart.title = "";
        elevationChart.xLabel = "Distance [m]";
        elevationChart.yLabel = "Elevation [m]";

        // add data points 
        d = null;
        if (!stations.isEmpty()) {
            d = stations.firstKey();
        }
        Point completeBouguerLastPoint = null;
        Point bouguerLastPoint = null;
        Point completeBouguerLastPointd = null;
        Point bouguerLastPointd = null;
        Point elevationLastPoint = null;
        while (d != null) {
            Station st = stations.get(d);
            if (st.getState() >= 30) {
                // station in line
                Double completeBouguerAnomaly =
                        st.computeCompleteBouguerAnomaly(project);
                Double bouguerAnomaly = st.computeBouguerAnomaly(project);
                Double completeBouguerAnomalyd =
                        st.computeCompleteBouguerAnomaly(project, computedDensity);
                Double bouguerAnomalyd = st.computeBouguerAnomaly(project,
                                                                  computedDensity);

                double elevation = st.getElevation();
                boolean complete = (completeBouguerAnomaly != null);

                if (bouguerAnomaly == null) {
                    // no data at this station
                    d = stations.higherKey(d);
                    continue;
                }
                // boguer anomaly point
                Point bouguerPoint = bouguerChart.coords(d.doubleValue(),
                                                         bouguerAnomaly.
                        doubleValue());
                Point completeBouguerPoint = null;
                if (complete) {
                    completeBouguerPoint = bouguerChart.coords(d.doubleValue(),
                                                               completeBouguerAnomaly.
                            doubleValue());
                }
                // boguer anomaly with computed density point
                Point bouguerPointd = bouguerChartd.coords(d.doubleValue(),
                                                           bouguerAnomalyd.
                        doubleValue());
                Point completeBouguerPointd = null;
                // Uses the same complete test as the standard anomaly, based on the project's own
                // complete anomaly rather than the density-based one.
                if (complete) {
                    completeBouguerPointd = bouguerChartd.coords(d.doubleValue(),
                                                                 completeBouguerAnomalyd.
                            doubleValue());
                }
                // elevation point
                Point elevationPoint = elevationChart.coords(d.doubleValue(),
                                                             elevation);

                // setup and add selected nodes
                Point point = null;
                IconNodeWidget wb = null;
                IconNodeWidget wcb = null;
                IconNodeWidget wbd = null;
                IconNodeWidget wcbd = null;
                IconNodeWidget we = null;
                IconNodeWidget w = null;
                // Each widget is created only if its id is absent and otherwise looked up, so the
                // second plotGraph call moves the widgets of the first instead of adding
                // duplicates.
                if (complete) {
                    if (!scene.getNodes().contains(st.getName() + "_cbouguer")) {
                        wcb = (IconNodeWidget) scene.addNode(st.getName() +
                                                             "_cbouguer");
                    } else {
                        wcb = (IconNodeWidget) scene.findWidget(st.getName() + "_cbouguer");
                    }
                    wcb.setPreferredLocation(completeBouguerPoint);
                    w = wcb;
                    point = completeBouguerPoint;

                    if (plotComputedDensity) {
                        if (!scene.getNodes().contains(st.getName() + "_cdbouguer")) {
                            wcbd = (IconNodeWidget) scene.addNode(st.getName() +
                                                                  "_cdbouguer");
                        } else {
                            wcbd = (IconNodeWidget) scene.findWidget(st.getName() + "_cdbouguer");
                        }
                        wcbd.setPreferredLocation(completeBouguerPointd);
                    }
                }

                if (!scene.getNodes().contains(st.getName() + "_bouguer")) {
                    wb = (IconNodeWidget) scene.addNode(st.getName() +
                                                        "_bouguer");
                } else {
                    wb = (IconNodeWidget) scene.findWidget(st.getName() + "_bouguer");
                }

                if (plotComputedDensity) {
                    if (!scene.getNodes().contains(st.getName() + "_dbouguer")) {
                        wbd = (IconNodeWidget) scene.addNode(st.getName() +
                                                             "_dbouguer");
                    } else {
                        wbd = (IconNodeWidget) scene.findWidget(st.getName() + "_dbouguer");
                    }
                }

                if (!complete) {
                    w = wb;
                    point = bouguerPoint;
                }
                // The station name goes on the complete-anomaly widget when there is one,
                // otherwise on the simple-anomaly widget.
                w.setLabel(st.getName());
                w.getLabelWidget().setAlignment(
                        LabelWidget.Alignment.CENTER);
                // Centres the label above the point: for a point at (200, 300) and a 40 pixel wide
                // widget the location becomes (180, 276).
                Rectangle r = w.getClientArea();
                // A widget created in this pass has no laid-out size yet, so centring and showing
                // happen only once it has been validated, which is what the second plotGraph call
                // relies on.
                if (r != null && r.getWidth() != 0.0) {
                    w.setPreferredLocation(
                            new Point((int) (point.x -
                                             r.getWidth() / 2.0),
                                      point.y - 24));
                    w.setVisible(true);
                }

                if (!scene.getNodes().contains(st.getName() + "_elevation")) {
                    we = (IconNodeWidget) scene.addNode(st.getName() +
                                                        "_elevation");
                    // The elevation widget gets its label only when created; a reused one keeps
                    // the one set then.
                    we.setLabel(st.getName());
                } else {
                    we = (IconNodeWidget) scene.findWidget(st.getName() + "_elevation");
                }
                // Places the simple-anomaly widget on its data point; when it is also the labelled
                // widget, this replaces the centred location chosen above.
                wb.setPreferredLocation(bouguerPoint);
                if (plotComputedDensity) {
                    wbd.setPreferredLocation(bouguerPointd);
                }
                we.setPreferredLocation(elevationPoint);

                we.getLabelWidget().setAlignment(
                        LabelWidget.Alignment.CENTER);
                r = we.getClientArea();
                if (r != null && r.getWidth() != 0.0) {
                    we.setPreferredLocation(
                            new Point((int) (elevationPoint.x -
                                             r.getWidth() / 2.0),
                                      elevationPoint.y - 24));
                    we.setVisible(true);
                }
                // add points
                if (complete) {
                    // Pins are identified by their pixel Point, so a pin is added only if none
                    // exists at that exact location; coinciding points of different series share
                    // the first pin added there.
                    if (!scene.getPins().contains(completeBouguerPoint)) {
                        scene.addPin(st.getName() + "_cbouguer",
                                     completeBouguerPoint);
                    }
                    if (plotComputedDensity) {
                        if (!scene.getPins().contains(completeBouguerPointd)) {
                            scene.addPin(st.getName() + "_cdbouguer",
                                         completeBouguerPointd);
                        }
                    }
                }
                if (!scene.getPins().contains(bouguerPoint)) {
                    scene.addPin(st.getName() + "_bouguer", bouguerPoint);
                }

                if (plotComputedDensity) {
                    if (!scene.getPins().contains(bouguerPointd)) {
                        scene.addPin(st.getName() + "_dbouguer",
                                     bouguerPointd);
                    }
                }
                if (!scene.getPins().contains(elevationPoint)) {
                    scene.addPin(st.getName() + "_elevation", elevationPoint);
                }

                // add line segments
                if (complete) {
                    // Edges are created once with their colour (green complete, blue simple,
                    // orange elevation, dashed for computed density) and then have both ends reset
                    // on every pass, since the pixel points move with each resize.
                    if (completeBouguerLastPoint != null) {
                        if (!scene.getEdges().contains(st.getName() + "_cbouguer_c")) {
                            ConnectionWidget edge =
                                    (ConnectionWidget) scene.addEdge(st.getName() +
                                                                     "_cbouguer_c");
                            edge.setLineColor(Color.green);
                        }
                        scene.setEdgeSource(st.getName() + "_cbouguer_c",
                                            completeBouguerLastPoint);
                        scene.setEdgeTarget(st.getName() + "_cbouguer_c",
                                            completeBouguerPoint);
                    }
                    if (plotComputedDensity) {
                        if (completeBouguerLastPointd != null) {
                            if (!scene.getEdges().contains(st.getName() + "_cdbouguer_c")) {
                                ConnectionWidget edge =
                                        (ConnectionWidget) scene.addEdge(st.getName() +
                                                                         "_cdbouguer_c");
                                edge.setLineColor(Color.green);
                                edge.setStroke(stroke);
                            }
                            scene.setEdgeSource(st.getName() + "_cdbouguer_c",
                                                completeBouguerLastPointd);
                            scene.setEdgeTarget(st.getName() + "_cdbouguer_c",
                                                completeBouguerPointd);
                        }
                    }

                    // Updated only at stations with a complete anomaly, so the complete series
                    // links across stations that lack it, while the simple series links every
                    // plotted station.
                    completeBouguerLastPoint = completeBouguerPoint;
                    completeBouguerLastPointd = completeBouguerPointd;
                }

                if (bouguerLastPoint != null) {
                    if (!scene.getEdges().contains(st.getName() + "_bouguer_c")) {
                        ConnectionWidget edge = (ConnectionWidget) scene.addEdge(st.getName() +
                                                                                 "_bouguer_c");
                        edge.setLineColor(Color.blue);
                    }
                    scene.setEdgeSource(st.getName() + "_bouguer_c",
                                        bouguerLastPoint);
                    scene.setEdgeTarget(st.getName() + "_bouguer_c",
                                        bouguerPoint);
                }
                bouguerLastPoint = bouguerPoint;

                if (plotComputedDensity) {
                    if (bouguerLastPointd != null) {
                        if (!scene.getEdges().contains(st.getName() + "_dbouguer_c")) {
                            ConnectionWidget edge =
                                    (ConnectionWidget) scene.addEdge(st.getName() +
                                                                     "_dbouguer_c");
                            edge.setLineColor(Color.blue);
                            edge.setStroke(stroke);
                        }
                        scene.setEdgeSource(st.getName() + "_dbouguer_c",
                                            bouguerLastPointd);
                        scene.setEdgeTarget(st.getName() + "_dbouguer_c",
                                            bouguerPointd);
                    }
                    bouguerLastPointd = bouguerPointd;
                }

                if (elevationLastPoint != null) {
                    if (!scene.getEdges().contains(st.getName() + "_elevation_c")) {
                        ConnectionWidget edge = (ConnectionWidget) scene.addEdge(st.getName() +
                                                                                 "_elevation_c");
                        edge.setLineColor(Color.ORANGE);
                    }
                    scene.setEdgeSource(st.getName() + "_elevation_c",
                                        elevationLastPoint);
                    scene.setEdgeTarget(st.getName() + "_elevation_c",
                                        elevationPoint);
                }
                elevationLastPoint = elevationPoint;
            } // station in line
            d = stations.higherKey(d);
        }

        // paint axes layers
        bouguerChart.plotChart();
        if (plotComputedDensity) {
            bouguerChartd.plotChart();
        } else {
            bouguerChartd.clearChart();
        }
        elevationChart.plotChart();

        // Validating lays the new widgets out, giving them the sizes the following plotGraph call
        // needs to centre labels.
        scene.validate();
    }

    /**
     * Removes every pin together with its edges, then every node, taking a fresh first element
     * each round until the collection reports empty.
     */
    protected void clearScene() {
        Collection<Point> pins = scene.getPins();
        while (!pins.isEmpty()) {
            scene.removePinWithEdges(pins.iterator().next());
        }
        Collection<String> nodes = scene.getNodes();
        while (!nodes.isEmpty()) {
            scene.removeNode(nodes.iterator().next());
        }
    }

    @Override
    public String getDisplayName() {
        return "View line plot";
    }

    @Override
    public int getPersistenceType() {
        return TopComponent.PERSISTENCE_NEVER;
    }

    /**
     * Accepts only nodes whose class is exactly LineNode. It subscribes to the line's changes and
     * rebuilds both station maps, then asks for a replot, which takes effect only while the
     * element is active.
     */
    @Override
    public void setNode(Node node) {
        if (this.acceptsType(node.getClass())) {
            this.lineNode = (LineNode) node;
            if (lineNode != null) {
                // listen to changes in line properties
                Line line = lineNode.getLookup().lookup(Line.class);
                // A weak listener keeps the line's change support from holding this view alive;
                // any change in the line schedules a replot.
                line.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(
                        this, line.getChangeSupport()));

                stations.clear();
                stations_list.clear();
                Project project =
                        lineNode.getLookup().lookup(Project.class);

                if (!line.getStations().getStations().isEmpty()) {
                    String key = line.getStations().getStations().firstKey();
                    while (key != null) {
                        // for each station in line
                        // prepare sorted tree of stations
                        String sort_key = "                    " + key;
                        sort_key = sort_key.substring(key.length());
                        stations_list.put(sort_key, key);
                        key = line.getStations().getStations().higherKey(key);
                    }
                    // Runs after stations_list is completely filled because getLineDistance walks
                    // that map to measure along the line.
                    key = stations_list.firstKey();
                    // key stations by their distance from the line beginning
                    while (key != null) {
                        // for each station in line
                        Station station = line.getStations().getStations().get(
                                stations_list.get(key));
                        stations.put(getLineDistance(station, line, project),
                                     station);
                        key = stations_list.higherKey(key);
                    }
                }
                scheduleReplot();
            }
        }
    }

    @Override
    public boolean acceptsType(Class type) {
        if (type.equals(LineNode.class)) {
            return true;
        }
        return false;
    }

    @Override
    public MultiViewElement createElement() {
        return this;
    }

    @Override
    public JComponent getVisualRepresentation() {
        return this;
    }

    @Override
    public JComponent getToolbarRepresentation() {
        return new JPanel();
    }

    @Override
    public void setMultiViewCallback(MultiViewElementCallback mvec) {
    }

    /**
     * Stops resize replots on close; a replot already posted still runs.
     */
    @Override
    public CloseOperationState canCloseElement() {
        this.removeComponentListener(this);
        return CloseOperationState.STATE_OK;
    }

    @Override
    public String preferredID() {
        if (lineNode == null) {
            return "LineGraph";
        }
        return "LineGraph" + lineNode.getName();
    }

    /**
     * Replots are allowed only while the element is active; activation also triggers one at once.
     */
    @Override
    public void componentActivated() {
        replot = true;
        scheduleReplot();
    }

    @Override
    public void componentClosed() {
    }

    @Override
    public void componentDeactivated() {
        // Blocks new replots while inactive, but a replot already posted is not cancelled.
        replot = false;
    }

    @Override
    public void componentHidden() {
    }

    @Override
    public void componentOpened() {
    }

    @Override
    public void componentShowing() {
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("stationsProcessing-line-plot");
    }

    /**
     * Delegates to the node, as the next two methods do, so setNode must have run.
     */
    @Override
    public Image getIcon() {
        return lineNode.getIcon(BeanInfo.ICON_COLOR_16x16);
    }

    @Override
    public Action[] getActions() {
        return lineNode.getActions(true);
    }

    @Override
    public Lookup getLookup() {
        return lineNode.getLookup();
    }

    @Override
    public UndoRedo getUndoRedo() {
        return null;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        scheduleReplot();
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
    /**
     * Written inside the synchronized scheduleReplot but cleared on the UI thread without the
     * lock; volatile makes that clear visible to the next caller.
     */
    private volatile boolean replotScheduled = false;
    private boolean replot = false;
    private RequestProcessor replotProcessor = new RequestProcessor();

    /**
     * Coalesces requests: while one replot is pending, further calls are dropped, and the pending
     * plot reads the current state when it runs. After 500 ms on replotProcessor the work is
     * handed to the window system to run once the UI is ready, then plotGraph clears and draws,
     * and draws again to centre labels on the laid-out widgets.
     */
    private synchronized void scheduleReplot() {
        if (replot && !replotScheduled) {
            replotScheduled = true;
            // Wait until plot is shown and then plot
            replotProcessor.post(new Runnable() {

                public void run() {
                    WindowManager.getDefault().invokeWhenUIReady(new Runnable() {

                        public void run() {
                            plotGraph(true);
                            plotGraph(false);
                            replotScheduled = false;
                        }
                    });
                }
            }, 500 /*msec*/);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        scheduleReplot();
    }

    /**
     * Returns the cumulative straight-line distance from the first station, in stations_list
     * order, to the station with the same name, summing projected segments. Stations at (0,0),
     * (3,4) and (6,8) get 0, 5 and 10. A name that is never matched gives 0, and each call walks
     * up to every station, so setNode does work quadratic in the station count.
     */
    private double getLineDistance(Station station, Line line,
                                   Project project) {
        String key = null;
        if (!stations_list.isEmpty()) {
            key = stations_list.firstKey();
        }
        double[] lastStationPos = null;
        double distance = 0;

        while (key != null) {
            // for each station in line
            Station st =
                    line.getStations().getStations().get(stations_list.
                    get(
                    key));
            double[] stationPos = st.getProjectedCoords(project);
            if (lastStationPos != null) {
                double dx = stationPos[0] - lastStationPos[0];
                double dy = stationPos[1] - lastStationPos[1];
                distance = distance + Math.sqrt(dx * dx + dy * dy);
            }
            lastStationPos = stationPos;
            if (st.getName().equals(station.getName())) {
                break; // station found
            }
            key = stations_list.higherKey(key);
        }
        if (key == null) {
            return 0;
        } else {
            return distance;
        }
    }

    /**
     * Picks a tick step from the decade of the range, then widens it to keep the interval count
     * down: delta 0.5 starts at 0.01, which would give 50 intervals, so it becomes 0.05. From
     * delta 100000 up the base stays 10000 and the multiplier 5, so very large ranges still give
     * many ticks, such as 200 for 10000000.
     */
    private double getStep(double min, double max) {
        double step;
        double delta = max - min;
        if (delta < 1) {
            step = 0.01;
        } else if (delta < 10) {
            step = 0.1;
        } else if (delta < 100) {
            step = 1;
        } else if (delta < 1000) {
            step = 10;
        } else if (delta < 10000) {
            step = 100;
        } else if (delta < 100000) {
            step = 1000;
        } else {
            step = 10000;
        }

        if (delta / step > 30) {
            step = 5 * step;
        } else if (delta / step > 10) {
            step = 2 * step;
        }
        return step;
    }

    /**
     * Rounds down to a whole step; a flat range such as min and max both 5 gives step 0.01 and
     * minimum 5.
     */
    private double getMin(double min, double max) {
        double step = getStep(min, max);
        return Math.floor(min / step) * step;
    }

    /**
     * Always lands strictly above max, by a full step when max is already a multiple: max 1200
     * with step 200 gives 1400, and the flat range at 5 gives 5.01, so no axis has zero span.
     */
    private double getMax(double min, double max) {
        double step = getStep(min, max);
        return Math.floor(max / step) * step + step;
    }

    /**
     * Returns the component's single menu whatever widget or point was clicked.
     */
    private class PopupProvider implements PopupMenuProvider {

        @Override
        public JPopupMenu getPopupMenu(Widget widget, Point point) {
            return menu;
        }
    }
}
