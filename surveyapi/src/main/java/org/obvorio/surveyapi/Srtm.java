package org.obvorio.surveyapi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openide.util.NbPreferences;

/**
 * SRTM elevation tiles: files "N48E017.hgt" of one degree square named by their south-west
 * corner, in the SRTM folder; 1201 x 1201 (3") or 3601 x 3601 (1") big-endian 16-bit elevations
 * [m] from the north-west corner row by row, -32768 where there is no data. Elevations refer to
 * WGS84 positions.
 */
final class Srtm {

    /** Key of the SRTM folder in the module preferences. */
    static final String FOLDER_KEY = "srtm.folder";
    private static final short VOID = -32768;
    /** How many tiles stay loaded. */
    private static final int CACHED_TILES = 6;
    private static final Map<String, Tile> TILES = new LinkedHashMap<String, Tile>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Tile> eldest) {
            return size() > CACHED_TILES;
        }
    };
    private static volatile File folder;

    private Srtm() {
    }

    /** The SRTM folder: the preference "srtm.folder", by default "srtm" in the user's home. */
    static File folder() {
        if (folder != null) {
            return folder;
        }
        return new File(NbPreferences.forModule(Project.class).get(FOLDER_KEY,
                new File(System.getProperty("user.home"), "srtm").getPath()));
    }

    /** Uses the given folder instead of the preference; null returns to the preference. */
    static synchronized void setFolder(File srtmFolder) {
        folder = srtmFolder;
        TILES.clear();
    }

    /** A longitude wrapped into -180...180 [deg]. */
    static double wrap(double longitude) {
        return longitude - 360 * Math.floor((longitude + 180) / 360);
    }

    /** The name of the tile that holds a position [deg]. */
    static String tileName(double latitude, double longitude) {
        int lat = (int) Math.floor(latitude);
        int lon = (int) Math.floor(wrap(longitude));
        return String.format("%s%02d%s%03d.hgt", lat < 0 ? "S" : "N", Math.abs(lat),
                lon < 0 ? "W" : "E", Math.abs(lon));
    }

    static boolean exists(String name) {
        return new File(folder(), name).isFile();
    }

    /** The tile of that name, or null when it isn't in the folder or can't be read. */
    static synchronized Tile tile(String name) {
        Tile tile = TILES.get(name);
        File file = new File(folder(), name);
        if (tile != null && tile.modified == file.lastModified()) {
            return tile;
        }
        TILES.remove(name);
        if (!file.isFile()) {
            return null;
        }
        try {
            tile = new Tile(file);
        } catch (IOException e) {
            Logger.getLogger(Srtm.class.getName()).log(Level.WARNING, "Can't read " + file, e);
            return null;
        }
        TILES.put(name, tile);
        return tile;
    }

    /** The SRTM elevation at a WGS84 position [m]; NaN where there is no tile or no data. */
    static double elevation(double latitude, double longitude) {
        double lon = wrap(longitude);
        Tile tile = tile(tileName(latitude, lon));
        return tile == null ? Double.NaN : tile.elevation(latitude, lon);
    }

    /** One tile's elevations. */
    static final class Tile {

        final int south;
        final int west;
        private final int size;
        private final short[] heights;
        private final long modified;

        Tile(File file) throws IOException {
            long bytes = file.length();
            size = (int) Math.round(Math.sqrt(bytes / 2.0));
            if ((long) size * size * 2 != bytes) {
                throw new IOException("Not an SRTM tile: " + bytes + " bytes");
            }
            String name = file.getName();
            int lat = Integer.parseInt(name.substring(1, 3));
            int lon = Integer.parseInt(name.substring(4, 7));
            south = name.charAt(0) == 'S' ? -lat : lat;
            west = name.charAt(3) == 'W' ? -lon : lon;
            modified = file.lastModified();
            heights = new short[size * size];
            ByteBuffer.wrap(Files.readAllBytes(file.toPath())).asShortBuffer().get(heights);
        }

        boolean contains(double latitude, double longitude) {
            return Math.floor(latitude) == south && Math.floor(longitude) == west;
        }

        /** Bilinear elevation from the neighbouring grid points that have data [m]; NaN if none. */
        double elevation(double latitude, double longitude) {
            double row = (south + 1 - latitude) * (size - 1);
            double col = (longitude - west) * (size - 1);
            int r = Math.min((int) Math.floor(row), size - 2);
            int c = Math.min((int) Math.floor(col), size - 2);
            double fr = row - r;
            double fc = col - c;
            double sum = 0;
            double weights = 0;
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    short h = heights[(r + i) * size + c + j];
                    if (h != VOID) {
                        double w = (i == 0 ? 1 - fr : fr) * (j == 0 ? 1 - fc : fc);
                        sum += w * h;
                        weights += w;
                    }
                }
            }
            return weights > 0 ? sum / weights : Double.NaN;
        }
    }
}
