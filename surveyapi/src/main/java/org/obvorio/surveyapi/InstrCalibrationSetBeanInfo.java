package org.obvorio.surveyapi;

/**
 * The properties of a calibration set in the order the windows show them.
 */
public class InstrCalibrationSetBeanInfo extends ModelBeanInfo {

    public InstrCalibrationSetBeanInfo() {
        super(InstrCalibrationSet.class, "startReading", "value", "factor");
    }
}
