package org.obvorio.surveyui.actions;

import java.util.*;
import java.util.function.BooleanSupplier;
import static org.junit.Assert.*;
import org.junit.Test;
import org.obvorio.surveyapi.*;
import org.obvorio.surveyui.nodes.*;
import org.openide.nodes.Node;

/** The licensed editing jobs, each run as its code runs once the licence check has passed. */
public class EditingJobsTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 checks at 20 ms, about five seconds; the final assertTrue fails the test if
        // the condition still doesn't hold.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Node[] kids(Node n) {
        return n.getChildren().getNodes(true);
    }

    /** Waits for a folder of the project to show n children, in its name too. */
    private static void folder(Node f, String name, int n) throws InterruptedException {
        // The folder's display name carries the count, for example "Lines (2)", so both the
        // children and the label must have caught up.
        waitFor(() -> kids(f).length == n && f.getDisplayName().equals(name + " (" + n + ")"));
    }

    private static void solved(Project p) throws InterruptedException {
        // No time limit: a calculation that never ends hangs the test.
        while (p.isDirty() || p.calculating()) {
            Thread.sleep(20);
        }
    }

    private static Station station(Project p, String line, String name) {
        // Lines are keyed by name, and so are the stations within a line.
        return p.getLines().get(line).getStations().getStations().get(name);
    }

    /** The project's folders after a CG-5 day is imported as ImportCG5Action does, 0/5000 a base. */
    private static Node[] imported(Project p) throws Exception {
        p.setTidalCorrs(0);
        Node[] f = kids(new ProjectNode(p));
        new Import().importCG5(p, "day1", new Scanner("/ Instrument S/N: 40548\n/ LINE STATION GRAV. TIDE"
                + " TIME DATE\n0 5000 3123.456 -0.045 08:10:23 2010/3/31\n0 5001 3120 -0.04 08:20:00 2010/3/31\n"
                + "0 5000 3123.466 -0.035 08:40:23 2010/3/31\n"), false);
        folder(f[0], "Loops", 1);
        folder(f[1], "Lines", 1);
        folder(f[2], "Instruments", 1);
        // The base value and flag go on the station that the import created, so they can only be
        // set after the import.
        station(p, "0", "5000").setBaseGravity(980000);
        station(p, "0", "5000").setIsGravityBase(true);
        solved(p);
        // The same status the loop gets back once the missing station of the next test is added.
        assertEquals(3, p.getLoops().get("day1").getStatus());
        return f;
    }

    /** AddNewLoopAction on the project. */
    private static void addNewLoop(Project p) {
        Loop newLoop = new Loop();
        newLoop.setName("NewLoop");
        // The instrument map's first key becomes the default; with no instruments the loop is left
        // without one.
        if (!p.getInstruments().getInstruments().isEmpty())
            newLoop.setInstrument(p.getInstruments().getInstruments().firstKey());
        // A loop named "NewLoop" that already exists is kept, and no event is fired.
        if (p.getLoops().get(newLoop.getName()) == null) {
            p.getLoops().put(newLoop.getName(), newLoop);
            // The "loops" event is what makes the Loops folder add a node.
            p.getChangeSupport().firePropertyChange("loops", null, p.getLoops());
        }
    }

    /** AddNewInstrumentAction on the project. */
    private static void addNewInstrument(Project p) {
        Instrument newInstrument = new Instrument();
        newInstrument.setSn("NewInstrument");
        newInstrument.setType(3);
        // Returning before put keeps an existing "NewInstrument" and its calibration sets.
        if (p.getInstruments().getInstruments().get("NewInstrument") != null) return;
        p.getInstruments().getInstruments().put("NewInstrument", newInstrument);
        p.getChangeSupport().firePropertyChange("instruments", null, p.getInstruments());
    }

    @Test
    public void addRenameAndDeleteJobsChangeTheProjectAndTheTreeFollows() throws Exception {
        Project p = new Project();
        Node[] f = imported(p);
        Node loopNode = kids(f[0])[0];
        Loop loop = loopNode.getLookup().lookup(Loop.class);
        // AddNewReadingAction: a minute after the last reading, at its line and station
        GravityReading last = loop.getReadings().getReadings().lastEntry().getValue();
        GravityReading r = new GravityReading();
        r.setLoop(loop);
        // 60000 ms is one minute later: 08:41:23.
        r.setDatetime(new Date(last.getDatetime().getTime() + 60000L));
        r.setLine(last.getLine());
        r.setStation(last.getStation());
        // Keyed by time, so a reading at an existing time would replace that one.
        loop.getReadings().getReadings().put(r.getDatetime(), r);
        // The "AddNode" event makes the loop's node add a child for the reading.
        loop.getChangeSupport().firePropertyChange("AddNode", null, r);
        assertEquals(4, kids(loopNode).length);
        // given a missing line and station
        r.setReading(3121);
        r.setLine("9");
        r.setStation("1");
        solved(p);
        assertEquals(4, loop.getStatus());
        // AddNewLineAction, AddNewStationAction on its node
        Node readingNode = kids(loopNode)[3];
        GravityReading reading = readingNode.getLookup().lookup(GravityReading.class);
        Line line = new Line();
        line.setName(reading.getLine());
        p.getLines().put(line.getName(), line);
        // The "lines" event refreshes the Lines folder. The station below is put with no event,
        // yet the line's node still has to list it.
        p.getChangeSupport().firePropertyChange("lines", null, p.getLines());
        folder(f[1], "Lines", 2);
        Station st = new Station();
        st.setName(reading.getStation());
        st.setLine(reading.getLine());
        p.getLines().get(reading.getLine()).getStations().getStations().put(st.getName(), st);
        waitFor(() -> kids(kids(f[1])[1]).length == 1);
        solved(p);
        assertEquals(3, loop.getStatus());
        // 980000 less 2.456 (3123.456 − 3121) less 0.02 * 31 / 60, a term for the 31 minutes from
        // the first base reading at 08:10:23 to the new one at 08:41:23.
        assertEquals(980000 - 2.456 - 0.02 * 31 / 60, st.getAbsGravity(), 1e-6);
        // AddNewLoopAction, also on a project without instruments
        addNewLoop(p);
        folder(f[0], "Loops", 2);
        // "40548" comes from the Instrument S/N line of the imported file.
        assertEquals("40548", p.getLoops().get("NewLoop").getInstrument());
        Project bare = new Project();
        Node bareLoops = kids(new ProjectNode(bare))[0];
        addNewLoop(bare);
        folder(bareLoops, "Loops", 1);
        // AddNewInstrumentAction; AddNewInstrCalSet on the new node, its sets never listed
        addNewInstrument(p);
        folder(f[2], "Instruments", 2);
        InstrumentNode gn = (InstrumentNode) kids(f[2])[1];
        Instrument g = gn.getLookup().lookup(Instrument.class);
        g.getCalibrationTable().addCalibrationSet(0D, 0D, 1D);
        // Adding a set fires nothing here, so the node is sent the "InstrCalibrationTable" change
        // by hand; the set with start reading 0 is shown as "0.0".
        gn.propertyChange(new java.beans.PropertyChangeEvent(this, "InstrCalibrationTable", null, null));
        waitFor(() -> kids(gn).length == 1 && kids(gn)[0].getDisplayName().equals("0.0"));
        // again, while the new instrument keeps its key: it keeps its calibration set
        addNewInstrument(p);
        assertSame(g, p.getInstruments().getInstruments().get("NewInstrument"));
        // AddNewMapAction, then AddNewMapLayerAction's "Stations"
        Mapdef map = new Mapdef();
        map.setName("Map 1");
        p.getMaps().put("Map 1", map);
        folder(f[3], "Maps", 1);
        Node mapNode = kids(f[3])[0];
        MapLayerDef layer = new MapLayerDef();
        layer.setName("Stations");
        layer.getParameters().put("data", "Stations");
        mapNode.getLookup().lookup(Mapdef.class).getLayers().put("Stations", layer);
        waitFor(() -> kids(mapNode).length == 1);

        ActionsTest.Dialogs.shown.clear();
        loopNode.setName("monday");
        kids(f[1])[0].setName("9");
        kids(f[1])[0].setName("7");
        mapNode.setName("Survey map");
        assertEquals("[Line 9 already exists.]", ActionsTest.Dialogs.shown.toString());
        // Keys are in String order, so "NewLoop" sorts before "monday", uppercase first.
        assertEquals("[NewLoop, monday] [7, 9] [Survey map]", p.getLoops().keySet() + " "
                + p.getLines().keySet() + " " + p.getMaps().keySet());
        // The renamed line's stations move under the new key and carry its name.
        assertEquals("7", station(p, "7", "5001").getLine());

        reading.setEnabled(false);
        // The reading is disabled before its node is destroyed. It leaves the model at once; the
        // node follows asynchronously.
        readingNode.destroy();
        assertEquals(3, loop.getReadings().getReadings().size());
        waitFor(() -> kids(loopNode).length == 3);
        kids(kids(f[1])[1])[0].destroy();
        waitFor(() -> line.getStations().getStations().isEmpty() && kids(kids(f[1])[1]).length == 0);
        kids(f[1])[1].destroy();
        folder(f[1], "Lines", 1);
        kids(f[2])[1].destroy();
        folder(f[2], "Instruments", 1);
        kids(mapNode)[0].destroy();
        waitFor(() -> map.getLayers().isEmpty() && kids(mapNode).length == 0);
        mapNode.destroy();
        folder(f[3], "Maps", 0);
        ActionsTest.Dialogs.shown.clear();
        // The second loop node is "monday", which still has enabled readings, so the delete is
        // refused with a message and the loop stays.
        kids(f[0])[1].destroy();
        assertEquals("[Loop contains enabled readings. Cannot delete loop.]", ActionsTest.Dialogs.shown.toString());
        kids(f[0])[0].destroy();
        folder(f[0], "Loops", 1);
        // Only the imported loop, the renamed line and the imported instrument remain, with no
        // maps.
        assertEquals("[monday] [7] [40548] {}", p.getLoops().keySet() + " " + p.getLines().keySet()
                + " " + p.getInstruments().getInstruments().keySet() + " " + p.getMaps());
    }

    @Test
    public void recomputedTidesAndClearedTerrainDataRecalculateTheProject() throws Exception {
        Project p = new Project();
        Loop loop = kids(imported(p)[0])[0].getLookup().lookup(Loop.class);
        p.setTidalCorrs(1);
        solved(p);
        double computed = station(p, "0", "5001").getAbsGravity();
        // 3.456 is 3123.456 − 3120 and 577 s is 08:20:00 − 08:10:23; with mode 1 the result must
        // differ from this value by more than 1e-3.
        assertNotEquals(980000 - 3.456 - 0.02 * 577 / 3600, computed, 1e-3);
        // RecomputeTidalCorrsAction on the loop's node, answered Yes
        FSPMap<Date, GravityReading> readings = loop.getReadings().getReadings();
        for (Date d = readings.firstKey(); d != null; ) {
            GravityReading reading = readings.get(d);
            // The next key is read before the reading is changed, so the walk steps from key to
            // key without an iterator.
            d = readings.higherKey(d);
            reading.setTidalCorr(reading.computeTidalCorr(p));
        }
        // Marks everything for recalculation, so the stored corrections are used.
        p.dirtyAll();
        // the stored corrections give the results of the computed ones
        p.setTidalCorrs(0);
        solved(p);
        // The corrections stored under mode 0 must reproduce the mode-1 result to within 1e-9.
        assertEquals(computed, station(p, "0", "5001").getAbsGravity(), 1e-9);
        // ImportTerrainDataCSV on the project's node when it has terrain data: Clear, answered Yes
        new Import().importTerrainDataCSV(p, new Scanner("48.1,17.1,300\n48.2,17.2,310\n"));
        solved(p);
        List<String> events = new ArrayList<String>();
        // The listener is added after the import, so only the clear's events are recorded.
        p.getChangeSupport().addPropertyChangeListener(e -> events.add(e.getPropertyName()));
        p.getTerrainData().clear();
        assertTrue(p.getTerrainData().isEmpty() && p.isDirty());
        // Clearing gives exactly one event, "terrainData", and leaves the project dirty.
        assertEquals("[terrainData]", events.toString());
    }
}
