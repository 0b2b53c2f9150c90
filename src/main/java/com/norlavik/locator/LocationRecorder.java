/*
 * Wraps a native location recorder that is started and stopped through JNI and configured with an
 * upload interval and a building id. Only a protected constructor exists, so instances come from
 * code in this package or from subclasses. An owning wrapper frees the recorder on delete or
 * finalization.
 */
package com.norlavik.locator;

public class LocationRecorder {
  private transient long cPtr;
  /**
   * This flag is private, unlike in the sibling wrappers, so subclasses cannot read or change
   * ownership.
   */
  private transient boolean swigCMemOwn;
  
  protected LocationRecorder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(LocationRecorder obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_LocationRecorder(cPtr);
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof LocationRecorder)
      equal = ((LocationRecorder)obj).cPtr == this.cPtr;
    return equal;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public void start() {
    indoorslocatorJNI.LocationRecorder_start(cPtr, this);
  }

  public void stop() {
    indoorslocatorJNI.LocationRecorder_stop(cPtr, this);
  }

  public void setUploadInterval(Time t) {
    // The interval crosses as a native pointer, and a null Time becomes pointer zero.
    indoorslocatorJNI.LocationRecorder_setUploadInterval(cPtr, this, Time.getCPtr(t), t);
  }

  public void setBuildingID(long buildingID) {
    indoorslocatorJNI.LocationRecorder_setBuildingID(cPtr, this, buildingID);
  }

}
