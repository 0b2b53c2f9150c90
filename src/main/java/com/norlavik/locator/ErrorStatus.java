/*
 * Status codes numbered 0 to 9 in declaration order, from OK to FAIL_UNKNOWN, by the SwigNext
 * counter.
 */
package com.norlavik.locator;

public enum ErrorStatus {
  OK,
  FAIL_RETRY,
  FAIL_PARAMETERS,
  FAIL_NO_SUCH_TYPE,
  FAIL_NO_AUTH,
  FAIL_NO_CONNECTION,
  FAIL_NOT_IN_CACHE,
  FAIL_PERMANENT,
  FAIL_NOT_INITIALIZED,
  FAIL_UNKNOWN;

  public final int swigValue() {
    return swigValue;
  }

  public static ErrorStatus swigToEnum(int swigValue) {
    ErrorStatus[] swigValues = ErrorStatus.class.getEnumConstants();
    // Codes equal their array index, so 0 to 9 return directly; e.g. 4 gives FAIL_NO_AUTH, and any
    // other value falls through to the scan and then throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ErrorStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ErrorStatus.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ErrorStatus() {
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
