/*
 * Builds a gravity processing report for one loop or for a whole project on a RequestProcessor
 * thread, and hands the finished text to a ReportTarget through setReport. make stores the
 * project, loop and mode, then post schedules run, and the isRunning flag lets only one build run
 * per instance at a time. run waits for the data to settle, writes a header, writes column titles
 * chosen by the project's display flags, then writes one row per processed station. For "csv"
 * output it swaps the tabs for a field separator at the end. A project is needed in both modes,
 * and a loop is also needed in loop mode.
 */
package org.obvorio.surveyui.reports;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Instrument;
import org.obvorio.surveyapi.Line;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyapi.Station;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.util.Exceptions;
import org.openide.util.RequestProcessor;

public class LoopExport implements Runnable {

	private String report;
	private Loop loop;
        private Project project = null;
	private ReportTarget target;
	/**
	 * Volatile because run clears it on the background thread while make and post read it on the
	 * caller's thread.
	 */
	private volatile boolean isRunning;
	/**
	 * An empty type gives tab-separated output; only "csv", in any case, changes the separator.
	 */
	private String type = "";
	private boolean projectReport = false;

        /**
         * Constructor of the class - tab separated processing report will
         * be created
         * @param target object to receive the result of processing report
         */
	public LoopExport(ReportTarget target) {
		this.target=target;
	}

        /**
         * Constructor of the class - processing report of the given type
         * will be created
         * @param target object to receive the result of processing report
         * @param reptype report type, "csv" for comma separated output
         */
	public LoopExport(ReportTarget target, String reptype) {
		this.target=target;
		type=reptype;
	}

        /**
         * Creates a processing report for a given loop of a project
         * @param project Project instance for which the report will be created
         * @param loop Loop object for which the report will be created
         * @param projectReport False for loop-based report, true for
         * project-based report
         */
	public synchronized void make(Project project, Loop loop, boolean projectReport) {
		// Returns before touching the fields, so a running build never sees its project, loop or
		// mode changed under it.
		if (isRunning) return;
		this.loop=loop;
                this.project = project;
		this.projectReport = projectReport;
		post();
	}

        /**
         * Runs the processing report in a background task; returns immediately
         */
	private synchronized void post() {
		if (isRunning) return;
		isRunning = true;
		// A call made while a report is being built is dropped, not queued.
		RequestProcessor.getDefault().post(this);
	}

        /**
         * Runs the processing report
         */
	@Override
	public void run () {
           try {
		String r = "";

		// Keys join line and station names with a tab, so equal station names on different lines
		// stay apart, while repeated readings of one station collapse to a single entry.
		FSPMap<String,Station> stations = new FSPMap<String,Station>();
                // temporary map for stations surveyed more than once
                FSPMap<String,Station> repStations = new FSPMap<String,Station>();
		DecimalFormat df = new DecimalFormat("0.000");
		String key;

		if (!projectReport) {
			// Polls every 100 ms with no timeout until the loop is neither dirty nor computing.
			while (loop.isDirty() || loop.computing()) {
				Thread.sleep(100);
			}
			// An empty loop still reaches the target, as a short message, and isRunning is cleared
			// before the early return.
			if (loop.getReadings().getReadings().size()<1) {
				r += "Project " + project.getName() + " - Loop # " + loop.getName() + "\n";
				r += "No gravity data available.\n";
				r += "\n";
				report = r;
				target.setReport(report);
				isRunning = false;
				return;
			}
			Iterator<GravityReading> it = loop.getReadings().getReadings().values().iterator();

			int readings = 0;
			while (it.hasNext()) {
				GravityReading reading = it.next();
				// Disabled readings and readings with state below 2 or equal to 5 are not counted;
				// for example, 10 readings with 2 disabled and 1 in state 5 give 7.
				if (!reading.isEnabled()) continue;
				if (reading.getState() < 2) continue;
				if (reading.getState() == 5) continue;
				readings++;
				key = reading.getLine() + "\t" + reading.getStation();
                                Station theStation = project.getLines().get(reading.getLine()).getStations().getStations().get(reading.getStation());
                                if (stations.containsKey(key)) repStations.put(key, theStation);
				stations.put(key, theStation);
			}

			// The date comes from the loop's first reading even if the filter above skipped it; a
			// zero-offset zone keeps the JVM default zone from shifting the day.
			GravityReading reading = loop.getReadings().getReadings().get(loop.getReadings().getReadings().firstKey());
			TimeZone tz = new SimpleTimeZone(0,"Etc/UTC");
			DateFormat ddf = new SimpleDateFormat("yyyy/MM/dd");
			ddf.setTimeZone(tz);
			String d = ddf.format(reading.getLocalDatetime());
			r += "Project: \t" + project.getName() + "\t";
			r += "Loop: \t" + loop.getName() + "\t";
			r += "Processing status: \t";
			// A status below 2 prints "In progress."; otherwise s.d. 0.0123 prints as "0.012".
			if (loop.getStatus() < 2) r += "In progress.";
			else r += "Solved (s.d. = " + df.format(loop.getSd()) + " mGal)";
			r += "\r\n";
			r += "Date: \t" + d + "\t";

			Instrument instrument = project.getInstruments().getInstruments().get(loop.getInstrument());
			r += "Instrument type: \t" + instrument.getTypeName();
			r += "\t";
			r += "Serial No. \t" + instrument.getSn() + "\r\n";
			r += "No. of stations: \t" + stations.size();
			r += "\t";
			r += "No. of readings: \t" + readings;
			r += "\t";

			r += "Reduct. density: \t" + project.getBouguerDensity() + " g/cm3\r\n\r\n";
		}
		else {
			// Project mode only waits for the project's dirty flag, not for each loop's
			// computation.
			while (project.isDirty()) {
				Thread.sleep(100);
			}
			if (project.getLines().size()<1) {
				r += "Project " + project.getName() + "\n";
				r += "No gravity data available.\n";
				r += "\n";
				report = r;
				target.setReport(report);
				isRunning = false;
				return;
			}
			// Every station of every line is collected whether or not it has readings; the state
			// check in the row loop drops the unprocessed ones.
			Iterator<Line> it = project.getLines().values().iterator();

			int readings = 0;
			while (it.hasNext()) {
				Line line = it.next();
				Iterator<Station> itr = line.getStations().getStations().values().iterator();
				while (itr.hasNext()) {
					Station station = itr.next();
					key = line.getName() + "\t" + station.getName();
					stations.put(key, station);
				}
			}

			GravityReading reading = project.getLoops().firstEntry().getValue().getReadings().getReadings().firstEntry().getValue();
			TimeZone tz = new SimpleTimeZone(0,"Etc/UTC");
			DateFormat ddf = new SimpleDateFormat("yyyy/MM/dd");
			ddf.setTimeZone(tz);
			String d = ddf.format(reading.getLocalDatetime());
			r += "Project: \t" + project.getName() + "\t";
			r += "No. of stations: \t" + stations.size();
			r += "\t";

			r += "Reduct. density: \t" + project.getBouguerDensity() + " g/cm3\r\n\r\n";
		}

		// The header flags and their order must match the row code below, or columns shift under
		// the wrong titles.
		r += "Line\tStation\t";
		if (project.isShowGeographicCoordinates()) {
			r += "Latitude\t";
			r += "Longitude\t";
		}
		if (project.isShowUTMCoordinates()) {
			r += "UTM Easting\t";
			r += "UTM Northing\t";
		}
		if (project.isShowPicketHeight()) {
			r += "Picket height\t";
		}
		r += "Altitude\t";
		r += "Number of obs.\t";
		r += "Abs. gravity\t";
		r += "RMS\t";
		r += "Max. error\t";
		if (project.isShowFreeAirAnomaly()) {
			r += "Theor. gravity\t";
			r += "Free air anom.\t";
		}
		if (project.isShowBouguerAnomaly()) {
			r += "Bouguer anom.\t";
		}
		if (project.isShowCompleteBouguerAnomaly()) {
			r += "Terrain corr.\tComplete Bouguer\t";
		}
		r += "Remarks\r\n";

		Iterator<Station> is = stations.values().iterator();
		ProgressHandle handle = ProgressHandleFactory.createHandle("Creating output file");
		// The counter is raised before the state check, so skipped stations still move the
		// progress bar.
		handle.start(stations.values().size());

		int i=0;
		while (is.hasNext()) {
			i++;
			handle.progress(i);
			Station station = is.next();
			// Stations with state below 30 get no row at all.
			if (station.getState() < 30) continue;

			r += station.getLine() + "\t";
			r += station.getName() + "\t";
		// latitude, longitude
			DecimalFormat nf2 = new DecimalFormat("0.00000000");
			String s = "";
			// Missing coordinates still write two empty fields so later columns stay aligned.
			if (project.isShowGeographicCoordinates()) {
				if (station.getOutputCoords(project) != null) {
					s = nf2.format(station.getOutputCoords(project)[0]);
					r += s + "\t";
					s = nf2.format(station.getOutputCoords(project)[1]);
					r += s + "\t";
				}
				else r += "\t\t";
			}
			if (project.isShowUTMCoordinates()) {
				if (station.getProjectedCoords(project) != null) {
					s = df.format(station.getProjectedCoords(project)[0]);
					r += s + "\t";
					s = df.format(station.getProjectedCoords(project)[1]);
					r += s + "\t";
				}
				else r += "\t\t";
			}
			if (project.isShowPicketHeight()) {
				s = df.format(station.getPicketHeight());
				r += s + "\t";
			}
			// Altitude is the third element of the output coordinates.
			s = df.format(station.getOutputCoords(project)[2]);
			r += s + "\t";
			int noofResults = station.getReadings().size();
			r += noofResults + "\t";

			double absGravity = station.getAbsGravity();
			s = df.format(absGravity);
			r += s + "\t";
			// RMS and maximum error need at least two readings; a single reading leaves both
			// fields empty.
			if (noofResults > 1) {
				s = df.format(station.getSd());
				r += s + "\t";
				s = df.format(station.getMaxError());
				r += s + "\t";
			}
			else {
				r += "\t\t";
			}

			double normalGravity = station.computeNormalGravity(project);
			// Computed even when hidden, because the Bouguer anomaly builds on it: 981000.000 -
			// 980900.000 + 30.000 gives 130.000.
			double freeAirAnomaly = absGravity - normalGravity + station.computeFreeAirCorrection(project);
			if (project.isShowFreeAirAnomaly()) {
				s = df.format(normalGravity);
				r += s + "\t";
				s = df.format(freeAirAnomaly);
				r += s + "\t";
			}
			// With a Bouguer correction of 11.200, the anomaly from the example above is 118.800.
			double bouguerAnomaly = freeAirAnomaly - station.computeBouguerCorrection(project);
			if (project.isShowBouguerAnomaly()) {
				s = df.format(bouguerAnomaly);
				r += s + "\t";
			}
			if (project.isShowCompleteBouguerAnomaly()) {
				// A terrain correction of exactly 0.0 counts as absent, so both fields stay blank.
				if (station.getTerrainCorrection() != 0.0) {
					s = df.format(station.getTerrainCorrection());
					r += s + "\t";
					s = df.format(bouguerAnomaly+station.getTerrainCorrection());
					r += s + "\t";
				}
				else {
					r += "\t\t";
				}
			}
			// Base stations get "BASE " before their description in the Remarks column.
			if (station.isIsGravityBase()) {
				r += "BASE ";
			}
			r += station.getDescription();
			r += "\r\n";
		}
		handle.switchToIndeterminate();
		// Every tab is replaced, including those inside the header lines and descriptions. The
		// separator becomes a semicolon when the default locale's decimal separator is a comma,
		// because the "0.000" formats above write numbers such as "1,500" in such locales.
		if (type.equalsIgnoreCase("csv")) {
			DecimalFormat jdf = new DecimalFormat();
			char decSep = jdf.getDecimalFormatSymbols().getDecimalSeparator();
			char fieldSep = ',';
			if (decSep == fieldSep) fieldSep = ';';
			r = r.replace('\t',fieldSep);
		}
		report = r;
		// setReport runs on the background thread, not on the caller's thread.
		target.setReport(report);
		handle.finish();
            }
            catch (Exception ex) {
                // An interrupted sleep also ends here; the target then gets no report and the
                // progress handle is not finished.
                Exceptions.printStackTrace(ex);
                isRunning = false;
            }
		// Reached after normal completion and after a caught exception, so a later make can start
		// a new build.
		isRunning = false;
	}
}
