/*
 * Tests the gridding and contouring against surfaces whose values are known at every node. The
 * tests use the plane z = 2x - y + 5 and a Gaussian hill, and each grid has its origin at node
 * [0][0], so node [i][j] lies at (x0 + step·i, y0 + step·j). Inverse distance grids come first:
 * they are checked for data kept at nodes, blanks beyond a radius and cancellation. Minimum
 * curvature then relaxes such a grid in place, run in chunks as a caller would, and the tests
 * check its error, its convergence and that its data nodes stay fixed. Contours of a linear grid
 * and of a single peak end the tests.
 */
package org.obvorio.surveyapi;

import java.util.Random;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import org.junit.Test;
import org.netbeans.api.progress.ProgressHandle;
import static org.junit.Assert.*;

public class GriddingTest {

    static double plane(double x, double y) {
        return 2 * x - y + 5;
    }

    /**
     * Reads the arguments as x, y pairs, so an odd trailing value is dropped; z comes from the
     * plane, so any gridded value can be checked exactly.
     */
    static Point3d[] planeData(double... xy) {
        Point3d[] p = new Point3d[xy.length / 2];
        for (int k = 0; k < p.length; k++) {
            p[k] = new Point3d(xy[2 * k], xy[2 * k + 1], plane(xy[2 * k], xy[2 * k + 1]));
        }
        return p;
    }

    static ProgressHandle handle() {
        ProgressHandle h = ProgressHandle.createHandle("x");
        h.start();
        return h;
    }

    /**
     * Grid origin (100, 200) with step 10, so node [i][j] sits at (100 + 10i, 200 + 10j); with n =
     * 11 it reaches (200, 300).
     */
    static GriddingInverseDistance idw(Point3d[] data, int n) {
        GriddingInverseDistance g = new GriddingInverseDistance();
        g.setInputData(data);
        g.setupGrid(100, 200, 10, n, n);
        return g;
    }

    @Test
    public void inverseDistanceKeepsDataAndBlanksFarNodes() {
        Point3d[] data = planeData(120, 230, 180, 220, 150, 280, 110, 290);
        GriddingInverseDistance g = idw(data, 11);
        double[][] grid = g.gridData(handle());
        assertEquals(11, grid.length);
        assertEquals(11, grid[0].length);
        // Data at (120, 230) falls on node [2][3], and the test expects its exact value there.
        assertEquals(plane(120, 230), grid[2][3], 0);
        assertEquals(plane(150, 280), grid[5][8], 0);
        g.maskRadius(15, handle());
        // (180, 220) is node [8][2]; node [9][2] lies 10 from it, inside the mask radius 15, so it
        // must stay filled.
        assertEquals(plane(180, 220), grid[8][2], 0);
        assertTrue(grid[9][2] < Gridding.NANVALUE);
        // Node [10][10] at (200, 300) is about 54 from the nearest datum (150, 280), beyond 15, so
        // it is masked.
        assertEquals(Gridding.NANVALUE, grid[10][10], 0);
        // Nearest point only, within a radius.
        g = idw(data, 11);
        g.maxpoints = 1;
        g.radius = 15;
        grid = g.gridData(handle());
        // Node [3][3] at (130, 230) is 10 from (120, 230), within the radius, so it takes that
        // single point's value.
        assertEquals(plane(120, 230), grid[3][3], 0);
        // Node [0][0] at (100, 200) is about 36 from the nearest datum, so it gets no point and
        // stays blank.
        assertEquals(Gridding.NANVALUE, grid[0][0], 0);
        // Blanks survive the float grid of the plot.
        assertTrue((float) grid[0][0] >= Gridding.NANVALUE);
    }

    /**
     * Runs minimum curvature on an existing grid and checks that gridData returns that same array,
     * so the result lands in the caller's grid.
     */
    static GriddingMinimumCurvature curvature(Point3d[] data, double[][] grid, int iterations,
            boolean predictive) {
        GriddingMinimumCurvature mc = new GriddingMinimumCurvature();
        mc.maxIterations = iterations;
        mc.threshold = 1e-12;
        mc.predictiveGridding = predictive;
        // A later chunk of the caller's run: relaxation sweeps only.
        mc.startIteration = 1;
        mc.setInputData(data);
        mc.setGrid(grid, 100, 200, 10, grid.length, grid[0].length);
        assertSame(grid, mc.gridData(handle()));
        return mc;
    }

    @Test
    public void minimumCurvatureConvergesToPlane() {
        Point3d[] data = planeData(123, 214, 277, 236, 251, 283, 108, 291, 203, 387, 294, 393);
        double[] error = new double[2];
        double[][] grid = null;
        for (int run = 0; run < 2; run++) {
            grid = idw(data, 21).gridData(handle());
            curvature(data, grid, 300, run == 1);
            for (int i = 0; i < 21; i++) {
                for (int j = 0; j < 21; j++) {
                    error[run] = Math.max(error[run],
                            Math.abs(grid[i][j] - plane(100 + 10 * i, 200 + 10 * j)));
                }
            }
        }
        // Both runs start from the same inverse distance grid; with predictive gridding the worst
        // deviation from the plane after 300 sweeps must be under a quarter of that without it.
        assertTrue(error[1] < error[0] / 4);
        // The caller's next chunk goes on to convergence, in place.
        assertTrue(curvature(data, grid, 20000, true).lastStep < 1e-12);
        // Corner node [0][20] lies at (100, 400), outside the data's hull, and must still match
        // the plane after convergence.
        assertEquals(plane(100, 400), grid[0][20], 1e-6);
        assertEquals(plane(260, 350), grid[16][15], 1e-6);
    }

    @Test
    public void minimumCurvatureRelaxesHillWithPanelDefaults() {
        // A Gaussian hill sampled at 20 nodes, gridded as the map does: inverse distance, then
        // chunks of 1000 iterations with threshold 2e-5 until lastStep falls below it.
        Random random = new Random(7);
        Point3d[] data = new Point3d[20];
        for (int k = 0; k < data.length; k++) {
            double x = 10 * (10 + random.nextInt(130)), y = 10 * (10 + random.nextInt(80));
            double r2 = (x - 700) * (x - 700) + (y - 500) * (y - 500);
            data[k] = new Point3d(x, y, 10 * Math.exp(-r2 / 2e5));
        }
        GriddingInverseDistance g = new GriddingInverseDistance();
        g.setInputData(data);
        g.setupGrid(0, 0, 10, 150, 100);
        double[][] grid = g.gridData(handle());
        double start = squaredCurvature(grid);
        GriddingMinimumCurvature mc = new GriddingMinimumCurvature();
        // Each chunk is a new object, so the loop reads lastStep from the previous chunk; the
        // negated comparison also keeps the loop going if lastStep is NaN.
        for (int done = 0; done < 8000 && !(mc.lastStep < 2e-5); done += 1000) {
            mc = new GriddingMinimumCurvature();
            mc.maxIterations = 1000;
            mc.totalIterations = 8000;
            mc.startIteration = done;
            mc.threshold = 2e-5;
            mc.setInputData(data);
            mc.setGrid(grid, 0, 0, 10, 150, 100);
            mc.gridData(handle());
        }
        // Relaxation alone stopped with about 0.6 of the inverse distance curvature.
        assertTrue(squaredCurvature(grid) < start / 10);
        for (Point3d p : data) {
            // Data nodes must keep their input values through all the chunks.
            assertEquals(p.z, grid[(int) p.x / 10][(int) p.y / 10], 1e-9);
        }
    }

    /** Sum over the inner nodes of u_xx^2 + 2 u_xy^2 + u_yy^2, in node spacings. */
    static double squaredCurvature(double[][] u) {
        double e = 0;
        for (int i = 1; i < u.length - 1; i++) {
            for (int j = 1; j < u[0].length - 1; j++) {
                double xx = u[i - 1][j] - 2 * u[i][j] + u[i + 1][j];
                double yy = u[i][j - 1] - 2 * u[i][j] + u[i][j + 1];
                double xy = (u[i + 1][j + 1] - u[i + 1][j - 1] - u[i - 1][j + 1]
                        + u[i - 1][j - 1]) / 4;
                e += xx * xx + 2 * xy * xy + yy * yy;
            }
        }
        return e;
    }

    @Test(timeout = 10000)
    public void cancelStopsGridding() throws Exception {
        final GriddingMinimumCurvature mc = new GriddingMinimumCurvature();
        // With no iteration limit and a zero threshold the run can only end through cancellation,
        // and the timeout fails the test if it doesn't.
        mc.maxIterations = Integer.MAX_VALUE;
        mc.threshold = 0;
        mc.setInputData(planeData(1000, 1000, 2000, 1500));
        mc.setGrid(new double[300][300], 0, 0, 10, 300, 300);
        Thread t = new Thread(() -> mc.gridData(handle()));
        t.start();
        Thread.sleep(300);
        mc.cancelProgress();
        t.join();
        // A cancelled inverse distance grid is returned whole, blank where not computed.
        GriddingInverseDistance g = idw(planeData(120, 230), 5);
        // Cancelled before it starts, so even node [2][3], which holds the datum (120, 230), stays
        // blank.
        g.cancelProgress();
        double[][] grid = g.gridData(handle());
        assertEquals(5, grid[0].length);
        assertEquals(Gridding.NANVALUE, grid[2][3], 0);
    }

    @Test
    public void contoursFollowLevels() {
        // z = x + 2 y on a 6 x 5 node grid with origin (10, 20) and step 1.
        float[][] g = new float[6][5];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 5; j++) {
                g[i][j] = i + 2 * j;
            }
        }
        // Values run from 0 to 12 at interval 1.5, giving the levels 1.5 to 12 inclusive, eight in
        // all.
        FSPList<Contour> cs = new Contours(g, 6, 5, 10, 20, 1, 1.5, Gridding.NANVALUE).makeContours();
        assertEquals(8, cs.size()); // 1.5, 3, ..., 12
        boolean throughNode = false;
        for (int k = 0; k < cs.size(); k++) {
            Contour c = cs.get(k);
            assertEquals(1.5 * (k + 1), c.z, 0);
            assertTrue(c.data.size() >= 2);
            for (Point2d p : c.data) {
                assertEquals(c.z, (p.x - 10) + 2 * (p.y - 20), 1e-9);
                // Level 3 passes exactly through node [1][1] at (11, 21), where i + 2j = 3.
                throughNode |= c.z == 3 && p.equals(new Point2d(11, 21));
            }
        }
        assertTrue(throughNode);
        assertNull(new Contours(g, 6, 5, 10, 20, 1, 0, Gridding.NANVALUE).makeContours());
        // A peak gives one closed contour; a blank node removes its four cells.
        float[][] peak = new float[5][5];
        peak[2][2] = 1;
        cs = new Contours(peak, 5, 5, 0, 0, 1, 0.5, Gridding.NANVALUE).makeContours();
        assertEquals(1, cs.size());
        // The level 0.5 crosses the four edges around the peak, so the closed ring has four points
        // plus the repeated first one.
        assertEquals(5, cs.get(0).data.size());
        assertEquals(cs.get(0).data.get(0), cs.get(0).data.get(4));
        peak[3][3] = (float) Gridding.NANVALUE;
        cs = new Contours(peak, 5, 5, 0, 0, 1, 0.5, Gridding.NANVALUE).makeContours();
        assertEquals(1, cs.size());
        // The blank at [3][3] removes cell [2][2], one of the peak's four cells, so the ring opens
        // into four points with different ends.
        assertEquals(4, cs.get(0).data.size());
        assertNotEquals(cs.get(0).data.get(0), cs.get(0).data.get(3));
    }
}
