/*
 * Stand-in for GeoTools' PointPlacement, which is not available here: a label anchored at a
 * point, shifted by a displacement.
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class PointPlacement implements LabelPlacement {

    private final AnchorPoint anchor;
    private final Displacement displacement;

    PointPlacement(AnchorPoint anchor, Displacement displacement) {
        this.anchor = anchor;
        this.displacement = displacement;
    }

    public AnchorPoint getAnchorPoint() {
        return anchor;
    }

    public Displacement getDisplacement() {
        return displacement;
    }
}
