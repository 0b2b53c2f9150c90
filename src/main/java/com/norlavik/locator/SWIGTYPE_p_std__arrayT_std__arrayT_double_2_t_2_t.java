/*
 * Holds a native pointer as an opaque long with no accessors. The constructor drops the ownership
 * flag and the class has no delete, so the pointee is never freed here.
 */
package com.norlavik.locator;

public class SWIGTYPE_p_std__arrayT_std__arrayT_double_2_t_2_t {
  private transient long nativePointer;

  protected SWIGTYPE_p_std__arrayT_std__arrayT_double_2_t_2_t(long cptr, boolean cMemoryOwn) {
    nativePointer = cptr;
  }

  protected SWIGTYPE_p_std__arrayT_std__arrayT_double_2_t_2_t() {
    nativePointer = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_std__arrayT_std__arrayT_double_2_t_2_t obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }
}
