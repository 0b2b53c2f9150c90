/*
 * Controls a native on-demand recorder through indoorstoolkitJNI rather than the locator bridge.
 * Callers attach a listener and metadata, and can start, stop, finish or cancel the recording;
 * finish_pb returns the result as a wrapped shared pointer. AvailableData is a separately owned
 * set of six boolean flags that getAvailableData returns as a new wrapper.
 */
package com.norlavik.locator;

public class OnDemandRecorder {
  private transient long swigCPtr;
  /**
   * Unlike the other wrappers, the ownership flag here is private, so subclasses cannot clear it.
   */
  private transient boolean swigCMemOwn;

  protected OnDemandRecorder(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OnDemandRecorder obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees through indoorstoolkitJNI at most once, then zeroes the address whether or not it was
   * owned.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorstoolkitJNI.delete_OnDemandRecorder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof OnDemandRecorder) &&
        (((OnDemandRecorder)obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int)swigCPtr;
  }

  /**
   * Each accessor pair forwards to one native field accessor; the Java object holds nothing but
   * the address and the ownership flag.
   */
  public static class AvailableData {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected AvailableData(long cPtr, boolean cMemoryOwn)
    {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(AvailableData obj)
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
          indoorstoolkitJNI.delete_OnDemandRecorder_AvailableData(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    public boolean equals(Object obj) {
      return (obj instanceof AvailableData) &&
          (((AvailableData)obj).swigCPtr == swigCPtr);
    }

    public int hashCode() {
      return (int)swigCPtr;
    }

    public void setRadio_data_available(boolean radio_data_available) {
      indoorstoolkitJNI.OnDemandRecorder_AvailableData_radio_data_available_set(swigCPtr, this, radio_data_available);
    }

    public boolean getRadio_data_available() {
      return indoorstoolkitJNI.OnDemandRecorder_AvailableData_radio_data_available_get(swigCPtr, this);
    }

    public void setGround_truth_available(boolean ground_truth_available) {
      indoorstoolkitJNI.OnDemandRecorder_AvailableData_ground_truth_available_set(swigCPtr, this, ground_truth_available);
    }

    public boolean getGround_truth_available() {
      return indoorstoolkitJNI.OnDemandRecorder_AvailableData_ground_truth_available_get(swigCPtr, this);
    }

    public void setRotation_data_available(boolean rotation_data_available) {
      indoorstoolkitJNI.OnDemandRecorder_AvailableData_rotation_data_available_set(swigCPtr, this, rotation_data_available);
    }

    public boolean getRotation_data_available() {
      return indoorstoolkitJNI.OnDemandRecorder_AvailableData_rotation_data_available_get(swigCPtr, this);
    }

    public void setSteps_available(boolean steps_available) {
      indoorstoolkitJNI.OnDemandRecorder_AvailableData_steps_available_set(swigCPtr, this, steps_available);
    }

    public boolean getSteps_available() {
      return indoorstoolkitJNI.OnDemandRecorder_AvailableData_steps_available_get(swigCPtr, this);
    }

    public void setAcceleration_available(boolean acceleration_available) {
      indoorstoolkitJNI.OnDemandRecorder_AvailableData_acceleration_available_set(swigCPtr, this, acceleration_available);
    }

    public boolean getAcceleration_available() {
      return indoorstoolkitJNI.OnDemandRecorder_AvailableData_acceleration_available_get(swigCPtr, this);
    }

    /**
     * Set independently of the other five flags; nothing here keeps it consistent with them.
     */
    public void setAll_available(boolean all_available) {
      indoorstoolkitJNI.OnDemandRecorder_AvailableData_all_available_set(swigCPtr, this, all_available);
    }

    public boolean getAll_available() {
      return indoorstoolkitJNI.OnDemandRecorder_AvailableData_all_available_get(swigCPtr, this);
    }

    /**
     * Creates an owned struct of its own, separate from the ones getAvailableData returns.
     */
    public AvailableData() {
      this(indoorstoolkitJNI.new_OnDemandRecorder_AvailableData(), true);
    }

  }

  /**
   * A null listener maps to address 0; the Java reference is passed too, which keeps the listener
   * reachable during the call.
   */
  public void setListener(IOnDemandRecorderListener listener) {
    indoorstoolkitJNI.OnDemandRecorder_setListener(swigCPtr, this, IOnDemandRecorderListener.getCPtr(listener), listener);
  }

  public void addMetadata(String key, String value) {
    indoorstoolkitJNI.OnDemandRecorder_addMetadata(swigCPtr, this, key, value);
  }

  /**
   * Only the address of value is passed, not the Java object; the native boolean result is
   * returned unchanged.
   */
  public boolean getMetadata(String key, SWIGTYPE_p_std__string value) {
    return indoorstoolkitJNI.OnDemandRecorder_getMetadata(swigCPtr, this, key, SWIGTYPE_p_std__string.getCPtr(value));
  }

  /**
   * Start, stop, cancel and both finish overloads each make one native call with no Java-side
   * state, so nothing in Java enforces an order among them.
   */
  public void start() {
    indoorstoolkitJNI.OnDemandRecorder_start(swigCPtr, this);
  }

  public void stop() {
    indoorstoolkitJNI.OnDemandRecorder_stop(swigCPtr, this);
  }

  public void finish() {
    indoorstoolkitJNI.OnDemandRecorder_finish__SWIG_0(swigCPtr, this);
  }

  public void finish(long timeoutSec) {
    indoorstoolkitJNI.OnDemandRecorder_finish__SWIG_1(swigCPtr, this, timeoutSec);
  }

  /**
   * The returned shared pointer is wrapped with ownership set to true.
   */
  public SWIGTYPE_p_std__shared_ptrT_indoors__proto__Recording_t finish_pb(long timeoutSec) {
    return new SWIGTYPE_p_std__shared_ptrT_indoors__proto__Recording_t(indoorstoolkitJNI.OnDemandRecorder_finish_pb(swigCPtr, this, timeoutSec), true);
  }

  public void cancel() {
    indoorstoolkitJNI.OnDemandRecorder_cancel(swigCPtr, this);
  }

  public AvailableData getAvailableData() {
    // Each call wraps a new owned AvailableData, to be deleted independently of the recorder.
    return new AvailableData(indoorstoolkitJNI.OnDemandRecorder_getAvailableData(swigCPtr, this), true);
  }

  public void setRadioTypeEnabled(RadioType type, boolean enabled) {
    // The enum is passed as its swigValue int; a null type throws NullPointerException before any
    // native code runs.
    indoorstoolkitJNI.OnDemandRecorder_setRadioTypeEnabled(swigCPtr, this, type.swigValue(), enabled);
  }

  public String getRandomId() {
    return indoorstoolkitJNI.OnDemandRecorder_getRandomId(swigCPtr, this);
  }

}
