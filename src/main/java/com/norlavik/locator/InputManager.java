/*
 * Wraps the native input manager, which combines radio, sensor, location, cache and network
 * providers and holds string-keyed settings. init is a separate native call from construction.
 * Sub-managers, providers and the settings map come back as wrappers that do not own their native
 * objects. Typed setting reads pick their native call through Java overload resolution on the
 * default value. getInstance also returns a non-owning wrapper.
 */
package com.norlavik.locator;

import java.math.BigInteger;

public class InputManager {
  private transient long cPtr;
  protected transient boolean swigCMemOwn;
  
  protected InputManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(InputManager obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_InputManager(cPtr);
      }
      cPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof InputManager)
      equal = ((InputManager)obj).cPtr == this.cPtr;
    return equal;
  }

  public int hashCode() {
    return (int)cPtr;
  }

  public InputManager(IRadioProvider radioProvider, ISensorProvider sensorProvider, ILocationProvider locationProvider, ICacheManager cacheManager, NetworkManager networkManager) {
    // This is the full form, including a sensor provider. Each argument is passed as its native
    // pointer plus the Java object, and a null argument becomes pointer zero.
    this(indoorslocatorJNI.new_InputManager__SWIG_0(IRadioProvider.getCPtr(radioProvider), radioProvider, ISensorProvider.getCPtr(sensorProvider), sensorProvider, ILocationProvider.getCPtr(locationProvider), locationProvider, ICacheManager.getCPtr(cacheManager), cacheManager, NetworkManager.getCPtr(networkManager), networkManager), true);
  }

  public InputManager(IRadioProvider radioProvider, ILocationProvider locationProvider, ICacheManager cacheManager, NetworkManager networkManager) {
    // Same as the constructor above but without a sensor provider, so it selects a different
    // native constructor.
    this(indoorslocatorJNI.new_InputManager__SWIG_1(IRadioProvider.getCPtr(radioProvider), radioProvider, ILocationProvider.getCPtr(locationProvider), locationProvider, ICacheManager.getCPtr(cacheManager), cacheManager, NetworkManager.getCPtr(networkManager), networkManager), true);
  }

  public void init() {
    indoorslocatorJNI.InputManager_init(cPtr, this);
  }

  public SWIGTYPE_p_indoors__BuildingManager getBuildingManager() {
    // The wrapper is created with ownership off, so deleting or finalizing it never frees the
    // building manager. A new wrapper is made on each call, and the three getters below work the
    // same way.
    return new SWIGTYPE_p_indoors__BuildingManager(indoorslocatorJNI.InputManager_getBuildingManager(cPtr, this), false);
  }

  public SWIGTYPE_p_indoors__RadioManager getRadioManager() {
    return new SWIGTYPE_p_indoors__RadioManager(indoorslocatorJNI.InputManager_getRadioManager(cPtr, this), false);
  }

  public SWIGTYPE_p_indoors__SensorManager getSensorManager() {
    return new SWIGTYPE_p_indoors__SensorManager(indoorslocatorJNI.InputManager_getSensorManager(cPtr, this), false);
  }

  public SWIGTYPE_p_indoors__LocationManager getLocationManager() {
    return new SWIGTYPE_p_indoors__LocationManager(indoorslocatorJNI.InputManager_getLocationManager(cPtr, this), false);
  }

  public ICacheManager getCacheManager() {
    // The local cPtr shadows the field, so the call uses this.cPtr. A zero result gives null
    // rather than a wrapper around address zero.
    long cPtr = indoorslocatorJNI.InputManager_getCacheManager(this.cPtr, this);
    return (cPtr == 0) ? null : new ICacheManager(cPtr, false);
  }

  public NetworkManager getNetworkManager() {
    long cPtr = indoorslocatorJNI.InputManager_getNetworkManager(this.cPtr, this);
    return (cPtr == 0) ? null : new NetworkManager(cPtr, false);
  }

  public CppMapOfStringsAndStrings getSettings() {
    // The returned map wrapper does not own its native map, so calling delete on it frees nothing.
    return new CppMapOfStringsAndStrings(indoorslocatorJNI.InputManager_getSettings(cPtr, this), false);
  }

  public String readSetting(String key) {
    return indoorslocatorJNI.InputManager_readSetting__SWIG_0(cPtr, this, key);
  }

  public String readSetting(String key, String defaultValue) {
    // The overload is chosen by the default's static type: readSetting("k", 5) picks the int
    // version, 5L the long one, 5.0 the double one, 5.0f the float one, and true the boolean one.
    return indoorslocatorJNI.InputManager_readSetting__SWIG_1(cPtr, this, key, defaultValue);
  }

  public double readSetting(String key, double defaultValue) {
    return indoorslocatorJNI.InputManager_readSetting__SWIG_3(cPtr, this, key, defaultValue);
  }

  public float readSetting(String key, float defaultValue) {
    return indoorslocatorJNI.InputManager_readSetting__SWIG_4(cPtr, this, key, defaultValue);
  }

  public boolean readSetting(String key, boolean defaultValue) {
    return indoorslocatorJNI.InputManager_readSetting__SWIG_5(cPtr, this, key, defaultValue);
  }

  public int readSetting(String key, int defaultValue) {
    return indoorslocatorJNI.InputManager_readSetting__SWIG_6(cPtr, this, key, defaultValue);
  }

  public long readSetting(String key, long defaultValue) {
    return indoorslocatorJNI.InputManager_readSetting__SWIG_7(cPtr, this, key, defaultValue);
  }

  public BigInteger readSetting(String key, BigInteger defaultValue) {
    return indoorslocatorJNI.InputManager_readSetting__SWIG_9(cPtr, this, key, defaultValue);
  }

  public void setSettings(CppMapOfStringsAndStrings settings) {
    indoorslocatorJNI.InputManager_setSettings(cPtr, this, CppMapOfStringsAndStrings.getCPtr(settings), settings);
  }

  public void writeSetting(String key, String value) {
    indoorslocatorJNI.InputManager_writeSetting(cPtr, this, key, value);
  }

  public void setEmulatedScanRate(Time duration) {
    // The duration is passed by native pointer, and a null Time becomes pointer zero.
    indoorslocatorJNI.InputManager_setEmulatedScanRate(cPtr, this, Time.getCPtr(duration), duration);
  }

  public Time getEmulatedScanRate() {
    // Unlike the getters above, the returned Time owns its native value and frees it on delete or
    // finalization.
    return new Time(indoorslocatorJNI.InputManager_getEmulatedScanRate(cPtr, this), true);
  }

  public void useSensors(boolean use) {
    indoorslocatorJNI.InputManager_useSensors(cPtr, this, use);
  }

  public static InputManager getInstance() {
    // Each call returns a new non-owning wrapper, or null when the native side returns zero.
    // Deleting that wrapper never frees the shared manager.
    long cPtr = indoorslocatorJNI.InputManager_getInstance();
    return (cPtr == 0) ? null : new InputManager(cPtr, false);
  }

}
