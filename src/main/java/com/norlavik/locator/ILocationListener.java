/*
 * Base class for location update callbacks. The public constructor creates a native listener and
 * connects this Java object as its SWIG director, so native code can deliver LocationUpdate
 * objects to a Java subclass's update. The ownership methods set the Java flag and then tell
 * native code, so both sides agree on who frees the listener.
 */
package com.norlavik.locator;

public class ILocationListener {
  protected transient boolean swigCMemOwn;
  private transient long cPointer;
  
  protected ILocationListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    cPointer = cPtr;
  }

  protected static long getCPtr(ILocationListener obj) {
    return (obj == null) ? 0 : obj.cPointer;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native listener only if owned; the flag is cleared first, so repeated calls only
   * zero the pointer.
   */
  public synchronized void delete() {
    if (cPointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_ILocationListener(cPointer);
      }
      cPointer = 0;
    }
  }

  /**
   * Dropping ownership first means the following delete never frees the native object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    indoorslocatorJNI.ILocationListener_change_ownership(this, cPointer, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorslocatorJNI.ILocationListener_change_ownership(this, cPointer, true);
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof ILocationListener)
      equal = ((ILocationListener)obj).cPointer == this.cPointer;
    return equal;
  }

  public int hashCode() {
    return (int)cPointer;
  }

  public void update(LocationUpdate data) {
    // data reaches native code as its pointer, and a null update becomes 0 through getCPtr.
    indoorslocatorJNI.ILocationListener_update(cPointer, this, LocationUpdate.getCPtr(data), data);
  }

  public ILocationListener() {
    // The connect call relies on the pointer and ownership flag that this(...) has just stored.
    this(indoorslocatorJNI.new_ILocationListener(), true);
    indoorslocatorJNI.ILocationListener_director_connect(this, cPointer, swigCMemOwn, true);
  }

}
