/*
 * Wraps a native network provider that a Java subclass can extend. The public constructor creates
 * the native object and connects it to this instance, so native code can call overridden methods.
 * Connectivity checks, HTTP requests that carry progress and async-result objects, and
 * cancellation by id all go through indoorslocatorJNI. The ownership methods let Java give up or
 * resume freeing the native object, and each reports the change natively.
 */
package com.norlavik.locator;

public class INetworkProvider {
  private transient long nativePtr;
  protected transient boolean swigCMemOwn;

  protected INetworkProvider(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(INetworkProvider obj) {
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
        indoorslocatorJNI.delete_INetworkProvider(nativePtr);
      }
      nativePtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Clearing the flag before delete means delete only zeroes the Java pointer and leaves the
    // native object in place.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    indoorslocatorJNI.INetworkProvider_change_ownership(this, nativePtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    indoorslocatorJNI.INetworkProvider_change_ownership(this, nativePtr, true);
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof INetworkProvider)
      equal = (((INetworkProvider) obj).nativePtr == this.nativePtr);
    return equal;
  }

  @Override
  public int hashCode() {
    return (int) this.nativePtr;
  }

  public boolean checkInternetConnectivity() {
    return indoorslocatorJNI.INetworkProvider_checkInternetConnectivity(nativePtr, this);
  }

  public long httpRequest(HttpRequest request, HttpResponse response, IProgressListener progressListener, CppAsyncResultOfNetworkStatus async) {
    // Each argument travels both as its raw pointer, 0 for null, and as the wrapper itself. The
    // long result is returned exactly as the native call yields it.
    return indoorslocatorJNI.INetworkProvider_httpRequest(nativePtr, this, HttpRequest.getCPtr(request), request, HttpResponse.getCPtr(response), response, IProgressListener.getCPtr(progressListener), progressListener, CppAsyncResultOfNetworkStatus.getCPtr(async), async);
  }

  public void cancelRequest(long requestId) {
    indoorslocatorJNI.INetworkProvider_cancelRequest(nativePtr, this, requestId);
  }

  public INetworkProvider() {
    this(indoorslocatorJNI.new_INetworkProvider(), true);
    // director_connect has to follow this(...), because it reads the nativePtr and swigCMemOwn
    // values that call has just set.
    indoorslocatorJNI.INetworkProvider_director_connect(this, nativePtr, swigCMemOwn, true);
  }
}
