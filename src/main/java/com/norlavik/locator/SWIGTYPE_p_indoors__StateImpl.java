/*
 * Wraps a native pointer opaquely with no accessors or release. The ownership argument has no
 * effect.
 */
package com.norlavik.locator;

public class SWIGTYPE_p_indoors__StateImpl {
  private transient long nativePointer;

  protected SWIGTYPE_p_indoors__StateImpl(long cptr, boolean cMemoryOwn) {
    nativePointer = cptr;
  }

  protected SWIGTYPE_p_indoors__StateImpl() {
    nativePointer = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_indoors__StateImpl obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }
}
