// Stand-in for the mapping SDK (com.esri.arcgisruntime): a request for credentials raised by a remote resource.
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public final class AuthenticationChallenge {
  public enum Type { USER_CREDENTIAL_CHALLENGE, CERTIFICATE_CHALLENGE, SELF_SIGNED_CHALLENGE }

  private final Type type;
  private final RemoteResource remoteResource;
  private final ArcGISRuntimeException exception;
  private final int failureCount;

  public AuthenticationChallenge(Type type, RemoteResource remoteResource, ArcGISRuntimeException exception, int failureCount) {
    this.type = type;
    this.remoteResource = remoteResource;
    this.exception = exception;
    this.failureCount = failureCount;
  }

  public Type getType() { return type; }

  public RemoteResource getRemoteResource() { return remoteResource; }

  /** The error that raised the challenge (e.g. token required, wrong password), or null. */
  public ArcGISRuntimeException getException() { return exception; }

  /** How many credentials given for this request have failed already. */
  public int getFailureCount() { return failureCount; }
}
