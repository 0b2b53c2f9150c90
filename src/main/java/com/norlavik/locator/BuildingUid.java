package com.norlavik.locator;

/**
 * The unique id of a building.
 */
public class BuildingUid {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected BuildingUid(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(BuildingUid obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_BuildingUid(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof BuildingUid) && (((BuildingUid) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }
}
