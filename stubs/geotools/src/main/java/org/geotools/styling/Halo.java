/*
 * Stand-in for GeoTools' Halo, which is not available here: a band of fill colour, radius pixels
 * wide, drawn around label text.
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Halo {

    private final Fill fill;
    private final Expression radius;

    Halo(Fill fill, Expression radius) {
        this.fill = fill;
        this.radius = radius;
    }

    public Fill getFill() {
        return fill;
    }

    public Expression getRadius() {
        return radius;
    }
}
