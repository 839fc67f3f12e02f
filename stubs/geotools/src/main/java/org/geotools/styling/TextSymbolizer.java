/*
 * Stand-in for GeoTools' TextSymbolizer, which is not available here: a label text with its fill,
 * optional halo, font and placement.
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class TextSymbolizer implements Symbolizer {

    private final Fill fill;
    private final Halo halo;
    private final Expression label;
    private final LabelPlacement placement;
    private Font font;

    TextSymbolizer(Fill fill, Halo halo, Expression label, LabelPlacement placement) {
        this.fill = fill;
        this.halo = halo;
        this.label = label;
        this.placement = placement;
    }

    public Fill getFill() {
        return fill;
    }

    /** The halo, or null. */
    public Halo getHalo() {
        return halo;
    }

    public Expression getLabel() {
        return label;
    }

    public LabelPlacement getLabelPlacement() {
        return placement;
    }

    /** The font, or null for the default. */
    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    /** Ignored: the stand-in renderer draws every label and resolves no conflicts. */
    public void setPriority(Expression priority) {
    }
}
