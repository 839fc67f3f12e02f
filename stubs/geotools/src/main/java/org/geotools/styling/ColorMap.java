/*
 * Stand-in for GeoTools' ColorMap, which is not available here: colour stops in ascending
 * quantity, interpolated between (a ramp).
 */
package org.geotools.styling;

import java.util.ArrayList;
import java.util.List;

public class ColorMap {

    private final List<ColorMapEntry> entries = new ArrayList<>();

    ColorMap() {
    }

    /** Adds a stop after the others; stops must come in ascending quantity. */
    public void addColorMapEntry(ColorMapEntry entry) {
        entries.add(entry);
    }

    /** The stops in the order they were added. */
    public ColorMapEntry[] getColorMapEntries() {
        return entries.toArray(new ColorMapEntry[0]);
    }
}
