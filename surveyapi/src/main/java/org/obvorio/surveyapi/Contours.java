package org.obvorio.surveyapi;

import java.util.ArrayDeque;
import java.util.Arrays;
import javax.vecmath.Point2d;

/**
 * Traces the contour lines of a grid by marching squares: in each cell a level crosses the cell
 * edges whose end nodes lie on different sides of it (a node equal to the level counts as above),
 * at the linearly interpolated point, and the crossings are joined through the cells into
 * polylines. Cells touching a blank node (nanvalue or above, or NaN) have no contours.
 */
public class Contours {

    private final float[][] grid;
    private final int nx, ny;
    private final double x0, y0, step, interval, nanvalue;

    /**
     * @param grid node values grid[ix][iy], x index first, y increasing upward
     * @param nx number of nodes along x
     * @param ny number of nodes along y
     * @param x0 easting of node (0, 0)
     * @param y0 northing of node (0, 0)
     * @param step node spacing
     * @param interval contour interval; the levels are its multiples
     * @param nanvalue value of blank nodes
     */
    public Contours(float[][] grid, int nx, int ny, double x0, double y0, double step,
            double interval, double nanvalue) {
        this.grid = grid;
        this.nx = nx;
        this.ny = ny;
        this.x0 = x0;
        this.y0 = y0;
        this.step = step;
        this.interval = interval;
        this.nanvalue = nanvalue;
    }

    /**
     * Makes the contours at every multiple of the interval within the range of the grid's
     * values, level by level upward.
     *
     * @return the contours, or null when the interval is not positive or no node has a value
     */
    public FSPList<Contour> makeContours() {
        if (!(interval > 0)) {
            return null;
        }
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                if (grid[i][j] < nanvalue) {
                    min = Math.min(min, grid[i][j]);
                    max = Math.max(max, grid[i][j]);
                }
            }
        }
        if (min > max) {
            return null;
        }
        FSPList<Contour> contours = new FSPList<Contour>();
        int[] edgeSeg = new int[4 * nx * ny];
        Arrays.fill(edgeSeg, -1);
        for (long k = (long) Math.ceil(min / interval); k <= (long) Math.floor(max / interval); k++) {
            traceLevel(k * interval, edgeSeg, contours);
        }
        return contours;
    }

    /** Id of the edge from node (i, j) to (i + 1, j). */
    private int hEdge(int i, int j) {
        return 2 * (i * ny + j);
    }

    /** Id of the edge from node (i, j) to (i, j + 1). */
    private int vEdge(int i, int j) {
        return 2 * (i * ny + j) + 1;
    }

    /**
     * Adds the contours of one level. edgeSeg holds, per edge, the two segments ending on it
     * (-1 for none); it is left all -1 again.
     */
    private void traceLevel(double level, int[] edgeSeg, FSPList<Contour> contours) {
        // Segments as pairs of edge ids.
        int[] segs = new int[64];
        int nseg = 0;
        for (int i = 0; i < nx - 1; i++) {
            for (int j = 0; j < ny - 1; j++) {
                float v00 = grid[i][j], v10 = grid[i + 1][j];
                float v11 = grid[i + 1][j + 1], v01 = grid[i][j + 1];
                if (!(v00 < nanvalue && v10 < nanvalue && v11 < nanvalue && v01 < nanvalue)) {
                    continue;
                }
                boolean a00 = v00 >= level, a10 = v10 >= level;
                boolean a11 = v11 >= level, a01 = v01 >= level;
                if (a00 == a10 && a10 == a11 && a11 == a01) {
                    continue;
                }
                int bottom = hEdge(i, j), top = hEdge(i, j + 1);
                int left = vEdge(i, j), right = vEdge(i + 1, j);
                int[] pairs;
                if (a00 == a11 && a10 == a01) {
                    // Saddle: the cell centre decides which opposite corners are joined.
                    boolean centre = ((double) v00 + v10 + v11 + v01) / 4 >= level;
                    if (centre == a00) {
                        pairs = new int[]{bottom, right, left, top};
                    } else {
                        pairs = new int[]{left, bottom, right, top};
                    }
                } else {
                    int[] crossed = new int[2];
                    int n = 0;
                    if (a00 != a10) {
                        crossed[n++] = bottom;
                    }
                    if (a10 != a11) {
                        crossed[n++] = right;
                    }
                    if (a11 != a01) {
                        crossed[n++] = top;
                    }
                    if (a01 != a00) {
                        crossed[n++] = left;
                    }
                    pairs = crossed;
                }
                for (int p = 0; p < pairs.length; p += 2) {
                    if (2 * nseg + 2 > segs.length) {
                        segs = Arrays.copyOf(segs, 2 * segs.length);
                    }
                    segs[2 * nseg] = pairs[p];
                    segs[2 * nseg + 1] = pairs[p + 1];
                    link(edgeSeg, pairs[p], nseg);
                    link(edgeSeg, pairs[p + 1], nseg);
                    nseg++;
                }
            }
        }
        boolean[] used = new boolean[nseg];
        for (int s = 0; s < nseg; s++) {
            if (used[s]) {
                continue;
            }
            used[s] = true;
            ArrayDeque<Integer> line = new ArrayDeque<Integer>();
            line.add(segs[2 * s]);
            line.add(segs[2 * s + 1]);
            boolean closed = extend(line, true, segs, edgeSeg, used);
            if (!closed) {
                extend(line, false, segs, edgeSeg, used);
            }
            Contour contour = new Contour();
            contour.z = level;
            for (int edge : line) {
                Point2d p = crossing(edge, level);
                if (contour.data.isEmpty() || !p.equals(contour.data.get(contour.data.size() - 1))) {
                    contour.data.add(p);
                }
            }
            if (contour.data.size() >= 2) {
                contours.add(contour);
            }
        }
        for (int s = 0; s < 2 * nseg; s++) {
            edgeSeg[2 * segs[s]] = -1;
            edgeSeg[2 * segs[s] + 1] = -1;
        }
    }

    private static void link(int[] edgeSeg, int edge, int seg) {
        if (edgeSeg[2 * edge] < 0) {
            edgeSeg[2 * edge] = seg;
        } else {
            edgeSeg[2 * edge + 1] = seg;
        }
    }

    /**
     * Follows the unused segments from one end of the line, adding their far edges.
     *
     * @return true when the line came back to its other end and is closed
     */
    private static boolean extend(ArrayDeque<Integer> line, boolean forward, int[] segs,
            int[] edgeSeg, boolean[] used) {
        int edge = forward ? line.getLast() : line.getFirst();
        while (true) {
            int s = edgeSeg[2 * edge];
            if (s < 0 || used[s]) {
                s = edgeSeg[2 * edge + 1];
            }
            if (s < 0 || used[s]) {
                return false;
            }
            used[s] = true;
            edge = segs[2 * s] == edge ? segs[2 * s + 1] : segs[2 * s];
            boolean closed = edge == (forward ? line.getFirst() : line.getLast());
            if (forward) {
                line.addLast(edge);
            } else {
                line.addFirst(edge);
            }
            if (closed) {
                return true;
            }
        }
    }

    /** The point of an edge where the grid crosses the level. */
    private Point2d crossing(int edge, double level) {
        int node = edge / 2;
        int i = node / ny, j = node % ny;
        int i2 = edge % 2 == 0 ? i + 1 : i;
        int j2 = edge % 2 == 0 ? j : j + 1;
        double va = grid[i][j], vb = grid[i2][j2];
        double t = (level - va) / (vb - va);
        return new Point2d(x0 + (i + t * (i2 - i)) * step, y0 + (j + t * (j2 - j)) * step);
    }
}
