/*
 * Base wrapper for native objects, holding the pointer and the ownership flag that IMapData and
 * IMapPoint reach through super calls. delete frees the native object only when it is owned,
 * whereas destroy forwards a native destroy call and leaves both the pointer and the flag
 * unchanged.
 */
package com.norlavik.locator;

public class INativeObject {
  private transient long nativePtr;
  protected transient boolean swigCMemOwn;

  protected INativeObject(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(INativeObject obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (nativePtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_INativeObject(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof INativeObject)
      equal = (((INativeObject) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    return (int) this.nativePtr;
  }

  public void destroy() {
    indoorslocatorJNI.INativeObject_destroy(nativePtr, this);
  }

  public INativeObject() {
    // The public constructor creates a fresh native object and marks it owned, so delete or
    // finalize will later free it.
    this(indoorslocatorJNI.new_INativeObject(), true);
  }
}
