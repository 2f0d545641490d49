/*
 * Parses the messages array into WhatsNewMessage objects in array order; a missing array leaves
 * the list empty. The list is final and returned as is, so a caller that changes it changes this
 * object.
 */
package net.ralleria.roularta.rmgmagazine.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class WhatsNewObject {
    private final ArrayList<WhatsNewMessage> messages = new ArrayList<>();

    public static WhatsNewObject fromJson(JSONObject json) {
        WhatsNewObject whatsNew = new WhatsNewObject();
        JSONArray array = json.optJSONArray("messages");
        for (int i = 0; array != null && i < array.length(); i++) {
            whatsNew.messages.add(WhatsNewMessage.fromJson(array.optJSONObject(i)));
        }
        return whatsNew;
    }

    public ArrayList<WhatsNewMessage> getMessages() {
        return messages;
    }
}
