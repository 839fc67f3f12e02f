/*
 * Paints a vertical color bar for a color map, with the lowest value at the bottom, thin contour
 * ticks across the bar and thicker labelled ticks with right-aligned value labels to its right.
 * Each paint first reloads the drawing settings from the layer's parameter map. It then fills
 * gradient bands between consecutive color map entries and works out the tick intervals and pixel
 * line widths from those settings.
 */
package org.obvorio.surveyui.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import org.geotools.styling.ColorMap;
import org.geotools.styling.ColorMapEntry;
import org.obvorio.surveyapi.MapLayerDef;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Widget that draws a color scale bar for an SLD defined color map, with
 * contour ticks and value labels
 */
public class ColorScaleWidget extends Widget {

    /**
     * Divisor for line widths: contourWidth 1 at 150 dpi gives 1 / 39.37 * 150 ≈ 3.81, which
     * rounds to 4 pixels.
     */
    private static final double INCH2M = 39.37007874015748;
    private int width;
    private int height;
    private ColorMap colorMap;
    private MapLayerDef layerDef;
    private boolean drawContours = false;
    private boolean autoContoursInterval = true;
    private double contourInterval = 0.2;
    private double contourLabelInterval = 1.0;
    private Color contourColor = Color.BLACK;
    private int contourFontSize = 12;
    private double contourWidth = 1;
    private double labelContourWidth = 2;
    private int barWidth = 20;
    /**
     * Resolution used only to turn contour widths into pixels.
     */
    private int dpi = 150;

    public ColorScaleWidget(Scene scene, int width, int height, MapLayerDef layerDef, ColorMap colorMap) {
        super(scene);
        this.width = width;
        this.height = height;
        this.layerDef = layerDef;
        this.colorMap = colorMap;
    }

    @Override
    protected Rectangle calculateClientArea() {
        // The client area is fixed by the constructor arguments, whatever is drawn.
        return new Rectangle(0, 0, width, height);
    }

    @Override
    protected void paintWidget() {
        Graphics2D g = getGraphics();
        Paint p = g.getPaint();

        // Settings are read again on every paint, so a parameter change shows at the next repaint.
        parseParams();
        ColorMapEntry[] cm = colorMap.getColorMapEntries();
        Color c1 = cm[0].getColor().evaluate(new Object(), Color.class);
        double q1 = cm[0].getQuantity().evaluate(new Object(), Double.class);
        double min = q1;
        double q2;
        // The last entry is left out: max comes from the second-to-last quantity and the loop
        // stops before that last entry, so the bar spans entries 0 through length-2 and needs at
        // least two entries.
        double max = cm[cm.length - 2].getQuantity().evaluate(new Object(), Double.class);
        for (int i = 1; i < cm.length - 1; i++) {
            Color c2 = cm[i].getColor().evaluate(new Object(), Color.class);
            q2 = cm[i].getQuantity().evaluate(new Object(), Double.class);
            // Maps min to y = height (bottom) and max to 0 (top); for example, height 200 with
            // range 0 to 10 puts quantity 5 at y 100.
            int y1 = (int) (height - height * (q1 - min) / (max - min));
            int y2 = (int) (height - height * (q2 - min) / (max - min));
            // The gradient runs from the lower entry's color at y1 to the upper entry's color at
            // y2 and fills a band barWidth wide between them.
            GradientPaint gp = new GradientPaint(0, y1, c1, 0, y2, c2);
            g.setPaint(gp);
            g.fillRect(0, y2, barWidth, y1 - y2);
            c1 = c2;
            q1 = q2;
        }
        g.setPaint(p);
        if (autoContoursInterval) {
            // The label interval comes from findStep on the value range. The contour interval
            // splits it in four when its leading digit is 2 and in five otherwise: 20 gives l = 1,
            // r = 2, so contours fall every 5, while 50 gives r = 5 and contours every 10.
            contourLabelInterval = ProjectMapComponentImpl.findStep(max - min);
            double l = Math.floor(Math.log10(contourLabelInterval));
            double r = Math.floor(contourLabelInterval / Math.pow(10, l));
            if (r == 2) {
                contourInterval = contourLabelInterval / 4;
            } else {
                contourInterval = contourLabelInterval / 5;
            }
        }
        // Starts at the first multiple of the interval that is not below min: min 0.05 with
        // interval 0.1 gives 0.05 - 0.05 = 0, which is then raised to 0.1.
        double tick = min - min % contourInterval;
        if (tick < min) {
            tick += contourInterval;
        }
        // At least one pixel wide, even when the converted width rounds to zero.
        double lw = Math.max(Math.round(contourWidth / INCH2M * dpi), 1);

        g.setColor(contourColor);
        for (; tick <= max; tick += contourInterval) {
            int y = (int) (height - height * (tick - min) / (max - min));
            // Each tick is centered on y by moving its top up by half the line width.
            g.fillRect(0, (int) (y - lw / 2d), barWidth, (int) lw);
        }
        Font f = getFont();
        Font labelFont = f.deriveFont((float) contourFontSize);
        g.setFont(labelFont);
        tick = min - min % contourLabelInterval;
        // align contour label intervals; for instance 0.1 0.2... from 0.05
        if (tick < min) {
            tick += contourLabelInterval;
        }
        // Two passes run over the same labels: the first only measures the widest string, so the
        // second can right-align every label against one edge.
        double starttick = tick;
        double maxTextWidth = 0;
        for (; tick <= max; tick += contourLabelInterval) {
            // Rounding to six decimals hides drift from repeated addition, so a tick reached as
            // 0.1 + 0.2 prints as 0.3 rather than 0.30000000000000004.
            String l = String.valueOf(Math.rint(tick * 1e6) / 1e6);
            Rectangle2D r = g.getFontMetrics().getStringBounds(l, g);
            maxTextWidth = Math.max(maxTextWidth, r.getWidth());
        }
        tick = starttick;
        lw = Math.max(Math.round(labelContourWidth / INCH2M * dpi), 1);

        for (; tick <= max; tick += contourLabelInterval) {
            int y = (int) (height - height * (tick - min) / (max - min));
            // Labelled ticks stick out 5 pixels beyond the bar.
            g.fillRect(0, (int) (y - lw / 2d), barWidth + 5, (int) lw);
            String l = String.valueOf(Math.rint(tick * 1e6) / 1e6);
            LineMetrics m = labelFont.getLineMetrics(l, g.getFontRenderContext());
            Rectangle2D r = g.getFontMetrics().getStringBounds(l, g);
            // Every label's right edge lies at barWidth + 10 + maxTextWidth; subtracting the
            // strikethrough offset, which is negative (above the baseline), moves the baseline
            // down so the middle of the text sits near the tick.
            g.drawString(l, (int) (barWidth + 10 + maxTextWidth - r.getWidth()), (int) (y - m.getStrikethroughOffset()));
        }
        // draw rectangle
        g.setColor(getForeground());
        g.drawRect(0, 0, barWidth, height);
        // Restores the caller's paint and font so later drawing starts from the same graphics
        // state.
        g.setPaint(p);
        g.setFont(f);
    }

    private void parseParams() {
        // Only keys that are present override the fields, and an overridden value stays after its
        // key is removed; malformed numbers throw NumberFormatException out of paintWidget.
        Map<String, String> param = layerDef.getParameters();
        if (param.containsKey("drawcontours")) {
            this.drawContours = Boolean.parseBoolean(param.get("drawcontours"));
        }
        if (param.containsKey("autocontoursinterval")) {
            this.autoContoursInterval = Boolean.parseBoolean(param.get("autocontoursinterval"));
        }
        if (param.containsKey("contourinterval")) {
            this.contourInterval = Double.parseDouble(param.get("contourinterval"));
        }
        if (param.containsKey("contourlabelinterval")) {
            this.contourLabelInterval = Double.parseDouble(param.get("contourlabelinterval"));
        }
        if (param.containsKey("contourcolor")) {
            // The integer is read as packed RGB through Color(int), so the color is always opaque.
            this.contourColor = new Color(Integer.parseInt(param.get("contourcolor")));
        }
        if (param.containsKey("contourfontsize")) {
            this.contourFontSize = Integer.parseInt(param.get("contourfontsize"));
        }
        if (param.containsKey("contourwidth")) {
            this.contourWidth = Double.parseDouble(param.get("contourwidth"));
        }
        if (param.containsKey("labelcontourwidth")) {
            this.labelContourWidth = Double.parseDouble(param.get("labelcontourwidth"));
        }
        if (param.containsKey("dpi")) {
            this.dpi = Integer.parseInt(param.get("dpi"));
        }
    }
}
