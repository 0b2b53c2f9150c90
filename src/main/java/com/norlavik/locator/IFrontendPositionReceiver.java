/*
 * Base class for receiving position updates between onStart and onStop callbacks. The public
 * constructor creates a native receiver and connects this Java object as its SWIG director, so
 * native code can call a Java subclass's overrides. onUpdate passes a Coordinate2D by its native
 * pointer, together with two ints. The ownership methods move responsibility for freeing the
 * native receiver between the Java and native sides.
 */
package com.norlavik.locator;

public class IFrontendPositionReceiver {
  protected transient boolean swigCMemOwn;
  private transient long cPointer;
  
  protected IFrontendPositionReceiver(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    cPointer = cPtr;
  }

  protected static long getCPtr(IFrontendPositionReceiver obj) {
    return (obj == null) ? 0 : obj.cPointer;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native receiver only if owned, clearing the flag first so a repeated call only
   * zeroes the pointer.
   */
  public synchronized void delete() {
    if (cPointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_IFrontendPositionReceiver(cPointer);
      }
      cPointer = 0;
    }
  }

  /**
   * Ownership is cleared before delete, so this path only drops the pointer and does not free
   * native memory.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Java stops owning the native receiver, and native code is told of the change with false.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    indoorslocatorJNI.IFrontendPositionReceiver_change_ownership(this, cPointer, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorslocatorJNI.IFrontendPositionReceiver_change_ownership(this, cPointer, true);
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IFrontendPositionReceiver)
      equal = ((IFrontendPositionReceiver)obj).cPointer == this.cPointer;
    return equal;
  }

  public int hashCode() {
    return (int)cPointer;
  }

  public void onStart() {
    indoorslocatorJNI.IFrontendPositionReceiver_onStart(cPointer, this);
  }

  public void onUpdate(Coordinate2D position, int scale, int validAreaId) {
    // The position is passed both as its native pointer and as the wrapper itself; a null position
    // becomes pointer 0 through getCPtr.
    indoorslocatorJNI.IFrontendPositionReceiver_onUpdate(cPointer, this, Coordinate2D.getCPtr(position), position, scale, validAreaId);
  }

  public void onStop() {
    indoorslocatorJNI.IFrontendPositionReceiver_onStop(cPointer, this);
  }

  public IFrontendPositionReceiver() {
    // Connecting uses the pointer and ownership flag stored by this(...), so it must run after
    // that call.
    this(indoorslocatorJNI.new_IFrontendPositionReceiver(), true);
    indoorslocatorJNI.IFrontendPositionReceiver_director_connect(this, cPointer, swigCMemOwn, true);
  }

}
