/*
 * Stand-in for JAI's PNGEncodeParam, which is not available here: carries the physical pixel
 * dimension (the PNG pHYs chunk) to javax.media.jai.JAI's "filestore" operation.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;

public class PNGEncodeParam {

    private int[] physicalDimension;

    /** New parameters without a physical dimension; the image is not looked at. */
    public static PNGEncodeParam getDefaultEncodeParam(RenderedImage image) {
        return new PNGEncodeParam();
    }

    /**
     * Pixels per unit along x and y, and the unit: 1 for the metre, 0 for an unknown unit (only
     * the aspect ratio is then meant).
     */
    public void setPhysicalDimension(int xPixelsPerUnit, int yPixelsPerUnit, int unitSpecifier) {
        physicalDimension = new int[]{xPixelsPerUnit, yPixelsPerUnit, unitSpecifier};
    }

    public boolean isPhysicalDimensionSet() {
        return physicalDimension != null;
    }

    /** {x pixels per unit, y pixels per unit, unit specifier}; throws when none was set. */
    public int[] getPhysicalDimension() {
        if (physicalDimension == null) {
            throw new IllegalStateException("No physical dimension was set");
        }
        return physicalDimension.clone();
    }
}
