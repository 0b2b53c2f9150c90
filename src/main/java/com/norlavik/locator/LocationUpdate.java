/*
 * Extends Position with zone changes. It is built natively from a Position and a ZoneUpdate, and
 * reports newly entered, current and left zones as string vectors. It keeps its own pointer in
 * cPtr4 and gives Position an upcast pointer, so delete frees this level first and then calls
 * Position's delete with ownership cleared.
 */
package com.norlavik.locator;

public class LocationUpdate extends Position {
  private transient long cPtr4;
  
  protected LocationUpdate(long cPtr, boolean cMemoryOwn) {
    super(indoorslocatorJNI.LocationUpdate_SWIGUpcast(cPtr), cMemoryOwn);
    cPtr4 = cPtr;
  }

  protected static long getCPtr(LocationUpdate obj) {
    return (obj == null) ? 0 : obj.cPtr4;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPtr4 != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_LocationUpdate(cPtr4);
      }
      cPtr4 = 0;
    }
    super.delete();
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof LocationUpdate)
      equal = ((LocationUpdate)obj).cPtr4 == this.cPtr4;
    return equal;
  }

  public int hashCode() {
    return (int)cPtr4;
  }

  public LocationUpdate(Position p, ZoneUpdate zonedata) {
    this(indoorslocatorJNI.new_LocationUpdate(Position.getCPtr(p), p, ZoneUpdate.getCPtr(zonedata), zonedata), true);
  }

  public CppVectorOfStrings getNewZones() {
    // Each call returns a new vector wrapper that owns its native vector. That vector is freed on
    // its own delete or finalization, separately from this update.
    return new CppVectorOfStrings(indoorslocatorJNI.LocationUpdate_getNewZones(cPtr4, this), true);
  }

  public CppVectorOfStrings getCurrentZones() {
    return new CppVectorOfStrings(indoorslocatorJNI.LocationUpdate_getCurrentZones(cPtr4, this), true);
  }

  public CppVectorOfStrings getLeftZones() {
    return new CppVectorOfStrings(indoorslocatorJNI.LocationUpdate_getLeftZones(cPtr4, this), true);
  }

}
