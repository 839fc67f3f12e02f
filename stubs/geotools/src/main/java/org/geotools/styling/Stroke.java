/*
 * Stand-in for GeoTools' Stroke, which is not available here: line colour and width (pixels).
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Stroke {

    private final Expression color;
    private final Expression width;

    Stroke(Expression color, Expression width) {
        this.color = color;
        this.width = width;
    }

    public Expression getColor() {
        return color;
    }

    public Expression getWidth() {
        return width;
    }
}
