package com.norlavik.locator;

/**
 * Building ids of the locator engine.
 */
public class BuildingId {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected BuildingId(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(BuildingId obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_BuildingId(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof BuildingId) && (((BuildingId) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }

  public static java.math.BigInteger getNoIPSBuildingId() {
    return indoorslocatorJNI.BuildingId_getNoIPSBuildingId();
  }
}
