/*
 * Wraps an existing native cache manager; Java code here has no public constructor, only a
 * protected one that takes a pointer and an ownership flag. Each call forwards the pointer through
 * JNI. initialize hands over an InputManager's native pointer, and the other calls take a building
 * id or no argument.
 */
package com.norlavik.locator;

public class ICacheManager {
  /**
   * When true, delete frees the native object; when false, delete only drops the pointer.
   */
  protected transient boolean swigCMemOwn;
  private transient long cPointer;
  
  protected ICacheManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    cPointer = cPtr;
  }

  protected static long getCPtr(ICacheManager obj) {
    return (obj == null) ? 0 : obj.cPointer;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only when this wrapper owns it, clearing the flag first so a second
   * call does nothing but zero the pointer again.
   */
  public synchronized void delete() {
    if (cPointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_ICacheManager(cPointer);
      }
      cPointer = 0;
    }
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof ICacheManager)
      equal = ((ICacheManager)obj).cPointer == this.cPointer;
    return equal;
  }

  public int hashCode() {
    return (int)cPointer;
  }

  public void initialize(InputManager manager) {
    // getCPtr turns a null manager into 0, which is the pointer the native side then receives.
    indoorslocatorJNI.ICacheManager_initialize(cPointer, this, InputManager.getCPtr(manager), manager);
  }

  public boolean isBuildingAvailable(long buildingId) {
    return indoorslocatorJNI.ICacheManager_isBuildingAvailable(cPointer, this, buildingId);
  }

  public CacheManagerStatus loadBuilding(long buildingId, boolean deferAreaDownload) {
    // The native integer result is mapped through CacheManagerStatus.swigToEnum; deferAreaDownload
    // is forwarded unchanged.
    return CacheManagerStatus.swigToEnum(indoorslocatorJNI.ICacheManager_loadBuilding(cPointer, this, buildingId, deferAreaDownload));
  }

  public String getBuildingPath(long buildingId) {
    return indoorslocatorJNI.ICacheManager_getBuildingPath(cPointer, this, buildingId);
  }

  public String getCacheDirectory() {
    return indoorslocatorJNI.ICacheManager_getCacheDirectory(cPointer, this);
  }

}
