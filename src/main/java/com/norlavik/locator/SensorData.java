/*
 * Holds one sensor reading in native memory: type, accuracy, timestamp and float values, each read
 * and written through indoorslocatorJNI with the held pointer. Enums cross as ints via swigValue
 * and swigToEnum. Objects built by the public constructors own their native memory and release it
 * on delete or finalize.
 */
package com.norlavik.locator;

public class SensorData {
  protected transient boolean swigCMemOwn;
  private transient long nativePointer;

  protected SensorData(long cptr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePointer = cptr;
  }

  protected static long getCPtr(SensorData obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (nativePointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_SensorData(nativePointer);
      }
      nativePointer = 0;
    }
  }

  @Override
  public boolean equals(Object obj) {
    return ((obj instanceof SensorData) && (((SensorData) obj).nativePointer == nativePointer));
  }

  @Override
  public int hashCode() {
    return (int) nativePointer;
  }

  public SensorData() {
    this(indoorslocatorJNI.new_SensorData__SWIG_0(), true);
  }

  /**
   * Builds a new owning object from data's pointer; data's own wrapper and ownership are
   * unchanged.
   */
  public SensorData(SensorData data) {
    this(indoorslocatorJNI.new_SensorData__SWIG_1(getCPtr(data), data), true);
  }

  /**
   * Each enum is converted with swigValue, so a null type or accuracy throws NullPointerException
   * before any native call.
   */
  public SensorData(SensorType type, SensorAccuracy accuracy, Time timestamp, CppVectorOfFloats values) {
    this(indoorslocatorJNI.new_SensorData__SWIG_2(type.swigValue(), accuracy.swigValue(), Time.getCPtr(timestamp), timestamp, CppVectorOfFloats.getCPtr(values), values), true);
  }

  public void setType(SensorType value) {
    indoorslocatorJNI.SensorData_type_set(nativePointer, this, value.swigValue());
  }

  /**
   * Throws IllegalArgumentException if native code returns an int that matches no SensorType
   * constant.
   */
  public SensorType getType() {
    return SensorType.swigToEnum(indoorslocatorJNI.SensorData_type_get(nativePointer, this));
  }

  public void setAccuracy(SensorAccuracy value) {
    indoorslocatorJNI.SensorData_accuracy_set(nativePointer, this, value.swigValue());
  }

  public SensorAccuracy getAccuracy() {
    return SensorAccuracy.swigToEnum(indoorslocatorJNI.SensorData_accuracy_get(nativePointer, this));
  }

  public void setTimestamp(Time value) {
    indoorslocatorJNI.SensorData_timestamp_set(nativePointer, this, Time.getCPtr(value), value);
  }

  /**
   * Returns a wrapper made with ownership false, so deleting it frees nothing; a zero pointer maps
   * to null.
   */
  public Time getTimestamp() {
    long cPtr = indoorslocatorJNI.SensorData_timestamp_get(nativePointer, this);
    return (cPtr == 0) ? null : new Time(cPtr, false);
  }

  public void setValues(CppVectorOfFloats value) {
    indoorslocatorJNI.SensorData_values_set(nativePointer, this, CppVectorOfFloats.getCPtr(value), value);
  }

  public CppVectorOfFloats getValues() {
    long cPtr = indoorslocatorJNI.SensorData_values_get(nativePointer, this);
    return (cPtr == 0) ? null : new CppVectorOfFloats(cPtr, false);
  }

}
