// Stand-in for the mapping SDK (com.esri.arcgisruntime): an OAuth client registration for a portal (kept, not used to sign in).
package com.esri.arcgisruntime.security;

public final class OAuthConfiguration {
  private final String portalUrl;
  private final String clientId;
  private final String redirectUri;
  private final int refreshTokenExpirationInterval;

  public OAuthConfiguration(String portalUrl, String clientId, String redirectUri, int refreshTokenExpirationInterval) {
    this.portalUrl = portalUrl;
    this.clientId = clientId;
    this.redirectUri = redirectUri;
    this.refreshTokenExpirationInterval = refreshTokenExpirationInterval;
  }

  public String getPortalUrl() { return portalUrl; }

  public String getClientId() { return clientId; }

  public String getRedirectUri() { return redirectUri; }

  public int getRefreshTokenExpirationInterval() { return refreshTokenExpirationInterval; }
}
