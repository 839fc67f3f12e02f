package org.obvorio.surveyapi;

import javax.vecmath.Point3d;
import org.netbeans.api.progress.ProgressHandle;

/**
 * Interpolates scattered values (x = easting, y = northing, z = value) onto a regular grid of
 * nodes. The grid is indexed grid[ix][iy]: x index first, y increasing upward (northward), node
 * (ix, iy) lying at (x0 + ix * step, y0 + iy * step).
 */
public abstract class Gridding {

    /**
     * Value of blank nodes. It is larger than any data value, because the map colours it as the
     * last ascending colour-map quantity and labels only contours below it. It is a float
     * literal, so it is kept exactly when the grid is converted to float for plotting.
     */
    public static final double NANVALUE = 1.0e20f;

    /** Data points to grid. */
    protected Point3d[] data = new Point3d[0];
    /** Position of node (0, 0). */
    protected double x0, y0;
    /** Node spacing, the same in x and y. */
    protected double step;
    /** Node counts. */
    protected int nx, ny;
    /** The last grid made or worked on, grid[nx][ny]. */
    protected double[][] grid;
    /** Set from another thread to stop the work in progress. */
    protected volatile boolean cancelled = false;

    public void setInputData(Point3d[] data) {
        this.data = data;
    }

    /**
     * Sets the node geometry.
     *
     * @param x0 easting of the lower-left node
     * @param y0 northing of the lower-left node
     * @param step node spacing
     * @param nx number of nodes along x
     * @param ny number of nodes along y
     */
    public void setupGrid(double x0, double y0, double step, int nx, int ny) {
        this.x0 = x0;
        this.y0 = y0;
        this.step = step;
        this.nx = nx;
        this.ny = ny;
    }

    /**
     * Computes the grid, reporting progress on the given (started) handle. After
     * {@link #cancelProgress()} it returns promptly with the grid as far as it got.
     *
     * @return grid[nx][ny]
     */
    public abstract double[][] gridData(ProgressHandle progress);

    /**
     * Blanks with NANVALUE, in place on the last grid, the nodes farther than radius from every
     * data point. It is quick and is not stopped by a cancel, so a cancelled grid is masked too.
     */
    public void maskRadius(double radius, ProgressHandle progress) {
        boolean[][] near = new boolean[nx][ny];
        double r2 = radius * radius;
        progress.switchToDeterminate(data.length);
        for (int k = 0; k < data.length; k++) {
            Point3d p = data[k];
            // Only the nodes inside the circle's bounding box can be near this point.
            int i1 = Math.max(0, (int) Math.ceil((p.x - radius - x0) / step));
            int i2 = Math.min(nx - 1, (int) Math.floor((p.x + radius - x0) / step));
            int j1 = Math.max(0, (int) Math.ceil((p.y - radius - y0) / step));
            int j2 = Math.min(ny - 1, (int) Math.floor((p.y + radius - y0) / step));
            for (int i = i1; i <= i2; i++) {
                double dx = x0 + i * step - p.x;
                for (int j = j1; j <= j2; j++) {
                    double dy = y0 + j * step - p.y;
                    if (dx * dx + dy * dy <= r2) {
                        near[i][j] = true;
                    }
                }
            }
            progress.progress(k + 1);
        }
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                if (!near[i][j]) {
                    grid[i][j] = NANVALUE;
                }
            }
        }
    }

    /**
     * Asks the running gridding to stop. It may be called from any thread.
     */
    public void cancelProgress() {
        cancelled = true;
    }
}
