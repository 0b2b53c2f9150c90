/*
 * Returned by SQLiteDataProvider.fetchNetwork as an opaque pointer. It has no element access and
 * no delete, and the ownership flag passed in is ignored.
 */
package com.norlavik.locator;

public class SWIGTYPE_p_std__vectorT_indoors__INetwork_p_t {
  private transient long nativePointer;

  protected SWIGTYPE_p_std__vectorT_indoors__INetwork_p_t(long cptr, boolean cMemoryOwn) {
    nativePointer = cptr;
  }

  protected SWIGTYPE_p_std__vectorT_indoors__INetwork_p_t() {
    nativePointer = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_std__vectorT_indoors__INetwork_p_t obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }
}
