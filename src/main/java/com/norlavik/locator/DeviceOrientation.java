/*
 * Maps integer orientation codes to constants and back, with UNKNOWN as -1 and the rest as 0 to 3.
 */
package com.norlavik.locator;

public enum DeviceOrientation {
  UNKNOWN(-1),
  PORTRAIT(0),
  LANDSCAPE_RIGHT(1),
  UPSIDE_DOWN(2),
  LANDSCAPE_LEFT(3);

  public final int swigValue() {
    return swigValue;
  }

  public static DeviceOrientation swigToEnum(int swigValue) {
    DeviceOrientation[] swigValues = DeviceOrientation.class.getEnumConstants();
    // The index shortcut never matches here because UNKNOWN at index 0 shifts the values by one; 2
    // fails at LANDSCAPE_RIGHT (1), and the scan then finds UPSIDE_DOWN. Values outside -1..3
    // throw.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (DeviceOrientation swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + DeviceOrientation.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private DeviceOrientation(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
