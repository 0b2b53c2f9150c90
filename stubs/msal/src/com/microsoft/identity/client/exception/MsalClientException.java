// Stand-in for MSAL's com.microsoft.identity.client.exception.MsalClientException.
package com.microsoft.identity.client.exception;

public class MsalClientException extends MsalException {
    public MsalClientException(String errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
