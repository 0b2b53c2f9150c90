/*
 * A native mock clock reached through the IClock wrapper type. It lets Java set the current time,
 * change the speed, start or stop the clock, and read the time through now.
 */
package com.norlavik.locator;

public class MockClock extends IClock {
  private transient long swigCPtr;

  protected MockClock(long cPtr, boolean cMemoryOwn)
  {
    // The base wrapper gets the address converted to the IClock type with the same ownership,
    // while this class keeps the original address for its own calls.
    super(indoorslocatorJNI.MockClock_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MockClock obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_MockClock(swigCPtr);
      }
      swigCPtr = 0;
    }
    // The ownership flag is the inherited one, so after an owned free it is already false when the
    // base delete runs.
    super.delete();
  }

  public boolean equals(Object obj) {
    return (obj instanceof MockClock) &&
        (((MockClock)obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int)swigCPtr;
  }

  public static String getNAME() {
    return indoorslocatorJNI.MockClock_NAME_get();
  }

  public MockClock(double nowSeconds) {
    this(indoorslocatorJNI.new_MockClock__SWIG_0(nowSeconds), true);
  }

  public MockClock() {
    this(indoorslocatorJNI.new_MockClock__SWIG_1(), true);
  }

  public Time now() {
    // Each call wraps a fresh Time that the caller owns and can delete independently of the clock.
    return new Time(indoorslocatorJNI.MockClock_now(swigCPtr, this), true);
  }

  public String getClockName() {
    return indoorslocatorJNI.MockClock_getClockName(swigCPtr, this);
  }

  public void start(double speedup) {
    indoorslocatorJNI.MockClock_start__SWIG_0(swigCPtr, this, speedup);
  }

  public void start() {
    indoorslocatorJNI.MockClock_start__SWIG_1(swigCPtr, this);
  }

  public void stop() {
    indoorslocatorJNI.MockClock_stop(swigCPtr, this);
  }

  public void setNow(Time time) {
    indoorslocatorJNI.MockClock_setNow(swigCPtr, this, Time.getCPtr(time), time);
  }

  public void setSpeed(double speedup) {
    indoorslocatorJNI.MockClock_setSpeed(swigCPtr, this, speedup);
  }

}
