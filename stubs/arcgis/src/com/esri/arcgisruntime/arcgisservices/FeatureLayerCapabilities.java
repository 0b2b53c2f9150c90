// Stand-in for the mapping SDK (com.esri.arcgisruntime): the edit operations a feature layer allows.
package com.esri.arcgisruntime.arcgisservices;

import java.util.Locale;

public final class FeatureLayerCapabilities {
  private final boolean create;
  private final boolean update;
  private final boolean delete;

  /** From a layer JSON's "capabilities" text, e.g. "Create,Delete,Query,Update,Editing"; "Editing" alone allows all three. */
  public FeatureLayerCapabilities(String capabilities) {
    String c = "," + capabilities.toLowerCase(Locale.ROOT).replace(" ", "") + ",";
    boolean editingOnly = c.contains(",editing,") && !c.contains(",create,") && !c.contains(",update,") && !c.contains(",delete,");
    create = editingOnly || c.contains(",create,");
    update = editingOnly || c.contains(",update,");
    delete = editingOnly || c.contains(",delete,");
  }

  public boolean isSupportsCreate() { return create; }

  public boolean isSupportsUpdate() { return update; }

  public boolean isSupportsDelete() { return delete; }
}
