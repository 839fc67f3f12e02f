package org.obvorio.surveyapi;

/**
 * The stations of a line, keyed by their names.
 */
public class Stations extends Bean {

    private FSPMap<String, Station> stations = new FSPMap<String, Station>();

    public Stations() {
    }

    public FSPMap<String, Station> getStations() {
        return stations;
    }

    public void setStations(FSPMap<String, Station> stations) {
        this.stations = stations;
    }
}
