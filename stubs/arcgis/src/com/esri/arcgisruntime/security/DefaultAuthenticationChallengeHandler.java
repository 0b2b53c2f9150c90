// Stand-in for the mapping SDK (com.esri.arcgisruntime): the default challenge handler.
package com.esri.arcgisruntime.security;

import android.app.Activity;

/** Neither a browser OAuth sign-in nor a certificate picker is rebuilt here: every challenge it gets is cancelled. */
public class DefaultAuthenticationChallengeHandler implements AuthenticationChallengeHandler {
  public DefaultAuthenticationChallengeHandler(Activity activity) {}

  @Override public AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge challenge) {
    return new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CANCEL, challenge);
  }
}
