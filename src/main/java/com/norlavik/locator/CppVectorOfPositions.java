/*
 * Wraps a native vector of Position values by address, routing each operation through
 * indoorslocatorJNI with the address and this object. The public constructors give the wrapper
 * ownership, and delete or finalize frees the vector once.
 */
package com.norlavik.locator;

/**
 * Minimal JNI wrapper for Std::vector
 * 
 */
public class CppVectorOfPositions {
  /**
   * Native vector address; it becomes 0 after delete, after which methods pass 0 to the native
   * side.
   */
  private transient long cPtr;
  protected transient boolean     swigCMemOwn;

  protected CppVectorOfPositions(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CppVectorOfPositions _this) {
    return (_this == null) ? 0 : _this.cPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * The owner flag is cleared before freeing, so a second call or the finalizer skips the native
   * delete.
   */
  public  synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppVectorOfPositions(cPtr);
      }
      cPtr = 0;
    }
  }

  /**
   * Equal only to another CppVectorOfPositions at the same address.
   */
  public boolean equals(Object _r) {
    if (_r instanceof CppVectorOfPositions)
      return ((CppVectorOfPositions) _r).cPtr == cPtr;
    else
      return false;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public CppVectorOfPositions() {
    this(indoorslocatorJNI.new_CppVectorOfPositions__SWIG_0(),true);
  }

  public CppVectorOfPositions(long n) {
    this(indoorslocatorJNI.new_CppVectorOfPositions__SWIG_1(n),true);
  }

  public long size() {
    return indoorslocatorJNI.CppVectorOfPositions_size(cPtr,this);
  }

  public long capacity() {
    return indoorslocatorJNI.CppVectorOfPositions_capacity(cPtr,this);
  }

  public void reserve(long n) {
    indoorslocatorJNI.CppVectorOfPositions_reserve(cPtr,this,n);
  }

  public boolean isEmpty() {
    return indoorslocatorJNI.CppVectorOfPositions_isEmpty(cPtr,this);
  }

  public void clear() {
    indoorslocatorJNI.CppVectorOfPositions_clear(cPtr,this);
  }

  public void add(Position object) {
    indoorslocatorJNI.CppVectorOfPositions_add(cPtr,this,Position.getCPtr(object),object);
  }

  public Position get(int idx) {
    // Returns a non-owning Position view of the element, so freeing the view leaves the vector's
    // storage alone.
    return new Position(indoorslocatorJNI.CppVectorOfPositions_get(cPtr,this,idx), false);
  }

  public void set(int idx, Position object) {
    indoorslocatorJNI.CppVectorOfPositions_set(cPtr,this,idx,Position.getCPtr(object),object);
  }

}
