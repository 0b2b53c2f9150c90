/*
 * Lists the outcomes of a sensor request as ints numbered 0 to 3 in declaration order, converting
 * both ways for JNI.
 */
package com.norlavik.locator;

public enum SensorStatus {
  SENSOR_OK,
  SENSOR_FAIL_NO_SUCH_TYPE,
  SENSOR_FAIL_RETRY,
  SENSOR_FAIL_PERMANENT;

  public final int swigValue() {
    return swigValue;
  }

  public static SensorStatus swigToEnum(int swigValue) {
    SensorStatus[] swigValues = SensorStatus.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SensorStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SensorStatus.class + " with value " + swigValue);
  }

  /**
   * Each constant takes the next counter value, so reordering or inserting constants changes the
   * numbers passed to indoorslocatorJNI.
   */
  private SensorStatus() {
    this.swigValue = SwigNext.nextSwigValue++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int nextSwigValue = 0;
  }
}
