/*
 * Wraps a native sensor-provider listener. It offers single-sample delivery through gotData, a
 * transaction form made of openTransaction, gotDataInTransaction and closeTransaction, and a wake
 * call, all forwarded to indoorslocatorJNI. SensorData crosses as its raw pointer plus the
 * wrapper. Instances come only from the protected constructor over an existing pointer.
 */
package com.norlavik.locator;

public class ISensorProviderListener {
  private transient long nativePtr;
  protected transient boolean swigCMemOwn;

  protected ISensorProviderListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(ISensorProviderListener obj) {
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
        indoorslocatorJNI.delete_ISensorProviderListener(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof ISensorProviderListener)
      equal = (((ISensorProviderListener) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    return (int) this.nativePtr;
  }

  public void gotData(SensorData sensorData) {
    indoorslocatorJNI.ISensorProviderListener_gotData(nativePtr, this, SensorData.getCPtr(sensorData), sensorData);
  }

  public void openTransaction() {
    // The Java side keeps no transaction state: open, in-transaction data and close are each
    // forwarded on their own, so any pairing or order has to be kept by the caller and the native
    // code.
    indoorslocatorJNI.ISensorProviderListener_openTransaction(nativePtr, this);
  }

  public void gotDataInTransaction(SensorData sensorData) {
    indoorslocatorJNI.ISensorProviderListener_gotDataInTransaction(nativePtr, this, SensorData.getCPtr(sensorData), sensorData);
  }

  public void closeTransaction() {
    indoorslocatorJNI.ISensorProviderListener_closeTransaction(nativePtr, this);
  }

  public void wake() {
    indoorslocatorJNI.ISensorProviderListener_wake(nativePtr, this);
  }
}
