package org.obvorio.surveyui.graphics;

import java.awt.Point;
import java.awt.Rectangle;

import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.Widget;

/**
 * LabelWidget with an auto-relocation functionality
 * 
 * Used for drawing axis labels and ticks. This class implements auto-location
 * depending on various chart properties and objects at the top level chart
 * widget, which is the Dependency concept used in org.netbeans.api.visual API.
 */
class AxisLabel extends LabelWidget implements Widget.Dependency {

    /**
     * x - axis value
     */
    double x;
    /**
     * y - axis value
     */
    double y;
    /**
     * Flag determining whether it is the x or the y axis label
     */
    boolean xAxisLabel;
    /**
     * Flag determining whether the label is a title (positioned centered
     * above the plotting area) or not.
     */
    public boolean isTitle = false;
    /**
     * Flag determining whether the label is the x axis label.
     */
    public boolean isXlabel = false;
    /**
     * Flag determining whether the label is the y axis label.
     */
    public boolean isYlabel = false;

    /**
     * Reference to the chart containing AxisLabel
     */
    Chart chart;

    /**
     * Constructor
     *
     * @label - text label
     * @x - value in the x coordinate
     * @y - value in the y coordinate
     * @xAxisLabel - true if the label is tick mark on the x axis, false if it
     * is a tick mark on y axis
     */
    AxisLabel(String label, double x, double y, boolean xAxisLabel, Chart chart) {
        // The chart must be non-null here, because the scene for the label is read from it before
        // any field is set.
        super(chart.scene, label);
        this.x = x;
        this.y = y;
        this.xAxisLabel = xAxisLabel;
        this.chart = chart;
        // X-axis tick labels are centred horizontally under their tick. Y-axis tick labels are
        // right-aligned and centred vertically on their tick.
        if (xAxisLabel) {
            this.setAlignment(Alignment.CENTER);
            this.setVerticalAlignment(VerticalAlignment.TOP);
        } else {
            this.setAlignment(Alignment.RIGHT);
            this.setVerticalAlignment(VerticalAlignment.CENTER);
        }
    }

    /**
     * Revalidate the label upon change of a chart widget (due to resize or
     * modification of chart data)
     *
     * This is a part of the Dependency interface.
     */
    @Override
    public void revalidateDependency() {
        Point oldPoint = getPreferredLocation();
        Rectangle bounds = getPreferredBounds();
        // The position is recomputed from the chart's current size and margins, so the label
        // follows changes made after it was created.
        Point p = chart.coords(x, y);
        if (isTitle) {
            p.setLocation(p.x - bounds.width / 2, p.y - bounds.height / 2);
        } else if (isXlabel) {
            // Right-aligns the x label's text with the end of the axis, two text heights below the
            // axis line.
            p.setLocation(p.x - bounds.width, p.y + chart.xtick + bounds.height * 2);
        } else if (isYlabel) {
            p.setLocation(p.x - bounds.width / 2, p.y - bounds.height);
        } else if (xAxisLabel) {
            p.setLocation(p.x - bounds.width / 2, p.y + chart.xtick + bounds.height);
        } else {
            // Keeps a gap of twice the tick length between the tick and the right edge of the
            // label.
            p.setLocation(p.x - 2 * chart.ytick - bounds.width, p.y + bounds.height / 2);
        }
        // Only a changed location is set, so revalidating an unchanged chart leaves the widget
        // untouched.
        if (oldPoint == null || !oldPoint.equals(p)) {
            setPreferredLocation(p);
        }
    }
}
