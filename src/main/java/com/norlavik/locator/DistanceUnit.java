/*
 * Maps units to integer codes for native calls: m is 0, and mm and km take 1 and 2 from the
 * SwigNext counter.
 */
package com.norlavik.locator;

public enum DistanceUnit {
  m(0),
  mm,
  km;

  public final int swigValue() {
    return swigValue;
  }

  public static DistanceUnit swigToEnum(int swigValue) {
    DistanceUnit[] swigValues = DistanceUnit.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (DistanceUnit swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + DistanceUnit.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private DistanceUnit() {
    // Takes the running counter and advances it; m's explicit constructor set it to 1 first, so mm
    // gets 1 and km gets 2.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private DistanceUnit(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
