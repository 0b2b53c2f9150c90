package com.norlavik.locator;

/**
 * std::vector of CacheManager.BuildingInfo.
 */
public class CppVectorOfBuildingInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CppVectorOfBuildingInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CppVectorOfBuildingInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppVectorOfBuildingInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof CppVectorOfBuildingInfo) && (((CppVectorOfBuildingInfo) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }
}
