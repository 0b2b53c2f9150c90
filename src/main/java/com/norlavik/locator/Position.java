package com.norlavik.locator;

/**
 * A position of the locator engine in its building: x, y and accuracy, and the floor level (base of
 * LocationUpdate).
 */
public class Position {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Position(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Position obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_Position(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof Position) && (((Position) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }

  public Distance getX() {
    return new Distance(indoorslocatorJNI.Position_x_get(swigCPtr, this), false);
  }

  public Distance getY() {
    return new Distance(indoorslocatorJNI.Position_y_get(swigCPtr, this), false);
  }

  public Distance getAccuracy() {
    return new Distance(indoorslocatorJNI.Position_accuracy_get(swigCPtr, this), false);
  }

  public int getFloor() {
    return indoorslocatorJNI.Position_floor_get(swigCPtr, this);
  }
}
