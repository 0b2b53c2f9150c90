/*
 * Maps native status integers to three Java constants and back, with values assigned in
 * declaration order.
 */
package com.norlavik.locator;

public enum FutureStatus
{
  Deferred, Ready, Timeout;

  /**
   * Runs once per constant, in order, from a counter that starts at 0: Deferred gets 0, Ready 1,
   * Timeout 2.
   */
  private final int swigValue = FutureStatusCounter.nextValue++;

  public final int swigValue() {
    return this.swigValue;
  }

  /**
   * Takes the fast path when the constant at that ordinal carries the value; otherwise it scans.
   * An unknown value such as 5 falls through and throws IllegalArgumentException.
   */
  public static FutureStatus swigToEnum(int paramInt)
  {
    FutureStatus[] arrayOfFutureStatus = (FutureStatus[])FutureStatus.class.getEnumConstants();
    if ((paramInt < arrayOfFutureStatus.length) && (paramInt >= 0) && (arrayOfFutureStatus[paramInt].swigValue == paramInt))
      return arrayOfFutureStatus[paramInt];
    for (FutureStatus localFutureStatus : arrayOfFutureStatus)
      if (localFutureStatus.swigValue == paramInt)
        return localFutureStatus;
    throw new IllegalArgumentException("No enum " + FutureStatus.class + " with value " + paramInt);
  }

  private static class FutureStatusCounter
  {
    private static int nextValue;
  }
}
