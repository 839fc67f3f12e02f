package org.obvorio.surveyapi;

/**
 * Adjustment of the loops and the station results over all loops.
 */
final class LoopAdjustment {

    private LoopAdjustment() {
    }

    static void solve(Project project, Loop loop) {
        throw new UnsupportedOperationException("loop adjustment");
    }

    static void computeStations(Project project) {
        throw new UnsupportedOperationException("station results");
    }
}
