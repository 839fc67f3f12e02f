package org.obvorio.surveyapi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import static org.junit.Assert.*;
import org.junit.Test;

public class ProjectTest {

    /** A project with every kind of content the user enters. */
    static Project sample() {
        Project p = new Project();
        p.setName("Survey");
        p.setLat(48.5);
        p.setLon(17.25);
        p.setGmtDiffHours(2);
        p.setTidalCorrs(0);
        p.setBouguerDensity(2.3);
        p.setProjectedEPSG("EPSG:32634");
        p.setShowPicketHeight(true);
        // Automatic recalculation is off and grid saving is on; the grid tests below depend on
        // both.
        p.setAutoRecalc(false);
        p.setSaveMapGrids(true);
        Instrument g = new Instrument();
        g.setSn("G-123");
        InstrCalibrationTable table = new InstrCalibrationTable();
        // One calibration row keyed by reading 1000; the round trip reads it back through
        // getCalSets with that key.
        table.addCalibrationSet(1000, 1020.5, 1.0205);
        g.setCalibrationTable(table);
        p.getInstruments().getInstruments().put("G-123", g);
        Line line = new Line();
        line.setName("1");
        Station base = new Station();
        base.setName("B");
        base.setLine("1");
        base.setIsGravityBase(true);
        base.setBaseGravity(980912.345);
        base.setLatitude(48.51);
        base.setLongitude(17.26);
        base.setElevation(210.5);
        base.setDescription("base");
        line.getStations().getStations().put("B", base);
        p.getLines().put("1", line);
        Loop loop = new Loop();
        loop.setName("L1");
        loop.setInstrument("G-123");
        GravityReading r = new GravityReading();
        r.setDatetime(new Date(1270000000000L));
        r.setLine("1");
        r.setStation("B");
        r.setReading(1234.567);
        r.setInstrHeight(0.25);
        r.setTidalCorr(0.031);
        r.setEnabled(false);
        r.setDescription("first");
        loop.getReadings().getReadings().put(r.getDatetime(), r);
        p.getLoops().put("L1", loop);
        Mapdef map = new Mapdef();
        map.setName("Map 1");
        map.getParameters().put("scale", "25000");
        MapLayerDef layer = new MapLayerDef();
        layer.setName("Bouguer anomaly");
        layer.getParameters().put("data", "Bouguer anomaly");
        layer.getParameters().put("savegrid", "true");
        // The NaN cell is written and read back too, since the grid is saved and the two files
        // must match byte for byte.
        layer.setGrid(new float[][]{{1f, 2f}, {3f, Float.NaN}});
        map.getLayers().put(layer.getName(), layer);
        p.getMaps().put("Map 1", map);
        p.getTerrainData().add(new double[]{48.5, 17.2, 300});
        return p;
    }

    @Test
    public void writtenProjectReadsBackEqual() throws Exception {
        File f1 = File.createTempFile("survey", ".fsp");
        File f2 = File.createTempFile("survey", ".fsp");
        Project p = sample();
        p.setFilename(f1.getPath());
        // Writing, reading and writing again must give identical bytes, so each saved field comes
        // back from reading as it was written.
        p.write();
        Project q = Project.read(f1.getPath());
        q.setFilename(f2.getPath());
        q.write();
        assertArrayEquals(Files.readAllBytes(f1.toPath()), Files.readAllBytes(f2.toPath()));
        GravityReading r = q.getLoops().get("L1").getReadings().getReadings().firstEntry().getValue();
        assertEquals(1234.567, r.getReading(), 0);
        assertEquals(1020.5, q.getInstruments().getInstruments().get("G-123").getCalibrationTable()
                .getCalSets().get(1000.0).getValue(), 0);
        assertEquals(3f, q.getMaps().get("Map 1").getLayers().get("Bouguer anomaly")
                .getGridForPlot()[1][0], 0);
        assertEquals(Integer.valueOf(0), r.getInstrument());
        f1.delete();
        f2.delete();
    }

    @Test
    public void gridsAreWrittenOnlyWhenTheProjectSavesThem() throws Exception {
        File f = File.createTempFile("survey", ".fsp");
        Project p = sample();
        // With saving off, the layer has no grid after reading, although the sample held one in
        // memory.
        p.setSaveMapGrids(false);
        p.setFilename(f.getPath());
        p.write();
        assertNull(Project.read(f.getPath()).getMaps().get("Map 1").getLayers()
                .get("Bouguer anomaly").getGridForPlot());
        f.delete();
    }

    @Test(expected = java.io.IOException.class)
    public void aFileThatIsNoProjectIsRefused() throws Exception {
        File f = File.createTempFile("survey", ".fsp");
        Files.write(f.toPath(), "not a project".getBytes());
        try {
            // Plain text is refused with IOException, and finally removes the temporary file
            // whether or not it was refused.
            Project.read(f.getPath());
        } finally {
            f.delete();
        }
    }

    @Test
    public void renameRekeysAndChildEventsReachTheProject() {
        Project p = sample();
        final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
        p.getChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                events.add(evt);
            }
        });
        Loop loop = p.getLoops().get("L1");
        loop.setName("L2");
        // Renaming the loop moves it to the new key in the project's loops, and the last event is
        // the loop's own 'name' change carrying the old name.
        assertSame(loop, p.getLoops().get("L2"));
        assertFalse(p.getLoops().containsKey("L1"));
        PropertyChangeEvent name = events.get(events.size() - 1);
        assertEquals("name", name.getPropertyName());
        assertSame(loop, name.getSource());
        assertEquals("L1", name.getOldValue());

        Station st = p.getLines().get("1").getStations().getStations().get("B");
        // Renaming a station moves it to its new key in its line's station map in the same way.
        st.setName("B1");
        assertSame(st, p.getLines().get("1").getStations().getStations().get("B1"));

        events.clear();
        // Putting the same Line again under its own key fires no second 'put'.
        p.getLines().put("2", new Line());
        p.getLines().put("2", p.getLines().get("2"));
        assertEquals(1, events.size());
        assertEquals("put", events.get(0).getPropertyName());

        events.clear();
        GravityReading r = loop.getReadings().getReadings().firstEntry().getValue();
        // A change on a reading inside a loop reaches the project's change support with the
        // reading as its source.
        r.setReading(1.5);
        assertSame(r, events.get(0).getSource());
        assertEquals("reading", events.get(0).getPropertyName());
    }

    @Test
    public void changesInsideAMapReachTheProjectButNotTheMaps() {
        Project p = sample();
        final List<String> maps = new ArrayList<String>();
        final List<String> project = new ArrayList<String>();
        p.getMaps().addPropertyChangeListener(e -> maps.add(e.getPropertyName()));
        p.addPropertyChangeListener(e -> project.add(e.getPropertyName()));
        Mapdef map = p.getMaps().get("Map 1");
        // Edits inside a map (its parameters, a layer's parameters, setParameters, clearGrids)
        // reach the project listener as put, put, parameters, grid, while the maps listener hears
        // none of them.
        map.getParameters().put("scale", "5000");
        map.getLayers().get("Bouguer anomaly").getParameters().put("replotwhilegridding", "true");
        map.setParameters(map.getParameters());
        map.clearGrids();
        assertEquals(new ArrayList<String>(), maps);
        assertEquals(Arrays.asList("put", "put", "parameters", "grid"), project);
        Mapdef added = new Mapdef();
        added.setName("Map 2");
        // The maps listener does hear additions, and a rename arrives there as remove, put, name
        // while the map moves to its new key; the later parameter edit reaches only the project.
        p.getMaps().put("Map 2", added);
        added.setName("Map 3");
        added.getParameters().put("scale", "5000");
        assertEquals(Arrays.asList("put", "remove", "put", "name"), maps);
        assertSame(added, p.getMaps().get("Map 3"));
        assertEquals("put", project.get(project.size() - 1));
    }

    @Test
    public void theFileKeepsItsGridsUntilTheDataChanges() throws Exception {
        File f = File.createTempFile("survey", ".fsp");
        Project p = sample();
        p.setFilename(f.getPath());
        p.write();
        p = Project.read(f.getPath());
        f.delete();
        // The grid read from the file is kept by a recalculation with unchanged data and dropped
        // once a station elevation changes.
        MapLayerDef layer = p.getMaps().get("Map 1").getLayers().get("Bouguer anomaly");
        recalculate(p);
        assertNotNull(layer.getGridForPlot());
        p.getLines().get("1").getStations().getStations().get("B").setElevation(300);
        recalculate(p);
        assertNull(layer.getGridForPlot());
    }

    /**
     * Waits only until the dirty flag clears, without waiting on the processor as the loop
     * adjustment tests do.
     */
    private static void recalculate(Project p) throws InterruptedException {
        p.dirtyAll();
        while (p.isDirty()) {
            Thread.sleep(20);
        }
    }
}
