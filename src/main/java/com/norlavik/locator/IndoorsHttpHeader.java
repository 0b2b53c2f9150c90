/*
 * Exposes a fixed set of native header constants through static getters. Each getter returns a
 * non-owning wrapper, or null when the native side returns address zero. Because these wrappers
 * own nothing, delete only clears their pointer. A wrapper marked as owner instead makes delete
 * throw, because the native destructor is not public.
 */
package com.norlavik.locator;

public class IndoorsHttpHeader {
  private transient long cPtr;
  protected transient boolean swigCMemOwn;
  
  protected IndoorsHttpHeader(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(IndoorsHttpHeader obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        // The flag is cleared before throwing, so a second delete on the same wrapper skips this
        // branch and zeroes the pointer.
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IndoorsHttpHeader)
      equal = ((IndoorsHttpHeader)obj).cPtr == this.cPtr;
    return equal;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  /**
   * Every call builds a new wrapper, so getAPI_KEY() == getAPI_KEY() is false even though equals
   * holds for the two results.
   */
  public static IndoorsHttpHeader getAPI_KEY() {
    long cPtr = indoorslocatorJNI.IndoorsHttpHeader_API_KEY_get();
    return (cPtr == 0) ? null : new IndoorsHttpHeader(cPtr, false);
  }

  public static IndoorsHttpHeader getMOBILE_UID() {
    long cPtr = indoorslocatorJNI.IndoorsHttpHeader_MOBILE_UID_get();
    return (cPtr == 0) ? null : new IndoorsHttpHeader(cPtr, false);
  }

  public static IndoorsHttpHeader getREQUEST_UUID() {
    long cPtr = indoorslocatorJNI.IndoorsHttpHeader_REQUEST_UUID_get();
    return (cPtr == 0) ? null : new IndoorsHttpHeader(cPtr, false);
  }

  public static IndoorsHttpHeader getCLIENT_TIME() {
    long cPtr = indoorslocatorJNI.IndoorsHttpHeader_CLIENT_TIME_get();
    return (cPtr == 0) ? null : new IndoorsHttpHeader(cPtr, false);
  }

  public String getName() {
    return indoorslocatorJNI.IndoorsHttpHeader_getName(cPtr, this);
  }

  /**
   * This overloads equals(Object) rather than overriding it. A call whose argument has static type
   * IndoorsHttpHeader compares natively, while collections and Object-typed calls use the address
   * comparison above.
   */
  public boolean equals(IndoorsHttpHeader other) {
    return indoorslocatorJNI.IndoorsHttpHeader_equals(cPtr, this, IndoorsHttpHeader.getCPtr(other), other);
  }

}
