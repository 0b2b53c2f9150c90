// Stand-in for the mapping SDK (com.esri.arcgisruntime): how a layer stands in the map view.
package com.esri.arcgisruntime.mapping.view;

public enum LayerViewStatus { ACTIVE, NOT_VISIBLE, OUT_OF_SCALE, LOADING, ERROR, WARNING }
