package org.obvorio.surveyapi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * One gravimeter reading of a loop: when and where it was taken, the raw reading and its
 * corrections, and the results of the loop adjustment. Its date is the local time of the reading,
 * kept in a Date whose UTC fields show that local time; the project's GMT difference gives the
 * universal time.
 */
public class GravityReading extends Bean {

    /**
     * Loop name to instrument serial number, for files that kept the instrument with each
     * reading; the opening of a project gives each such loop its instrument.
     */
    public static FSPMap<String, String> instrumentMapping = new FSPMap<String, String>();
    private Date datetime;
    private String line = "";
    private String station = "";
    private String description = "";
    private boolean enabled = true;
    private double reading;
    private double instrHeight;
    private double tidalCorr;
    private transient Loop loop;
    // results of the loop adjustment
    private transient double observedGravity;
    private transient double gravity;
    private transient double residuum;
    private transient int state;

    public GravityReading() {
    }

    /** The owning loop; set when the reading is put into the loop's readings. */
    public void setLoop(Loop loop) {
        this.loop = loop;
    }

    Loop loop() {
        return loop;
    }

    /** Unique within a loop: the reading's date and time. */
    public String getName() {
        if (datetime == null) {
            return "";
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(new SimpleTimeZone(0, "Etc/UTC"));
        return df.format(datetime);
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        Date old = this.datetime;
        this.datetime = datetime;
        changeSupport.firePropertyChange("datetime", old, datetime);
    }

    public Date getLocalDatetime() {
        return datetime;
    }

    public void setLocalDatetime(Date localDatetime) {
        setDatetime(localDatetime);
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        String old = this.line;
        this.line = line;
        changeSupport.firePropertyChange("line", old, line);
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        String old = this.station;
        this.station = station;
        changeSupport.firePropertyChange("station", old, station);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String old = this.description;
        this.description = description;
        changeSupport.firePropertyChange("description", old, description);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        changeSupport.firePropertyChange("enabled", old, enabled);
    }

    /** The raw instrument reading. */
    public double getReading() {
        return reading;
    }

    public void setReading(double reading) {
        double old = this.reading;
        this.reading = reading;
        changeSupport.firePropertyChange("reading", old, reading);
    }

    /** Height of the instrument above the station mark [m]. */
    public double getInstrHeight() {
        return instrHeight;
    }

    public void setInstrHeight(double instrHeight) {
        double old = this.instrHeight;
        this.instrHeight = instrHeight;
        changeSupport.firePropertyChange("instrHeight", old, instrHeight);
    }

    /** The stored tidal correction [mGal]. */
    public double getTidalCorr() {
        return tidalCorr;
    }

    public void setTidalCorr(double tidalCorr) {
        double old = this.tidalCorr;
        this.tidalCorr = tidalCorr;
        changeSupport.firePropertyChange("tidalCorr", old, tidalCorr);
    }

    /**
     * Index of the loop's instrument among the project's instrument names; boxed, so that the
     * property editors show the names.
     */
    public Integer getInstrument() {
        Project project = loop == null ? null : loop.project();
        if (project != null) {
            String[] names = project.getInstrNames();
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(loop.getInstrument())) {
                    return i;
                }
            }
        }
        return 0;
    }

    public void setInstrument(Integer index) {
        loop.setInstrument(loop.project().getInstrNames()[index]);
    }

    /** The reading with its tidal and instrument height corrections [mGal]. */
    public double getObservedGravity() {
        return observedGravity;
    }

    /** The reading's gravity after the adjustment of its loop [mGal]. */
    public double getGravity() {
        return gravity;
    }

    /** The adjusted gravity of the station less the reading's gravity [mGal]. */
    public double getResiduum() {
        return residuum;
    }

    /**
     * 0 disabled, 1 loop not solved, 2 solved, 3 repeated reading that fixes the drift, 4 base
     * reading, 5 error: its line or station is missing.
     */
    public int getState() {
        return state;
    }

    /** Sets the results of the adjustment and announces those that changed. */
    void setResults(int state, double observedGravity, double gravity, double residuum) {
        int oldState = this.state;
        double oldObserved = this.observedGravity;
        double oldGravity = this.gravity;
        double oldResiduum = this.residuum;
        this.state = state;
        this.observedGravity = observedGravity;
        this.gravity = gravity;
        this.residuum = residuum;
        fireResult("observedGravity", oldObserved, observedGravity);
        fireResult("gravity", oldGravity, gravity);
        fireResult("residuum", oldResiduum, residuum);
        fireResult("state", oldState, state);
    }

    /** The raw reading in mGal, by the instrument's type or calibration table. */
    public double reading2gravity(Instrument instrument) {
        if (instrument != null && instrument.isUseCalibrationTable()
                && instrument.getCalibrationTable() != null) {
            return instrument.getCalibrationTable().convert(reading);
        }
        return reading;
    }

    /**
     * The earth tide correction for the time and place of the reading, to be added to it [mGal].
     * The place is the reading's station when it has a position, else the project's place.
     */
    public double computeTidalCorr(Project project) {
        double lat = project.getLat();
        double lon = project.getLon();
        double elevation = 0;
        Line l = project.getLines().get(line);
        Station st = l == null ? null : l.getStations().getStations().get(station);
        if (st != null && (st.getLatitude() != 0 || st.getLongitude() != 0)) {
            lat = st.getLatitude();
            lon = st.getLongitude();
            elevation = st.getElevation();
        }
        long ut = datetime.getTime() - Math.round(project.getGmtDiffHours() * 3600000);
        return Tides.correction(lat, lon, elevation, ut);
    }
}
