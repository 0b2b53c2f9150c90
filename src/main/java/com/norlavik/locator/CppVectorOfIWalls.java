/*
 * Holds the address of a native vector of IWall elements and passes it, with this wrapper, to
 * indoorslocatorJNI for each operation. Wrappers built by the public constructors own the vector
 * and free it once through delete or finalize.
 */
package com.norlavik.locator;

/**
 * Minimal JNI wrapper for Std::vector
 * 
 */
public class CppVectorOfIWalls {
  private transient long cPtr;
  /**
   * True only while this wrapper must free the vector; the protected constructor lets callers
   * build views with it false.
   */
  protected transient boolean     swigCMemOwn;

  protected CppVectorOfIWalls(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CppVectorOfIWalls _this) {
    return (_this == null) ? 0 : _this.cPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * The owner flag drops before the native delete, so a repeat call or the finalizer does nothing;
   * cPtr becomes 0 either way.
   */
  public  synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppVectorOfIWalls(cPtr);
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object _r) {
    if (_r instanceof CppVectorOfIWalls)
      return ((CppVectorOfIWalls) _r).cPtr == cPtr;
    else
      return false;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public CppVectorOfIWalls() {
    this(indoorslocatorJNI.new_CppVectorOfIWalls__SWIG_0(),true);
  }

  public CppVectorOfIWalls(long n) {
    this(indoorslocatorJNI.new_CppVectorOfIWalls__SWIG_1(n),true);
  }

  public long size() {
    return indoorslocatorJNI.CppVectorOfIWalls_size(cPtr,this);
  }

  public long capacity() {
    return indoorslocatorJNI.CppVectorOfIWalls_capacity(cPtr,this);
  }

  public void reserve(long n) {
    indoorslocatorJNI.CppVectorOfIWalls_reserve(cPtr,this,n);
  }

  public boolean isEmpty() {
    return indoorslocatorJNI.CppVectorOfIWalls_isEmpty(cPtr,this);
  }

  public void clear() {
    indoorslocatorJNI.CppVectorOfIWalls_clear(cPtr,this);
  }

  public void add(IWall object) {
    indoorslocatorJNI.CppVectorOfIWalls_add(cPtr,this,IWall.getCPtr(object),object);
  }

  public IWall get(int idx) {
    long ucePtr = indoorslocatorJNI.CppVectorOfIWalls_get(cPtr,this,idx);
    // Returns a non-owning IWall view of the element, or null for a zero address.
    return (ucePtr == 0) ? null : new IWall(ucePtr, false);
  }

  public void set(int idx, IWall object) {
    indoorslocatorJNI.CppVectorOfIWalls_set(cPtr,this,idx,IWall.getCPtr(object),object);
  }

}
