package org.obvorio.surveyapi;

/**
 * A line of stations.
 */
public class Line extends Bean {

    private String name;
    private Stations stations;

    public Line() {
        setStations(new Stations());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        changeSupport.firePropertyChange("name", old, name);
        for (Station station : stations.getStations().values()) {
            station.setLine(name);
        }
    }

    public Stations getStations() {
        return stations;
    }

    public void setStations(Stations stations) {
        own(this.stations == null ? null : this.stations.getStations(),
                stations == null ? null : stations.getStations());
        this.stations = stations;
    }

    /** The reduction density that removes the correlation of the line's Bouguer anomaly with its
     * elevation [g/cm3]. */
    public double computeReductionDensity(Project project) {
        throw new UnsupportedOperationException("reductions");
    }
}
