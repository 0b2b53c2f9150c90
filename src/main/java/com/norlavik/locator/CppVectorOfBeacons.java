package com.norlavik.locator;

/**
 * std::vector of beacons of the toolkit.
 */
public class CppVectorOfBeacons {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CppVectorOfBeacons(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CppVectorOfBeacons obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorstoolkitJNI.delete_CppVectorOfBeacons(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof CppVectorOfBeacons) && (((CppVectorOfBeacons) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }
}
