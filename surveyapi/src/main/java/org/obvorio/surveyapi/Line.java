package org.obvorio.surveyapi;

import java.util.ArrayList;
import java.util.List;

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
        // Jung's regression: with FA = a + 2 pi G rho h, the Bouguer anomaly FA - 2 pi G rho h
        // has no covariance with h for rho = cov(FA, h) / (2 pi G var(h))
        List<double[]> data = new ArrayList<double[]>();
        for (Station station : stations.getStations().values()) {
            if (station.getState() >= 30) {
                data.add(new double[]{station.getElevation(),
                    Reductions.freeAirAnomaly(project, station)});
            }
        }
        if (data.size() < 2) {
            return project.getBouguerDensity();
        }
        double h = 0;
        double fa = 0;
        for (double[] d : data) {
            h += d[0] / data.size();
            fa += d[1] / data.size();
        }
        double covariance = 0;
        double variance = 0;
        for (double[] d : data) {
            covariance += (d[0] - h) * (d[1] - fa);
            variance += (d[0] - h) * (d[0] - h);
        }
        if (variance == 0) {
            return project.getBouguerDensity();
        }
        return covariance / (Reductions.TWO_PI_G * variance);
    }
}
