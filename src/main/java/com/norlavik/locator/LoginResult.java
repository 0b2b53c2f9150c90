/*
 * Native login outcomes as Java constants numbered 0 to 2 in declaration order.
 */
package com.norlavik.locator;

public enum LoginResult {
  LOGIN_SUCCESS,
  LOGIN_FAILED,
  REQUEST_FAILED;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Values equal ordinals here, so the index path answers first, for example 1 gives LOGIN_FAILED;
   * other values fall to a scan and then to IllegalArgumentException.
   */
  public static LoginResult swigToEnum(int swigValue) {
    LoginResult[] swigValues = LoginResult.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (LoginResult swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + LoginResult.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private LoginResult() {
    // The counter lives in a nested holder because an enum constructor may not read the enum's own
    // static fields.
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
