/*
 * Holds the widgets of a drift plot as a pin graph. Each reading node gets an icon widget labelled
 * with its station, each pin is a Point in scene coordinates owned by a node widget, and each
 * String edge is a blue connection drawn between two pins. The three layers are stacked in
 * construction order, so the chart drawing lies beneath the icons and the connections lie on top.
 */
package org.obvorio.surveyui.graphics;

import java.awt.Color;
import java.awt.Point;
import java.beans.BeanInfo;

import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyui.nodes.GravityReadingNode;
import org.netbeans.api.visual.anchor.Anchor;
import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.graph.GraphPinScene;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Widget;
import org.netbeans.api.visual.widget.general.IconNodeWidget;

public class LoopGraphScene extends GraphPinScene<GravityReadingNode, String, Point> {

    private LayerWidget mainLayer;
    private LayerWidget connectLayer;
    private LayerWidget chartLayer = null;
    private Chart chart;

    public LoopGraphScene() {

        chartLayer = new LayerWidget(this);
        addChild(chartLayer);
        mainLayer = new LayerWidget(this);
        addChild(mainLayer);
        connectLayer = new LayerWidget(this);
        addChild(connectLayer);
        chart = new Chart(chartLayer);
    }

    public Chart getChart() {
        return chart;
    }

    @Override
    protected Widget attachNodeWidget(GravityReadingNode node) {
        IconNodeWidget widget = new IconNodeWidget(LoopGraphScene.this);
        // A node whose lookup holds no GravityReading fails here, so only reading nodes may be
        // added.
        GravityReading reading = node.getLookup().lookup(GravityReading.class);
        widget.setLabel(reading.getStation());
        widget.setImage(node.getIcon(BeanInfo.ICON_COLOR_16x16));
        mainLayer.addChild(widget);
        return widget;
    }

    @Override
    protected Widget attachEdgeWidget(String e) {
        ConnectionWidget widget = new ConnectionWidget(LoopGraphScene.this);
        widget.setLineColor(Color.blue);
        connectLayer.addChild(widget);
        return widget;
    }

    @Override
    protected Widget attachPinWidget(GravityReadingNode n, Point p) {
        Widget widget = new Widget(LoopGraphScene.this);
        // findWidget needs the node to be in the scene already, so addNode must come before addPin
        // for that node.
        Widget source = findWidget(n);
        source.addChild(widget);
        return widget;
    }

    @Override
    protected void attachEdgeSourceAnchor(String e, Point p, Point p1) {
        ConnectionWidget conn = (ConnectionWidget) findWidget(e);
        // The anchor is fixed at the new pin's own Point value, not at the pin widget, so the line
        // starts exactly at the scene coordinates used as the pin key; the old pin p is not used.
        Anchor sourceAnchor = AnchorFactory.createFixedAnchor(p1);
        conn.setSourceAnchor(sourceAnchor);
    }

    @Override
    protected void attachEdgeTargetAnchor(String e, Point p, Point p1) {
        ConnectionWidget conn = (ConnectionWidget) findWidget(e);
        // The target end is pinned the same way, at the new target pin's Point value.
        Anchor targetAnchor = AnchorFactory.createFixedAnchor(p1);
        conn.setTargetAnchor(targetAnchor);
    }
}
