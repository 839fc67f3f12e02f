/*
 * Stand-in for GeoTools' Fill, which is not available here: a fill colour.
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Fill {

    private final Expression color;

    Fill(Expression color) {
        this.color = color;
    }

    public Expression getColor() {
        return color;
    }
}
