/*
 * Stand-in for GeoTools' Hints, which is not available here: the program only ever passes null,
 * so this carries nothing.
 */
package org.geotools.factory;

public final class Hints {

    private Hints() {
    }
}
