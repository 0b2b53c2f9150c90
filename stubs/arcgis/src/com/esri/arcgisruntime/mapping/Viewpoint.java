// Stand-in for the mapping SDK (com.esri.arcgisruntime): what a map view shows: a geometry, or a center and scale, and a rotation.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;

/** Rotation in degrees, counter-clockwise (the map heading at the top of the view); NaN keeps the view's rotation. */
public class Viewpoint {
  public enum Type { BOUNDING_GEOMETRY, CENTER_AND_SCALE }

  private final Geometry targetGeometry;
  private final double targetScale;
  private final double rotation;

  public Viewpoint(Geometry targetGeometry) { this(targetGeometry, Double.NaN); }

  public Viewpoint(Geometry targetGeometry, double rotation) {
    this.targetGeometry = targetGeometry;
    this.targetScale = Double.NaN;
    this.rotation = rotation;
  }

  public Viewpoint(Point center, double scale) { this(center, scale, Double.NaN); }

  public Viewpoint(Point center, double scale, double rotation) {
    this.targetGeometry = center;
    this.targetScale = scale;
    this.rotation = rotation;
  }

  public Geometry getTargetGeometry() { return targetGeometry; }

  /** NaN for a geometry viewpoint. */
  public double getTargetScale() { return targetScale; }

  public double getRotation() { return rotation; }
}
