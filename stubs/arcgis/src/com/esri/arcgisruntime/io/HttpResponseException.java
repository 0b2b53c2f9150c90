// Stand-in for the mapping SDK (com.esri.arcgisruntime): an HTTP error status from a server.
package com.esri.arcgisruntime.io;

public class HttpResponseException extends Exception {
  private final int statusCode;

  public HttpResponseException(int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  public int getStatusCode() { return statusCode; }
}
