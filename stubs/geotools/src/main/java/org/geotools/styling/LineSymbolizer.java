/*
 * Stand-in for GeoTools' LineSymbolizer, which is not available here: draws each line with a
 * stroke.
 */
package org.geotools.styling;

public class LineSymbolizer implements Symbolizer {

    private Stroke stroke;

    LineSymbolizer(Stroke stroke) {
        this.stroke = stroke;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }
}
