/*
 * Stand-in for GeoTools' CRS utility class, which is not available here: decodes an EPSG code into
 * the name, axis names and units of the coordinate reference system, from the EPSG data that
 * proj4j-epsg ships (the WKT list, else proj4j's own EPSG list). It transforms nothing.
 */
package org.geotools.referencing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.units.Unit;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.cs.CoordinateSystem;
import org.opengis.referencing.cs.CoordinateSystemAxis;

public final class CRS {

    /** Full WKT by code, one "code=WKT" line each (a properties file). */
    private static final String WKT_LIST = "proj4/wkt/epsg.properties";
    /** proj4 definitions, each line "<code> +proj=…" after a "# name" line. */
    private static final String PROJ4_LIST = "proj4/nad/epsg";
    private static final String DEGREE = "°";

    private CRS() {
    }

    /**
     * The coordinate reference system of a code such as "EPSG:32633" (the prefix may be left out).
     * Geographic systems list latitude before longitude; projected ones keep their own order
     * (easting first). Units are symbols such as "m" and "°".
     *
     * @throws IllegalArgumentException for a code that is not an EPSG number
     * @throws org.locationtech.proj4j.UnknownAuthorityCodeException for an unknown code
     */
    public static CoordinateReferenceSystem decode(String code) {
        String number = code.trim();
        if (number.regionMatches(true, 0, "EPSG:", 0, 5)) {
            number = number.substring(5).trim();
        }
        if (!number.matches("[0-9]+")) {
            throw new IllegalArgumentException("Not an EPSG code: " + code);
        }
        String wkt = findWkt(number);
        if (wkt != null) {
            Node root = new WktReader(wkt).node();
            return new Crs(root.text(0), axes(root));
        }
        return fromProj4(number);
    }

    /** The WKT of the code from the WKT list, or null. */
    private static String findWkt(String number) {
        String prefix = number + "=";
        try (BufferedReader in = open(WKT_LIST)) {
            if (in == null) {
                return null;
            }
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith(prefix)) {
                    Properties entry = new Properties();
                    entry.load(new StringReader(line));
                    return entry.getProperty(number);
                }
            }
            return null;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * From proj4j's definition: degrees, latitude then longitude, for a geographic system;
     * otherwise easting and northing in the definition's unit. The name is the comment line above
     * the definition.
     */
    private static CoordinateReferenceSystem fromProj4(String number) {
        org.locationtech.proj4j.CoordinateReferenceSystem crs =
                new CRSFactory().createFromName("EPSG:" + number);
        String name = crs.getName();
        try (BufferedReader in = open(PROJ4_LIST)) {
            String comment = null;
            for (String line = in == null ? null : in.readLine(); line != null;
                    line = in.readLine()) {
                if (line.startsWith("#")) {
                    comment = line.substring(1).trim();
                } else if (line.startsWith("<" + number + ">") && comment != null) {
                    name = comment;
                    break;
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        List<Axis> axes = new ArrayList<>();
        if (Boolean.TRUE.equals(crs.isGeographic())) {
            axes.add(new Axis("Geodetic latitude", "NORTH", DEGREE));
            axes.add(new Axis("Geodetic longitude", "EAST", DEGREE));
        } else {
            Unit unit = crs.getProjection().getUnits();
            String symbol = unit == null || unit.abbreviation == null ? "m" : unit.abbreviation;
            axes.add(new Axis("Easting", "EAST", symbol));
            axes.add(new Axis("Northing", "NORTH", symbol));
        }
        return new Crs(name, axes);
    }

    private static BufferedReader open(String resource) {
        InputStream in = CRS.class.getClassLoader().getResourceAsStream(resource);
        return in == null ? null
                : new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
    }

    /**
     * The axes of a WKT coordinate system: its own AXIS entries with its own UNIT, those of its
     * parts for a compound one, or the WKT defaults (longitude/latitude, easting/northing) when it
     * names none. A geographic system gets latitude moved before longitude.
     */
    private static List<Axis> axes(Node cs) {
        List<Axis> axes = new ArrayList<>();
        if (cs.keyword.equals("COMPD_CS")) {
            for (Node part : cs.nodes()) {
                if (part.keyword.endsWith("CS")) {
                    axes.addAll(axes(part));
                }
            }
            return axes;
        }
        String unit = "";
        for (Node child : cs.nodes()) {
            if (child.keyword.equals("UNIT")) {
                unit = child.text(0).equals("degree") ? DEGREE : child.text(0);
            }
        }
        for (Node child : cs.nodes()) {
            if (child.keyword.equals("AXIS")) {
                axes.add(new Axis(child.text(0), child.text(1), unit));
            }
        }
        if (axes.isEmpty() && cs.keyword.equals("GEOGCS")) {
            axes.add(new Axis("Geodetic longitude", "EAST", unit));
            axes.add(new Axis("Geodetic latitude", "NORTH", unit));
        } else if (axes.isEmpty() && cs.keyword.equals("PROJCS")) {
            axes.add(new Axis("Easting", "EAST", unit));
            axes.add(new Axis("Northing", "NORTH", unit));
        }
        if (cs.keyword.equals("GEOGCS") && axes.size() >= 2
                && axes.get(0).direction.matches("EAST|WEST")
                && axes.get(1).direction.matches("NORTH|SOUTH")) {
            Collections.swap(axes, 0, 1);
        }
        return axes;
    }

    /** A WKT element: keyword and its items (texts, quotes removed, and nested elements). */
    private static final class Node {

        final String keyword;
        final List<Object> items = new ArrayList<>();

        Node(String keyword) {
            this.keyword = keyword;
        }

        /** The item at the index as text, or "" when it is missing or an element. */
        String text(int index) {
            return index < items.size() && items.get(index) instanceof String
                    ? (String) items.get(index) : "";
        }

        List<Node> nodes() {
            List<Node> nodes = new ArrayList<>();
            for (Object item : items) {
                if (item instanceof Node) {
                    nodes.add((Node) item);
                }
            }
            return nodes;
        }
    }

    /** Reads WKT 1: KEYWORD[item, item, …] where an item is "text", a word, or an element. */
    private static final class WktReader {

        private final String text;
        private int pos;

        WktReader(String text) {
            this.text = text;
        }

        Node node() {
            int start = pos;
            while (pos < text.length() && text.charAt(pos) != '[' && text.charAt(pos) != '(') {
                pos++;
            }
            if (pos >= text.length()) {
                throw new IllegalArgumentException("Bad WKT: " + text);
            }
            Node node = new Node(text.substring(start, pos).trim());
            pos++;
            while (true) {
                skipSpace();
                if (pos >= text.length()) {
                    throw new IllegalArgumentException("Bad WKT: " + text);
                }
                char c = text.charAt(pos);
                if (c == ']' || c == ')') {
                    pos++;
                    return node;
                } else if (c == ',') {
                    pos++;
                } else if (c == '"') {
                    int end = text.indexOf('"', pos + 1);
                    if (end < 0) {
                        throw new IllegalArgumentException("Bad WKT: " + text);
                    }
                    node.items.add(text.substring(pos + 1, end));
                    pos = end + 1;
                } else {
                    int end = pos;
                    while (end < text.length() && "[](),".indexOf(text.charAt(end)) < 0) {
                        end++;
                    }
                    if (end < text.length() && "[(".indexOf(text.charAt(end)) >= 0) {
                        node.items.add(node());
                    } else {
                        node.items.add(text.substring(pos, end).trim());
                        pos = end;
                    }
                }
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }

    /** An axis with its WKT direction (EAST, NORTH, …) and unit symbol. */
    private static final class Axis implements CoordinateSystemAxis {

        final String name;
        final String direction;
        final String unit;

        Axis(String name, String direction, String unit) {
            this.name = name;
            this.direction = direction;
            this.unit = unit;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            return name + " (" + direction + ", " + unit + ")";
        }
    }

    /** A named system with its ordered axes. */
    private static final class Crs implements CoordinateReferenceSystem, CoordinateSystem {

        private final String name;
        private final List<Axis> axes;

        Crs(String name, List<Axis> axes) {
            this.name = name;
            this.axes = axes;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public CoordinateSystem getCoordinateSystem() {
            return this;
        }

        @Override
        public CoordinateSystemAxis getAxis(int dimension) {
            return axes.get(dimension);
        }

        @Override
        public String toString() {
            return name + " " + axes;
        }
    }
}
