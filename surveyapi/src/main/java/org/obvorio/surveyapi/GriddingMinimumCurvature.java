package org.obvorio.surveyapi;

import java.util.Arrays;
import org.netbeans.api.progress.ProgressHandle;

/**
 * Minimum curvature gridding (Briggs, 1974, Geophysics 39, 39-48): the smoothest surface through
 * the data, found by Gauss-Seidel relaxation of the biharmonic equation on the grid, in place on
 * a given grid (usually inverse distance).
 * <p>
 * Free nodes minimise the discrete total squared curvature, the sum over the grid of
 * u_xx^2 + 2 u_xy^2 + u_yy^2 in finite differences. Inside the grid that gives the biharmonic
 * stencil 20 u - 8 (sides) + 2 (diagonals) + (nodes two away) = 0; at the edges the missing
 * terms give the natural boundary conditions (free edges, a plane has zero curvature). The node
 * nearest to each data point is constrained instead, by the first-order Taylor expansion from the
 * node to the data point: u = z - dx * u_x - dy * u_y, with the slopes taken from the
 * neighbouring nodes, so a data point off the node still bends the surface through its value.
 * When several data points share a nearest node, the closest one is used.
 * <p>
 * Relaxation smooths out errors a few nodes wide in a few sweeps, but an error n nodes wide
 * needs of the order of n^4 sweeps, and it moves the nodes so little per sweep that the
 * threshold stops it with the surface still close to its start. So the first call of a run
 * (startIteration 0) solves coarse to fine (Smith and Wessel, 1990, Geophysics 55, 293-305,
 * without tension): it relaxes the data, to the same threshold, on a grid of 2^k times the
 * step, the coarsest with at least COARSEST nodes a side, started from every 2^k-th node of the
 * given grid, interpolates the result onto the grid of half that step as its start, and so on
 * down to the given grid, which it then relaxes as usual. Later calls go on relaxing the given
 * grid.
 */
public class GriddingMinimumCurvature extends Gridding {

    /**
     * Over-relaxation factor of predictive gridding, found best by trials on grids of 30 to 300
     * nodes a side.
     */
    static final double OVERRELAXATION = 1.95;
    /** Fewest nodes a side of the coarsest grid of the coarse-to-fine solution. */
    static final int COARSEST = 4;

    /** Iterations to run in this call of gridData. */
    public int maxIterations = 20000;
    /** Iterations of the whole run, across calls, for the progress bar. */
    public int totalIterations = 0;
    /** Iterations already done by earlier calls, for the progress bar. */
    public int startIteration = 0;
    /** The iterations stop when lastStep falls below it. */
    public double threshold = 0.0001;
    /**
     * Predictive gridding: each free node moves OVERRELAXATION times its relaxation change, that
     * is beyond the Gauss-Seidel value in the direction it is heading (successive
     * over-relaxation). The curvature system is symmetric positive definite, so this converges
     * for any factor below 2; the data constraints are not part of it, so nodes within two nodes
     * of a constrained node are not over-relaxed (that diverges with dense data). On 30 to 300
     * nodes a side it needs several times fewer iterations for the same error.
     */
    public boolean predictiveGridding = false;
    /**
     * Largest node change of the last iteration, as a fraction of the data range (or absolute
     * when all data are equal).
     */
    public double lastStep = Double.POSITIVE_INFINITY;

    public GriddingMinimumCurvature() {
    }

    /**
     * Sets the start grid, which gridData then changes in place, and its geometry.
     */
    public void setGrid(double[][] start, double x0, double y0, double step, int nx, int ny) {
        grid = start;
        setupGrid(x0, y0, step, nx, ny);
    }

    /**
     * Runs up to maxIterations relaxation sweeps on the grid given to setGrid, stopping early
     * when lastStep drops below threshold or on a cancel. With startIteration 0 the coarse
     * grids are solved first and the grid is replaced by their result; that work is counted in
     * the first sweep's progress.
     *
     * @return the same grid array
     */
    @Override
    public double[][] gridData(ProgressHandle progress) {
        progress.switchToDeterminate(Math.max(totalIterations, startIteration + maxIterations));
        if (startIteration == 0) {
            solveCoarser(this);
        }
        relax(progress, this);
        return grid;
    }

    /**
     * Solves the data on the grid of twice the step from the same origin, started from every
     * other node of this grid and then from its own coarser grid, and interpolates it bilinearly
     * onto this grid (a last row or column beyond the coarse grid copies its edge). Coarse grids
     * are always over-relaxed, as in predictive gridding. Nothing is done when the coarse grid
     * would have fewer than COARSEST nodes a side, and nothing is changed after a cancel of
     * owner.
     */
    private void solveCoarser(Gridding owner) {
        int cx = (nx + 1) / 2, cy = (ny + 1) / 2;
        if (Math.min(cx, cy) < COARSEST) {
            return;
        }
        double[][] c = new double[cx][cy];
        for (int i = 0; i < cx; i++) {
            for (int j = 0; j < cy; j++) {
                c[i][j] = grid[2 * i][2 * j];
            }
        }
        GriddingMinimumCurvature coarse = new GriddingMinimumCurvature();
        coarse.maxIterations = maxIterations;
        coarse.threshold = threshold;
        coarse.predictiveGridding = true;
        coarse.setInputData(data);
        coarse.setGrid(c, x0, y0, 2 * step, cx, cy);
        coarse.solveCoarser(owner);
        coarse.relax(null, owner);
        if (owner.cancelled) {
            return;
        }
        for (int i = 0; i < nx; i++) {
            int p = Math.min((i + 1) / 2, cx - 1);
            for (int j = 0; j < ny; j++) {
                int q = Math.min((j + 1) / 2, cy - 1);
                grid[i][j] = (c[i / 2][j / 2] + c[p][j / 2] + c[i / 2][q] + c[p][q]) / 4;
            }
        }
    }

    /**
     * The relaxation sweeps, reporting them on progress unless it is null and stopping on a
     * cancel of owner.
     */
    private void relax(ProgressHandle progress, Gridding owner) {
        double[][] u = grid;
        // The data point constraining each node: its index, or -1 for a free node.
        int[][] constraint = new int[nx][ny];
        double[][] offset = new double[nx][ny];
        for (int i = 0; i < nx; i++) {
            Arrays.fill(constraint[i], -1);
        }
        double zmin = Double.POSITIVE_INFINITY, zmax = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < data.length; k++) {
            zmin = Math.min(zmin, data[k].z);
            zmax = Math.max(zmax, data[k].z);
            int i = (int) Math.round((data[k].x - x0) / step);
            int j = (int) Math.round((data[k].y - y0) / step);
            if (i < 0 || i >= nx || j < 0 || j >= ny) {
                continue;
            }
            double dx = (data[k].x - x0) / step - i;
            double dy = (data[k].y - y0) / step - j;
            double d2 = dx * dx + dy * dy;
            if (constraint[i][j] < 0 || d2 < offset[i][j]) {
                constraint[i][j] = k;
                offset[i][j] = d2;
            }
        }
        double range = zmax > zmin ? zmax - zmin : 1;
        double omega = predictiveGridding ? OVERRELAXATION : 1;
        // Nodes whose stencil reaches a constrained node are not over-relaxed.
        boolean[][] nearData = new boolean[nx][ny];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                if (constraint[i][j] >= 0) {
                    for (int p = Math.max(0, i - 2); p <= Math.min(nx - 1, i + 2); p++) {
                        for (int q = Math.max(0, j - 2); q <= Math.min(ny - 1, j + 2); q++) {
                            nearData[p][q] = true;
                        }
                    }
                }
            }
        }
        lastStep = Double.POSITIVE_INFINITY;
        for (int it = 0; it < maxIterations && !owner.cancelled; it++) {
            double maxChange = 0;
            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {
                    double old = u[i][j];
                    double nu;
                    int k = constraint[i][j];
                    if (k >= 0) {
                        nu = data[k].z;
                        // Offsets in node spacings; on an edge the offset across it is dropped.
                        if (i > 0 && i < nx - 1) {
                            nu -= ((data[k].x - x0) / step - i) * (u[i + 1][j] - u[i - 1][j]) / 2;
                        }
                        if (j > 0 && j < ny - 1) {
                            nu -= ((data[k].y - y0) / step - j) * (u[i][j + 1] - u[i][j - 1]) / 2;
                        }
                    } else if (i >= 2 && i < nx - 2 && j >= 2 && j < ny - 2) {
                        double target = (8 * (u[i - 1][j] + u[i + 1][j] + u[i][j - 1] + u[i][j + 1])
                                - 2 * (u[i - 1][j - 1] + u[i - 1][j + 1] + u[i + 1][j - 1] + u[i + 1][j + 1])
                                - (u[i - 2][j] + u[i + 2][j] + u[i][j - 2] + u[i][j + 2])) / 20;
                        nu = old + (nearData[i][j] ? 1 : omega) * (target - old);
                    } else {
                        nu = old - (nearData[i][j] ? 1 : omega) * edgeGradient(u, i, j);
                    }
                    u[i][j] = nu;
                    maxChange = Math.max(maxChange, Math.abs(nu - old));
                }
            }
            lastStep = maxChange / range;
            if (progress != null) {
                progress.progress(startIteration + it + 1);
            }
            if (lastStep < threshold) {
                break;
            }
        }
    }

    /**
     * The Gauss-Seidel change of an edge node: the derivative of the curvature sum with respect
     * to the node divided by its second derivative, over only the finite differences that fit in
     * the grid.
     */
    private double edgeGradient(double[][] u, int i, int j) {
        double g = 0, d = 0;
        for (int p = Math.max(1, i - 1); p <= Math.min(nx - 2, i + 1); p++) {
            double c = p == i ? -2 : 1;
            g += c * (u[p - 1][j] - 2 * u[p][j] + u[p + 1][j]);
            d += c * c;
        }
        for (int q = Math.max(1, j - 1); q <= Math.min(ny - 2, j + 1); q++) {
            double c = q == j ? -2 : 1;
            g += c * (u[i][q - 1] - 2 * u[i][q] + u[i][q + 1]);
            d += c * c;
        }
        // Twist terms of the cells around the node, weighted 2.
        for (int p = Math.max(0, i - 1); p <= Math.min(nx - 2, i); p++) {
            for (int q = Math.max(0, j - 1); q <= Math.min(ny - 2, j); q++) {
                double c = (p == i) == (q == j) ? 1 : -1;
                g += 2 * c * (u[p + 1][q + 1] - u[p + 1][q] - u[p][q + 1] + u[p][q]);
                d += 2;
            }
        }
        return g / d;
    }
}
