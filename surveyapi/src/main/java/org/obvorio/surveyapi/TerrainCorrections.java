package org.obvorio.surveyapi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Terrain corrections of the stations by Hammer's (1939) ring-sector method: the zones B to M
 * (2 m to 21,944 m from the station) with their 4 to 16 compartments, each compartment divided
 * into sectors about 30 m wide in the zones B-F, and 90 m or a fiftieth of their distance,
 * whichever is more, in the zones G-M. A sector of angle f·2π between
 * the radii r1 and r2 whose terrain is Δh above or below the station attracts
 * 2πGρ·f·(r2 - r1 + sqrt(r1² + Δh²) - sqrt(r2² + Δh²)); the correction is the sum over all
 * sectors. The terrain is the SRTM surface at the sector's centre. In the near zone (B-F, to
 * 894.9 m), where the SRTM cells are coarse, the SRTM relief is taken relative to the SRTM
 * elevation at the station, so that a difference of the station from the SRTM surface does not
 * count as terrain; with imported terrain data (mode 2) a near-zone compartment that holds
 * terrain points takes their mean elevation instead. The earth is taken as flat.
 */
final class TerrainCorrections {

    /** Radii of Hammer's zones A/B to M [ft]. */
    private static final double[] RADII_FT = {6.56, 54.6, 175, 558, 1280, 2936, 5018, 8575,
        14662, 21826, 32490, 48365, 71996};
    /** Compartments of the zones B to M. */
    private static final int[] COMPARTMENTS = {4, 6, 6, 8, 8, 12, 12, 12, 16, 16, 16, 16};
    /** The zones B-F of the near zone. */
    private static final int NEAR_ZONES = 5;
    /** Outer radius of the corrections: that of zone M [m]. */
    static final double RADIUS = RADII_FT[RADII_FT.length - 1] * 0.3048;
    private static final double A = 6378137;
    private static final double E2 = 0.00669438002290;
    /** The sectors: ring (in RING_*), centre offsets east and north [m]. */
    private static final int[] SECTOR_RING;
    private static final float[] SECTOR_EAST;
    private static final float[] SECTOR_NORTH;
    /** The rings: inner and outer radius [m], the share of the full circle of one sector, and the
     * near-zone compartment of its first sector (-1 in the far zone). */
    private static final double[] RING_INNER;
    private static final double[] RING_OUTER;
    private static final double[] RING_SHARE;
    /** Per near-zone sector: its compartment, numbered over the zones B-F. */
    private static final int[] NEAR_COMPARTMENT;
    private static final int NEAR_COMPARTMENTS;
    /** Terrain correction per unit density of each station, with the inputs it was computed from. */
    private static final Map<Station, Object[]> CACHE = new WeakHashMap<Station, Object[]>();

    static {
        List<double[]> rings = new ArrayList<double[]>();
        List<double[]> sectors = new ArrayList<double[]>();
        List<Integer> compartments = new ArrayList<Integer>();
        int compartment = 0;
        for (int zone = 0; zone < COMPARTMENTS.length; zone++) {
            double r1 = RADII_FT[zone] * 0.3048;
            double r2 = RADII_FT[zone + 1] * 0.3048;
            int n = COMPARTMENTS[zone];
            double size = zone < NEAR_ZONES ? 30 : Math.max(90, (r1 + r2) / 2 / 50);
            int radial = (int) Math.ceil((r2 - r1) / size);
            int angular = (int) Math.ceil(Math.PI * (r1 + r2) / n / size);
            for (int i = 0; i < radial; i++) {
                double ra = r1 + (r2 - r1) * i / radial;
                double rb = r1 + (r2 - r1) * (i + 1) / radial;
                double rc = Math.sqrt((ra * ra + rb * rb) / 2);
                rings.add(new double[]{ra, rb, 1.0 / (n * angular)});
                for (int c = 0; c < n; c++) {
                    for (int j = 0; j < angular; j++) {
                        double azimuth = 2 * Math.PI * (c + (j + 0.5) / angular) / n;
                        sectors.add(new double[]{rings.size() - 1, rc * Math.sin(azimuth),
                            rc * Math.cos(azimuth)});
                        if (zone < NEAR_ZONES) {
                            compartments.add(compartment + c);
                        }
                    }
                }
            }
            if (zone < NEAR_ZONES) {
                compartment += n;
            }
        }
        NEAR_COMPARTMENTS = compartment;
        RING_INNER = new double[rings.size()];
        RING_OUTER = new double[rings.size()];
        RING_SHARE = new double[rings.size()];
        for (int i = 0; i < rings.size(); i++) {
            RING_INNER[i] = rings.get(i)[0];
            RING_OUTER[i] = rings.get(i)[1];
            RING_SHARE[i] = rings.get(i)[2];
        }
        SECTOR_RING = new int[sectors.size()];
        SECTOR_EAST = new float[sectors.size()];
        SECTOR_NORTH = new float[sectors.size()];
        for (int i = 0; i < sectors.size(); i++) {
            SECTOR_RING[i] = (int) sectors.get(i)[0];
            SECTOR_EAST[i] = (float) sectors.get(i)[1];
            SECTOR_NORTH[i] = (float) sectors.get(i)[2];
        }
        NEAR_COMPARTMENT = new int[compartments.size()];
        for (int i = 0; i < NEAR_COMPARTMENT.length; i++) {
            NEAR_COMPARTMENT[i] = compartments.get(i);
        }
    }

    private TerrainCorrections() {
    }

    /**
     * Gives each station its terrain correction by the project's mode and its SRTM difference:
     * part of the recalculation.
     */
    static void compute(Project project) {
        int mode = project.getTerrainCorrections();
        double[][] points = null;
        int pointsHash = 0;
        if (mode == 2) {
            points = new double[project.getTerrainData().size()][];
            for (int i = 0; i < points.length; i++) {
                double[] p = project.getTerrainData().get(i);
                double[] wgs = CrsTransformation.toWgs84(project, p[0], p[1]);
                points[i] = new double[]{wgs[0], wgs[1], p[2]};
            }
            pointsHash = Arrays.deepHashCode(points);
        }
        for (Station station : stations(project)) {
            double[] wgs = position(project, station);
            Double srtmDifference = null;
            Double correction = 0.0;
            if (wgs != null) {
                double srtm = Srtm.elevation(wgs[0], wgs[1]);
                if (!Double.isNaN(srtm)) {
                    srtmDifference = station.getElevation() - srtm;
                }
            }
            if (mode == 3) {
                correction = null;
            } else if ((mode == 1 || mode == 2) && wgs != null) {
                Double unit = perUnitDensity(station, wgs, points, pointsHash);
                correction = unit == null ? 0.0 : unit * project.getBouguerDensity();
            }
            station.setTerrainResults(correction, srtmDifference);
        }
    }

    /** Names of the SRTM tiles that the terrain corrections need and that aren't in the folder. */
    static String[] missingTiles(Project project) {
        int mode = project.getTerrainCorrections();
        Set<String> missing = new TreeSet<String>();
        if (mode == 1 || mode == 2) {
            Set<List<Integer>> corners = new HashSet<List<Integer>>();
            for (Station station : stations(project)) {
                double[] wgs = position(project, station);
                if (wgs != null) {
                    corners.addAll(tilesAround(wgs[0], wgs[1]));
                }
            }
            for (List<Integer> corner : corners) {
                String name = Srtm.tileName(corner.get(0), corner.get(1));
                if (!Srtm.exists(name)) {
                    missing.add(name);
                }
            }
        }
        return missing.toArray(new String[0]);
    }

    private static List<Station> stations(Project project) {
        List<Station> stations = new ArrayList<Station>();
        for (Line line : new ArrayList<Line>(project.getLines().values())) {
            stations.addAll(line.getStations().getStations().values());
        }
        return stations;
    }

    /** {latitude, longitude} of a station in WGS84; null for a station without a position. */
    private static double[] position(Project project, Station station) {
        if (station.getLatitude() == 0 && station.getLongitude() == 0) {
            return null;
        }
        return CrsTransformation.toWgs84(project, station.getLatitude(), station.getLongitude());
    }

    /** Metres per degree of latitude and of longitude at a latitude, on the WGS84 ellipsoid. */
    static double[] metresPerDegree(double latitude) {
        double phi = Math.toRadians(latitude);
        double w = Math.sqrt(1 - E2 * Math.sin(phi) * Math.sin(phi));
        return new double[]{Math.toRadians(A * (1 - E2) / (w * w * w)),
            Math.toRadians(A / w * Math.cos(phi))};
    }

    /** South-west corners {latitude, longitude} of the tiles that the circle of the corrections
     * around a position touches. */
    static List<List<Integer>> tilesAround(double latitude, double longitude) {
        double[] m = metresPerDegree(latitude);
        List<List<Integer>> corners = new ArrayList<List<Integer>>();
        for (int lat = (int) Math.floor(latitude - RADIUS / m[0]);
                lat <= Math.floor(latitude + RADIUS / m[0]); lat++) {
            for (int lon = (int) Math.floor(longitude - RADIUS / m[1]);
                    lon <= Math.floor(longitude + RADIUS / m[1]); lon++) {
                double north = (Math.max(lat, Math.min(lat + 1, latitude)) - latitude) * m[0];
                double east = (Math.max(lon, Math.min(lon + 1, longitude)) - longitude) * m[1];
                if (Math.hypot(north, east) <= RADIUS) {
                    corners.add(Arrays.asList(lat, lon));
                }
            }
        }
        return corners;
    }

    /** The terrain correction of a station at a WGS84 position for the density 1 g/cm3 [mGal];
     * null when an SRTM tile is missing. */
    private static Double perUnitDensity(Station station, double[] wgs, double[][] points,
            int pointsHash) {
        File folder = Srtm.folder();
        Object[] key = {wgs[0], wgs[1], station.getElevation(), folder,
            pointsHash};
        synchronized (CACHE) {
            Object[] cached = CACHE.get(station);
            if (cached != null && Arrays.equals(key, Arrays.copyOf(cached, key.length))) {
                return (Double) cached[key.length];
            }
        }
        List<Srtm.Tile> tiles = new ArrayList<Srtm.Tile>();
        for (List<Integer> corner : tilesAround(wgs[0], wgs[1])) {
            Srtm.Tile tile = Srtm.tile(Srtm.tileName(corner.get(0), corner.get(1)));
            if (tile == null) {
                return null;
            }
            tiles.add(tile);
        }
        double[] m = metresPerDegree(wgs[0]);
        double h = station.getElevation();
        double hSrtm = Srtm.elevation(wgs[0], wgs[1]);
        if (Double.isNaN(hSrtm)) {
            hSrtm = h;
        }
        // mean elevations of the terrain points in the near-zone compartments
        double[] sum = new double[NEAR_COMPARTMENTS];
        int[] count = new int[NEAR_COMPARTMENTS];
        if (points != null) {
            double near = RADII_FT[NEAR_ZONES] * 0.3048;
            for (double[] p : points) {
                double north = (p[0] - wgs[0]) * m[0];
                double east = (p[1] - wgs[1]) * m[1];
                double r = Math.hypot(north, east);
                if (r >= RADII_FT[0] * 0.3048 && r < near) {
                    int c = 0;
                    int zone = 0;
                    while (r >= RADII_FT[zone + 1] * 0.3048) {
                        c += COMPARTMENTS[zone++];
                    }
                    double azimuth = Math.atan2(east, north);
                    if (azimuth < 0) {
                        azimuth += 2 * Math.PI;
                    }
                    c += Math.min((int) (azimuth / (2 * Math.PI) * COMPARTMENTS[zone]),
                            COMPARTMENTS[zone] - 1);
                    sum[c] += p[2];
                    count[c]++;
                }
            }
        }
        double total = 0;
        Srtm.Tile tile = null;
        for (int i = 0; i < SECTOR_RING.length; i++) {
            double dh;
            if (i < NEAR_COMPARTMENT.length && count[NEAR_COMPARTMENT[i]] > 0) {
                dh = sum[NEAR_COMPARTMENT[i]] / count[NEAR_COMPARTMENT[i]] - h;
            } else {
                double lat = wgs[0] + SECTOR_NORTH[i] / m[0];
                double lon = Srtm.wrap(wgs[1] + SECTOR_EAST[i] / m[1]);
                if (tile == null || !tile.contains(lat, lon)) {
                    tile = null;
                    for (Srtm.Tile t : tiles) {
                        if (t.contains(lat, lon)) {
                            tile = t;
                        }
                    }
                }
                double terrain = tile == null ? Double.NaN : tile.elevation(lat, lon);
                if (Double.isNaN(terrain)) {
                    continue;
                }
                dh = terrain - (i < NEAR_COMPARTMENT.length ? hSrtm : h);
            }
            int ring = SECTOR_RING[i];
            double r1 = RING_INNER[ring];
            double r2 = RING_OUTER[ring];
            total += RING_SHARE[ring] * (r2 - r1 + Math.sqrt(r1 * r1 + dh * dh)
                    - Math.sqrt(r2 * r2 + dh * dh));
        }
        Double correction = Reductions.TWO_PI_G * total;
        Object[] entry = Arrays.copyOf(key, key.length + 1);
        entry[key.length] = correction;
        synchronized (CACHE) {
            CACHE.put(station, entry);
        }
        return correction;
    }
}
