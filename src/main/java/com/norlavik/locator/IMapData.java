/*
 * Wraps a native map-data object that also has an INativeObject base, keeping its own pointer
 * beside the upcast pointer the base holds. The DBId, MmPerPixelBase and MaxTileSize accessors
 * pass straight to indoorslocatorJNI with no Java-side checks. delete releases the derived object
 * first and then lets the base clear its copy.
 */
package com.norlavik.locator;

public class IMapData extends INativeObject {
  private transient long nativePtr;

  protected IMapData(long cPtr, boolean cMemoryOwn) {
    // The base receives the pointer returned by IMapData_SWIGUpcast, which need not equal cPtr, so
    // each class keeps the pointer its own native calls expect.
    super(indoorslocatorJNI.IMapData_SWIGUpcast(cPtr), cMemoryOwn);
    nativePtr = cPtr;
  }

  protected static long getCPtr(IMapData obj) {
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
        indoorslocatorJNI.delete_IMapData(nativePtr);
      }
      nativePtr = 0;
    }
    // If this class just freed the object, swigCMemOwn is already false here, so the base only
    // zeroes its pointer and does not call delete_INativeObject on the same object.
    super.delete();
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IMapData)
      equal = (((IMapData) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    return (int) this.nativePtr;
  }

  public long getDBId() {
    return indoorslocatorJNI.IMapData_getDBId(nativePtr, this);
  }

  public void setDBId(long DBIdin) {
    indoorslocatorJNI.IMapData_setDBId(nativePtr, this, DBIdin);
  }

  public double getMmPerPixelBase() {
    return indoorslocatorJNI.IMapData_getMmPerPixelBase(nativePtr, this);
  }

  public void serMmPerMixelBase(double mmPerPixelBasein) {
    indoorslocatorJNI.IMapData_serMmPerMixelBase(nativePtr, this, mmPerPixelBasein);
  }

  public int getMaxTileSize() {
    return indoorslocatorJNI.IMapData_getMaxTileSize(nativePtr, this);
  }

  public void setMaxTileSize(int maxTileSizein) {
    indoorslocatorJNI.IMapData_setMaxTileSize(nativePtr, this, maxTileSizein);
  }
}
