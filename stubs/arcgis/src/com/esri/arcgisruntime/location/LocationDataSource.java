// Stand-in for the mapping SDK (com.esri.arcgisruntime): base of location sources: start/stop life cycle and location, heading and status events.
package com.esri.arcgisruntime.location;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.geometry.Point;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * startAsync runs onStart, which ends by calling onStartCompleted (null: started; else failed);
 * stop runs onStop. Events go to the listeners on the thread that reports them.
 */
public abstract class LocationDataSource {
  public enum Status { STOPPED, STARTING, STARTED, FAILED_TO_START }

  public static class Location {
    /** Key of additionalSourceProperties naming where a position came from (e.g. "GNSS", "NETWORK"). */
    public static final String KEY_POSITION_SOURCE = "positionSource";

    private final Point position;
    private final double horizontalAccuracy;
    private final double verticalAccuracy;
    private final double velocity;
    private final double course;
    private final boolean lastKnown;
    private final Calendar timeStamp;
    private final Map<String, Object> additionalSourceProperties;

    public Location(Point position, double horizontalAccuracy, double velocity, double course, boolean lastKnown) {
      this(position, horizontalAccuracy, Double.NaN, velocity, course, lastKnown, Calendar.getInstance(), null);
    }

    public Location(Point position, double horizontalAccuracy, double verticalAccuracy, double velocity, double course,
        boolean lastKnown, Calendar timeStamp, Map<String, Object> additionalSourceProperties) {
      this.position = position;
      this.horizontalAccuracy = horizontalAccuracy;
      this.verticalAccuracy = verticalAccuracy;
      this.velocity = velocity;
      this.course = course;
      this.lastKnown = lastKnown;
      this.timeStamp = timeStamp;
      this.additionalSourceProperties = additionalSourceProperties == null
          ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new HashMap<>(additionalSourceProperties));
    }

    public Point getPosition() { return position; }

    public double getHorizontalAccuracy() { return horizontalAccuracy; }

    public double getVerticalAccuracy() { return verticalAccuracy; }

    public double getVelocity() { return velocity; }

    public double getCourse() { return course; }

    public boolean isLastKnown() { return lastKnown; }

    public Calendar getTimeStamp() { return timeStamp; }

    public Map<String, Object> getAdditionalSourceProperties() { return additionalSourceProperties; }
  }

  public static class StatusChangedEvent {
    private final Status status;

    StatusChangedEvent(Status status) { this.status = status; }

    public Status getStatus() { return status; }
  }

  public static class LocationChangedEvent {
    private final Location location;

    LocationChangedEvent(Location location) { this.location = location; }

    public Location getLocation() { return location; }
  }

  public static class HeadingChangedEvent {
    private final double heading;

    HeadingChangedEvent(double heading) { this.heading = heading; }

    public double getHeading() { return heading; }
  }

  public interface StatusChangedListener {
    void statusChanged(StatusChangedEvent event);
  }

  public interface LocationChangedListener {
    void locationChanged(LocationChangedEvent event);
  }

  public interface HeadingChangedListener {
    void headingChanged(HeadingChangedEvent event);
  }

  private final List<Runnable> startedListeners = new CopyOnWriteArrayList<>();
  private final List<StatusChangedListener> statusListeners = new CopyOnWriteArrayList<>();
  private final List<LocationChangedListener> locationListeners = new CopyOnWriteArrayList<>();
  private final List<HeadingChangedListener> headingListeners = new CopyOnWriteArrayList<>();
  private volatile Status status = Status.STOPPED;
  private volatile Throwable error;
  private volatile Location location;
  private volatile double heading = Double.NaN;
  private SettableListenableFuture<Void> starting;

  protected LocationDataSource() {}

  /** Starts the source; must end by calling onStartCompleted. */
  protected abstract void onStart();

  protected abstract void onStop();

  public Status getStatus() { return status; }

  /** Why the last start failed, or null. */
  public Throwable getError() { return error; }

  public boolean isStarted() { return status == Status.STARTED; }

  /** The last location reported, or null. */
  public Location getLocation() { return location; }

  public double getHeading() { return heading; }

  public ListenableFuture<Void> startAsync() {
    SettableListenableFuture<Void> future;
    synchronized (this) {
      if (starting != null && (status == Status.STARTING || status == Status.STARTED)) return starting;
      future = starting = new SettableListenableFuture<>();
      error = null;
      status = Status.STARTING;
    }
    fireStatus();
    try {
      onStart();
    } catch (RuntimeException e) {
      onStartCompleted(e);
    }
    return future;
  }

  /** Called by onStart (at once or later): null when started, else the reason it failed. */
  protected void onStartCompleted(Throwable failure) {
    SettableListenableFuture<Void> future;
    synchronized (this) {
      if (status != Status.STARTING) return;
      future = starting;
      error = failure;
      status = failure == null ? Status.STARTED : Status.FAILED_TO_START;
    }
    fireStatus();
    if (failure == null) {
      for (Runnable l : startedListeners) l.run();
      future.set(null);
    } else {
      future.setException(failure);
    }
  }

  public void stop() {
    synchronized (this) {
      if (status == Status.STOPPED) return;
      status = Status.STOPPED;
      starting = null;
    }
    onStop();
    fireStatus();
  }

  protected void updateLocation(Location location) {
    if (location == null) return;
    this.location = location;
    LocationChangedEvent event = new LocationChangedEvent(location);
    for (LocationChangedListener l : locationListeners) l.locationChanged(event);
  }

  protected void updateHeading(double heading) {
    this.heading = heading;
    HeadingChangedEvent event = new HeadingChangedEvent(heading);
    for (HeadingChangedListener l : headingListeners) l.headingChanged(event);
  }

  private void fireStatus() {
    StatusChangedEvent event = new StatusChangedEvent(status);
    for (StatusChangedListener l : statusListeners) l.statusChanged(event);
  }

  public void addStartedListener(Runnable listener) { startedListeners.add(listener); }

  public void addStatusChangedListener(StatusChangedListener listener) { statusListeners.add(listener); }

  public void addLocationChangedListener(LocationChangedListener listener) { locationListeners.add(listener); }

  public void addHeadingChangedListener(HeadingChangedListener listener) { headingListeners.add(listener); }
}
