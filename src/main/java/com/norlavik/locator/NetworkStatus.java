package com.norlavik.locator;

public enum NetworkStatus {
  NETWORK_OK,
  NETWORK_NO_CONNECTION,
  NETWORK_REQUEST_FAIL,
  NETWORK_REQUEST_CANCELED,
  NETWORK_RESPONSE_FAIL;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * The fast path works because the values equal the ordinals. An unknown value throws
   * IllegalArgumentException.
   */
  public static NetworkStatus swigToEnum(int swigValue) {
    NetworkStatus[] swigValues = NetworkStatus.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (NetworkStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + NetworkStatus.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private NetworkStatus() {
    // Numbered from 0 in declaration order: NETWORK_OK=0 through NETWORK_RESPONSE_FAIL=4. The
    // order must stay aligned with the native values.
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
