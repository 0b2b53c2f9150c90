package com.norlavik.locator;

/**
 * std::vector of Coordinate3D.
 */
public class CppVectorOfCoordinate3D {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CppVectorOfCoordinate3D(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CppVectorOfCoordinate3D obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppVectorOfCoordinate3D(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof CppVectorOfCoordinate3D) && (((CppVectorOfCoordinate3D) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }

  public CppVectorOfCoordinate3D() {
    this(indoorslocatorJNI.new_CppVectorOfCoordinate3D__SWIG_0(), true);
  }

  public long size() {
    return indoorslocatorJNI.CppVectorOfCoordinate3D_size(swigCPtr, this);
  }

  public void add(Coordinate3D x) {
    indoorslocatorJNI.CppVectorOfCoordinate3D_add(swigCPtr, this, Coordinate3D.getCPtr(x), x);
  }

  public Coordinate3D get(int i) {
    return new Coordinate3D(indoorslocatorJNI.CppVectorOfCoordinate3D_get(swigCPtr, this, i), false);
  }
}
