// Stand-in for the mapping SDK (com.esri.arcgisruntime): the graph of a transportation network and the shortest-path solver over it.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.Field;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nodes are the vertices of the edge sources' polylines (vertices closer than SNAP in x, y and z are
 * one node); every polyline segment is an edge, usable both ways. Lengths are metres: x and y in a
 * local frame scaled to ground metres around the network, z as given. See stubs/arcgis/README.md.
 */
final class Network {
  static final double SNAP = 0.05;
  /** Point barriers farther than this (metres, horizontally) from every edge are ignored. */
  static final double BARRIER_TOLERANCE = 1.0;

  static final class Node {
    final double x, y, z;
    Integer level;

    Node(double x, double y, double z, Integer level) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.level = level;
    }
  }

  static final class Seg {
    final int a, b;
    final double length;
    final double[] cost;
    final String type;
    final Integer level;

    Seg(int a, int b, double length, double[] cost, String type, Integer level) {
      this.a = a;
      this.b = b;
      this.length = length;
      this.cost = cost;
      this.type = type;
      this.level = level;
    }
  }

  /** A place on an edge: parameter t from node a (0) to node b (1), h metres from the point it locates. */
  static final class Location {
    final int seg;
    final double t, h;

    Location(int seg, double t, double h) {
      this.seg = seg;
      this.t = t;
      this.h = h;
    }
  }

  /** One piece of a path, from one node to the next, with its length (m) and time (min). */
  static final class Step {
    final Node from, to;
    final Seg seg;
    final double length, time;

    Step(Node from, Node to, Seg seg, double length, double time) {
      this.from = from;
      this.to = to;
      this.seg = seg;
      this.length = length;
      this.time = time;
    }
  }

  final SpatialReference sr;
  final List<TravelMode> travelModes = new ArrayList<>();
  final TravelMode defaultTravelMode;
  final Map<String, CostAttribute> costAttributes = new LinkedHashMap<>();
  private final List<String> attributes = new ArrayList<>();
  private final int timeAttribute;
  private final Map<String, BitSet> restricted = new HashMap<>();
  final double zTolerance;
  private final double searchTolerance;
  private final List<Node> nodes = new ArrayList<>();
  private final List<Seg> segs = new ArrayList<>();
  private final Map<String, List<Integer>> grid = new HashMap<>();
  private boolean framed;
  private double x0, y0, kx = 1, ky = 1;

  static Network build(TransportationNetworkDataset dataset) throws Exception {
    return new Network(dataset.getJson(), dataset.getSourceTables());
  }

  private Network(JSONObject json, Map<String, FeatureTable> sources) throws Exception {
    JSONObject srJson = json.optJSONObject("spatialReference");
    sr = SpatialReference.create(srJson == null ? 3857 : srJson.optInt("latestWkid", srJson.optInt("wkid", 3857)));
    zTolerance = json.optDouble("zTolerance", 2);
    searchTolerance = json.optDouble("searchTolerance", 20);
    String levelField = json.optString("verticalOrderField", "");
    String typeField = json.optString("typeField", "");

    JSONObject costs = json.getJSONObject("costAttributes");
    double[] metersPerMinute = new double[costs.length()];
    boolean[] minutes = new boolean[costs.length()];
    int time = -1;
    for (java.util.Iterator<String> it = costs.keys(); it.hasNext(); ) {
      String name = it.next();
      JSONObject c = costs.getJSONObject(name);
      String unit = c.optString("unit", "meters");
      if (!unit.equals("meters") && !unit.equals("minutes")) throw new IllegalArgumentException("Unsupported unit " + unit);
      minutes[attributes.size()] = unit.equals("minutes");
      if (unit.equals("minutes") && time < 0) time = attributes.size();
      metersPerMinute[attributes.size()] = c.optDouble("metersPerMinute", 80);
      attributes.add(name);
      costAttributes.put(name, new CostAttribute(unit));
    }
    timeAttribute = time;

    JSONArray modes = json.getJSONArray("travelModes");
    for (int i = 0; i < modes.length(); i++) {
      JSONObject m = modes.getJSONObject(i);
      String impedance = m.getString("impedance");
      if (!attributes.contains(impedance)) throw new IllegalArgumentException("Unknown impedance " + impedance);
      travelModes.add(new TravelMode(m.getString("name"), impedance));
    }
    if (travelModes.isEmpty()) throw new IllegalArgumentException("The network has no travel modes");
    TravelMode byDefault = travelModes.get(0);
    for (TravelMode m : travelModes) if (m.name.equals(json.optString("defaultTravelMode"))) byDefault = m;
    defaultTravelMode = byDefault;

    for (Map.Entry<String, FeatureTable> source : sources.entrySet()) {
      FeatureTable table = source.getValue();
      Map<Object, List<Integer>> segsOfFeature = new HashMap<>();
      for (Feature f : query(table, "1=1")) {
        if (!(f.getGeometry() instanceof Polyline)) continue;
        Object levelValue = levelField.isEmpty() ? null : f.getAttributes().get(levelField);
        Integer level = levelValue instanceof Number ? ((Number) levelValue).intValue() : null;
        Object type = typeField.isEmpty() ? null : f.getAttributes().get(typeField);
        List<Integer> own = new ArrayList<>();
        segsOfFeature.put(oid(table, f), own);
        for (ImmutablePart part : ((Multipart) f.getGeometry()).getParts()) {
          int previous = -1;
          for (Point p : part.getPoints()) {
            int node = node(p, level);
            if (previous >= 0 && previous != node) {
              double length = distance(nodes.get(previous), nodes.get(node));
              double[] cost = new double[attributes.size()];
              for (int i = 0; i < cost.length; i++) cost[i] = minutes[i] ? length / metersPerMinute[i] : length;
              own.add(segs.size());
              segs.add(new Seg(previous, node, length, cost, type == null ? null : type.toString(), level));
            }
            previous = node;
          }
        }
      }
      // Added costs: spread over the selected features' edges by length, so passing a whole feature adds the value once.
      for (int i = 0; i < attributes.size(); i++) {
        JSONArray added = costs.getJSONObject(attributes.get(i)).optJSONArray("addedCosts");
        for (int j = 0; added != null && j < added.length(); j++) {
          JSONObject a = added.getJSONObject(j);
          if (!a.getString("source").equals(source.getKey())) continue;
          for (List<Integer> own : selected(table, a.getString("where"), segsOfFeature)) {
            double total = 0;
            for (int s : own) total += segs.get(s).length;
            for (int s : own) segs.get(s).cost[i] += a.getDouble("value") * (total > 0 ? segs.get(s).length / total : 1.0 / own.size());
          }
        }
      }
      for (int i = 0; i < modes.length(); i++) {
        JSONArray restrictions = modes.getJSONObject(i).optJSONArray("restrictions");
        BitSet closed = restricted.computeIfAbsent(travelModes.get(i).name, k -> new BitSet());
        for (int j = 0; restrictions != null && j < restrictions.length(); j++) {
          JSONObject r = restrictions.getJSONObject(j);
          if (!r.getString("source").equals(source.getKey())) continue;
          for (List<Integer> own : selected(table, r.getString("where"), segsOfFeature)) for (int s : own) closed.set(s);
        }
      }
    }
    if (segs.isEmpty()) throw new IllegalArgumentException("The network has no edges");
  }

  // ---- building -------------------------------------------------------------------------------

  private List<Feature> query(FeatureTable table, String where) throws Exception {
    QueryParameters q = new QueryParameters();
    q.setWhereClause(where);
    q.setReturnGeometry(true);
    q.setOutSpatialReference(sr);
    List<Feature> out = new ArrayList<>();
    for (Feature f : table.queryFeaturesAsync(q).get()) out.add(f);
    return out;
  }

  private List<List<Integer>> selected(FeatureTable table, String where, Map<Object, List<Integer>> segsOfFeature) throws Exception {
    List<List<Integer>> out = new ArrayList<>();
    for (Feature f : query(table, where)) {
      List<Integer> own = segsOfFeature.get(oid(table, f));
      if (own != null) out.add(own);
    }
    return out;
  }

  private static Object oid(FeatureTable table, Feature f) {
    for (Field field : table.getFields()) {
      if (field.getFieldType() == Field.Type.OID) return f.getAttributes().get(field.getName());
    }
    throw new IllegalArgumentException("Edge source " + table.getDisplayName() + " has no object id field");
  }

  /** The node at the point (an existing one within SNAP, else a new one). */
  private int node(Point p, Integer level) {
    if (!framed) {
      framed = true;
      x0 = p.getX();
      y0 = p.getY();
      if (sr.getWkid() == 3857) {
        kx = ky = Math.cos(Math.atan(Math.sinh(y0 / 6378137.0)));
      } else if (sr.isWGS84()) {
        kx = 111320 * Math.cos(Math.toRadians(y0));
        ky = 110574;
      }
    }
    Node candidate = new Node(p.getX(), p.getY(), p.getZ(), level);
    long cx = cell(mx(candidate)), cy = cell(my(candidate)), cz = cell(Double.isNaN(p.getZ()) ? 0 : p.getZ());
    for (long i = -1; i <= 1; i++) {
      for (long j = -1; j <= 1; j++) {
        for (long k = -1; k <= 1; k++) {
          for (int n : grid.getOrDefault((cx + i) + "," + (cy + j) + "," + (cz + k), Collections.emptyList())) {
            Node other = nodes.get(n);
            if (distance(other, candidate) < SNAP) {
              if (other.level == null) other.level = level;
              return n;
            }
          }
        }
      }
    }
    nodes.add(candidate);
    grid.computeIfAbsent(cx + "," + cy + "," + cz, k -> new ArrayList<>()).add(nodes.size() - 1);
    return nodes.size() - 1;
  }

  private static long cell(double metres) { return (long) Math.floor(metres / SNAP); }

  double mx(Node n) { return (n.x - x0) * kx; }

  double my(Node n) { return (n.y - y0) * ky; }

  private static double dz(Node a, Node b) { return Double.isNaN(a.z) || Double.isNaN(b.z) ? 0 : b.z - a.z; }

  double distance(Node a, Node b) {
    double dx = mx(b) - mx(a), dy = my(b) - my(a), dz = dz(a, b);
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  /** Whether the step goes to another level: the levels differ, or (without levels) z changes by more than zTolerance. */
  boolean levelChange(Step s) {
    if (s.from.level != null && s.to.level != null) return !s.from.level.equals(s.to.level);
    return Math.abs(dz(s.from, s.to)) > zTolerance;
  }

  // ---- solving --------------------------------------------------------------------------------

  private TravelMode mode(TravelMode asked) {
    if (asked == null || asked.name == null || asked.name.isEmpty()) return defaultTravelMode;
    for (TravelMode m : travelModes) if (m.name.equals(asked.name)) return m;
    throw fail("Unknown travel mode " + asked.name + ".");
  }

  private static ArcGISRuntimeException fail(String message) {
    return new ArcGISRuntimeException(-1, message, "", null);
  }

  RouteResult solveRoute(RouteParameters p) throws Exception {
    if (p.stops.size() < 2) throw fail("A route needs at least two stops.");
    Solve s = new Solve(p);
    List<Integer> handles = new ArrayList<>();
    for (int i = 0; i < p.stops.size(); i++) {
      int handle = s.add(p.stops.get(i).getGeometry(), searchTolerance);
      if (handle < 0) throw fail("Stop " + (i + 1) + " is not on the network.");
      handles.add(handle);
    }
    s.build();
    List<List<Step>> legs = new ArrayList<>();
    for (int i = 0; i + 1 < handles.size(); i++) {
      List<Step> leg = s.path(s.node(handles.get(i)), s.node(handles.get(i + 1)));
      if (leg == null) throw fail("No route between stop " + (i + 1) + " and stop " + (i + 2) + ".");
      legs.add(leg);
    }
    List<Point> stopPoints = new ArrayList<>();
    for (Stop stop : p.stops) stopPoints.add(project(stop.getGeometry()));
    List<Node> stopNodes = new ArrayList<>();
    for (int handle : handles) stopNodes.add(s.all.get(s.node(handle)));
    Route route = route(legs, stopPoints, stopNodes, p, p.returnStops ? new ArrayList<>(p.stops) : new ArrayList<>());
    return new RouteResult(Collections.singletonList(route));
  }

  ClosestFacilityResult solveClosestFacility(ClosestFacilityParameters p) throws Exception {
    Solve s = new Solve(p);
    int[] facilities = new int[p.facilities.size()];
    for (int i = 0; i < facilities.length; i++) facilities[i] = s.add(p.facilities.get(i).geometry, searchTolerance);
    int[] incidents = new int[p.incidents.size()];
    for (int i = 0; i < incidents.length; i++) incidents[i] = s.add(p.incidents.get(i).geometry, searchTolerance);
    s.build();
    List<List<Integer>> ranked = new ArrayList<>();
    List<Map<Integer, Route>> routes = new ArrayList<>();
    for (int i = 0; i < incidents.length; i++) {
      List<Integer> order = new ArrayList<>();
      Map<Integer, Route> found = new HashMap<>();
      ranked.add(order);
      routes.add(found);
      if (incidents[i] < 0) continue;
      double[] cost = s.search(s.node(incidents[i]), -1);
      for (int f = 0; f < facilities.length; f++) if (facilities[f] >= 0 && cost[s.node(facilities[f])] < Double.POSITIVE_INFINITY) order.add(f);
      order.sort((a, b) -> Double.compare(cost[s.node(facilities[a])], cost[s.node(facilities[b])]));
      while (order.size() > Math.max(1, p.getDefaultTargetFacilityCount())) order.remove(order.size() - 1);
      for (int f : order) {
        Point from = project(p.incidents.get(i).geometry), to = project(p.facilities.get(f).geometry);
        List<Stop> stops = Arrays.asList(new Stop(p.incidents.get(i).geometry), new Stop(p.facilities.get(f).geometry));
        found.put(f, route(Collections.singletonList(s.pathTo(s.node(incidents[i]), s.node(facilities[f]))),
            Arrays.asList(from, to), Arrays.asList(s.all.get(s.node(incidents[i])), s.all.get(s.node(facilities[f]))), p, stops));
      }
    }
    return new ClosestFacilityResult(new ArrayList<>(p.facilities), ranked, routes);
  }

  private Route route(List<List<Step>> legs, List<Point> stops, List<Node> stopNodes, AnalysisParameters p, List<Stop> returned) {
    double length = 0, time = 0;
    List<Point> points = new ArrayList<>();
    for (List<Step> leg : legs) {
      for (Step step : leg) {
        length += step.length;
        time += step.time;
        if (points.isEmpty()) points.add(point(step.from));
        if (step.length > 0) points.add(point(step.to));
      }
    }
    Polyline geometry = null;
    if (p.returnRoutes) {
      if (points.isEmpty()) points.add(point(stopNodes.get(0)));
      geometry = new Polyline(new PointCollection(points));
    }
    List<DirectionManeuver> maneuvers = p.returnDirections
        ? new Directions(this).maneuvers(legs, stops, stopNodes) : new ArrayList<>();
    return new Route(length, time, geometry, maneuvers, returned);
  }

  Point point(Node n) { return new Point(n.x, n.y, n.z, sr); }

  Point project(Point p) {
    if (p == null || p.getSpatialReference() == null || sr.equals(p.getSpatialReference())) return p;
    return (Point) GeometryEngine.project(p, sr);
  }

  /** The nearest usable edge within the tolerance, preferring edges within zTolerance of the point's z; null if none. */
  Location locate(Point point, BitSet closed, double tolerance) {
    Point p = project(point);
    if (p == null || p.isEmpty()) return null;
    Node q = new Node(p.getX(), p.getY(), p.getZ(), null);
    Location level = null, any = null;
    double anyD = Double.POSITIVE_INFINITY;
    for (int i = 0; i < segs.size(); i++) {
      if (closed.get(i)) continue;
      Seg s = segs.get(i);
      Node a = nodes.get(s.a), b = nodes.get(s.b);
      double ax = mx(a), ay = my(a), dx = mx(b) - ax, dy = my(b) - ay, qx = mx(q), qy = my(q);
      double len2 = dx * dx + dy * dy;
      double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((qx - ax) * dx + (qy - ay) * dy) / len2));
      double h = Math.hypot(ax + t * dx - qx, ay + t * dy - qy);
      if (h > tolerance) continue;
      if (len2 == 0 && !Double.isNaN(q.z) && !Double.isNaN(a.z) && !Double.isNaN(b.z)) {
        t = a.z == b.z ? 0 : Math.max(0, Math.min(1, (q.z - a.z) / (b.z - a.z)));
      }
      double z = Double.isNaN(a.z) || Double.isNaN(b.z) ? Double.NaN : a.z + t * (b.z - a.z);
      double dz = Double.isNaN(q.z) || Double.isNaN(z) ? 0 : Math.abs(q.z - z);
      if (dz <= zTolerance) {
        if (level == null || h < level.h) level = new Location(i, t, h);
      } else if (Math.hypot(h, dz) < anyD) {
        anyD = Math.hypot(h, dz);
        any = new Location(i, t, h);
      }
    }
    return level != null ? level : any;
  }

  /** One solve: the network split at the located points, with barriers and the travel mode's restrictions. */
  final class Solve {
    private final int impedance;
    private final BitSet closed = new BitSet();
    private final List<Location> located = new ArrayList<>();
    private final List<PointBarrier> pointBarriers = new ArrayList<>();
    private final List<Location> barrierPlaces = new ArrayList<>();
    private final List<Node> all = new ArrayList<>(nodes);
    private final List<int[]> edges = new ArrayList<>();
    private final List<double[]> spans = new ArrayList<>();
    private int[] nodeOf;
    private boolean[] blocked;
    private double[][] added;
    private List<List<Integer>> adjacency;
    private int[] previousEdge;

    Solve(AnalysisParameters p) throws Exception {
      TravelMode mode = mode(p.travelMode);
      impedance = attributes.indexOf(mode.impedance);
      closed.or(restricted.getOrDefault(mode.name, new BitSet()));
      for (AnalysisParameters.TableQuery lines : Arrays.asList(p.polylineBarrierTable, p.polygonBarrierTable)) {
        if (lines == null) continue;
        for (Feature f : barrierFeatures(lines)) {
          Geometry g = f.getGeometry();
          if (g == null || g.isEmpty()) continue;
          double[] zr = zRange(g);
          for (int i = 0; i < segs.size(); i++) {
            Seg s = segs.get(i);
            Node a = nodes.get(s.a), b = nodes.get(s.b);
            if (!Double.isNaN(zr[0]) && !Double.isNaN(a.z) && !Double.isNaN(b.z)
                && (Math.max(a.z, b.z) < zr[0] - zTolerance || Math.min(a.z, b.z) > zr[1] + zTolerance)) continue;
            if (GeometryEngine.intersects(new Polyline(new PointCollection(Arrays.asList(point(a), point(b)))), g)) closed.set(i);
          }
        }
      }
      List<PointBarrier> barriers = new ArrayList<>(p.pointBarriers);
      if (p.pointBarrierTable != null) {
        for (Feature f : barrierFeatures(p.pointBarrierTable)) {
          if (!(f.getGeometry() instanceof Point)) continue;
          PointBarrier barrier = new PointBarrier((Point) f.getGeometry());
          for (Map.Entry<String, Object> e : f.getAttributes().entrySet()) {
            if (e.getKey().equalsIgnoreCase("BARRIERTYPE") && e.getValue() instanceof Number && ((Number) e.getValue()).intValue() == 2) {
              barrier.setType(BarrierType.COST_ADJUSTMENT);
            }
            for (String attribute : attributes) {
              if (e.getKey().equalsIgnoreCase("ATTR_" + attribute) && e.getValue() instanceof Number) {
                barrier.setAddedCost(attribute, ((Number) e.getValue()).doubleValue());
              }
            }
          }
          barriers.add(barrier);
        }
      }
      for (PointBarrier barrier : barriers) {
        Location place = locate(barrier.geometry, closed, BARRIER_TOLERANCE);
        if (place == null) continue;
        pointBarriers.add(barrier);
        barrierPlaces.add(place);
      }
    }

    private List<Feature> barrierFeatures(AnalysisParameters.TableQuery source) throws Exception {
      QueryParameters q = new QueryParameters();
      q.setWhereClause(source.query == null ? "1=1" : source.query.getWhereClause());
      q.setReturnGeometry(true);
      q.setOutSpatialReference(sr);
      List<Feature> out = new ArrayList<>();
      for (Feature f : source.table.queryFeaturesAsync(q).get()) out.add(f);
      return out;
    }

    /** Locates the point; a handle for node(), or -1 if it is not on the network. */
    int add(Point point, double tolerance) {
      Location place = point == null ? null : locate(point, closed, tolerance);
      if (place == null) return -1;
      located.add(place);
      return located.size() - 1;
    }

    int node(int handle) { return nodeOf[handle]; }

    /** Splits the edges at the located points and barriers, then links the pieces. */
    void build() {
      Map<Integer, TreeMap<Double, Integer>> splits = new HashMap<>();
      nodeOf = new int[located.size()];
      for (int i = 0; i < located.size(); i++) nodeOf[i] = split(located.get(i), splits);
      int[] barrierNodes = new int[barrierPlaces.size()];
      for (int i = 0; i < barrierPlaces.size(); i++) barrierNodes[i] = split(barrierPlaces.get(i), splits);
      blocked = new boolean[all.size()];
      added = new double[all.size()][attributes.size()];
      for (int i = 0; i < barrierNodes.length; i++) {
        PointBarrier barrier = pointBarriers.get(i);
        if (barrier.getType() != BarrierType.COST_ADJUSTMENT) {
          blocked[barrierNodes[i]] = true;
          continue;
        }
        for (Map.Entry<String, Double> cost : barrier.addedCosts.entrySet()) {
          int a = attributes.indexOf(cost.getKey());
          if (a >= 0) added[barrierNodes[i]][a] += cost.getValue();
        }
      }
      adjacency = new ArrayList<>();
      for (int i = 0; i < all.size(); i++) adjacency.add(new ArrayList<>());
      for (int i = 0; i < segs.size(); i++) {
        if (closed.get(i)) continue;
        Seg s = segs.get(i);
        TreeMap<Double, Integer> chain = new TreeMap<>(splits.getOrDefault(i, new TreeMap<>()));
        chain.put(0.0, s.a);
        chain.put(1.0, s.b);
        Map.Entry<Double, Integer> previous = null;
        for (Map.Entry<Double, Integer> e : chain.entrySet()) {
          if (previous != null && !previous.getValue().equals(e.getValue())) {
            adjacency.get(previous.getValue()).add(edges.size());
            adjacency.get(e.getValue()).add(edges.size());
            edges.add(new int[] {previous.getValue(), e.getValue(), i});
            spans.add(new double[] {previous.getKey(), e.getKey()});
          }
          previous = e;
        }
      }
    }

    private int split(Location place, Map<Integer, TreeMap<Double, Integer>> splits) {
      Seg s = segs.get(place.seg);
      if (place.t * s.length < SNAP) return s.a;
      if ((1 - place.t) * s.length < SNAP) return s.b;
      TreeMap<Double, Integer> on = splits.computeIfAbsent(place.seg, k -> new TreeMap<>());
      for (Map.Entry<Double, Integer> e : on.entrySet()) if (Math.abs(e.getKey() - place.t) * s.length < SNAP) return e.getValue();
      Node a = nodes.get(s.a), b = nodes.get(s.b);
      double t = place.t;
      Integer level = s.level != null ? s.level : t < 0.5 ? a.level : b.level;
      all.add(new Node(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z), level));
      on.put(t, all.size() - 1);
      return all.size() - 1;
    }

    private double cost(int edge, int attribute) {
      double[] span = spans.get(edge);
      return segs.get(edges.get(edge)[2]).cost[attribute] * (span[1] - span[0]);
    }

    /** Dijkstra from the node by the impedance; stops early at the target (-1: none). Costs per node. */
    double[] search(int from, int target) {
      double[] best = new double[all.size()];
      Arrays.fill(best, Double.POSITIVE_INFINITY);
      previousEdge = new int[all.size()];
      Arrays.fill(previousEdge, -1);
      best[from] = 0;
      PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
      queue.add(new double[] {0, from});
      while (!queue.isEmpty()) {
        double[] top = queue.poll();
        int u = (int) top[1];
        if (top[0] > best[u]) continue;
        if (u == target) break;
        for (int e : adjacency.get(u)) {
          int[] edge = edges.get(e);
          int v = edge[0] == u ? edge[1] : edge[0];
          if (blocked[v]) continue;
          double c = best[u] + cost(e, impedance) + added[v][impedance];
          if (c < best[v]) {
            best[v] = c;
            previousEdge[v] = e;
            queue.add(new double[] {c, v});
          }
        }
      }
      return best;
    }

    /** The cheapest path between two nodes, or null. */
    List<Step> path(int from, int to) {
      if (blocked[from] || blocked[to]) return null;
      double[] best = search(from, to);
      return best[to] == Double.POSITIVE_INFINITY ? null : pathTo(from, to);
    }

    /** The path to a node the last search reached. */
    List<Step> pathTo(int from, int to) {
      List<Step> steps = new ArrayList<>();
      for (int v = to; v != from; ) {
        int e = previousEdge[v];
        int[] edge = edges.get(e);
        int u = edge[0] == v ? edge[1] : edge[0];
        double[] span = spans.get(e);
        Seg s = segs.get(edge[2]);
        double time = timeAttribute < 0 ? 0 : cost(e, timeAttribute) + added[v][timeAttribute];
        steps.add(new Step(all.get(u), all.get(v), s, s.length * (span[1] - span[0]), time));
        v = u;
      }
      Collections.reverse(steps);
      return steps;
    }
  }

  private static double[] zRange(Geometry g) {
    double[] r = {Double.NaN, Double.NaN};
    List<Point> points = new ArrayList<>();
    if (g instanceof Point) points.add((Point) g);
    if (g instanceof Multipart) for (ImmutablePart part : ((Multipart) g).getParts()) for (Point p : part.getPoints()) points.add(p);
    for (Point p : points) {
      if (Double.isNaN(p.getZ())) continue;
      r[0] = Double.isNaN(r[0]) ? p.getZ() : Math.min(r[0], p.getZ());
      r[1] = Double.isNaN(r[1]) ? p.getZ() : Math.max(r[1], p.getZ());
    }
    return r;
  }
}
