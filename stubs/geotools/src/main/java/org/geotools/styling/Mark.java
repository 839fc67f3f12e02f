/*
 * Stand-in for GeoTools' Mark, which is not available here: a symbol shape by well-known name
 * (circle, cross, square, star, triangle, x) with its outline and fill.
 */
package org.geotools.styling;

public class Mark {

    private final String wellKnownName;
    private Stroke stroke;
    private Fill fill;

    Mark(String wellKnownName) {
        this.wellKnownName = wellKnownName;
    }

    public String getWellKnownName() {
        return wellKnownName;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public Fill getFill() {
        return fill;
    }

    public void setFill(Fill fill) {
        this.fill = fill;
    }
}
