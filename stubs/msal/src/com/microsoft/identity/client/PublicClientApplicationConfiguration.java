// Stand-in for MSAL's PublicClientApplicationConfiguration: the authority that res/raw/msal_config names.
package com.microsoft.identity.client;

public class PublicClientApplicationConfiguration {
    private final Authority defaultAuthority;

    PublicClientApplicationConfiguration(String authorityUrl) {
        defaultAuthority = new Authority(authorityUrl);
    }

    public Authority getDefaultAuthority() {
        return defaultAuthority;
    }

    public static class Authority {
        private final String authorityUrl;

        Authority(String authorityUrl) {
            this.authorityUrl = authorityUrl;
        }

        public String getAuthorityURL() {
            return authorityUrl;
        }
    }
}
