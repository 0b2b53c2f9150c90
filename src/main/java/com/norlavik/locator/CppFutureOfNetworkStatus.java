/*
 * Wraps a handle to a future of NetworkStatus, offering valid, wait_complete, wait_for with a
 * millisecond timeout, and get. It uses the same handle and delete-once ownership as the
 * CacheManagerStatus future.
 */
package com.norlavik.locator;

public class CppFutureOfNetworkStatus {
  private transient long cPtr;
  protected transient boolean swigCMemOwn;

  protected CppFutureOfNetworkStatus(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CppFutureOfNetworkStatus obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppFutureOfNetworkStatus(cPtr);
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof CppFutureOfNetworkStatus)
      equal = ((CppFutureOfNetworkStatus)obj).cPtr == this.cPtr;
    return equal;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public CppFutureOfNetworkStatus() {
    this(indoorslocatorJNI.new_CppFutureOfNetworkStatus__SWIG_0(), true);
  }

  /**
   * Only the argument's handle is passed, so the argument's wrapper keeps its ownership, and this
   * wrapper owns the new future.
   */
  public CppFutureOfNetworkStatus(SWIGTYPE_p_std__shared_ptrT_indoors__IFutureT_indoors__NetworkStatus_t_t status_result) {
    this(indoorslocatorJNI.new_CppFutureOfNetworkStatus__SWIG_1(SWIGTYPE_p_std__shared_ptrT_indoors__IFutureT_indoors__NetworkStatus_t_t.getCPtr(status_result)), true);
  }

  /**
   * Maps the int reply through NetworkStatus.swigToEnum, which rejects unknown values with an
   * exception.
   */
  public NetworkStatus get() {
    return NetworkStatus.swigToEnum(indoorslocatorJNI.CppFutureOfNetworkStatus_get(cPtr, this));
  }

  public boolean valid() {
    return indoorslocatorJNI.CppFutureOfNetworkStatus_valid(cPtr, this);
  }

  public void wait_complete() {
    indoorslocatorJNI.CppFutureOfNetworkStatus_wait_complete(cPtr, this);
  }

  /**
   * The reply becomes a FutureStatus through swigToEnum, and the timeout is passed unchanged.
   */
  public FutureStatus wait_for(long timeoutMilliseconds) {
    return FutureStatus.swigToEnum(indoorslocatorJNI.CppFutureOfNetworkStatus_wait_for(cPtr, this, timeoutMilliseconds));
  }

}
