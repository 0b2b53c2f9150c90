/*
 * Keeps a native pointer as an opaque long so it can be passed back through JNI. The constructor
 * discards the ownership flag and the class defines no delete, so this object never releases the
 * pointee.
 */
package com.norlavik.locator;

public class SWIGTYPE_p_std__shared_ptrT_indoors__IFutureT_indoors__CacheManagerStatus_t_t {
  private transient long nativePointer;

  protected SWIGTYPE_p_std__shared_ptrT_indoors__IFutureT_indoors__CacheManagerStatus_t_t(long cptr, boolean cMemoryOwn) {
    nativePointer = cptr;
  }

  protected SWIGTYPE_p_std__shared_ptrT_indoors__IFutureT_indoors__CacheManagerStatus_t_t() {
    nativePointer = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_std__shared_ptrT_indoors__IFutureT_indoors__CacheManagerStatus_t_t obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }
}
