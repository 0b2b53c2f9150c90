/*
 * Wraps a native locator object held by a long handle, and forwards each public call to a static
 * method on indoorslocatorJNI along with that handle and the Java wrapper itself. Input, cache,
 * listeners, strategies, clock and recorder factory all reach the native side the same way, as
 * their own handles next to their wrappers. The handle and the ownership flag together decide
 * cleanup: delete releases the native object only when this wrapper owns it, then zeroes the
 * handle, and finalize calls delete as a fallback. After delete, every forwarding call passes a
 * zero handle.
 */
package com.norlavik.locator;

public class Locator {
  /**
   * Native address of the wrapped object; zero means released. Marked transient so Java
   * serialization leaves it out.
   */
  private transient long cPtr;
  /**
   * True only while this wrapper is responsible for releasing the native object.
   */
  protected transient boolean swigCMemOwn;

  protected Locator(final long cPtr, final boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(final Locator obj) {
    // A null wrapper maps to handle zero, so an absent argument reaches the native side as zero
    // rather than causing a NullPointerException here.
    return (obj == null) ? 0 : obj.cPtr;
  }

  @Override
  protected void finalize() {
    // Runs delete when the wrapper is collected without an explicit delete; when this happens is
    // up to the garbage collector.
    this.delete();
  }

  public synchronized void delete() {
    // Repeat calls do nothing. An owning wrapper with handle 4096 clears its flag, releases the
    // object and zeroes the handle, so a second call sees zero and returns. A non-owning wrapper
    // only drops its handle.
    if (this.cPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native release, and the method is synchronized, so the
        // same object is never released twice from this wrapper.
        swigCMemOwn = false;
        indoorslocatorJNI.delete_Locator(this.cPtr);
      }
      this.cPtr = 0;
    }
  }

  @Override
  public boolean equals(final Object o) {
    // Identity is the native address. Two wrappers around one native locator are equal, and so are
    // any two deleted wrappers, because both hold zero.
    return (o instanceof Locator) && ((Locator) o).cPtr == this.cPtr;
  }

  @Override
  public int hashCode() {
    // Keeps the low 32 bits of the handle. This stays consistent with equals, because equal
    // handles give equal hashes.
    return (int) cPtr;
  }

  public Locator(final InputManager input, final CacheManager cache) {
    // The wrapper passes true, so it owns the new native locator and delete releases it.
    this(indoorslocatorJNI.new_Locator(InputManager.getCPtr(input), input, CacheManager.getCPtr(cache), cache),
        true);
  }

  public CppVectorOfILocatorStrategyPtrs getStrategies() {
    // Each call builds a fresh vector wrapper that owns its native object (true), so the caller is
    // responsible for deleting it.
    return new CppVectorOfILocatorStrategyPtrs(indoorslocatorJNI.Locator_getStrategies(cPtr, this), true);
  }

  public void setStrategies(final CppVectorOfILocatorStrategyPtrs strategies) {
    indoorslocatorJNI.Locator_setStrategies(cPtr, this, CppVectorOfILocatorStrategyPtrs.getCPtr(strategies),
        strategies);
  }

  public void addListener(final ILocationListener arg0) {
    indoorslocatorJNI.Locator_addListener(cPtr, this, ILocationListener.getCPtr(arg0), arg0);
  }

  public void removeListener(final ILocationListener arg0) {
    indoorslocatorJNI.Locator_removeListener(cPtr, this, ILocationListener.getCPtr(arg0), arg0);
  }

  public void addContextListener(final IContextListener arg0) {
    indoorslocatorJNI.Locator_addContextListener(cPtr, this, IContextListener.getCPtr(arg0), arg0);
  }

  public void removeContextListener(final IContextListener arg0) {
    indoorslocatorJNI.Locator_removeContextListener(cPtr, this, IContextListener.getCPtr(arg0), arg0);
  }

  public void addLocatorListener(final LocatorListener arg0) {
    indoorslocatorJNI.Locator_addLocatorListener(cPtr, this, LocatorListener.getCPtr(arg0), arg0);
  }

  public void removeLocatorListener(final LocatorListener arg0) {
    indoorslocatorJNI.Locator_removeLocatorListener(cPtr, this, LocatorListener.getCPtr(arg0), arg0);
  }

  public void enableRouteSnapping(final CppVectorOfCoordinate3D path) {
    indoorslocatorJNI.Locator_enableRouteSnapping(cPtr, this, CppVectorOfCoordinate3D.getCPtr(path), path);
  }

  public void setRouteSnappingThreshold(final double arg0) {
    indoorslocatorJNI.Locator_setRouteSnappingThreshold(cPtr, this, arg0);
  }

  public void disableRouteSnapping() {
    indoorslocatorJNI.Locator_disableRouteSnapping(cPtr, this);
  }

  public int getDutyCycle() {
    return indoorslocatorJNI.Locator_getDutyCycle(cPtr, this);
  }

  public void setDutyCycle(final int arg0) {
    indoorslocatorJNI.Locator_setDutyCycle(cPtr, this, arg0);
  }

  public CppMapOfStringsAndStrings getParameters() {
    // This wrapper does not own its map (false). Deleting it drops the handle and leaves the
    // native map in place.
    return new CppMapOfStringsAndStrings(indoorslocatorJNI.Locator_getParameters(cPtr, this), false);
  }

  public void setParameters(final CppMapOfStringsAndStrings arg0) {
    indoorslocatorJNI.Locator_setParameters(cPtr, this, CppMapOfStringsAndStrings.getCPtr(arg0), arg0);
  }

  public void setParameter(final String key, final String value) {
    indoorslocatorJNI.Locator_setParameter(cPtr, this, key, value);
  }

  public void forceBuilding(final long id) {
    indoorslocatorJNI.Locator_forceBuilding(cPtr, this, id);
  }

  public void start() {
    indoorslocatorJNI.Locator_start(cPtr, this);
  }

  public void join() {
    indoorslocatorJNI.Locator_join(cPtr, this);
  }

  public void stop(final boolean postStop) {
    // This overload and the no-argument one below call different native entry points; what differs
    // between them is decided on the native side.
    indoorslocatorJNI.Locator_stop__SWIG_0(cPtr, this, postStop);
  }

  public void stop() {
    indoorslocatorJNI.Locator_stop__SWIG_1(cPtr, this);
  }

  public void onAppPause() {
    indoorslocatorJNI.Locator_onAppPause(cPtr, this);
  }

  public void onAppResume() {
    indoorslocatorJNI.Locator_onAppResume(cPtr, this);
  }

  public boolean isRunning() {
    return indoorslocatorJNI.Locator_isRunning(cPtr, this);
  }

  /**
   * Sets the clock that should be used by the locator.
   */
  public void setClock(final IClock factory) {
    indoorslocatorJNI.Locator_setClock(cPtr, this, IClock.getCPtr(factory), factory);
  }

  /**
   * Sets the clock to a real-time implementation.
   */
  public void useRealClock() {
    indoorslocatorJNI.Locator_useRealClock(cPtr, this);
  }

  /**
   * Enables the predefined route snapping feature.
   */
  public void enablePredefinedRouteSnapping() {
    indoorslocatorJNI.Locator_enablePredefinedRouteSnapping(cPtr, this);
  }

  /**
   * Sets the threshold for predefined route snapping.
   */
  public void setPredefinedRouteSnappingThreshold(final double threshold) {
    indoorslocatorJNI.Locator_setPredefinedRouteSnappingThreshold(cPtr, this, threshold);
  }

  /**
   * Disables the predefined route snapping feature.
   */
  public void disablePredefinedRouteSnapping() {
    indoorslocatorJNI.Locator_disablePredefinedRouteSnapping(cPtr, this);
  }

  /**
   * Checks if the predefined route snapping feature is enabled.
   */
  public boolean isPredefinedRouteSnappingEnabled() {
    return indoorslocatorJNI.Locator_isPredefinedRouteSnappingEnabled(cPtr, this);
  }

  /**
   * Sets the recorder factory to use.
   */
  public void setRecorderFactory(final RecorderFactory factory) {
    indoorslocatorJNI.Locator_setRecorderFactory(cPtr, this, RecorderFactory.getCPtr(factory), factory);
  }

}
