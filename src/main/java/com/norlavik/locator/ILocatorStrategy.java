/*
 * Holds a pointer to a native locator strategy and exposes only its lifetime and identity. delete
 * frees the native object once, when this wrapper owns it, and equals and hashCode compare the
 * pointer.
 */
package com.norlavik.locator;

public class ILocatorStrategy {
  private transient long nativePtr;
  protected transient boolean swigCMemOwn;

  protected ILocatorStrategy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(ILocatorStrategy obj) {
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
        indoorslocatorJNI.delete_ILocatorStrategy(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof ILocatorStrategy)
      equal = (((ILocatorStrategy) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    // The cast keeps only the low 32 bits, so pointers 0x100000005 and 0x5 share hash 5, while
    // equals still tells them apart.
    return (int) this.nativePtr;
  }
}
