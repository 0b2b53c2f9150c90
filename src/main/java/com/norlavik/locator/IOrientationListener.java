/*
 * Wraps a native orientation listener that a Java subclass can extend. onOrientationChange passes
 * azimuth and pitch unchanged, as doubles, to the native implementation. The public constructor
 * creates and owns the native object and connects this instance to it, while swigReleaseOwnership
 * and swigTakeOwnership toggle who frees it and report the change through indoorslocatorJNI.
 */
package com.norlavik.locator;

public class IOrientationListener {
  private transient long nativePtr;
  protected transient boolean swigCMemOwn;

  protected IOrientationListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(IOrientationListener obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * delete is synchronized and clears the flag before freeing, so two threads, or a thread and
   * finalize, cannot free the same native object twice.
   */
  public synchronized void delete() {
    if (nativePtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_IOrientationListener(nativePtr);
      }
      nativePtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    indoorslocatorJNI.IOrientationListener_change_ownership(this, nativePtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorslocatorJNI.IOrientationListener_change_ownership(this, nativePtr, true);
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IOrientationListener)
      equal = (((IOrientationListener) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    return (int) this.nativePtr;
  }

  public void onOrientationChange(double azimuth, double pitch) {
    indoorslocatorJNI.IOrientationListener_onOrientationChange(nativePtr, this, azimuth, pitch);
  }

  public IOrientationListener() {
    this(indoorslocatorJNI.new_IOrientationListener(), true);
    indoorslocatorJNI.IOrientationListener_director_connect(this, nativePtr, swigCMemOwn, true);
  }
}
