package org.obvorio.surveyapi;

/**
 * A gravimeter. Scintrex CG-3 and CG-5 meters read in mGal; LaCoste &amp; Romberg D and G meters
 * read counter units, which their calibration table converts to mGal.
 */
public class Instrument extends Bean {

    /** Type names by type code; a new instrument is a G meter. */
    public static final String[] TYPE_NAMES = {"CG-3", "CG-5", "D", "G"};
    private String sn;
    /** A type code; boxed, so that the property editors show the type names. */
    private Integer type = 3;
    private InstrCalibrationTable calibrationTable;

    /** A new instrument has an empty calibration table, so that sets can be added at once. */
    public Instrument() {
        setCalibrationTable(new InstrCalibrationTable());
    }

    /** Serial number. */
    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        String old = this.sn;
        this.sn = sn;
        changeSupport.firePropertyChange("sn", old, sn);
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        Integer old = this.type;
        this.type = type;
        changeSupport.firePropertyChange("type", old, type);
    }

    public String getTypeName() {
        return TYPE_NAMES[type];
    }

    /** True for the meters that read counter units. */
    public boolean isUseCalibrationTable() {
        return type >= 2;
    }

    public InstrCalibrationTable getCalibrationTable() {
        return calibrationTable;
    }

    public void setCalibrationTable(InstrCalibrationTable calibrationTable) {
        if (this.calibrationTable != null) {
            own(this.calibrationTable.getCalSets(), null);
        }
        this.calibrationTable = calibrationTable;
        if (calibrationTable != null) {
            own(null, calibrationTable.getCalSets());
        }
    }
}
