/*
 * Stand-in for GeoTools' GridCoverageLayer, which is not available here: a grid coverage drawn
 * through the colour map of its style.
 */
package org.geotools.map;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.styling.Style;
import org.opengis.geometry.Envelope;

public class GridCoverageLayer extends Layer {

    private final GridCoverage2D coverage;
    private final Style style;

    public GridCoverageLayer(GridCoverage2D coverage, Style style) {
        this.coverage = coverage;
        this.style = style;
    }

    public GridCoverage2D getCoverage() {
        return coverage;
    }

    public Style getStyle() {
        return style;
    }

    /** The coverage envelope. */
    @Override
    public ReferencedEnvelope getBounds() {
        Envelope e = coverage.getEnvelope();
        return new ReferencedEnvelope(e.getMinimum(0), e.getMaximum(0), e.getMinimum(1),
                e.getMaximum(1), coverage.getCoordinateReferenceSystem());
    }
}
