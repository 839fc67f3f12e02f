package org.obvorio.surveyapi;

import java.beans.PropertyChangeEvent;
import java.util.Date;

/**
 * A loop of gravimeter readings taken with one instrument, tied to gravity bases. The adjustment
 * of its readings gives the gravity of the stations read and the drift of the instrument.
 */
public class Loop extends Bean {

    private String name;
    private String instrument;
    private GravityReadings readings;
    private transient Project project;
    private transient volatile boolean dirty;
    private transient volatile boolean computing;
    // results of the adjustment
    private transient int status;
    private transient double sd;

    public Loop() {
        setReadings(new GravityReadings());
    }

    Project project() {
        return project;
    }

    void setProject(Project project) {
        this.project = project;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        changeSupport.firePropertyChange("name", old, name);
    }

    /** Serial number of the loop's instrument. */
    public String getInstrument() {
        return instrument;
    }

    public void setInstrument(String instrument) {
        String old = this.instrument;
        this.instrument = instrument;
        changeSupport.firePropertyChange("instrument", old, instrument);
    }

    public GravityReadings getReadings() {
        return readings;
    }

    public void setReadings(GravityReadings readings) {
        FSPMap<Date, GravityReading> old = this.readings == null ? null : this.readings.getReadings();
        this.readings = readings;
        own(old, readings == null ? null : readings.getReadings());
        if (readings != null) {
            for (GravityReading r : readings.getReadings().values()) {
                r.setLoop(this);
            }
        }
    }

    /** Readings put into the loop belong to it; a change of the readings refreshes the loop. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        if (readings != null && evt.getSource() == readings.getReadings()) {
            if (evt.getNewValue() instanceof GravityReading) {
                ((GravityReading) evt.getNewValue()).setLoop(this);
            }
            changeSupport.firePropertyChange("ChangeNode", null, evt.getNewValue());
        }
    }

    /**
     * 0 no readings to solve, 1 not solved (no base read, too few readings), 2 solved without
     * drift, 3 solved with drift, 4 error: a reading's line or station or the instrument is
     * missing.
     */
    public int getStatus() {
        return status;
    }

    /** Standard deviation of the adjustment [mGal]. */
    public double getSd() {
        return sd;
    }

    void setResults(int status, double sd) {
        int oldStatus = this.status;
        double oldSd = this.sd;
        this.status = status;
        this.sd = sd;
        fireResult("sd", oldSd, sd);
        fireResult("status", oldStatus, status);
        fireResult("state", null, this);
    }

    /** True while the loop needs a new adjustment. */
    public boolean isDirty() {
        return dirty;
    }

    /** Marks the loop for a new adjustment, which its project then runs. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (dirty && project != null) {
            project.setDirty(true);
        }
    }

    void markDirty() {
        dirty = true;
    }

    /** True while the loop is being adjusted. */
    public boolean computing() {
        return computing;
    }

    void setComputing(boolean computing) {
        this.computing = computing;
    }

    /**
     * True if the reading's station is read earlier in this loop; with anyOrder also if it is
     * read later.
     */
    public boolean isRepeatingReading(GravityReading reading, boolean anyOrder) {
        for (GravityReading r : readings.getReadings().values()) {
            if (r != reading && r.isEnabled() && r.getLine().equals(reading.getLine())
                    && r.getStation().equals(reading.getStation())
                    && (anyOrder || r.getDatetime().before(reading.getDatetime()))) {
                return true;
            }
        }
        return false;
    }
}
