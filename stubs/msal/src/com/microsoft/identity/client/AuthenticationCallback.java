// Stand-in for MSAL's com.microsoft.identity.client.AuthenticationCallback.
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
