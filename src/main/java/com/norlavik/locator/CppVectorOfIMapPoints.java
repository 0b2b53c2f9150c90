package com.norlavik.locator;

/**
 * std::vector of IMapPoint pointers.
 */
public class CppVectorOfIMapPoints {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CppVectorOfIMapPoints(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CppVectorOfIMapPoints obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppVectorOfIMapPoints(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof CppVectorOfIMapPoints) && (((CppVectorOfIMapPoints) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }

  public long size() {
    return indoorslocatorJNI.CppVectorOfIMapPoints_size(swigCPtr, this);
  }

  public boolean isEmpty() {
    return indoorslocatorJNI.CppVectorOfIMapPoints_isEmpty(swigCPtr, this);
  }

  public IMapPoint get(int i) {
    return new IMapPoint(indoorslocatorJNI.CppVectorOfIMapPoints_get(swigCPtr, this, i), false);
  }
}
