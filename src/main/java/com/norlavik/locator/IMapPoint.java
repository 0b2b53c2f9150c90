/*
 * Wraps a native map point with an INativeObject base, exposing a DBId, a sort order and integer x
 * and y values. Each is read and written through indoorslocatorJNI with no Java-side range checks.
 * The derived and base wrappers each keep the pointer suited to their own native calls, and delete
 * frees through the derived one before the base clears its copy.
 */
package com.norlavik.locator;

public class IMapPoint extends INativeObject {
  private transient long nativePtr;

  protected IMapPoint(long cPtr, boolean cMemoryOwn) {
    // cPtr is stored here, while the base gets the upcast form of it. Both refer to one native
    // object, and only one of the two delete paths frees it.
    super(indoorslocatorJNI.IMapPoint_SWIGUpcast(cPtr), cMemoryOwn);
    nativePtr = cPtr;
  }

  protected static long getCPtr(IMapPoint obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  @Override
  public synchronized void delete() {
    if (nativePtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_IMapPoint(nativePtr);
      }
      nativePtr = 0;
    }
    // The base delete runs last, after ownership has been cleared, so it only zeroes the base
    // pointer; when the wrapper never owned the object, neither level frees it.
    super.delete();
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IMapPoint)
      equal = (((IMapPoint) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    return (int) this.nativePtr;
  }

  public long getDBId() {
    return indoorslocatorJNI.IMapPoint_getDBId(nativePtr, this);
  }

  public void setDBId(long DBIdin) {
    indoorslocatorJNI.IMapPoint_setDBId(nativePtr, this, DBIdin);
  }

  public int getSortOrder() {
    return indoorslocatorJNI.IMapPoint_getSortOrder(nativePtr, this);
  }

  public void setSortOrder(int sortOrderin) {
    indoorslocatorJNI.IMapPoint_setSortOrder(nativePtr, this, sortOrderin);
  }

  public int getX() {
    return indoorslocatorJNI.IMapPoint_getX(nativePtr, this);
  }

  public void setX(int xin) {
    indoorslocatorJNI.IMapPoint_setX(nativePtr, this, xin);
  }

  public int getY() {
    return indoorslocatorJNI.IMapPoint_getY(nativePtr, this);
  }

  public void setY(int yin) {
    indoorslocatorJNI.IMapPoint_setY(nativePtr, this, yin);
  }
}
