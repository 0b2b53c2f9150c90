package com.norlavik.locator;

/**
 * A duration or point in time of the locator engine, in milliseconds.
 */
public class Time {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Time(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Time obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_Time(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof Time) && (((Time) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }

  public static Time inMilliseconds(long milliseconds) {
    return new Time(indoorslocatorJNI.Time_inMilliseconds(milliseconds), true);
  }
}
