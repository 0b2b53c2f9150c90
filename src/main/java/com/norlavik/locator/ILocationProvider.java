/*
 * Wraps a native location provider that can also be subclassed from Java: the public constructor
 * creates the native object and connects this Java object as its SWIG director. Callers turn the
 * operating system's localization on and off, check whether it is enabled or available, and add or
 * remove ILocationProviderListener objects. Each status result is mapped from a native integer
 * through LocationStatus.swigToEnum. The ownership methods move responsibility for freeing the
 * native object between the Java and native sides.
 */
package com.norlavik.locator;

public class ILocationProvider {
  protected transient boolean swigCMemOwn;
  private transient long cPointer;
  
  protected ILocationProvider(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    cPointer = cPtr;
  }

  protected static long getCPtr(ILocationProvider obj) {
    return (obj == null) ? 0 : obj.cPointer;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native provider only if owned, clearing the flag first so a second call only zeroes
   * the pointer.
   */
  public synchronized void delete() {
    if (cPointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_ILocationProvider(cPointer);
      }
      cPointer = 0;
    }
  }

  /**
   * Ownership is cleared before delete, so this path leaves the native provider alive.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Java stops owning the native provider, and native code is told with false.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    indoorslocatorJNI.ILocationProvider_change_ownership(this, cPointer, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorslocatorJNI.ILocationProvider_change_ownership(this, cPointer, true);
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof ILocationProvider)
      equal = ((ILocationProvider)obj).cPointer == this.cPointer;
    return equal;
  }

  public int hashCode() {
    return (int)cPointer;
  }

  public LocationStatus initialize() {
    return LocationStatus.swigToEnum(indoorslocatorJNI.ILocationProvider_initialize(cPointer, this));
  }

  public LocationStatus enableOSLocalization(LocationAccuracy accuracy) {
    // accuracy is sent as its swigValue, so a null accuracy throws NullPointerException before
    // reaching native code.
    return LocationStatus.swigToEnum(indoorslocatorJNI.ILocationProvider_enableOSLocalization(cPointer, this, accuracy.swigValue()));
  }

  public LocationStatus disableOSLocalization() {
    return LocationStatus.swigToEnum(indoorslocatorJNI.ILocationProvider_disableOSLocalization(cPointer, this));
  }

  public boolean isOSLocalizationEnabled() {
    return indoorslocatorJNI.ILocationProvider_isOSLocalizationEnabled(cPointer, this);
  }

  public boolean isOSLocalizationAvailable() {
    return indoorslocatorJNI.ILocationProvider_isOSLocalizationAvailable(cPointer, this);
  }

  public LocationStatus registerListener(ILocationProviderListener listener) {
    // A null listener reaches native code as pointer 0, through getCPtr.
    return LocationStatus.swigToEnum(indoorslocatorJNI.ILocationProvider_registerListener(cPointer, this, ILocationProviderListener.getCPtr(listener), listener));
  }

  public LocationStatus deregisterListener(ILocationProviderListener listener) {
    // The listener is matched by its native pointer, so any wrapper around the registered native
    // listener identifies it.
    return LocationStatus.swigToEnum(indoorslocatorJNI.ILocationProvider_deregisterListener(cPointer, this, ILocationProviderListener.getCPtr(listener), listener));
  }

  public ILocationProvider() {
    // Connecting needs the pointer and ownership flag stored by this(...), so the order of these
    // two steps cannot be swapped.
    this(indoorslocatorJNI.new_ILocationProvider(), true);
    indoorslocatorJNI.ILocationProvider_director_connect(this, cPointer, swigCMemOwn, true);
  }

}
