/*
 * Kalman filter choices as Java constants whose int values are handed across to native code.
 */
package com.norlavik.locator;

public enum ParamsKalmanFilter {
  /**
   * The values come out as 0 to 3, equal to the ordinals, so the index path in swigToEnum always
   * finds these constants.
   */
  PARAMS_NO_FILTER(0),
  PARAMS_SIMPLE_COMBINER,
  PARAMS_AKF,
  PARAMS_GKF;

  public final int swigValue() {
    return swigValue;
  }

  public static ParamsKalmanFilter swigToEnum(int swigValue) {
    ParamsKalmanFilter[] swigValues = ParamsKalmanFilter.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ParamsKalmanFilter swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ParamsKalmanFilter.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ParamsKalmanFilter() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ParamsKalmanFilter(int swigValue) {
    this.swigValue = swigValue;
    // Setting next to swigValue+1 lets the constants after an explicit value continue from it; for
    // 0, the next constant gets 1.
    SwigNext.next = swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
