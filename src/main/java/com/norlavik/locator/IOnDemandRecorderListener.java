/*
 * Wraps a native recorder listener that a Java subclass can extend, with two notifications,
 * notifyNoRadioData and notifyNoStepsData, forwarded to the native implementation. Every native
 * call, including creation, deletion and ownership changes, goes through indoorstoolkitJNI. An
 * owned object is freed once by delete or finalize, while swigReleaseOwnership stops Java from
 * freeing it.
 */
package com.norlavik.locator;

public class IOnDemandRecorderListener {
  private transient long nativePtr;
  protected transient boolean swigCMemOwn;

  protected IOnDemandRecorderListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(IOnDemandRecorderListener obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (nativePtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorstoolkitJNI.delete_IOnDemandRecorderListener(nativePtr);
      }
      nativePtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Ownership is cleared first, so delete drops the pointer without freeing the native object.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    indoorstoolkitJNI.IOnDemandRecorderListener_change_ownership(this, nativePtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorstoolkitJNI.IOnDemandRecorderListener_change_ownership(this, nativePtr, true);
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IOnDemandRecorderListener)
      equal = (((IOnDemandRecorderListener) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    return (int) this.nativePtr;
  }

  public void notifyNoRadioData() {
    indoorstoolkitJNI.IOnDemandRecorderListener_notifyNoRadioData(nativePtr, this);
  }

  public void notifyNoStepsData() {
    indoorstoolkitJNI.IOnDemandRecorderListener_notifyNoStepsData(nativePtr, this);
  }

  public IOnDemandRecorderListener() {
    this(indoorstoolkitJNI.new_IOnDemandRecorderListener(), true);
    // Connecting right after construction ties native callbacks to this Java instance, so a
    // subclass's overrides of the two notify methods take effect.
    indoorstoolkitJNI.IOnDemandRecorderListener_director_connect(this, nativePtr, swigCMemOwn, true);
  }
}
