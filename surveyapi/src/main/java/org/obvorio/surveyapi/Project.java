package org.obvorio.surveyapi;

import java.beans.ExceptionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openide.util.RequestProcessor;

/**
 * A gravity survey: its loops of readings, lines of stations, instruments, maps and settings.
 * It is written to and read from its .fsp file as XML of its bean properties. A change to its data
 * marks what it touches for recalculation; with automatic recalculation the project then
 * recalculates by itself on its processor, else when asked to.
 */
public class Project extends Bean {

    /** The normal gravity formulas: GRS80 (Somigliana's closed form), the International Gravity
     * Formula 1967. */
    public static final String[] FORMULAS = {"GRS80", "IGF 1967"};
    /** Delay of a recalculation after a change, so that a burst of changes gives one [ms]. */
    private static final int RECALC_DELAY = 500;
    private static final RequestProcessor PROCESSOR = new RequestProcessor("Project", 1);
    private String name;
    private transient String filename;
    private FSPMap<String, Loop> loops;
    private FSPMap<String, Line> lines;
    private FSPMap<String, Mapdef> maps;
    private Instruments instruments;
    private FSPList<double[]> terrainData;
    private double lat;
    private double lon;
    private double gmtDiffHours;
    private int tidalCorrs = 1;
    private int terrainCorrections;
    private double bouguerDensity = 2.67;
    private int formula;
    private String dataEPSG = "EPSG:4326";
    private String projectedEPSG = "EPSG:32633";
    private String projectedVerticalDatum = CrsTransformation.VERT_CODES[0];
    private boolean lock;
    private boolean autoRecalc = true;
    private boolean saveMapGrids;
    private boolean includeBasesOnly;
    private boolean showGeographicCoordinates = true;
    private boolean showUTMCoordinates = true;
    private boolean showPicketHeight;
    private boolean showInstrumentHeight;
    private boolean showFreeAirAnomaly = true;
    private boolean showBouguerAnomaly = true;
    private boolean showCompleteBouguerAnomaly;
    private boolean showTidalDifference;
    private transient volatile boolean dirty;
    private transient volatile boolean calculating;
    /** Whether the data changed since the maps' grids were made from it. */
    private transient volatile boolean gridsOutdated;
    private final transient RequestProcessor.Task recalcTask = PROCESSOR.create(new Runnable() {
        @Override
        public void run() {
            recalculate();
        }
    });
    /** Passes the events of the maps up without touching the results; a map put in belongs to
     * the project. */
    private final transient PropertyChangeListener mapsListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getNewValue() instanceof Mapdef) {
                ((Mapdef) evt.getNewValue()).setProject(Project.this);
            }
            changeSupport.firePropertyChange(evt);
        }
    };

    /** A clearing of the terrain data changes the project and its terrain corrections. */
    private final transient PropertyChangeListener terrainListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            changeSupport.firePropertyChange("terrainData", null, terrainData);
            changed();
        }
    };

    public Project() {
        setLoops(new FSPMap<String, Loop>());
        setLines(new FSPMap<String, Line>());
        setMaps(new FSPMap<String, Mapdef>());
        setInstruments(new Instruments());
        setTerrainData(new FSPList<double[]>());
    }

    /** The processor of the model's background work: recalculation, imports, time shifts. */
    public static RequestProcessor getProcessor() {
        return PROCESSOR;
    }

    public static Project read(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return readFromStream(in);
        }
    }

    public static Project readFromStream(InputStream in) throws IOException {
        final IOException[] error = new IOException[1];
        ExceptionListener listener = new ExceptionListener() {
            @Override
            public void exceptionThrown(Exception e) {
                if (error[0] == null) {
                    error[0] = new IOException("Not a project file: " + e.getMessage(), e);
                }
            }
        };
        Object object;
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(in), null, listener,
                Project.class.getClassLoader())) {
            object = decoder.readObject();
        } catch (RuntimeException e) {
            throw error[0] != null ? error[0] : new IOException("Not a project file", e);
        }
        if (error[0] != null) {
            throw error[0];
        }
        if (!(object instanceof Project)) {
            throw new IOException("Not a project file");
        }
        // the grids that the file holds were made from its data
        ((Project) object).gridsOutdated = false;
        return (Project) object;
    }

    /** Writes the project to its file. */
    public void write() throws IOException {
        final IOException[] error = new IOException[1];
        try (XMLEncoder encoder = new XMLEncoder(
                new BufferedOutputStream(new FileOutputStream(filename)))) {
            encoder.setExceptionListener(new ExceptionListener() {
                @Override
                public void exceptionThrown(Exception e) {
                    if (error[0] == null) {
                        error[0] = new IOException(e);
                    }
                }
            });
            encoder.writeObject(this);
        }
        if (error[0] != null) {
            throw error[0];
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        changeSupport.firePropertyChange("name", old, name);
    }

    /** The project file; null until the project is saved. */
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public FSPMap<String, Loop> getLoops() {
        return loops;
    }

    public void setLoops(FSPMap<String, Loop> loops) {
        this.loops = own(this.loops, loops);
        for (Loop loop : loops.values()) {
            loop.setProject(this);
        }
    }

    public FSPMap<String, Line> getLines() {
        return lines;
    }

    public void setLines(FSPMap<String, Line> lines) {
        this.lines = own(this.lines, lines);
    }

    public FSPMap<String, Mapdef> getMaps() {
        return maps;
    }

    public void setMaps(FSPMap<String, Mapdef> maps) {
        if (this.maps != null) {
            this.maps.getChangeSupport().removePropertyChangeListener(mapsListener);
        }
        this.maps = maps;
        maps.getChangeSupport().addPropertyChangeListener(mapsListener);
        for (Mapdef map : maps.values()) {
            map.setProject(this);
        }
    }

    public Instruments getInstruments() {
        return instruments;
    }

    public void setInstruments(Instruments instruments) {
        if (this.instruments != null) {
            this.instruments.getChangeSupport().removePropertyChangeListener(this);
        }
        this.instruments = instruments;
        instruments.getChangeSupport().addPropertyChangeListener(this);
    }

    /** Serial numbers of the instruments, for the instrument choosers. */
    public String[] getInstrNames() {
        return instruments.getInstruments().keySet().toArray(new String[0]);
    }

    /** The values that the instrument choosers store: the indices of getInstrNames(). */
    public int[] getInstrIntValues() {
        int[] values = new int[instruments.getInstruments().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = i;
        }
        return values;
    }

    /** Imported terrain points: {latitude, longitude, elevation}. */
    public FSPList<double[]> getTerrainData() {
        return terrainData;
    }

    public void setTerrainData(FSPList<double[]> terrainData) {
        if (this.terrainData != null) {
            this.terrainData.getChangeSupport().removePropertyChangeListener(terrainListener);
        }
        this.terrainData = terrainData;
        terrainData.getChangeSupport().addPropertyChangeListener(terrainListener);
    }

    /**
     * Names of the SRTM elevation tiles ("N48E017.hgt") that the computed terrain corrections
     * (modes 1 and 2) of the stations need and that aren't in the SRTM folder (the module
     * preference "srtm.folder", by default "srtm" in the user's home). Only checks that the files
     * exist.
     */
    public String[] missingSrtmFiles() {
        return TerrainCorrections.missingTiles(this);
    }

    /** Latitude of the survey area [deg]; 0 with the longitude when not set. */
    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        double old = this.lat;
        this.lat = lat;
        changeSupport.firePropertyChange("lat", old, lat);
        changed();
    }

    /** Longitude of the survey area [deg]. */
    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        double old = this.lon;
        this.lon = lon;
        changeSupport.firePropertyChange("lon", old, lon);
        changed();
    }

    /** Local time less universal time [h]. */
    public double getGmtDiffHours() {
        return gmtDiffHours;
    }

    public void setGmtDiffHours(double gmtDiffHours) {
        double old = this.gmtDiffHours;
        this.gmtDiffHours = gmtDiffHours;
        changeSupport.firePropertyChange("gmtDiffHours", old, gmtDiffHours);
        changed();
    }

    /** 0: each reading keeps its stored tidal correction; 1: the computed one is used. */
    public int getTidalCorrs() {
        return tidalCorrs;
    }

    public void setTidalCorrs(int tidalCorrs) {
        int old = this.tidalCorrs;
        this.tidalCorrs = tidalCorrs;
        changeSupport.firePropertyChange("tidalCorrs", old, tidalCorrs);
        changed();
    }

    /**
     * How the stations' terrain corrections are made: 0 none; 1 computed from the SRTM tiles; 2
     * computed from the SRTM tiles, with the imported terrain data in the near zone; 3 the
     * values entered at the stations.
     */
    public int getTerrainCorrections() {
        return terrainCorrections;
    }

    public void setTerrainCorrections(int terrainCorrections) {
        int old = this.terrainCorrections;
        this.terrainCorrections = terrainCorrections;
        changeSupport.firePropertyChange("terrainCorrections", old, terrainCorrections);
        changed();
    }

    /** Reduction density [g/cm3]. */
    public double getBouguerDensity() {
        return bouguerDensity;
    }

    public void setBouguerDensity(double bouguerDensity) {
        double old = this.bouguerDensity;
        this.bouguerDensity = bouguerDensity;
        changeSupport.firePropertyChange("bouguerDensity", old, bouguerDensity);
        changed();
    }

    /** Index of the normal gravity formula in FORMULAS. */
    public int getFormula() {
        return formula;
    }

    public void setFormula(int formula) {
        int old = this.formula;
        this.formula = formula;
        changeSupport.firePropertyChange("formula", old, formula);
    }

    /** The CRS of the stations' latitudes and longitudes, "EPSG:nnnn". */
    public String getDataEPSG() {
        return dataEPSG;
    }

    public void setDataEPSG(String dataEPSG) {
        String old = this.dataEPSG;
        this.dataEPSG = dataEPSG;
        changeSupport.firePropertyChange("dataEPSG", old, dataEPSG);
        changed();
    }

    /** The projected CRS of the maps, "EPSG:nnnn". */
    public String getProjectedEPSG() {
        return projectedEPSG;
    }

    public void setProjectedEPSG(String projectedEPSG) {
        String old = this.projectedEPSG;
        this.projectedEPSG = projectedEPSG;
        changeSupport.firePropertyChange("projectedEPSG", old, projectedEPSG);
    }

    /** The vertical datum of the output elevations, one of CrsTransformation.VERT_CODES. */
    public String getProjectedVerticalDatum() {
        return projectedVerticalDatum;
    }

    public void setProjectedVerticalDatum(String projectedVerticalDatum) {
        String old = this.projectedVerticalDatum;
        this.projectedVerticalDatum = projectedVerticalDatum;
        changeSupport.firePropertyChange("projectedVerticalDatum", old, projectedVerticalDatum);
    }

    /** A locked project is read-only. */
    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        boolean old = this.lock;
        this.lock = lock;
        changeSupport.firePropertyChange("lock", old, lock);
    }

    public boolean isAutoRecalc() {
        return autoRecalc;
    }

    public void setAutoRecalc(boolean autoRecalc) {
        boolean old = this.autoRecalc;
        this.autoRecalc = autoRecalc;
        changeSupport.firePropertyChange("autoRecalc", old, autoRecalc);
    }

    /** Whether the map layers' grids are written with the project. */
    public boolean isSaveMapGrids() {
        return saveMapGrids;
    }

    public void setSaveMapGrids(boolean saveMapGrids) {
        boolean old = this.saveMapGrids;
        this.saveMapGrids = saveMapGrids;
        for (Mapdef map : maps.values()) {
            for (MapLayerDef layer : map.getLayers().values()) {
                layer.getParameters().put("savegrid", Boolean.toString(saveMapGrids));
            }
        }
        changeSupport.firePropertyChange("saveMapGrids", old, saveMapGrids);
    }

    /** Whether only the gravity bases fix the drift, not the repeated readings of other stations. */
    public boolean isIncludeBasesOnly() {
        return includeBasesOnly;
    }

    public void setIncludeBasesOnly(boolean includeBasesOnly) {
        boolean old = this.includeBasesOnly;
        this.includeBasesOnly = includeBasesOnly;
        changeSupport.firePropertyChange("includeBasesOnly", old, includeBasesOnly);
        changed();
    }

    public boolean isShowGeographicCoordinates() {
        return showGeographicCoordinates;
    }

    public void setShowGeographicCoordinates(boolean show) {
        boolean old = showGeographicCoordinates;
        showGeographicCoordinates = show;
        changeSupport.firePropertyChange("showGeographicCoordinates", old, show);
    }

    public boolean isShowUTMCoordinates() {
        return showUTMCoordinates;
    }

    public void setShowUTMCoordinates(boolean show) {
        boolean old = showUTMCoordinates;
        showUTMCoordinates = show;
        changeSupport.firePropertyChange("showUTMCoordinates", old, show);
    }

    public boolean isShowPicketHeight() {
        return showPicketHeight;
    }

    public void setShowPicketHeight(boolean show) {
        boolean old = showPicketHeight;
        showPicketHeight = show;
        changeSupport.firePropertyChange("showPicketHeight", old, show);
    }

    public boolean isShowInstrumentHeight() {
        return showInstrumentHeight;
    }

    public void setShowInstrumentHeight(boolean show) {
        boolean old = showInstrumentHeight;
        showInstrumentHeight = show;
        changeSupport.firePropertyChange("showInstrumentHeight", old, show);
    }

    public boolean isShowFreeAirAnomaly() {
        return showFreeAirAnomaly;
    }

    public void setShowFreeAirAnomaly(boolean show) {
        boolean old = showFreeAirAnomaly;
        showFreeAirAnomaly = show;
        changeSupport.firePropertyChange("showFreeAirAnomaly", old, show);
    }

    public boolean isShowBouguerAnomaly() {
        return showBouguerAnomaly;
    }

    public void setShowBouguerAnomaly(boolean show) {
        boolean old = showBouguerAnomaly;
        showBouguerAnomaly = show;
        changeSupport.firePropertyChange("showBouguerAnomaly", old, show);
    }

    public boolean isShowCompleteBouguerAnomaly() {
        return showCompleteBouguerAnomaly;
    }

    public void setShowCompleteBouguerAnomaly(boolean show) {
        boolean old = showCompleteBouguerAnomaly;
        showCompleteBouguerAnomaly = show;
        changeSupport.firePropertyChange("showCompleteBouguerAnomaly", old, show);
    }

    public boolean isShowTidalDifference() {
        return showTidalDifference;
    }

    public void setShowTidalDifference(boolean show) {
        boolean old = showTidalDifference;
        showTidalDifference = show;
        changeSupport.firePropertyChange("showTidalDifference", old, show);
    }

    /** True while a recalculation is pending or running. */
    public boolean isDirty() {
        return dirty || calculating;
    }

    /** Asks for a recalculation of the loops marked dirty and of the stations. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (dirty) {
            recalcTask.schedule(RECALC_DELAY);
        }
    }

    /** Asks for a recalculation of everything. */
    public void dirtyAll() {
        for (Loop loop : new ArrayList<Loop>(loops.values())) {
            loop.markDirty();
        }
        setDirty(true);
    }

    /** True while the project is being recalculated. */
    public boolean calculating() {
        return calculating;
    }

    /** A change of the data that all results rest on. */
    private void changed() {
        gridsOutdated = true;
        if (autoRecalc) {
            dirtyAll();
        }
    }

    /** Passes the events of the data up, and marks what they touch for recalculation. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        if (evt.getSource() == loops && evt.getNewValue() instanceof Loop) {
            ((Loop) evt.getNewValue()).setProject(this);
        }
        if ("name".equals(evt.getPropertyName()) || "sn".equals(evt.getPropertyName())) {
            rename(evt.getSource(), (String) evt.getOldValue(), (String) evt.getNewValue());
        }
        if (isResult(evt) || "name".equals(evt.getPropertyName())) {
            return;
        }
        Loop loop = evt.getSource() instanceof GravityReading
                ? ((GravityReading) evt.getSource()).loop() : null;
        if (loop != null && autoRecalc) {
            gridsOutdated = true;
            loop.markDirty();
            setDirty(true);
        } else {
            changed();
        }
    }

    /** Carries the new name of a line, a station or an instrument to the readings and loops that
     * name it. */
    private void rename(Object source, String old, String name) {
        for (Loop loop : new ArrayList<Loop>(loops.values())) {
            if (source instanceof Instrument && old != null && old.equals(loop.getInstrument())) {
                loop.setInstrument(name);
            }
            for (GravityReading r : new ArrayList<GravityReading>(
                    loop.getReadings().getReadings().values())) {
                if (source instanceof Line && r.getLine().equals(old)) {
                    r.setLine(name);
                } else if (source instanceof Station && r.getStation().equals(old)
                        && r.getLine().equals(((Station) source).getLine())) {
                    r.setStation(name);
                }
            }
        }
    }

    private void recalculate() {
        calculating = true;
        dirty = false;
        boolean outdated = gridsOutdated;
        gridsOutdated = false;
        changeSupport.firePropertyChange("calculating", false, true);
        try {
            for (Loop loop : new ArrayList<Loop>(loops.values())) {
                if (loop.isDirty()) {
                    loop.setComputing(true);
                    loop.setDirty(false);
                    try {
                        LoopAdjustment.solve(this, loop);
                    } finally {
                        loop.setComputing(false);
                    }
                }
            }
            LoopAdjustment.computeStations(this);
            TerrainCorrections.compute(this);
            if (outdated) {
                for (Mapdef map : new ArrayList<Mapdef>(maps.values())) {
                    map.clearGrids();
                }
            }
        } catch (ConcurrentModificationException e) {
            // the data changed while it was read: once more
            dirtyAll();
        } catch (RuntimeException e) {
            Logger.getLogger(Project.class.getName()).log(Level.WARNING, "Recalculation failed", e);
        } finally {
            calculating = false;
            changeSupport.firePropertyChange("calculating", true, false);
        }
    }
}
