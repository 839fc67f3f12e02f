package org.obvorio.surveyapi;

/**
 * One set of a calibration table: from its start counter reading on, value in mGal at the start
 * plus factor in mGal per counter unit.
 */
public class InstrCalibrationSet extends Bean {

    private double startReading;
    private double value;
    private double factor = 1;

    public InstrCalibrationSet() {
    }

    public double getStartReading() {
        return startReading;
    }

    public void setStartReading(double startReading) {
        double old = this.startReading;
        this.startReading = startReading;
        changeSupport.firePropertyChange("startReading", old, startReading);
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        double old = this.value;
        this.value = value;
        changeSupport.firePropertyChange("value", old, value);
    }

    public double getFactor() {
        return factor;
    }

    public void setFactor(double factor) {
        double old = this.factor;
        this.factor = factor;
        changeSupport.firePropertyChange("factor", old, factor);
    }
}
