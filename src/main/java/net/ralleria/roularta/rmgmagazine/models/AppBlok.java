/*
 * Parses the versioning block from JSON into read-only fields. The string keys use a null
 * fallback, so an absent minimum version, message or store link stays null rather than empty; an
 * absent showCancel becomes false.
 */
package net.ralleria.roularta.rmgmagazine.models;

import org.json.JSONObject;

/**
 * The versioning block: the lowest app version still supported and what the update dialog shows.
 */
public class AppBlok {
    private String minimumVersion;
    private String updateMessage;
    private String storeLink;
    private boolean showCancel;

    public static AppBlok fromJson(JSONObject json) {
        AppBlok appBlok = new AppBlok();
        appBlok.minimumVersion = json.optString("minimumVersion", null);
        appBlok.updateMessage = json.optString("updateMessage", null);
        appBlok.storeLink = json.optString("storeLink", null);
        appBlok.showCancel = json.optBoolean("showCancel");
        return appBlok;
    }

    public String getMinimumVersion() {
        return minimumVersion;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public String getStoreLink() {
        return storeLink;
    }

    public boolean isShowCancel() {
        return showCancel;
    }
}
