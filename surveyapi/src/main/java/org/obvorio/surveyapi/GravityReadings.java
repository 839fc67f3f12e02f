package org.obvorio.surveyapi;

import java.util.Date;

/**
 * The readings of a loop, keyed by their date and time.
 */
public class GravityReadings extends Bean {

    private FSPMap<Date, GravityReading> readings = new FSPMap<Date, GravityReading>();

    public GravityReadings() {
    }

    public FSPMap<Date, GravityReading> getReadings() {
        return readings;
    }

    public void setReadings(FSPMap<Date, GravityReading> readings) {
        this.readings = readings;
    }
}
