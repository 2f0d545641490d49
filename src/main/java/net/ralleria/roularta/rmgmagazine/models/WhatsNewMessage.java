package net.ralleria.roularta.rmgmagazine.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A what's-new page. Its code (ddMMyyyyHHmmss) is the moment from which it shows, and also what
 * makes two messages the same.
 */
public class WhatsNewMessage {
    private String code;
    private String url;

    public static WhatsNewMessage fromJson(JSONObject json) {
        WhatsNewMessage message = new WhatsNewMessage();
        message.code = json.optString("code");
        message.url = json.optString("url");
        return message;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("code", code).put("url", url);
    }

    public String getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WhatsNewMessage && code.equals(((WhatsNewMessage) o).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }
}
