// Stand-in for the mapping SDK (com.esri.arcgisruntime): the indoor positioning source; its fixes come from Android's LocationManager.
package com.esri.arcgisruntime.location;

import android.content.Context;
import android.os.Bundle;
import com.esri.arcgisruntime.data.ArcGISFeatureTable;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.ProximityResult;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts only when the positioning table holds a record. Each device fix becomes a location; its
 * extras may carry "floor" (int) and "positionSource" (text), passed on as additional source
 * properties. With a pathways table, positions within SNAP_DISTANCE units (metres in Web Mercator) of a pathway are moved
 * onto it, and the fix's bearing is the heading.
 */
public class IndoorsLocationDataSource extends LocationDataSource {
  static final double SNAP_DISTANCE = 5.0;

  private final FeatureTable positioningTable;
  private final ArcGISFeatureTable pathwaysTable;
  private final LocationFeed feed;
  private final List<Geometry> pathways = new ArrayList<>();

  public IndoorsLocationDataSource(Context context, FeatureTable positioningTable, ArcGISFeatureTable pathwaysTable) {
    if (context == null) throw new IllegalArgumentException("No context.");
    if (positioningTable == null) throw new IllegalArgumentException("No positioning table.");
    this.positioningTable = positioningTable;
    this.pathwaysTable = pathwaysTable;
    feed = new LocationFeed(context, (fix, lastKnown) -> {
      if (isStarted()) deliver(fix, lastKnown);
    });
  }

  @Override protected void onStart() {
    android.location.Location last;
    try {
      QueryParameters all = new QueryParameters();
      all.setWhereClause("1=1");
      if (positioningTable.queryFeatureCountAsync(all).get() < 1) throw new IllegalStateException("No positioning data.");
      pathways.clear();
      if (pathwaysTable != null) {
        all.setReturnGeometry(true);
        for (Feature f : pathwaysTable.queryFeaturesAsync(all).get()) {
          if (f.getGeometry() != null && !f.getGeometry().isEmpty()) pathways.add(f.getGeometry());
        }
      }
      last = feed.start();
    } catch (Exception e) {
      onStartCompleted(e);
      return;
    }
    onStartCompleted(null);
    if (last != null) deliver(last, true);
  }

  @Override protected void onStop() { feed.stop(); }

  private void deliver(android.location.Location fix, boolean lastKnown) {
    Map<String, Object> props = new HashMap<>();
    Bundle extras = fix.getExtras();
    if (extras != null) {
      Object floor = extras.get("floor");
      if (floor instanceof Integer) props.put("floor", floor);
      String source = extras.getString("positionSource");
      if (source != null) props.put(Location.KEY_POSITION_SOURCE, source);
    }
    Location location = LocationFeed.convert(fix, lastKnown, props);
    Point snapped = snap(location.getPosition());
    if (snapped != location.getPosition()) {
      location = new Location(snapped, location.getHorizontalAccuracy(), location.getVerticalAccuracy(), location.getVelocity(),
          location.getCourse(), lastKnown, location.getTimeStamp(), location.getAdditionalSourceProperties());
    }
    updateLocation(location);
    if (!Double.isNaN(location.getCourse())) updateHeading(location.getCourse());
  }

  /** The nearest point on a pathway within SNAP_DISTANCE, else the position itself. */
  private Point snap(Point position) {
    if (pathways.isEmpty()) return position;
    SpatialReference sr = pathways.get(0).getSpatialReference();
    Point p = sr == null ? position : (Point) GeometryEngine.project(position, sr);
    ProximityResult best = null;
    for (Geometry g : pathways) {
      ProximityResult r = GeometryEngine.nearestCoordinate(g, p);
      if (r != null && (best == null || r.getDistance() < best.getDistance())) best = r;
    }
    if (best == null || best.getDistance() > SNAP_DISTANCE) return position;
    Point c = best.getCoordinate();
    return (Point) GeometryEngine.project(new Point(c.getX(), c.getY(), c.getSpatialReference()), SpatialReferences.getWgs84());
  }
}
