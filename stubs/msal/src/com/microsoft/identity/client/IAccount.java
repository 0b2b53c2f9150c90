// Stand-in for MSAL's com.microsoft.identity.client.IAccount.
package com.microsoft.identity.client;

public interface IAccount {
    String getUsername();
}
