/*
 * Stand-in for GeoTools' LinePlacement, which is not available here: a label placed once, at the
 * middle of a line and along it.
 */
package org.geotools.styling;

public class LinePlacement implements LabelPlacement {

    LinePlacement() {
    }

    /** Ignored: the stand-in renderer labels each line once. */
    public void setRepeated(boolean repeated) {
    }
}
