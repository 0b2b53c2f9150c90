/*
 * Base class for context change callbacks. The public constructor creates a native listener and
 * connects this Java object as its SWIG director, so native calls can reach a Java subclass's
 * update. The ownership methods set the Java flag and then tell native code, which keeps both
 * sides agreeing on who frees the object.
 */
package com.norlavik.locator;

public class IContextListener {
  protected transient boolean swigCMemOwn;
  private transient long cPointer;
  
  protected IContextListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    cPointer = cPtr;
  }

  protected static long getCPtr(IContextListener obj) {
    return (obj == null) ? 0 : obj.cPointer;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_IContextListener(cPointer);
      }
      cPointer = 0;
    }
  }

  /**
   * Ownership is cleared first, so the following delete leaves the native listener alive and only
   * zeroes the pointer.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    indoorslocatorJNI.IContextListener_change_ownership(this, cPointer, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorslocatorJNI.IContextListener_change_ownership(this, cPointer, true);
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IContextListener)
      equal = ((IContextListener)obj).cPointer == this.cPointer;
    return equal;
  }

  public int hashCode() {
    return (int)cPointer;
  }

  public void update(ContextType type, boolean updated, boolean reset) {
    // type is sent as its swigValue, so a null type throws NullPointerException; updated and reset
    // are forwarded unchanged.
    indoorslocatorJNI.IContextListener_update(cPointer, this, type.swigValue(), updated, reset);
  }

  public IContextListener() {
    // Connecting needs the pointer and ownership flag that this(...) has just stored.
    this(indoorslocatorJNI.new_IContextListener(), true);
    indoorslocatorJNI.IContextListener_director_connect(this, cPointer, swigCMemOwn, true);
  }

}
