// Stand-in for the mapping SDK (com.esri.arcgisruntime): answers authentication challenges (called on a background thread).
package com.esri.arcgisruntime.security;

public interface AuthenticationChallengeHandler {
  AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge challenge);
}
