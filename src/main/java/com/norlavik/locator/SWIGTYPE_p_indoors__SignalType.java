/*
 * Opaque native pointer holder. It ignores ownership and offers no delete, so the memory's
 * lifetime is managed elsewhere.
 */
package com.norlavik.locator;

public class SWIGTYPE_p_indoors__SignalType {
  private transient long nativePointer;

  protected SWIGTYPE_p_indoors__SignalType(long cptr, boolean cMemoryOwn) {
    nativePointer = cptr;
  }

  protected SWIGTYPE_p_indoors__SignalType() {
    nativePointer = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_indoors__SignalType obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }
}
