package com.norlavik.locator;

/**
 * Makes the on-demand recorders of the toolkit and holds the metadata they carry.
 */
public class ToolkitRecorderFactory {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ToolkitRecorderFactory(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ToolkitRecorderFactory obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorstoolkitJNI.delete_ToolkitRecorderFactory(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof ToolkitRecorderFactory) && (((ToolkitRecorderFactory) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }

  public ToolkitRecorderFactory(RecorderFactory recorderFactory, String apiKey, String deviceName, String sdkVersion, String osVersion, String mobileUid) {
    this(indoorstoolkitJNI.new_ToolkitRecorderFactory(RecorderFactory.getCPtr(recorderFactory), recorderFactory, apiKey, deviceName, sdkVersion, osVersion, mobileUid), true);
  }

  public OnDemandRecorder getOnDemandRecorder() {
    return new OnDemandRecorder(indoorstoolkitJNI.ToolkitRecorderFactory_getOnDemandRecorder(swigCPtr, this), true);
  }

  public String getAPIKey() {
    return indoorstoolkitJNI.ToolkitRecorderFactory_getAPIKey(swigCPtr, this);
  }

  public String getDeviceName() {
    return indoorstoolkitJNI.ToolkitRecorderFactory_getDeviceName(swigCPtr, this);
  }

  public String getSDKVersion() {
    return indoorstoolkitJNI.ToolkitRecorderFactory_getSDKVersion(swigCPtr, this);
  }

  public String getOSVersion() {
    return indoorstoolkitJNI.ToolkitRecorderFactory_getOSVersion(swigCPtr, this);
  }

  public String getMobileUID() {
    return indoorstoolkitJNI.ToolkitRecorderFactory_getMobileUID(swigCPtr, this);
  }
}
