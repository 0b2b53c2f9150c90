/*
 * Holds a native pointer as an opaque long. It offers no accessors and no delete, and ignores the
 * ownership flag, so release happens elsewhere.
 */
package com.norlavik.locator;

public class SWIGTYPE_p_std__shared_ptrT_indoors__proto__Recording_t {
  private transient long nativePointer;

  protected SWIGTYPE_p_std__shared_ptrT_indoors__proto__Recording_t(long cptr, boolean cMemoryOwn) {
    nativePointer = cptr;
  }

  protected SWIGTYPE_p_std__shared_ptrT_indoors__proto__Recording_t() {
    nativePointer = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_std__shared_ptrT_indoors__proto__Recording_t obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }
}
