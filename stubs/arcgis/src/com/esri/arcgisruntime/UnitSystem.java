// Stand-in for the mapping SDK (com.esri.arcgisruntime): unit systems for directions.
package com.esri.arcgisruntime;

public enum UnitSystem { IMPERIAL, METRIC }
