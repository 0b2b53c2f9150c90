// Stand-in for the mapping SDK (com.esri.arcgisruntime): the user's location on a map view: its data source, auto-pan and events (nothing is drawn).
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.location.AndroidLocationDataSource;
import com.esri.arcgisruntime.location.LocationDataSource;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The default source is an AndroidLocationDataSource. While auto-pan is on, each location centers
 * the view on it; in compass navigation each heading turns the view.
 */
public class LocationDisplay {
  public enum AutoPanMode { OFF, RECENTER, NAVIGATION, COMPASS_NAVIGATION }

  public static class AutoPanModeChangedEvent {
    private final LocationDisplay source;
    private final AutoPanMode autoPanMode;

    public AutoPanModeChangedEvent(LocationDisplay source, AutoPanMode autoPanMode) {
      this.source = source;
      this.autoPanMode = autoPanMode;
    }

    public LocationDisplay getSource() { return source; }

    public AutoPanMode getAutoPanMode() { return autoPanMode; }
  }

  public interface LocationChangedListener {
    void onLocationChanged(LocationChangedEvent event);
  }

  public static class LocationChangedEvent {
    private final LocationDataSource.Location location;

    LocationChangedEvent(LocationDataSource.Location location) { this.location = location; }

    public LocationDataSource.Location getLocation() { return location; }
  }

  public interface DataSourceStatusChangedListener {
    void onStatusChanged(DataSourceStatusChangedEvent event);
  }

  public static class DataSourceStatusChangedEvent {
    private final boolean started;
    private final Throwable error;

    DataSourceStatusChangedEvent(boolean started, Throwable error) {
      this.started = started;
      this.error = error;
    }

    public boolean isStarted() { return started; }

    public Throwable getError() { return error; }
  }

  private final MapView mapView;
  private final Set<LocationDataSource> hooked = Collections.newSetFromMap(new IdentityHashMap<LocationDataSource, Boolean>());
  private final List<LocationChangedListener> locationListeners = new CopyOnWriteArrayList<>();
  private final List<DataSourceStatusChangedListener> statusListeners = new CopyOnWriteArrayList<>();
  private LocationDataSource dataSource;
  private AutoPanMode autoPanMode = AutoPanMode.OFF;
  private boolean started;
  private boolean showAccuracy = true;
  private boolean showLocation = true;

  LocationDisplay(MapView mapView) { this.mapView = mapView; }

  public LocationDataSource getLocationDataSource() {
    if (dataSource == null) setLocationDataSource(new AndroidLocationDataSource(mapView.getContext()));
    return dataSource;
  }

  /** A running display stops the old source and starts the new one. */
  public void setLocationDataSource(LocationDataSource source) {
    LocationDataSource old = dataSource;
    dataSource = source;
    if (source != null && hooked.add(source)) hook(source);
    if (started && old != source) {
      if (old != null) old.stop();
      if (source != null) source.startAsync();
    }
  }

  private void hook(final LocationDataSource source) {
    source.addLocationChangedListener(event -> {
      if (source != dataSource) return;
      LocationChangedEvent e = new LocationChangedEvent(event.getLocation());
      for (LocationChangedListener l : locationListeners) l.onLocationChanged(e);
      Point p = event.getLocation().getPosition();
      if (autoPanMode != AutoPanMode.OFF && p != null && !p.isEmpty()) mapView.centerAt(p);
    });
    source.addHeadingChangedListener(event -> {
      if (source == dataSource && autoPanMode == AutoPanMode.COMPASS_NAVIGATION && !Double.isNaN(event.getHeading())) {
        mapView.rotateTo(event.getHeading());
      }
    });
    source.addStatusChangedListener(event -> {
      if (source != dataSource || event.getStatus() == LocationDataSource.Status.STARTING) return;
      if (event.getStatus() == LocationDataSource.Status.FAILED_TO_START) started = false;
      DataSourceStatusChangedEvent e = new DataSourceStatusChangedEvent(
          event.getStatus() == LocationDataSource.Status.STARTED, source.getError());
      for (DataSourceStatusChangedListener l : statusListeners) l.onStatusChanged(e);
    });
  }

  /** The source's last location, or null. */
  public LocationDataSource.Location getLocation() {
    return dataSource == null ? null : dataSource.getLocation();
  }

  public double getHeading() { return dataSource == null ? Double.NaN : dataSource.getHeading(); }

  public AutoPanMode getAutoPanMode() { return autoPanMode; }

  public void setAutoPanMode(AutoPanMode mode) {
    autoPanMode = mode == null ? AutoPanMode.OFF : mode;
    if (dataSource instanceof AndroidLocationDataSource) {
      ((AndroidLocationDataSource) dataSource).onAutoPanModeChanged(new AutoPanModeChangedEvent(this, autoPanMode));
    }
    LocationDataSource.Location location = getLocation();
    if (autoPanMode != AutoPanMode.OFF && location != null && location.getPosition() != null) mapView.centerAt(location.getPosition());
  }

  public boolean isShowAccuracy() { return showAccuracy; }

  public void setShowAccuracy(boolean showAccuracy) { this.showAccuracy = showAccuracy; }

  public boolean isShowLocation() { return showLocation; }

  public void setShowLocation(boolean showLocation) { this.showLocation = showLocation; }

  public boolean isStarted() { return started; }

  public ListenableFuture<Void> startAsync() {
    started = true;
    return getLocationDataSource().startAsync();
  }

  public void stop() {
    started = false;
    if (dataSource != null) dataSource.stop();
  }

  public void addLocationChangedListener(LocationChangedListener listener) { locationListeners.add(listener); }

  public void addDataSourceStatusChangedListener(DataSourceStatusChangedListener listener) { statusListeners.add(listener); }
}
