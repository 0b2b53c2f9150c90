/*
 * Holds one location fix on the native side: latitude, longitude, altitude and their accuracies,
 * speed, heading, timestamp and floor. Each field is read and written through its own native
 * accessor pair keyed by cPtr. Primitive fields cross JNI by value. The Distance and Time fields
 * come back as non-owning wrappers, or null when the native side returns 0. delete frees the
 * native object once if it is owned, then zeroes the handle.
 */
package com.norlavik.locator;

public class GlobalLocation
{
  private transient long cPtr;
  protected transient boolean swigCMemOwn;

  protected GlobalLocation(long paramLong, boolean paramBoolean)
  {
    this.swigCMemOwn = paramBoolean;
    this.cPtr = paramLong;
  }

  protected static long getCPtr(GlobalLocation paramGlobalLocation)
  {
    if (paramGlobalLocation == null)
      return 0L;
    return paramGlobalLocation.cPtr;
  }

  protected void finalize()
  {
    delete();
  }

  /**
   * Ownership is cleared before the native free, so finalize after an explicit delete cannot free
   * the object twice.
   */
  public synchronized void delete()
  {
    if (this.cPtr != 0L)
    {
      if (this.swigCMemOwn)
      {
        this.swigCMemOwn = false;
        indoorslocatorJNI.delete_GlobalLocation(this.cPtr);
      }
      this.cPtr = 0L;
    }
  }

  public boolean equals(Object paramObject)
  {
    return ((paramObject instanceof GlobalLocation)) && 
      (((GlobalLocation)paramObject).cPtr == this.cPtr);
  }

  public int hashCode()
  {
    return (int)this.cPtr;
  }

  public void setLatpos(double paramDouble) {
    indoorslocatorJNI.GlobalLocation_latpos_set(this.cPtr, this, paramDouble);
  }

  public double getLatpos() {
    return indoorslocatorJNI.GlobalLocation_latpos_get(this.cPtr, this);
  }

  public void setLongpos(double paramDouble) {
    indoorslocatorJNI.GlobalLocation_longpos_set(this.cPtr, this, paramDouble);
  }

  public double getLongpos() {
    return indoorslocatorJNI.GlobalLocation_longpos_get(this.cPtr, this);
  }

  /**
   * Passes the Distance's handle along with the object; a null Distance becomes 0.
   */
  public void setAccuracy(Distance paramDistance) {
    indoorslocatorJNI.GlobalLocation_accuracy_set(this.cPtr, this, Distance.getCPtr(paramDistance), paramDistance);
  }

  /**
   * Wrapped with ownership false, so deleting or finalizing the returned Distance never frees
   * native memory; a 0 handle yields null.
   */
  public Distance getAccuracy()
  {
    long l = indoorslocatorJNI.GlobalLocation_accuracy_get(this.cPtr, this);
    return l == 0L ? null : new Distance(l, false);
  }

  public void setAltitude(double paramDouble)
  {
    indoorslocatorJNI.GlobalLocation_altitude_set(this.cPtr, this, paramDouble);
  }

  public double getAltitude() {
    return indoorslocatorJNI.GlobalLocation_altitude_get(this.cPtr, this);
  }

  public void setAltitudeAccuracy(double paramDouble) {
    indoorslocatorJNI.GlobalLocation_altitudeAccuracy_set(this.cPtr, this, paramDouble);
  }

  public double getAltitudeAccuracy() {
    return indoorslocatorJNI.GlobalLocation_altitudeAccuracy_get(this.cPtr, this);
  }

  public void setSpeed(double paramDouble) {
    indoorslocatorJNI.GlobalLocation_speed_set(this.cPtr, this, paramDouble);
  }

  public double getSpeed() {
    return indoorslocatorJNI.GlobalLocation_speed_get(this.cPtr, this);
  }

  public void setSpeedAccuracy(double paramDouble) {
    indoorslocatorJNI.GlobalLocation_speedAccuracy_set(this.cPtr, this, paramDouble);
  }

  public double getSpeedAccuracy() {
    return indoorslocatorJNI.GlobalLocation_speedAccuracy_get(this.cPtr, this);
  }

  public void setHeading(double paramDouble) {
    indoorslocatorJNI.GlobalLocation_heading_set(this.cPtr, this, paramDouble);
  }

  public double getHeading() {
    return indoorslocatorJNI.GlobalLocation_heading_get(this.cPtr, this);
  }

  /**
   * Same handle passing as setAccuracy; a null Time becomes 0.
   */
  public void setTimestamp(Time paramTime) {
    indoorslocatorJNI.GlobalLocation_timestamp_set(this.cPtr, this, Time.getCPtr(paramTime), paramTime);
  }

  /**
   * Like getAccuracy, this returns a non-owning wrapper, or null when the handle is 0.
   */
  public Time getTimestamp()
  {
    long l = indoorslocatorJNI.GlobalLocation_timestamp_get(this.cPtr, this);
    return l == 0L ? null : new Time(l, false);
  }

  public void setFloor(int paramInt)
  {
    indoorslocatorJNI.GlobalLocation_floor_set(this.cPtr, this, paramInt);
  }

  public int getFloor() {
    return indoorslocatorJNI.GlobalLocation_floor_get(this.cPtr, this);
  }

  /**
   * Static native lookup that needs no instance or handle.
   */
  public static int getFloorNanValue()
  {
    return indoorslocatorJNI.GlobalLocation_getFloorNanValue();
  }

  /**
   * The new native object is owned, so delete or finalize frees it.
   */
  public GlobalLocation()
  {
    this(indoorslocatorJNI.new_GlobalLocation(), true);
  }
}
