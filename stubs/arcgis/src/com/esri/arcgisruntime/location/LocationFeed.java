// Stand-in for the mapping SDK (com.esri.arcgisruntime): the device's fixes from Android's LocationManager, for the location sources.
package com.esri.arcgisruntime.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Listens to the GPS and network providers on the main looper. */
final class LocationFeed implements LocationListener {
  interface Sink {
    void onFix(android.location.Location fix, boolean lastKnown);
  }

  private final Context context;
  private final Sink sink;
  private LocationManager manager;

  LocationFeed(Context context, Sink sink) {
    this.context = context;
    this.sink = sink;
  }

  /** Registers for updates; returns the freshest last known fix (or null). Throws when no provider can be used. */
  android.location.Location start() {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) throw new IllegalStateException("No location service.");
    android.location.Location last = null;
    boolean registered = false;
    try {
      for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
        if (!lm.getAllProviders().contains(provider)) continue;
        lm.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
        registered = true;
        android.location.Location fix = lm.getLastKnownLocation(provider);
        if (fix != null && (last == null || fix.getTime() > last.getTime())) last = fix;
      }
    } catch (SecurityException e) {
      lm.removeUpdates(this);
      throw e;
    }
    if (!registered) throw new IllegalStateException("No location provider.");
    manager = lm;
    return last;
  }

  void stop() {
    if (manager != null) manager.removeUpdates(this);
    manager = null;
  }

  @Override public void onLocationChanged(android.location.Location fix) { sink.onFix(fix, false); }

  /** A WGS 84 location; unknown accuracy, speed or bearing are NaN. The source is "GNSS" for GPS fixes, else "NETWORK". */
  static LocationDataSource.Location convert(android.location.Location fix, boolean lastKnown, Map<String, Object> properties) {
    Map<String, Object> props = new HashMap<>(properties);
    if (!props.containsKey(LocationDataSource.Location.KEY_POSITION_SOURCE)) {
      props.put(LocationDataSource.Location.KEY_POSITION_SOURCE,
          LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? "GNSS" : "NETWORK");
    }
    Calendar time = Calendar.getInstance();
    time.setTimeInMillis(fix.getTime());
    return new LocationDataSource.Location(new Point(fix.getLongitude(), fix.getLatitude(), SpatialReferences.getWgs84()),
        fix.hasAccuracy() ? fix.getAccuracy() : Double.NaN,
        fix.hasVerticalAccuracy() ? fix.getVerticalAccuracyMeters() : Double.NaN,
        fix.hasSpeed() ? fix.getSpeed() : Double.NaN,
        fix.hasBearing() ? fix.getBearing() : Double.NaN,
        lastKnown, time, props);
  }
}
