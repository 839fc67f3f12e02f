package org.obvorio.surveyapi;

import java.util.Date;

/**
 * A station of a line: its position, elevation and, for a gravity base, its known gravity; and
 * the gravity that the loops give it.
 */
public class Station extends Bean {

    private String name;
    private String line;
    private boolean isGravityBase;
    private double baseGravity;
    private double latitude;
    private double longitude;
    private double elevation;
    private double picketHeight;
    private double terrainCorrection;
    private String description = "";
    // results over all loops
    private final transient FSPMap<Date, GravityReading> readings = new FSPMap<Date, GravityReading>();
    private transient double gravity;
    private transient double absGravity;
    private transient double sd;
    private transient double maxError;
    private transient int state;

    public Station() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        changeSupport.firePropertyChange("name", old, name);
    }

    /** Name of the station's line. */
    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        String old = this.line;
        this.line = line;
        changeSupport.firePropertyChange("line", old, line);
    }

    public boolean isIsGravityBase() {
        return isGravityBase;
    }

    public void setIsGravityBase(boolean isGravityBase) {
        boolean old = this.isGravityBase;
        this.isGravityBase = isGravityBase;
        changeSupport.firePropertyChange("isGravityBase", old, isGravityBase);
    }

    /** The known absolute gravity of a gravity base [mGal]. */
    public double getBaseGravity() {
        return baseGravity;
    }

    public void setBaseGravity(double baseGravity) {
        double old = this.baseGravity;
        this.baseGravity = baseGravity;
        changeSupport.firePropertyChange("baseGravity", old, baseGravity);
    }

    /** Latitude in the project's data coordinate system [deg]. */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        double old = this.latitude;
        this.latitude = latitude;
        changeSupport.firePropertyChange("latitude", old, latitude);
    }

    /** Longitude in the project's data coordinate system [deg]. */
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        double old = this.longitude;
        this.longitude = longitude;
        changeSupport.firePropertyChange("longitude", old, longitude);
    }

    /** Elevation of the station mark [m]. */
    public double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        double old = this.elevation;
        this.elevation = elevation;
        changeSupport.firePropertyChange("elevation", old, elevation);
    }

    /** Height of the picket [m]. */
    public double getPicketHeight() {
        return picketHeight;
    }

    public void setPicketHeight(double picketHeight) {
        double old = this.picketHeight;
        this.picketHeight = picketHeight;
        changeSupport.firePropertyChange("picketHeight", old, picketHeight);
    }

    /** The terrain correction [mGal]; entered by the user when the project says so. */
    public double getTerrainCorrection() {
        return terrainCorrection;
    }

    public void setTerrainCorrection(double terrainCorrection) {
        double old = this.terrainCorrection;
        this.terrainCorrection = terrainCorrection;
        changeSupport.firePropertyChange("terrainCorrection", old, terrainCorrection);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String old = this.description;
        this.description = description;
        changeSupport.firePropertyChange("description", old, description);
    }

    /** The readings of the station that its gravity is computed from, of every loop. */
    public FSPMap<Date, GravityReading> getReadings() {
        return readings;
    }

    /** Mean adjusted gravity of the station's readings [mGal]. */
    public double getGravity() {
        return gravity;
    }

    /** Absolute gravity of the station: the known one of a base, else the computed one [mGal]. */
    public double getAbsGravity() {
        return absGravity;
    }

    /** Standard deviation of the station's readings [mGal]. */
    public double getSd() {
        return sd;
    }

    /** Largest difference of a reading from the station's gravity [mGal]. */
    public double getMaxError() {
        return maxError;
    }

    /**
     * Tens: 0 no position, 1 not read, 2 read but not computed, 3 computed from one reading, 4
     * computed from more readings.
     */
    public int getState() {
        return state;
    }

    /** Sets the results over all loops and announces them. */
    void setResults(int state, double gravity, double absGravity, double sd, double maxError) {
        double oldAbs = this.absGravity;
        double oldSd = this.sd;
        double oldMax = this.maxError;
        this.state = state;
        this.gravity = gravity;
        this.absGravity = absGravity;
        this.sd = sd;
        this.maxError = maxError;
        fireResult("absGravity", oldAbs, absGravity);
        fireResult("sd", oldSd, sd);
        fireResult("maxError", oldMax, maxError);
        fireResult("state", null, this);
    }

    /** Difference of the station's elevation from the SRTM elevation at it [m]. */
    public Double getSrtmDifference() {
        throw new UnsupportedOperationException("SRTM");
    }

    /** Projected coordinates {easting, northing} in the project's projected CRS [m]. */
    public double[] getProjectedCoords(Project project) {
        throw new UnsupportedOperationException("coordinates");
    }

    /** {latitude, longitude, elevation} in the project's data CRS and vertical datum. */
    public double[] getOutputCoords(Project project) {
        throw new UnsupportedOperationException("coordinates");
    }

    /** Normal gravity at the station by the project's formula [mGal]. */
    public double computeNormalGravity(Project project) {
        throw new UnsupportedOperationException("reductions");
    }

    public double computeFreeAirCorrection(Project project) {
        throw new UnsupportedOperationException("reductions");
    }

    public double computeBouguerCorrection(Project project) {
        throw new UnsupportedOperationException("reductions");
    }

    public Double computeBouguerAnomaly(Project project) {
        throw new UnsupportedOperationException("reductions");
    }

    public Double computeBouguerAnomaly(Project project, double density) {
        throw new UnsupportedOperationException("reductions");
    }

    public Double computeCompleteBouguerAnomaly(Project project) {
        throw new UnsupportedOperationException("reductions");
    }

    public Double computeCompleteBouguerAnomaly(Project project, double density) {
        throw new UnsupportedOperationException("reductions");
    }
}
