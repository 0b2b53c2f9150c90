/*
 * Wraps a native position smoother behind a JNI handle. The constructor builds it around a
 * receiver; setJumpThreshold, setTo and animTo push targets into it; the getters read back the
 * current position, the aim position and the accuracy. Every call forwards cPtr and this to
 * indoorslocatorJNI, so the wrapper holds no position state of its own. delete, called directly or
 * from finalize, frees the native object once if this wrapper owns it, then zeroes cPtr, so later
 * calls pass a zero handle.
 */
package com.norlavik.locator;

public class FrontendPositionSmoother {
  private transient long cPtr;
  protected transient boolean swigCMemOwn;

  protected FrontendPositionSmoother(long paramLong, boolean paramBoolean)
  {
    this.swigCMemOwn = paramBoolean;
    this.cPtr = paramLong;
  }

  /**
   * Gives native calls the raw handle of another wrapper; a null wrapper maps to 0.
   */
  protected static long getCPtr(FrontendPositionSmoother paramFrontendPositionSmoother)
  {
    if (paramFrontendPositionSmoother == null)
      return 0L;
    return paramFrontendPositionSmoother.cPtr;
  }

  protected void finalize()
  {
    delete();
  }

  /**
   * Ownership is cleared before the free, so a second delete, or finalize after an explicit
   * delete, never frees the same native object twice.
   */
  public synchronized void delete()
  {
    if (this.cPtr != 0L)
    {
      if (this.swigCMemOwn)
      {
        this.swigCMemOwn = false;
        indoorslocatorJNI.delete_FrontendPositionSmoother(this.cPtr);
      }
      this.cPtr = 0L;
    }
  }

  /**
   * Identity is the native address, so two wrappers around the same object are equal.
   */
  public boolean equals(Object paramObject)
  {
    return ((paramObject instanceof FrontendPositionSmoother)) && 
      (((FrontendPositionSmoother)paramObject).cPtr == this.cPtr);
  }

  /**
   * Keeps the low 32 bits of the address, so 0x1_0000_0010 hashes to 16; objects equal by cPtr
   * always hash alike.
   */
  public int hashCode()
  {
    return (int)this.cPtr;
  }

  /**
   * Passes both the receiver's handle and the receiver itself; ownership true means delete will
   * free the new native object.
   */
  public FrontendPositionSmoother(IFrontendPositionReceiver paramIFrontendPositionReceiver)
  {
    this(indoorslocatorJNI.new_FrontendPositionSmoother(IFrontendPositionReceiver.getCPtr(paramIFrontendPositionReceiver), paramIFrontendPositionReceiver), true);
  }

  public void setJumpThreshold(Distance paramDistance) {
    indoorslocatorJNI.FrontendPositionSmoother_setJumpThreshold(this.cPtr, this, Distance.getCPtr(paramDistance), paramDistance);
  }

  public void stop() {
    indoorslocatorJNI.FrontendPositionSmoother_stop(this.cPtr, this);
  }

  public void setTo(Coordinate2D paramCoordinate2D, int paramInt, double paramDouble) {
    indoorslocatorJNI.FrontendPositionSmoother_setTo(this.cPtr, this, Coordinate2D.getCPtr(paramCoordinate2D), paramCoordinate2D, paramInt, paramDouble);
  }

  public void animTo(Coordinate2D paramCoordinate2D, int paramInt, double paramDouble) {
    indoorslocatorJNI.FrontendPositionSmoother_animTo__SWIG_0(this.cPtr, this, Coordinate2D.getCPtr(paramCoordinate2D), paramCoordinate2D, paramInt, paramDouble);
  }

  /**
   * Overload that takes a whole vector of coordinates instead of a single target, with the same
   * int and double arguments.
   */
  public void animTo(CppVectorOfCoordinate2D paramCppVectorOfCoordinate2D, int paramInt, double paramDouble) {
    indoorslocatorJNI.FrontendPositionSmoother_animTo__SWIG_1(this.cPtr, this, CppVectorOfCoordinate2D.getCPtr(paramCppVectorOfCoordinate2D), paramCppVectorOfCoordinate2D, paramInt, paramDouble);
  }

  public float getCurrentAccuracy() {
    return indoorslocatorJNI.FrontendPositionSmoother_getCurrentAccuracy(this.cPtr, this);
  }

  /**
   * The native result is wrapped with ownership true, so each call yields a separate Coordinate2D
   * that frees its own native copy on delete or finalize.
   */
  public Coordinate2D getCurrentPosition()
  {
    return new Coordinate2D(indoorslocatorJNI.FrontendPositionSmoother_getCurrentPosition(this.cPtr, this), true);
  }

  public Coordinate2D getAimPosition() {
    return new Coordinate2D(indoorslocatorJNI.FrontendPositionSmoother_getAimPosition(this.cPtr, this), true);
  }
}
