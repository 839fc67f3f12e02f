/*
 * Maps a numeric value to a color by blending linearly between the entries of a color map, as a
 * named filter function with two parameters: the color map expression and the value expression
 * evaluated against the feature. evaluate first finds the pair of entries that bracket the value,
 * then returns the lower entry's color, the last entry's color or a per-channel blend.
 */
package org.obvorio.surveyui.graphics;

import java.awt.Color;

import org.geotools.factory.CommonFactoryFinder;
import org.geotools.filter.FunctionExpressionImpl;
import org.geotools.styling.ColorMap;
import org.geotools.styling.ColorMapEntry;

/**
 * Class used for interpolating color intensity for computed densities
 *
 * Used within SLD definition for transforming data to colors during queries.
 */
public class ColorAdapter extends FunctionExpressionImpl {

    public ColorAdapter() {
        super("ColorAdapter");
        // Sets white as the function's fallback value.
        this.setFallbackValue(CommonFactoryFinder.getFilterFactory2(null).literal(Color.white));
    }

    public Object evaluate(Object object) {
        Color ret;
        ColorMap cm = (ColorMap) getParameters().get(0).evaluate(null);
        double v = (Double) getParameters().get(1).evaluate(object);
        ColorMapEntry[] cmE = cm.getColorMapEntries();
        double q1 = 0, q2 = 0;
        Color c1 = null, c2 = null;
        int i;
        // Stops at the first pair whose upper quantity exceeds v; a value below the first quantity
        // breaks at i = 0, and a one-entry map skips the loop so i already equals the last index.
        for (i = 0; i < cmE.length - 1; i++) {
            q1 = (Double) cmE[i].getQuantity().evaluate(null);
            q2 = (Double) cmE[i + 1].getQuantity().evaluate(null);
            if (v < q2) {
                c1 = (Color) cmE[i].getColor().evaluate(null);
                c2 = (Color) cmE[i + 1].getColor().evaluate(null);
                break;
            }
        }
        if (i == cmE.length - 1) {
            // value beyond the last entry - use the last color
            ret = (Color) cmE[i].getColor().evaluate(null);
        } else if (v < q1 || q1 == q2) {
            ret = c1;
        } else {
            // interpolate color
            double koef = (v - q1) / (q2 - q1);
            double red = c1.getRed() + (c2.getRed() - c1.getRed()) * koef;
            double green = c1.getGreen() + (c2.getGreen() - c1.getGreen()) * koef;
            double blue = c1.getBlue() + (c2.getBlue() - c1.getBlue()) * koef;
            double alpha = c1.getAlpha() + (c2.getAlpha() - c1.getAlpha()) * koef;
            ret = new Color((int) red, (int) green, (int) blue, (int) alpha);
        }
        return ret;
    }

    public int getArgCount() {
        return 2;
    }
}
