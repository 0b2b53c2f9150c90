// Stand-in for the mapping SDK (com.esri.arcgisruntime): the device's location (Android LocationManager) and compass heading.
package com.esri.arcgisruntime.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import java.util.Collections;

/** Locations from the GPS and network providers; in compass navigation the heading comes from the rotation-vector sensor. */
public class AndroidLocationDataSource extends LocationDataSource {
  private final Context context;
  private final LocationFeed feed;
  private LocationDisplay.AutoPanMode autoPanMode = LocationDisplay.AutoPanMode.OFF;
  private final SensorEventListener compass = new SensorEventListener() {
    @Override public void onSensorChanged(SensorEvent event) {
      float[] rotation = new float[9];
      float[] orientation = new float[3];
      SensorManager.getRotationMatrixFromVector(rotation, event.values);
      SensorManager.getOrientation(rotation, orientation);
      updateHeading((Math.toDegrees(orientation[0]) + 360) % 360);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  };

  public AndroidLocationDataSource(Context context) {
    this.context = context;
    feed = new LocationFeed(context, (fix, lastKnown) -> {
      if (isStarted()) updateLocation(LocationFeed.convert(fix, lastKnown, Collections.<String, Object>emptyMap()));
    });
  }

  @Override protected void onStart() {
    android.location.Location last;
    try {
      last = feed.start();
    } catch (RuntimeException e) {
      onStartCompleted(e);
      return;
    }
    onStartCompleted(null);
    updateCompass();
    if (last != null) updateLocation(LocationFeed.convert(last, true, Collections.<String, Object>emptyMap()));
  }

  @Override protected void onStop() {
    feed.stop();
    updateCompass();
  }

  /** The display's auto-pan mode: compass navigation turns the compass on. */
  public void onAutoPanModeChanged(LocationDisplay.AutoPanModeChangedEvent event) {
    autoPanMode = event.getAutoPanMode();
    updateCompass();
  }

  private void updateCompass() {
    SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    if (sensors == null) return;
    sensors.unregisterListener(compass);
    Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    if (isStarted() && autoPanMode == LocationDisplay.AutoPanMode.COMPASS_NAVIGATION && sensor != null) {
      sensors.registerListener(compass, sensor, SensorManager.SENSOR_DELAY_UI, new Handler(Looper.getMainLooper()));
    }
  }
}
