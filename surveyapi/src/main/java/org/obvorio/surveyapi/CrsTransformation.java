package org.obvorio.surveyapi;

import java.util.HashMap;
import java.util.Map;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Transformations of positions between coordinate reference systems given by their "EPSG:nnnn"
 * codes, and the vertical datums that output elevations can be given in.
 */
public final class CrsTransformation {

    /**
     * Codes of the vertical datums of the output elevations, parallel to VERT_NAMES. Elevations
     * are given in the datum they were entered in; no height transformation is made.
     */
    public static final String[] VERT_CODES = {"entered"};
    /** Names of the vertical datums of VERT_CODES. */
    public static final String[] VERT_NAMES = {"As entered"};
    /** The geographic CRS of the SRTM tiles and of the normal gravity formulas. */
    static final String WGS84 = "EPSG:4326";
    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();
    /** Transformations by "from>to"; null for a pair that has none (an unknown code). */
    private static final Map<String, CoordinateTransform> TRANSFORMS = new HashMap<String, CoordinateTransform>();

    private CrsTransformation() {
    }

    /**
     * Transforms a point; x is the longitude or easting, y the latitude or northing (degrees for a
     * geographic CRS, else its units). Returns {x, y}, or null when either code is unknown.
     */
    static double[] transform(String from, String to, double x, double y) {
        if (from != null && from.equals(to)) {
            return new double[]{x, y};
        }
        CoordinateTransform t = transformation(from, to);
        if (t == null) {
            return null;
        }
        // a transformation keeps intermediate values of its projections
        synchronized (t) {
            ProjCoordinate p = t.transform(new ProjCoordinate(x, y), new ProjCoordinate());
            return new double[]{p.x, p.y};
        }
    }

    /** {latitude, longitude} in WGS84 of a position in the project's data CRS; unchanged when the
     * data CRS has no transformation. */
    static double[] toWgs84(Project project, double latitude, double longitude) {
        double[] p = transform(project.getDataEPSG(), WGS84, longitude, latitude);
        return p == null ? new double[]{latitude, longitude} : new double[]{p[1], p[0]};
    }

    private static synchronized CoordinateTransform transformation(String from, String to) {
        String key = from + ">" + to;
        if (!TRANSFORMS.containsKey(key)) {
            CoordinateTransform t;
            try {
                t = TRANSFORM_FACTORY.createTransform(CRS_FACTORY.createFromName(from),
                        CRS_FACTORY.createFromName(to));
            } catch (Proj4jException e) {
                t = null;
            }
            TRANSFORMS.put(key, t);
        }
        return TRANSFORMS.get(key);
    }
}
