/*
 * Wraps a native hub built from an InputManager. Context and orientation listeners are registered
 * with it and removed from it by passing each listener's native pointer together with the Java
 * object. A hub made through the public constructor owns its native object and frees it on delete
 * or finalization.
 */
package com.norlavik.locator;

public class InformationHub {
  private transient long cPtr;
  protected transient boolean swigCMemOwn;
  
  protected InformationHub(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(InformationHub obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_InformationHub(cPtr);
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof InformationHub)
      equal = ((InformationHub)obj).cPtr == this.cPtr;
    return equal;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public InformationHub(InputManager __inputMgr) {
    // Passes both the manager's pointer and the manager object. A null manager becomes pointer
    // zero through getCPtr.
    this(indoorslocatorJNI.new_InformationHub(InputManager.getCPtr(__inputMgr), __inputMgr), true);
  }

  public void registerContextListener(IContextListener l) {
    // A null listener reaches native code as pointer zero.
    indoorslocatorJNI.InformationHub_registerContextListener(cPtr, this, IContextListener.getCPtr(l), l);
  }

  public void deregisterContextListener(IContextListener l) {
    indoorslocatorJNI.InformationHub_deregisterContextListener(cPtr, this, IContextListener.getCPtr(l), l);
  }

  public void registerOrientationListener(IOrientationListener l) {
    indoorslocatorJNI.InformationHub_registerOrientationListener(cPtr, this, IOrientationListener.getCPtr(l), l);
  }

  public void deregisterOrientationListener(IOrientationListener l) {
    indoorslocatorJNI.InformationHub_deregisterOrientationListener(cPtr, this, IOrientationListener.getCPtr(l), l);
  }

}
