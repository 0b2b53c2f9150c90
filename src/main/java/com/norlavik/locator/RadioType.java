package com.norlavik.locator;

public enum RadioType {
  WIFI,
  BLUETOOTH;

  public final int swigValue() {
    return swigValue;
  }

  public static RadioType swigToEnum(int swigValue) {
    RadioType[] swigValues = RadioType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (RadioType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + RadioType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private RadioType() {
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
