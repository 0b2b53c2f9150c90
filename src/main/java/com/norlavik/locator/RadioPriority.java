package com.norlavik.locator;

public enum RadioPriority {
  PRIORITY_OFF,
  PRIORITY_LOW,
  PRIORITY_NORMAL,
  PRIORITY_HIGH;

  public final int swigValue() {
    return swigValue;
  }

  public static RadioPriority swigToEnum(int swigValue) {
    RadioPriority[] swigValues = RadioPriority.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (RadioPriority swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + RadioPriority.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private RadioPriority() {
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
