// Stand-in for the mapping SDK (com.esri.arcgisruntime): load states.
package com.esri.arcgisruntime.loadable;

public enum LoadStatus { LOADED, LOADING, NOT_LOADED, FAILED_TO_LOAD }
