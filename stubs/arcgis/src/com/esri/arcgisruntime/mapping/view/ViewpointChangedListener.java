// Stand-in for the mapping SDK (com.esri.arcgisruntime): listener of viewpoint changes.
package com.esri.arcgisruntime.mapping.view;

public interface ViewpointChangedListener {
  void viewpointChanged(ViewpointChangedEvent event);
}
