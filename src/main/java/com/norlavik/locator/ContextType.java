/*
 * Context kinds with explicit int values 0 to 2, which swigToEnum maps back from ints.
 */
package com.norlavik.locator;

public enum ContextType {
  STATIONARY(0),
  MOVING(1),
  WALKING(2);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Each value equals its position, so swigToEnum(1) finds MOVING by index. An unknown value such
   * as 3 misses the scan and throws IllegalArgumentException.
   */
  public static ContextType swigToEnum(int swigValue) {
    ContextType[] swigValues = ContextType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ContextType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ContextType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ContextType(int swigValue) {
    this.swigValue = swigValue;
    // Keeps the counter one past the last explicit value, so after WALKING it is 3.
    SwigNext.next = swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
