package org.obvorio.surveyui.graphics;

import java.awt.Font;
import java.awt.Point;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.List;

import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Simple chart based on ConnectionWidget lines and labels.
 *
 * This class draws a simple two-dimensional chart in a layer of given Scene.
 * scene.revalidate() needs to be called after scene.setVisible is called to
 * make the chart appear, and whenever there is a need to repaint the chart
 * (e.g. after chart properties change).
 */
public class Chart {

    /**
     * Margins, ticks and axes
     */
    public double leftMargin = 100, rightMargin = 50;
    /**
     * Margins, tick lengths and minimum sizes are in screen pixels. The min, max, axis and step
     * values are in data units.
     */
    public double bottomMargin = 50, topMargin = 50;
    public double xtick = 5, ytick = 5;
    public double minWidth = 300, minHeight = 300;
    public double xmin = 0, xmax = 1;
    public double ymin = 0, ymax = 1;
    public double xAxis = 0, yAxis = 0;
    public double xstep = 0.2, ystep = 0.2;
    /**
     * Formats for axes labels conversion (e.g., to change number of decimals)
     */
    public Format xFormat = new DecimalFormat("0.00"), yFormat = new DecimalFormat("0.00");
    /**
     * Draw grid
     */
    public boolean drawXgrid = true, drawYgrid = true;

    /**
     * Overall Chart width and height (including margins)
     */
    public double width, height;
    /**
     * Labels
     */
    public String title = null;
    public int titleFontSize = 24;
    public String xLabel = null;
    public String yLabel = null;

    LayerWidget chartLayer;
    Scene scene;

    /**
     * Constructor - creates a chart using the whole available client area of
     * the scene of the widget layer provided as an argument.
     *
     * This constructor initializes also variables with values determining the
     * default chart appearance (e.g. size of margins left around the chart
     * plotting area, minimum size of the plotting area...). These values can be
     * set by the user after the chart object if created.
     */
    public Chart(LayerWidget layer) {
        this.chartLayer = layer;
        this.scene = layer.getScene();
        // Width and height are fixed here. Changing margins or minimum sizes later does not resize
        // the chart.
        width = scene.getClientArea().getWidth();
        height = scene.getClientArea().getHeight();
        // Guarantees a plotting area of at least minWidth. For example, a client width of 400 with
        // margins 100 and 50 is below 450, so the width becomes 450.
        if (width < leftMargin + rightMargin + minWidth) {
            width = minWidth + leftMargin + rightMargin;
        }
        if (height < topMargin + bottomMargin + minHeight) {
            height = minHeight + topMargin + bottomMargin;
        }
    }

    /**
     * Draws a chart frame and gridlines using the properties values
     *
     * This is just static, not dynamical plot (data points, for instance,
     * are not supported).
     */
    public void plotChart() {
        clearChart();
        // The x axis is drawn at data y = xAxis, and the y axis at data x = yAxis.
        drawLine(coords(xmin, xAxis), coords(xmax, xAxis));
        drawLine(coords(yAxis, ymin), coords(yAxis, ymax));
        // Limits the x ticks to at most about 50 and keeps the enlarged step in xstep. For
        // example, a range of 1 with step 0.001 becomes 0.01, then 0.1. The step must be positive.
        while ((xmax - xmin) / xstep > 50) {
            xstep *= 10;
        }
        // The extra tenth of a step lets the tick at xmax through even when repeated addition
        // leaves xt slightly above it.
        for (double xt = xmin; xt <= xmax + xstep / 10; xt += xstep) {
            double ytmin = xAxis;
            double ytmax = xAxis;
            if (drawXgrid) {
                ytmax = ymax;
            }
            Point p = coords(xt, ytmin);
            // The tick extends xtick pixels below the axis.
            p.setLocation(p.x, p.y + xtick);
            drawLine(p, coords(xt, ytmax));
            String l = xFormat.format(xt);
            AxisLabel label = new AxisLabel(l, xt, ytmin, true, this);
            chartLayer.addChild(label);
            // Each label is its own dependency, so revalidating the scene repositions it.
            label.addDependency(label); // auto-relocation upon resize
        }
        while ((ymax - ymin) / ystep > 50) {
            ystep *= 10;
        }
        for (double yt = ymin; yt <= ymax + ystep / 10; yt += ystep) {
            double xtmin = yAxis;
            double xtmax = yAxis;
            if (drawYgrid) {
                xtmax = xmax;
            }
            Point p = coords(xtmin, yt);
            p.setLocation(p.x - ytick, p.y);
            drawLine(p, coords(xtmax, yt));
            String l = yFormat.format(yt);
            AxisLabel label = new AxisLabel(l, xtmin, yt, false, this);
            chartLayer.addChild(label);
            label.addDependency(label);
        }
        if (title != null) {
            // The title is anchored at the horizontal centre of the top edge of the plot.
            AxisLabel titleLabel = new AxisLabel(title, (xmax + xmin) / 2d, ymax, true, this);
            Font titleFont = new Font("Serif", Font.BOLD, titleFontSize);
            titleLabel.setFont(titleFont);
            titleLabel.isTitle = true;
            chartLayer.addChild(titleLabel);
            titleLabel.addDependency(titleLabel);
        }
        if (yLabel != null) {
            AxisLabel yLabelWidget = new AxisLabel(yLabel, xmin, ymax, true, this);
            yLabelWidget.isYlabel = true;
            chartLayer.addChild(yLabelWidget);
            yLabelWidget.addDependency(yLabelWidget);
        }
        if (xLabel != null) {
            AxisLabel xLabelWidget = new AxisLabel(xLabel, xmax, ymin, true, this);
            xLabelWidget.isXlabel = true;
            chartLayer.addChild(xLabelWidget);
            xLabelWidget.addDependency(xLabelWidget);
        }
    }

    /**
     * Converts a 'real' x,y location to one on widget's screen, according to
     * the chart properties.
     *
     * @x - real x value
     * @y - real y value
     * @return - point where x,y value is located in the widget's screen
     * coordinates
     */
    Point coords(double x, double y) {
        // Maps data to pixels, with y inverted because screen y grows downward. For example, with
        // xmin 0, xmax 1, width 450 and margins 100 and 50, x = 0.5 maps to 0.5 * 300 + 100 = 250.
        // Requires xmax != xmin and ymax != ymin.
        int ix = (int) ((x - xmin) / (xmax - xmin) * (width - leftMargin - rightMargin) + leftMargin);
        int iy = (int) ((ymax - y) / (ymax - ymin) * (height - topMargin - bottomMargin) + topMargin);
        return new Point(ix, iy);
    }

    /**
     * Draws a line from Point from to Point to
     */
    private void drawLine(Point from, Point to) {
        ConnectionWidget widget = new ConnectionWidget(scene);
        widget.setSourceAnchor(AnchorFactory.createFixedAnchor(from));
        widget.setTargetAnchor(AnchorFactory.createFixedAnchor(to));
        chartLayer.addChild(widget);
    }

    /**
     * Clears the chart layer.
     */
    public void clearChart() {
        List<Widget> children = chartLayer.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Widget w = children.get(i);
            // Dependencies are removed before the children, so detached labels stop repositioning.
            // Only exact AxisLabel instances match this check.
            if (w.getClass().equals(AxisLabel.class)) {
                ((AxisLabel) w).removeDependency((AxisLabel) w);
            }
        }
        chartLayer.removeChildren();
        scene.revalidate();
    }
}
