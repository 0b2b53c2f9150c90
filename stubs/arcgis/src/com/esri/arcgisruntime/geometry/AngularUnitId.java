// Stand-in for the mapping SDK (com.esri.arcgisruntime): angular unit ids.
package com.esri.arcgisruntime.geometry;

public enum AngularUnitId { DEGREES }
