/*
 * Stand-in for GeoTools' Graphic, which is not available here: the marks of a point symbol and
 * its size in pixels. The first mark is the one drawn.
 */
package org.geotools.styling;

import java.util.ArrayList;
import java.util.List;

import org.opengis.filter.expression.Expression;

public class Graphic {

    private final List<Mark> marks = new ArrayList<>();
    private Expression size;

    Graphic() {
    }

    /** The live, ordered list. */
    public List<Mark> graphicalSymbols() {
        return marks;
    }

    /** The size, or null when none was set. */
    public Expression getSize() {
        return size;
    }

    public void setSize(Expression size) {
        this.size = size;
    }
}
