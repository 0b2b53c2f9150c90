// Stand-in for the mapping SDK (com.esri.arcgisruntime): the side a barrier or stop is approached from (kept; indoor pathways have no sides).
package com.esri.arcgisruntime.tasks.networkanalysis;

public enum CurbApproach { EITHER_SIDE, RIGHT_SIDE, LEFT_SIDE }
