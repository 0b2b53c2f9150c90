/*
 * Wraps a native location-provider listener, reached only through a raw pointer, and forwards each
 * update and status change to indoorslocatorJNI with both the pointer and this wrapper. The
 * ownership flag decides whether delete, called directly or from finalize, frees the native
 * object. Equality and hashing both come from the pointer.
 */
package com.norlavik.locator;

public class ILocationProviderListener {
  private transient long nativePtr;
  protected transient boolean swigCMemOwn;

  protected ILocationProviderListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(ILocationProviderListener obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Zeroing the pointer turns any second delete, such as the one finalize runs later, into a
    // no-op, so the native object is freed at most once.
    if (nativePtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_ILocationProviderListener(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof ILocationProviderListener)
      equal = (((ILocationProviderListener) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    return (int) this.nativePtr;
  }

  public void updateLocation(GlobalLocation position) {
    // The two overloads take either a GlobalLocation or a Position, and each reaches its own
    // native entry point, with a null argument sent as pointer 0.
    indoorslocatorJNI.ILocationProviderListener_updateLocation__SWIG_0(nativePtr, this, GlobalLocation.getCPtr(position), position);
  }

  public void updateLocation(Position position) {
    indoorslocatorJNI.ILocationProviderListener_updateLocation__SWIG_1(nativePtr, this, Position.getCPtr(position), position);
  }

  public void notifyLocationStatus(LocationStatus status) {
    // status.swigValue() runs in Java before the native call, so a null status throws
    // NullPointerException and nothing is forwarded.
    indoorslocatorJNI.ILocationProviderListener_notifyLocationStatus(nativePtr, this, status.swigValue());
  }
}
