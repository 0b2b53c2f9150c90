// Stand-in for the mapping SDK (com.esri.arcgisruntime): whether to trust a self-signed server certificate.
package com.esri.arcgisruntime.security;

public final class SelfSignedResponse {
  private final boolean allowConnection;
  private final boolean cacheForSession;

  public SelfSignedResponse(boolean allowConnection, boolean cacheForSession) {
    this.allowConnection = allowConnection;
    this.cacheForSession = cacheForSession;
  }

  public boolean isAllowConnection() { return allowConnection; }

  public boolean isCacheForSession() { return cacheForSession; }
}
