/*
 * Wraps an existing native clock. now() returns a Time wrapper that owns its native result, and
 * getClockName returns the clock's name string from native code.
 */
package com.norlavik.locator;

public class IClock {
  protected transient boolean swigCMemOwn;
  private transient long cPointer;
  
  protected IClock(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    cPointer = cPtr;
  }

  protected static long getCPtr(IClock obj) {
    return (obj == null) ? 0 : obj.cPointer;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native clock only if owned, then zeroes the pointer so later calls do not free it
   * again.
   */
  public synchronized void delete() {
    if (cPointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_IClock(cPointer);
      }
      cPointer = 0;
    }
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IClock)
      equal = ((IClock)obj).cPointer == this.cPointer;
    return equal;
  }

  public int hashCode() {
    return (int)cPointer;
  }

  public Time now() {
    // The true flag makes the new Time wrapper the owner of the native object it receives.
    return new Time(indoorslocatorJNI.IClock_now(cPointer, this), true);
  }

  public String getClockName() {
    return indoorslocatorJNI.IClock_getClockName(cPointer, this);
  }

}
