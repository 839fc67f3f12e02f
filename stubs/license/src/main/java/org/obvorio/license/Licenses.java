/*
 * Stand-in for the licence service, which is outside code and not available here. It always
 * refuses: no licence is ever valid, so the program runs in its viewer mode.
 */
package org.obvorio.license;

public class Licenses {

    /** Licence level of the professional edition. */
    public static final int PROFESSIONAL = 1;

    /** Validates nothing: there is no licence service to ask. */
    public static void check() {
    }

    /** Always false: no licence level is ever granted. */
    public static boolean isValid(int level) {
        return false;
    }
}
