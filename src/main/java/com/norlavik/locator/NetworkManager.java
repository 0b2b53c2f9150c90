/*
 * Wraps a native network manager built around a default base URL, with an INetworkProvider given
 * either at construction or later through init. The setters forward default URL, API key, auth and
 * UID values to the native object, unchanged and unchecked in Java.
 */
package com.norlavik.locator;

public class NetworkManager {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected NetworkManager(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(NetworkManager obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_NetworkManager(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof NetworkManager) &&
        (((NetworkManager)obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int)swigCPtr;
  }

  /**
   * Owns the native object it creates, as does the two-argument form.
   */
  public NetworkManager(String defaultBaseUrl) {
    this(indoorslocatorJNI.new_NetworkManager__SWIG_0(defaultBaseUrl), true);
  }

  public NetworkManager(String defaultBaseUrl, INetworkProvider provider) {
    // A null provider is passed as address 0; the Java reference travels alongside, so the
    // provider wrapper stays reachable for the duration of the native call.
    this(indoorslocatorJNI.new_NetworkManager__SWIG_1(defaultBaseUrl, INetworkProvider.getCPtr(provider), provider), true);
  }

  public boolean init(INetworkProvider provider) {
    return indoorslocatorJNI.NetworkManager_init(swigCPtr, this, INetworkProvider.getCPtr(provider), provider);
  }

  public void setDefaultBaseUrl(String url) {
    indoorslocatorJNI.NetworkManager_setDefaultBaseUrl(swigCPtr, this, url);
  }

  public void setDefaultApiKey(String apiKey) {
    indoorslocatorJNI.NetworkManager_setDefaultApiKey(swigCPtr, this, apiKey);
  }

  /**
   * Token and appId always travel together in one call; neither can be set alone through this
   * wrapper.
   */
  public void setDefaultAuth(String token, String appId) {
    indoorslocatorJNI.NetworkManager_setDefaultAuth(swigCPtr, this, token, appId);
  }

  public void setDefaultUID(String uid) {
    indoorslocatorJNI.NetworkManager_setDefaultUID(swigCPtr, this, uid);
  }

}
