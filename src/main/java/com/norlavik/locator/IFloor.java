/*
 * Wraps a native floor record through JNI. Each getter and setter forwards the held pointer and
 * this object to a matching indoorslocatorJNI call, so the values live in native state. The
 * origin, width and height values and the level are ints, while the id is a long. The constructor
 * gives the base class an upcast pointer and keeps the original for its own calls. delete clears
 * this class's pointer and then runs the base delete.
 */
package com.norlavik.locator;

public class IFloor extends INativeObject {
  /**
   * Native address used by every accessor here; once delete sets it to zero, accessors pass zero
   * to native code.
   */
  private transient long cPointer;
  
  protected IFloor(long cPtr, boolean cMemoryOwn) {
    super(indoorslocatorJNI.IFloor_SWIGUpcast(cPtr), cMemoryOwn);
    cPointer = cPtr;
  }

  /**
   * A null floor maps to pointer 0.
   */
  protected static long getCPtr(IFloor obj) {
    return (obj == null) ? 0 : obj.cPointer;
  }

  protected void finalize() {
    delete();
  }

  /**
   * The free happens only when the inherited ownership flag is set, and the flag is cleared first.
   * The base delete always runs afterwards, whether or not this pointer was already zero.
   */
  public synchronized void delete() {
    if (cPointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_IFloor(cPointer);
      }
      cPointer = 0;
    }
    super.delete();
  }

  /**
   * Equality compares native addresses, so separate wrappers around the same native floor are
   * equal.
   */
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IFloor)
      equal = ((IFloor)obj).cPointer == this.cPointer;
    return equal;
  }

  /**
   * The cast keeps only the low 32 bits of the address, so 0x100000010 gives 16; equal pointers
   * still hash equally.
   */
  public int hashCode() {
    return (int)cPointer;
  }

  public long getDBId() {
    return indoorslocatorJNI.IFloor_getDBId(cPointer, this);
  }

  public void setDBId(long dbId) {
    indoorslocatorJNI.IFloor_setDBId(cPointer, this, dbId);
  }

  public int getMmLeftOrigin() {
    return indoorslocatorJNI.IFloor_getMmLeftOrigin(cPointer, this);
  }

  /**
   * The int is forwarded unchanged; any range checking happens only on the native side, not here.
   */
  public void setMmLeftOrigin(int mmLeft) {
    indoorslocatorJNI.IFloor_setMmLeftOrigin(cPointer, this, mmLeft);
  }

  public int getMmTopOrigin() {
    return indoorslocatorJNI.IFloor_getMmTopOrigin(cPointer, this);
  }

  public void setMmTopOrigin(int mmTop) {
    indoorslocatorJNI.IFloor_setMmTopOrigin(cPointer, this, mmTop);
  }

  public int getMmWidth() {
    return indoorslocatorJNI.IFloor_getMmWidth(cPointer, this);
  }

  public void setMmWidth(int mmWidth) {
    indoorslocatorJNI.IFloor_setMmWidth(cPointer, this, mmWidth);
  }

  public int getMmHeight() {
    return indoorslocatorJNI.IFloor_getMmHeight(cPointer, this);
  }

  public void setMmHeight(int mmHeight) {
    indoorslocatorJNI.IFloor_setMmHeight(cPointer, this, mmHeight);
  }

  public String getName() {
    return indoorslocatorJNI.IFloor_getName(cPointer, this);
  }

  public void setName(String name) {
    indoorslocatorJNI.IFloor_setName(cPointer, this, name);
  }

  public String getDescription() {
    return indoorslocatorJNI.IFloor_getDescription(cPointer, this);
  }

  public void setDescription(String description) {
    indoorslocatorJNI.IFloor_setDescription(cPointer, this, description);
  }

  /**
   * Returned as an int straight from native code, with no mapping applied here.
   */
  public int getLevel() {
    return indoorslocatorJNI.IFloor_getLevel(cPointer, this);
  }

  public void setLevel(int level) {
    indoorslocatorJNI.IFloor_setLevel(cPointer, this, level);
  }

}
