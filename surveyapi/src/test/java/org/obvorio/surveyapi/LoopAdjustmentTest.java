package org.obvorio.surveyapi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import static org.junit.Assert.*;
import org.junit.Test;

public class LoopAdjustmentTest {

    /**
     * Fixed to UTC by the static block below, so every clock time given to loop() is UTC.
     */
    private static final SimpleDateFormat UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private Project p;

    static {
        UTC.setTimeZone(new SimpleTimeZone(0, "Etc/UTC"));
    }

    /** A project with a CG-5 meter and line 1 holding base B (980000 mGal) and stations. */
    private void project(String... stations) {
        p = new Project();
        // Automatic recalculation is off; the tests call solve or recalculate themselves.
        p.setAutoRecalc(false);
        Instrument cg5 = new Instrument();
        cg5.setSn("CG5");
        // Type 1 is the type the CG-5 import gives its instruments.
        cg5.setType(1);
        p.getInstruments().getInstruments().put("CG5", cg5);
        // Tidal mode 0 uses each reading's stored tide instead of computing one.
        p.setTidalCorrs(0);
        Line line = new Line();
        line.setName("1");
        // B always comes first, and trim lets a call with no stations yield just B. Every station
        // gets base gravity 980000, but only B is marked a base, and only E sits at 0,0.
        for (String name : ("B " + String.join(" ", stations)).trim().split(" ")) {
            Station st = new Station();
            st.setName(name);
            st.setLine("1");
            st.setIsGravityBase(name.equals("B"));
            st.setBaseGravity(980000);
            st.setLatitude(name.equals("E") ? 0 : 48.1);
            st.setLongitude(name.equals("E") ? 0 : 17.1);
            line.getStations().getStations().put(name, st);
        }
        p.getLines().put("1", line);
    }

    /** A loop of readings "station hh:mm reading", disabled when the station ends with '-'. */
    private Loop loop(String name, String instrument, String... readings) throws Exception {
        Loop loop = new Loop();
        loop.setName(name);
        loop.setInstrument(instrument);
        for (String s : readings) {
            String[] v = s.split(" ");
            GravityReading r = new GravityReading();
            r.setDatetime(UTC.parse("2010-05-18 " + v[1]));
            r.setLine("1");
            // A trailing '-' only disables the reading; the station is stored without it.
            r.setStation(v[0].replace("-", ""));
            r.setEnabled(!v[0].endsWith("-"));
            r.setReading(Double.parseDouble(v[2]));
            // Keyed by time, so two readings given the same minute would replace one another.
            loop.getReadings().getReadings().put(r.getDatetime(), r);
        }
        p.getLoops().put(name, loop);
        return loop;
    }

    private static GravityReading[] readings(Loop loop) {
        return loop.getReadings().getReadings().values().toArray(new GravityReading[0]);
    }

    private Station station(String name) {
        return p.getLines().get("1").getStations().getStations().get(name);
    }

    /** Recalculates as the program does and waits for the end. */
    private void recalculate() throws Exception {
        p.dirtyAll();
        while (p.isDirty()) {
            Thread.sleep(20);
        }
        Project.getProcessor().post(() -> { }).waitFinished();
    }

    @Test
    public void aBaseTiedLoopGivesBackItsDriftAndTheStations() throws Exception {
        // true gravity B 980000, A 979995.5, C 980003.2; offset 5000 and drift 0.05 mGal/h
        project("A", "C");
        // Each value is true gravity less 5000 less the drift so far: A at 08:30 gives 979995.5 -
        // 5000 - 0.025 = 974995.475.
        Loop loop = loop("L", "CG5", "B 08:00 975000", "A 08:30 974995.475", "C 09:00 975003.15",
                "A 09:30 974995.36328", "B 10:00 974999.9");
        // 0.2 m times 0.3086 mGal/m; with it 974995.36328 + 0.06172 = 974995.425, which is
        // 979995.5 - 5000 - 0.075 at 09:30.
        readings(loop)[3].setInstrHeight(0.2); // +0.06172 mGal
        recalculate();
        assertEquals(3, loop.getStatus());
        assertEquals(0, loop.getSd(), 1e-6);
        // Base readings get state 4, A (read twice) 3 and C (read once) 2. Gravity minus observed
        // is the offset plus the drift at each hour, with zero residuals because the data fit
        // exactly.
        int[] states = {4, 3, 2, 3, 4};
        double[] hours = {0, 0.5, 1, 1.5, 2};
        for (int i = 0; i < 5; i++) {
            GravityReading r = readings(loop)[i];
            assertEquals(states[i], r.getState());
            assertEquals(5000 + 0.05 * hours[i], r.getGravity() - r.getObservedGravity(), 1e-6);
            assertEquals(0, r.getResiduum(), 1e-6);
        }
        assertEquals(979995.5, station("A").getAbsGravity(), 1e-6);
        assertEquals(980003.2, station("C").getGravity(), 1e-6);
        // C, tied by a single reading in a solved loop, gets station state 30.
        assertEquals(30, station("C").getState());
    }

    @Test
    public void loopsWithoutBaseOrWithErrorsAreNotSolvedAndOneBaseReadingGivesTheOffset()
            throws Exception {
        project("A");
        // Each loop carries one fault, and each is solved on its own, without a project
        // recalculation.
        Loop noBase = loop("noBase", "CG5", "A 08:00 1", "B- 08:30 2", "A 09:00 3");
        Loop missing = loop("missing", "CG5", "B 08:00 1", "X 09:00 2");
        Loop noInstrument = loop("noInstrument", "G-9", "B 08:00 1");
        Loop disabled = loop("disabled", "CG5", "B- 08:00 1");
        Loop single = loop("single", "CG5", "B 08:00 974990");
        for (Loop l : p.getLoops().values()) {
            LoopAdjustment.solve(p, l);
        }
        assertEquals(1, noBase.getStatus());
        assertEquals(4, missing.getStatus());
        assertEquals(1, readings(missing)[0].getState());
        assertEquals(5, readings(missing)[1].getState());
        assertEquals(4, noInstrument.getStatus());
        assertEquals(0, disabled.getStatus());
        assertEquals(0, readings(disabled)[0].getState());
        assertEquals(2, single.getStatus());
        assertEquals(4, readings(single)[0].getState());
        assertEquals(980000, readings(single)[0].getGravity(), 1e-9);
    }

    /** Drift correction of the last reading less that of the first. */
    private static double drift(GravityReading[] r) {
        // Indices 0 and 3 are the first and last of the four readings in the loop below.
        return r[3].getGravity() - r[3].getObservedGravity() - r[0].getGravity() + r[0].getObservedGravity();
    }

    @Test
    public void includeBasesOnlyTakesTheDriftFromTheBases() throws Exception {
        // the bases drift 0.05 mGal/h, the repeated station A 0.02 mGal/h
        project("A");
        Loop loop = loop("L", "CG5", "B 08:00 100", "A 08:30 50", "A 09:30 49.98", "B 10:00 99.9");
        LoopAdjustment.solve(p, loop);
        GravityReading[] r = readings(loop);
        // B changes 0.1 over 2 h and A 0.02 over 1 h; one common slope fits both: (2·0.1 +
        // 1·0.02)/(2² + 1²) = 0.044 mGal/h, or 0.088 over the 2 h.
        assertEquals(2 * (0.1 + 0.01) / 2.5, drift(r), 1e-9); // joint least squares
        assertEquals(3, r[1].getState());
        p.setIncludeBasesOnly(true);
        LoopAdjustment.solve(p, loop);
        // From the bases alone the drift is their full 0.1 mGal difference, and A, no longer used
        // for drift, drops from state 3 to 2.
        assertEquals(0.1, drift(r), 1e-9);
        assertEquals(2, r[1].getState());
    }

    @Test
    public void aGMeterReadsThroughItsCalibrationTableWithTideAndHeight() throws Exception {
        project();
        Instrument g = new Instrument();
        g.setSn("G-1");
        InstrCalibrationTable table = new InstrCalibrationTable();
        // Two calibration rows: from reading 0, value 0 at factor 1.02; from reading 1000, value
        // 1020 at factor 1.03.
        table.addCalibrationSet(0, 0, 1.02);
        table.addCalibrationSet(1000, 1020, 1.03);
        g.setCalibrationTable(table);
        p.getInstruments().getInstruments().put("G-1", g);
        Loop loop = loop("L", "G-1", "B 08:00 1500", "B 09:00 500");
        GravityReading r = readings(loop)[0];
        r.setTidalCorr(0.031);
        r.setInstrHeight(0.25);
        LoopAdjustment.solve(p, loop);
        // 1500 falls in the row from 1000, giving 1020 + 500·1.03, plus the stored tide 0.031 and
        // 0.25 m of height at 0.3086 mGal/m. 500 uses the first row only, with no tide or height
        // set.
        assertEquals(1020 + 500 * 1.03 + 0.031 + 0.3086 * 0.25, r.getObservedGravity(), 1e-9);
        assertEquals(500 * 1.02, readings(loop)[1].getObservedGravity(), 1e-9);
        // Mode 1 replaces the stored 0.031 by the tide the reading computes for the project.
        p.setTidalCorrs(1);
        LoopAdjustment.solve(p, loop);
        assertEquals(1020 + 500 * 1.03 + r.computeTidalCorr(p) + 0.3086 * 0.25,
                r.getObservedGravity(), 1e-9);
    }

    @Test
    public void tideAgreesWithTheMoonAndSunAtPublishedPositions() throws Exception {
        // Reference: the exact Newtonian vertical tidal acceleration (times 1.16) of the moon at
        // its position in Meeus, Astronomical Algorithms (2nd ed.), Example 47.a (1992-04-12 0h
        // TD: longitude 133.162655, latitude -3.229126 deg, distance 368409.7 km) and of the sun
        // by Meeus ch. 25 (longitude 22.3405 deg, 1.002497 AU), with the mean sidereal time of
        // Meeus eq. 12.4, at 0h TD = 23:59:02 UT. Longman's series is good to about 2 microGal.
        project("S", "E");
        Station s = station("S");
        s.setLatitude(48.15);
        s.setLongitude(17.11);
        s.setElevation(150);
        p.setLat(14);
        p.setLon(-65);
        p.setGmtDiffHours(2);
        GravityReading r = new GravityReading();
        // 01:59:02 local time with a GMT difference of 2 h is 23:59:02 UT on 1992-04-11.
        r.setDatetime(new Date(UTC.parse("1992-04-12 01:59").getTime() + 2000));
        r.setLine("1");
        r.setStation("S");
        assertEquals(-0.0644, r.computeTidalCorr(p), 0.003);
        r.setStation("E"); // no position: the project's place
        assertEquals(0.1312, r.computeTidalCorr(p), 0.003);
    }

    @Test
    public void renamedLineStationAndInstrumentKeepTheLoopSolved() throws Exception {
        project("A");
        Loop loop = loop("L", "CG5", "B 08:00 975000", "A 08:30 974995.5", "B 09:00 975000");
        Line line = p.getLines().get("1");
        // Line, station and instrument serial are renamed after the loop was built on the old
        // names; the recalculation still solves the loop and puts A's result on the renamed
        // station.
        line.setName("7");
        line.getStations().getStations().get("A").setName("A1");
        p.getInstruments().getInstruments().get("CG5").setSn("CG5-2");
        recalculate();
        assertEquals(3, loop.getStatus());
        assertEquals(979995.5, line.getStations().getStations().get("A1").getAbsGravity(), 1e-6);
    }

    @Test
    public void theProjectIsDirtyUntilItsRecalculationHasRun() throws Exception {
        project("A");
        loop("L", "CG5", "B 08:00 975000", "A 08:30 974995.5", "B 09:00 975000");
        final List<Boolean> dirty = new ArrayList<Boolean>();
        // Records isDirty at each 'calculating' event: still dirty when the run starts, clean by
        // the time it ends.
        p.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("calculating")) {
                dirty.add(p.isDirty());
            }
        });
        recalculate();
        assertEquals(Arrays.asList(true, false), dirty);
    }

    @Test
    public void stationResultsOverTwoLoops() throws Exception {
        // loop 1 puts A at 979995.5, loop 2 at 979995.52; D is read in a loop without a base only
        project("A", "D", "F", "E");
        loop("L1", "CG5", "B 08:00 975000", "A 08:30 974995.5", "B 09:00 975000");
        loop("L2", "CG5", "B 11:00 975000", "A 11:30 974995.52", "B 12:00 975000");
        loop("L3", "CG5", "D 13:00 1", "E 13:30 2", "D 14:00 3");
        recalculate();
        Station a = station("A");
        // A's two results 979995.5 and 979995.52 give a mean of 979995.51, a sample SD of 0.02/√2
        // and a largest deviation from the mean of 0.01; read in two solved loops, A has state 40.
        assertEquals(2, a.getReadings().size());
        assertEquals(979995.51, a.getGravity(), 1e-6);
        assertEquals(0.02 / Math.sqrt(2), a.getSd(), 1e-6);
        assertEquals(0.01, a.getMaxError(), 1e-6);
        assertEquals(40, a.getState());
        // D, read only in the loop without a base, is state 20; F, never read, is 10; E, read once
        // in that loop and placed at 0,0, is 0.
        assertEquals(20, station("D").getState());
        assertEquals(10, station("F").getState());
        assertEquals(0, station("E").getState());
    }
}
