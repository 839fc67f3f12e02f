/*
 * Stand-in for GeoTools' ColorMapEntry, which is not available here: one stop of a colour map,
 * with its colour, quantity and opacity (0 to 1; none means opaque).
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class ColorMapEntry {

    private Expression color;
    private Expression quantity;
    private Expression opacity;

    ColorMapEntry() {
    }

    public Expression getColor() {
        return color;
    }

    public void setColor(Expression color) {
        this.color = color;
    }

    public Expression getQuantity() {
        return quantity;
    }

    public void setQuantity(Expression quantity) {
        this.quantity = quantity;
    }

    /** The opacity, or null for opaque. */
    public Expression getOpacity() {
        return opacity;
    }

    public void setOpacity(Expression opacity) {
        this.opacity = opacity;
    }
}
