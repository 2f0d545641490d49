package net.ralleria.roularta.rmgmagazine.models;

/**
 * Where the webservices and the sign-in server live. BASE_URL is the one setting: it points at
 * this machine, and the system property rmg.baseUrl or a test may point it elsewhere on it.
 */
public class WebserviceConstants {
    public static String BASE_URL = System.getProperty("rmg.baseUrl", "http://127.0.0.1:8765/");

    public static final String OAUTH_CLIENT_ID = "datanewsfr-android";
    public static final String OAUTH_REDIRECT_URI = "be.roularta.db://callback";

    public final String SUBSCRIPTION_URL = BASE_URL + "pages/subscribe.html";
    /** Takes the access token and the callback, in that order. */
    public final String NO_ACCESS_URL = BASE_URL + "pages/noaccess.html?token=%s&callback=%s";

    public String getFaqUrl(boolean isPhone) {
        return BASE_URL + "pages/faq.html?device=" + (isPhone ? "smartphone" : "tablet");
    }

    public static String getOAuthAuthorizeEndpoint() {
        return BASE_URL + "oauth/authorize";
    }

    public static String getOAuthTokenEndpoint() {
        return BASE_URL + "oauth/token";
    }

    public static String getOAuthEndSessionEndpoint() {
        return BASE_URL + "oauth/logout";
    }
}
