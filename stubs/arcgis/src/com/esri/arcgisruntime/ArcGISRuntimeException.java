// Stand-in for the mapping SDK (com.esri.arcgisruntime): the error type of loads and operations.
package com.esri.arcgisruntime;

public class ArcGISRuntimeException extends RuntimeException {
  private final int errorCode;
  private final String additionalMessage;

  public ArcGISRuntimeException(int errorCode, String message, String additionalMessage, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
    this.additionalMessage = additionalMessage == null ? "" : additionalMessage;
  }

  public int getErrorCode() { return errorCode; }

  public String getAdditionalMessage() { return additionalMessage; }

  /** Wraps any throwable, keeping one that already is of this type. */
  public static ArcGISRuntimeException wrap(Throwable t) {
    if (t instanceof ArcGISRuntimeException) return (ArcGISRuntimeException) t;
    String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    return new ArcGISRuntimeException(1, message, "", t);
  }
}
