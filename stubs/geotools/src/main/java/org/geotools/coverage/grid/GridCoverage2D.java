/*
 * Stand-in for GeoTools' GridCoverage2D, which is not available here: a named grid of float
 * values (row 0 at the top) spread evenly over an envelope.
 */
package org.geotools.coverage.grid;

import org.geotools.geometry.Envelope2D;
import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GridCoverage2D {

    private final String name;
    private final float[][] matrix;
    private final Envelope envelope;

    GridCoverage2D(String name, float[][] matrix, Envelope envelope) {
        this.name = name;
        this.matrix = matrix;
        this.envelope = envelope;
    }

    public String getName() {
        return name;
    }

    /** The values, [row][column], row 0 at the top (highest y). Not a copy. */
    public float[][] getMatrix() {
        return matrix;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    /** The CRS of the envelope when it is an Envelope2D, otherwise null. */
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return envelope instanceof Envelope2D
                ? ((Envelope2D) envelope).getCoordinateReferenceSystem() : null;
    }
}
