/*
 * Stand-in for GeoTools' ReferencedEnvelope, which is not available here: a JTS Envelope that also
 * remembers its coordinate reference system (which may be null).
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Envelope;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ReferencedEnvelope extends Envelope {

    private final transient CoordinateReferenceSystem crs;

    /** An empty (null) envelope without a CRS. */
    public ReferencedEnvelope() {
        this.crs = null;
    }

    /** A copy of the given envelope. */
    public ReferencedEnvelope(ReferencedEnvelope envelope) {
        super(envelope);
        this.crs = envelope.getCoordinateReferenceSystem();
    }

    public ReferencedEnvelope(double x1, double x2, double y1, double y2,
            CoordinateReferenceSystem crs) {
        super(x1, x2, y1, y2);
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }
}
