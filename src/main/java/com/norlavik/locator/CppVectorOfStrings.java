/*
 * Wraps a native vector of strings by address; each call goes to indoorslocatorJNI with the
 * address and this object. Strings cross as Java String values, so unlike the element vectors no
 * element wrapper or element address is involved. Owned vectors are freed once by delete or
 * finalize.
 */
package com.norlavik.locator;

/**
 * Minimal JNI wrapper for Std::vector
 * 
 */
public class CppVectorOfStrings {
  private transient long cPtr;
  /**
   * Set from the public constructors' true argument; delete clears it before freeing.
   */
  protected transient boolean     swigCMemOwn;

  protected CppVectorOfStrings(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CppVectorOfStrings _this) {
    return (_this == null) ? 0 : _this.cPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so only one caller reaches the native delete; cPtr is zeroed even for non-owning
   * wrappers.
   */
  public  synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppVectorOfStrings(cPtr);
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object _r) {
    if (_r instanceof CppVectorOfStrings)
      return ((CppVectorOfStrings) _r).cPtr == cPtr;
    else
      return false;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public CppVectorOfStrings() {
    this(indoorslocatorJNI.new_CppVectorOfStrings__SWIG_0(),true);
  }

  public CppVectorOfStrings(long n) {
    this(indoorslocatorJNI.new_CppVectorOfStrings__SWIG_1(n),true);
  }

  public long size() {
    return indoorslocatorJNI.CppVectorOfStrings_size(cPtr,this);
  }

  public long capacity() {
    return indoorslocatorJNI.CppVectorOfStrings_capacity(cPtr,this);
  }

  public void reserve(long n) {
    indoorslocatorJNI.CppVectorOfStrings_reserve(cPtr,this,n);
  }

  public boolean isEmpty() {
    return indoorslocatorJNI.CppVectorOfStrings_isEmpty(cPtr,this);
  }

  public void clear() {
    indoorslocatorJNI.CppVectorOfStrings_clear(cPtr,this);
  }

  public void add(String object) {
    indoorslocatorJNI.CppVectorOfStrings_add(cPtr,this,object);
  }

  public String get(int idx) {
    // Returns the element as a Java String, not a view tied to the vector.
    return indoorslocatorJNI.CppVectorOfStrings_get(cPtr,this,idx);
  }

  public void set(int idx, String object) {
    indoorslocatorJNI.CppVectorOfStrings_set(cPtr,this,idx,object);
  }

}
