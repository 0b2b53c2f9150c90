package com.norlavik.locator;

/**
 * std::vector of Coordinate2D.
 */
public class CppVectorOfCoordinate2D {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CppVectorOfCoordinate2D(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CppVectorOfCoordinate2D obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppVectorOfCoordinate2D(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof CppVectorOfCoordinate2D) && (((CppVectorOfCoordinate2D) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }
}
