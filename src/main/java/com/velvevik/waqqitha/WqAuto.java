/*
 * Turns the saved auto-reply settings into a yes-or-no for one incoming message, returning the
 * configured text or null. It checks, in order, the enabled flag and non-empty text, the channel
 * list, a per-sender cooldown and, without pro, the day's count. Only a decided reply writes
 * state: it marks channel:sender with the time and bumps the count for the local day, so rejected
 * messages count toward neither limit. The method is synchronized, so two messages from one sender
 * cannot both pass the cooldown read before either is marked.
 */
package com.velvevik.waqqitha;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides the auto-reply to an incoming SMS or chat message from the settings saved by Wq.saveAuto:
 * enabled, text, apps, cooldownMin. Without pro only FREE_PER_DAY replies are sent a day.
 */
public final class WqAuto {

    static final int FREE_PER_DAY = 5;

    private WqAuto() {}

    static String decide(Context c, String channel, String sender, String body) {
        return decide(c, channel, sender, body, false);
    }

    /** The reply text, or null for no reply. A decided reply marks the sender and counts for the day. */
    static synchronized String decide(Context c, String channel, String sender, String body, boolean isGroup) {
        JSONObject cfg = WqStore.autoReply(c);
        String text = cfg.optString("text", "");
        if (!cfg.optBoolean("enabled", false) || text.isEmpty()) return null;
        JSONArray apps = cfg.optJSONArray("apps");
        // A missing apps list allows every channel. A present list, even an empty one, must name
        // this channel.
        if (apps != null && !contains(apps, channel)) return null;

        long now = System.currentTimeMillis();
        String key = channel + ":" + sender;
        long last = WqStore.replied(c).optLong(key, 0);
        // cooldownMin is in minutes and defaults to 60, a window of 3,600,000 ms. A reply stored
        // 30 minutes ago (1,800,000 ms) blocks this one, and last 0 means the sender was never
        // answered.
        if (last > 0 && now - last < cfg.optLong("cooldownMin", 60) * 60_000) return null;   // رُدّ عليه قريباً

        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
        if (!WqStore.isPro(c) && WqStore.autoCountToday(c, day) >= FREE_PER_DAY) return null;   // حد المجاني اليومي

        WqStore.markReplied(c, key, now);
        WqStore.bumpAuto(c, day);
        return text;
    }

    private static boolean contains(JSONArray a, String s) {
        for (int i = 0; i < a.length(); i++) if (s.equals(a.optString(i))) return true;
        return false;
    }
}
