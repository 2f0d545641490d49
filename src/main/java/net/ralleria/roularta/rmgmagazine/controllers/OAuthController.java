/*
 * Wraps AppAuth for the OAuth sign-in. It builds the authorization, token and end-session requests
 * against endpoints derived from WebserviceConstants.BASE_URL, and keeps one AuthState per
 * process. The AuthState is read from the private "oauth" preferences when the singleton is first
 * created, and is written back only when saveAuthState is called. The expected order is
 * getAuthorizationRequestIntent; then, once the authorization response has been recorded in the
 * AuthState, getAuthenticationToken; and getEndSessionRequestIntent only while an ID token exists.
 * All requests go through one AuthorizationService, which is rebuilt when the application context
 * changes.
 */
package net.ralleria.roularta.rmgmagazine.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;

import java.net.HttpURLConnection;
import java.net.URL;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;

/**
 * Signs the user in and out through the sign-in server with AppAuth, and keeps the AuthState.
 */
public class OAuthController {
    private static final String PREFERENCES = "oauth";
    private static final String AUTH_STATE = "authState";
    /**
     * Created on the first getInstance call. The constructor reads preferences through
     * RMGApplication.getAppContext, so the application must already be created.
     */
    private static OAuthController instance;

    private AuthState authState;
    private AuthorizationService authorizationService;
    private Context serviceContext;

    public static OAuthController getInstance() {
        if (instance == null) {
            instance = new OAuthController();
        }
        return instance;
    }

    private OAuthController() {
        // No saved string gives null, and a saved string that no longer parses is treated the same
        // way, so the next sign-in starts from a new state.
        String json = preferences().getString(AUTH_STATE, null);
        try {
            authState = json != null ? AuthState.jsonDeserialize(json) : null;
        } catch (JSONException e) {
            authState = null;
        }
    }

    private static SharedPreferences preferences() {
        return RMGApplication.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new configuration on every call, so a changed BASE_URL is picked up. The null
     * argument is the registration endpoint, which is not used here.
     */
    private static AuthorizationServiceConfiguration configuration() {
        return new AuthorizationServiceConfiguration(Uri.parse(WebserviceConstants.getOAuthAuthorizeEndpoint()),
                Uri.parse(WebserviceConstants.getOAuthTokenEndpoint()), null, Uri.parse(WebserviceConstants.getOAuthEndSessionEndpoint()));
    }

    /** The sign-in state, or null before the user ever started an OAuth sign-in. */
    public AuthState getAuthenticationState() {
        return authState;
    }

    public void saveAuthState() {
        // Does nothing while no state exists; apply writes the preferences asynchronously.
        if (authState != null) preferences().edit().putString(AUTH_STATE, authState.jsonSerializeString()).apply();
    }

    public AuthorizationService getAuthorizationService(Context context) {
        // Reuses the service while the application context is the same object; a different context
        // builds a new service.
        if (authorizationService == null || serviceContext != context.getApplicationContext()) {
            serviceContext = context.getApplicationContext();
            AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
            // The sign-in server on this machine speaks plain http, which AppAuth only allows when told.
            if (WebserviceConstants.BASE_URL.startsWith("http://")) {
                // Opens the URI's string directly, with no scheme check.
                builder.setConnectionBuilder(uri -> (HttpURLConnection) new URL(uri.toString()).openConnection())
                        .setSkipIssuerHttpsCheck(true);
            } else {
                builder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);
            }
            authorizationService = new AuthorizationService(serviceContext, builder.build());
        }
        return authorizationService;
    }

    public Intent getAuthorizationRequestIntent(Activity activity) {
        // Only the first sign-in creates the state; later ones keep the existing state and its
        // tokens.
        if (authState == null) authState = new AuthState(configuration());
        // Authorization-code flow; the offline_access scope asks the server for a refresh token as
        // well.
        AuthorizationRequest request = new AuthorizationRequest.Builder(configuration(), WebserviceConstants.OAUTH_CLIENT_ID,
                ResponseTypeValues.CODE, Uri.parse(WebserviceConstants.OAUTH_REDIRECT_URI))
                .setScope("openid profile email offline_access")
                .build();
        return getAuthorizationService(activity).getAuthorizationRequestIntent(request);
    }

    public void getAuthenticationToken(Context context, AuthorizationService.TokenResponseCallback callback) {
        // Requires a recorded authorization response: authState must be non-null and
        // getLastAuthorizationResponse must return one, or this call throws.
        getAuthorizationService(context).performTokenRequest(authState.getLastAuthorizationResponse().createTokenExchangeRequest(), callback);
    }

    public Intent getEndSessionRequestIntent(Activity activity) {
        // The ID token hint comes from the current state, so the user must be signed in; after
        // logout the server sends the user back to the same redirect URI used for sign-in.
        EndSessionRequest request = new EndSessionRequest.Builder(configuration())
                .setIdTokenHint(authState.getIdToken())
                .setPostLogoutRedirectUri(Uri.parse(WebserviceConstants.OAUTH_REDIRECT_URI))
                .build();
        return getAuthorizationService(activity).getEndSessionRequestIntent(request);
    }
}
