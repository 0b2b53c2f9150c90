// Stand-in for the mapping SDK (com.esri.arcgisruntime): what route and closest-facility parameters share: travel mode, barriers, output options.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.UnitSystem;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import java.util.ArrayList;
import java.util.List;

abstract class AnalysisParameters {
  /** Barriers taken from a table: the features the query selects. */
  static final class TableQuery {
    final FeatureTable table;
    final QueryParameters query;

    TableQuery(FeatureTable table, QueryParameters query) {
      this.table = table;
      this.query = query;
    }
  }

  TravelMode travelMode;
  boolean returnRoutes = true;
  boolean returnDirections;
  UnitSystem directionsDistanceUnits = UnitSystem.METRIC;
  DirectionsStyle directionsStyle = DirectionsStyle.CAMPUS;
  final List<PointBarrier> pointBarriers = new ArrayList<>();
  TableQuery pointBarrierTable;
  TableQuery polylineBarrierTable;
  TableQuery polygonBarrierTable;

  AnalysisParameters(TravelMode travelMode) { this.travelMode = travelMode; }

  public TravelMode getTravelMode() { return travelMode; }

  public void setTravelMode(TravelMode travelMode) { this.travelMode = travelMode; }

  public void setReturnRoutes(boolean returnRoutes) { this.returnRoutes = returnRoutes; }

  public void setReturnDirections(boolean returnDirections) { this.returnDirections = returnDirections; }

  public UnitSystem getDirectionsDistanceUnits() { return directionsDistanceUnits; }

  public void setDirectionsDistanceUnits(UnitSystem units) { directionsDistanceUnits = units; }

  public DirectionsStyle getDirectionsStyle() { return directionsStyle; }

  public void setDirectionsStyle(DirectionsStyle style) { directionsStyle = style; }

  public void clearPointBarriers() {
    pointBarriers.clear();
    pointBarrierTable = null;
  }

  public void clearPolylineBarriers() { polylineBarrierTable = null; }

  public void clearPolygonBarriers() { polygonBarrierTable = null; }

  public void setPointBarriers(List<PointBarrier> barriers) {
    clearPointBarriers();
    if (barriers != null) pointBarriers.addAll(barriers);
  }

  /** Point features: BARRIERTYPE 2 adds cost (fields ATTR_<cost attribute>), any other value blocks. */
  public void setPointBarriers(FeatureTable table, QueryParameters query) {
    clearPointBarriers();
    pointBarrierTable = new TableQuery(table, query);
  }

  /** Polyline features: every network edge they cross is blocked. */
  public void setPolylineBarriers(FeatureTable table, QueryParameters query) {
    polylineBarrierTable = new TableQuery(table, query);
  }

  /** Polygon features: every network edge that enters them is blocked. */
  public void setPolygonBarriers(FeatureTable table, QueryParameters query) {
    polygonBarrierTable = new TableQuery(table, query);
  }
}
