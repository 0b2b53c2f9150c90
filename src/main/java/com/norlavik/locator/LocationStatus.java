/*
 * Mirrors a native status enum numbered by declaration order, so LOCATION_OK is 0 and
 * LOCATION_FAIL_PERMANENT is 2. swigToEnum first tries the value as an array index, then scans the
 * constants, and throws for an unmatched value such as 5.
 */
package com.norlavik.locator;

public enum LocationStatus {
LOCATION_OK,
LOCATION_FAIL_RETRY,
LOCATION_FAIL_PERMANENT;

  public final int swigValue() {
    return swigValue;
  }

  public static LocationStatus swigToEnum(int swigValue) {
    LocationStatus[] swigValues = LocationStatus.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (LocationStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + LocationStatus.class + " with value " + swigValue);
  }

  private LocationStatus() {
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
