// Stand-in for MSAL's PublicClientApplication and the sign-in service behind it: signs in the account that res/raw/msal_config names.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

/**
 * A single-account client with no browser and no identity server. The configuration JSON names
 * the account: "account_username", or "account_username_property", a system property whose value
 * is the user name. Signing in gives that account and a new opaque token; both are kept in the
 * app's preferences, as the real library keeps its cache, so silent requests succeed until sign-out.
 * Callbacks come on the main thread.
 */
public class PublicClientApplication implements ISingleAccountPublicClientApplication {
    private static final String PREFERENCES = "com.microsoft.identity.client.account";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_TOKEN = "token";


    private final SharedPreferences cache;
    private final PublicClientApplicationConfiguration configuration;
    private final String configuredUsername;

    private PublicClientApplication(Context context, JSONObject config) {
        cache = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        JSONArray authorities = config.optJSONArray("authorities");
        JSONObject authority = authorities == null ? null : authorities.optJSONObject(0);
        configuration = new PublicClientApplicationConfiguration(
                authority == null ? null : authority.optString("authority_url", null));
        String property = config.optString("account_username_property", "");
        String username = property.isEmpty() ? null : System.getProperty(property);
        configuredUsername = username != null ? username : config.optString("account_username", "");
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
                                                                  IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            PublicClientApplication application = new PublicClientApplication(context, new JSONObject(bytes.toString("UTF-8")));
            onMainThread(() -> listener.onCreated(application));
        } catch (Exception e) {
            MsalClientException error = new MsalClientException("invalid_configuration", "Unable to read the configuration: " + e.getMessage());
            onMainThread(() -> listener.onError(error));
        }
    }

    @Override
    public PublicClientApplicationConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void getCurrentAccountAsync(CurrentAccountCallback callback) {
        IAccount account = currentAccount();
        onMainThread(() -> callback.onAccountLoaded(account));
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        if (configuredUsername.isEmpty()) {
            MsalClientException error = new MsalClientException("no_account", "No account is configured for sign-in");
            onMainThread(() -> callback.onError(error));
            return;
        }
        cache.edit().putString(KEY_USERNAME, configuredUsername).putString(KEY_TOKEN, UUID.randomUUID().toString()).apply();
        IAuthenticationResult result = currentResult();
        onMainThread(() -> callback.onSuccess(result));
    }

    @Override
    public void signOut(SignOutCallback callback) {
        cache.edit().clear().apply();
        onMainThread(callback::onSignOut);
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, String authority, SilentAuthenticationCallback callback) {
        IAuthenticationResult result = currentResult();
        if (result == null) {
            MsalUiRequiredException error = new MsalUiRequiredException("no_account_found", "No signed-in account; sign in interactively");
            onMainThread(() -> callback.onError(error));
        } else {
            onMainThread(() -> callback.onSuccess(result));
        }
    }

    private static void onMainThread(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private IAccount currentAccount() {
        String username = cache.getString(KEY_USERNAME, null);
        return username == null ? null : () -> username;
    }

    private IAuthenticationResult currentResult() {
        IAccount account = currentAccount();
        String token = cache.getString(KEY_TOKEN, null);
        if (account == null || token == null) {
            return null;
        }
        return new IAuthenticationResult() {
            @Override
            public String getAccessToken() {
                return token;
            }

            @Override
            public IAccount getAccount() {
                return account;
            }
        };
    }
}
