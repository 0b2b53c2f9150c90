// Stand-in for the mapping SDK (com.esri.arcgisruntime): a feature table with service information and attachments.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureLayerInfo;
import com.esri.arcgisruntime.arcgisservices.FeatureLayerCapabilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ArcGISFeatureTable extends FeatureTable {
  private ArcGISFeatureLayerInfo layerInfo;
  /** Attachments by row id. */
  final Map<Long, List<Attachment>> attachments = new HashMap<>();

  ArcGISFeatureTable() {}

  public ArcGISFeatureLayerInfo getLayerInfo() { return layerInfo; }

  synchronized void setLayerInfo(ArcGISFeatureLayerInfo info) {
    layerInfo = info;
    FeatureLayerCapabilities c = info.getCapabilities();
    canCreate = c.isSupportsCreate();
    canUpdateRows = c.isSupportsUpdate();
    canDeleteRows = c.isSupportsDelete();
  }

  public String getObjectIdField() {
    Field f = fieldOfType(Field.Type.OID);
    return f == null ? "" : f.getName();
  }

  public String getGlobalIdField() {
    Field f = fieldOfType(Field.Type.GLOBALID);
    return f == null ? "" : f.getName();
  }

  /** The feature's attachments; a subclass may fetch them from elsewhere. */
  protected List<Attachment> fetchAttachments(ArcGISFeature feature) throws Exception {
    synchronized (this) {
      List<Attachment> list = attachments.get(rowIdOf(feature));
      return list == null ? new ArrayList<Attachment>() : new ArrayList<>(list);
    }
  }
}
