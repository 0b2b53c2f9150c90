package com.norlavik.locator;

public enum RadioStatus {
  RADIO_OK,
  RADIO_FAIL_NOT_AVAILABLE,
  RADIO_FAIL_DISABLED,
  RADIO_FAIL_PERMANENT;

  public final int swigValue() {
    return swigValue;
  }

  public static RadioStatus swigToEnum(int swigValue) {
    RadioStatus[] swigValues = RadioStatus.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (RadioStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + RadioStatus.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private RadioStatus() {
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
