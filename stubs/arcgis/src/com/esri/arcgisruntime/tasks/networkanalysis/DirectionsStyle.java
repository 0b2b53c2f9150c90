// Stand-in for the mapping SDK (com.esri.arcgisruntime): the style of the direction texts.
package com.esri.arcgisruntime.tasks.networkanalysis;

public enum DirectionsStyle { CAMPUS }
