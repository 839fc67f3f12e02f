package org.obvorio.surveyapi;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imports of gravimeter files, station coordinates and terrain data into a project. Each import
 * sets {@link #status} and returns the message for the user; nothing is imported from a file
 * with a fault, and the message names the file's line at fault.
 * <p>
 * The actions hand a second parser the same Scanner when the first doesn't know the format. A
 * Scanner can't be rewound, so the first import on a Scanner reads it to its end, closes it and
 * keeps its lines; a later import of the same Import object on the same Scanner reads the kept
 * lines.
 * <p>
 * Names of lines and stations that are numbers are kept in their plain shortest form, so that the
 * gravimeters' "5000.0000000" and a file's "5000" name the same station "5000".
 * <p>
 * Gravimeter files (Scintrex CG-5, then CG-3 text dumps) go into a new loop named after the
 * file; when a loop of that name exists, the new one is named "name (2)", "name (3)"... The
 * instrument (found by its serial number, created when missing), the lines and the stations read
 * are created when missing. Each reading keeps the meter's time as local time, its raw reading
 * and the meter's tide correction: the gravity of the file includes that correction, so the
 * reading is the file's gravity less the tide, and reading + tidalCorr gives it back. Two readings
 * of one second are kept a second apart. With rewriteParms the latitude, longitude and GMT
 * difference of the file's (first) header go into the project. The meters count longitude and
 * time difference positive west: UT = meter time + GMT difference.
 * <ul>
 * <li>CG-5: header lines begin with "/" and hold "key: value" pairs; the column header line
 * "/ LINE STATION ALT. GRAV. SD. ... TIDE ... TIME ... DATE" names the data columns. A file may
 * hold several surveys one after another, all of one instrument. The gravity includes the tide
 * unless the header says "Tide Correction: NO".</li>
 * <li>CG-3: header blocks of "key: value" pairs, several on a line ("Ser No:", "Line:",
 * "Date:" yy/mm/dd, "Deg.Latitude:", "Deg.Longitude:" positive west, "GMT Difference:"); the
 * column header line "Station Grav. SD. Tilt x Tilt y Temp. E.T.C. Dur # Rej Time", then data
 * lines of these ten fields. Line and date come from the header; a time earlier than the one
 * before it is on the next day. The gravity includes the E.T.C. tide correction.</li>
 * </ul>
 * Coordinate files give the stations' latitude and longitude [deg] and elevation [m]; stations
 * and, without a given line, lines are created when missing. Fields are separated by commas,
 * semicolons or tabs, whichever the header line holds.
 * <ul>
 * <li>CSV: a header line naming the columns "line", "station", "latitude", "longitude" and
 * "elevation" (any order and case, others ignored; "elevation" may be absent, "line" too when
 * the file goes into a given line), then one row per station, decimal degrees. Imported into a
 * line, rows of other lines are skipped.</li>
 * <li>GNSS receiver export: a header line (lines before it are ignored) naming a point column
 * ("Name", "Point", "Point ID" or "ID"), "Latitude"/"Lat", "Longitude"/"Lon" and a height
 * ("Elevation", "Altitude" or "Orthometric height" preferred, else "Height", e.g. an ellipsoidal
 * one), then one row per point. Angles are decimal or degrees minutes seconds, signed or with
 * N/S/E/W. A point named "line-station" goes to that line; into a given line the point name is
 * the station name.</li>
 * </ul>
 * Terrain data CSV: rows of latitude, longitude [deg] and elevation [m] separated by commas,
 * semicolons, tabs or spaces, after an optional header line; only into a project without terrain
 * data.
 */
public class Import {

    /**
     * Outcome of the last import: 0 imported; 1 the file is not of the format (for coordinates
     * and terrain data also: it has a fault), nothing imported; 2 a gravimeter file of the format
     * with a fault, nothing imported. The coordinates and terrain actions show an error for 1
     * only; the gravimeter action for any status but 0.
     */
    public int status;

    private static final Pattern PAIR = Pattern.compile("([A-Za-z][\\w .#/]*?)\\s*:\\s*(\\S+)");
    private static final Pattern NUMBER = Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    private static final String[] CG5_COLUMNS = {"LINE", "STATION", "GRAV.", "TIDE", "TIME", "DATE"};
    private Scanner source;
    private List<String> text;

    public Import() {
    }

    /** Reads a Scintrex CG-5 file into a new loop of the project. */
    public String importCG5(Project project, String name, Scanner scanner, boolean rewriteParms) {
        List<String> lines = lines(scanner);
        boolean known = false;
        for (String line : lines) {
            known |= cg5Columns(line) != null;
        }
        if (!known) {
            status = 1;
            return "Not a CG-5 file: no column header line \"/ LINE STATION ALT. GRAV. ...\".";
        }
        List<GravityReading> readings = new ArrayList<GravityReading>();
        Map<String, String> keys = new TreeMap<String, String>();
        Map<String, Integer> columns = null;
        String sn = null;
        Double[] parms = null;
        try {
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                int n = i + 1;
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("/")) {
                    String content = line.substring(1).trim();
                    int colon = content.indexOf(':');
                    if (cg5Columns(line) != null) {
                        columns = cg5Columns(line);
                        for (String c : CG5_COLUMNS) {
                            if (!columns.containsKey(c)) {
                                throw new Fault(n, "the column header has no " + c + " column");
                            }
                        }
                    } else if (colon > 0) {
                        keys.put(key(content.substring(0, colon)), content.substring(colon + 1).trim());
                    }
                    continue;
                }
                if (columns == null) {
                    throw new Fault(n, "data before the column header");
                }
                sn = sameSn(sn, keys.get("INSTRUMENT S/N"), n);
                if (parms == null) {
                    parms = new Double[]{signed(keys.get("LAT")), signed(keys.get("LONG")),
                        negated(leadingNumber(keys.get("GMT DIFF")))};
                }
                String[] f = line.split("\\s+");
                if (f.length < columns.size()) {
                    throw new Fault(n, f.length + " fields instead of " + columns.size());
                }
                double grav = number(f[columns.get("GRAV.")], "the gravity", n);
                double tide = number(f[columns.get("TIDE")], "the tide correction", n);
                boolean tideIn = !"NO".equalsIgnoreCase(keys.get("TIDE CORRECTION"));
                readings.add(reading(name(f[columns.get("LINE")]), name(f[columns.get("STATION")]),
                        datetime(f[columns.get("DATE")], f[columns.get("TIME")], n),
                        tideIn ? grav - tide : grav, tide));
            }
            if (readings.isEmpty()) {
                throw new Fault(lines.size(), "no readings in the file");
            }
        } catch (Fault e) {
            status = 2;
            return "CG-5 file, line " + e.line + ": " + e.getMessage() + ". Nothing imported.";
        }
        return store(project, name, 1, sn, readings, rewriteParms ? parms : null);
    }

    /** Reads a Scintrex CG-3 file into a new loop of the project. */
    public String importCG3(Project project, String name, Scanner scanner, boolean rewriteParms) {
        List<String> lines = lines(scanner);
        boolean known = false;
        for (String line : lines) {
            known |= cg3Columns(line.trim().split("\\s+"));
        }
        if (!known) {
            status = 1;
            return "Not a CG-3 file: no column header line \"Station Grav. SD. ... E.T.C. Dur # Rej Time\".";
        }
        List<GravityReading> readings = new ArrayList<GravityReading>();
        Map<String, String> keys = new TreeMap<String, String>();
        boolean columns = false;
        boolean inData = false;
        boolean drift = false;
        String sn = null;
        Double[] parms = null;
        String date = null;
        long days = 0;
        Date last = null;
        try {
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                int n = i + 1;
                if (line.isEmpty() || line.matches("-+")) {
                    continue;
                }
                // a '*' after the gravity marks the on-line tilt correction
                String[] f = line.replace('*', ' ').trim().split("\\s+");
                if (!NUMBER.matcher(f[0]).matches()) {
                    if (inData) {
                        inData = false;
                        drift = false;
                    }
                    columns |= cg3Columns(f);
                    Matcher m = PAIR.matcher(line);
                    while (m.find()) {
                        String key = key(m.group(1));
                        drift |= key.equals("DRIFT CORRECTION START TIME");
                        keys.put(drift && key.equals("DATE") ? "DRIFT DATE" : key, m.group(2));
                    }
                    continue;
                }
                if (!columns) {
                    throw new Fault(n, "data before the column header");
                }
                inData = true;
                sn = sameSn(sn, keys.get("SER NO"), n);
                if (keys.get("LINE") == null || keys.get("DATE") == null) {
                    throw new Fault(n, "no Line: or Date: in the header");
                }
                if (parms == null) {
                    parms = new Double[]{leadingNumber(keys.get("DEG.LATITUDE")),
                        negated(leadingNumber(keys.get("DEG.LONGITUDE"))),
                        negated(leadingNumber(keys.get("GMT DIFFERENCE")))};
                }
                if (f.length < 10) {
                    throw new Fault(n, f.length + " fields instead of 10");
                }
                if (!keys.get("DATE").equals(date)) {
                    date = keys.get("DATE");
                    days = 0;
                    last = null;
                }
                Date t = datetime(date, f[9], n);
                if (last != null && t.getTime() + days * 86400000L < last.getTime()) {
                    days++;
                }
                last = new Date(t.getTime() + days * 86400000L);
                double grav = number(f[1], "the gravity", n);
                double tide = number(f[6], "the tide correction", n);
                readings.add(reading(name(keys.get("LINE")), name(f[0]), last, grav - tide, tide));
            }
            if (readings.isEmpty()) {
                throw new Fault(lines.size(), "no readings in the file");
            }
        } catch (Fault e) {
            status = 2;
            return "CG-3 file, line " + e.line + ": " + e.getMessage() + ". Nothing imported.";
        }
        return store(project, name, 0, sn, readings, rewriteParms ? parms : null);
    }

    /** Reads station coordinates from a CSV file into the given line, or into the lines it names. */
    public String importCoordsCSV(Project project, Line line, Scanner scanner) {
        List<String> lines = lines(scanner);
        int h = 0;
        while (h < lines.size() && lines.get(h).trim().isEmpty()) {
            h++;
        }
        String delim = h < lines.size() ? delimiter(lines.get(h)) : ",";
        String[] head = h < lines.size() ? fields(lines.get(h), delim) : new String[0];
        int cLine = column(head, "line");
        int cStation = column(head, "station");
        int cLat = column(head, "latitude");
        int cLon = column(head, "longitude");
        int cElev = column(head, "elevation");
        status = 1;
        if (cStation < 0 || cLat < 0 || cLon < 0) {
            return "<html>Not a coordinates CSV file: its first line doesn't name the columns line,"
                    + " station, latitude, longitude, elevation.";
        }
        if (line == null && cLine < 0) {
            return "<html>The coordinates CSV file has no line column: import it into a line.";
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        int skipped = 0;
        try {
            for (int i = h + 1; i < lines.size(); i++) {
                if (lines.get(i).trim().isEmpty()) {
                    continue;
                }
                int n = i + 1;
                String[] f = fields(lines.get(i), delim);
                if (f.length < head.length) {
                    throw new Fault(n, f.length + " fields instead of " + head.length);
                }
                String lineName = cLine < 0 ? line.getName() : name(f[cLine]);
                if (line != null && !line.getName().equals(lineName)) {
                    skipped++;
                    continue;
                }
                rows.add(new Object[]{lineName, station(f[cStation], n),
                    number(f[cLat], "the latitude", n), number(f[cLon], "the longitude", n),
                    cElev < 0 ? null : number(f[cElev], "the elevation", n)});
            }
        } catch (Fault e) {
            return "<html>Coordinates CSV file, line " + e.line + ": " + html(e.getMessage())
                    + ". Nothing imported.";
        }
        return storeCoords(project, line, rows, skipped);
    }

    /** Reads station coordinates from a GNSS receiver's CSV export. */
    public String importCoordsGNSS(Project project, Line line, Scanner scanner) {
        List<String> lines = lines(scanner);
        status = 1;
        for (int h = 0; h < lines.size(); h++) {
            String delim = delimiter(lines.get(h));
            String[] head = fields(lines.get(h), delim);
            int cName = -1;
            int cLat = -1;
            int cLon = -1;
            int cHeight = -1;
            int cElev = -1;
            for (int c = head.length - 1; c >= 0; c--) {
                String s = head[c].toLowerCase(Locale.ROOT);
                if (s.matches("name|point|point ?name|point ?id|id")) {
                    cName = c;
                } else if (s.startsWith("lat")) {
                    cLat = c;
                } else if (s.startsWith("lon")) {
                    cLon = c;
                } else if (s.contains("ortho") || s.startsWith("elev") || s.startsWith("alt")) {
                    cElev = c;
                } else if (s.contains("height") || s.contains("hgt")) {
                    cHeight = c;
                }
            }
            if (cName < 0 || cLat < 0 || cLon < 0) {
                continue;
            }
            cElev = cElev < 0 ? cHeight : cElev;
            List<Object[]> rows = new ArrayList<Object[]>();
            try {
                for (int i = h + 1; i < lines.size(); i++) {
                    if (lines.get(i).trim().isEmpty()) {
                        continue;
                    }
                    int n = i + 1;
                    String[] f = fields(lines.get(i), delim);
                    if (f.length < head.length) {
                        throw new Fault(n, f.length + " fields instead of " + head.length);
                    }
                    String point = f[cName];
                    int dash = point.lastIndexOf('-');
                    if (line == null && (dash <= 0 || dash == point.length() - 1)) {
                        throw new Fault(n, "the point name \"" + point + "\" is not line-station");
                    }
                    rows.add(new Object[]{line != null ? line.getName() : name(point.substring(0, dash)),
                        station(line != null ? point : point.substring(dash + 1), n),
                        angle(f[cLat], "the latitude", n), angle(f[cLon], "the longitude", n),
                        cElev < 0 ? null : number(f[cElev], "the height", n)});
                }
            } catch (Fault e) {
                return "<html>GNSS export, line " + e.line + ": " + html(e.getMessage())
                        + ". Nothing imported.";
            }
            return storeCoords(project, line, rows, 0);
        }
        return "<html>Not a GNSS export: no header line names the columns Name, Latitude and Longitude.";
    }

    /** Reads terrain points {latitude, longitude, elevation} into the project's empty terrain data. */
    public String importTerrainDataCSV(Project project, Scanner scanner) {
        List<String> lines = lines(scanner);
        status = 1;
        if (!project.getTerrainData().isEmpty()) {
            return "The project has terrain data already: clear it first.";
        }
        List<double[]> points = new ArrayList<double[]>();
        String delim = null;
        try {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).trim().isEmpty()) {
                    continue;
                }
                int n = i + 1;
                boolean first = delim == null;
                delim = first ? delimiter(lines.get(i)) : delim;
                String[] f = fields(lines.get(i), delim);
                if (first && !NUMBER.matcher(f[0]).lookingAt()) {
                    continue;
                }
                if (f.length < 3) {
                    throw new Fault(n, f.length + " fields instead of 3");
                }
                points.add(new double[]{number(f[0], "the latitude", n),
                    number(f[1], "the longitude", n), number(f[2], "the elevation", n)});
            }
            if (points.isEmpty()) {
                throw new Fault(lines.size(), "no terrain points in the file");
            }
        } catch (Fault e) {
            return "Terrain data file, line " + e.line + ": " + e.getMessage() + ". Nothing imported.";
        }
        project.getTerrainData().addAll(points);
        project.getChangeSupport().firePropertyChange("terrainData", null, project.getTerrainData());
        project.dirtyAll();
        status = 0;
        return points.size() + " terrain points imported.";
    }

    /** The lines of the scanner's input; read once per scanner and kept for the next import. */
    private List<String> lines(Scanner scanner) {
        if (scanner != source) {
            source = scanner;
            text = new ArrayList<String>();
            while (scanner.hasNextLine()) {
                text.add(scanner.nextLine());
            }
            scanner.close();
            if (!text.isEmpty() && text.get(0).startsWith("\uFEFF")) {
                text.set(0, text.get(0).substring(1));
            }
        }
        return text;
    }

    /** Puts the readings read from a gravimeter file into a new loop of the project. */
    private String store(Project project, String name, int type, String sn,
            List<GravityReading> readings, Double[] parms) {
        String loopName = name;
        for (int i = 2; project.getLoops().containsKey(loopName); i++) {
            loopName = name + " (" + i + ")";
        }
        Loop loop = new Loop();
        loop.setName(loopName);
        loop.setInstrument(sn);
        Map<Date, GravityReading> map = loop.getReadings().getReadings();
        int moved = 0;
        for (GravityReading r : readings) {
            Date d = r.getDatetime();
            while (map.containsKey(d)) {
                d = new Date(d.getTime() + 1000);
            }
            if (d != r.getDatetime()) {
                r.setDatetime(d);
                moved++;
            }
            map.put(d, r);
        }
        String news = "";
        if (!project.getInstruments().getInstruments().containsKey(sn)) {
            Instrument instrument = new Instrument();
            instrument.setSn(sn);
            instrument.setType(type);
            project.getInstruments().getInstruments().put(sn, instrument);
            news = "the instrument, ";
        }
        int[] created = new int[2];
        for (GravityReading r : readings) {
            station(project, null, r.getLine(), r.getStation(), created);
        }
        if (parms != null) {
            if (parms[0] != null) {
                project.setLat(parms[0]);
            }
            if (parms[1] != null) {
                project.setLon(parms[1]);
            }
            if (parms[2] != null) {
                project.setGmtDiffHours(parms[2]);
            }
        }
        project.getLoops().put(loopName, loop);
        project.getChangeSupport().firePropertyChange("instruments", null, project.getInstruments());
        project.getChangeSupport().firePropertyChange("lines", null, project.getLines());
        project.getChangeSupport().firePropertyChange("loops", null, project.getLoops());
        project.dirtyAll();
        status = 0;
        return readings.size() + " readings of the " + Instrument.TYPE_NAMES[type] + " S/N " + sn
                + " imported into the loop \"" + loopName + "\""
                + (loopName.equals(name) ? "" : " (a loop \"" + name + "\" exists already)")
                + "; new: " + news + created[0] + " lines, " + created[1] + " stations."
                + (moved == 0 ? "" : "\n" + moved + " readings in an occupied second moved by whole seconds.")
                + (parms == null ? "" : "\nThe project's latitude, longitude and GMT difference come from the file.");
    }

    /** Sets the coordinates of the stations read: {line, station, latitude, longitude, elevation}. */
    private String storeCoords(Project project, Line line, List<Object[]> rows, int skipped) {
        if (rows.isEmpty()) {
            return "<html>No station coordinates in the file" + (skipped == 0 ? "" : " for line "
                    + html(line.getName())) + ".";
        }
        int[] created = new int[2];
        for (Object[] row : rows) {
            Station st = station(project, line, (String) row[0], (String) row[1], created);
            st.setLatitude((Double) row[2]);
            st.setLongitude((Double) row[3]);
            if (row[4] != null) {
                st.setElevation((Double) row[4]);
            }
        }
        project.getChangeSupport().firePropertyChange("lines", null, project.getLines());
        project.dirtyAll();
        status = 0;
        return "<html>Coordinates of " + rows.size() + " stations imported; new: " + created[0]
                + " lines, " + created[1] + " stations."
                + (skipped == 0 ? "" : "<br>" + skipped + " rows of other lines skipped.");
    }

    /** The station of the line (the given one, else the project's line of that name), created
     * with its line when missing; counts the new lines and stations in created. */
    private static Station station(Project project, Line line, String lineName, String name,
            int[] created) {
        if (line == null) {
            line = project.getLines().get(lineName);
        }
        if (line == null) {
            line = new Line();
            line.setName(lineName);
            project.getLines().put(lineName, line);
            created[0]++;
        }
        Station st = line.getStations().getStations().get(name);
        if (st == null) {
            st = new Station();
            st.setName(name);
            st.setLine(line.getName());
            line.getStations().getStations().put(name, st);
            created[1]++;
        }
        return st;
    }

    private static GravityReading reading(String line, String station, Date datetime,
            double reading, double tide) {
        GravityReading r = new GravityReading();
        r.setLine(line);
        r.setStation(station);
        r.setDatetime(datetime);
        r.setReading(reading);
        r.setTidalCorr(tide);
        return r;
    }

    /** The column indices of a CG-5 column header line by their names, or null for other lines. */
    private static Map<String, Integer> cg5Columns(String line) {
        String[] t = line.trim().replaceFirst("^/", "").trim().split("\\s+");
        if (!line.trim().startsWith("/") || t.length < 2 || !t[0].equalsIgnoreCase("LINE")
                || !t[1].equalsIgnoreCase("STATION")) {
            return null;
        }
        Map<String, Integer> columns = new TreeMap<String, Integer>();
        for (int c = 0; c < t.length; c++) {
            columns.put(t[c].toUpperCase(Locale.ROOT), c);
        }
        return columns;
    }

    private static boolean cg3Columns(String[] t) {
        return t.length > 1 && t[0].equalsIgnoreCase("Station")
                && t[1].toLowerCase(Locale.ROOT).startsWith("grav");
    }

    /** A header key in upper case without its final dots. */
    private static String key(String key) {
        return key.trim().replaceAll("\\s+", " ").replaceAll("\\.+$", "").toUpperCase(Locale.ROOT);
    }

    /** The serial number of the header; all surveys of a file must be of one instrument. */
    private static String sameSn(String sn, String header, int n) throws Fault {
        String s = header == null ? "" : header.trim().replaceAll("\\.0*$", "");
        if (s.isEmpty()) {
            throw new Fault(n, "no instrument serial number in the header");
        }
        if (sn != null && !sn.equals(s)) {
            throw new Fault(n, "instrument S/N " + s + " differs from the S/N " + sn
                    + " of the first survey");
        }
        return s;
    }

    /** A line or station name: a number in its plain shortest form, other text as it is. */
    private static String name(String s) {
        s = s.trim();
        try {
            return new BigDecimal(s).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static String station(String s, int n) throws Fault {
        if (s.trim().isEmpty()) {
            throw new Fault(n, "no station name");
        }
        return name(s);
    }

    private static double number(String s, String what, int n) throws Fault {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new Fault(n, what + " \"" + s + "\" is not a number");
        }
    }

    /** The number a header value begins with, or null. */
    private static Double leadingNumber(String s) {
        Matcher m = NUMBER.matcher(s == null ? "" : s);
        return m.find() ? Double.valueOf(m.group().trim()) : null;
    }

    private static Double negated(Double d) {
        return d == null ? null : -d;
    }

    /** A header angle such as "015.1000000 E"; south and west are negative. */
    private static Double signed(String s) {
        Double d = leadingNumber(s);
        return d != null && s.trim().toUpperCase(Locale.ROOT).matches(".*[SW]$") ? negated(d) : d;
    }

    /** An angle in decimal degrees or degrees, minutes and seconds, signed or with N/S/E/W. */
    private static double angle(String s, String what, int n) throws Fault {
        String t = s.trim().toUpperCase(Locale.ROOT);
        boolean negative = t.startsWith("-") || t.matches(".*[SW].*");
        String[] p = t.replaceAll("[^0-9.:\\s]", " ").trim().split("[\\s:]+");
        try {
            if (p.length > 3) {
                throw new NumberFormatException();
            }
            double a = 0;
            for (int i = 0; i < p.length; i++) {
                a += Double.parseDouble(p[i]) / Math.pow(60, i);
            }
            return negative ? -a : a;
        } catch (NumberFormatException e) {
            throw new Fault(n, what + " \"" + s + "\" is not an angle");
        }
    }

    /** A date y/m/d (two-digit years 70-99 are 19yy, else 20yy) and time h:m:s as a Date whose
     * UTC fields show them. */
    private static Date datetime(String date, String time, int n) throws Fault {
        try {
            String[] d = date.split("/");
            String[] t = time.split(":");
            int y = Integer.parseInt(d[0].trim());
            y += y >= 100 ? 0 : y < 70 ? 2000 : 1900;
            LocalDateTime ldt = LocalDateTime.of(y, Integer.parseInt(d[1].trim()),
                    Integer.parseInt(d[2].trim()), Integer.parseInt(t[0]), Integer.parseInt(t[1]),
                    Integer.parseInt(t[2]));
            return Date.from(ldt.toInstant(ZoneOffset.UTC));
        } catch (RuntimeException e) {
            throw new Fault(n, "date and time \"" + date + " " + time + "\" not understood");
        }
    }

    /** The field delimiter of a header or first line: comma, semicolon, tab, else spaces (null). */
    private static String delimiter(String line) {
        for (String d : new String[]{",", ";", "\t"}) {
            if (line.contains(d)) {
                return d;
            }
        }
        return null;
    }

    /** The fields of a delimited line, trimmed and without enclosing quotes. */
    private static String[] fields(String line, String delim) {
        String[] f = delim == null ? line.trim().split("\\s+") : line.split(Pattern.quote(delim), -1);
        for (int i = 0; i < f.length; i++) {
            f[i] = f[i].trim().replaceAll("^\"(.*)\"$", "$1").trim();
        }
        return f;
    }

    private static int column(String[] head, String name) {
        for (int c = 0; c < head.length; c++) {
            if (head[c].equalsIgnoreCase(name)) {
                return c;
            }
        }
        return -1;
    }

    /** Text for an HTML message. */
    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    /** A fault of a file at its line n (1 = the first). */
    private static final class Fault extends Exception {

        private static final long serialVersionUID = 1L;
        final int line;

        Fault(int line, String message) {
            super(message);
            this.line = line;
        }
    }
}
