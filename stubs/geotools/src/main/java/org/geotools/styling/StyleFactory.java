/*
 * Stand-in for GeoTools' StyleFactory, which is not available here: makes the style parts the map
 * layers are built from. Every call gives a new object.
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class StyleFactory {

    public Rule createRule() {
        return new Rule();
    }

    public FeatureTypeStyle createFeatureTypeStyle() {
        return new FeatureTypeStyle();
    }

    public Style createStyle() {
        return new Style();
    }

    public Stroke createStroke(Expression color, Expression width) {
        return new Stroke(color, width);
    }

    public Fill createFill(Expression color) {
        return new Fill(color);
    }

    public Font createFont(Expression family, Expression style, Expression weight,
            Expression size) {
        return new Font(family, style, weight, size);
    }

    public Halo createHalo(Fill fill, Expression radius) {
        return new Halo(fill, radius);
    }

    /** A graphic without marks or size, to be filled in by the caller. */
    public Graphic createDefaultGraphic() {
        return new Graphic();
    }

    public Mark getCircleMark() {
        return new Mark("circle");
    }

    public Mark getCrossMark() {
        return new Mark("cross");
    }

    public Mark getSquareMark() {
        return new Mark("square");
    }

    public Mark getStarMark() {
        return new Mark("star");
    }

    public Mark getTriangleMark() {
        return new Mark("triangle");
    }

    public Mark getXMark() {
        return new Mark("x");
    }

    /** The name is not used. */
    public PointSymbolizer createPointSymbolizer(Graphic graphic, String geometryPropertyName) {
        return new PointSymbolizer(graphic);
    }

    /** The name is not used. */
    public LineSymbolizer createLineSymbolizer(Stroke stroke, String geometryPropertyName) {
        return new LineSymbolizer(stroke);
    }

    /** The fonts after the first and the geometry name are not used. */
    public TextSymbolizer createTextSymbolizer(Fill fill, Font[] fonts, Halo halo,
            Expression label, LabelPlacement placement, String geometryPropertyName) {
        TextSymbolizer symbolizer = new TextSymbolizer(fill, halo, label, placement);
        if (fonts != null && fonts.length > 0) {
            symbolizer.setFont(fonts[0]);
        }
        return symbolizer;
    }

    public Displacement createDisplacement(Expression x, Expression y) {
        return new Displacement(x, y);
    }

    /** The rotation is not supported and is ignored. */
    public PointPlacement createPointPlacement(AnchorPoint anchor, Displacement displacement,
            Expression rotation) {
        return new PointPlacement(anchor, displacement);
    }

    /** The offset is not supported and is ignored: labels sit on the line. */
    public LinePlacement createLinePlacement(Expression offset) {
        return new LinePlacement();
    }

    /** A new raster symbolizer without a colour map. */
    public RasterSymbolizer getDefaultRasterSymbolizer() {
        return new RasterSymbolizer();
    }

    public ColorMap createColorMap() {
        return new ColorMap();
    }

    public ColorMapEntry createColorMapEntry() {
        return new ColorMapEntry();
    }
}
