/*
 * Turns stored tasks into AlarmManager alarms aimed at AlarmReceiver, one PendingIntent per task
 * keyed by the task id. arm cancels the old alarm, computes the next run through WqLogic.nextRun,
 * stores the result with WqStore.upsert, and then schedules it. cancel looks up an existing
 * PendingIntent without creating one. rearmAll passes every stored task through arm.
 */
package com.velvevik.waqqitha;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arms AlarmManager: exact alarms when allowed, inexact-but-allow-while-idle otherwise.
 */
public final class WqScheduler {

    private WqScheduler() {}

    static PendingIntent pi(Context c, String id, int extraFlags) {
        Intent i = new Intent(c, AlarmReceiver.class)
            .setAction("com.velvevik.waqqitha.FIRE")
            .putExtra("id", id);
        // Intent equality ignores extras, so the id.hashCode() request code is what gives each
        // task its own PendingIntent. FLAG_IMMUTABLE is always added because Android 12+ requires
        // every PendingIntent to declare its mutability.
        return PendingIntent.getBroadcast(c, id.hashCode(),
            i, extraFlags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Can we place exact alarms? Android 12+ gates this behind a user setting. */
    static boolean canExact(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // A missing AlarmManager counts as not allowed.
        return am != null && am.canScheduleExactAlarms();
    }

    /** (Re)computes the task's next fire time and puts exactly one alarm on the wire. */
    static long arm(Context c, JSONObject t) {
        return arm(c, t, 0);
    }

    /** minMs is the earliest time the next run is computed from. */
    static long arm(Context c, JSONObject t, long minMs) {
        try {
            String id = t.getString("id");
            // Cancelling first means that re-arming or disabling a task never leaves an earlier
            // alarm for the same id behind.
            cancel(c, id);
            if (!t.optBoolean("enabled", true)) {
                // A disabled task is stored with next = -1 and gets no alarm.
                t.put("next", -1);
                WqStore.upsert(c, t);
                return -1;
            }
            // one second of grace so a time of "now" still schedules
            long from = Math.max(System.currentTimeMillis() - 1000, minMs);
            long next = WqLogic.nextRun(
                t.getLong("at"),
                t.optString("repeat", "none"),
                from,
                TimeZone.getDefault()
            );
            // "next" is stored even when it is negative, so the stored task always shows whether
            // it has an upcoming run.
            t.put("next", next);
            WqStore.upsert(c, t);
            if (next < 0) return -1;

            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = pi(c, id, PendingIntent.FLAG_UPDATE_CURRENT);
            // Without exact permission, the allow-while-idle variant still wakes the device in
            // Doze, but the system may deliver it late.
            if (canExact(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            }
            return next;
        } catch (Exception e) {
            // Any exception, such as a missing "id" or "at", returns -1. Steps already done, such
            // as the cancel or the upsert, are not undone.
            return -1;
        }
    }

    static void cancel(Context c, String id) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling an
        // unknown id does nothing.
        PendingIntent pi = pi(c, id, PendingIntent.FLAG_NO_CREATE);
        if (am != null && pi != null) {
            am.cancel(pi);
            // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups for this id
            // return null.
            pi.cancel();
        }
    }

    /**
     * Re-arms every stored task. Enabled tasks whose next run passed more than
     * a minute ago are logged as missed first.
     */
    static void rearmAll(Context c) {
        JSONArray tasks = WqStore.tasks(c);
        long now = System.currentTimeMillis();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.optJSONObject(i);
            if (t == null) continue;
            long next = t.optLong("next", -1);
            // For example, with next at 10:00, a run at 10:02 logs "missed" but a run at 10:00:30
            // does not. Disabled tasks and tasks with next <= 0 are never logged.
            if (next > 0 && next < now - 60_000 && t.optBoolean("enabled", true)) {
                WqStore.addLog(c, t.optString("id"), t.optString("type"), t.optString("to"),
                    "missed", "الجوال كان مطفي وقت الموعد");
            }
            // arm computes the next run from the current time, not from the stored "next".
            arm(c, t);
        }
    }
}
