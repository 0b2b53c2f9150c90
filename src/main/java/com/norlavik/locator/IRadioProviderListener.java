/*
 * Wraps a native radio-provider listener whose callbacks cover receivers becoming available or
 * unavailable, priority switches, received data and finished scans. Most of them identify the
 * receiver by an int id. RadioReceiver and RadioData arguments cross as a raw pointer from getCPtr
 * plus the wrapper, and priority crosses as its swigValue int. Only the protected constructor
 * exists, so instances are built over an existing pointer.
 */
package com.norlavik.locator;

public class IRadioProviderListener {
  private transient long nativePtr;
  protected transient boolean swigCMemOwn;

  protected IRadioProviderListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(IRadioProviderListener obj) {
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
        indoorslocatorJNI.delete_IRadioProviderListener(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IRadioProviderListener)
      equal = (((IRadioProviderListener) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    return (int) this.nativePtr;
  }

  public void receiverAvailable(RadioReceiver rec) {
    indoorslocatorJNI.IRadioProviderListener_receiverAvailable(nativePtr, this, RadioReceiver.getCPtr(rec), rec);
  }

  public void receiverUnavailable(int id) {
    indoorslocatorJNI.IRadioProviderListener_receiverUnavailable(nativePtr, this, id);
  }

  public void receiverSwitchedRadioPriority(RadioPriority priority, int id) {
    // priority.swigValue() runs in Java, so a null priority throws before anything reaches native
    // code.
    indoorslocatorJNI.IRadioProviderListener_receiverSwitchedRadioPriority(nativePtr, this, priority.swigValue(), id);
  }

  public void gotData(RadioData st, int id) {
    indoorslocatorJNI.IRadioProviderListener_gotData(nativePtr, this, RadioData.getCPtr(st), st, id);
  }

  public void scanFinished(int id) {
    indoorslocatorJNI.IRadioProviderListener_scanFinished(nativePtr, this, id);
  }
}
