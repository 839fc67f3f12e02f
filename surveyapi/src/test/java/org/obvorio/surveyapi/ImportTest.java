/*
 * Checks how Import turns CG-5 and CG-3 gravimeter exports, coordinate CSV or GNSS files, and
 * terrain CSV into Project content. The checks cover the loops, lines, stations and instruments
 * created, the reading values, times and header settings that are kept, and the status and
 * line-numbered messages on refusal or error. Each import goes through importFile, which chains
 * two parsers on one Scanner the way the program's import actions do. One test also adds bases to
 * imported loops and waits for the project's recalculation to see them solved.
 */
package org.obvorio.surveyapi;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import static org.junit.Assert.*;
import org.junit.Test;

public class ImportTest {

    static final String CG5_HEAD = "/\t\tCG-5 SURVEY\n/\tSurvey name:\tday1\n/\tInstrument S/N:\t40548\n"
            + "/\tDate:\t2010/ 3/31\n/\tLONG:\t017.1000000 E\n/\tLAT:\t48.2000000 N\n/\tGMT DIFF.:\t-2.0\n"
            + "/\t\tCG-5 OPTIONS\n/\tTide Correction:\tYES\n/\tLINE\tSTATION\tALT.\tGRAV.\tSD.\tTILTX"
            + "\tTILTY\tTEMP\tTIDE\tDUR\tREJ\tTIME\tDEC.TIME+DATE\tTERRAIN\tDATE\n";
    static final String CG5 = CG5_HEAD + row("0", "5000", "3123.456", "-0.045", "08:10:23")
            + row("0", "5001", "3120.000", "-0.040", "08:20:00") + CG5_HEAD
            + row("1", "10.5", "3119.000", "-0.030", "09:00:00") + row("1", "10.5", "3119.001", "-0.030", "09:00:00");
    /**
     * A CG-3 file of fourteen lines, twelve of them header. The first row carries a '*' after its
     * gravity value, and the second row's time is past midnight after the header date 99/09/23.
     */
    static final String CG3 = "-----------------------------------------------------------------\n"
            + "SCINTREX V5.2       AUTOGRAV / Field Mode              R5.38\n"
            + "Cycle Time:         60              Ser No:             9310233.\n"
            + "Line:               2.              Grid:               0.\n"
            + "Job:                0.              Date:               99/09/23\n"
            + "GCAL.1:             6089.016        Deg.Latitude:       48.2\n"
            + "TEMPCO.:            -0.1327         Deg.Longitude:      -17.1\n"
            + "Drift const.:       0.327           GMT Difference:     -2.hr\n"
            + "Drift Correction Start Time:        08:35:02\n"
            + "Cal.after x samples: 12             Date:               99/09/20\n"
            + "-----------------------------------------------------------------\n"
            + "Station  Grav.     SD.   Tilt x  Tilt y  Temp.   E.T.C.  Dur # Rej  Time\n"
            + "   1.    2856.315*  0.032    1.    -3.    0.54   0.021    60   0   23:59:11\n"
            + "   2.    2857.100   0.030    2.    -1.    0.55  -0.010    60   0   00:01:30\n";

    /** A CG-5 data line of the 15 columns. */
    static String row(String line, String station, String grav, String tide, String time) {
        // Line '0' becomes '0.0000000', station '5000' becomes '5000.000000' and '10.5' becomes
        // '10.5000000'; the tests find these stations again as '5000' and '10.5'.
        return String.format("  %s.0000000  %s000000  0.0000  %s  0.012  1.2 -0.4  0.55 %s  60  0  %s"
                + "  40268.3405  0.000  2010/03/31\n", line, station.contains(".") ? station : station + ".", grav, tide, time);
    }

    /** Runs an import the way the actions do: second parser on the same Scanner. */
    static String[] importFile(Project p, String kind, String text) {
        Import imp = new Import();
        Scanner sc = new Scanner(text);
        String first = kind.equals("CG") ? imp.importCG5(p, "day1", sc, true) : imp.importCoordsCSV(p, null, sc);
        // The second parser runs only when the first left a nonzero status, and reads on from
        // wherever the first left the shared Scanner; the array holds both messages and the final
        // status as text.
        String second = imp.status == 0 ? null : kind.equals("CG")
                ? imp.importCG3(p, "day1", sc, true) : imp.importCoordsGNSS(p, null, sc);
        return new String[]{first, second, "" + imp.status};
    }

    /**
     * Looks a reading up by its exact instant, taking the given fields as UTC; the map lookup
     * gives null when no reading has that key.
     */
    static GravityReading reading(Loop loop, int y, int mo, int d, int h, int mi, int s) {
        return loop.getReadings().getReadings().get(java.util.Date.from(
                LocalDateTime.of(y, mo, d, h, mi, s).toInstant(ZoneOffset.UTC)));
    }

    @Test
    public void cg5FileBecomesALoopOfItsInstrumentLinesAndStations() {
        Project p = new Project();
        final List<String> events = new ArrayList<String>();
        p.getChangeSupport().addPropertyChangeListener(e -> events.add(e.getPropertyName()));
        String[] r = importFile(p, "CG", CG5);
        assertEquals("0", r[2]);
        assertNull(r[1]);
        Loop loop = p.getLoops().get("day1");
        assertEquals("40548", loop.getInstrument());
        assertEquals(Integer.valueOf(1), p.getInstruments().getInstruments().get("40548").getType());
        assertEquals(4, loop.getReadings().getReadings().size());
        assertEquals("0", p.getLines().get("0").getStations().getStations().get("5000").getLine());
        assertNotNull(p.getLines().get("1").getStations().getStations().get("10.5"));
        GravityReading first = reading(loop, 2010, 3, 31, 8, 10, 23);
        // With tide correction on in the header, the stored reading has the tide taken back out:
        // 3123.456 - (-0.045) = 3123.501.
        assertEquals(3123.501, first.getReading(), 1e-9);
        assertEquals(-0.045, first.getTidalCorr(), 0);
        assertEquals("5000", first.getStation());
        // The duplicate 09:00:00 row is stored at 09:00:01 and reads 3119.001 + 0.030 = 3119.031.
        assertEquals(3119.031, reading(loop, 2010, 3, 31, 9, 0, 1).getReading(), 1e-9);
        assertEquals(48.2, p.getLat(), 0);
        assertEquals(17.1, p.getLon(), 0);
        assertEquals(2.0, p.getGmtDiffHours(), 0);
        assertTrue(events.containsAll(java.util.Arrays.asList("loops", "lines", "instruments")));

        // A second import under the name day1 is stored as 'day1 (2)'; with tide correction NO the
        // value stays 3123.456, and the serial already known adds no instrument.
        importFile(p, "CG", CG5.replace("Tide Correction:\tYES", "Tide Correction:\tNO"));
        assertEquals(3123.456, reading(p.getLoops().get("day1 (2)"), 2010, 3, 31, 8, 10, 23).getReading(), 0);
        assertEquals(1, p.getInstruments().getInstruments().size());
    }

    @Test
    public void cg3FileIsReadAfterTheCg5ParserRefusedIt() {
        Project p = new Project();
        String[] r = importFile(p, "CG", CG3);
        assertTrue(r[0].startsWith("Not a CG-5 file"));
        assertEquals("0", r[2]);
        Loop loop = p.getLoops().get("day1");
        assertEquals(Integer.valueOf(0), p.getInstruments().getInstruments().get("9310233").getType());
        GravityReading first = reading(loop, 1999, 9, 23, 23, 59, 11);
        // E.T.C. is taken back out of the gravity column, 2856.315 - 0.021 = 2856.294, and the '*'
        // marker does not stop the row from parsing.
        assertEquals(2856.294, first.getReading(), 1e-9);
        assertEquals(0.021, first.getTidalCorr(), 0);
        assertEquals("2", first.getLine());
        assertEquals("1", first.getStation());
        // The second row's 00:01:30 comes after 23:59:11 and is dated the next day, 1999-09-24.
        assertEquals("2", reading(loop, 1999, 9, 24, 0, 1, 30).getStation());
        assertNotNull(p.getLines().get("2").getStations().getStations().get("2"));
        // Deg.Longitude -17.1 and GMT Difference -2.hr give 17.1 and 2.0, the same values the CG-5
        // header's 017.1 E and -2.0 give.
        assertEquals(17.1, p.getLon(), 0);
        assertEquals(2.0, p.getGmtDiffHours(), 0);
    }

    @Test
    public void importedCg5AndCg3LoopsSolveOnceTheirBasesAreKnown() throws Exception {
        Project p = new Project();
        // Tidal mode 0 keeps the tides read from the file, so the adjustment sees the raw gravity
        // column: base 5000 at 3123.456 and then 3123.466 thirty minutes later.
        p.setTidalCorrs(0);
        importFile(p, "CG", CG5_HEAD + row("0", "5000", "3123.456", "-0.045", "08:10:23")
                + row("0", "5001", "3120.000", "-0.040", "08:20:00")
                + row("0", "5000", "3123.466", "-0.035", "08:40:23"));
        importFile(p, "CG", CG3);
        for (String[] b : new String[][]{{"0", "5000"}, {"2", "1"}}) {
            Station st = p.getLines().get(b[0]).getStations().getStations().get(b[1]);
            st.setBaseGravity(980000);
            st.setIsGravityBase(true);
        }
        while (p.isDirty() || p.calculating()) {
            Thread.sleep(20);
        }
        // drift -0.02 mGal/h from the two base readings; the CG-3 loop has none to fix it
        assertEquals(3, p.getLoops().get("day1").getStatus());
        assertEquals(2, p.getLoops().get("day1 (2)").getStatus());
        // 5001, read 577 s after the first base reading, sits 3120.000 - 3123.456 = -3.456 mGal
        // from the base, less 0.02 mGal/h over those 577 s.
        assertEquals(980000 - 3.456 - 0.02 * 577 / 3600,
                p.getLines().get("0").getStations().getStations().get("5001").getAbsGravity(), 1e-6);
        // Station 2 gets the base plus the raw difference 2857.100 - 2856.315 = 0.785, with no
        // drift term.
        assertEquals(980000.785, p.getLines().get("2").getStations().getStations().get("2").getAbsGravity(), 1e-6);
    }

    @Test
    public void unknownOrFaultyGravimeterFilesImportNothing() {
        Project p = new Project();
        String[] r = importFile(p, "CG", "hello\nworld\n");
        assertTrue(r[0].startsWith("Not a CG-5") && r[1].startsWith("Not a CG-3") && !r[2].equals("0"));
        Import imp = new Import();
        assertTrue(imp.importCG5(p, "x", new Scanner(CG5.replace("3120.000", "3120,0")), false)
                .contains("line 12:"));
        assertEquals(2, imp.status);
        assertTrue(imp.importCG3(p, "x", new Scanner(CG3.replace("00:01:30", "0:1")), false)
                .contains("line 14:"));
        assertEquals(2, imp.status);
        assertTrue(imp.importCG5(p, "x", new Scanner(CG5.replaceFirst("40548", "40549")), false)
                .contains("line 23:"));
        // None of the refused or failed imports above left loops, lines or instruments in the
        // project.
        assertTrue(p.getLoops().isEmpty() && p.getLines().isEmpty() && p.getInstruments().getInstruments().isEmpty());
    }

    @Test
    public void coordinatesFromCsvAndGnssFiles() {
        Project p = new Project();
        String[] r = importFile(p, "CSV", "Line,Station,Latitude,Longitude,Elevation\n0,5000.0,48.1,17.1,150.5\n3,1,48.2,17.2,160\n");
        assertEquals("0", r[2]);
        Station st = p.getLines().get("0").getStations().getStations().get("5000");
        assertEquals(150.5, st.getElevation(), 0);
        assertEquals("3", p.getLines().get("3").getStations().getStations().get("1").getLine());

        Import imp = new Import();
        imp.importCoordsCSV(p, p.getLines().get("0"), new Scanner("station;latitude;longitude;line\n5000;48.5;17.5;0\n1;1;1;3\n"));
        assertEquals(48.5, st.getLatitude(), 0);
        assertNull(p.getLines().get("0").getStations().getStations().get("1"));

        r = importFile(p, "CSV", "Job: x\nName,Latitude,Longitude,Ellipsoidal height,Orthometric height\n"
                + "0-5001,48°07'12\"N,17.5W,200,155\n");
        assertEquals("0", r[2]);
        Station gnss = p.getLines().get("0").getStations().getStations().get("5001");
        assertEquals(48.12, gnss.getLatitude(), 1e-12);
        assertEquals(-17.5, gnss.getLongitude(), 0);
        assertEquals(155, gnss.getElevation(), 0);

        r = importFile(p, "CSV", "line,station,latitude,longitude\n0,1,abc,17\n");
        assertTrue(r[0].contains("line 2:") && r[2].equals("1"));
        r = importFile(p, "CSV", "Name,Lat,Lon\n5002,48,17\n");
        assertTrue(r[1].contains("line 2:") && r[2].equals("1"));
        assertNull(p.getLines().get("0").getStations().getStations().get("5002"));
    }

    @Test
    public void terrainDataOnlyIntoAnEmptyList() {
        Project p = new Project();
        Import imp = new Import();
        // The first line holds no numbers and the blank line is passed over, so the second data
        // row is at index 1.
        imp.importTerrainDataCSV(p, new Scanner("lat,lon,elev\n48.1,17.1,300\n\n48.2,17.2,310.5\n"));
        assertEquals(0, imp.status);
        assertArrayEquals(new double[]{48.2, 17.2, 310.5}, p.getTerrainData().get(1), 0);
        // Terrain data go only into an empty list: this second import sets status 1 and adds
        // nothing.
        imp.importTerrainDataCSV(p, new Scanner("48.3,17.3,320\n"));
        assertEquals(1, imp.status);
        assertEquals(2, p.getTerrainData().size());
        Project q = new Project();
        assertTrue(imp.importTerrainDataCSV(q, new Scanner("48.1 17.1 300\n48.2 17.2\n")).contains("line 2:"));
        assertEquals(1, imp.status);
        assertTrue(q.getTerrainData().isEmpty());
    }
}
