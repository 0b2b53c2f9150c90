// Stand-in for the mapping SDK (com.esri.arcgisruntime): the map view's touch handling: taps, pan, double-tap and pinch zoom.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class DefaultMapViewOnTouchListener implements View.OnTouchListener {
  private final MapView mapView;
  private final GestureDetector gestures;
  private final ScaleGestureDetector scaling;

  public DefaultMapViewOnTouchListener(Context context, MapView mapView) {
    this.mapView = mapView;
    Context c = context != null ? context : mapView.getContext();
    gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onDown(MotionEvent e) { return true; }

      @Override public boolean onSingleTapConfirmed(MotionEvent e) {
        return DefaultMapViewOnTouchListener.this.onSingleTapConfirmed(e);
      }

      @Override public boolean onDoubleTap(MotionEvent e) {
        if (DefaultMapViewOnTouchListener.this.mapView != null) DefaultMapViewOnTouchListener.this.mapView.zoom(2, e.getX(), e.getY());
        return true;
      }

      @Override public boolean onScroll(MotionEvent from, MotionEvent to, float dx, float dy) {
        if (DefaultMapViewOnTouchListener.this.mapView != null && !scaling.isInProgress()) DefaultMapViewOnTouchListener.this.mapView.pan(dx, dy);
        return true;
      }
    });
    scaling = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScale(ScaleGestureDetector d) {
        if (DefaultMapViewOnTouchListener.this.mapView != null) DefaultMapViewOnTouchListener.this.mapView.zoom(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
        return true;
      }
    });
  }

  @Override public boolean onTouch(View view, MotionEvent event) {
    scaling.onTouchEvent(event);
    gestures.onTouchEvent(event);
    if (event.getActionMasked() == MotionEvent.ACTION_UP) onUp(event);
    return true;
  }

  /** A single tap (not part of a double tap). */
  public boolean onSingleTapConfirmed(MotionEvent event) { return true; }

  /** The last finger went up (after a tap or a gesture). */
  public boolean onUp(MotionEvent event) { return true; }
}
