/*
 * Names the HTTP status codes used by the native layer, each constant storing its numeric code for
 * conversion in both directions.
 */
package com.norlavik.locator;

public enum HttpStatus
{
  HTTP_STATUS_OK(200), HTTP_STATUS_CREATED(201), HTTP_STATUS_ACCEPTED(202), HTTP_STATUS_MOVED_PERMANENTLY(301), HTTP_STATUS_MOVED_TEMPORARILY(302), HTTP_STATUS_NOT_MODIFIED(304), HTTP_STATUS_BAD_REQUEST(400), HTTP_STATUS_UNAUTHORIZED(401), HTTP_STATUS_FORBIDDEN(403), HTTP_STATUS_NOT_FOUND(404), HTTP_STATUS_METHOD_NOT_ALLOWED(405), HTTP_STATUS_REQUEST_TIMEOUT(408), HTTP_STATUS_INTERNAL_SERVER_ERROR(500), HTTP_STATUS_NOT_IMPLEMENTED(501), HTTP_STATUS_BAD_GATEWAY(502), HTTP_STATUS_SERVICE_UNAVAILABLE(503), HTTP_STATUS_GATEWAY_TIMEOUT(504);

  private final int swigValue;

  public final int swigValue() {
    return this.swigValue;
  }

  /**
   * There are 17 constants and all codes are 200 or higher, so the fast path never matches a real
   * code. For 404 the length check fails and the scan finds HTTP_STATUS_NOT_FOUND at ordinal 9.
   * For 3 the bounds pass, but index 3 holds 301, so the scan runs, finds nothing and throws
   * IllegalArgumentException.
   */
  public static HttpStatus swigToEnum(int paramInt)
  {
    HttpStatus[] arrayOfHttpStatus = (HttpStatus[])HttpStatus.class.getEnumConstants();
    if ((paramInt < arrayOfHttpStatus.length) && (paramInt >= 0) && (arrayOfHttpStatus[paramInt].swigValue == paramInt))
      return arrayOfHttpStatus[paramInt];
    for (HttpStatus localHttpStatus : arrayOfHttpStatus)
      if (localHttpStatus.swigValue == paramInt)
        return localHttpStatus;
    throw new IllegalArgumentException("No enum " + HttpStatus.class + " with value " + paramInt);
  }

  /**
   * The counter is set to the last explicit code plus one.
   */
  private HttpStatus(int paramInt) { this.swigValue = paramInt;
    HttpStatusCounter.nextValue = paramInt + 1; }

  private static class HttpStatusCounter {
    private static int nextValue;
  }
}
