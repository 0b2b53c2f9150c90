/*
 * Pairs a changeable label with fixed display text for a point of interest detail.
 */
package com.esri.indoors.models

class PoiDetail(var label: String, val displayText: String)
