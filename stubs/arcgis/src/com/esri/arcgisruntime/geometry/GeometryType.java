// Stand-in for the mapping SDK (com.esri.arcgisruntime): geometry kinds.
package com.esri.arcgisruntime.geometry;

public enum GeometryType { POINT, MULTIPOINT, POLYLINE, POLYGON, ENVELOPE, UNKNOWN }
