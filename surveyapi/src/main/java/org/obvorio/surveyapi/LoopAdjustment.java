package org.obvorio.surveyapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adjustment of the loops and the station results over all loops.
 * <p>
 * A loop is adjusted by least squares: each enabled reading gives G = observed + C + d (t - t0) +
 * residual, where G is the known gravity of a base or the unknown gravity of another station, C the
 * offset of the meter and d its linear drift in mGal per hour. Repeated readings of other stations
 * also fix the drift, unless the project takes it from the bases only.
 */
final class LoopAdjustment {

    /** Gravity change per metre of the sensor above the mark [mGal/m]. */
    private static final double FREE_AIR_GRADIENT = 0.3086;

    private LoopAdjustment() {
    }

    /** Adjusts the loop and sets the results of the loop and of its readings. */
    static void solve(Project project, Loop loop) {
        List<GravityReading> readings = new ArrayList<GravityReading>(
                loop.getReadings().getReadings().values());
        String sn = loop.getInstrument();
        Instrument instrument = sn == null ? null : project.getInstruments().getInstruments().get(sn);
        int n = readings.size();
        double[] observed = new double[n];
        Station[] stations = new Station[n];
        int[] states = new int[n];
        boolean error = instrument == null;
        boolean baseRead = false;
        int enabled = 0;
        for (int i = 0; i < n; i++) {
            GravityReading r = readings.get(i);
            observed[i] = observedGravity(project, r, instrument);
            if (!r.isEnabled()) {
                continue;
            }
            enabled++;
            stations[i] = station(project, r);
            if (stations[i] == null) {
                states[i] = 5;
                error = true;
            } else {
                states[i] = 1;
                baseRead |= stations[i].isIsGravityBase();
            }
        }
        if (enabled == 0 || error || !baseRead) {
            int status = enabled == 0 ? 0 : error ? 4 : 1;
            for (int i = 0; i < n; i++) {
                readings.get(i).setResults(states[i], observed[i], 0, 0);
            }
            loop.setResults(status, 0);
            return;
        }

        // times in hours from the first enabled reading; the readings of each other station
        long t0 = 0;
        for (int i = n - 1; i >= 0; i--) {
            if (stations[i] != null) {
                t0 = readings.get(i).getDatetime().getTime();
            }
        }
        double[] x = new double[n];
        Map<Station, List<Integer>> others = new LinkedHashMap<Station, List<Integer>>();
        double nb = 0;
        double sx = 0;
        double sy = 0;
        for (int i = 0; i < n; i++) {
            if (stations[i] == null) {
                continue;
            }
            x[i] = (readings.get(i).getDatetime().getTime() - t0) / 3600000.0;
            if (stations[i].isIsGravityBase()) {
                nb++;
                sx += x[i];
                sy += stations[i].getBaseGravity() - observed[i];
            } else {
                if (!others.containsKey(stations[i])) {
                    others.put(stations[i], new ArrayList<Integer>());
                }
                others.get(stations[i]).add(i);
            }
        }
        // normal equations of C and d, with the other stations' gravity eliminated
        double xb = sx / nb;
        double yb = sy / nb;
        double sxx = 0;
        double sxy = 0;
        for (int i = 0; i < n; i++) {
            if (stations[i] != null && stations[i].isIsGravityBase()) {
                sxx += (x[i] - xb) * (x[i] - xb);
                sxy += (x[i] - xb) * (stations[i].getBaseGravity() - observed[i] - yb);
            }
        }
        boolean repeatsFixDrift = !project.isIncludeBasesOnly();
        if (repeatsFixDrift) {
            for (List<Integer> group : others.values()) {
                double mx = 0;
                double my = 0;
                for (int i : group) {
                    mx += x[i] / group.size();
                    my += observed[i] / group.size();
                }
                for (int i : group) {
                    sxx += (x[i] - mx) * (x[i] - mx);
                    sxy += (x[i] - mx) * (my - observed[i]);
                }
            }
        }
        // the drift is determined when the readings that fix it span some time (0.1 s)
        boolean drift = sxx > 1e-9;
        double d = drift ? sxy / sxx : 0;
        double c = yb - d * xb;

        double[] gravity = new double[n];
        double[] adjusted = new double[n];
        for (int i = 0; i < n; i++) {
            gravity[i] = observed[i] + c + d * x[i];
            if (stations[i] != null && stations[i].isIsGravityBase()) {
                adjusted[i] = stations[i].getBaseGravity();
                states[i] = 4;
            }
        }
        for (List<Integer> group : others.values()) {
            double mean = 0;
            for (int i : group) {
                mean += gravity[i] / group.size();
            }
            for (int i : group) {
                adjusted[i] = mean;
                states[i] = group.size() > 1 && repeatsFixDrift ? 3 : 2;
            }
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            if (stations[i] != null) {
                sum += (adjusted[i] - gravity[i]) * (adjusted[i] - gravity[i]);
            }
        }
        int redundancy = enabled - others.size() - (drift ? 2 : 1);
        for (int i = 0; i < n; i++) {
            if (stations[i] == null) {
                readings.get(i).setResults(0, observed[i], 0, 0);
            } else {
                readings.get(i).setResults(states[i], observed[i], gravity[i], adjusted[i] - gravity[i]);
            }
        }
        loop.setResults(drift ? 3 : 2, redundancy > 0 ? Math.sqrt(sum / redundancy) : 0);
    }

    /**
     * Sets the results of every station: the readings of the solved loops that read it, their mean
     * gravity, its spread and state.
     */
    static void computeStations(Project project) {
        Map<Station, List<GravityReading>> used = new HashMap<Station, List<GravityReading>>();
        Set<Station> read = new HashSet<Station>();
        for (Loop loop : new ArrayList<Loop>(project.getLoops().values())) {
            for (GravityReading r : new ArrayList<GravityReading>(
                    loop.getReadings().getReadings().values())) {
                Station st = r.isEnabled() ? station(project, r) : null;
                if (st == null) {
                    continue;
                }
                read.add(st);
                if (r.getState() >= 2 && r.getState() <= 4) {
                    if (!used.containsKey(st)) {
                        used.put(st, new ArrayList<GravityReading>());
                    }
                    used.get(st).add(r);
                }
            }
        }
        for (Line line : new ArrayList<Line>(project.getLines().values())) {
            for (Station st : new ArrayList<Station>(line.getStations().getStations().values())) {
                List<GravityReading> list = used.containsKey(st) ? used.get(st)
                        : Collections.<GravityReading>emptyList();
                st.getReadings().clear();
                for (GravityReading r : list) {
                    st.getReadings().put(r.getDatetime(), r);
                }
                List<GravityReading> values = new ArrayList<GravityReading>(st.getReadings().values());
                int count = values.size();
                double mean = 0;
                for (GravityReading r : values) {
                    mean += r.getGravity() / count;
                }
                double sum = 0;
                double maxError = 0;
                for (GravityReading r : values) {
                    sum += (r.getGravity() - mean) * (r.getGravity() - mean);
                    maxError = Math.max(maxError, Math.abs(r.getGravity() - mean));
                }
                double sd = count > 1 ? Math.sqrt(sum / (count - 1)) : 0;
                double absGravity = st.isIsGravityBase() ? st.getBaseGravity() : mean;
                int state;
                if (st.getLatitude() == 0 && st.getLongitude() == 0) {
                    state = 0;
                } else if (count > 1) {
                    state = 40;
                } else if (count == 1) {
                    state = 30;
                } else {
                    state = read.contains(st) ? 20 : 10;
                }
                st.setResults(state, mean, absGravity, sd, maxError);
            }
        }
    }

    /** The reading's station, or null when its line or station is missing. */
    private static Station station(Project project, GravityReading r) {
        Line line = project.getLines().get(r.getLine());
        return line == null ? null : line.getStations().getStations().get(r.getStation());
    }

    /**
     * The reading in mGal with its tidal correction (the stored one, or the computed one when the
     * project computes them) and the correction of the instrument's height above the mark.
     */
    private static double observedGravity(Project project, GravityReading r, Instrument instrument) {
        double tide = project.getTidalCorrs() == 0 ? r.getTidalCorr() : r.computeTidalCorr(project);
        return r.reading2gravity(instrument) + tide + FREE_AIR_GRADIENT * r.getInstrHeight();
    }
}
