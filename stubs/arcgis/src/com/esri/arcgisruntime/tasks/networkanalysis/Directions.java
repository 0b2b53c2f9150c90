// Stand-in for the mapping SDK (com.esri.arcgisruntime): turns a solved path into direction maneuvers with texts.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polyline;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Per pair of stops: DEPART (with the first walk), a maneuver per turn (a change of heading of 20° or
 * more) and per level change, a walk after a level change with a "Leave the …" event, then STOP.
 */
final class Directions {
  private static final String[] COMPASS = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
  private final Network net;

  Directions(Network net) { this.net = net; }

  /** Stops: the given points (in the network's spatial reference) and the nodes they are placed at. */
  List<DirectionManeuver> maneuvers(List<List<Network.Step>> legs, List<Point> stops, List<Network.Node> stopNodes) {
    List<DirectionManeuver> out = new ArrayList<>();
    for (int i = 0; i < legs.size(); i++) {
      List<List<Network.Step>> runs = runs(legs.get(i));
      int k = 0;
      if (!runs.isEmpty() && !net.levelChange(runs.get(0).get(0))) {
        out.add(walk(DirectionManeuverType.DEPART, "Head " + compass(runs.get(0).get(0)), null, runs.get(0)));
        k = 1;
      } else {
        out.add(at(DirectionManeuverType.DEPART, "Start", stopNodes.get(i)));
      }
      for (; k < runs.size(); k++) {
        List<Network.Step> run = runs.get(k);
        Network.Step previous = last(runs.get(k - 1));
        if (net.levelChange(run.get(0))) {
          out.add(levelChange(run));
        } else if (net.levelChange(previous)) {
          String noun = noun(previous);
          out.add(walk(DirectionManeuverType.STRAIGHT, "Head " + compass(run.get(0)), noun == null ? null : "Leave the " + noun, run));
        } else {
          double turn = turn(previous, run.get(0));
          String side = turn > 0 ? "right" : "left";
          double a = Math.abs(turn);
          DirectionManeuverType type;
          String text;
          if (a < 45) {
            type = turn > 0 ? DirectionManeuverType.BEAR_RIGHT : DirectionManeuverType.BEAR_LEFT;
            text = "Bear " + side;
          } else if (a < 135) {
            type = turn > 0 ? DirectionManeuverType.TURN_RIGHT : DirectionManeuverType.TURN_LEFT;
            text = "Turn " + side;
          } else if (a < 170) {
            type = turn > 0 ? DirectionManeuverType.SHARP_RIGHT : DirectionManeuverType.SHARP_LEFT;
            text = "Make a sharp " + side;
          } else {
            type = DirectionManeuverType.U_TURN;
            text = "Make a U-turn";
          }
          out.add(walk(type, text, null, run));
        }
      }
      String arrive = i == legs.size() - 1 ? "Arrive at your destination" : "Arrive at stop " + (i + 2);
      Network.Node end = stopNodes.get(i + 1);
      if (!runs.isEmpty()) {
        Network.Step approach = last(runs.get(runs.size() - 1));
        Network.Node stop = new Network.Node(stops.get(i + 1).getX(), stops.get(i + 1).getY(), Double.NaN, null);
        double dx = net.mx(end) - net.mx(approach.from), dy = net.my(end) - net.my(approach.from);
        double px = net.mx(stop) - net.mx(end), py = net.my(stop) - net.my(end);
        if (Math.hypot(px, py) > 1 && Math.hypot(dx, dy) > 0) arrive += dx * py - dy * px > 0 ? ", on the left" : ", on the right";
      }
      out.add(at(DirectionManeuverType.STOP, arrive, end));
    }
    return out;
  }

  /** The non-empty steps, grouped into walks without turns and level changes by the same means. */
  private List<List<Network.Step>> runs(List<Network.Step> steps) {
    List<List<Network.Step>> runs = new ArrayList<>();
    List<Network.Step> current = null;
    for (Network.Step step : steps) {
      if (step.length <= 0) continue;
      if (current != null) {
        Network.Step previous = last(current);
        boolean change = net.levelChange(step);
        if (change == net.levelChange(previous)
            && (change ? Objects.equals(step.seg.type, previous.seg.type) : Math.abs(turn(previous, step)) < 20)) {
          current.add(step);
          continue;
        }
      }
      current = new ArrayList<>();
      current.add(step);
      runs.add(current);
    }
    return runs;
  }

  private static <T> T last(List<T> list) { return list.get(list.size() - 1); }

  /** Degrees clockwise from north; NaN for a vertical step. */
  private double heading(Network.Step s) {
    double dx = net.mx(s.to) - net.mx(s.from), dy = net.my(s.to) - net.my(s.from);
    return Math.hypot(dx, dy) < 1e-6 ? Double.NaN : Math.toDegrees(Math.atan2(dx, dy));
  }

  /** Degrees, right positive, in (-180, 180]. */
  private double turn(Network.Step from, Network.Step to) {
    double a = heading(from), b = heading(to);
    if (Double.isNaN(a) || Double.isNaN(b)) return 0;
    double d = (b - a) % 360;
    if (d > 180) d -= 360;
    if (d <= -180) d += 360;
    return d;
  }

  private String compass(Network.Step s) {
    double h = heading(s);
    if (Double.isNaN(h)) return "on";
    return COMPASS[(int) Math.floorMod(Math.round(h / 45), 8)];
  }

  private static String noun(Network.Step s) {
    String type = s.seg.type == null ? "" : s.seg.type.toLowerCase(Locale.ROOT);
    if (type.contains("elevator") || type.contains("lift")) return "elevator";
    if (type.contains("escalator")) return "escalator";
    if (type.contains("stair")) return "stairs";
    if (type.contains("ramp")) return "ramp";
    return null;
  }

  private DirectionManeuver levelChange(List<Network.Step> run) {
    Network.Step first = run.get(0), end = last(run);
    String noun = noun(first);
    DirectionManeuverType type = noun == null ? DirectionManeuverType.STAIRS
        : noun.equals("elevator") ? DirectionManeuverType.ELEVATOR
        : noun.equals("escalator") ? DirectionManeuverType.ESCALATOR
        : noun.equals("ramp") ? DirectionManeuverType.PEDESTRIAN_RAMP : DirectionManeuverType.STAIRS;
    String way;
    if (first.from.level != null && end.to.level != null) {
      int floors = end.to.level - first.from.level;
      way = (floors > 0 ? "up " : "down ") + (Math.abs(floors) == 1 ? "one floor" : Math.abs(floors) + " floors");
    } else {
      way = end.to.z > first.from.z ? "up" : "down";
    }
    return walk(type, (noun == null ? "Go " : "Take the " + noun + " ") + way, null, run);
  }

  private DirectionManeuver walk(DirectionManeuverType type, String text, String event, List<Network.Step> run) {
    List<Point> points = new ArrayList<>();
    points.add(net.point(run.get(0).from));
    double length = 0, time = 0;
    for (Network.Step s : run) {
      points.add(net.point(s.to));
      length += s.length;
      time += s.time;
    }
    List<DirectionEvent> events = event == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(new DirectionEvent(event)));
    return new DirectionManeuver(type, text, events, new Polyline(new PointCollection(points)), length, time, last(run).to.level);
  }

  private DirectionManeuver at(DirectionManeuverType type, String text, Network.Node node) {
    return new DirectionManeuver(type, text, new ArrayList<>(), net.point(node), 0, 0, node.level);
  }
}
