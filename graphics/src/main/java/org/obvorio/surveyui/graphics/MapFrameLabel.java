/*
 * Labels a data point of a MapFrame and keeps itself placed beside it. X labels are centred
 * horizontally and y labels are turned a quarter turn. revalidateDependency moves the label to the
 * matching side of the plot edge each time it revalidates.
 */
package org.obvorio.surveyui.graphics;

import java.awt.Point;
import java.awt.Rectangle;

import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.Widget;

class MapFrameLabel extends LabelWidget implements Widget.Dependency {

    double x;
    double y;
    boolean xAxisLabel;
    public boolean isTitle = false;
    public boolean isXlabel = false;
    public boolean isYlabel = false;
    public int bottomFontSpace = 7;
    MapFrame chart;

    MapFrameLabel(String text, double x, double y, boolean xAxisLabel,
            MapFrame chart) {
        super(chart.scene, text);
        this.x = x;
        this.y = y;
        this.xAxisLabel = xAxisLabel;
        this.chart = chart;
        if (xAxisLabel) {
            setAlignment(Alignment.CENTER);
            setVerticalAlignment(VerticalAlignment.BASELINE);
        } else {
            setAlignment(Alignment.RIGHT);
            setVerticalAlignment(VerticalAlignment.BASELINE);
            setOrientation(Orientation.ROTATE_90);
        }
    }

    /**
     * An x label at or above the top margin goes above the frame and other x labels go below it. A
     * y label at or left of the left margin goes to the left and others go to the right. Setting
     * the location revalidates the widget and would re-enter this method, so it is set only when
     * it changes.
     */
    @Override
    public void revalidateDependency() {
        Point oldPoint = getPreferredLocation();
        Rectangle bounds = getPreferredBounds();
        Point p = chart.coords(x, y);
        if (isTitle) {
            p.setLocation(p.x - bounds.width / 2, p.y - bounds.height / 2);
        } else if (xAxisLabel && p.y <= chart.topMargin) {
            p.setLocation(p.x - bounds.width / 2, p.y - chart.xtick - bottomFontSpace);
        } else if (xAxisLabel) {
            p.setLocation(p.x - bounds.width / 2, p.y + chart.xtick + bounds.height);
        } else if (p.x <= chart.leftMargin) {
            p.setLocation(p.x - 2d * chart.ytick - bottomFontSpace, p.y + bounds.height / 2);
        } else {
            p.setLocation(p.x + 2d * chart.ytick + bounds.width, p.y + bounds.height / 2);
        }
        if (oldPoint == null || !oldPoint.equals(p)) {
            setPreferredLocation(p);
        }
    }
}
