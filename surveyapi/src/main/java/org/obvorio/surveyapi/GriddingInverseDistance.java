package org.obvorio.surveyapi;

import java.util.Arrays;
import org.netbeans.api.progress.ProgressHandle;

/**
 * Inverse distance weighting: each node is the mean of its nearest data values weighted by
 * 1 / distance^order. A node on a data point takes that point's value.
 */
public class GriddingInverseDistance extends Gridding {

    /** Power of the distance in the weights. */
    public double order = 2;
    /** Number of nearest data points used for a node; zero or less uses all of them. */
    public int maxpoints = 20;
    /**
     * Search radius; 0 means unlimited. Nodes with no data point within it are blank
     * (NANVALUE).
     */
    public double radius = 0;

    public GriddingInverseDistance() {
    }

    /**
     * Grids the data, one column of nodes per progress unit. After a cancel the nodes not yet
     * computed stay blank.
     */
    @Override
    public double[][] gridData(ProgressHandle progress) {
        grid = new double[nx][ny];
        for (double[] column : grid) {
            Arrays.fill(column, NANVALUE);
        }
        int k = maxpoints > 0 ? Math.min(maxpoints, data.length) : data.length;
        double r2 = radius > 0 ? radius * radius : Double.POSITIVE_INFINITY;
        // Distances below this count as the node lying on the data point.
        double tiny = step * 1e-9;
        double[] nearD2 = new double[k];
        int[] nearIdx = new int[k];
        progress.switchToDeterminate(nx);
        for (int i = 0; i < nx && !cancelled; i++) {
            double x = x0 + i * step;
            for (int j = 0; j < ny; j++) {
                double y = y0 + j * step;
                // The k nearest points within the radius, kept sorted by squared distance.
                int n = 0;
                for (int p = 0; p < data.length; p++) {
                    double dx = data[p].x - x;
                    double dy = data[p].y - y;
                    double d2 = dx * dx + dy * dy;
                    if (d2 > r2 || (n == k && d2 >= nearD2[k - 1])) {
                        continue;
                    }
                    int m = n < k ? n++ : k - 1;
                    while (m > 0 && nearD2[m - 1] > d2) {
                        nearD2[m] = nearD2[m - 1];
                        nearIdx[m] = nearIdx[m - 1];
                        m--;
                    }
                    nearD2[m] = d2;
                    nearIdx[m] = p;
                }
                if (n == 0) {
                    continue;
                }
                if (nearD2[0] <= tiny * tiny) {
                    grid[i][j] = data[nearIdx[0]].z;
                    continue;
                }
                double sw = 0, swz = 0;
                for (int m = 0; m < n; m++) {
                    double w = Math.pow(nearD2[m], -order / 2);
                    sw += w;
                    swz += w * data[nearIdx[m]].z;
                }
                grid[i][j] = swz / sw;
            }
            progress.progress(i + 1);
        }
        return grid;
    }
}
