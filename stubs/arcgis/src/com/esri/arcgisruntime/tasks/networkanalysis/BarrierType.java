// Stand-in for the mapping SDK (com.esri.arcgisruntime): whether a point barrier blocks the network or adds cost where it sits.
package com.esri.arcgisruntime.tasks.networkanalysis;

public enum BarrierType { RESTRICTION, COST_ADJUSTMENT }
