/*
 * Base class for cache event callbacks. Its public constructor creates a native listener and
 * connects this Java object to it as a SWIG director, so native virtual calls can reach a Java
 * subclass's overrides. The handle and progress methods here only forward to the native
 * implementation. Ownership can be moved between the Java and native sides at run time; each of
 * these methods sets the Java flag and then tells native code.
 */
package com.norlavik.locator;

public class ICacheManagerListener {
  protected transient boolean swigCMemOwn;
  private transient long cPointer;
  
  protected ICacheManagerListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    cPointer = cPtr;
  }

  protected static long getCPtr(ICacheManagerListener obj) {
    return (obj == null) ? 0 : obj.cPointer;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_ICacheManagerListener(cPointer);
      }
      cPointer = 0;
    }
  }

  /**
   * Ownership is cleared first, so the following delete only zeroes the pointer and leaves the
   * native object alive.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * From now on the Java side will not free the native object, and native code is told of the
   * change with false.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    indoorslocatorJNI.ICacheManagerListener_change_ownership(this, cPointer, false);
  }

  /**
   * The Java side becomes responsible for freeing the native object on delete or collection.
   */
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorslocatorJNI.ICacheManagerListener_change_ownership(this, cPointer, true);
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof ICacheManagerListener)
      equal = ((ICacheManagerListener)obj).cPointer == this.cPointer;
    return equal;
  }

  public int hashCode() {
    return (int)cPointer;
  }

  public void handleBuildingAvailableEvent(long buildingId) {
    indoorslocatorJNI.ICacheManagerListener_handleBuildingAvailableEvent(cPointer, this, buildingId);
  }

  public void handleTilesAvailableEvent(long buildingId) {
    indoorslocatorJNI.ICacheManagerListener_handleTilesAvailableEvent(cPointer, this, buildingId);
  }

  /**
   * pos, size and speed are forwarded unchanged as longs, and url as a string.
   */
  public void onDownloadProgressUpdate(long pos, long size, long speed, String url) {
    indoorslocatorJNI.ICacheManagerListener_onDownloadProgressUpdate(cPointer, this, pos, size, speed, url);
  }

  /**
   * director_connect runs only after this(...) has stored the pointer and ownership flag, because
   * it is given both.
   */
  public ICacheManagerListener() {
    this(indoorslocatorJNI.new_ICacheManagerListener(), true);
    indoorslocatorJNI.ICacheManagerListener_director_connect(this, cPointer, swigCMemOwn, true);
  }

}
