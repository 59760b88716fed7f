/*
 * Checks what happens when a task's alarm fires or the device boots. Tasks are armed through
 * WqScheduler.arm, fire() delivers the single scheduled alarm, and results are read from the log,
 * the notification manager, the clipboard and the shadow SmsManager. One-off tasks leave no alarm
 * after firing, so a test arms the next task only once the previous alarm is gone, and fire() hits
 * the right one.
 */
package com.velvevik.waqqitha;

import static com.velvevik.waqqitha.App.alarms;
import static com.velvevik.waqqitha.App.ctx;
import static com.velvevik.waqqitha.App.fire;
import static com.velvevik.waqqitha.App.install;
import static com.velvevik.waqqitha.App.lastLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    private static JSONObject task(String json) throws Exception {
        JSONObject t = new JSONObject(json);
        WqScheduler.arm(ctx(), t);
        return t;
    }

    private static List<Notification> notifications() {
        return shadowOf(ctx().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static Notification notification(String taskId) {
        // Looks up the notification posted under the task id's hashCode, the id these tests expect
        // a task's notification to use.
        return shadowOf(ctx().getSystemService(NotificationManager.class)).getNotification(taskId.hashCode());
    }

    /** The sent result of the task's last SMS part, as the radio reports it. */
    private static void smsResult(PendingIntent sent, int code) {
        // Delivers the part's saved sent intent as an ordered broadcast carrying the given result
        // code, as the radio would report the send.
        ctx().sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, code, null, null);
        App.idle();
    }

    @Test
    public void smsTaskSendsItsPartsAndLogsTheResult() throws Exception {
        App.smsService();
        // 200 characters exceed the 160 that one 7-bit GSM part holds, so the message is split
        // into two parts.
        String text = "a".repeat(200);
        task("{id: 's', type: 'sms', to: '+967771234567', text: '" + text + "', at: " + (System.currentTimeMillis() + HOUR) + "}");
        fire();
        TextMultipartParams sent = shadowOf(ctx().getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams();
        assertEquals("+967771234567", sent.getDestinationAddress());
        assertEquals(text, String.join("", sent.getParts()));
        assertEquals(2, sent.getParts().size());
        assertTrue(alarms().isEmpty());   // a one-off is not armed again

        smsResult(sent.getSentIntents().get(0), SmsManager.RESULT_ERROR_NO_SERVICE);   // not the last part: ignored
        assertNull(lastLog());
        // Only the last part's report decides the logged status.
        smsResult(sent.getSentIntents().get(1), Activity.RESULT_OK);
        assertEquals("sent", lastLog().getString("status"));
        // A later failure report for that part replaces sent with failed and posts exactly one
        // notification.
        smsResult(sent.getSentIntents().get(1), SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals("failed", lastLog().getString("status"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void disabledAndLockedTasks() throws Exception {
        long at = System.currentTimeMillis() + HOUR;
        // paused after it was armed: the alarm does nothing and is not armed again
        JSONObject t = task("{id: 'd', type: 'note', repeat: 'daily', at: " + at + "}");
        // The stored copy is turned off after the alarm was set; the test expects the firing to
        // follow the stored state.
        WqStore.upsert(ctx(), t.put("enabled", false));
        fire();
        assertNull(lastLog());
        assertTrue(alarms().isEmpty());

        // needsPro without pro is logged as locked and posts no notification, yet the daily alarm
        // is still armed a day later.
        task("{id: 'p', type: 'note', repeat: 'daily', needsPro: true, at: " + at + "}");
        fire();
        assertEquals("locked", lastLog().getString("status"));
        assertTrue(notifications().isEmpty());
        assertEquals(at + DAY, alarms().get(0).getTriggerAtMs());
    }

    @Test
    public void reminderWhatsAppAndChatTasksNotify() throws Exception {
        long at = System.currentTimeMillis() + HOUR;
        task("{id: 'r', type: 'note', text: 'pay rent', repeat: 'daily', at: " + at + "}");
        fire();
        assertEquals("notified", lastLog().getString("status"));
        assertEquals("pay rent", shadowOf(notification("r")).getContentText());
        assertEquals(at + DAY, alarms().get(0).getTriggerAtMs());   // a daily task is armed a day later
        // Clears the daily task and its alarm so the next fire() reaches the WhatsApp task.
        WqStore.saveTasks(ctx(), new JSONArray());
        WqScheduler.cancel(ctx(), "r");

        install("com.whatsapp", "WhatsApp");
        // The tap link is expected to carry 0771234567 as 967771234567 and to target the installed
        // WhatsApp package.
        task("{id: 'w', type: 'whatsapp', to: '0771234567', name: 'Ali', text: 'hi', at: " + at + "}");
        fire();
        assertEquals("waiting", lastLog().getString("status"));
        assertEquals("رسالة واتساب جاهزة إلى Ali", shadowOf(notification("w")).getContentTitle());
        Intent tap = shadowOf(notification("w").contentIntent).getSavedIntent();
        assertEquals("https://wa.me/967771234567?text=hi", tap.getDataString());
        assertEquals("com.whatsapp", tap.getPackage());

        // Telegram is not installed here, yet the username still yields a t.me page link, and the
        // text goes to the clipboard.
        task("{id: 't', type: 'chat', app: 'telegram', to: '@waqqitha_bot', text: 'yo', at: " + at + "}");
        fire();
        assertEquals("yo", ctx().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("https://t.me/waqqitha_bot", shadowOf(notification("t").contentIntent).getSavedIntent().getDataString());

        install("com.viber.voip", "Viber");
        // Viber has no username form, so the tap is a share of the text pinned to the installed
        // Viber package, logged as waiting.
        task("{id: 'v', type: 'chat', app: 'viber', to: 'Sam', text: 'hey', at: " + at + "}");
        fire();
        tap = shadowOf(notification("v").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, tap.getAction());
        assertEquals("hey", tap.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.viber.voip", tap.getPackage());
        assertEquals("waiting", lastLog().getString("status"));
    }

    @Test
    public void bootRearmsEveryTaskAndLogsMissed() throws Exception {
        long now = System.currentTimeMillis();
        // Tasks are saved directly, without arming: m is a daily task two hours overdue, and f is
        // due in an hour.
        WqStore.saveTasks(ctx(), new JSONArray("[{id: 'm', repeat: 'daily', at: " + (now - 2 * HOUR)
            + ", next: " + (now - 2 * HOUR) + "}, {id: 'f', at: " + (now + HOUR) + ", next: " + (now + HOUR) + "}]"));
        ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.idle();
        // Boot arms both tasks and logs only the overdue one as missed, once.
        assertEquals(2, alarms().size());
        assertEquals("missed", lastLog().getString("status"));
        assertEquals("m", lastLog().getString("id"));
        assertEquals(1, WqStore.log(ctx()).length());
    }
}
