// Stand-in for the mapping SDK (com.esri.arcgisruntime): licence states.
package com.esri.arcgisruntime;

public enum LicenseStatus { INVALID, EXPIRED, VALID }
