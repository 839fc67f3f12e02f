/*
 * Graph scene whose nodes and edges are identified by strings and whose pins are points. Node
 * widgets go on one layer, connection widgets on another, and pin widgets become children of their
 * node's widget. Three more layers, added before these, each back one Chart returned by the
 * getters. Layers paint in the order they are added, so the charts lie beneath nodes and
 * connections.
 */
package org.obvorio.surveyui.graphics;

import java.awt.Point;

import org.netbeans.api.visual.anchor.Anchor;
import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.graph.GraphPinScene;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Widget;
import org.netbeans.api.visual.widget.general.IconNodeWidget;

public class LineGraphScene extends GraphPinScene<String, String, Point> {

    private LayerWidget mainLayer;
    private LayerWidget connectLayer;
    private LayerWidget bouguerChartLayer = null,  bouguerChartdLayer = null,  elevationChartLayer = null;
    private Chart bouguerChart,  elevationChart,  bouguerChartd;

    public LineGraphScene() {
        // The order of addChild sets the paint order: the three chart layers first, then the node
        // layer, then the connection layer on top.
        bouguerChartLayer = new LayerWidget(this);
        addChild(bouguerChartLayer);

        bouguerChartdLayer = new LayerWidget(this);
        addChild(bouguerChartdLayer);

        elevationChartLayer = new LayerWidget(this);
        addChild(elevationChartLayer);

        mainLayer = new LayerWidget(this);
        addChild(mainLayer);

        connectLayer = new LayerWidget(this);
        addChild(connectLayer);

        // Each Chart is given the layer created for it above.
        bouguerChart = new Chart(bouguerChartLayer);
        bouguerChartd = new Chart(bouguerChartdLayer);
        elevationChart = new Chart(elevationChartLayer);
    }

    public Chart getBouguerChart() {
        return bouguerChart;
    }

    public Chart getBouguerChartd() {
        return bouguerChartd;
    }

    public Chart getElevationChart() {
        return elevationChart;
    }

    /**
     * The node string is not applied to the widget; it only serves as the key the scene maps to
     * this widget.
     */
    @Override
    protected Widget attachNodeWidget(String node) {
        IconNodeWidget iconNodeWidget = new IconNodeWidget(this);
        mainLayer.addChild(iconNodeWidget);
        return iconNodeWidget;
    }

    @Override
    protected Widget attachEdgeWidget(String edge) {
        ConnectionWidget connectionWidget = new ConnectionWidget(this);
        connectLayer.addChild(connectionWidget);
        return connectionWidget;
    }

    /**
     * The pin widget is added inside its node's widget, so the node must already be attached or
     * findWidget returns null. The pin point is not used to place it.
     */
    @Override
    protected Widget attachPinWidget(String node, Point pin) {
        Widget w = new Widget(this);
        Widget nw = findWidget(node);
        nw.addChild(w);
        return w;
    }

    /**
     * The edge end uses the pin point itself as a fixed scene location, so a source pin at (10,
     * 20) anchors the line at (10, 20); the old pin is ignored.
     */
    @Override
    protected void attachEdgeSourceAnchor(String edge, Point oldSourcePin, Point sourcePin) {
        ConnectionWidget conn = (ConnectionWidget) findWidget(edge);
        Anchor sourceAnchor = AnchorFactory.createFixedAnchor(sourcePin);
        conn.setSourceAnchor(sourceAnchor);
    }

    /**
     * The target end works the same way, anchored at the new target pin point.
     */
    @Override
    protected void attachEdgeTargetAnchor(String edge, Point oldTargetPin, Point targetPin) {
        ConnectionWidget conn = (ConnectionWidget) findWidget(edge);
        Anchor targetAnchor = AnchorFactory.createFixedAnchor(targetPin);
        conn.setTargetAnchor(targetAnchor);
    }
}
