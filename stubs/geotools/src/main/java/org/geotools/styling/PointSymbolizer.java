/*
 * Stand-in for GeoTools' PointSymbolizer, which is not available here: draws a graphic at each
 * point.
 */
package org.geotools.styling;

public class PointSymbolizer implements Symbolizer {

    private final Graphic graphic;

    PointSymbolizer(Graphic graphic) {
        this.graphic = graphic;
    }

    public Graphic getGraphic() {
        return graphic;
    }
}
