/*
 * Stand-in for Umeng's analytics service: the served SDK's classes fail Robolectric's bytecode
 * verification, so events are kept here, in order, for a run to read back.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    /** One reported event: its id and its value (a text or a map), or a page's resume and pause. */
    public static final class Event {
        public final String id;
        public final Object value;

        Event(String id, Object value) {
            this.id = id;
            this.value = value;
        }

        @Override
        public String toString() {
            return id + "=" + value;
        }
    }

    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());

    public static List<Event> getEvents() {
        return EVENTS;
    }

    public static void onEvent(Context context, String eventId, String label) {
        EVENTS.add(new Event(eventId, label));
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        EVENTS.add(new Event(eventId, map));
    }

    public static void onResume(Context context) {
        EVENTS.add(new Event("onResume", context.getClass().getName()));
    }

    public static void onPause(Context context) {
        EVENTS.add(new Event("onPause", context.getClass().getName()));
    }
}
