package org.obvorio.surveyapi;

/**
 * The gravity reductions: normal gravity, the free-air and Bouguer corrections [mGal].
 */
final class Reductions {

    /** Index of the GRS80 formula in Project.FORMULAS. */
    static final int GRS80 = 0;
    /** Index of the International Gravity Formula 1967 in Project.FORMULAS. */
    static final int IGF1967 = 1;
    /** Normal vertical gradient of gravity used for the free-air correction [mGal/m]. */
    static final double FREE_AIR_GRADIENT = 0.3086;
    /** 2 pi G of the Bouguer plate [mGal per m and g/cm3]. */
    static final double TWO_PI_G = 0.04193;
    // GRS80 (Moritz 1980): equatorial normal gravity [mGal], k = b gamma_p / (a gamma_e) - 1,
    // first eccentricity squared
    private static final double GRS80_GAMMA_E = 978032.67715;
    private static final double GRS80_K = 0.001931851353;
    private static final double GRS80_E2 = 0.00669438002290;

    private Reductions() {
    }

    /** Normal gravity at a geodetic latitude [deg] by the formula of that index [mGal]. */
    static double normalGravity(int formula, double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        double s2 = s * s;
        if (formula == IGF1967) {
            return 978031.846 * (1 + 0.005278895 * s2 + 0.000023462 * s2 * s2);
        }
        // Somigliana's closed formula
        return GRS80_GAMMA_E * (1 + GRS80_K * s2) / Math.sqrt(1 - GRS80_E2 * s2);
    }

    /** Free-air correction of an elevation [m]: the normal gradient times the elevation [mGal]. */
    static double freeAir(double elevation) {
        return FREE_AIR_GRADIENT * elevation;
    }

    /** Attraction of an infinite plate of that thickness [m] and density [g/cm3] [mGal]. */
    static double bouguer(double elevation, double density) {
        return TWO_PI_G * density * elevation;
    }

    /** The free-air anomaly of a station with computed gravity [mGal]. */
    static double freeAirAnomaly(Project project, Station station) {
        return station.getAbsGravity() - station.computeNormalGravity(project)
                + station.computeFreeAirCorrection(project);
    }
}
