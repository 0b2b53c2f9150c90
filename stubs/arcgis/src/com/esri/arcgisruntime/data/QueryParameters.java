// Stand-in for the mapping SDK (com.esri.arcgisruntime): what a feature query asks for.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.SpatialReference;
import java.util.ArrayList;
import java.util.List;

public final class QueryParameters {
  public enum SpatialRelationship { INTERSECTS, ENVELOPE_INTERSECTS }

  public enum SortOrder { ASCENDING, DESCENDING }

  public static final class OrderBy {
    private final String fieldName;
    private final SortOrder sortOrder;

    public OrderBy(String fieldName, SortOrder sortOrder) {
      this.fieldName = fieldName;
      this.sortOrder = sortOrder;
    }

    public String getFieldName() { return fieldName; }

    public SortOrder getSortOrder() { return sortOrder; }
  }

  private String whereClause = "";
  private Geometry geometry;
  private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
  private SpatialReference outSpatialReference;
  private boolean returnGeometry = true;
  private final List<OrderBy> orderByFields = new ArrayList<>();

  public QueryParameters() {}

  public String getWhereClause() { return whereClause; }

  public void setWhereClause(String whereClause) { this.whereClause = whereClause == null ? "" : whereClause; }

  public Geometry getGeometry() { return geometry; }

  public void setGeometry(Geometry geometry) { this.geometry = geometry; }

  public SpatialRelationship getSpatialRelationship() { return spatialRelationship; }

  public void setSpatialRelationship(SpatialRelationship spatialRelationship) { this.spatialRelationship = spatialRelationship; }

  public SpatialReference getOutSpatialReference() { return outSpatialReference; }

  public void setOutSpatialReference(SpatialReference outSpatialReference) { this.outSpatialReference = outSpatialReference; }

  public boolean isReturnGeometry() { return returnGeometry; }

  public boolean getReturnGeometry() { return returnGeometry; }

  public void setReturnGeometry(boolean returnGeometry) { this.returnGeometry = returnGeometry; }

  public List<OrderBy> getOrderByFields() { return orderByFields; }
}
