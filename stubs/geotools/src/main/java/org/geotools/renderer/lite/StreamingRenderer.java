/*
 * Stand-in for GeoTools' StreamingRenderer, which is not available here: a plain Java2D renderer
 * that draws the layers of a MapContext in list order (grid coverages through their colour map,
 * lines, point marks) and then all labels on top, with their halos. It does no reprojection, no
 * label conflict resolution and reads no renderer hints.
 */
package org.geotools.renderer.lite;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.feature.FeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.FeatureLayer;
import org.geotools.map.GridCoverageLayer;
import org.geotools.map.Layer;
import org.geotools.map.MapContext;
import org.geotools.styling.AnchorPoint;
import org.geotools.styling.ColorMap;
import org.geotools.styling.ColorMapEntry;
import org.geotools.styling.Displacement;
import org.geotools.styling.FeatureTypeStyle;
import org.geotools.styling.Fill;
import org.geotools.styling.Font;
import org.geotools.styling.Graphic;
import org.geotools.styling.Halo;
import org.geotools.styling.LinePlacement;
import org.geotools.styling.LineSymbolizer;
import org.geotools.styling.Mark;
import org.geotools.styling.PointPlacement;
import org.geotools.styling.PointSymbolizer;
import org.geotools.styling.RasterSymbolizer;
import org.geotools.styling.Rule;
import org.geotools.styling.Stroke;
import org.geotools.styling.Style;
import org.geotools.styling.Symbolizer;
import org.geotools.styling.TextSymbolizer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.Function;
import org.opengis.geometry.Envelope;

/**
 * Paints a map context with Java2D in one pass. paint builds a single world-to-screen transform
 * and walks the layers in order, drawing coverages and features at once. Text symbolizers are only
 * queued as Label objects and drawn after every layer. Style values are read through small
 * evaluate helpers that supply defaults. Unlike GeoTools, which also fills polygon symbolizers,
 * only raster, line, point and text symbolizers are handled here.
 */
public class StreamingRenderer {

    private RenderingHints java2DHints;
    private MapContext context;

    /** Hints applied to the Graphics2D while painting. */
    public void setJava2DHints(RenderingHints hints) {
        this.java2DHints = hints;
    }

    /** Ignored: this renderer has no options. */
    public void setRendererHints(Map<?, ?> hints) {
    }

    public void setContext(MapContext context) {
        this.context = context;
    }

    /**
     * Draws the context's layers so that the world envelope fills the screen area, x to the right
     * and y upwards, each axis scaled on its own. An empty world envelope draws nothing.
     */
    public void paint(Graphics2D graphics, Rectangle area, ReferencedEnvelope world) {
        if (context == null || world.getWidth() <= 0 || world.getHeight() <= 0) {
            return;
        }
        double sx = area.width / world.getWidth();
        double sy = area.height / world.getHeight();
        AffineTransform toScreen = new AffineTransform(sx, 0, 0, -sy,
                area.x - world.getMinX() * sx, area.y + world.getMaxY() * sy);
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            if (java2DHints != null) {
                g.addRenderingHints(java2DHints);
            }
            g.clip(area);
            List<Label> labels = new ArrayList<>();
            for (Layer layer : context.layers()) {
                if (layer instanceof GridCoverageLayer) {
                    drawCoverage(g, (GridCoverageLayer) layer, toScreen);
                } else if (layer instanceof FeatureLayer) {
                    drawFeatures(g, (FeatureLayer) layer, toScreen, labels);
                }
            }
            for (Label label : labels) {
                drawLabel(g, label, toScreen);
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * One image pixel per grid cell, coloured by the ramp of the first raster symbolizer's colour
     * map: below the first stop its colour, above the last stop its colour, linear in between
     * (colour and opacity). NaN cells are transparent. Without a colour map nothing is drawn.
     */
    private static void drawCoverage(Graphics2D g, GridCoverageLayer layer,
            AffineTransform toScreen) {
        // Only the first raster symbolizer's colour map is used, and it is always read as a ramp,
        // unlike GeoTools, which also honours the interval and exact-value colour map types.
        ColorMap colorMap = findColorMap(layer.getStyle());
        GridCoverage2D coverage = layer.getCoverage();
        float[][] matrix = coverage.getMatrix();
        if (colorMap == null || colorMap.getColorMapEntries().length == 0 || matrix.length == 0
                || matrix[0].length == 0) {
            return;
        }
        ColorMapEntry[] entries = colorMap.getColorMapEntries();
        double[] quantities = new double[entries.length];
        double[][] argb = new double[entries.length][];
        for (int i = 0; i < entries.length; i++) {
            quantities[i] = number(entries[i].getQuantity(), null, 0);
            Color c = color(entries[i].getColor(), null);
            if (c == null) {
                c = Color.BLACK;
            }
            double opacity = number(entries[i].getOpacity(), null, 1);
            argb[i] = new double[]{c.getAlpha() * opacity, c.getRed(), c.getGreen(), c.getBlue()};
        }
        int rows = matrix.length;
        int cols = matrix[0].length;
        BufferedImage image = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_ARGB);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                image.setRGB(c, r, ramp(matrix[r][c], quantities, argb));
            }
        }
        Envelope e = coverage.getEnvelope();
        AffineTransform toWorld = new AffineTransform(
                (e.getMaximum(0) - e.getMinimum(0)) / cols, 0, 0,
                -(e.getMaximum(1) - e.getMinimum(1)) / rows, e.getMinimum(0), e.getMaximum(1));
        AffineTransform imageToScreen = new AffineTransform(toScreen);
        imageToScreen.concatenate(toWorld);
        Graphics2D gi = (Graphics2D) g.create();
        gi.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        gi.drawImage(image, imageToScreen, null);
        gi.dispose();
    }

    private static ColorMap findColorMap(Style style) {
        if (style == null) {
            return null;
        }
        for (FeatureTypeStyle fts : style.featureTypeStyles()) {
            for (Rule rule : fts.rules()) {
                for (Symbolizer s : rule.symbolizers()) {
                    if (s instanceof RasterSymbolizer) {
                        return ((RasterSymbolizer) s).getColorMap();
                    }
                }
            }
        }
        return null;
    }

    /** Packed ARGB of a value on the ramp; each stop is {alpha, red, green, blue}. */
    private static int ramp(double value, double[] quantities, double[][] stops) {
        if (Double.isNaN(value)) {
            return 0;
        }
        int last = quantities.length - 1;
        double[] mix;
        if (value <= quantities[0]) {
            mix = stops[0];
        } else if (value >= quantities[last]) {
            mix = stops[last];
        } else {
            // quantities[i] <= value < quantities[i + 1], so the two differ
            int i = 0;
            while (!(value < quantities[i + 1])) {
                i++;
            }
            double k = (value - quantities[i]) / (quantities[i + 1] - quantities[i]);
            mix = new double[4];
            for (int j = 0; j < 4; j++) {
                mix[j] = stops[i][j] + (stops[i + 1][j] - stops[i][j]) * k;
            }
        }
        return (int) Math.round(mix[0]) << 24 | (int) Math.round(mix[1]) << 16
                | (int) Math.round(mix[2]) << 8 | (int) Math.round(mix[3]);
    }

    /**
     * For each feature type style and each feature: the symbolizers of every rule whose filter is
     * absent or accepts the feature, or, if none did, those of the else rules. Text symbolizers are
     * queued as labels.
     */
    private static void drawFeatures(Graphics2D g, FeatureLayer layer, AffineTransform toScreen,
            List<Label> labels) {
        // Every feature in the collection is visited, even those outside the envelope, whereas
        // GeoTools queries the layer's source with the viewport bounds.
        FeatureCollection<?, ?> features = layer.getFeatureCollection();
        if (features == null || layer.getStyle() == null) {
            return;
        }
        for (FeatureTypeStyle fts : layer.getStyle().featureTypeStyles()) {
            for (Object item : features) {
                if (!(item instanceof SimpleFeature)
                        || !(((SimpleFeature) item).getDefaultGeometry() instanceof Geometry)) {
                    continue;
                }
                SimpleFeature feature = (SimpleFeature) item;
                boolean matched = false;
                // Rules are chosen by their filter alone, so their minimum and maximum scale
                // denominators are never checked, unlike GeoTools, which skips rules outside the
                // current scale.
                for (Rule rule : fts.rules()) {
                    if (!rule.isElseFilter()
                            && (rule.getFilter() == null || rule.getFilter().evaluate(feature))) {
                        drawRule(g, rule, feature, toScreen, labels);
                        matched = true;
                    }
                }
                if (!matched) {
                    for (Rule rule : fts.rules()) {
                        if (rule.isElseFilter()) {
                            drawRule(g, rule, feature, toScreen, labels);
                        }
                    }
                }
            }
        }
    }

    private static void drawRule(Graphics2D g, Rule rule, SimpleFeature feature,
            AffineTransform toScreen, List<Label> labels) {
        Geometry geometry = (Geometry) feature.getDefaultGeometry();
        for (Symbolizer s : rule.symbolizers()) {
            // Line symbolizers draw only on a single LineString, so multi-lines and polygon
            // outlines get no stroke here, unlike GeoTools, which strokes both.
            if (s instanceof LineSymbolizer && geometry instanceof LineString) {
                Stroke stroke = ((LineSymbolizer) s).getStroke();
                Color c = stroke == null ? null : color(stroke.getColor(), feature);
                if (c != null) {
                    g.setColor(c);
                    g.setStroke(lineStroke(number(stroke.getWidth(), feature, 1)));
                    Path2D line = path(((LineString) geometry).getCoordinates());
                    g.draw(toScreen.createTransformedShape(line));
                }
            } else if (s instanceof PointSymbolizer) {
                drawMark(g, ((PointSymbolizer) s).getGraphic(), feature,
                        screen(geometry.getCentroid().getCoordinate(), toScreen));
            } else if (s instanceof TextSymbolizer) {
                labels.add(new Label(feature, geometry, (TextSymbolizer) s));
            }
        }
    }

    /** The first mark of the graphic, size pixels wide, centred on the point; fill, outline. */
    private static void drawMark(Graphics2D g, Graphic graphic, SimpleFeature feature,
            Point2D at) {
        if (graphic == null || graphic.graphicalSymbols().isEmpty()) {
            return;
        }
        Mark mark = graphic.graphicalSymbols().get(0);
        double size = number(graphic.getSize(), feature, 6);
        AffineTransform place = AffineTransform.getTranslateInstance(at.getX(), at.getY());
        place.scale(size, size);
        Shape shape = place.createTransformedShape(markShape(mark.getWellKnownName()));
        Fill fill = mark.getFill();
        Color fillColor = fill == null ? null : color(fill.getColor(), feature);
        if (fillColor != null) {
            g.setColor(fillColor);
            g.fill(shape);
        }
        Stroke stroke = mark.getStroke();
        Color strokeColor = stroke == null ? null : color(stroke.getColor(), feature);
        if (strokeColor != null) {
            g.setColor(strokeColor);
            g.setStroke(lineStroke(number(stroke.getWidth(), feature, 1)));
            g.draw(shape);
        }
    }

    /** The named shape, 1 unit wide and centred on the origin; unknown names give a square. */
    private static Shape markShape(String name) {
        switch (name) {
            case "circle":
                return new Ellipse2D.Double(-0.5, -0.5, 1, 1);
            case "triangle":
                return polygon(0, -0.5, 0.5, 0.5, -0.5, 0.5);
            case "star": {
                double[] xy = new double[20];
                for (int i = 0; i < 10; i++) {
                    double r = i % 2 == 0 ? 0.5 : 0.19;
                    double angle = -Math.PI / 2 + i * Math.PI / 5;
                    xy[2 * i] = r * Math.cos(angle);
                    xy[2 * i + 1] = r * Math.sin(angle);
                }
                return polygon(xy);
            }
            case "cross":
            case "x": {
                double h = 0.5;
                double t = 0.1;
                Shape plus = polygon(-t, -h, t, -h, t, -t, h, -t, h, t, t, t, t, h, -t, h, -t, t,
                        -h, t, -h, -t, -t, -t);
                return name.equals("x")
                        ? AffineTransform.getRotateInstance(Math.PI / 4)
                                .createTransformedShape(plus) : plus;
            }
            default:
                return new Rectangle2D.Double(-0.5, -0.5, 1, 1);
        }
    }

    private static Shape polygon(double... xy) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            p.lineTo(xy[i], xy[i + 1]);
        }
        p.closePath();
        return p;
    }

    private static Path2D path(Coordinate[] coordinates) {
        Path2D.Double p = new Path2D.Double();
        for (int i = 0; i < coordinates.length; i++) {
            if (i == 0) {
                p.moveTo(coordinates[i].x, coordinates[i].y);
            } else {
                p.lineTo(coordinates[i].x, coordinates[i].y);
            }
        }
        return p;
    }

    private static Point2D screen(Coordinate c, AffineTransform toScreen) {
        return toScreen.transform(new Point2D.Double(c.x, c.y), null);
    }

    /**
     * The label text as a filled outline, over its halo. On a line it is centred at the middle of
     * the line and turned along it (kept upright); at a point the anchor of its box goes to the
     * point, shifted by the displacement (pixels, y upwards).
     */
    private static void drawLabel(Graphics2D g, Label label, AffineTransform toScreen) {
        TextSymbolizer symbolizer = label.symbolizer;
        Object value = symbolizer.getLabel() == null ? null
                : symbolizer.getLabel().evaluate(label.feature);
        if (value == null || value.toString().isEmpty()) {
            return;
        }
        TextLayout layout = new TextLayout(value.toString(), font(symbolizer.getFont(),
                label.feature), g.getFontRenderContext());
        double width = layout.getAdvance();
        double height = layout.getAscent() + layout.getDescent();
        AffineTransform place;
        if (symbolizer.getLabelPlacement() instanceof LinePlacement
                && label.geometry instanceof LineString) {
            place = alongLine(((LineString) label.geometry).getCoordinates(), toScreen);
            place.translate(-width / 2, height / 2 - layout.getDescent());
        } else {
            Point2D at = screen(label.geometry.getCentroid().getCoordinate(), toScreen);
            double ax = 0.5;
            double ay = 0.5;
            double dx = 0;
            double dy = 0;
            if (symbolizer.getLabelPlacement() instanceof PointPlacement) {
                PointPlacement pp = (PointPlacement) symbolizer.getLabelPlacement();
                AnchorPoint anchor = pp.getAnchorPoint();
                if (anchor != null) {
                    ax = anchor.getAnchorPointX();
                    ay = anchor.getAnchorPointY();
                }
                Displacement d = pp.getDisplacement();
                if (d != null) {
                    dx = number(d.getDisplacementX(), label.feature, 0);
                    dy = number(d.getDisplacementY(), label.feature, 0);
                }
            }
            place = AffineTransform.getTranslateInstance(at.getX() + dx - ax * width,
                    at.getY() - dy + ay * height - layout.getDescent());
        }
        Shape outline = layout.getOutline(place);
        Halo halo = symbolizer.getHalo();
        if (halo != null) {
            Color haloColor = haloColor(halo.getFill(), label.feature);
            double radius = number(halo.getRadius(), label.feature, 1);
            if (haloColor != null && radius > 0) {
                g.setColor(haloColor);
                g.setStroke(new BasicStroke((float) (2 * radius), BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND));
                g.draw(outline);
            }
        }
        Color fillColor = symbolizer.getFill() == null ? null
                : color(symbolizer.getFill().getColor(), label.feature);
        g.setColor(fillColor == null ? Color.BLACK : fillColor);
        g.fill(outline);
    }

    /** Moves to the middle of the line on screen and turns along the segment there. */
    private static AffineTransform alongLine(Coordinate[] coordinates, AffineTransform toScreen) {
        Point2D[] points = new Point2D[coordinates.length];
        double length = 0;
        for (int i = 0; i < points.length; i++) {
            points[i] = screen(coordinates[i], toScreen);
            if (i > 0) {
                length += points[i].distance(points[i - 1]);
            }
        }
        double rest = length / 2;
        for (int i = 1; i < points.length; i++) {
            double segment = points[i].distance(points[i - 1]);
            if (segment > 0 && (rest <= segment || i == points.length - 1)) {
                double k = Math.min(rest / segment, 1);
                double x = points[i - 1].getX() + (points[i].getX() - points[i - 1].getX()) * k;
                double y = points[i - 1].getY() + (points[i].getY() - points[i - 1].getY()) * k;
                double angle = Math.atan2(points[i].getY() - points[i - 1].getY(),
                        points[i].getX() - points[i - 1].getX());
                if (angle > Math.PI / 2) {
                    angle -= Math.PI;
                } else if (angle < -Math.PI / 2) {
                    angle += Math.PI;
                }
                AffineTransform t = AffineTransform.getTranslateInstance(x, y);
                t.rotate(angle);
                return t;
            }
            rest -= segment;
        }
        return AffineTransform.getTranslateInstance(points[0].getX(), points[0].getY());
    }

    /** The halo colour; a function that fails or gives nothing yields its fallback value. */
    private static Color haloColor(Fill fill, SimpleFeature feature) {
        if (fill == null || fill.getColor() == null) {
            return null;
        }
        Expression e = fill.getColor();
        Color c;
        try {
            c = color(e, feature);
        } catch (RuntimeException ex) {
            c = null;
        }
        if (c == null && e instanceof Function && ((Function) e).getFallbackValue() != null) {
            c = color(((Function) e).getFallbackValue(), feature);
        }
        return c;
    }

    /** The AWT font of a style font ("Serif" 10 by default). */
    private static java.awt.Font font(Font font, SimpleFeature feature) {
        if (font == null) {
            return new java.awt.Font("Serif", java.awt.Font.PLAIN, 10);
        }
        String family = text(font.getFamily(), feature);
        String style = text(font.getStyle(), feature);
        String weight = text(font.getWeight(), feature);
        int awtStyle = ("bold".equalsIgnoreCase(weight) ? java.awt.Font.BOLD : 0)
                | ("italic".equalsIgnoreCase(style) || "oblique".equalsIgnoreCase(style)
                ? java.awt.Font.ITALIC : 0);
        return new java.awt.Font(family == null ? "Serif" : family, awtStyle, 1)
                .deriveFont((float) number(font.getSize(), feature, 10));
    }

    /** A plain line stroke: butt caps, mitred joins. */
    private static BasicStroke lineStroke(double width) {
        return new BasicStroke((float) width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    }

    private static double number(Expression e, Object feature, double otherwise) {
        Double d = e == null ? null : e.evaluate(feature, Double.class);
        return d == null ? otherwise : d;
    }

    private static String text(Expression e, Object feature) {
        return e == null ? null : e.evaluate(feature, String.class);
    }

    private static Color color(Expression e, Object feature) {
        return e == null ? null : e.evaluate(feature, Color.class);
    }

    /** A text symbolizer to draw for a feature once all layers are drawn. */
    private static final class Label {

        final SimpleFeature feature;
        final Geometry geometry;
        final TextSymbolizer symbolizer;

        Label(SimpleFeature feature, Geometry geometry, TextSymbolizer symbolizer) {
            this.feature = feature;
            this.geometry = geometry;
            this.symbolizer = symbolizer;
        }
    }
}
