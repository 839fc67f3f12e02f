/*
 * Stand-in for GeoTools' Font, which is not available here: family, style ("normal", "italic"),
 * weight ("normal", "bold") and size (points) of label text.
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Font {

    private final Expression family;
    private final Expression style;
    private final Expression weight;
    private final Expression size;

    Font(Expression family, Expression style, Expression weight, Expression size) {
        this.family = family;
        this.style = style;
        this.weight = weight;
        this.size = size;
    }

    public Expression getFamily() {
        return family;
    }

    public Expression getStyle() {
        return style;
    }

    public Expression getWeight() {
        return weight;
    }

    public Expression getSize() {
        return size;
    }
}
