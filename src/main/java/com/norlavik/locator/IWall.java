/*
 * Wraps a native wall record whose only exposed property is its database id, which is read and
 * written through JNI on every call. Ownership, deletion and address-based equality work as in the
 * other INativeObject wrappers.
 */
package com.norlavik.locator;

public class IWall extends INativeObject {
  private transient long cPtr;
  
  protected IWall(long cPtr, boolean cMemoryOwn) {
    super(indoorslocatorJNI.IWall_SWIGUpcast(cPtr), cMemoryOwn);
    this.cPtr = cPtr;
  }

  protected static long getCPtr(IWall obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_IWall(cPtr);
      }
      cPtr = 0;
    }
    super.delete();
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IWall)
      equal = ((IWall)obj).cPtr == this.cPtr;
    return equal;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public long getDBId() {
    return indoorslocatorJNI.IWall_getDBId(cPtr, this);
  }

  public void setDBId(long _dbId) {
    indoorslocatorJNI.IWall_setDBId(cPtr, this, _dbId);
  }

}
