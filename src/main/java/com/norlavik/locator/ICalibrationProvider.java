/*
 * Wraps a native calibration provider that can also be subclassed from Java: the public
 * constructor creates the native object and connects this Java object as its SWIG director.
 * Callers add ICalibrationProviderListener objects through addListener and removeListener.
 * Requests go out through fetchCalibrationFromServer, and results are mapped back from native
 * integer codes to ErrorStatus. The ownership methods move responsibility for freeing the native
 * object between the Java and native sides.
 */
package com.norlavik.locator;

public class ICalibrationProvider {
  protected transient boolean swigCMemOwn;
  private transient long cPointer;
  
  protected ICalibrationProvider(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    cPointer = cPtr;
  }

  protected static long getCPtr(ICalibrationProvider obj) {
    return (obj == null) ? 0 : obj.cPointer;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only if owned, clearing the flag first so a repeated call only zeroes
   * the pointer.
   */
  public synchronized void delete() {
    if (cPointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_ICalibrationProvider(cPointer);
      }
      cPointer = 0;
    }
  }

  /**
   * Ownership is dropped before delete, so this path never frees the native object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Java stops owning the native object, and native code is told of the change with false.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    indoorslocatorJNI.ICalibrationProvider_change_ownership(this, cPointer, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorslocatorJNI.ICalibrationProvider_change_ownership(this, cPointer, true);
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof ICalibrationProvider)
      equal = ((ICalibrationProvider)obj).cPointer == this.cPointer;
    return equal;
  }

  public int hashCode() {
    return (int)cPointer;
  }

  public ErrorStatus initialize() {
    return ErrorStatus.swigToEnum(indoorslocatorJNI.ICalibrationProvider_initialize(cPointer, this));
  }

  public ErrorStatus addListener(ICalibrationProviderListener listener) {
    // A null listener reaches native code as pointer 0, through getCPtr.
    return ErrorStatus.swigToEnum(indoorslocatorJNI.ICalibrationProvider_addListener(cPointer, this, ICalibrationProviderListener.getCPtr(listener), listener));
  }

  public ErrorStatus removeListener(ICalibrationProviderListener listener) {
    // The listener is identified by its native pointer, so removing a different wrapper around the
    // same native object targets the same listener.
    return ErrorStatus.swigToEnum(indoorslocatorJNI.ICalibrationProvider_removeListener(cPointer, this, ICalibrationProviderListener.getCPtr(listener), listener));
  }

  public ErrorStatus fetchCalibrationFromServer(String server, String uuid, boolean force) {
    // server, uuid and force are forwarded unchanged, and the native status is mapped through
    // ErrorStatus.swigToEnum.
    return ErrorStatus.swigToEnum(indoorslocatorJNI.ICalibrationProvider_fetchCalibrationFromServer(cPointer, this, server, uuid, force));
  }

  public String getPathToCacheFile() {
    return indoorslocatorJNI.ICalibrationProvider_getPathToCacheFile(cPointer, this);
  }

  public ICalibrationProvider() {
    // The connect step uses the pointer and ownership flag that this(...) has just stored, so it
    // must follow that call.
    this(indoorslocatorJNI.new_ICalibrationProvider(), true);
    indoorslocatorJNI.ICalibrationProvider_director_connect(this, cPointer, swigCMemOwn, true);
  }

}
