// Stand-in for the mapping SDK (com.esri.arcgisruntime): per-resource request settings.
package com.esri.arcgisruntime.io;

public class RequestConfiguration {
  private boolean issueAuthenticationChallenge = true;

  public boolean isIssueAuthenticationChallenge() { return issueAuthenticationChallenge; }

  /** false: a request that needs sign-in fails instead of asking for credentials. */
  public void setIssueAuthenticationChallenge(boolean issue) { issueAuthenticationChallenge = issue; }
}
