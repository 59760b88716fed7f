/*
 * Keeps all app data as JSON strings in one private SharedPreferences file: the task list, the
 * activity log, the auto-reply config, per-sender reply times, a daily auto-reply counter and the
 * premium expiry. Every read parses a fresh copy. Every change reads the whole value, rebuilds it
 * and writes it back with apply(). The static synchronized methods lock on the class, so these
 * read-modify-write cycles cannot interleave. Stored text that cannot be parsed reads as empty.
 */
package com.velvevik.waqqitha;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SharedPreferences-backed store for tasks, log, auto-reply and premium state.
 * Array mutations are synchronized so concurrent callers don't overwrite each other.
 */
public final class WqStore {

    private static final String PREFS_NAME = "wq";
    private WqStore() {}

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---------------- tasks ----------------

    static synchronized JSONArray tasks(Context c) {
        // An absent or corrupt value reads as an empty array through arr.
        return arr(sp(c).getString("tasks", "[]"));
    }

    static synchronized void saveTasks(Context c, JSONArray a) {
        sp(c).edit().putString("tasks", a.toString()).apply();
    }

    /**
     * Returns a parsed copy; changes made to it persist only through upsert.
     */
    static synchronized JSONObject task(Context c, String id) {
        JSONArray a = tasks(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.optJSONObject(i);
            if (t != null && id.equals(t.optString("id"))) return t;
        }
        return null;
    }

    /**
     * Entries whose id equals the task's id are replaced in place, keeping the list order, and a
     * new id is appended at the end. Null entries are dropped on every upsert.
     */
    static synchronized void upsert(Context c, JSONObject task) {
        JSONArray a = tasks(c);
        JSONArray out = new JSONArray();
        boolean replaced = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.optJSONObject(i);
            if (t == null) continue;
            if (t.optString("id").equals(task.optString("id"))) {
                out.put(task);
                replaced = true;
            } else {
                out.put(t);
            }
        }
        if (!replaced) out.put(task);
        saveTasks(c, out);
    }

    /**
     * Every entry with a matching id is removed, and null entries are dropped as well.
     */
    static synchronized void remove(Context c, String id) {
        JSONArray a = tasks(c);
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.optJSONObject(i);
            if (t != null && !id.equals(t.optString("id"))) out.put(t);
        }
        saveTasks(c, out);
    }

    // ---------------- log ----------------

    static synchronized JSONArray log(Context c) {
        return arr(sp(c).getString("log", "[]"));
    }

    /**
     * The log is newest first: the new entry goes at index 0, followed by at most 299 older
     * entries, which caps the log at 300. For example, with 300 stored, the oldest is dropped.
     * Failures are swallowed so that logging never throws to callers.
     */
    static synchronized void addLog(Context c, String id, String type, String to, String status, String detail) {
        try {
            JSONArray a = log(c);
            JSONArray out = new JSONArray();
            JSONObject entry = new JSONObject();
            entry.put("t", System.currentTimeMillis());
            entry.put("id", id);
            entry.put("type", type);
            entry.put("to", to == null ? "" : to);
            entry.put("status", status);
            entry.put("detail", detail == null ? "" : detail);
            out.put(entry);
            for (int i = 0; i < a.length() && out.length() < 300; i++) out.put(a.get(i));
            sp(c).edit().putString("log", out.toString()).apply();
        } catch (Exception ignore) {}
    }

    static synchronized void clearLog(Context c) {
        sp(c).edit().putString("log", "[]").apply();
    }

    // ---------------- auto-reply ----------------

    static synchronized JSONObject autoReply(Context c) {
        try {
            return new JSONObject(sp(c).getString("auto", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static synchronized void saveAutoReply(Context c, JSONObject cfg) {
        // The config is stored exactly as given, replacing the previous one.
        sp(c).edit().putString("auto", cfg.toString()).apply();
    }

    /** Map of sender to the time they were last auto-replied to. */
    static synchronized JSONObject replied(Context c) {
        try {
            return new JSONObject(sp(c).getString("replied", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Overwrites the sender's previous time; nothing here ever removes a sender.
     */
    static synchronized void markReplied(Context c, String sender, long now) {
        try {
            JSONObject m = replied(c);
            m.put(sender, now);
            sp(c).edit().putString("replied", m.toString()).apply();
        } catch (Exception ignore) {}
    }

    // ---------------- premium ----------------

    static long proUntil(Context c) {
        // Stored as epoch milliseconds, defaulting to 0, which isPro treats as expired.
        return sp(c).getLong("pro_until", 0);
    }

    static boolean isPro(Context c) {
        // Premium is active only while the stored time is strictly in the future.
        return proUntil(c) > System.currentTimeMillis();
    }

    static void setPro(Context c, long until) {
        sp(c).edit().putLong("pro_until", until).apply();
    }

    /** Auto-reply daily counter (reset when the day key changes). */
    static synchronized int autoCountToday(Context c, String dayKey) {
        SharedPreferences s = sp(c);
        // The count applies only to the stored day key; any other key reads 0.
        return dayKey.equals(s.getString("auto_day", "")) ? s.getInt("auto_n", 0) : 0;
    }

    static synchronized void bumpAuto(Context c, String dayKey) {
        SharedPreferences s = sp(c);
        // For example, with day "A" stored at 5, bumpAuto("A") stores 6, while bumpAuto("B")
        // stores day "B" with a count of 1.
        int n = dayKey.equals(s.getString("auto_day", "")) ? s.getInt("auto_n", 0) : 0;
        s.edit().putString("auto_day", dayKey).putInt("auto_n", n + 1).apply();
    }

    static JSONArray arr(String s) {
        try {
            // A parse failure yields an empty array, so the next save overwrites the unreadable
            // value.
            return new JSONArray(s);
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
