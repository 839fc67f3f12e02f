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
    private double enteredTerrainCorrection;
    private String description = "";
    // results over all loops
    private final transient FSPMap<Date, GravityReading> readings = new FSPMap<Date, GravityReading>();
    private transient double gravity;
    private transient double absGravity;
    private transient double sd;
    private transient double maxError;
    private transient int state;
    /** The terrain correction of the recalculation [mGal]; null when the entered one applies. */
    private transient volatile Double computedTerrainCorrection;
    private transient volatile Double srtmDifference;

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

    /**
     * The terrain correction [mGal]: the computed one when the project computes them (0 when it
     * makes none or can't compute it), else the entered one. 0 means not available.
     */
    public double getTerrainCorrection() {
        Double computed = computedTerrainCorrection;
        return computed != null ? computed : enteredTerrainCorrection;
    }

    /** Enters the terrain correction [mGal]; it applies when the project says so. */
    public void setTerrainCorrection(double terrainCorrection) {
        double old = getTerrainCorrection();
        setEnteredTerrainCorrection(terrainCorrection);
        fireResult("terrainCorrection", old, getTerrainCorrection());
    }

    /** The terrain correction entered by the user [mGal]; kept in the project file. */
    public double getEnteredTerrainCorrection() {
        return enteredTerrainCorrection;
    }

    public void setEnteredTerrainCorrection(double enteredTerrainCorrection) {
        double old = this.enteredTerrainCorrection;
        this.enteredTerrainCorrection = enteredTerrainCorrection;
        changeSupport.firePropertyChange("enteredTerrainCorrection", old, enteredTerrainCorrection);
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

    /** Sets the computed terrain correction (null: the entered one applies) and SRTM difference. */
    void setTerrainResults(Double terrainCorrection, Double srtmDifference) {
        double old = getTerrainCorrection();
        this.computedTerrainCorrection = terrainCorrection;
        this.srtmDifference = srtmDifference;
        fireResult("terrainCorrection", old, getTerrainCorrection());
    }

    /** Difference of the station's elevation from the SRTM elevation at it [m]; null without the
     * SRTM tile. */
    public Double getSrtmDifference() {
        return srtmDifference;
    }

    /** Projected coordinates {easting, northing} in the project's projected CRS [m]; null when
     * the project's codes have no transformation. */
    public double[] getProjectedCoords(Project project) {
        return CrsTransformation.transform(project.getDataEPSG(), project.getProjectedEPSG(),
                longitude, latitude);
    }

    /** {latitude, longitude, elevation} in the project's data CRS and vertical datum: the
     * station's own values, as the only vertical datum is that of the entered elevations. */
    public double[] getOutputCoords(Project project) {
        return new double[]{latitude, longitude, elevation};
    }

    /** Normal gravity at the station by the project's formula [mGal]. */
    public double computeNormalGravity(Project project) {
        return Reductions.normalGravity(project.getFormula(),
                CrsTransformation.toWgs84(project, latitude, longitude)[0]);
    }

    /** Free-air correction: 0.3086 mGal/m times the elevation [mGal]. */
    public double computeFreeAirCorrection(Project project) {
        return Reductions.freeAir(elevation);
    }

    /** Bouguer plate correction at the project's reduction density [mGal]. */
    public double computeBouguerCorrection(Project project) {
        return Reductions.bouguer(elevation, project.getBouguerDensity());
    }

    /** Bouguer anomaly at the project's reduction density [mGal]; null without computed gravity. */
    public Double computeBouguerAnomaly(Project project) {
        return computeBouguerAnomaly(project, project.getBouguerDensity());
    }

    /** Bouguer anomaly at a reduction density [g/cm3] [mGal]; null without computed gravity. */
    public Double computeBouguerAnomaly(Project project, double density) {
        if (state < 30) {
            return null;
        }
        return Reductions.freeAirAnomaly(project, this) - Reductions.bouguer(elevation, density);
    }

    /** Complete Bouguer anomaly at the project's density [mGal]; null without computed gravity or
     * terrain correction. */
    public Double computeCompleteBouguerAnomaly(Project project) {
        return computeCompleteBouguerAnomaly(project, project.getBouguerDensity());
    }

    /**
     * Complete Bouguer anomaly at a reduction density [g/cm3] [mGal]: the terrain correction is
     * scaled from the project's density to it. Null without computed gravity or terrain correction.
     */
    public Double computeCompleteBouguerAnomaly(Project project, double density) {
        Double bouguer = computeBouguerAnomaly(project, density);
        double correction = getTerrainCorrection();
        if (bouguer == null || correction == 0) {
            return null;
        }
        double projectDensity = project.getBouguerDensity();
        return bouguer + (projectDensity == 0 ? correction : correction * density / projectDensity);
    }
}
