package com.norlavik.locator;

/**
 * The JNI class of the SWIG module "indoorstoolkit" (recorders and beacon tools, built into the same
 * native library as the locator engine) and its director upcalls.
 */
public class indoorstoolkitJNI {
  public final static native void CppVectorOfVectorOfDouble_add(long jarg1, CppVectorOfVectorOfDouble jarg1_, long jarg2, CppVectorOfDoubles jarg2_);
  public final static native long CppVectorOfVectorOfDouble_capacity(long jarg1, CppVectorOfVectorOfDouble jarg1_);
  public final static native void CppVectorOfVectorOfDouble_clear(long jarg1, CppVectorOfVectorOfDouble jarg1_);
  public final static native long CppVectorOfVectorOfDouble_get(long jarg1, CppVectorOfVectorOfDouble jarg1_, int jarg2);
  public final static native boolean CppVectorOfVectorOfDouble_isEmpty(long jarg1, CppVectorOfVectorOfDouble jarg1_);
  public final static native void CppVectorOfVectorOfDouble_reserve(long jarg1, CppVectorOfVectorOfDouble jarg1_, long jarg2);
  public final static native void CppVectorOfVectorOfDouble_set(long jarg1, CppVectorOfVectorOfDouble jarg1_, int jarg2, long jarg3, CppVectorOfDoubles jarg3_);
  public final static native long CppVectorOfVectorOfDouble_size(long jarg1, CppVectorOfVectorOfDouble jarg1_);
  public final static native void IBeaconMeasureControllerListener_change_ownership(IBeaconMeasureControllerListener obj, long cptr, boolean take_or_release);
  public final static native void IBeaconMeasureControllerListener_director_connect(IBeaconMeasureControllerListener obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void IBeaconMeasureControllerListener_finishedUploads(long jarg1, IBeaconMeasureControllerListener jarg1_, boolean jarg2);
  public final static native void IBeaconMeasureControllerListener_updateBeaconList(long jarg1, IBeaconMeasureControllerListener jarg1_, long jarg2, CppVectorOfBeacons jarg2_);
  public final static native void IOnDemandRecorderListener_change_ownership(IOnDemandRecorderListener obj, long cptr, boolean take_or_release);
  public final static native void IOnDemandRecorderListener_director_connect(IOnDemandRecorderListener obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void IOnDemandRecorderListener_notifyNoRadioData(long jarg1, IOnDemandRecorderListener jarg1_);
  public final static native void IOnDemandRecorderListener_notifyNoStepsData(long jarg1, IOnDemandRecorderListener jarg1_);
  public final static native void IUploadMonitorListener_change_ownership(IUploadMonitorListener obj, long cptr, boolean take_or_release);
  public final static native void IUploadMonitorListener_director_connect(IUploadMonitorListener obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void IUploadMonitorListener_finishedUpload(long jarg1, IUploadMonitorListener jarg1_, long jarg2, boolean jarg3);
  public final static native void IUploadMonitorListener_startedUpload(long jarg1, IUploadMonitorListener jarg1_, long jarg2);
  public final static native boolean OnDemandRecorder_AvailableData_acceleration_available_get(long jarg1, OnDemandRecorder.AvailableData jarg1_);
  public final static native void OnDemandRecorder_AvailableData_acceleration_available_set(long jarg1, OnDemandRecorder.AvailableData jarg1_, boolean jarg2);
  public final static native boolean OnDemandRecorder_AvailableData_all_available_get(long jarg1, OnDemandRecorder.AvailableData jarg1_);
  public final static native void OnDemandRecorder_AvailableData_all_available_set(long jarg1, OnDemandRecorder.AvailableData jarg1_, boolean jarg2);
  public final static native boolean OnDemandRecorder_AvailableData_ground_truth_available_get(long jarg1, OnDemandRecorder.AvailableData jarg1_);
  public final static native void OnDemandRecorder_AvailableData_ground_truth_available_set(long jarg1, OnDemandRecorder.AvailableData jarg1_, boolean jarg2);
  public final static native boolean OnDemandRecorder_AvailableData_radio_data_available_get(long jarg1, OnDemandRecorder.AvailableData jarg1_);
  public final static native void OnDemandRecorder_AvailableData_radio_data_available_set(long jarg1, OnDemandRecorder.AvailableData jarg1_, boolean jarg2);
  public final static native boolean OnDemandRecorder_AvailableData_rotation_data_available_get(long jarg1, OnDemandRecorder.AvailableData jarg1_);
  public final static native void OnDemandRecorder_AvailableData_rotation_data_available_set(long jarg1, OnDemandRecorder.AvailableData jarg1_, boolean jarg2);
  public final static native boolean OnDemandRecorder_AvailableData_steps_available_get(long jarg1, OnDemandRecorder.AvailableData jarg1_);
  public final static native void OnDemandRecorder_AvailableData_steps_available_set(long jarg1, OnDemandRecorder.AvailableData jarg1_, boolean jarg2);
  public final static native void OnDemandRecorder_addMetadata(long jarg1, OnDemandRecorder jarg1_, String jarg2, String jarg3);
  public final static native void OnDemandRecorder_cancel(long jarg1, OnDemandRecorder jarg1_);
  public final static native void OnDemandRecorder_finish__SWIG_0(long jarg1, OnDemandRecorder jarg1_);
  public final static native void OnDemandRecorder_finish__SWIG_1(long jarg1, OnDemandRecorder jarg1_, long jarg2);
  public final static native long OnDemandRecorder_finish_pb(long jarg1, OnDemandRecorder jarg1_, long jarg2);
  public final static native long OnDemandRecorder_getAvailableData(long jarg1, OnDemandRecorder jarg1_);
  public final static native boolean OnDemandRecorder_getMetadata(long jarg1, OnDemandRecorder jarg1_, String jarg2, long jarg3);
  public final static native String OnDemandRecorder_getRandomId(long jarg1, OnDemandRecorder jarg1_);
  public final static native void OnDemandRecorder_setListener(long jarg1, OnDemandRecorder jarg1_, long jarg2, IOnDemandRecorderListener jarg2_);
  public final static native void OnDemandRecorder_setRadioTypeEnabled(long jarg1, OnDemandRecorder jarg1_, int jarg2, boolean jarg3);
  public final static native void OnDemandRecorder_start(long jarg1, OnDemandRecorder jarg1_);
  public final static native void OnDemandRecorder_stop(long jarg1, OnDemandRecorder jarg1_);
  public final static native void delete_CppVectorOfVectorOfDouble(long jarg1);
  public final static native void delete_IBeaconMeasureControllerListener(long jarg1);
  public final static native void delete_IOnDemandRecorderListener(long jarg1);
  public final static native void delete_IUploadMonitorListener(long jarg1);
  public final static native void delete_OnDemandRecorder(long jarg1);
  public final static native void delete_OnDemandRecorder_AvailableData(long jarg1);
  public final static native long new_CppVectorOfVectorOfDouble__SWIG_0();
  public final static native long new_CppVectorOfVectorOfDouble__SWIG_1(long jarg1);
  public final static native long new_IBeaconMeasureControllerListener();
  public final static native long new_IOnDemandRecorderListener();
  public final static native long new_IUploadMonitorListener();
  public final static native long new_OnDemandRecorder_AvailableData();
  public final static native void delete_CppVectorOfDoubles(long jarg1);
  public final static native void delete_CppVectorOfBeacons(long jarg1);
  public final static native void delete_ToolkitRecorderFactory(long jarg1);
  public final static native long new_ToolkitRecorderFactory(long jarg1, RecorderFactory jarg1_, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6);
  public final static native long ToolkitRecorderFactory_getOnDemandRecorder(long jarg1, ToolkitRecorderFactory jarg1_);
  public final static native String ToolkitRecorderFactory_getAPIKey(long jarg1, ToolkitRecorderFactory jarg1_);
  public final static native String ToolkitRecorderFactory_getDeviceName(long jarg1, ToolkitRecorderFactory jarg1_);
  public final static native String ToolkitRecorderFactory_getSDKVersion(long jarg1, ToolkitRecorderFactory jarg1_);
  public final static native String ToolkitRecorderFactory_getOSVersion(long jarg1, ToolkitRecorderFactory jarg1_);
  public final static native String ToolkitRecorderFactory_getMobileUID(long jarg1, ToolkitRecorderFactory jarg1_);

  public static void SwigDirector_IBeaconMeasureControllerListener_updateBeaconList(IBeaconMeasureControllerListener jself, long beacons) {
    jself.updateBeaconList((beacons == 0) ? null : new CppVectorOfBeacons(beacons, false));
  }
  public static void SwigDirector_IBeaconMeasureControllerListener_finishedUploads(IBeaconMeasureControllerListener jself, boolean success) {
    jself.finishedUploads(success);
  }
  public static void SwigDirector_IOnDemandRecorderListener_notifyNoRadioData(IOnDemandRecorderListener jself) {
    jself.notifyNoRadioData();
  }
  public static void SwigDirector_IOnDemandRecorderListener_notifyNoStepsData(IOnDemandRecorderListener jself) {
    jself.notifyNoStepsData();
  }
  public static void SwigDirector_IUploadMonitorListener_startedUpload(IUploadMonitorListener jself, long total) {
    jself.startedUpload(total);
  }
  public static void SwigDirector_IUploadMonitorListener_finishedUpload(IUploadMonitorListener jself, long total, boolean success) {
    jself.finishedUpload(total, success);
  }

  private final static native void swig_module_init();
  static {
    swig_module_init();
  }
}
