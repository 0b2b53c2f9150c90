package com.norlavik.locator;

/**
 * Makes the recorders of the locator engine.
 */
public class RecorderFactory {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected RecorderFactory(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(RecorderFactory obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_RecorderFactory(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof RecorderFactory) && (((RecorderFactory) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }

  public RecorderFactory(NetworkManager networkManager, String cacheDirectory) {
    this(indoorslocatorJNI.new_RecorderFactory(NetworkManager.getCPtr(networkManager), networkManager, cacheDirectory), true);
  }

  public LocationRecorder getLocationRecorder() {
    return new LocationRecorder(indoorslocatorJNI.RecorderFactory_getLocationRecorder(swigCPtr, this), true);
  }
}
