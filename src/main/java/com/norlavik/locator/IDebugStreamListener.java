/*
 * Base class for receiving debug stream values as category and data string pairs. The public
 * constructor creates a native listener and connects this Java object as its SWIG director, so a
 * Java subclass's valueAdded can be called from native code. The ownership methods keep the Java
 * flag and the native side agreeing on who frees the object.
 */
package com.norlavik.locator;

public class IDebugStreamListener {
  protected transient boolean swigCMemOwn;
  private transient long cPointer;
  
  protected IDebugStreamListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    cPointer = cPtr;
  }

  protected static long getCPtr(IDebugStreamListener obj) {
    return (obj == null) ? 0 : obj.cPointer;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native listener only if owned, clearing the flag first, so repeated calls after the
   * first only zero the pointer.
   */
  public synchronized void delete() {
    if (cPointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_IDebugStreamListener(cPointer);
      }
      cPointer = 0;
    }
  }

  /**
   * Ownership is dropped before delete, so this path never frees the native object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Java stops owning the native listener, and native code is told with false.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    indoorslocatorJNI.IDebugStreamListener_change_ownership(this, cPointer, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorslocatorJNI.IDebugStreamListener_change_ownership(this, cPointer, true);
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IDebugStreamListener)
      equal = ((IDebugStreamListener)obj).cPointer == this.cPointer;
    return equal;
  }

  public int hashCode() {
    return (int)cPointer;
  }

  public void valueAdded(String category, String data) {
    // category and data are passed through unchanged, with this object alongside the pointer as in
    // every native call here.
    indoorslocatorJNI.IDebugStreamListener_valueAdded(cPointer, this, category, data);
  }

  public IDebugStreamListener() {
    // The director connect call needs the pointer and flag stored by this(...), so it must come
    // second.
    this(indoorslocatorJNI.new_IDebugStreamListener(), true);
    indoorslocatorJNI.IDebugStreamListener_director_connect(this, cPointer, swigCMemOwn, true);
  }

}
