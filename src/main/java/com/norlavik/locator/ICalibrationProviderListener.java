/*
 * Wraps an existing native calibration listener; it has no public constructor and no director
 * hookup. Both notify methods forward their strings unchanged to native code with the held
 * pointer. delete frees the native object only when this wrapper owns it.
 */
package com.norlavik.locator;

public class ICalibrationProviderListener {
  protected transient boolean swigCMemOwn;
  private transient long cPointer;
  
  protected ICalibrationProviderListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    cPointer = cPtr;
  }

  protected static long getCPtr(ICalibrationProviderListener obj) {
    return (obj == null) ? 0 : obj.cPointer;
  }

  protected void finalize() {
    delete();
  }

  /**
   * The flag is cleared before the native free, so a second call only zeroes the pointer.
   */
  public synchronized void delete() {
    if (cPointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_ICalibrationProviderListener(cPointer);
      }
      cPointer = 0;
    }
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof ICalibrationProviderListener)
      equal = ((ICalibrationProviderListener)obj).cPointer == this.cPointer;
    return equal;
  }

  public int hashCode() {
    return (int)cPointer;
  }

  public void notifyFetchDone(String uuid, String pathToFile, String was) {
    indoorslocatorJNI.ICalibrationProviderListener_notifyFetchDone(cPointer, this, uuid, pathToFile, was);
  }

  /**
   * The status is sent as its swigValue, so a null status throws NullPointerException before any
   * native call is made.
   */
  public void notifyErrorStatus(String uuid, String wasHttp, ErrorStatus status) {
    indoorslocatorJNI.ICalibrationProviderListener_notifyErrorStatus(cPointer, this, uuid, wasHttp, status.swigValue());
  }

}
