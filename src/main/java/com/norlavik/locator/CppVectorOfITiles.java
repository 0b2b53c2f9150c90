/*
 * Wraps a native vector of ITiles elements by its address, forwarding each operation to
 * indoorslocatorJNI with that address and this object. Public constructors create a vector this
 * wrapper owns, which delete frees once, whether called directly or from finalize.
 */
package com.norlavik.locator;

/**
 * Minimal JNI wrapper for Std::vector
 * 
 */
public class CppVectorOfITiles {
  private transient long cPtr;
  protected transient boolean     swigCMemOwn;

  protected CppVectorOfITiles(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CppVectorOfITiles _this) {
    return (_this == null) ? 0 : _this.cPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, and it clears the owner flag before the native delete, so the finalizer and a
   * direct call never free twice; the address is zeroed even when the wrapper does not own the
   * vector.
   */
  public  synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppVectorOfITiles(cPtr);
      }
      cPtr = 0;
    }
  }

  /**
   * Equality is by native address, matching hashCode.
   */
  public boolean equals(Object _r) {
    if (_r instanceof CppVectorOfITiles)
      return ((CppVectorOfITiles) _r).cPtr == cPtr;
    else
      return false;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public CppVectorOfITiles() {
    this(indoorslocatorJNI.new_CppVectorOfITiles__SWIG_0(),true);
  }

  public CppVectorOfITiles(long n) {
    this(indoorslocatorJNI.new_CppVectorOfITiles__SWIG_1(n),true);
  }

  public long size() {
    return indoorslocatorJNI.CppVectorOfITiles_size(cPtr,this);
  }

  public long capacity() {
    return indoorslocatorJNI.CppVectorOfITiles_capacity(cPtr,this);
  }

  public void reserve(long n) {
    indoorslocatorJNI.CppVectorOfITiles_reserve(cPtr,this,n);
  }

  public boolean isEmpty() {
    return indoorslocatorJNI.CppVectorOfITiles_isEmpty(cPtr,this);
  }

  public void clear() {
    indoorslocatorJNI.CppVectorOfITiles_clear(cPtr,this);
  }

  public void add(ITiles object) {
    indoorslocatorJNI.CppVectorOfITiles_add(cPtr,this,ITiles.getCPtr(object),object);
  }

  public ITiles get(int idx) {
    long ucePtr = indoorslocatorJNI.CppVectorOfITiles_get(cPtr,this,idx);
    // Elements come back as non-owning views, so their delete never frees memory inside the
    // vector; a zero address gives null.
    return (ucePtr == 0) ? null : new ITiles(ucePtr, false);
  }

  public void set(int idx, ITiles object) {
    indoorslocatorJNI.CppVectorOfITiles_set(cPtr,this,idx,ITiles.getCPtr(object),object);
  }

}
