/*
 * Wraps a handle to a future of CacheManagerStatus, the type CacheManager's async methods return.
 * Callers check valid, wait with wait_complete or with wait_for and a timeout that yields a
 * FutureStatus, and read the status with get. Release follows the delete-once pattern shared by
 * these wrappers.
 */
package com.norlavik.locator;

public class CppFutureOfCacheManagerStatus {
  private transient long cPtr;
  protected transient boolean swigCMemOwn;

  protected CppFutureOfCacheManagerStatus(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CppFutureOfCacheManagerStatus obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppFutureOfCacheManagerStatus(cPtr);
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof CppFutureOfCacheManagerStatus)
      equal = ((CppFutureOfCacheManagerStatus)obj).cPtr == this.cPtr;
    return equal;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public CppFutureOfCacheManagerStatus() {
    this(indoorslocatorJNI.new_CppFutureOfCacheManagerStatus__SWIG_0(), true);
  }

  /**
   * Passes only the argument's handle, so the argument's wrapper keeps its own ownership, while
   * this new wrapper owns the future it creates.
   */
  public CppFutureOfCacheManagerStatus(SWIGTYPE_p_std__shared_ptrT_indoors__IFutureT_indoors__CacheManagerStatus_t_t status_result) {
    this(indoorslocatorJNI.new_CppFutureOfCacheManagerStatus__SWIG_1(SWIGTYPE_p_std__shared_ptrT_indoors__IFutureT_indoors__CacheManagerStatus_t_t.getCPtr(status_result)), true);
  }

  /**
   * The int reply goes through CacheManagerStatus.swigToEnum, so a value outside 0 to 5 throws
   * IllegalArgumentException.
   */
  public CacheManagerStatus get() {
    return CacheManagerStatus.swigToEnum(indoorslocatorJNI.CppFutureOfCacheManagerStatus_get(cPtr, this));
  }

  public boolean valid() {
    return indoorslocatorJNI.CppFutureOfCacheManagerStatus_valid(cPtr, this);
  }

  public void wait_complete() {
    indoorslocatorJNI.CppFutureOfCacheManagerStatus_wait_complete(cPtr, this);
  }

  /**
   * timeoutMilliseconds is forwarded as a long, and the int reply is mapped through
   * FutureStatus.swigToEnum.
   */
  public FutureStatus wait_for(long timeoutMilliseconds) {
    return FutureStatus.swigToEnum(indoorslocatorJNI.CppFutureOfCacheManagerStatus_wait_for(cPtr, this, timeoutMilliseconds));
  }

}
