/*
 * Holds an opaque native pointer. The constructor ignores the ownership flag and there is no
 * delete, so nothing here frees memory.
 */
package com.norlavik.locator;

public class SWIGTYPE_p_indoors__BuildingManager {
  private transient long nativePointer;

  protected SWIGTYPE_p_indoors__BuildingManager(long cptr, boolean cMemoryOwn) {
    nativePointer = cptr;
  }

  protected SWIGTYPE_p_indoors__BuildingManager() {
    nativePointer = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_indoors__BuildingManager obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }
}
