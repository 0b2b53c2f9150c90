/*
 * Wraps a native progress listener whose single callback, onProgressUpdate, forwards current and
 * total as longs to indoorslocatorJNI. Only the protected constructor exists, so instances are
 * built over an existing pointer and free it only when constructed as owner.
 */
package com.norlavik.locator;

public class IProgressListener {
  private transient long nativePtr;
  protected transient boolean swigCMemOwn;

  protected IProgressListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(IProgressListener obj) {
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
        indoorslocatorJNI.delete_IProgressListener(nativePtr);
      }
      // The pointer is zeroed even when it is not owned, so any later call on this wrapper passes
      // 0 to the native side.
      nativePtr = 0;
    }
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof IProgressListener)
      equal = (((IProgressListener) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    return (int) this.nativePtr;
  }

  public void onProgressUpdate(long current, long total) {
    indoorslocatorJNI.IProgressListener_onProgressUpdate(nativePtr, this, current, total);
  }
}
