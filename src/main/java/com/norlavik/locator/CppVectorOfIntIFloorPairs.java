/*
 * Holds the address of a native vector of CppIntIFloorPair values and sends each call through
 * indoorslocatorJNI with that address and this wrapper. Public constructors allocate a vector the
 * wrapper owns; delete, directly or from finalize, frees it once and zeroes the address.
 */
package com.norlavik.locator;

/**
 * Minimal JNI wrapper for Std::vector
 * 
 */
public class CppVectorOfIntIFloorPairs {
  private transient long cPtr;
  /**
   * Set only by the constructor and cleared by delete; a wrapper made with false never frees the
   * vector.
   */
  protected transient boolean     swigCMemOwn;

  protected CppVectorOfIntIFloorPairs(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CppVectorOfIntIFloorPairs _this) {
    return (_this == null) ? 0 : _this.cPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so a direct call and the finalizer cannot both reach the native delete.
   */
  public  synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppVectorOfIntIFloorPairs(cPtr);
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object _r) {
    if (_r instanceof CppVectorOfIntIFloorPairs)
      return ((CppVectorOfIntIFloorPairs) _r).cPtr == cPtr;
    else
      return false;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public CppVectorOfIntIFloorPairs() {
    this(indoorslocatorJNI.new_CppVectorOfIntIFloorPairs__SWIG_0(),true);
  }

  public CppVectorOfIntIFloorPairs(long n) {
    this(indoorslocatorJNI.new_CppVectorOfIntIFloorPairs__SWIG_1(n),true);
  }

  public long size() {
    return indoorslocatorJNI.CppVectorOfIntIFloorPairs_size(cPtr,this);
  }

  public long capacity() {
    return indoorslocatorJNI.CppVectorOfIntIFloorPairs_capacity(cPtr,this);
  }

  public void reserve(long n) {
    indoorslocatorJNI.CppVectorOfIntIFloorPairs_reserve(cPtr,this,n);
  }

  public boolean isEmpty() {
    return indoorslocatorJNI.CppVectorOfIntIFloorPairs_isEmpty(cPtr,this);
  }

  public void clear() {
    indoorslocatorJNI.CppVectorOfIntIFloorPairs_clear(cPtr,this);
  }

  public void add(CppIntIFloorPair object) {
    // Passes both the pair's address, 0 for null, and the pair object itself.
    indoorslocatorJNI.CppVectorOfIntIFloorPairs_add(cPtr,this,CppIntIFloorPair.getCPtr(object),object);
  }

  public CppIntIFloorPair get(int idx) {
    // The returned pair is a non-owning view, so freeing it frees nothing; it is built from the
    // returned address directly.
    return new CppIntIFloorPair(indoorslocatorJNI.CppVectorOfIntIFloorPairs_get(cPtr,this,idx), false);
  }

  public void set(int idx, CppIntIFloorPair object) {
    indoorslocatorJNI.CppVectorOfIntIFloorPairs_set(cPtr,this,idx,CppIntIFloorPair.getCPtr(object),object);
  }

}
