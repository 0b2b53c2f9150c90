// Stand-in for MSAL's com.microsoft.identity.client.IAuthenticationResult.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();

    IAccount getAccount();
}
