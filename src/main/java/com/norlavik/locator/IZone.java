/*
 * Wraps a native zone record holding an id, name, description, speed, floor id and floor level.
 * Each accessor crosses into native code, so repeated reads are repeated JNI calls, and setters
 * change the native record directly. The constructor keeps this type's pointer and passes an
 * upcast pointer to INativeObject.
 */
package com.norlavik.locator;

public class IZone extends INativeObject {
  private transient long cPtr;
  
  protected IZone(long cPtr, boolean cMemoryOwn) {
    super(indoorslocatorJNI.IZone_SWIGUpcast(cPtr), cMemoryOwn);
    this.cPtr = cPtr;
  }

  protected static long getCPtr(IZone obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native free, so a later finalizer call or a second delete does
   * nothing here. The base wrapper then drops its own pointer.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_IZone(cPtr);
      }
      cPtr = 0;
    }
    super.delete();
  }

  /**
   * Two wrappers are equal only when they point at the same native zone. Two zones with identical
   * fields at different addresses are unequal.
   */
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IZone)
      equal = ((IZone)obj).cPtr == this.cPtr;
    return equal;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public long getDBId() {
    return indoorslocatorJNI.IZone_getDBId(cPtr, this);
  }

  public void setDBId(long _dbId) {
    indoorslocatorJNI.IZone_setDBId(cPtr, this, _dbId);
  }

  public String getName() {
    return indoorslocatorJNI.IZone_getName(cPtr, this);
  }

  public void setName(String _name) {
    indoorslocatorJNI.IZone_setName(cPtr, this, _name);
  }

  public String getDescription() {
    return indoorslocatorJNI.IZone_getDescription(cPtr, this);
  }

  public void setDescription(String _description) {
    indoorslocatorJNI.IZone_setDescription(cPtr, this, _description);
  }

  public double getSpeed() {
    return indoorslocatorJNI.IZone_getSpeed(cPtr, this);
  }

  public void setSpeed(double _speed) {
    indoorslocatorJNI.IZone_setSpeed(cPtr, this, _speed);
  }

  public long getFloorDBId() {
    return indoorslocatorJNI.IZone_getFloorDBId(cPtr, this);
  }

  public void setFloorDBId(long _floorDbId) {
    indoorslocatorJNI.IZone_setFloorDBId(cPtr, this, _floorDbId);
  }

  public int getFloorLevel() {
    return indoorslocatorJNI.IZone_getFloorLevel(cPtr, this);
  }

  public void setFloorLevel(int _floorLevel) {
    indoorslocatorJNI.IZone_setFloorLevel(cPtr, this, _floorLevel);
  }

}
