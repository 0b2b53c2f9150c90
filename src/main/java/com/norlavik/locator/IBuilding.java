/*
 * Wraps a native building record through JNI. Every getter and setter forwards the held native
 * pointer and this object to a matching indoorslocatorJNI call, so reads and writes act on native
 * state rather than on Java fields. The constructor gives the base class an upcast pointer and
 * keeps the original for its own calls. delete clears this class's pointer first and then runs the
 * base delete.
 */
package com.norlavik.locator;

public class IBuilding extends INativeObject {
  /**
   * Native address used by every accessor; once delete sets it to zero, accessors pass zero to
   * native code.
   */
  private transient long cPointer;
  
  protected IBuilding(long cPtr, boolean cMemoryOwn) {
    super(indoorslocatorJNI.IBuilding_SWIGUpcast(cPtr), cMemoryOwn);
    cPointer = cPtr;
  }

  /**
   * A null building maps to 0, so callers can pass "no building" as a null native pointer.
   */
  protected static long getCPtr(IBuilding obj) {
    return (obj == null) ? 0 : obj.cPointer;
  }

  /**
   * An earlier explicit delete has already set cPointer to zero, so running delete again here
   * skips the native free.
   */
  protected void finalize() {
    delete();
  }

  /**
   * The native object is freed only when this wrapper owns it. The flag is cleared first, so a
   * repeated call frees nothing, and the pointer is zeroed in both cases.
   */
  public synchronized void delete() {
    if (cPointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_IBuilding(cPointer);
      }
      cPointer = 0;
    }
    super.delete();
  }

  /**
   * Equality is identity of the native address, so two wrappers around one native building compare
   * equal.
   */
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IBuilding)
      equal = ((IBuilding)obj).cPointer == this.cPointer;
    return equal;
  }

  /**
   * Only the low 32 bits of the address are kept, so 0x100000010 hashes to 16; equal pointers
   * still give equal hashes, which keeps this consistent with equals.
   */
  public int hashCode() {
    return (int)cPointer;
  }

  public long getDBId() {
    return indoorslocatorJNI.IBuilding_getDBId(cPointer, this);
  }

  public void setDBId(long dbId) {
    indoorslocatorJNI.IBuilding_setDBId(cPointer, this, dbId);
  }

  public String getName() {
    return indoorslocatorJNI.IBuilding_getName(cPointer, this);
  }

  public void setName(String name) {
    indoorslocatorJNI.IBuilding_setName(cPointer, this, name);
  }

  public double getLonOrigin() {
    return indoorslocatorJNI.IBuilding_getLonOrigin(cPointer, this);
  }

  public void setLonOrigin(double lonOrigin) {
    indoorslocatorJNI.IBuilding_setLonOrigin(cPointer, this, lonOrigin);
  }

  public double getLatOrigin() {
    return indoorslocatorJNI.IBuilding_getLatOrigin(cPointer, this);
  }

  public void setLatOrigin(double latOrigin) {
    indoorslocatorJNI.IBuilding_setLatOrigin(cPointer, this, latOrigin);
  }

  public float getRotation() {
    return indoorslocatorJNI.IBuilding_getRotation(cPointer, this);
  }

  public void setRotation(float rotation) {
    indoorslocatorJNI.IBuilding_setRotation(cPointer, this, rotation);
  }

  public String getDescription() {
    return indoorslocatorJNI.IBuilding_getDescription(cPointer, this);
  }

  public void setDescription(String description) {
    indoorslocatorJNI.IBuilding_setDescription(cPointer, this, description);
  }

  public boolean isNoIPSBuilding() {
    return indoorslocatorJNI.IBuilding_isNoIPSBuilding(cPointer, this);
  }

  /**
   * The true flag marks the returned BuildingUid as the owner of the native object it receives.
   */
  public BuildingUid getUid() {
    return new BuildingUid(indoorslocatorJNI.IBuilding_getUid(cPointer, this), true);
  }

}
