/*
 * Opaque holder for a native pointer that exposes no elements. The ownership argument is ignored
 * and there is no delete.
 */
package com.norlavik.locator;

public class SWIGTYPE_p_std__listT_indoors__Position_t {
  private transient long nativePointer;

  protected SWIGTYPE_p_std__listT_indoors__Position_t(long cptr, boolean cMemoryOwn) {
    nativePointer = cptr;
  }

  protected SWIGTYPE_p_std__listT_indoors__Position_t() {
    nativePointer = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_std__listT_indoors__Position_t obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }
}
