// Stand-in for the mapping SDK (com.esri.arcgisruntime): one step of a route's directions.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.geometry.Geometry;
import java.util.List;

public final class DirectionManeuver {
  private final DirectionManeuverType maneuverType;
  private final String directionText;
  private final List<DirectionEvent> directionEvents;
  private final Geometry geometry;
  private final double length;
  private final double duration;
  private final Integer toLevel;

  DirectionManeuver(DirectionManeuverType type, String text, List<DirectionEvent> events, Geometry geometry,
      double length, double duration, Integer toLevel) {
    this.maneuverType = type;
    this.directionText = text;
    this.directionEvents = events;
    this.geometry = geometry;
    this.length = length;
    this.duration = duration;
    this.toLevel = toLevel;
  }

  public DirectionManeuverType getManeuverType() { return maneuverType; }

  public String getDirectionText() { return directionText; }

  public List<DirectionEvent> getDirectionEvents() { return directionEvents; }

  /** A polyline (with z) for a walk, a point for depart and arrival. */
  public Geometry getGeometry() { return geometry; }

  /** Metres. */
  public double getLength() { return length; }

  /** Minutes. */
  public double getDuration() { return duration; }

  /** The vertical order of the level the maneuver ends on; null when the network has no levels. */
  public Integer getToLevel() { return toLevel; }
}
