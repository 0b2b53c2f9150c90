/*
 * Wraps a native sensor provider that a Java subclass can extend. initialize receives a listener;
 * sensors are switched on by type with a rate and batch time, or off by type or all at once; and
 * removeListener and hasSensor complete the set. Each status-returning call decodes the native int
 * through SensorStatus.swigToEnum. The public constructor creates, owns and connects the native
 * object.
 */
package com.norlavik.locator;

public class ISensorProvider {
  private transient long nativePtr;
  protected transient boolean swigCMemOwn;

  protected ISensorProvider(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(ISensorProvider obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (nativePtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_ISensorProvider(nativePtr);
      }
      nativePtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    indoorslocatorJNI.ISensorProvider_change_ownership(this, nativePtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorslocatorJNI.ISensorProvider_change_ownership(this, nativePtr, true);
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof ISensorProvider)
      equal = (((ISensorProvider) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    return (int) this.nativePtr;
  }

  public SensorStatus initialize(ISensorProviderListener listener) {
    // The listener is sent both as its raw pointer, 0 for null, and as the wrapper, so the native
    // side receives both forms.
    return SensorStatus.swigToEnum(indoorslocatorJNI.ISensorProvider_initialize(nativePtr, this, ISensorProviderListener.getCPtr(listener), listener));
  }

  public SensorStatus enableSensor(SensorType sensorType, int rate, int batchTime) {
    // rate and batchTime pass as plain ints with no Java-side range check, and sensorType becomes
    // its swigValue, so a null type throws NullPointerException.
    return SensorStatus.swigToEnum(indoorslocatorJNI.ISensorProvider_enableSensor(nativePtr, this, sensorType.swigValue(), rate, batchTime));
  }

  public SensorStatus removeListener(ISensorProviderListener listener) {
    return SensorStatus.swigToEnum(indoorslocatorJNI.ISensorProvider_removeListener(nativePtr, this, ISensorProviderListener.getCPtr(listener), listener));
  }

  public SensorStatus disableSensor(SensorType sensorType) {
    return SensorStatus.swigToEnum(indoorslocatorJNI.ISensorProvider_disableSensor(nativePtr, this, sensorType.swigValue()));
  }

  public SensorStatus disableAllSensors() {
    return SensorStatus.swigToEnum(indoorslocatorJNI.ISensorProvider_disableAllSensors(nativePtr, this));
  }

  public boolean hasSensor(SensorType type) {
    // hasSensor returns the native boolean directly rather than a SensorStatus.
    return indoorslocatorJNI.ISensorProvider_hasSensor(nativePtr, this, type.swigValue());
  }

  public ISensorProvider() {
    this(indoorslocatorJNI.new_ISensorProvider(), true);
    // The connect call must come after this(...), since it needs the nativePtr and swigCMemOwn
    // that call set.
    indoorslocatorJNI.ISensorProvider_director_connect(this, nativePtr, swigCMemOwn, true);
  }
}
