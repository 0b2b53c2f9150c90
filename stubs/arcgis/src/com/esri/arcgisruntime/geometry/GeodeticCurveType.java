// Stand-in for the mapping SDK (com.esri.arcgisruntime): curve types of geodetic operations (all computed as geodesics).
package com.esri.arcgisruntime.geometry;

public enum GeodeticCurveType { GEODESIC }
