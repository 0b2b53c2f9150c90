/*
 * Passes upload start and finish notices from native code to Java. The public constructor creates
 * the native listener and connects it back to this Java object, so native calls can reach Java
 * overrides of startedUpload and finishedUpload. Ownership of the native object can move either
 * way, and each change is both stored in the flag and reported to the native side.
 */
package com.norlavik.locator;

public class IUploadMonitorListener {
  private transient long cPtr;
  protected transient boolean swigCMemOwn;
  
  protected IUploadMonitorListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(IUploadMonitorListener obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorstoolkitJNI.delete_IUploadMonitorListener(cPtr);
      }
      cPtr = 0;
    }
  }

  /**
   * Clearing ownership first means delete only drops the pointer and never frees the native
   * object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    indoorstoolkitJNI.IUploadMonitorListener_change_ownership(this, cPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorstoolkitJNI.IUploadMonitorListener_change_ownership(this, cPtr, true);
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IUploadMonitorListener)
      equal = ((IUploadMonitorListener)obj).cPtr == this.cPtr;
    return equal;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public void startedUpload(long total) {
    indoorstoolkitJNI.IUploadMonitorListener_startedUpload(cPtr, this, total);
  }

  public void finishedUpload(long total, boolean success) {
    indoorstoolkitJNI.IUploadMonitorListener_finishedUpload(cPtr, this, total, success);
  }

  public IUploadMonitorListener() {
    this(indoorstoolkitJNI.new_IUploadMonitorListener(), true);
    // Connects only after the native object exists and the pointer is stored, because the connect
    // call needs both.
    indoorstoolkitJNI.IUploadMonitorListener_director_connect(this, cPtr, swigCMemOwn, true);
  }

}
