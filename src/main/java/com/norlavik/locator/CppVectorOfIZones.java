/*
 * Wraps a native vector of IZone elements by address; each method calls indoorslocatorJNI with the
 * address and this object. Vectors made by the public constructors are owned and freed once, by
 * delete or on finalization.
 */
package com.norlavik.locator;

/**
 * Minimal JNI wrapper for Std::vector
 * 
 */
public class CppVectorOfIZones {
  private transient long cPtr;
  protected transient boolean     swigCMemOwn;

  protected CppVectorOfIZones(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  /**
   * A null wrapper yields address 0.
   */
  protected static long getCPtr(CppVectorOfIZones _this) {
    return (_this == null) ? 0 : _this.cPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized; because the owner flag is cleared first and the address set to 0, later calls,
   * including finalize, skip the native delete.
   */
  public  synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppVectorOfIZones(cPtr);
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object _r) {
    if (_r instanceof CppVectorOfIZones)
      return ((CppVectorOfIZones) _r).cPtr == cPtr;
    else
      return false;
  }

  /**
   * Casts the address to int, keeping its low 32 bits, so wrappers that are equal by address hash
   * alike.
   */
  public int hashCode() {
    return (int)cPtr;
  }

  public CppVectorOfIZones() {
    this(indoorslocatorJNI.new_CppVectorOfIZones__SWIG_0(),true);
  }

  public CppVectorOfIZones(long n) {
    this(indoorslocatorJNI.new_CppVectorOfIZones__SWIG_1(n),true);
  }

  public long size() {
    return indoorslocatorJNI.CppVectorOfIZones_size(cPtr,this);
  }

  public long capacity() {
    return indoorslocatorJNI.CppVectorOfIZones_capacity(cPtr,this);
  }

  public void reserve(long n) {
    indoorslocatorJNI.CppVectorOfIZones_reserve(cPtr,this,n);
  }

  public boolean isEmpty() {
    return indoorslocatorJNI.CppVectorOfIZones_isEmpty(cPtr,this);
  }

  public void clear() {
    indoorslocatorJNI.CppVectorOfIZones_clear(cPtr,this);
  }

  public void add(IZone object) {
    indoorslocatorJNI.CppVectorOfIZones_add(cPtr,this,IZone.getCPtr(object),object);
  }

  public IZone get(int idx) {
    long ucePtr = indoorslocatorJNI.CppVectorOfIZones_get(cPtr,this,idx);
    // Wraps the element without ownership, so its delete frees nothing; zero gives null.
    return (ucePtr == 0) ? null : new IZone(ucePtr, false);
  }

  public void set(int idx, IZone object) {
    indoorslocatorJNI.CppVectorOfIZones_set(cPtr,this,idx,IZone.getCPtr(object),object);
  }

}
