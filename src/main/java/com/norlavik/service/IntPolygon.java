/*
 * Integer-vertex polygon with an even-odd point-in-polygon test. The array constructor copies the
 * first npoints vertices, so later changes to the caller's arrays do not affect the polygon. The
 * no-argument constructor leaves npoints at 0, so contains returns false until points are set.
 */
package com.norlavik.service;

public class IntPolygon {
    public int npoints;
    public int xpoints[];
    public int ypoints[];

    public IntPolygon() {
        xpoints = new int[4];
        ypoints = new int[4];
    }

    /**
     * An npoints larger than either array throws IndexOutOfBoundsException, and a negative npoints
     * throws NegativeArraySizeException.
     */
    public IntPolygon(int xpoints[], int ypoints[], int npoints) {
        if (npoints > xpoints.length || npoints > ypoints.length)
            throw new IndexOutOfBoundsException("npoints > xpoints.length || npoints > ypoints.length");
        if (npoints < 0)
            throw new NegativeArraySizeException("npoints < 0");
        this.npoints = npoints;
        this.xpoints = new int[npoints];
        this.ypoints = new int[npoints];
        System.arraycopy(xpoints, 0, this.xpoints, 0, npoints);
        System.arraycopy(ypoints, 0, this.ypoints, 0, npoints);
    }

    public boolean contains(int x, int y) {
        return contains((double) x, (double) y);
    }

    // even-odd rule: counts edge crossings of a ray cast to the left of the point
    public boolean contains(double x, double y) {
        int hits = 0;

        // Fewer than three vertices enclose no area, so the result is false.
        if (npoints <= 2)
            return false;
        // The walk starts with the closing edge, from the last vertex to the first.
        int lastx = xpoints[npoints - 1];
        int lasty = ypoints[npoints - 1];
        int curx, cury;

        for (int i = 0; i < npoints; i++) {
            curx = xpoints[i];
            cury = ypoints[i];
            // Horizontal edges can never cross a horizontal ray, so they are skipped.
            if (cury == lasty) {
                lastx = curx;
                lasty = cury;
                continue;
            }

            int leftx;
            if (curx < lastx) {
                // An edge whose larger x is at or left of the point is skipped, so only edges
                // reaching to the right of the point are counted.
                if (x >= lastx) {
                    lastx = curx;
                    lasty = cury;
                    continue;
                }
                leftx = curx;
            } else {
                if (x >= curx) {
                    lastx = curx;
                    lasty = cury;
                    continue;
                }
                leftx = lastx;
            }

            double test1, test2;
            if (cury < lasty) {
                // The y range is half-open, lower inclusive and upper exclusive, so a vertex
                // shared by two edges is counted once.
                if (y < cury || y >= lasty) {
                    lastx = curx;
                    lasty = cury;
                    continue;
                }
                if (x < leftx) {
                    hits++;
                    lastx = curx;
                    lasty = cury;
                    continue;
                }
                test1 = x - curx;
                test2 = y - cury;
            } else {
                if (y < lasty || y >= cury) {
                    lastx = curx;
                    lasty = cury;
                    continue;
                }
                if (x < leftx) {
                    hits++;
                    lastx = curx;
                    lasty = cury;
                    continue;
                }
                test1 = x - lastx;
                test2 = y - lasty;
            }

            // Checks whether the point lies left of the edge at height y. For an edge from (0,0)
            // to (10,10) and the point (3,5): test1 = 3 and test2 / (0-10) * (0-10) = 5, so 3 < 5
            // counts a hit.
            if (test1 < (test2 / (lasty - cury) * (lastx - curx)))
                hits++;

            lastx = curx;
            lasty = cury;
        }

        // An odd crossing count means inside.
        return ((hits & 1) != 0);
    }
}
