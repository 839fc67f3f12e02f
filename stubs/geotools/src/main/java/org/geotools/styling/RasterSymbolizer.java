/*
 * Stand-in for GeoTools' RasterSymbolizer, which is not available here: colours a grid coverage
 * through a colour map.
 */
package org.geotools.styling;

public class RasterSymbolizer implements Symbolizer {

    private ColorMap colorMap;

    RasterSymbolizer() {
    }

    public ColorMap getColorMap() {
        return colorMap;
    }

    public void setColorMap(ColorMap colorMap) {
        this.colorMap = colorMap;
    }
}
