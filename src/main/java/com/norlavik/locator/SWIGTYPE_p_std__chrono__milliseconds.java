/*
 * Opaque native pointer holder without a release method. getCPtr maps null to zero and the
 * ownership flag is ignored.
 */
package com.norlavik.locator;

public class SWIGTYPE_p_std__chrono__milliseconds {
  private transient long nativePointer;

  protected SWIGTYPE_p_std__chrono__milliseconds(long cptr, boolean cMemoryOwn) {
    nativePointer = cptr;
  }

  protected SWIGTYPE_p_std__chrono__milliseconds() {
    nativePointer = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_std__chrono__milliseconds obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }
}
