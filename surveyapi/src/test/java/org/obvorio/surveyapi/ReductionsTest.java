/*
 * Tests the gravity reductions of stations and lines: normal gravity, free-air and Bouguer
 * corrections and anomalies, terrain corrections from SRTM tiles and entered terrain points, line
 * reduction density, and projected coordinates. Each test builds a Project through the helpers
 * below and then calls the compute methods itself. The SRTM folder is static state shared by all
 * tests, so it is reset before each one.
 */
package org.obvorio.surveyapi;

import java.io.File;
import java.nio.file.Files;
import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;

public class ReductionsTest {

    /**
     * Points the static SRTM folder at a folder no test creates, so any test that does not write
     * its own tiles finds no terrain heights.
     */
    @Before
    public void noSrtmFolder() {
        Srtm.setFolder(new File(System.getProperty("java.io.tmpdir"), "no-srtm"));
    }

    /**
     * Each call wraps the station in its own line keyed by the station name; names come from the
     * line count (S0, S1, …), so they stay unique within a project.
     */
    private static Station station(Project p, double lat, double lon, double h, double g) {
        Station s = new Station();
        s.setName("S" + p.getLines().size());
        s.setLatitude(lat);
        s.setLongitude(lon);
        s.setElevation(h);
        // The leading 30 matters: the anomaly test shows that with 20 in its place the anomalies
        // become null.
        s.setResults(30, 0, g, 0, 0);
        Line line = new Line();
        line.setName(s.getName());
        line.getStations().getStations().put(s.getName(), s);
        p.getLines().put(line.getName(), line);
        return s;
    }

    private static Project project() {
        Project p = new Project();
        p.setAutoRecalc(false);
        return p;
    }

    /** 2 pi G rho times a Hammer ring of height dh between r1 and r2 [mGal]. */
    private static double ring(double r1, double r2, double dh) {
        // 0.04193 is the slab factor per metre at unit density; e.g. ring(894.8928, 21944.3808,
        // 100) = 0.1119531 × (21049.488 + 900.463 − 21944.609) ≈ 0.598 mGal.
        return 0.04193 * 2.67 * (r2 - r1 + Math.hypot(r1, dh) - Math.hypot(r2, dh));
    }

    @Test
    public void normalGravityFormulas() {
        Project p = project();
        Station equator = station(p, 0, 15, 0, 0);
        Station pole = station(p, 90, 15, 0, 0);
        // The default formula is checked first; the pole value gets a looser tolerance.
        assertEquals(978032.67715, equator.computeNormalGravity(p), 1e-5);
        assertEquals(983218.63685, pole.computeNormalGravity(p), 1e-4);
        // Index 1 of FORMULAS selects the IGF 1967 formula.
        p.setFormula(1);
        assertEquals("IGF 1967", Project.FORMULAS[p.getFormula()]);
        assertEquals(978031.846, equator.computeNormalGravity(p), 1e-6);
        assertEquals(983217.720, pole.computeNormalGravity(p), 1e-3);
    }

    @Test
    public void anomaliesOfAStation() throws Exception {
        Project p = project();
        Station s = station(p, 45, 15, 500, 980600);
        // 980619.92025 is the default normal gravity at 45°; free-air is 0.3086 × 500 = 154.3 and
        // the slab is 0.1119531 × 500 = 55.97655, giving about 78.4032 mGal.
        double bouguer = 980600 - 980619.92025 + 0.3086 * 500 - 0.04193 * 2.67 * 500;
        assertEquals(154.3, s.computeFreeAirCorrection(p), 1e-9);
        assertEquals(55.97655, s.computeBouguerCorrection(p), 1e-9);
        assertEquals(bouguer, s.computeBouguerAnomaly(p), 1e-4);
        // At density 2.0 the slab shrinks by 0.04193 × 0.67 × 500 = 14.04655 mGal, raising the
        // anomaly by that amount.
        assertEquals(bouguer + 0.04193 * 0.67 * 500, s.computeBouguerAnomaly(p, 2.0), 1e-4);
        s.setTerrainCorrection(1.5);
        // In the project's default terrain-correction mode, compute overwrites the entered 1.5
        // with 0 and the complete anomaly is null.
        TerrainCorrections.compute(p);
        assertEquals(0, s.getTerrainCorrection(), 0);
        assertNull(s.computeCompleteBouguerAnomaly(p));
        // Mode 3 keeps the entered value through compute.
        p.setTerrainCorrections(3);
        TerrainCorrections.compute(p);
        assertEquals(1.5, s.getTerrainCorrection(), 0);
        assertEquals(bouguer + 1.5, s.computeCompleteBouguerAnomaly(p), 1e-4);
        // The terrain correction scales with density: 1.5 × 2 / 2.67 ≈ 1.1236 mGal.
        assertEquals(s.computeBouguerAnomaly(p, 2.0) + 1.5 * 2 / 2.67,
                s.computeCompleteBouguerAnomaly(p, 2.0), 1e-9);
        // the file keeps the entered value
        File f = File.createTempFile("survey", ".fsp");
        p.setFilename(f.getPath());
        p.write();
        Project read = Project.read(f.getPath());
        Files.delete(f.toPath());
        assertEquals(1.5, read.getLines().get(s.getName()).getStations().getStations()
                .get(s.getName()).getEnteredTerrainCorrection(), 0);
        // Only the leading value changes, and the anomalies at density 2.0 become null.
        s.setResults(20, 0, 980600, 0, 0);
        assertNull(s.computeBouguerAnomaly(p, 2.0));
        assertNull(s.computeCompleteBouguerAnomaly(p, 2.0));
    }

    @Test
    public void terrainCorrectionsFromSrtmAndTerrainData() throws Exception {
        File folder = Files.createTempDirectory("srtm").toFile();
        File tile = new File(folder, "N48E017.hgt");
        // SRTM .hgt tiles hold 1201 × 1201 big-endian 16-bit heights; setting only the low byte to
        // 100 makes every sample 100 m.
        byte[] heights = new byte[1201 * 1201 * 2];
        for (int i = 1; i < heights.length; i += 2) {
            heights[i] = 100;
        }
        Files.write(tile.toPath(), heights);
        Srtm.setFolder(folder);
        try {
            Project p = project();
            p.setTerrainCorrections(1);
            // The station sits at the tile centre, 100 m below the flat plateau.
            Station s = station(p, 48.5, 17.5, 0, 980000);
            assertEquals(0, p.missingSrtmFiles().length);
            TerrainCorrections.compute(p);
            // the plateau, 100 m above the station, counts from the near zone's edge on
            double far = ring(894.8928, 21944.3808, 100);
            assertEquals(far, s.getTerrainCorrection(), 1e-6);
            // Station elevation 0 minus the SRTM height 100.
            assertEquals(-100, s.getSrtmDifference(), 1e-9);
            assertEquals(s.computeBouguerAnomaly(p) + far, s.computeCompleteBouguerAnomaly(p), 1e-9);
            // terrain points 120 m high, 110 m around the station, fill Hammer zone D
            p.setTerrainCorrections(2);
            // Twelve points at azimuths 15°, 45°, …, 345°; metres are turned into degrees with
            // 111195 m per degree of latitude, divided by cos(48.5°) for longitude.
            for (int i = 0; i < 12; i++) {
                double a = Math.toRadians(15 + 30 * i);
                p.getTerrainData().add(new double[]{48.5 + 110 * Math.cos(a) / 111195,
                    17.5 + 110 * Math.sin(a) / (111195 * Math.cos(Math.toRadians(48.5))), 120});
            }
            TerrainCorrections.compute(p);
            // The 120 m points add a ring between 53.34 and 170.0784 m on top of the SRTM part.
            assertEquals(far + ring(53.3400, 170.0784, 120), s.getTerrainCorrection(), 1e-6);
            // a station near the tile's edge needs the tile south of it
            s.setLatitude(48.1);
            assertArrayEquals(new String[]{"N47E017.hgt"}, p.missingSrtmFiles());
            TerrainCorrections.compute(p);
            assertEquals(0, s.getTerrainCorrection(), 0);
            assertNull(s.computeCompleteBouguerAnomaly(p));
        } finally {
            Files.delete(tile.toPath());
            Files.delete(folder.toPath());
        }
    }

    @Test
    public void terrainCorrectionsAcrossThe180thMeridian() throws Exception {
        File folder = Files.createTempDirectory("srtm").toFile();
        Srtm.setFolder(folder);
        Project p = project();
        p.setTerrainCorrections(1);
        Station s = station(p, 12.5, -179.9, 0, 980000);
        // At −179.9° the station needs tiles on both sides of the 180th meridian.
        assertArrayEquals(new String[]{"N12E179.hgt", "N12W180.hgt"}, p.missingSrtmFiles());
        byte[] heights = new byte[1201 * 1201 * 2];
        for (int i = 1; i < heights.length; i += 2) {
            heights[i] = 100;
        }
        for (String name : p.missingSrtmFiles()) {
            Files.write(new File(folder, name).toPath(), heights);
        }
        TerrainCorrections.compute(p);
        // The same flat 100 m ring as in a single tile, so the two tiles join across the meridian.
        assertEquals(ring(894.8928, 21944.3808, 100), s.getTerrainCorrection(), 1e-6);
        for (File f : folder.listFiles()) {
            Files.delete(f.toPath());
        }
        Files.delete(folder.toPath());
    }

    @Test
    public void jungDensityOfALine() {
        Project p = project();
        Line line = new Line();
        double[] heights = {100, 250, 300, 420, 500};
        for (int i = 0; i < heights.length; i++) {
            Station s = station(p, 45 + i * 0.01, 15, heights[i], 0);
            // The free-air anomaly rises by 0.04193 × 2.2 per metre, so a density of 2.2 leaves
            // the Bouguer anomaly independent of height.
            double fa = 0.04193 * 2.2 * heights[i] + 12;
            s.setResults(30, 0, fa + s.computeNormalGravity(p) - 0.3086 * heights[i], 0, 0);
            line.getStations().getStations().put(s.getName(), s);
            if (i == 0) {
                // With one station the line falls back to the density 2.67.
                assertEquals(2.67, line.computeReductionDensity(p), 0);
            }
        }
        assertEquals(2.2, line.computeReductionDensity(p), 1e-6);
    }

    @Test
    public void coordinates() {
        Project p = project();
        p.setProjectedEPSG("EPSG:32633");
        Station s = station(p, 50, 15, 300, 0);
        // EPSG:32633 is UTM zone 33N, whose central meridian is 15°, hence the easting of 500000
        // m.
        assertArrayEquals(new double[]{500000.000, 5538630.703}, s.getProjectedCoords(p), 1e-3);
        assertArrayEquals(new double[]{50, 15, 300}, s.getOutputCoords(p), 0);
        // An unknown code yields null instead of coordinates.
        p.setProjectedEPSG("EPSG:999999");
        assertNull(s.getProjectedCoords(p));
    }
}
