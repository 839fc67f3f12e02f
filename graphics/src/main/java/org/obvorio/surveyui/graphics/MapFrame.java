/*
 * Draws a framed, gridded plot area into one layer of a scene and maps data coordinates to pixels.
 * The public fields set the margins, ranges, steps, label formats and title. plotChart then clears
 * the layer and redraws the inner plot rectangle, an outer frame mapMargin pixels outside it,
 * dashed grid lines with labels on opposite edges, and the title. The labels share coords and use
 * it to reposition themselves whenever they are revalidated.
 */
package org.obvorio.surveyui.graphics;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Point;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.List;

import org.netbeans.api.visual.anchor.Anchor;
import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public class MapFrame {

    public double leftMargin = 30d;
    public double rightMargin = 30d;
    public double bottomMargin = 30d;
    public double topMargin = 50d;
    /**
     * Gap in pixels between the plot rectangle and the outer frame around it.
     */
    public double mapMargin = 22d;
    /**
     * Pixels by which a grid line runs past the plot edge as a tick; the labels also use it for
     * spacing.
     */
    public double xtick = 5d;
    public double ytick = 5d;
    public double minWidth = 300d;
    public double minHeight = 300d;
    public double xmin = 0d;
    public double xmax = 1d;
    public double ymin = 0d;
    public double ymax = 1d;
    /**
     * Data values where the grid lines start; lines repeat every step up to xmax or ymax.
     */
    public double xstart = 0d;
    public double ystart = 0d;
    public double xstep = 0.2d;
    public double ystep = 0.2d;
    public Format xFormat = new DecimalFormat("0.00");
    public Format yFormat = new DecimalFormat("0.00");
    public boolean drawXgrid = true;
    public boolean drawYgrid = true;
    public double width;
    public double height;
    public String title = null;
    LayerWidget chartLayer;
    Scene scene;
    /**
     * Dash pattern for the grid lines: 1 unit drawn, 3 units gap.
     */
    float[] dashes = new float[]{1f, 3f};

    /**
     * Sizes the frame from the scene's current client area, enlarged so the plot area inside the
     * margins is at least minWidth by minHeight. With the defaults that is at least 360 by 380
     * pixels.
     */
    public MapFrame(LayerWidget layer) {
        chartLayer = layer;
        scene = layer.getScene();
        width = scene.getClientArea().getWidth();
        height = scene.getClientArea().getHeight();
        if (width < leftMargin + rightMargin + minWidth) {
            width = minWidth + leftMargin + rightMargin;
        }
        if (height < topMargin + bottomMargin + minHeight) {
            height = minHeight + topMargin + bottomMargin;
        }
    }

    public void plotChart() {
        // Each call rebuilds the whole layer. Each old label is first removed as its own
        // dependency, undoing the addDependency made when it was created.
        List<Widget> children = chartLayer.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Widget w = children.get(i);
            if (w.getClass().equals(MapFrameLabel.class)) {
                ((MapFrameLabel) w).removeDependency((MapFrameLabel) w);
            }
        }
        chartLayer.removeChildren();
        scene.validate();
        // Inner rectangle on the plot-area edges, built from the data corners through coords.
        drawLine(coords(xmin, ymin), coords(xmax, ymin));
        drawLine(coords(xmin, ymin), coords(xmin, ymax));
        drawLine(coords(xmax, ymax), coords(xmax, ymin));
        drawLine(coords(xmin, ymax), coords(xmax, ymax));

        // Outer frame mapMargin pixels outside the margins on every side; with the defaults its
        // left edge is at x = 8 and its top at y = 28.
        drawLine(new Point((int)(leftMargin - mapMargin), (int)(topMargin - mapMargin)),
                new Point((int)(leftMargin - mapMargin), (int)(height - bottomMargin 
                + mapMargin)));
        drawLine(new Point((int)(leftMargin - mapMargin), (int)(topMargin - mapMargin)),
                new Point((int)(width - rightMargin + mapMargin), (int)(topMargin 
                - mapMargin)));
        drawLine(new Point((int)(width - rightMargin + mapMargin), (int)(topMargin 
                -mapMargin)),
                new Point((int)(width - rightMargin + mapMargin), (int)(height - 
                bottomMargin + mapMargin)));
        drawLine(new Point((int)(leftMargin - mapMargin), (int)(height - bottomMargin 
                + mapMargin)),
                new Point((int)(width - rightMargin + mapMargin), (int)(height - 
                bottomMargin + mapMargin)));

        // Coarsens the step tenfold until there are at most 50 grid intervals: a range of 0 to 100
        // with step 0.2 ends at step 2. The new step is kept in the field.
        while ((xmax - xmin) / xstep > 50) {
            xstep *= 10;
        }

        double xt = xstart;
        while (xt <= xmax) {
            if (drawXgrid) {
                Point p = coords(xt, ymin);
                // Starts the line xtick pixels below the bottom edge so it shows as a tick. Each x
                // value gets one label at the bottom and one at the top.
                p.setLocation(p.x, p.y + xtick);
                ConnectionWidget line = drawLine(p, coords(xt, ymax));
                BasicStroke stroke = new BasicStroke(1.0f,
                        BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER,
                        10.0f, dashes, 0.0f);
                line.setStroke(stroke);
                String text = xFormat.format(xt);
                MapFrameLabel label = new MapFrameLabel(text, xt, ymin, true, this);
                chartLayer.addChild(label);
                // Registering a label as its own dependency makes it recompute its position
                // whenever it is revalidated.
                label.addDependency(label);
                label = new MapFrameLabel(text, xt, ymax, true, this);
                chartLayer.addChild(label);
                label.addDependency(label);
            }
            xt += xstep;
        }

        while ((ymax - ymin) / ystep > 50) {
            ystep *= 10;
        }

        double yt = ystart;
        while (yt <= ymax) {
            if (drawYgrid) {
                Point p = coords(xmin, yt);
                // Y grid lines reach ytick pixels left of the plot, with labels on both the left
                // and right edges.
                p.setLocation(p.x - ytick, p.y);
                ConnectionWidget line = drawLine(p, coords(xmax, yt));
                BasicStroke stroke = new BasicStroke(1.0f,
                        BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER,
                        10.0f, dashes, 0.0f);
                line.setStroke(stroke);
                String text = yFormat.format(yt);
                MapFrameLabel label = new MapFrameLabel(text, xmin, yt, false, this);
                chartLayer.addChild(label);
                label.addDependency(label);
                label = new MapFrameLabel(text, xmax, yt, false, this);
                chartLayer.addChild(label);
                label.addDependency(label);
            }
            yt += ystep;
        }

        if (title != null) {
            // The title is anchored at the middle of the top edge, and the label centres itself on
            // that point.
            MapFrameLabel label = new MapFrameLabel(title, (xmax + xmin) / 2d, ymax, true, this);
            Font font = new Font("Serif", Font.BOLD, 24);
            label.setFont(font);
            label.isTitle = true;
            chartLayer.addChild(label);
            label.addDependency(label);
        }
        scene.validate();
    }

    /**
     * Linear map with y flipped so larger values sit higher; it needs xmax unequal to xmin and
     * ymax unequal to ymin. A 0 to 1 range in a 400-pixel width with 30-pixel side margins maps x
     * = 0.5 to 0.5 * 340 + 30 = 200.
     */
    Point coords(double x, double y) {
        int ix = (int) ((x - xmin) / (xmax - xmin) * (width - leftMargin -
                rightMargin) + leftMargin);
        int iy = (int) ((ymax - y) / (ymax - ymin) * (height - topMargin -
                bottomMargin) + topMargin);
        return new Point(ix, iy);
    }

    /**
     * Returns the line so callers can restyle it, as the grid does with a dashed stroke.
     */
    private ConnectionWidget drawLine(Point from, Point to) {
        ConnectionWidget widget = new ConnectionWidget(scene);
        Anchor sourceAnchor = AnchorFactory.createFixedAnchor(from);
        widget.setSourceAnchor(sourceAnchor);
        Anchor targetAnchor = AnchorFactory.createFixedAnchor(to);
        widget.setTargetAnchor(targetAnchor);
        chartLayer.addChild(widget);
        return widget;
    }
}
