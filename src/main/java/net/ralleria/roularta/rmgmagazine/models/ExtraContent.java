/*
 * Holds one extra-content entry read from JSON, plus a logo drawable filled in later through
 * setLogo. fromJson uses optString and optInt without fallbacks, so missing text keys become empty
 * strings and missing numbers become 0. A missing statusCode therefore gives the hidden value 0.
 * priority is kept as read, and this class does not sort by it.
 */
package net.ralleria.roularta.rmgmagazine.models;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/**
 * An extra tab (tablet) or drawer item (phone) that opens a web page. A status code of 0 hides it.
 */
public class ExtraContent {
    private String label;
    private String url;
    private String logoUrl;
    private int priority;
    private int statusCode;
    private Drawable logo;

    public static ExtraContent fromJson(JSONObject json) {
        ExtraContent extraContent = new ExtraContent();
        extraContent.label = json.optString("label");
        extraContent.url = json.optString("url");
        extraContent.logoUrl = json.optString("logoUrl");
        extraContent.priority = json.optInt("priority");
        extraContent.statusCode = json.optInt("statusCode");
        return extraContent;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getPriority() {
        return priority;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Drawable getLogo() {
        return logo;
    }

    public void setLogo(Drawable logo) {
        this.logo = logo;
    }
}
