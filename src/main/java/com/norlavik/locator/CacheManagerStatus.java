/*
 * Status codes for cache manager operations, each carrying an int that swigToEnum maps back from
 * indoorslocatorJNI replies.
 */
package com.norlavik.locator;

public enum CacheManagerStatus {
  SUCCESS,
  CANCELED,
  FAIL_NO_SUCH_BUILDING,
  FAIL_NETWORK,
  FAIL,
  FAIL_WRONG_CREDENTIALS;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Tries the value as an array index, then scans. With values 0 to 5, swigToEnum(3) returns
   * FAIL_NETWORK directly, and swigToEnum(6) throws.
   */
  public static CacheManagerStatus swigToEnum(int swigValue) {
    CacheManagerStatus[] swigValues = CacheManagerStatus.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CacheManagerStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CacheManagerStatus.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CacheManagerStatus() {
    // Numbers constants from 0 in declaration order. The counter lives in a nested class because
    // enum constructors may not read the enum's own static fields.
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
