/*
 * Names sensor kinds as ints for JNI, numbered from 0 in declaration order, and converts those
 * ints back to constants.
 */
package com.norlavik.locator;

public enum SensorType {
  SENSOR_ACCELERATION_VECTOR,
  SENSOR_ACCELERATION,
  SENSOR_MAGNETIC_FIELD,
  SENSOR_ORIENTATION,
  SENSOR_GYROSCOPE,
  SENSOR_LIGHT,
  SENSOR_PRESSURE,
  SENSOR_PROXIMITY,
  SENSOR_GRAVITY,
  SENSOR_LINEAR_ACCELERATION,
  SENSOR_ROTATION_QUATERNION,
  SENSOR_ROTATION_EULER,
  SENSOR_RELATIVE_HUMIDITY,
  SENSOR_AMBIENT_TEMPERATURE,
  SENSOR_MAGNETIC_FIELD_UNCALIBRATED,
  SENSOR_GAME_ROTATION_VECTOR,
  SENSOR_GYROSCOPE_UNCALIBRATED,
  SENSOR_SIGNIFICANT_MOTION,
  SENSOR_STEP_DETECTOR,
  SENSOR_STEP_COUNTER,
  SENSOR_PDR_ORIENTATION,
  SENSOR_KALMAN_HEADING_OFFSET,
  SENSOR_MOVEMENT,
  SENSOR_WALKING,
  /**
   * Gets 24, and SENSOR_UNKNOWN gets 25, since every constant counts up from
   * SENSOR_ACCELERATION_VECTOR at 0.
   */
  SENSOR_SIZE_OF_ENUM,
  SENSOR_UNKNOWN;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Numbers equal ordinals, so the index test hits directly: 4 returns SENSOR_GYROSCOPE at once.
   * 26 or -1 fall through the scan and throw IllegalArgumentException.
   */
  public static SensorType swigToEnum(int swigValue) {
    SensorType[] swigValues = SensorType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SensorType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SensorType.class + " with value " + swigValue);
  }

  private SensorType() {
    this.swigValue = SwigNext.nextSwigValue++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int nextSwigValue = 0;
  }
}
