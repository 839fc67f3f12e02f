/*
 * Shows a loop's instrument drift against time as a multiview element. setNode binds a loop node,
 * listens weakly to its loop and asks for a replot, and resizes, loop changes and activation also
 * ask for one. scheduleReplot folds these requests into one delayed job that runs plotGraph twice
 * on the UI side. plotGraph scans the loop's child reading nodes once to set the time and drift
 * ranges on the scene's Chart, then scans them again to place the node icons, the pins and the
 * edges that join consecutive readings. The replot flag, true only while the element is active,
 * gates all plotting.
 */
package org.obvorio.surveyui.graphics;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyui.editors.ViewDesc;
import org.obvorio.surveyui.nodes.GravityReadingNode;
import org.obvorio.surveyui.nodes.LoopNode;
import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.PopupMenuProvider;
import org.netbeans.api.visual.layout.LayoutFactory;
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
 * Top component which displays chart of loop drift vs. time.
 */
public class LoopGraphTopComponent extends JScrollPane
        implements ViewDesc, MultiViewElement, ComponentListener,
        PropertyChangeListener, Serializable {

    public static final int ORDER = 20;
    LoopNode loopNode = null;
    private LoopGraphScene scene;
    /**
     * Pixel margins copied into the chart on each plot.
     */
    private final int topMargin = 50;
    private final int bottomMargin = 50;
    private final int leftMargin = 50;
    private final int rightMargin = 25;
    /**
     * One shared popup menu, returned for every popup request on the scene.
     */
    private JPopupMenu menu = new JPopupMenu();

    public LoopGraphTopComponent() {
        scene = new LoopGraphScene();
        scene.setLayout(LayoutFactory.createAbsoluteLayout());
        JMenuItem item = new JMenuItem(new SaveLoopGraphAction(this));
        item.setText("Save plot");
        menu.add(item);
        scene.getActions().addAction(ActionFactory.createPopupMenuAction(
                new PopupProvider()));
        setViewportView(scene.createView());
        addComponentListener(this);
        // Client property that marks this component for the platform's print support.
        putClientProperty("print.printable", Boolean.TRUE);
    }

    /**
     * Needs loopNode to be set. Every child must be a GravityReadingNode with a GravityReading in
     * its lookup, or the cast or lookup fails. With clear false, existing icons, pins and edges
     * are reused and moved instead of rebuilt.
     */
    @SuppressWarnings("unchecked")
    protected void plotGraph(boolean clear) {
        if (clear) {
            clearScene();
        }

        // The scroll pane's own size sets the chart size, so a resize changes the plot; a hidden
        // or tiny pane still gets 300 by 300.
        int width = getWidth();
        int height = getHeight();
        if (width < 300) {
            width = 300;
        }
        if (height < 300) {
            height = 300;
        }
        Node[] nodes = loopNode.getChildren().getNodes();
        int i = 0;
        long minTime = 0;
        long maxTime = 0;
        double minDrift = 0d;
        double maxDrift = 0d;
        double firstDrift = 0d;
        boolean anyReading = false;
        while (i < nodes.length) {
            GravityReadingNode grn = (GravityReadingNode) nodes[i];
            GravityReading gr = grn.getLookup().lookup(GravityReading.class);
            // Only enabled readings with a state strictly between 2 and 5 count. The second loop
            // repeats this filter, and the two must match or the ranges won't fit the plotted
            // points.
            if (gr.isEnabled() && gr.getState() > 2 && gr.getState() < 5) {
                long time = gr.getLocalDatetime().getTime();
                // Later drifts are offsets from the first reading's drift: raw values 0.120 and
                // 0.135 give 0 and 0.015.
                double drift = gr.getGravity() - gr.getObservedGravity() - firstDrift;
                // The first accepted reading fixes the zero of the drift scale, so its own drift
                // counts as 0. Min and max drift start at 0 and therefore always include it, and
                // they take in its residuum too.
                if (!anyReading) {
                    anyReading = true;
                    minTime = time;
                    maxTime = minTime;
                    firstDrift = drift;
                    maxDrift = Math.max(maxDrift, gr.getResiduum());
                    minDrift = Math.min(minDrift, gr.getResiduum());
                } else {
                    // Time limits are taken over all readings, so child order need not be
                    // chronological. The drift range covers both the drift point and the
                    // residuum-shifted reading point.
                    maxTime = Math.max(time, maxTime);
                    minTime = Math.min(time, minTime);
                    maxDrift = Math.max(maxDrift, Math.max(drift, drift + gr.getResiduum()));
                    minDrift = Math.min(minDrift, Math.min(drift, drift + gr.getResiduum()));
                }
            }
            i += 1;
        }

        // The scene is left as it is, already emptied if clear was true.
        if (!anyReading) {
            return; // nothing to plot...
        }

        // Times are epoch milliseconds, and the integer division already floors non-negative times
        // to whole hours. Readings from 09:40 to 11:10 give a range of 09:00 to 12:00, and a
        // maximum that falls exactly on an hour still gains one more hour.
        long hour = 3600 * 1000;
        minTime = (long) (Math.floor(minTime / hour) * hour);
        maxTime = (long) (Math.floor(maxTime / hour) * hour) + hour;
        double driftStep = 0.005;
        if (maxDrift - minDrift > 0.05) {
            driftStep = 0.01;
        }
        if (maxDrift - minDrift > 0.1) {
            driftStep = 0.02;
        }
        if (maxDrift - minDrift > 0.2) {
            driftStep = 0.05;
        }
        // Pads each end by at least a fifth of a step and snaps it to the step grid. A drift from
        // -0.012 to 0.031 has a span of 0.043 and a step of 0.005, and becomes -0.015 to 0.035.
        minDrift = Math.floor((minDrift - driftStep / 5d) / driftStep) * driftStep;
        maxDrift = Math.floor((maxDrift + driftStep / 5d) / driftStep) * driftStep + driftStep;

        Chart chart = scene.getChart();

        chart.bottomMargin = bottomMargin;
        chart.topMargin = topMargin;
        chart.leftMargin = leftMargin;
        chart.rightMargin = rightMargin;

        chart.xmin = minTime;
        chart.xmax = maxTime;
        // One grid line per hour, with the axes placed at the low end of each range.
        chart.xstep = 3600d * 1000d;
        chart.yAxis = minTime;
        chart.ymin = minDrift;
        chart.ymax = maxDrift;
        chart.ystep = driftStep;
        chart.xAxis = minDrift;
        chart.width = width;
        chart.height = height;
        chart.yFormat = new DecimalFormat("0.000");
        chart.xFormat = new SimpleDateFormat("H:mm");
        chart.title = "Gravity loop " + loopNode.getName() + " instrument drift";
        chart.xLabel = "Local time";
        chart.yLabel = "Drift [mGal]";
        // Formatting the time labels in a zero-offset zone shows the hours of the stored
        // millisecond values without shifting them by the JVM's default zone.
        TimeZone tz = new SimpleTimeZone(0, "Etc/UTC");
        ((SimpleDateFormat) chart.xFormat).setTimeZone(tz);

        i = 0;
        Point lastPoint = null;
        // Second pass over the same filtered readings. Each icon sits at its residuum-shifted
        // point, while its pin and the line from the previous reading sit at its drift point.
        while (i < nodes.length) {
            GravityReadingNode grn = (GravityReadingNode) nodes[i];
            GravityReading gr = grn.getLookup().lookup(GravityReading.class);
            if (gr.isEnabled() && gr.getState() > 2 && gr.getState() < 5) {
                long time = gr.getLocalDatetime().getTime();
                double drift = gr.getGravity() - gr.getObservedGravity() - firstDrift;
                double readingDrift = drift + gr.getResiduum();
                Point driftPoint = chart.coords(time, drift);

                Point readingPoint = chart.coords(time, readingDrift);
                IconNodeWidget w = null;
                // Widgets are created only for readings not yet in the scene, so a replot without
                // clearing moves existing icons instead of duplicating them.
                if (!scene.getNodes().contains(grn)) {
                    w = (IconNodeWidget) scene.addNode(grn);
                } else {
                    w = (IconNodeWidget) scene.findWidget(grn);
                }
                w.getLabelWidget().setAlignment(LabelWidget.Alignment.CENTER);

                // A freshly added widget has no laid-out size yet, so it is placed at the point as
                // is. Once the scene has been validated its width is known, and the icon is
                // centred over the point and raised 8 pixels. That is why scheduleReplot runs a
                // second, non-clearing pass.
                Rectangle r = w.getClientArea();
                if (r == null || r.getWidth() == 0d) {
                    w.setPreferredLocation(readingPoint);
                } else {
                    w.setPreferredLocation(new Point(
                            (int) (readingPoint.x - r.getWidth() / 2d), readingPoint.y - 8));
                    w.setVisible(true);
                }
                w.setToolTipText("Residuum = " + new DecimalFormat("0.000").format(
                        gr.getResiduum()));

                // Pins are keyed by Point value, so two readings on the same pixel share the first
                // one's pin and the later reading gets none.
                if (!scene.getPins().contains(driftPoint)) {
                    scene.addPin(grn, driftPoint);
                }
                // Edges start with the second accepted reading. Each is named after the reading it
                // ends at and is re-aimed from the previous drift point on every replot, so
                // readings with equal names would share one edge.
                if (lastPoint != null) {
                    if (!scene.getEdges().contains(grn.getName())) {
                        scene.addEdge(grn.getName());
                    }
                    scene.setEdgeSource(grn.getName(), lastPoint);
                    scene.setEdgeTarget(grn.getName(), driftPoint);
                }
                lastPoint = driftPoint;
            }
            i += 1;
        }
        chart.plotChart();
        // Lays out the new and moved widgets, which gives the second pass their sizes.
        scene.validate();
    }

    /**
     * Removes every pin with its edges, then every node. Each pass takes a fresh iterator after a
     * removal and relies on getPins and getNodes showing the current contents, so no collection is
     * changed while it is being iterated.
     */
    protected void clearScene() {
        Collection<Point> pins = scene.getPins();
        while (!pins.isEmpty()) {
            scene.removePinWithEdges(pins.iterator().next());
        }
        Collection<GravityReadingNode> nodes = scene.getNodes();
        while (!nodes.isEmpty()) {
            scene.removeNode(nodes.iterator().next());
        }
    }

    public String getDisplayName() {
        return "View drift plot";
    }

    public int getPersistenceType() {
        return TopComponent.PERSISTENCE_NEVER;
    }

    /**
     * Nodes that acceptsType rejects are silently ignored. The weak listener keeps the loop from
     * holding this view alive, and the replot asked for here waits until the element is activated.
     */
    public void setNode(Node node) {
        if (acceptsType(node.getClass())) {
            loopNode = (LoopNode) node;
            if (loopNode != null) {
                Loop loop = loopNode.getLookup().lookup(Loop.class);
                loop.getChangeSupport().addPropertyChangeListener(
                        WeakListeners.propertyChange(this, loop.getChangeSupport()));
                scheduleReplot();
            }
        }

    }

    /**
     * Classes are compared with equals, so a subclass of LoopNode is rejected.
     */
    public boolean acceptsType(Class aclass) {
        if (aclass.equals(LoopNode.class)) {
            return true;
        }
        return false;
    }

    public MultiViewElement createElement() {
        return this;
    }

    public JComponent getVisualRepresentation() {
        return this;
    }

    public JComponent getToolbarRepresentation() {
        return new JPanel();
    }

    public void setMultiViewCallback(MultiViewElementCallback mvec) {
    }

    /**
     * Closing is never vetoed. Removing the listener stops resizes from asking for further
     * replots.
     */
    public CloseOperationState canCloseElement() {
        removeComponentListener(this);
        return CloseOperationState.STATE_OK;
    }

    /**
     * Adds the loop name once a node is set, so each loop gets its own ID.
     */
    public String preferredID() {
        if (loopNode == null) {
            return "LoopGraph";
        }
        return "LoopGraph" + loopNode.getName();
    }

    /**
     * Activation enables plotting and asks for a replot. Deactivation only clears the flag, so a
     * job already posted still runs.
     */
    public void componentActivated() {
        replot = true;
        scheduleReplot();
    }

    public void componentClosed() {
    }

    public void componentDeactivated() {
        replot = false;
    }

    public void componentHidden() {
    }

    public void componentOpened() {
    }

    public void componentShowing() {
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("loopsProcessing-report-save");
    }

    /**
     * These three delegate to loopNode, so setNode must have been called first.
     */
    public Image getIcon() {
        return loopNode.getIcon(BeanInfo.ICON_COLOR_16x16);
    }

    public Action[] getActions() {
        return loopNode.getActions(true);
    }

    public Lookup getLookup() {
        return loopNode.getLookup();
    }

    public UndoRedo getUndoRedo() {
        return null;
    }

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
     * Set while a replot job is pending and cleared on the UI side after both passes, so requests
     * that arrive meanwhile are dropped rather than queued.
     */
    private volatile boolean replotScheduled = false;
    private boolean replot = false;
    private RequestProcessor replotProcessor = new RequestProcessor();

    /**
     * Waits 500 ms on a private request processor, so a burst of resizes or loop changes becomes
     * one replot. The drawing is then handed to invokeWhenUIReady so it runs on the UI side.
     */
    private synchronized void scheduleReplot() {
        if (replot && !replotScheduled) {
            replotScheduled = true;
            replotProcessor.post(new Runnable() {

                @Override
                public void run() {
                    WindowManager.getDefault().invokeWhenUIReady(new Runnable() {

                        @Override
                        public void run() {
                            plotGraph(true);
                            // The non-clearing second pass centres icons whose sizes the first
                            // pass's validate has just computed.
                            plotGraph(false);
                            replotScheduled = false;
                        }
                    });
                }
            }, 500);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        scheduleReplot();
    }

    private class PopupProvider implements PopupMenuProvider {

        @Override
        public JPopupMenu getPopupMenu(Widget widget, Point point) {
            return menu;
        }
    }
}
