/*
 * Groups static geographic conversions that forward to native code: between Coordinate2D and
 * PolarCoordinate2D, flat transforms between GlobalLocation and local offsets, distances between
 * two GlobalLocations, and degree and radian conversion. Object results are wrapped with ownership
 * true, so the caller holds each returned wrapper, and it frees its native object on delete or
 * finalize. The class keeps no Java state. The last-no-IPS position pair stores and reads its
 * value on the native side through static calls that take no instance handle.
 */
package com.norlavik.locator;

public class GeoLocationUtil
{
  private transient long cPtr;
  protected transient boolean swigCMemOwn;

  protected GeoLocationUtil(long paramLong, boolean paramBoolean)
  {
    this.swigCMemOwn = paramBoolean;
    this.cPtr = paramLong;
  }

  protected static long getCPtr(GeoLocationUtil paramGeoLocationUtil)
  {
    if (paramGeoLocationUtil == null)
      return 0L;
    return paramGeoLocationUtil.cPtr;
  }

  protected void finalize()
  {
    delete();
  }

  /**
   * Frees the native object only while owned, then zeroes cPtr so repeated calls do nothing.
   */
  public synchronized void delete()
  {
    if (this.cPtr != 0L)
    {
      if (this.swigCMemOwn)
      {
        this.swigCMemOwn = false;
        indoorslocatorJNI.delete_GeoLocationUtil(this.cPtr);
      }
      this.cPtr = 0L;
    }
  }

  public boolean equals(Object paramObject)
  {
    return ((paramObject instanceof GeoLocationUtil)) && 
      (((GeoLocationUtil)paramObject).cPtr == this.cPtr);
  }

  public int hashCode()
  {
    return (int)this.cPtr;
  }

  /**
   * Turns a Coordinate2D into a PolarCoordinate2D; toDeltaEastNorth goes from a PolarCoordinate2D
   * back to a Coordinate2D.
   */
  public static PolarCoordinate2D toDistanceBearing(Coordinate2D paramCoordinate2D) {
    return new PolarCoordinate2D(indoorslocatorJNI.GeoLocationUtil_toDistanceBearing(Coordinate2D.getCPtr(paramCoordinate2D), paramCoordinate2D), true);
  }

  public static Coordinate2D toDeltaEastNorth(PolarCoordinate2D paramPolarCoordinate2D) {
    return new Coordinate2D(indoorslocatorJNI.GeoLocationUtil_toDeltaEastNorth(PolarCoordinate2D.getCPtr(paramPolarCoordinate2D), paramPolarCoordinate2D), true);
  }

  /**
   * Takes a single double and returns two values packed into one Coordinate2D.
   */
  public static Coordinate2D getRadiiOfCurvature(double paramDouble) {
    return new Coordinate2D(indoorslocatorJNI.GeoLocationUtil_getRadiiOfCurvature(paramDouble), true);
  }

  /**
   * transformFlat maps a GlobalLocation plus a Coordinate2D to a GlobalLocation. retransformFlat
   * maps two GlobalLocations to a Coordinate2D.
   */
  public static GlobalLocation transformFlat(GlobalLocation paramGlobalLocation, Coordinate2D paramCoordinate2D) {
    return new GlobalLocation(indoorslocatorJNI.GeoLocationUtil_transformFlat(GlobalLocation.getCPtr(paramGlobalLocation), paramGlobalLocation, Coordinate2D.getCPtr(paramCoordinate2D), paramCoordinate2D), true);
  }

  public static Coordinate2D retransformFlat(GlobalLocation paramGlobalLocation1, GlobalLocation paramGlobalLocation2) {
    return new Coordinate2D(indoorslocatorJNI.GeoLocationUtil_retransformFlat(GlobalLocation.getCPtr(paramGlobalLocation1), paramGlobalLocation1, GlobalLocation.getCPtr(paramGlobalLocation2), paramGlobalLocation2), true);
  }

  /**
   * The two array arguments are opaque native handles, so only their pointers go to native code,
   * not the Java objects as with the other arguments.
   */
  public static GlobalLocation transformCoefficient(Coordinate3D paramCoordinate3D, SWIGTYPE_p_std__arrayT_std__arrayT_double_2_t_2_t paramSWIGTYPE_p_std__arrayT_std__arrayT_double_2_t_2_t, SWIGTYPE_p_std__arrayT_double_2_t paramSWIGTYPE_p_std__arrayT_double_2_t) {
    return new GlobalLocation(indoorslocatorJNI.GeoLocationUtil_transformCoefficient(Coordinate3D.getCPtr(paramCoordinate3D), paramCoordinate3D, SWIGTYPE_p_std__arrayT_std__arrayT_double_2_t_2_t.getCPtr(paramSWIGTYPE_p_std__arrayT_std__arrayT_double_2_t_2_t), SWIGTYPE_p_std__arrayT_double_2_t.getCPtr(paramSWIGTYPE_p_std__arrayT_double_2_t)), true);
  }

  /**
   * distanceHaversine and distanceCosine take the same pair of locations, and each returns an
   * owned Distance.
   */
  public static Distance distanceHaversine(GlobalLocation paramGlobalLocation1, GlobalLocation paramGlobalLocation2) {
    return new Distance(indoorslocatorJNI.GeoLocationUtil_distanceHaversine(GlobalLocation.getCPtr(paramGlobalLocation1), paramGlobalLocation1, GlobalLocation.getCPtr(paramGlobalLocation2), paramGlobalLocation2), true);
  }

  public static Distance distanceCosine(GlobalLocation paramGlobalLocation1, GlobalLocation paramGlobalLocation2) {
    return new Distance(indoorslocatorJNI.GeoLocationUtil_distanceCosine(GlobalLocation.getCPtr(paramGlobalLocation1), paramGlobalLocation1, GlobalLocation.getCPtr(paramGlobalLocation2), paramGlobalLocation2), true);
  }

  /**
   * This overload takes an explicit reference location, two ints and a float; the other overload
   * takes an InputManager instead.
   */
  public static GlobalLocation toGlobalLocation(Coordinate3D paramCoordinate3D, GlobalLocation paramGlobalLocation, int paramInt1, int paramInt2, float paramFloat) {
    return new GlobalLocation(indoorslocatorJNI.GeoLocationUtil_toGlobalLocation__SWIG_0(Coordinate3D.getCPtr(paramCoordinate3D), paramCoordinate3D, GlobalLocation.getCPtr(paramGlobalLocation), paramGlobalLocation, paramInt1, paramInt2, paramFloat), true);
  }

  public static Coordinate2D toBuildingCoordinate(GlobalLocation paramGlobalLocation1, GlobalLocation paramGlobalLocation2, float paramFloat) {
    return new Coordinate2D(indoorslocatorJNI.GeoLocationUtil_toBuildingCoordinate(GlobalLocation.getCPtr(paramGlobalLocation1), paramGlobalLocation1, GlobalLocation.getCPtr(paramGlobalLocation2), paramGlobalLocation2, paramFloat), true);
  }

  public static GlobalLocation toGlobalLocation(Coordinate3D paramCoordinate3D, InputManager paramInputManager) {
    return new GlobalLocation(indoorslocatorJNI.GeoLocationUtil_toGlobalLocation__SWIG_1(Coordinate3D.getCPtr(paramCoordinate3D), paramCoordinate3D, InputManager.getCPtr(paramInputManager), paramInputManager), true);
  }

  /**
   * Primitive results come back directly, with no wrapper to free.
   */
  public static double toRadians(double paramDouble) {
    return indoorslocatorJNI.GeoLocationUtil_toRadians(paramDouble);
  }

  public static double toDegrees(double paramDouble) {
    return indoorslocatorJNI.GeoLocationUtil_toDegrees(paramDouble);
  }

  public static GlobalLocation getLastNoIpsPosition() {
    return new GlobalLocation(indoorslocatorJNI.GeoLocationUtil_getLastNoIpsPosition(), true);
  }

  /**
   * A null location reaches native code as a 0 handle.
   */
  public static void setLastNoIpsPosition(GlobalLocation paramGlobalLocation) {
    indoorslocatorJNI.GeoLocationUtil_setLastNoIpsPosition(GlobalLocation.getCPtr(paramGlobalLocation), paramGlobalLocation);
  }

  /**
   * Creates an owned native instance.
   */
  public GeoLocationUtil()
  {
    this(indoorslocatorJNI.new_GeoLocationUtil(), true);
  }
}
