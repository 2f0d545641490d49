/*
 * Keeps a queue of Selligent events as JSON text in shared preferences: queue builds one event and
 * appends it, and forget removes the events that were sent. Both methods read the whole stored
 * list, change it and write it back. Because they are static synchronized, they lock on the class,
 * so neither can write over the other's change halfway through.
 */
package net.ralleria.roularta.rmgmagazine.tracking.functioncalls;

import android.content.Context;

import java.util.List;

import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;

/**
 * Keeps a Selligent event, built by GoogleTagSelligentTracker, until SelligentTracker sends it.
 */
public class SelligentEvents {
    public static synchronized void queue(Context context, String dateOfIssue, String magazineName, String screenCode, String appArticleId, String pageScreenName) {
        GoogleTagSelligentTracker tracker = new GoogleTagSelligentTracker();
        // The event is built by setupJson with a null second argument and the tags array for this
        // screen.
        String event = tracker.setupJson(context, null, tracker.setupTagsArray(context, dateOfIssue, magazineName, screenCode, appArticleId, pageScreenName));
        List<String> events = SharedPreferencesManager.getSelligentEvents(context);
        // Appending at the end keeps the stored list in the order the events were queued.
        events.add(event);
        SharedPreferencesManager.setSelligentEvents(context, events);
    }

    /** Forgets the events that the server has accepted; events queued since stay. */
    public static synchronized void forget(Context context, List<String> sent) {
        List<String> events = SharedPreferencesManager.getSelligentEvents(context);
        // removeAll compares by string equality and removes every equal copy, including an
        // identical event queued after the sent batch was read.
        events.removeAll(sent);
        SharedPreferencesManager.setSelligentEvents(context, events);
    }
}
