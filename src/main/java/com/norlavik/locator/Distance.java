/*
 * Wraps a native distance value by address; each accessor and setter calls indoorslocatorJNI with
 * the address and this object, taking or giving a double in meters, millimeters, kilometers, or a
 * DistanceUnit passed by its code. The constructors and static factories all return wrappers that
 * own their native value, which delete or finalize frees once.
 */
package com.norlavik.locator;

public class Distance {
  private transient long cPtr;
  protected transient boolean swigCMemOwn;

  protected Distance(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(Distance _this) {
    return (_this == null) ? 0 : _this.cPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized; clearing the owner flag first stops a direct call and the finalizer from both
   * freeing the value.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
	swigCMemOwn = false;
	indoorslocatorJNI.delete_Distance(cPtr);
      }
      cPtr = 0;
    }
  }

  /**
   * Compares native addresses only; the equals(Distance) overload below asks the native side
   * instead and is chosen only when the static type is Distance.
   */
  public boolean equals(Object _r) {
    if (_r instanceof Distance)
      return ((Distance) _r).cPtr == cPtr;
    else
      return false;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public Distance() {
    this(indoorslocatorJNI.new_Distance__SWIG_0(), true);
  }

  public Distance(double d, DistanceUnit unit) {
    // The unit crosses as its integer code, e.g. km as 2.
    this(indoorslocatorJNI.new_Distance__SWIG_1(d, unit.swigValue()), true);
  }

  public static Distance inMeters(double value) {
    return new Distance(indoorslocatorJNI.Distance_inMeters(value), true);
  }

  public static Distance inMillimeters(double value) {
    return new Distance(indoorslocatorJNI.Distance_inMillimeters(value), true);
  }

  public static Distance inKilometers(double value) {
    return new Distance(indoorslocatorJNI.Distance_inKilometers(value), true);
  }

  public static Distance zero() {
    return new Distance(indoorslocatorJNI.Distance_zero(), true);
  }

  public static Distance nan() {
    return new Distance(indoorslocatorJNI.Distance_nan(), true);
  }

  public void setMeters(double value) {
    indoorslocatorJNI.Distance_setMeters(cPtr, this, value);
  }

  public void setMillimeters(double value) {
    indoorslocatorJNI.Distance_setMillimeters(cPtr, this, value);
  }

  public void setKilometers(double value) {
    indoorslocatorJNI.Distance_setKilometers(cPtr, this, value);
  }

  public void set(double value, DistanceUnit unit) {
    indoorslocatorJNI.Distance_set(cPtr, this, value, unit.swigValue());
  }

  public double m() {
    return indoorslocatorJNI.Distance_m(cPtr, this);
  }

  public double mm() {
    return indoorslocatorJNI.Distance_mm(cPtr, this);
  }

  public double km() {
    return indoorslocatorJNI.Distance_km(cPtr, this);
  }

  public double get(DistanceUnit unit) {
    return indoorslocatorJNI.Distance_get(cPtr, this, unit.swigValue());
  }

  public boolean isZero() {
    return indoorslocatorJNI.Distance_isZero(cPtr, this);
  }

  public boolean isNan() {
    return indoorslocatorJNI.Distance_isNan(cPtr, this);
  }

  public boolean equals(Distance other) {
    // A null other is passed as address 0.
    return indoorslocatorJNI.Distance_equals(cPtr, this, Distance.getCPtr(other), other);
  }

}
