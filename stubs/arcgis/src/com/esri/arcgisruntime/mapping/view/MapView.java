// Stand-in for the mapping SDK (com.esri.arcgisruntime): the map view: a plain View with a viewport model (map content is not drawn).
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.util.ListenableArrayList;
import com.esri.arcgisruntime.util.ListenableList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The viewport is a center (in the map's spatial reference), a scale and a rotation (degrees,
 * counter-clockwise: the map heading at the top of the view). Scale and resolution relate at 96
 * dpi: one pixel is scale × 0.0254 / 96 metres (one degree = 111,319.49 m for a geographic map).
 * Before layout the display's size stands in for the view's. Setting a map loads it and its
 * operational layers (in the background) and reports each layer's view state.
 */
public class MapView extends View {
  private static final double METRES_PER_PIXEL_AT_SCALE_1 = 0.0254 / 96;
  private static final double METRES_PER_DEGREE = 111319.49;
  /** Scale for a viewpoint of a single point when the view has none yet. */
  private static final double DEFAULT_SCALE = 2000;
  private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "MapView layer loader");
    t.setDaemon(true);
    return t;
  });

  private final ListenableList<GraphicsOverlay> graphicsOverlays = new ListenableArrayList<>();
  private final List<ViewpointChangedListener> viewpointListeners = new CopyOnWriteArrayList<>();
  private final List<LayerViewStateChangedListener> layerStateListeners = new CopyOnWriteArrayList<>();
  private final LocationDisplay locationDisplay = new LocationDisplay(this);
  private ArcGISMap map;
  private Viewpoint pending;
  private double centerX = Double.NaN;
  private double centerY = Double.NaN;
  private double scale = Double.NaN;
  private double mapRotation;

  public MapView(Context context) { this(context, null); }

  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnTouchListener(new DefaultMapViewOnTouchListener(context, this));
  }

  public ArcGISMap getMap() { return map; }

  /** Shows the map at the viewpoint set before, else at its initial viewpoint. */
  public void setMap(ArcGISMap map) {
    this.map = map;
    if (map == null) return;
    map.loadAsync();
    Viewpoint start = pending != null ? pending : map.getInitialViewpoint();
    pending = null;
    if (start != null) setViewpoint(start);
    loadLayers(new ArrayList<>(map.getOperationalLayers()));
  }

  private void loadLayers(final List<Layer> layers) {
    final Handler main = new Handler(Looper.getMainLooper());
    LOADER.execute(() -> {
      for (final Layer layer : layers) {
        layer.loadAsync();
        main.post(() -> {
          boolean loaded = layer.getLoadStatus() == LoadStatus.LOADED;
          EnumSet<LayerViewStatus> status = EnumSet.of(!loaded ? LayerViewStatus.ERROR
              : !layer.isVisible() ? LayerViewStatus.NOT_VISIBLE
              : !Double.isNaN(scale) && !layer.isVisibleAtScale(scale) ? LayerViewStatus.OUT_OF_SCALE : LayerViewStatus.ACTIVE);
          LayerViewStateChangedEvent event = new LayerViewStateChangedEvent(layer, status, loaded ? null : layer.getLoadError());
          for (LayerViewStateChangedListener l : layerStateListeners) l.layerViewStateChanged(event);
        });
      }
    });
  }

  public SpatialReference getSpatialReference() { return map == null ? null : map.getSpatialReference(); }

  public LocationDisplay getLocationDisplay() { return locationDisplay; }

  public ListenableList<GraphicsOverlay> getGraphicsOverlays() { return graphicsOverlays; }

  /** NaN until a map and a viewpoint are set. */
  public double getMapScale() { return scale; }

  private boolean ready() { return map != null && !Double.isNaN(scale); }

  private int viewWidth() { return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels; }

  private int viewHeight() { return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels; }

  /** Map units per pixel at a scale. */
  private double resolution(double atScale) {
    SpatialReference sr = getSpatialReference();
    double metres = atScale * METRES_PER_PIXEL_AT_SCALE_1;
    return sr != null && sr.getWkid() == 4326 ? metres / METRES_PER_DEGREE : metres;
  }

  /** The visible area's bounding envelope, or the center and scale; null before a map and viewpoint are set. */
  public Viewpoint getCurrentViewpoint(Viewpoint.Type type) {
    if (!ready()) return null;
    SpatialReference sr = getSpatialReference();
    if (type == Viewpoint.Type.CENTER_AND_SCALE) return new Viewpoint(new Point(centerX, centerY, sr), scale, mapRotation);
    int w = viewWidth(), h = viewHeight();
    double xMin = Double.MAX_VALUE, yMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
    for (int[] corner : new int[][] {{0, 0}, {w, 0}, {0, h}, {w, h}}) {
      double[] p = toMap(corner[0], corner[1]);
      xMin = Math.min(xMin, p[0]);
      yMin = Math.min(yMin, p[1]);
      xMax = Math.max(xMax, p[0]);
      yMax = Math.max(yMax, p[1]);
    }
    return new Viewpoint(new Envelope(xMin, yMin, xMax, yMax, sr), mapRotation);
  }

  /** Before a map is set the viewpoint is kept for it. Listeners hear of it when the view moves. */
  public void setViewpoint(Viewpoint viewpoint) {
    if (map == null) {
      pending = viewpoint;
      return;
    }
    Geometry target = viewpoint.getTargetGeometry();
    if (target == null || target.isEmpty()) return;
    SpatialReference sr = getSpatialReference();
    if (sr != null && target.getSpatialReference() != null && !sr.equals(target.getSpatialReference())) {
      target = GeometryEngine.project(target, sr);
    }
    double[] before = {centerX, centerY, scale, mapRotation};
    if (!Double.isNaN(viewpoint.getRotation())) mapRotation = viewpoint.getRotation();
    Envelope extent = target.getExtent();
    Point center = extent.getCenter();
    centerX = center.getX();
    centerY = center.getY();
    if (!Double.isNaN(viewpoint.getTargetScale())) {
      scale = viewpoint.getTargetScale();
    } else if (extent.getWidth() > 0 || extent.getHeight() > 0) {
      double r = Math.toRadians(mapRotation), c = Math.abs(Math.cos(r)), s = Math.abs(Math.sin(r));
      int w = viewWidth(), h = viewHeight();
      double res = Math.max(extent.getWidth() / (w * c + h * s), extent.getHeight() / (w * s + h * c));
      scale = res / resolution(1);
    } else if (Double.isNaN(scale)) {
      scale = DEFAULT_SCALE;
    }
    if (!Arrays.equals(before, new double[] {centerX, centerY, scale, mapRotation})) fireViewpointChanged();
  }

  public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint) { return done(() -> setViewpoint(viewpoint)); }

  /** Moves at once (no animation). */
  public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint, float durationSeconds) { return setViewpointAsync(viewpoint); }

  public ListenableFuture<Boolean> setViewpointCenterAsync(Point center, double scale) {
    return done(() -> setViewpoint(new Viewpoint(center, scale)));
  }

  public ListenableFuture<Boolean> setViewpointGeometryAsync(Geometry geometry) { return done(() -> setViewpoint(new Viewpoint(geometry))); }

  public ListenableFuture<Boolean> setViewpointRotationAsync(double angle) { return done(() -> rotateTo(angle)); }

  private ListenableFuture<Boolean> done(Runnable move) {
    return SettableListenableFuture.of(() -> {
      move.run();
      return true;
    });
  }

  /** The map location at a screen point, or null before a map and viewpoint are set. */
  public Point screenToLocation(android.graphics.Point screenPoint) {
    if (!ready() || screenPoint == null) return null;
    double[] p = toMap(screenPoint.x, screenPoint.y);
    return new Point(p[0], p[1], getSpatialReference());
  }

  /** The screen point of a location, or null before a map and viewpoint are set. */
  public android.graphics.Point locationToScreen(Point location) {
    if (!ready() || location == null || location.isEmpty()) return null;
    SpatialReference sr = getSpatialReference();
    if (sr != null && location.getSpatialReference() != null && !sr.equals(location.getSpatialReference())) {
      location = (Point) GeometryEngine.project(location, sr);
    }
    double res = resolution(scale), r = Math.toRadians(mapRotation);
    double mx = location.getX() - centerX, my = location.getY() - centerY;
    double dx = mx * Math.cos(r) - my * Math.sin(r);
    double dy = mx * Math.sin(r) + my * Math.cos(r);
    return new android.graphics.Point((int) Math.round(viewWidth() / 2.0 + dx / res), (int) Math.round(viewHeight() / 2.0 - dy / res));
  }

  private double[] toMap(double sx, double sy) {
    double res = resolution(scale), r = Math.toRadians(mapRotation);
    double dx = (sx - viewWidth() / 2.0) * res, dy = (viewHeight() / 2.0 - sy) * res;
    return new double[] {centerX + dx * Math.cos(r) + dy * Math.sin(r), centerY - dx * Math.sin(r) + dy * Math.cos(r)};
  }

  // ---- moves from gestures and the location display --------------------------------------------

  void centerAt(Point location) {
    if (!ready()) return;
    setViewpoint(new Viewpoint(location, scale));
  }

  void rotateTo(double angle) {
    if (!ready()) return;
    double before = mapRotation;
    mapRotation = ((angle % 360) + 360) % 360;
    if (mapRotation != before) fireViewpointChanged();
  }

  /** Moves the view by a scroll distance in pixels. */
  void pan(float dx, float dy) {
    if (!ready()) return;
    double[] p = toMap(viewWidth() / 2.0 + dx, viewHeight() / 2.0 + dy);
    centerX = p[0];
    centerY = p[1];
    fireViewpointChanged();
  }

  /** Zooms in by the factor, keeping the map point under the focus in place. */
  void zoom(double factor, float focusX, float focusY) {
    if (!ready() || factor <= 0) return;
    double[] before = toMap(focusX, focusY);
    scale /= factor;
    double[] after = toMap(focusX, focusY);
    centerX += before[0] - after[0];
    centerY += before[1] - after[1];
    fireViewpointChanged();
  }

  private void fireViewpointChanged() {
    ViewpointChangedEvent event = new ViewpointChangedEvent(this);
    for (ViewpointChangedListener l : viewpointListeners) l.viewpointChanged(event);
  }

  public void addViewpointChangedListener(ViewpointChangedListener listener) { viewpointListeners.add(listener); }

  public void addLayerViewStateChangedListener(LayerViewStateChangedListener listener) { layerStateListeners.add(listener); }

  /** Nothing runs in the background while drawing is absent; kept for the life cycle calls. */
  public void pause() {}

  public void resume() {}

  /** Stops the location display and lets go of the map. */
  public void dispose() {
    locationDisplay.stop();
    map = null;
  }
}
