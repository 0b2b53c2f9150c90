package com.norlavik.locator;

/**
 * std::vector of ILocatorStrategy pointers.
 */
public class CppVectorOfILocatorStrategyPtrs {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CppVectorOfILocatorStrategyPtrs(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CppVectorOfILocatorStrategyPtrs obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppVectorOfILocatorStrategyPtrs(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof CppVectorOfILocatorStrategyPtrs) && (((CppVectorOfILocatorStrategyPtrs) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }
}
