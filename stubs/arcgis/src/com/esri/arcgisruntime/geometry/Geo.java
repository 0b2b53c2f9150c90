// Stand-in for the mapping SDK (com.esri.arcgisruntime): projection, geodesic and planar math behind GeometryEngine.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Geo {
  private Geo() {}

  static final double A = 6378137.0;
  static final double F = 1 / 298.257223563;
  static final double B = A * (1 - F);
  static final double MAX_LAT = 85.0511287798066;

  // ---- projection -----------------------------------------------------------------------------

  interface XY { double[] map(double x, double y); }

  static Geometry project(Geometry g, SpatialReference to) {
    if (g == null) throw new IllegalArgumentException("geometry must not be null");
    if (to == null) throw new IllegalArgumentException("spatial reference must not be null");
    SpatialReference from = g.getSpatialReference();
    if (from == null) throw new IllegalArgumentException("geometry has no spatial reference");
    if (from.equals(to)) return g;
    XY f;
    if (from.getWkid() == SpatialReference.WGS84 && to.getWkid() == SpatialReference.WEB_MERCATOR) f = Geo::toMercator;
    else if (from.getWkid() == SpatialReference.WEB_MERCATOR && to.getWkid() == SpatialReference.WGS84) f = Geo::toWgs84;
    else throw new UnsupportedOperationException("Projection from " + from.getWkid() + " to " + to.getWkid() + " is not supported");
    return map(g, f, to);
  }

  static double[] toMercator(double lon, double lat) {
    double la = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
    return new double[] {A * Math.toRadians(lon), A * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(la) / 2))};
  }

  static double[] toWgs84(double x, double y) {
    return new double[] {Math.toDegrees(x / A), Math.toDegrees(2 * Math.atan(Math.exp(y / A)) - Math.PI / 2)};
  }

  static Point map(Point p, XY f, SpatialReference sr) {
    if (p.isEmpty()) return new Point(p.getX(), p.getY(), p.getZ(), sr);
    double[] c = f.map(p.getX(), p.getY());
    return new Point(c[0], c[1], p.getZ(), sr);
  }

  static List<Point> map(List<Point> points, XY f, SpatialReference sr) {
    List<Point> out = new ArrayList<>(points.size());
    for (Point p : points) out.add(map(p, f, sr));
    return out;
  }

  static List<List<Point>> mapParts(List<List<Point>> parts, XY f, SpatialReference sr) {
    List<List<Point>> out = new ArrayList<>(parts.size());
    for (List<Point> part : parts) out.add(map(part, f, sr));
    return out;
  }

  static Geometry map(Geometry g, XY f, SpatialReference sr) {
    if (g instanceof Point) return map((Point) g, f, sr);
    if (g instanceof Envelope) {
      Envelope e = (Envelope) g;
      if (e.isEmpty()) return e.withSpatialReference(sr);
      double[] a = f.map(e.getXMin(), e.getYMin());
      double[] b = f.map(e.getXMax(), e.getYMax());
      return new Envelope(a[0], a[1], b[0], b[1], e.zMin(), e.zMax(), sr);
    }
    if (g instanceof Multipoint) return new Multipoint(map(((Multipoint) g).points, f, sr), sr);
    if (g instanceof Polyline) return new Polyline(mapParts(((Polyline) g).parts, f, sr), sr);
    Polygon p = (Polygon) g;
    return new Polygon(mapParts(p.parts, f, sr), p.groups, sr);
  }

  static Geometry toWgs84(Geometry g) {
    if (g.getSpatialReference() == null) return g.withSpatialReference(SpatialReferences.getWgs84());
    return project(g, SpatialReferences.getWgs84());
  }

  // ---- geodesics on the WGS 84 ellipsoid (Vincenty) ---------------------------------------------

  /** Distance in metres between two lon/lat points. */
  static double geodesicDistance(double lon1, double lat1, double lon2, double lat2) {
    double l = Math.toRadians(lon2 - lon1);
    double u1 = Math.atan((1 - F) * Math.tan(Math.toRadians(lat1)));
    double u2 = Math.atan((1 - F) * Math.tan(Math.toRadians(lat2)));
    double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
    double lambda = l, lambdaP, sinSigma, cosSigma, sigma, cos2Alpha, cos2SigmaM;
    int iterations = 0;
    do {
      double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
      sinSigma = Math.sqrt(sq(cosU2 * sinLambda) + sq(cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
      if (sinSigma == 0) return 0;
      cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
      sigma = Math.atan2(sinSigma, cosSigma);
      double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
      cos2Alpha = 1 - sinAlpha * sinAlpha;
      cos2SigmaM = cos2Alpha == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cos2Alpha;
      double c = F / 16 * cos2Alpha * (4 + F * (4 - 3 * cos2Alpha));
      lambdaP = lambda;
      lambda = l + (1 - c) * F * sinAlpha * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
    } while (Math.abs(lambda - lambdaP) > 1e-12 && ++iterations < 200);
    if (iterations >= 200) return haversine(lon1, lat1, lon2, lat2);
    double uSq = cos2Alpha * (A * A - B * B) / (B * B);
    double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
    double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
    double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
        - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
    return B * bigA * (sigma - deltaSigma);
  }

  private static double haversine(double lon1, double lat1, double lon2, double lat2) {
    double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
    double h = sq(Math.sin(dLat / 2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sq(Math.sin(dLon / 2));
    return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
  }

  /** The lon/lat reached from a point going a distance (metres) along an azimuth (degrees from north, clockwise). */
  static double[] geodesicMove(double lon, double lat, double distance, double azimuthDeg) {
    double alpha1 = Math.toRadians(azimuthDeg);
    double sinAlpha1 = Math.sin(alpha1), cosAlpha1 = Math.cos(alpha1);
    double tanU1 = (1 - F) * Math.tan(Math.toRadians(lat));
    double cosU1 = 1 / Math.sqrt(1 + tanU1 * tanU1), sinU1 = tanU1 * cosU1;
    double sigma1 = Math.atan2(tanU1, cosAlpha1);
    double sinAlpha = cosU1 * sinAlpha1;
    double cos2Alpha = 1 - sinAlpha * sinAlpha;
    double uSq = cos2Alpha * (A * A - B * B) / (B * B);
    double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
    double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
    double sigma = distance / (B * bigA), sigmaP, cos2SigmaM, sinSigma, cosSigma;
    int iterations = 0;
    do {
      cos2SigmaM = Math.cos(2 * sigma1 + sigma);
      sinSigma = Math.sin(sigma);
      cosSigma = Math.cos(sigma);
      double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
          - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
      sigmaP = sigma;
      sigma = distance / (B * bigA) + deltaSigma;
    } while (Math.abs(sigma - sigmaP) > 1e-12 && ++iterations < 200);
    sinSigma = Math.sin(sigma);
    cosSigma = Math.cos(sigma);
    cos2SigmaM = Math.cos(2 * sigma1 + sigma);
    double tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
    double lat2 = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1, (1 - F) * Math.sqrt(sinAlpha * sinAlpha + tmp * tmp));
    double lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
    double c = F / 16 * cos2Alpha * (4 + F * (4 - 3 * cos2Alpha));
    double l = lambda - (1 - c) * F * sinAlpha * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
    double lon2 = lon + Math.toDegrees(l);
    lon2 = ((lon2 + 540) % 360) - 180;
    return new double[] {lon2, Math.toDegrees(lat2)};
  }

  // ---- planar primitives ------------------------------------------------------------------------

  static double sq(double v) { return v * v; }

  static boolean sameXY(Point a, Point b) { return a.getX() == b.getX() && a.getY() == b.getY(); }

  /** A flattened view of a geometry: its vertices, its segments, and its rings when it is an area. */
  static final class Flat {
    final List<Point> vertices = new ArrayList<>();
    final List<Point[]> segments = new ArrayList<>();
    final List<List<Point>> rings = new ArrayList<>();
    int[] groups;
    boolean area;
  }

  static Flat flat(Geometry g) {
    Flat f = new Flat();
    if (g instanceof Point) {
      if (!g.isEmpty()) f.vertices.add((Point) g);
    } else if (g instanceof Multipoint) {
      f.vertices.addAll(((Multipoint) g).points);
    } else if (g instanceof Envelope) {
      Envelope e = (Envelope) g;
      SpatialReference sr = e.getSpatialReference();
      List<Point> ring = new ArrayList<>();
      ring.add(new Point(e.getXMin(), e.getYMin(), sr));
      ring.add(new Point(e.getXMin(), e.getYMax(), sr));
      ring.add(new Point(e.getXMax(), e.getYMax(), sr));
      ring.add(new Point(e.getXMax(), e.getYMin(), sr));
      addRing(f, ring);
      f.area = true;
    } else if (g instanceof Polygon) {
      for (List<Point> ring : ((Polygon) g).parts) addRing(f, ring);
      f.groups = ((Polygon) g).groups;
      f.area = true;
    } else if (g instanceof Polyline) {
      for (List<Point> path : ((Polyline) g).parts) {
        f.vertices.addAll(path);
        for (int i = 0; i + 1 < path.size(); i++) f.segments.add(new Point[] {path.get(i), path.get(i + 1)});
      }
    }
    return f;
  }

  private static void addRing(Flat f, List<Point> ring) {
    f.rings.add(ring);
    f.vertices.addAll(ring);
    int n = ring.size();
    for (int i = 0; i < n; i++) {
      Point a = ring.get(i), b = ring.get((i + 1) % n);
      if (!sameXY(a, b)) f.segments.add(new Point[] {a, b});
    }
  }

  /** Even-odd inside test of one ring set (a group). */
  private static boolean insideRings(List<List<Point>> rings, double x, double y) {
    boolean inside = false;
    for (List<Point> ring : rings) {
      int n = ring.size();
      for (int i = 0, j = n - 1; i < n; j = i++) {
        double xi = ring.get(i).getX(), yi = ring.get(i).getY(), xj = ring.get(j).getX(), yj = ring.get(j).getY();
        if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
      }
    }
    return inside;
  }

  /** Inside the area (not counting the boundary). */
  static boolean inside(Flat f, double x, double y) {
    if (!f.area) return false;
    if (f.groups == null) return insideRings(f.rings, x, y);
    int max = 0;
    for (int g : f.groups) max = Math.max(max, g);
    for (int g = 0; g <= max; g++) {
      List<List<Point>> group = new ArrayList<>();
      for (int i = 0; i < f.rings.size(); i++) if (f.groups[i] == g) group.add(f.rings.get(i));
      if (!group.isEmpty() && insideRings(group, x, y)) return true;
    }
    return false;
  }

  static double eps(Flat a, Flat b) {
    double m = 1;
    for (Point p : a.vertices) m = Math.max(m, Math.max(Math.abs(p.getX()), Math.abs(p.getY())));
    for (Point p : b.vertices) m = Math.max(m, Math.max(Math.abs(p.getX()), Math.abs(p.getY())));
    return m * 1e-12;
  }

  static boolean onSegments(Flat f, double x, double y, double eps) {
    for (Point[] s : f.segments) if (segmentDistance(x, y, s[0], s[1]) <= eps) return true;
    return false;
  }

  /** Inside or on the geometry. */
  static boolean covers(Flat f, double x, double y, double eps) {
    if (f.area && inside(f, x, y)) return true;
    if (onSegments(f, x, y, eps)) return true;
    for (Point v : f.vertices) if (Math.abs(v.getX() - x) <= eps && Math.abs(v.getY() - y) <= eps) return true;
    return false;
  }

  /** Parameter t along a-b of the point nearest to (x, y). */
  static double project(double x, double y, Point a, Point b) {
    double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
    double len2 = dx * dx + dy * dy;
    if (len2 == 0) return 0;
    return Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / len2));
  }

  static double segmentDistance(double x, double y, Point a, Point b) {
    double t = project(x, y, a, b);
    return Math.hypot(a.getX() + t * (b.getX() - a.getX()) - x, a.getY() + t * (b.getY() - a.getY()) - y);
  }

  private static double cross(double ax, double ay, double bx, double by) { return ax * by - ay * bx; }

  /**
   * Crossing of segments p1-p2 and q1-q2: {t, u} along each, or null. Collinear overlaps give the
   * overlap's two ends as {t, u, t2, u2}.
   */
  static double[] segmentIntersection(Point p1, Point p2, Point q1, Point q2, double eps) {
    double rx = p2.getX() - p1.getX(), ry = p2.getY() - p1.getY();
    double sx = q2.getX() - q1.getX(), sy = q2.getY() - q1.getY();
    double qpx = q1.getX() - p1.getX(), qpy = q1.getY() - p1.getY();
    double denom = cross(rx, ry, sx, sy);
    double lenR = Math.hypot(rx, ry), lenS = Math.hypot(sx, sy);
    if (Math.abs(denom) <= eps * Math.max(lenR, lenS) + 1e-300) {
      if (Math.abs(cross(qpx, qpy, rx, ry)) > eps * Math.max(lenR, 1e-300)) return null;
      if (lenR == 0) {
        return segmentDistance(p1.getX(), p1.getY(), q1, q2) <= eps ? new double[] {0, project(p1.getX(), p1.getY(), q1, q2)} : null;
      }
      double rr = rx * rx + ry * ry;
      double t0 = (qpx * rx + qpy * ry) / rr;
      double t1 = t0 + (sx * rx + sy * ry) / rr;
      double lo = Math.max(0, Math.min(t0, t1)), hi = Math.min(1, Math.max(t0, t1));
      double tol = eps / lenR;
      if (lo > hi + tol) return null;
      double uLo = project(p1.getX() + lo * rx, p1.getY() + lo * ry, q1, q2);
      double uHi = project(p1.getX() + hi * rx, p1.getY() + hi * ry, q1, q2);
      return hi - lo <= tol ? new double[] {lo, uLo} : new double[] {lo, uLo, hi, uHi};
    }
    double t = cross(qpx, qpy, sx, sy) / denom;
    double u = cross(qpx, qpy, rx, ry) / denom;
    double tt = eps / Math.max(lenR, 1e-300), tu = eps / Math.max(lenS, 1e-300);
    if (t < -tt || t > 1 + tt || u < -tu || u > 1 + tu) return null;
    return new double[] {Math.max(0, Math.min(1, t)), Math.max(0, Math.min(1, u))};
  }

  static Point along(Point a, Point b, double t, SpatialReference sr) {
    double z = a.hasZ() && b.hasZ() ? a.getZ() + t * (b.getZ() - a.getZ()) : a.hasZ() ? a.getZ() : Double.NaN;
    return new Point(a.getX() + t * (b.getX() - a.getX()), a.getY() + t * (b.getY() - a.getY()), z, sr);
  }

  static double signedArea(List<Point> ring) {
    double s = 0;
    int n = ring.size();
    for (int i = 0; i < n; i++) {
      Point a = ring.get(i), b = ring.get((i + 1) % n);
      s += a.getX() * b.getY() - b.getX() * a.getY();
    }
    return s / 2;
  }

  /** A circle ring of the given radius around (x, y). */
  static List<Point> circle(double x, double y, double r, int n, SpatialReference sr) {
    List<Point> ring = new ArrayList<>();
    for (int i = 0; i <= n; i++) {
      double a = -2 * Math.PI * (i % n) / n;
      ring.add(new Point(x + r * Math.cos(a), y + r * Math.sin(a), sr));
    }
    return ring;
  }

  /** Planar buffer: the union of the geometry's own area, a disc at each vertex and a band along each segment. */
  static Polygon buffer(Geometry g, double d) {
    SpatialReference sr = g.getSpatialReference();
    Flat f = flat(g);
    List<List<Point>> rings = new ArrayList<>();
    List<Integer> groups = new ArrayList<>();
    if (f.area) {
      for (int i = 0; i < f.rings.size(); i++) {
        rings.add(f.rings.get(i));
        groups.add(f.groups == null ? 0 : f.groups[i]);
      }
    }
    int next = groups.isEmpty() ? 0 : Collections.max(groups) + 1;
    if (d > 0) {
      for (Point v : f.vertices) {
        rings.add(circle(v.getX(), v.getY(), d, 64, sr));
        groups.add(next++);
      }
      for (Point[] s : f.segments) {
        double dx = s[1].getX() - s[0].getX(), dy = s[1].getY() - s[0].getY();
        double len = Math.hypot(dx, dy);
        if (len == 0) continue;
        double nx = -dy / len * d, ny = dx / len * d;
        List<Point> band = new ArrayList<>();
        band.add(new Point(s[0].getX() + nx, s[0].getY() + ny, sr));
        band.add(new Point(s[1].getX() + nx, s[1].getY() + ny, sr));
        band.add(new Point(s[1].getX() - nx, s[1].getY() - ny, sr));
        band.add(new Point(s[0].getX() - nx, s[0].getY() - ny, sr));
        band.add(band.get(0));
        rings.add(band);
        groups.add(next++);
      }
    }
    int[] g2 = new int[groups.size()];
    for (int i = 0; i < g2.length; i++) g2[i] = groups.get(i);
    return new Polygon(rings, g2.length <= 1 ? null : g2, sr);
  }

  /** Douglas-Peucker simplification of a path. */
  static List<Point> simplify(List<Point> pts, double tol) {
    if (pts.size() < 3) return new ArrayList<>(pts);
    boolean[] keep = new boolean[pts.size()];
    keep[0] = keep[pts.size() - 1] = true;
    simplify(pts, 0, pts.size() - 1, tol, keep);
    List<Point> out = new ArrayList<>();
    for (int i = 0; i < pts.size(); i++) if (keep[i]) out.add(pts.get(i));
    return out;
  }

  private static void simplify(List<Point> pts, int first, int last, double tol, boolean[] keep) {
    double max = -1;
    int index = -1;
    for (int i = first + 1; i < last; i++) {
      double d = segmentDistance(pts.get(i).getX(), pts.get(i).getY(), pts.get(first), pts.get(last));
      if (d > max) { max = d; index = i; }
    }
    if (index >= 0 && max > tol) {
      keep[index] = true;
      simplify(pts, first, index, tol, keep);
      simplify(pts, index, last, tol, keep);
    }
  }
}
