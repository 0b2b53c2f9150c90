/*
 * Maps sensor accuracy levels to fixed ints passed across JNI, and maps them back with swigToEnum.
 */
package com.norlavik.locator;

public enum SensorAccuracy {
  HIGH(3),
  MEDIUM(2),
  LOW(1),
  UNRELIABLE(0),
  UNKNOWN(-1);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Values do not match ordinals, so the index shortcut usually misses. For 3, index 3 holds
   * UNRELIABLE (0), so the scan finds HIGH. For -1 the scan finds UNKNOWN, and 4 throws
   * IllegalArgumentException.
   */
  public static SensorAccuracy swigToEnum(int swigValue) {
    SensorAccuracy[] swigValues = SensorAccuracy.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SensorAccuracy swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SensorAccuracy.class + " with value " + swigValue);
  }

  private SensorAccuracy(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.nextSwigValue = swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int nextSwigValue = 0;
  }
}
