/*
 * Wraps a native locator-listener object by its handle, and releases it through the same
 * owning-flag and zero-handle scheme as the locator wrapper. Each callback method forwards to
 * indoorslocatorJNI with the handle and this wrapper. The public constructor creates and owns a
 * new native listener.
 */
package com.norlavik.locator;

public class LocatorListener {
  /**
   * Native address of the listener; zero after delete.
   */
  private transient long cPtr;
  protected transient boolean swigCMemOwn;

  protected LocatorListener(final long cPtr, final boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(final LocatorListener obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  @Override
  protected void finalize() {
    this.delete();
  }

  public synchronized void delete() {
    // After the first call the handle is zero, so a second delete does nothing. A native release
    // happens only if this wrapper owned the object.
    if (this.cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_LocatorListener(this.cPtr);
      }
      this.cPtr = 0;
    }
  }

  @Override
  public boolean equals(final Object o) {
    // Two listener wrappers are equal when they share a native address. Deleted ones all share
    // zero.
    return (o instanceof LocatorListener) && ((LocatorListener) o).cPtr == this.cPtr;
  }

  @Override
  public int hashCode() {
    return (int) cPtr;
  }

  public void onStarted() {
    indoorslocatorJNI.LocatorListener_onStarted(cPtr, this);
  }

  public void onStopped() {
    indoorslocatorJNI.LocatorListener_onStopped(cPtr, this);
  }

  public void onStrategyChange(final ILocatorStrategy arg0) {
    indoorslocatorJNI.LocatorListener_onStrategyChange(cPtr, this, ILocatorStrategy.getCPtr(arg0), arg0);
  }

  /**
   * Callback at the start of a locator loop iteration.
   */
  public void onLoopStart(final SWIGTYPE_p_indoors__StateImpl state) {
    // The state goes across only as its handle, without the Java wrapper, unlike the strategy
    // argument above, which sends both. A null state becomes zero.
    indoorslocatorJNI.LocatorListener_onLoopStart(cPtr, this, SWIGTYPE_p_indoors__StateImpl.getCPtr(state));
  }

  /**
   * Callback at the end of a locator loop iteration.
   */
  public void onLoopFinished(final SWIGTYPE_p_indoors__StateImpl state, final SWIGTYPE_p_indoors__SignalType signal) {
    indoorslocatorJNI.LocatorListener_onLoopFinished(cPtr, this, SWIGTYPE_p_indoors__StateImpl.getCPtr(state),
        SWIGTYPE_p_indoors__SignalType.getCPtr(signal));
  }

  /**
   * Callback before a filter is applied.
   */
  public void onFilterStart(final SWIGTYPE_p_indoors__IFilter filter, final SWIGTYPE_p_indoors__StateImpl state) {
    indoorslocatorJNI.LocatorListener_onFilterStart(cPtr, this, SWIGTYPE_p_indoors__IFilter.getCPtr(filter),
        SWIGTYPE_p_indoors__StateImpl.getCPtr(state));
  }

  /**
   * Callback after a filter has been applied.
   */
  public void onFilterFinished(final SWIGTYPE_p_indoors__IFilter filter, final SWIGTYPE_p_indoors__StateImpl state,
      final SWIGTYPE_p_indoors__SignalType signal) {
    indoorslocatorJNI.LocatorListener_onFilterFinished(cPtr, this, SWIGTYPE_p_indoors__IFilter.getCPtr(filter),
        SWIGTYPE_p_indoors__StateImpl.getCPtr(state), SWIGTYPE_p_indoors__SignalType.getCPtr(signal));
  }

  public LocatorListener() {
    // The new wrapper owns its native listener (true), so delete releases it.
    this(indoorslocatorJNI.new_LocatorListener(), true);
  }

}
