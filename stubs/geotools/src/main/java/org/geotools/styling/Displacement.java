/*
 * Stand-in for GeoTools' Displacement, which is not available here: a label shift in pixels,
 * x to the right and y upwards.
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Displacement {

    private final Expression x;
    private final Expression y;

    Displacement(Expression x, Expression y) {
        this.x = x;
        this.y = y;
    }

    public Expression getDisplacementX() {
        return x;
    }

    public Expression getDisplacementY() {
        return y;
    }
}
