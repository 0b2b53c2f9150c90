// Stand-in for the mapping SDK (com.esri.arcgisruntime): the members every loadable resource has.
package com.esri.arcgisruntime.loadable;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public interface Loadable {
  LoadStatus getLoadStatus();

  ArcGISRuntimeException getLoadError();

  void loadAsync();

  void retryLoadAsync();

  void cancelLoad();

  void addDoneLoadingListener(Runnable listener);

  boolean removeDoneLoadingListener(Runnable listener);
}
