// Stand-in for the mapping SDK (com.esri.arcgisruntime): the helper services a portal names.
package com.esri.arcgisruntime.portal;

import org.json.JSONObject;

public final class HelperServices {
  private final String locationTrackingService;

  HelperServices(JSONObject json) {
    JSONObject tracking = json.optJSONObject("locationTracking");
    locationTrackingService = tracking == null || tracking.isNull("url") ? null : tracking.optString("url", null);
  }

  /** The location tracking feature service URL, or null. */
  public String getLocationTrackingService() { return locationTrackingService; }
}
