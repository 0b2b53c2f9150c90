// Stand-in for the mapping SDK (com.esri.arcgisruntime): the geometry operations the app uses, computed in plain Java.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeometryEngine {
  private GeometryEngine() {}

  /** Reprojects between WGS 84 (4326) and Web Mercator (3857), keeping z. */
  public static Geometry project(Geometry geometry, SpatialReference spatialReference) {
    return Geo.project(geometry, spatialReference);
  }

  private static Geometry same(Geometry a, Geometry b) {
    if (a == null || b == null) throw new IllegalArgumentException("geometry must not be null");
    SpatialReference sa = a.getSpatialReference(), sb = b.getSpatialReference();
    return sa != null && sb != null && !sa.equals(sb) ? Geo.project(b, sa) : b;
  }

  private static boolean extentsMeet(Envelope a, Envelope b, double eps) {
    return a.getXMin() <= b.getXMax() + eps && b.getXMin() <= a.getXMax() + eps
        && a.getYMin() <= b.getYMax() + eps && b.getYMin() <= a.getYMax() + eps;
  }

  public static boolean intersects(Geometry geometry1, Geometry geometry2) {
    Geometry b = same(geometry1, geometry2);
    if (geometry1.isEmpty() || b.isEmpty()) return false;
    Geo.Flat fa = Geo.flat(geometry1), fb = Geo.flat(b);
    double eps = Geo.eps(fa, fb);
    if (!extentsMeet(geometry1.getExtent(), b.getExtent(), eps)) return false;
    for (Point v : fa.vertices) if (Geo.covers(fb, v.getX(), v.getY(), eps)) return true;
    for (Point v : fb.vertices) if (Geo.covers(fa, v.getX(), v.getY(), eps)) return true;
    for (Point[] s : fa.segments) {
      for (Point[] t : fb.segments) if (Geo.segmentIntersection(s[0], s[1], t[0], t[1], eps) != null) return true;
    }
    return false;
  }

  /** True when geometry2 lies in geometry1 and meets its interior. */
  public static boolean contains(Geometry geometry1, Geometry geometry2) {
    Geometry b = same(geometry1, geometry2);
    if (geometry1.isEmpty() || b.isEmpty()) return false;
    Geo.Flat fa = Geo.flat(geometry1), fb = Geo.flat(b);
    double eps = Geo.eps(fa, fb);
    if (fb.area && !fa.area) return false;
    if (!fb.segments.isEmpty() && fa.segments.isEmpty()) return false;
    List<double[]> samples = new ArrayList<>();
    for (Point v : fb.vertices) samples.add(new double[] {v.getX(), v.getY()});
    for (Point[] s : fb.segments) {
      for (int i = 1; i < 8; i++) {
        double t = i / 8.0;
        samples.add(new double[] {s[0].getX() + t * (s[1].getX() - s[0].getX()), s[0].getY() + t * (s[1].getY() - s[0].getY())});
      }
    }
    boolean interior = false;
    for (double[] p : samples) {
      if (!Geo.covers(fa, p[0], p[1], eps)) return false;
      if (!fa.area || (Geo.inside(fa, p[0], p[1]) && !Geo.onSegments(fa, p[0], p[1], eps))) interior = true;
    }
    if (fa.area) {
      // a concave area: a segment of geometry2 may leave it between samples
      for (Point[] s : fb.segments) {
        for (Point[] t : fa.segments) {
          double[] x = Geo.segmentIntersection(s[0], s[1], t[0], t[1], eps);
          if (x != null && x.length == 2 && x[0] > 1e-9 && x[0] < 1 - 1e-9 && x[1] > 1e-9 && x[1] < 1 - 1e-9) {
            double len = Math.hypot(s[1].getX() - s[0].getX(), s[1].getY() - s[0].getY());
            double dt = Math.max(eps * 10, len * 1e-6) / len;
            Point before = Geo.along(s[0], s[1], Math.max(0, x[0] - dt), null);
            Point after = Geo.along(s[0], s[1], Math.min(1, x[0] + dt), null);
            if (!Geo.covers(fa, before.getX(), before.getY(), eps) || !Geo.covers(fa, after.getX(), after.getY(), eps)) return false;
          }
        }
      }
    }
    return interior;
  }

  public static boolean within(Geometry geometry1, Geometry geometry2) { return contains(geometry2, geometry1); }

  /** Planar distance in the units of the first geometry's spatial reference; 0 when they meet. */
  public static double distanceBetween(Geometry geometry1, Geometry geometry2) {
    Geometry b = same(geometry1, geometry2);
    if (intersects(geometry1, b)) return 0;
    Geo.Flat fa = Geo.flat(geometry1), fb = Geo.flat(b);
    return Math.min(oneWay(fa, fb), oneWay(fb, fa));
  }

  private static double oneWay(Geo.Flat from, Geo.Flat to) {
    double best = Double.POSITIVE_INFINITY;
    for (Point v : from.vertices) {
      if (to.segments.isEmpty()) {
        for (Point w : to.vertices) best = Math.min(best, Math.hypot(v.getX() - w.getX(), v.getY() - w.getY()));
      } else {
        for (Point[] s : to.segments) best = Math.min(best, Geo.segmentDistance(v.getX(), v.getY(), s[0], s[1]));
      }
    }
    return best;
  }

  public static GeodeticDistanceResult distanceGeodetic(Point point1, Point point2, LinearUnit distanceUnit,
      AngularUnit azimuthUnit, GeodeticCurveType curveType) {
    Point a = (Point) Geo.toWgs84(point1), b = (Point) Geo.toWgs84(point2);
    double metres = Geo.geodesicDistance(a.getX(), a.getY(), b.getX(), b.getY());
    return new GeodeticDistanceResult(LinearUnit.fromMetres(distanceUnit, metres));
  }

  /** Geodesic length of a polyline (or perimeter of a polygon). */
  public static double lengthGeodetic(Geometry geometry, LinearUnit lengthUnit, GeodeticCurveType curveType) {
    Geo.Flat f = Geo.flat(Geo.toWgs84(geometry));
    double metres = 0;
    for (Point[] s : f.segments) metres += Geo.geodesicDistance(s[0].getX(), s[0].getY(), s[1].getX(), s[1].getY());
    return LinearUnit.fromMetres(lengthUnit, metres);
  }

  /** The point reached along a geodesic from the point; azimuth in degrees clockwise from north. */
  public static Point moveGeodetic(Point point, double distance, LinearUnit distanceUnit, double azimuth,
      AngularUnit azimuthUnit, GeodeticCurveType curveType) {
    Point p = (Point) Geo.toWgs84(point);
    double[] c = Geo.geodesicMove(p.getX(), p.getY(), LinearUnit.toMetres(distanceUnit, distance), azimuth);
    Point moved = new Point(c[0], c[1], point.getZ(), p.getSpatialReference());
    return point.getSpatialReference() == null ? moved : (Point) Geo.project(moved, point.getSpatialReference());
  }

  /** Buffer by a distance on the ground, in the geometry's spatial reference. */
  public static Polygon bufferGeodetic(Geometry geometry, double distance, LinearUnit distanceUnit, double maxDeviation,
      GeodeticCurveType curveType) {
    double metres = LinearUnit.toMetres(distanceUnit, distance);
    SpatialReference sr = geometry.getSpatialReference();
    if (geometry instanceof Point) {
      Point p = (Point) geometry;
      List<Point> ring = new ArrayList<>();
      for (int i = 0; i <= 64; i++) ring.add(moveGeodetic(p, metres, null, (i % 64) * 360.0 / 64, null, curveType));
      return new Polygon(Collections.singletonList(ring), sr);
    }
    // a local metric frame around the geometry's centre, a planar buffer there, and back
    Geometry wgs = Geo.toWgs84(geometry);
    Point c = wgs.getExtent().getCenter();
    final double lon0 = c.getX(), lat0 = c.getY();
    final double mx = Geo.geodesicDistance(lon0, lat0, lon0 + 0.01, lat0) / 0.01;
    final double my = Geo.geodesicDistance(lon0, lat0 - 0.005, lon0, lat0 + 0.005) / 0.01;
    Geometry local = Geo.map(wgs, (x, y) -> new double[] {(x - lon0) * mx, (y - lat0) * my}, null);
    Polygon buffered = Geo.buffer(local, metres);
    Geometry back = Geo.map(buffered, (x, y) -> new double[] {lon0 + x / mx, lat0 + y / my}, SpatialReferences.getWgs84());
    return (Polygon) (sr == null ? back.withSpatialReference(null) : Geo.project(back, sr));
  }

  /** Planar buffer in the units of the geometry's spatial reference. */
  public static Polygon buffer(Geometry geometry, double distance) { return Geo.buffer(geometry, distance); }

  /** Douglas-Peucker generalization of each part. */
  public static Geometry generalize(Geometry geometry, double maxDeviation, boolean removeDegenerateParts) {
    if (!(geometry instanceof Multipart)) return geometry;
    Multipart m = (Multipart) geometry;
    boolean polygon = m instanceof Polygon;
    List<List<Point>> parts = new ArrayList<>();
    List<Integer> groups = new ArrayList<>();
    for (int i = 0; i < m.parts.size(); i++) {
      List<Point> part = Geo.simplify(m.parts.get(i), maxDeviation);
      int distinct = part.size() - (part.size() > 1 && Geo.sameXY(part.get(0), part.get(part.size() - 1)) ? 1 : 0);
      if (removeDegenerateParts && (polygon ? distinct < 3 : distinct < 2)) continue;
      parts.add(part);
      if (polygon && ((Polygon) m).groups != null) groups.add(((Polygon) m).groups[i]);
    }
    if (!polygon) return new Polyline(parts, m.getSpatialReference());
    int[] g = null;
    if (!groups.isEmpty()) {
      g = new int[groups.size()];
      for (int i = 0; i < g.length; i++) g[i] = groups.get(i);
    }
    return new Polygon(parts, g, m.getSpatialReference());
  }

  /** A point inside the polygon, near its centre, for a label. */
  public static Point labelPoint(Polygon polygon) {
    if (polygon == null) throw new IllegalArgumentException("polygon must not be null");
    if (polygon.isEmpty()) throw new IllegalArgumentException("polygon is empty");
    Geo.Flat f = Geo.flat(polygon);
    List<Point> largest = null;
    double area = -1;
    for (List<Point> ring : polygon.parts) {
      double a = Math.abs(Geo.signedArea(ring));
      if (a > area) { area = a; largest = ring; }
    }
    double cx = 0, cy = 0, s = 0;
    int n = largest.size();
    for (int i = 0; i < n; i++) {
      Point a = largest.get(i), b = largest.get((i + 1) % n);
      double k = a.getX() * b.getY() - b.getX() * a.getY();
      s += k;
      cx += (a.getX() + b.getX()) * k;
      cy += (a.getY() + b.getY()) * k;
    }
    SpatialReference sr = polygon.getSpatialReference();
    if (s != 0) {
      cx /= 3 * s;
      cy /= 3 * s;
      if (Geo.inside(f, cx, cy)) return new Point(cx, cy, sr);
    } else {
      Point c = polygon.getExtent().getCenter();
      cx = c.getX();
      cy = c.getY();
    }
    for (double y : new double[] {cy, polygon.getExtent().getCenter().getY()}) {
      List<Double> xs = new ArrayList<>();
      for (Point[] seg : f.segments) {
        double y1 = seg[0].getY(), y2 = seg[1].getY();
        if ((y1 > y) != (y2 > y)) xs.add(seg[0].getX() + (y - y1) * (seg[1].getX() - seg[0].getX()) / (y2 - y1));
      }
      Collections.sort(xs);
      double best = -1, bx = 0;
      for (int i = 0; i + 1 < xs.size(); i++) {
        double mid = (xs.get(i) + xs.get(i + 1)) / 2, w = xs.get(i + 1) - xs.get(i);
        if (w > best && Geo.inside(f, mid, y)) { best = w; bx = mid; }
      }
      if (best > 0) return new Point(bx, y, sr);
    }
    throw new IllegalArgumentException("no label point for this polygon");
  }

  /** The coordinate of the geometry nearest to the point (the point itself inside an area); null if empty. */
  public static ProximityResult nearestCoordinate(Geometry geometry, Point point) {
    Point p = (Point) same(geometry, point);
    if (geometry.isEmpty() || p.isEmpty()) return null;
    SpatialReference sr = geometry.getSpatialReference();
    Geo.Flat f = Geo.flat(geometry);
    if (f.area && Geo.inside(f, p.getX(), p.getY())) return new ProximityResult(new Point(p.getX(), p.getY(), p.getZ(), sr), 0);
    Point best = null;
    double bestD = Double.POSITIVE_INFINITY;
    if (f.segments.isEmpty()) {
      for (Point v : f.vertices) {
        double d = Math.hypot(v.getX() - p.getX(), v.getY() - p.getY());
        if (d < bestD) { bestD = d; best = v; }
      }
    } else {
      for (Point[] s : f.segments) {
        double t = Geo.project(p.getX(), p.getY(), s[0], s[1]);
        Point c = Geo.along(s[0], s[1], t, sr);
        double d = Math.hypot(c.getX() - p.getX(), c.getY() - p.getY());
        if (d < bestD) { bestD = d; best = c; }
      }
    }
    return new ProximityResult(best, bestD);
  }

  /** Points where two point or line geometries meet, as one Multipoint (an empty list when they don't meet). */
  public static List<Geometry> intersections(Geometry geometry1, Geometry geometry2) {
    Geometry b = same(geometry1, geometry2);
    Geo.Flat fa = Geo.flat(geometry1), fb = Geo.flat(b);
    if (fa.area || fb.area) throw new UnsupportedOperationException("intersections of areas are not supported");
    double eps = Geo.eps(fa, fb);
    SpatialReference sr = geometry1.getSpatialReference();
    List<Point> found = new ArrayList<>();
    if (fa.segments.isEmpty() || fb.segments.isEmpty()) {
      Geo.Flat pts = fa.segments.isEmpty() ? fa : fb, other = pts == fa ? fb : fa;
      for (Point v : pts.vertices) if (Geo.covers(other, v.getX(), v.getY(), eps)) add(found, v.withSpatialReference(sr), eps);
    } else {
      for (Point[] s : fa.segments) {
        for (Point[] t : fb.segments) {
          double[] x = Geo.segmentIntersection(s[0], s[1], t[0], t[1], eps);
          if (x == null) continue;
          add(found, Geo.along(s[0], s[1], x[0], sr), eps);
          if (x.length == 4) add(found, Geo.along(s[0], s[1], x[2], sr), eps);
        }
      }
    }
    List<Geometry> result = new ArrayList<>();
    if (!found.isEmpty()) result.add(new Multipoint(found, sr));
    return result;
  }

  private static void add(List<Point> points, Point p, double eps) {
    for (Point q : points) if (Math.abs(q.getX() - p.getX()) <= eps && Math.abs(q.getY() - p.getY()) <= eps) return;
    points.add(p);
  }
}
