// Stand-in for the mapping SDK (com.esri.arcgisruntime): an error a server reported inside a JSON reply ({"error":{"code",...}}).
package com.esri.arcgisruntime.io;

public class JsonEmbeddedException extends Exception {
  private final int code;

  public JsonEmbeddedException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() { return code; }
}
