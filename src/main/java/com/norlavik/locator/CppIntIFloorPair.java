/*
 * Wraps a handle to a pair of an int and an IFloor, with a getter and setter for each part.
 * Constructors make an empty pair, a pair from given parts, or a copy of another pair, and the new
 * wrapper owns each of them.
 */
package com.norlavik.locator;

public class CppIntIFloorPair {
  private transient long cPtr;
  protected transient boolean swigCMemOwn;

  protected CppIntIFloorPair(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(CppIntIFloorPair obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clears the flag before release and zeroes the handle either way, so a later finalize does
   * nothing.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppIntIFloorPair(cPtr);
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof CppIntIFloorPair)
      equal = ((CppIntIFloorPair)obj).cPtr == this.cPtr;
    return equal;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public CppIntIFloorPair() {
    this(indoorslocatorJNI.new_CppIntIFloorPair__SWIG_0(), true);
  }

  public CppIntIFloorPair(int x, IFloor y) {
    this(indoorslocatorJNI.new_CppIntIFloorPair__SWIG_1(x, IFloor.getCPtr(y), y), true);
  }

  /**
   * Passes only that's handle, so that keeps its own ownership, and the new wrapper owns the pair
   * it creates.
   */
  public CppIntIFloorPair(CppIntIFloorPair that) {
    this(indoorslocatorJNI.new_CppIntIFloorPair__SWIG_2(CppIntIFloorPair.getCPtr(that), that), true);
  }

  public void setFirst(int value) {
    indoorslocatorJNI.CppIntIFloorPair_first_set(cPtr, this, value);
  }

  public int getFirst() {
    return indoorslocatorJNI.CppIntIFloorPair_first_get(cPtr, this);
  }

  public void setSecond(IFloor value) {
    indoorslocatorJNI.CppIntIFloorPair_second_set(cPtr, this, IFloor.getCPtr(value), value);
  }

  /**
   * The local handle shadows the field. A 0 reply gives null, and any other reply gives a
   * non-owning IFloor whose delete never releases the floor.
   */
  public IFloor getSecond() {
    long cPtr = indoorslocatorJNI.CppIntIFloorPair_second_get(this.cPtr, this);
    return (cPtr == 0) ? null : new IFloor(cPtr, false);
  }

}
