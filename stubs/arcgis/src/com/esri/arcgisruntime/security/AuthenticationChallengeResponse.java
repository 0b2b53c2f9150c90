// Stand-in for the mapping SDK (com.esri.arcgisruntime): the answer to an authentication challenge.
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public final class AuthenticationChallengeResponse {
  public enum Action { CANCEL, CONTINUE_WITH_CREDENTIAL, CONTINUE_WITH_SELF_SIGNED_RESPONSE }

  private final Action action;
  private final Object parameter;
  private final ArcGISRuntimeException exception;

  /** parameter: the Credential to continue with, a SelfSignedResponse, or the challenge when cancelling. */
  public AuthenticationChallengeResponse(Action action, Object parameter) {
    this.action = action;
    this.parameter = parameter;
    this.exception = null;
  }

  /** Ends the request with this error. */
  public AuthenticationChallengeResponse(ArcGISRuntimeException exception) {
    this.action = Action.CANCEL;
    this.parameter = null;
    this.exception = exception;
  }

  public Action getAction() { return action; }

  public Object getParameter() { return parameter; }

  public ArcGISRuntimeException getException() { return exception; }
}
