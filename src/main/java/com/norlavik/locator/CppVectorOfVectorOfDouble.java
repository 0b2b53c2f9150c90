/*
 * Wraps a native vector whose elements are CppVectorOfDoubles, by address. Unlike the other
 * vectors here, each call goes through indoorstoolkitJNI rather than indoorslocatorJNI, with the
 * address and this object. Public constructors create an owned vector, freed once by delete or by
 * finalize.
 */
package com.norlavik.locator;

/**
 * Minimal JNI wrapper for Std::vector
 * 
 */
public class CppVectorOfVectorOfDouble {
  private transient long cPtr;
  /**
   * True while this wrapper must free the vector; delete clears it first so a later call cannot
   * free again.
   */
  protected transient boolean     swigCMemOwn;

  protected CppVectorOfVectorOfDouble(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CppVectorOfVectorOfDouble _this) {
    return (_this == null) ? 0 : _this.cPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public  synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorstoolkitJNI.delete_CppVectorOfVectorOfDouble(cPtr);
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object _r) {
    if (_r instanceof CppVectorOfVectorOfDouble)
      return ((CppVectorOfVectorOfDouble) _r).cPtr == cPtr;
    else
      return false;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public CppVectorOfVectorOfDouble() {
    this(indoorstoolkitJNI.new_CppVectorOfVectorOfDouble__SWIG_0(),true);
  }

  /**
   * Passes n to the native constructor; the result is owned like the no-argument form.
   */
  public CppVectorOfVectorOfDouble(long n) {
    this(indoorstoolkitJNI.new_CppVectorOfVectorOfDouble__SWIG_1(n),true);
  }

  public long size() {
    return indoorstoolkitJNI.CppVectorOfVectorOfDouble_size(cPtr,this);
  }

  public long capacity() {
    return indoorstoolkitJNI.CppVectorOfVectorOfDouble_capacity(cPtr,this);
  }

  public void reserve(long n) {
    indoorstoolkitJNI.CppVectorOfVectorOfDouble_reserve(cPtr,this,n);
  }

  public boolean isEmpty() {
    return indoorstoolkitJNI.CppVectorOfVectorOfDouble_isEmpty(cPtr,this);
  }

  public void clear() {
    indoorstoolkitJNI.CppVectorOfVectorOfDouble_clear(cPtr,this);
  }

  public void add(CppVectorOfDoubles object) {
    indoorstoolkitJNI.CppVectorOfVectorOfDouble_add(cPtr,this,CppVectorOfDoubles.getCPtr(object),object);
  }

  public CppVectorOfDoubles get(int idx) {
    // The inner vector is wrapped without ownership, so its delete only zeroes its own address and
    // leaves the outer vector's element in place.
    return new CppVectorOfDoubles(indoorstoolkitJNI.CppVectorOfVectorOfDouble_get(cPtr,this,idx), false);
  }

  public void set(int idx, CppVectorOfDoubles object) {
    indoorstoolkitJNI.CppVectorOfVectorOfDouble_set(cPtr,this,idx,CppVectorOfDoubles.getCPtr(object),object);
  }

}
