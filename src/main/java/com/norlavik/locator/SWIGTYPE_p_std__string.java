/*
 * Opaque holder for a native pointer with no way to read the text. It never frees memory.
 */
package com.norlavik.locator;

public class SWIGTYPE_p_std__string {
  private transient long nativePointer;

  protected SWIGTYPE_p_std__string(long cptr, boolean cMemoryOwn) {
    nativePointer = cptr;
  }

  protected SWIGTYPE_p_std__string() {
    nativePointer = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_std__string obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }
}
