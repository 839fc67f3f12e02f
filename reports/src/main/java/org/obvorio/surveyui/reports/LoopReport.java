/*
 * Builds an HTML processing report for one gravity loop on a background thread and hands it to a
 * ReportTarget. make() records the project and loop, and post() sets the running flag and submits
 * this Runnable to the default RequestProcessor. run() waits until the project is locked or the
 * loop is neither dirty nor computing, then builds one string in three parts: a header, a closure
 * table with one row per reading, and a summary with one row per station. It passes that string to
 * target.setReport. The isRunning flag is shared between the caller's thread and the worker, so a
 * make() call made while a build is running is ignored.
 */
package org.obvorio.surveyui.reports;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.prefs.Preferences;

import org.geotools.referencing.CRS;
import org.obvorio.surveyapi.CrsTransformation;
import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Instrument;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyapi.Station;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.openide.util.Exceptions;
import org.openide.util.NbPreferences;
import org.openide.util.RequestProcessor;

public class LoopReport implements Runnable {

    /**
     * Last HTML built by run(), the same string that is passed to the target.
     */
    private String report;
    private Loop loop;
    private Project project;
    private ReportTarget target;
    /**
     * Set under this object's lock in post() and cleared by the worker in run() without the lock.
     * Being volatile makes the cleared value visible to later make() calls on other threads.
     */
    private volatile boolean isRunning;

    public LoopReport(ReportTarget target) {
        this.target = target;
    }

    /**
     * Synchronized like post(), so checking isRunning and storing the fields happen under one
     * lock. When a build is already running, the new project and loop are discarded rather than
     * kept for later.
     */
    public synchronized void make(Project project, Loop loop) {
        if (isRunning) {
            return;
        }
        this.loop = loop;
        this.project = project;
        post();
    }

    /**
     * Calls made while a build is running post nothing; they are dropped, not queued. make()
     * stores the new loop and project only when no build is running.
     */
    private synchronized void post() {
        if (isRunning) {
            return;
        }
        // The flag is set before the task is posted, so a make() arriving straight after sees the
        // build as running even if run() has not started yet.
        isRunning = true;
        // The default RequestProcessor runs run() on a worker thread, so the report is built and
        // delivered off the caller's thread.
        RequestProcessor.getDefault().post(this);
    }

    @Override
    public void run() {
        try {
            // Polls every 100 ms until the project is locked or the loop is neither dirty nor
            // computing. The outer loop waits another 100 ms and checks again, so a loop that
            // turns dirty during that pause is waited for again. Example: a loop that is dirty for
            // 350 ms gives four inner sleeps, then one outer sleep, then a final check.
            while (!project.isLock()
                    && (loop.isDirty() || loop.computing())) {
                while (!project.isLock()
                        && (loop.isDirty() || loop.computing())) {
                    Thread.sleep(100);
                }
                Thread.sleep(100);
            }

            // Everything is appended to r and only published once the page is complete.
            String r = "<html><head> </head><body>";
            r += "<center><h2>GRAVITY LOOP PROCESSING REPORT</h2></center>";

            // check if loop have gravity readings
            if (loop.getReadings().getReadings().size() < 1) {
                r += "<center><h3>Project " + project.getName()
                        + " - Loop # " + loop.getName() + "</h3></center>";
                r += "<br/><br/><center>No gravity data available.</center>";
                r += "</body></html>";
                report = r;
                target.setReport(report);
                isRunning = false;
                return;
            }

            Iterator<GravityReading> it = loop.getReadings()
                    .getReadings().values().iterator();
            FSPMap<String, Station> stations
                    = new FSPMap<>();
            FSPMap<String, Station> repStations
                    = new FSPMap<>();
            int readings = 0;

            while (it.hasNext()) {
                GravityReading reading = it.next();
                if (!reading.isEnabled()) {
                    continue; // omit, this reading is disabled
                }
                // The second pass below applies the same filter, so the header counts describe the
                // same readings that appear as rows in the closure table.
                if (reading.getState() < 2 || reading.getState() == 5) {
                    continue;  // omit readings in state below 2 or in state 5
                }
                readings++;
                // The line is part of the key, so the same station number on two lines counts as
                // two stations.
                String key = reading.getLine() + "\t" + reading.getStation();
                Station theStation = project.getLines().get(reading.getLine())
                        .getStations().getStations()
                        .get(reading.getStation());
                if (stations.containsKey(key)) {
                    repStations.put(key, theStation);
                }
                stations.put(key, theStation);

            }

            // The date comes from the first entry of the readings map, whether or not that reading
            // passes the filter.
            GravityReading reading
                    = loop.getReadings().getReadings().firstEntry().getValue();
            DateFormat ddf = new SimpleDateFormat("yyyy/MM/dd");
            // A zero-offset zone makes the printed date independent of the JVM's default time
            // zone.
            TimeZone tz = new SimpleTimeZone(0, "Etc/UTC");
            ddf.setTimeZone(tz);
            String d = ddf.format(reading.getLocalDatetime());

            r += "<table align=center width=\"95%\">";
            r += "<tr><th>Project:</th><td>"
                    + project.getName() + "</td>";
            r += "<th>Loop:</th><td>"
                    + loop.getName() + "</td><th>Processing status:</th><td>";
            DecimalFormat df = new DecimalFormat("0.000");
            // A status below 2 prints "In progress". Otherwise the loop's standard deviation is
            // shown with three decimals, so 0.01234 prints as 0.012.
            if (loop.getStatus() < 2) {
                r += "In progress.";
            } else {
                r += "Solved (s.d.&nbsp;=&nbsp;" + df.format(loop.getSd())
                        + "&nbsp;mGal)";
            }
            r += "</td></tr>";
            r += "<tr><th>Date:</th><td>"
                    + d + "</td>";
            Instrument instrument = project
                    .getInstruments().getInstruments()
                    .get(loop.getInstrument());
            r += "<th>Instrument type:</th><td>" + instrument.getTypeName();
            r += "</td><th>Serial No.</th><td>" + instrument.getSn() + "</td>"
                    + "</tr>";
            // Counts distinct line and station keys from the first pass, not reading rows.
            r += "<tr><th>No. of stations:</th><td>" + (stations.size());
            r += "<th>No. of readings:</th><td>" + (readings) + "</td>";
            r += "</td><th>Reduct. density:</th><td>" + project
                    .getBouguerDensity() + " g/cm3</td>";
            r += "<tr><th>Gravity formula:</th><td>"
                    + Project.FORMULAS[project.getFormula()] + "</td>";

            // Both reference systems are decoded from the project's EPSG codes with GeoTools. A
            // decode failure ends in the generic catch, and no report is delivered.
            CoordinateReferenceSystem crs = CRS.decode(project
                    .getProjectedEPSG());
            CoordinateReferenceSystem datum = CRS.decode(project.getDataEPSG());
            // The "Coordinate system" cell shows the projected system's name with the "EPSG:" text
            // removed. The data system is used only for the geographic column headers.
            String datumName = crs.getName().toString().replace("EPSG:", "");

            String elevDatum = "";
            // Looks up the vertical datum in the parallel arrays VERT_CODES and VERT_NAMES. If no
            // code matches, the cell stays empty.
            for (int i = 0; i < CrsTransformation.VERT_CODES.length; i++) {
                if (CrsTransformation.VERT_CODES[i]
                        .equals(project.getProjectedVerticalDatum())) {
                    elevDatum = CrsTransformation.VERT_NAMES[i];
                    break;
                }
            }

            r += "<th>Coordinate system:</th><td>" + datumName + "</td>";
            r += "</td><th>Elevation datum:</th><td>" + elevDatum + "</td></tr>";

            r += "</table><br/>";

            r += "<center><h2>Loop closure processing:</h2></center>";

            // Both header rows have to match the cells written for each reading below. The
            // instrument-height and picket-height columns appear only when the matching project
            // flag is set.
            r += "<table align=center width=\"95%\">";
            r += "<tr><th>Line</th><th>Station</th>"
                    + "<th>Local time</th><th>Instr. reading</th>";
            if (project.isShowInstrumentHeight()) {
                r += "<th>Instr. height</th>";
            }
            if (project.isShowPicketHeight()) {
                r += "<th>Picket height</th>";
            }
            r += "<th>Tidal corr.</th><th>Drift corr.</th><th>Abs. gravity</th>"
                    + "<th>Resid.</th><th>Remarks</th></tr>";
            r += "<tr><th>No.</th><th>No.</th><th></th><th></th>";
            if (project.isShowInstrumentHeight()) {
                r += "<th>[m]</th>";
            }
            if (project.isShowPicketHeight()) {
                r += "<th>[m]</th>";
            }
            r += "<th>[mGal]</th><th>[mGal]</th><th>[mGal]</th>"
                    + "<th>[mGal]</th><th></th></tr>";
            // firstDrift is taken from the first reading that passes the filter, so the drift
            // column is relative to it and starts at 0.000. Example: if gravity minus observed
            // gravity is 0.120 on the first row and 0.135 on a later one, the later row shows
            // 0.015.
            boolean isFirstDrift = true;
            double firstDrift = 0;
            it = loop.getReadings().getReadings().values().iterator();
            while (it.hasNext()) {
                reading = it.next();
                if (!reading.isEnabled()) {
                    continue; // omit, this reading is disabled
                }
                if (reading.getState() < 2 || reading.getState() == 5) {
                    continue;  // omit readings in state below 2 or in state 5
                }
                r += "<tr><td align=center>" + reading.getLine()
                        + "</td>"
                        + "<td align=center>" + reading.getStation()
                        + "</td>";
                // Times use the same zero-offset zone as the header date.
                ddf = new SimpleDateFormat("HH:mm:ss");
                tz = new SimpleTimeZone(0, "Etc/UTC");
                ddf.setTimeZone(tz);
                String ltime = ddf.format(reading.getLocalDatetime());
                r += "<td align=center>" + ltime + "</td>";


                instrument = project
                        .getInstruments().getInstruments()
                        .get(loop.getInstrument());

                // The raw instrument reading is converted to gravity using the loop's instrument
                // before it is formatted.
                String s = df.format(reading.reading2gravity(instrument));
                r += "<td align=center>" + s + "</td>";



                if (project.isShowInstrumentHeight()) {
                    s = df.format(reading.getInstrHeight());
                    r += "<td align=center>" + s + "</td>";
                }

                if (project.isShowPicketHeight()) {
                    Station station = project.getLines().get(reading.getLine())
                            .getStations().getStations()
                            .get(reading.getStation());
                    s = df.format(station.getPicketHeight());
                    r += "<td align=center>" + s + "</td>";
                }


                // When getTidalCorrs() is 0 the stored correction is shown. Otherwise the
                // correction is computed from the project.
                if (project.getTidalCorrs() == 0) {
                    s = df.format(reading.getTidalCorr());
                } else {
                    s = df.format(reading.computeTidalCorr(project));
                }
                // In this mode the cell shows the computed value with the stored value in
                // brackets, coloured by their difference: under 0.002 mGal plain, under 0.005
                // blue, otherwise red. Example: computed 0.050 and stored 0.053 differ by 0.003,
                // which prints "0.050 (0.053)" in blue.
                if (project.isShowTidalDifference() && project.getTidalCorrs() > 0) {
                    Double ctc = reading.computeTidalCorr(project);

                    s += " (" + df.format(reading.getTidalCorr()) + ")";
                    if (Math.abs(reading.getTidalCorr() - ctc) < 0.002) {
                        r += "<td align=center>" + s + "</td>";
                    } else if (Math.abs(reading.getTidalCorr() - ctc) < 0.005) {
                        r += "<td align=center><font color=blue>" + s + "</font></td>";
                    } else {
                        r += "<td align=center><font color=red>" + s + "</font></td>";
                    }
                } else {
                    r += "<td align=center>" + s + "</td>";
                }

                if (isFirstDrift) {
                    firstDrift = (reading.getGravity()
                            - reading.getObservedGravity());
                }

                s = df.format(reading.getGravity()
                        - reading.getObservedGravity()
                        - firstDrift);
                // Cleared after the first printed row, so firstDrift stays fixed for the rest of
                // the table.
                isFirstDrift = false;

                r += "<td align=center>" + s + "</td>";
                s = df.format(reading.getGravity());
                r += "<td align=center>" + s + "</td>";
                s = df.format(reading.getResiduum());
                r += "<td align=center>" + s + "</td>";
                r += "<td align=left>";
                Station theStation = project.getLines().get(reading.getLine())
                        .getStations().getStations()
                        .get(reading.getStation());
                // A base station is marked BASE even if it repeats. REP is used only for non-base
                // readings that the loop reports as repeated.
                if (theStation.isIsGravityBase()) {
                    r += "BASE ";
                } else if (loop.isRepeatingReading(reading, false)) {
                    r += "REP ";
                }

                r += reading.getDescription()
                        + "</td></tr>";
            }

            r += "</table><br/>";
            r += "<center><font size=-1><b>Legend:</b>"
                    + " BASE - gravity base, REP - in-loop repetition";
            // The drift wording in the legend is added only when isIncludeBasesOnly() is false.
            if (!project.isIncludeBasesOnly()) {
                r += " used for drift determination.";
            }
            r += "</font></center><br/>";

            r += "<center><h2>Stations results summary:</h2></center>";

            r += "<table align=center width=\"95%\">";
            r += "<tr><th>Line</th><th>Station</th>";
            // Geographic headers take axis names and units from the data system, and UTM headers
            // take them from the projected system. Their order has to match the cells written for
            // each station below.
            if (project.isShowGeographicCoordinates()) {
                String coord = datum
                        .getCoordinateSystem()
                        .getAxis(0).getName().toString()
                        .replace("EPSG:", "");

                r += "<th>" + coord + "</th>";

                coord = datum
                        .getCoordinateSystem()
                        .getAxis(1).getName().toString()
                        .replace("EPSG:", "");

                r += "<th>" + coord + "</th>";
            }
            if (project.isShowUTMCoordinates()) {
                String coord = crs
                        .getCoordinateSystem()
                        .getAxis(0).getName().toString()
                        .replace("EPSG:", "");

                r += "<th>" + coord + "</th>";

                coord = crs
                        .getCoordinateSystem()
                        .getAxis(1).getName().toString()
                        .replace("EPSG:", "");

                r += "<th>" + coord + "</th>";
            }

            if (project.isShowPicketHeight()) {
                r += "<th>Picket height</th>";
            }

            r += "<th>Altitude</th>";
            r += "<th>Number</th><th>Abs. gravity</th>";
            r += "<th>RMS</th><th>Max. error</th>";
            if (project.isShowFreeAirAnomaly()) {
                r += "<th>Theor. gravity</th>";
                r += "<th>Free&nbsp;air anom.</th>";
            }
            if (project.isShowBouguerAnomaly()) {
                r += "<th>Bouguer anom.</th>";
            }
            if (project.isShowCompleteBouguerAnomaly()) {
                r += "<th>Terrain corr.</th><th>Complete Bouguer</th>";
            }
            r += "<th>Remarks</th></tr>";
            r += "<tr><th>No.</th><th>No.</th>";
            if (project.isShowGeographicCoordinates()) {
                String unit1 = datum
                        .getCoordinateSystem().getAxis(0)
                        .getUnit().toString().replace("EPSG:", "");
                String unit2 = datum
                        .getCoordinateSystem().getAxis(1)
                        .getUnit().toString().replace("EPSG:", "");
                r += "<th>[" + unit1 + "]</th>"
                        + "<th>[" + unit2 + "]</th>";
            }
            if (project.isShowUTMCoordinates()) {
                String unit1 = crs
                        .getCoordinateSystem().getAxis(0)
                        .getUnit().toString().replace("EPSG:", "");
                String unit2 = crs
                        .getCoordinateSystem().getAxis(1)
                        .getUnit().toString().replace("EPSG:", "");

                r += "<th>[" + unit1 + "]</th>"
                        + "<th>[" + unit2 + "]</th>";
            }
            if (project.isShowPicketHeight()) {
                r += "<th>[m]</th>";
            }

            r += "<th>[m]</th>";
            r += "<th>of obs.</th><th>[mGal]</th>"
                    + "<th>[mGal]</th><th>[mGal]</th>";
            if (project.isShowFreeAirAnomaly()) {
                r += "<th>[mGal]</th>";
                r += "<th>[mGal]</th>";
            }
            if (project.isShowBouguerAnomaly()) {
                r += "<th>[mGal]</th>";
            }
            if (project.isShowCompleteBouguerAnomaly()) {
                r += "<th>[mGal]</th>";
                r += "<th>[mGal]</th>";
            }
            r += "<th></th></tr>";
            // Summary rows follow the iteration order of the stations map, with one row per
            // station however many readings it had.
            Iterator<Station> is = stations.values().iterator();
            while (is.hasNext()) {
                Station station = is.next();

                r += "<tr><td align=center>" + station.getLine() + "</td>";
                r += "<td align=center>" + station.getName() + "</td>";
                String s;
                // Geographic coordinates are printed with eight decimals and projected ones with
                // three.
                DecimalFormat nf2 = new DecimalFormat("0.00000000");
                if (project.isShowGeographicCoordinates()) {
                    // When a station has no coordinates, two N/A cells are written so the column
                    // count stays the same.
                    if (station.getOutputCoords(project) != null) {
                        s = nf2.format(station.getOutputCoords(project)[0]);
                        r += "<td align=center>"
                                + s + "</td>";
                        s = nf2.format(station.getOutputCoords(project)[1]);
                        r += "<td align=center>"
                                + s + "</td>";
                    } else {
                        r += "<td align=center>N/A</td>";
                        r += "<td align=center>N/A</td>";
                    }
                }
                if (project.isShowUTMCoordinates()) {
                    if (station.getProjectedCoords(project) != null) {
                        s = df.format(station.getProjectedCoords(project)[0]);
                        r += "<td align=center>"
                                + s + "</td>";
                        s = df.format(station.getProjectedCoords(project)[1]);
                        r += "<td align=center>"
                                + s + "</td>";
                    } else {
                        r += "<td align=center>N/A</td>";
                        r += "<td align=center>N/A</td>";
                    }
                }

                if (project.isShowPicketHeight()) {
                    s = df.format(station.getPicketHeight());
                    r += "<td align=center>" + s + "</td>";
                }

                // Altitude is the third element of the output coordinates.
                s = df.format(station.getOutputCoords(project)[2]);
                r += "<td align=center>"
                        + s + "</td>";

                // The number of observations is taken from the station itself, not from the
                // first-pass count.
                int noofResults = station.getReadings().size();
                r += "<td align=center>" + noofResults + "</td>";

                double absGravity = station.getAbsGravity();

                s = df.format(absGravity);
                r += "<td align=center>" + s + "</td>";
                // RMS and maximum error are shown only for more than one observation. Otherwise
                // two empty cells keep the columns aligned.
                if (noofResults > 1) {
                    s = df.format(station.getSd());
                    r += "<td align=center>" + s + "</td>";
                    s = df.format(station.getMaxError());
                    r += "<td align=center>" + s + "</td>";
                } else {
                    r += "<td></td><td></td>";
                }

                // Anomalies are always computed and shown only as the flags allow. Free-air is
                // absolute minus normal gravity plus the free-air correction, and Bouguer is
                // free-air minus the Bouguer correction. Example: 981000.000 − 980950.000 + 30.000
                // = 80.000, and a Bouguer correction of 20.000 leaves 60.000.
                double normalGravity = station.computeNormalGravity(project);
                double freeAirAnomaly = absGravity
                        - normalGravity
                        + station.computeFreeAirCorrection(project);

                if (project.isShowFreeAirAnomaly()) {

                    s = df.format(normalGravity);
                    r += "<td align=center>" + s + "</td>";
                    s = df.format(freeAirAnomaly);
                    r += "<td align=center>" + s + "</td>";
                }

                double bouguerAnomaly = freeAirAnomaly
                        - station.computeBouguerCorrection(project);
                if (project.isShowBouguerAnomaly()) {
                    s = df.format(bouguerAnomaly);
                    r += "<td align=center>" + s + "</td>";
                }

                if (project.isShowCompleteBouguerAnomaly()) {
                    // A terrain correction of exactly 0.00 is treated as unavailable, so both
                    // cells show N/A. Otherwise complete Bouguer is the Bouguer anomaly plus the
                    // terrain correction.
                    if (station.getTerrainCorrection() != 0.00) {
                        s = df.format(station.getTerrainCorrection());
                        r += "<td align=center>" + s + "</td>";
                        s = df.format(bouguerAnomaly
                                + station.getTerrainCorrection());
                        r += "<td align=center>" + s + "</td>";
                    } else {
                        r += "<td align=center>N/A</td>"
                                + "<td align=center>N/A</td>";
                    }
                }

                r += "<td align=left>";
                if (station.isIsGravityBase()) {
                    r += "BASE ";
                }

                r += station.getDescription();
                r += "</td></tr>";
            }

            r += "</table><br/>";

            // The credits line with its link is added only when the module preference
            // "display.credentials" is true, and it defaults to false.
            Preferences pref = NbPreferences.forModule(Project.class);
            if (pref.getBoolean("display.credentials", false)) {
                r += "<center>Created by ";
                r += "<a href=\"http://acme-survey.example\">"
                        + "Acme Survey Tools</a>."
                        + "</center><br/>";
            }

            r += "</body></html>";

            report = r;

            // setReport is called on the RequestProcessor thread, not on the thread that called
            // make().
            target.setReport(report);

        } catch (InterruptedException ex) {
            return;
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
            isRunning = false;
        }
        // Cleared after a normal build so the next make() is accepted.
        isRunning = false;
    }
}
