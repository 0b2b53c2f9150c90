// Stand-in for the mapping SDK (com.esri.arcgisruntime): a feature of an ArcGIS feature table (with attachments).
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import java.util.ArrayList;
import java.util.List;

public class ArcGISFeature extends Feature {
  ArcGISFeature(FeatureTable table) { super(table); }

  public ListenableFuture<List<Attachment>> fetchAttachmentsAsync() {
    return SettableListenableFuture.of(() -> {
      if (table instanceof ArcGISFeatureTable) return ((ArcGISFeatureTable) table).fetchAttachments(this);
      return new ArrayList<Attachment>();
    });
  }
}
