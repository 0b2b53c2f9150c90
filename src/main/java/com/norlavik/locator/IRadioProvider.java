/*
 * Wraps a native radio provider that a Java subclass can extend. Initialization, adding and
 * removing listeners, and per-radio priority settings are each forwarded through
 * indoorslocatorJNI, and the native int result is decoded by RadioStatus.swigToEnum. The public
 * constructor creates, owns and connects the native object, and the ownership methods let Java
 * stop or resume freeing it.
 */
package com.norlavik.locator;

public class IRadioProvider {
  private transient long nativePtr;
  protected transient boolean swigCMemOwn;

  protected IRadioProvider(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(IRadioProvider obj) {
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
        indoorslocatorJNI.delete_IRadioProvider(nativePtr);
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
    indoorslocatorJNI.IRadioProvider_change_ownership(this, nativePtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorslocatorJNI.IRadioProvider_change_ownership(this, nativePtr, true);
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IRadioProvider)
      equal = (((IRadioProvider) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    return (int) this.nativePtr;
  }

  public RadioStatus initialize() {
    return RadioStatus.swigToEnum(indoorslocatorJNI.IRadioProvider_initialize(nativePtr, this));
  }

  public RadioStatus addListener(IRadioProviderListener listener) {
    // A null listener is sent as pointer 0 through getCPtr, and the status that results is decided
    // by the native side.
    return RadioStatus.swigToEnum(indoorslocatorJNI.IRadioProvider_addListener(nativePtr, this, IRadioProviderListener.getCPtr(listener), listener));
  }

  public RadioStatus removeListener(IRadioProviderListener listener) {
    return RadioStatus.swigToEnum(indoorslocatorJNI.IRadioProvider_removeListener(nativePtr, this, IRadioProviderListener.getCPtr(listener), listener));
  }

  public RadioStatus setRadioPriority(RadioType type, RadioPriority priority) {
    // Both enums are converted with swigValue() before the call, so a null type or priority throws
    // NullPointerException in Java.
    return RadioStatus.swigToEnum(indoorslocatorJNI.IRadioProvider_setRadioPriority(nativePtr, this, type.swigValue(), priority.swigValue()));
  }

  public IRadioProvider() {
    this(indoorslocatorJNI.new_IRadioProvider(), true);
    // Connecting after this(...) uses the freshly set pointer and ownership flag, so native code
    // can reach this instance's overrides.
    indoorslocatorJNI.IRadioProvider_director_connect(this, nativePtr, swigCMemOwn, true);
  }
}
