/*
 * Lets Java code act as a native listener. The constructor creates the native object and connects
 * it as a director, so native calls to updateBeaconList and finishedUploads can reach a Java
 * subclass's overrides. Unlike the locator wrappers, it goes through indoorstoolkitJNI. The
 * ownership flag decides whether delete frees the native object, and swigReleaseOwnership and
 * swigTakeOwnership change it on both the Java and native sides.
 */
package com.norlavik.locator;

public class IBeaconMeasureControllerListener
{
  private transient long cPtr;
  protected transient boolean swigCMemOwn;

  protected IBeaconMeasureControllerListener(long paramLong, boolean paramBoolean)
  {
    this.swigCMemOwn = paramBoolean;
    this.cPtr = paramLong;
  }

  protected static long getCPtr(IBeaconMeasureControllerListener paramIBeaconMeasureControllerListener)
  {
    if (paramIBeaconMeasureControllerListener == null)
      return 0L;
    return paramIBeaconMeasureControllerListener.cPtr;
  }

  protected void finalize()
  {
    delete();
  }

  public synchronized void delete()
  {
    if (this.cPtr != 0L)
    {
      if (this.swigCMemOwn)
      {
        this.swigCMemOwn = false;
        indoorstoolkitJNI.delete_IBeaconMeasureControllerListener(this.cPtr);
      }
      this.cPtr = 0L;
    }
  }

  /**
   * Clears ownership first, so the delete that follows only zeroes the handle and never frees the
   * native object.
   */
  protected void swigDirectorDisconnect()
  {
    this.swigCMemOwn = false;
    delete();
  }

  /**
   * After release, delete and finalize leave the native object alone; change_ownership tells the
   * native side the same.
   */
  public void swigReleaseOwnership() {
    this.swigCMemOwn = false;
    indoorstoolkitJNI.IBeaconMeasureControllerListener_change_ownership(this, this.cPtr, false);
  }

  /**
   * The Java wrapper becomes responsible again, so a later delete or finalize frees the native
   * object.
   */
  public void swigTakeOwnership() {
    this.swigCMemOwn = true;
    indoorstoolkitJNI.IBeaconMeasureControllerListener_change_ownership(this, this.cPtr, true);
  }

  public boolean equals(Object paramObject)
  {
    return ((paramObject instanceof IBeaconMeasureControllerListener)) && 
      (((IBeaconMeasureControllerListener)paramObject).cPtr == this.cPtr);
  }

  public int hashCode()
  {
    return (int)this.cPtr;
  }

  /**
   * Passes this object into native code; a subclass that overrides this method receives beacon
   * lists from native callers.
   */
  public void updateBeaconList(CppVectorOfBeacons paramCppVectorOfBeacons) {
    indoorstoolkitJNI.IBeaconMeasureControllerListener_updateBeaconList(this.cPtr, this, CppVectorOfBeacons.getCPtr(paramCppVectorOfBeacons), paramCppVectorOfBeacons);
  }

  public void finishedUploads(boolean paramBoolean)
  {
    indoorstoolkitJNI.IBeaconMeasureControllerListener_finishedUploads(this.cPtr, this, paramBoolean);
  }

  /**
   * The connect call must follow this(...), because it needs cPtr to be set; it passes the current
   * ownership flag and true.
   */
  public IBeaconMeasureControllerListener() {
    this(indoorstoolkitJNI.new_IBeaconMeasureControllerListener(), true);
    indoorstoolkitJNI.IBeaconMeasureControllerListener_director_connect(this, this.cPtr, this.swigCMemOwn, true);
  }
}
