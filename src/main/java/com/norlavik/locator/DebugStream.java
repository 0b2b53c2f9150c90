/*
 * Wraps a native debug stream reached through getInstance, which returns a non-owning wrapper or
 * null. Messages go in through put with a component name, and listeners are added and removed by
 * passing both their native address and the Java object to indoorslocatorJNI.
 */
package com.norlavik.locator;

public class DebugStream {
  private transient long cPtr;
  protected transient boolean swigCMemOwn;

  protected DebugStream(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(DebugStream _this) {
    return (_this == null) ? 0 : _this.cPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
	swigCMemOwn = false;
	indoorslocatorJNI.delete_DebugStream(cPtr);
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object _r) {
    if (_r instanceof DebugStream)
      return ((DebugStream) _r).cPtr == cPtr;
    else
      return false;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public static DebugStream getInstance() {
    long ucePtr = indoorslocatorJNI.DebugStream_getInstance();
    // Built with ownership false, so delete on it only zeroes the address; each call makes a new
    // wrapper, equal to the others by address.
    return (ucePtr == 0) ? null : new DebugStream(ucePtr, false);
  }

  public void put(String component, String message) {
    indoorslocatorJNI.DebugStream_put(cPtr, this, component, message);
  }

  public void addListener(IDebugStreamListener listener) {
    indoorslocatorJNI.DebugStream_addListener(cPtr, this, IDebugStreamListener.getCPtr(listener), listener);
  }

  public void removeListener(IDebugStreamListener listener) {
    indoorslocatorJNI.DebugStream_removeListener(cPtr, this, IDebugStreamListener.getCPtr(listener), listener);
  }

}
