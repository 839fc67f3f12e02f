/*
 * Stand-in for GeoTools' AnchorPoint, which is not available here: the point of the label box
 * placed at the feature, as fractions of its width and height from the lower left.
 */
package org.geotools.styling;

public final class AnchorPoint {

    /** The centre of the label box. */
    public static final AnchorPoint DEFAULT = new AnchorPoint(0.5, 0.5);
    private final double x;
    private final double y;

    private AnchorPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getAnchorPointX() {
        return x;
    }

    public double getAnchorPointY() {
        return y;
    }
}
