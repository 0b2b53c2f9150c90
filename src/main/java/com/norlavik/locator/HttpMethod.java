/*
 * Lists request methods with fixed integer codes for native code, converting both ways through
 * swigValue and swigToEnum.
 */
package com.norlavik.locator;

public enum HttpMethod
{
  HTTP_NO_METHOD(0), HTTP_GET(1), HTTP_HEAD(2), HTTP_POST(3), HTTP_PUT(4);

  private final int swigValue;

  public final int swigValue() {
    return this.swigValue;
  }

  /**
   * Codes 0 to 4 equal the ordinals, so the fast path always hits: 3 returns HTTP_POST at index 3
   * without scanning, while -1 or 5 throw IllegalArgumentException.
   */
  public static HttpMethod swigToEnum(int paramInt)
  {
    HttpMethod[] arrayOfHttpMethod = (HttpMethod[])HttpMethod.class.getEnumConstants();
    if ((paramInt < arrayOfHttpMethod.length) && (paramInt >= 0) && (arrayOfHttpMethod[paramInt].swigValue == paramInt))
      return arrayOfHttpMethod[paramInt];
    for (HttpMethod localHttpMethod : arrayOfHttpMethod)
      if (localHttpMethod.swigValue == paramInt)
        return localHttpMethod;
    throw new IllegalArgumentException("No enum " + HttpMethod.class + " with value " + paramInt);
  }

  /**
   * The counter is set to the last explicit value plus one.
   */
  private HttpMethod(int paramInt) { this.swigValue = paramInt;
    HttpMethodCounter.nextValue = paramInt + 1; }

  private static class HttpMethodCounter {
    private static int nextValue;
  }
}
