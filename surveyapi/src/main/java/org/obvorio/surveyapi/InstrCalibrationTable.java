package org.obvorio.surveyapi;

import java.util.Map;

/**
 * Calibration table of a counter-reading gravimeter: sets keyed by the counter reading they start
 * at, each giving the value in mGal there and the factor in mGal per counter unit up to the next.
 */
public class InstrCalibrationTable extends Bean {

    private FSPMap<Double, InstrCalibrationSet> calSets = new FSPMap<Double, InstrCalibrationSet>();

    public InstrCalibrationTable() {
    }

    public FSPMap<Double, InstrCalibrationSet> getCalSets() {
        return calSets;
    }

    public void setCalSets(FSPMap<Double, InstrCalibrationSet> calSets) {
        this.calSets = calSets;
    }

    public void addCalibrationSet(double startReading, double value, double factor) {
        InstrCalibrationSet set = new InstrCalibrationSet();
        set.setStartReading(startReading);
        set.setValue(value);
        set.setFactor(factor);
        calSets.put(startReading, set);
    }

    /**
     * The counter reading in mGal, by the set that starts at or below it (the first set below
     * the table); an empty table leaves the reading as it is.
     */
    public double convert(double reading) {
        Map.Entry<Double, InstrCalibrationSet> entry = calSets.floorEntry(reading);
        if (entry == null) {
            entry = calSets.firstEntry();
        }
        if (entry == null) {
            return reading;
        }
        InstrCalibrationSet set = entry.getValue();
        return set.getValue() + (reading - set.getStartReading()) * set.getFactor();
    }
}
