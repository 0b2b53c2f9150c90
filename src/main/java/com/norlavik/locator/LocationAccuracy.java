/*
 * Mirrors a native accuracy enum whose integer values follow declaration order:
 * LOCATION_OPPORTUNISTIC is 0, LOCATION_MEDIUM is 2 and LOCATION_HIGH is 3. swigToEnum(2) returns
 * LOCATION_MEDIUM, and swigToEnum(7) throws.
 */
package com.norlavik.locator;

public enum LocationAccuracy {
LOCATION_OPPORTUNISTIC,
LOCATION_LOW,
LOCATION_MEDIUM,
LOCATION_HIGH;

  public final int swigValue() {
    return swigValue;
  }

  public static LocationAccuracy swigToEnum(int swigValue) {
    LocationAccuracy[] swigValues = LocationAccuracy.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (LocationAccuracy swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + LocationAccuracy.class + " with value " + swigValue);
  }

  private LocationAccuracy() {
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  /**
   * The counter lives in a holder class because an enum constructor may not read a non-constant
   * static field of its own enum.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
