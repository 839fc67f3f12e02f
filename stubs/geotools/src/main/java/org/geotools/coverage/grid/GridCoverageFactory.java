/*
 * Stand-in for GeoTools' GridCoverageFactory, which is not available here: makes a coverage from a
 * float matrix and its envelope.
 */
package org.geotools.coverage.grid;

import org.opengis.geometry.Envelope;

public class GridCoverageFactory {

    /** A coverage over a copy of the matrix ([row][column], row 0 at the top). */
    public GridCoverage2D create(CharSequence name, float[][] matrix, Envelope envelope) {
        float[][] copy = new float[matrix.length][];
        for (int i = 0; i < matrix.length; i++) {
            copy[i] = matrix[i].clone();
        }
        return new GridCoverage2D(name.toString(), copy, envelope);
    }
}
