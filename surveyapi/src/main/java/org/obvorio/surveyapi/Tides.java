package org.obvorio.surveyapi;

/**
 * Earth tide gravity by Longman's formulas (I. M. Longman, Formulas for computing the tidal
 * accelerations due to the moon and the sun, J. Geophys. Res. 64 (1959) 2351-2355): the vertical
 * tidal acceleration of the moon (degrees 2 and 3) and of the sun (degree 2) at a place and
 * universal time, enlarged by the elastic earth's factor 1 + h - 3k/2 = 1.16.
 */
final class Tides {

    /** Gravitational constant [cm3/(g s2)]. */
    private static final double MU = 6.670e-8;
    /** Mass of the moon [g]. */
    private static final double MOON = 7.3537e25;
    /** Mass of the sun [g]. */
    private static final double SUN = 1.993e33;
    /** Eccentricity of the moon's orbit. */
    private static final double E = 0.05490;
    /** Ratio of the mean motion of the sun to that of the moon. */
    private static final double M = 0.074804;
    /** Mean distance of the moon [cm]. */
    private static final double C = 3.84402e10;
    /** Mean distance of the sun [cm]. */
    private static final double C1 = 1.495e13;
    /** Equatorial radius of the earth [cm]. */
    private static final double A = 6.378270e8;
    /** Inclination of the moon's orbit to the ecliptic [rad]. */
    private static final double I = 0.08979719;
    /** Inclination of the equator to the ecliptic [rad]. */
    private static final double OMEGA = Math.toRadians(23.452);
    /** The gravimetric factor of the elastic earth. */
    private static final double LOVE = 1.16;
    /** Julian date of the epoch of Longman's elements, Greenwich mean noon of 1899-12-31. */
    private static final double EPOCH = 2415020.0;

    private Tides() {
    }

    /**
     * The tidal correction to add to a reading: minus the tidal change of gravity [mGal].
     *
     * @param lat latitude [deg]
     * @param lon longitude, east positive [deg]
     * @param elevation height above sea level [m]
     * @param ut universal time [ms since 1970-01-01 00:00 UT]
     */
    static double correction(double lat, double lon, double elevation, long ut) {
        double days = ut / 86400000.0;
        double hours = (days - Math.floor(days)) * 24;
        double t = (days + 2440587.5 - EPOCH) / 36525;
        double t2 = t * t;
        double t3 = t2 * t;
        // mean longitudes of the moon, its perigee, the sun, the moon's node and the sun's perigee
        double s = 4.72000889397 + 8399.70927456 * t + 3.45575191895e-5 * t2 + 3.49065850637e-8 * t3;
        double p = 5.83515162814 + 71.0180412089 * t - 1.80108282532e-4 * t2 - 2.18166156499e-7 * t3;
        double h = 4.88162798259 + 628.331950990 * t + 5.27962012e-6 * t2;
        double n = 4.52360161181 - 33.757146246 * t + 3.6264063e-5 * t2 + 3.87850944888e-8 * t3;
        double p1 = 4.90822941839 + 0.0300025492114 * t + 7.85398163397e-6 * t2 + 5.3329504e-8 * t3;
        double e1 = 0.01675104 - 4.180e-5 * t - 1.26e-7 * t2;
        // inclination of the moon's orbit to the equator, and the positions measured from its
        // ascending intersection with the equator
        double inc = Math.acos(Math.cos(OMEGA) * Math.cos(I) - Math.sin(OMEGA) * Math.sin(I) * Math.cos(n));
        double nu = Math.asin(Math.sin(I) * Math.sin(n) / Math.sin(inc));
        double hourAngle = Math.toRadians(15 * (hours - 12) + lon);
        double chi = hourAngle + h - nu;
        double cosAlpha = Math.cos(n) * Math.cos(nu) + Math.sin(n) * Math.sin(nu) * Math.cos(OMEGA);
        double sinAlpha = Math.sin(OMEGA) * Math.sin(n) / Math.sin(inc);
        double alpha = 2 * Math.atan(sinAlpha / (1 + cosAlpha));
        double sigma = s - (n - alpha);
        double l = sigma + 2 * E * Math.sin(s - p) + 1.25 * E * E * Math.sin(2 * (s - p))
                + 3.75 * M * E * Math.sin(s - 2 * h + p) + 11.0 / 8 * M * M * Math.sin(2 * (s - h));
        double chi1 = hourAngle + h;
        double l1 = h + 2 * e1 * Math.sin(h - p1);
        // zenith angles of the moon and the sun
        double phi = Math.toRadians(lat);
        double cosTheta = Math.sin(phi) * Math.sin(inc) * Math.sin(l) + Math.cos(phi)
                * (sq(Math.cos(inc / 2)) * Math.cos(l - chi) + sq(Math.sin(inc / 2)) * Math.cos(l + chi));
        double cosPhi = Math.sin(phi) * Math.sin(OMEGA) * Math.sin(l1) + Math.cos(phi)
                * (sq(Math.cos(OMEGA / 2)) * Math.cos(l1 - chi1) + sq(Math.sin(OMEGA / 2)) * Math.cos(l1 + chi1));
        // distances of the place from the earth's centre, of the moon and of the sun
        double r = Math.sqrt(1 / (1 + 0.006738 * sq(Math.sin(phi)))) * A + elevation * 100;
        double ap = 1 / (C * (1 - E * E));
        double a1p = 1 / (C1 * (1 - e1 * e1));
        double d = 1 / (1 / C + ap * E * Math.cos(s - p) + ap * E * E * Math.cos(2 * (s - p))
                + 15.0 / 8 * ap * M * E * Math.cos(s - 2 * h + p) + ap * M * M * Math.cos(2 * (s - h)));
        double dSun = 1 / (1 / C1 + a1p * e1 * Math.cos(h - p1));
        double gMoon = MU * MOON * r / (d * d * d) * (3 * cosTheta * cosTheta - 1)
                + 1.5 * MU * MOON * r * r / (d * d * d * d) * (5 * cosTheta * cosTheta * cosTheta - 3 * cosTheta);
        double gSun = MU * SUN * r / (dSun * dSun * dSun) * (3 * cosPhi * cosPhi - 1);
        // upward acceleration in Gal
        return (gMoon + gSun) * LOVE * 1000;
    }

    private static double sq(double x) {
        return x * x;
    }
}
