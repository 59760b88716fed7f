/*
 * Exercises auto-replies end to end. Real SMS_RECEIVED broadcasts and posted chat notifications go
 * to the app's receivers and ReplyListener. The tests then check what SmsManager sent, what text
 * the reply action carried and what was logged. Before each test a fake SMS service is registered
 * and replies are enabled with a fixed text, and tests rewrite the settings to turn single rules
 * on or off.
 */
package com.velvevik.waqqitha;

import static com.velvevik.waqqitha.App.ctx;
import static com.velvevik.waqqitha.App.lastLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {

    @Before
    public void settings() throws Exception {
        App.smsService();
        // org.json accepts the unquoted keys and single-quoted strings used in these settings.
        WqStore.saveAutoReply(ctx(), new JSONObject("{enabled: true, text: 'busy now'}"));
    }

    /** SMS_RECEIVED carrying one GSM SMS-DELIVER PDU, as the phone delivers it. */
    private static void smsFrom(String from) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);      // no SMSC
        pdu.write(0x04);   // SMS-DELIVER
        // The address length counts digits without the plus sign, not bytes.
        pdu.write(from.replace("+", "").length());
        pdu.write(PhoneNumberUtils.numberToCalledPartyBCD(from, PhoneNumberUtils.BCD_EXTENDED_TYPE_EF_ADN));
        pdu.write(new byte[9]);   // protocol, 7-bit alphabet, time stamp
        // stringToGsm7BitPacked puts the septet count in front of the packed text, which completes
        // the user-data field.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked("are you there?"));
        // The "3gpp" format has the PDU parsed as GSM, and idling lets the broadcast reach the
        // receiver before the test checks.
        ctx().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
        App.idle();
    }

    private static TextMultipartParams lastSms() {
        return shadowOf(ctx().getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams();
    }

    /** A chat app's message notification with a reply action whose intent is a broadcast of ours. */
    private static StatusBarNotification chat(String pkg, String title, boolean group) {
        // The PendingIntent is mutable so the sender can fill in RemoteInput results under the key
        // "text", which lastReply reads back.
        PendingIntent reply = PendingIntent.getBroadcast(ctx(), 0,
            new Intent("reply").setPackage(ctx().getPackageName()), PendingIntent.FLAG_MUTABLE);
        Notification n = new Notification.Builder(ctx(), "msg").setContentTitle(title).setContentText("salam")
            .addAction(new Notification.Action.Builder(null, "Reply", reply)
                .addRemoteInput(new RemoteInput.Builder("text").build()).build())
            .build();
        n.extras.putBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, group);
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0);
    }

    /** The text the last reply intent carried. */
    private static CharSequence lastReply() {
        List<Intent> sent = shadowOf(ctx()).getBroadcastIntents();
        Intent i = sent.get(sent.size() - 1);
        // Returns null when the last broadcast was not a reply, so a notification that got no
        // answer is not credited with an older reply's text.
        return "reply".equals(i.getAction()) ? RemoteInput.getResultsFromIntent(i).getCharSequence("text") : null;
    }

    private static int replies() {
        int n = 0;
        for (int i = 0; i < WqStore.log(ctx()).length(); i++) {
            if ("replied".equals(WqStore.log(ctx()).optJSONObject(i).optString("status"))) n++;
        }
        return n;
    }

    @Test
    public void smsFromAPhoneNumberIsAnsweredOnceWithinTheCooldown() throws Exception {
        smsFrom("+967771234567");
        assertEquals("+967771234567", lastSms().getDestinationAddress());
        assertEquals("busy now", String.join("", lastSms().getParts()));
        assertEquals("replied", lastLog().getString("status"));
        // The same sender again within the default cooldown is not answered, so the count stays 1.
        smsFrom("+967771234567");
        assertEquals(1, replies());
    }

    @Test
    public void chatNotificationIsAnsweredThroughItsReplyAction() throws Exception {
        ReplyListener listener = Robolectric.setupService(ReplyListener.class);
        listener.onNotificationPosted(chat("org.telegram.messenger", "Sara", false));
        assertEquals("busy now", lastReply().toString());
        assertEquals("telegram", lastLog().getString("type"));
        assertEquals("replied", lastLog().getString("status"));

        listener.onNotificationPosted(chat("com.example.game", "Omar", false));   // not a chat app
        listener.onNotificationPosted(chat("com.whatsapp", "Family", true));      // a group, skipGroups on
        listener.onNotificationPosted(chat("com.whatsapp", "WhatsApp", false));   // the app's own notice
        // Still only the Telegram reply: the game package, the group and the app's own notice were
        // all passed over.
        assertEquals(1, replies());
        WqStore.saveAutoReply(ctx(), new JSONObject("{enabled: true, text: 'busy now', skipGroups: false}"));
        // With skipGroups false the same group notification is answered.
        listener.onNotificationPosted(chat("com.whatsapp", "Family", true));
        assertEquals(2, replies());
    }

    @Test
    public void fullAutoWhatsAppTaskIsSentThroughTheOpenConversation() throws Exception {
        WqStore.saveAutoReply(ctx(), new JSONObject("{fullAuto: true}"));
        ReplyListener listener = Robolectric.setupService(ReplyListener.class);
        listener.onListenerConnected();
        // The title carries a right-to-left mark and a trailing space, yet it is expected to match
        // the task's lower-case name once cleaned.
        shadowOf(listener).addActiveNotification(chat("com.whatsapp", "\u200FAli ", false));
        WqScheduler.arm(ctx(), new JSONObject("{id: 'w', type: 'whatsapp', to: '0771234567', name: 'ali',"
            + " text: 'on my way', at: " + (System.currentTimeMillis() + 60_000) + "}"));
        // Firing the alarm is expected to reply through the open conversation's action instead of
        // notifying, logging auto_sent.
        App.fire();
        assertEquals("on my way", lastReply().toString());
        assertEquals("auto_sent", lastLog().getString("status"));
    }

    @Test
    public void rulesWithholdReplies() throws Exception {
        smsFrom("12345");   // a short code
        WqStore.saveAutoReply(ctx(), new JSONObject("{enabled: true, text: 'busy now', apps: ['wa']}"));
        smsFrom("+967770000001");   // sms not among the channels
        WqStore.saveAutoReply(ctx(), new JSONObject("{enabled: false, text: 'busy now'}"));
        smsFrom("+967770000002");
        // A short code, an excluded channel and disabled settings: no SMS is sent at all.
        assertNull(lastSms());

        WqStore.saveAutoReply(ctx(), new JSONObject("{enabled: true, text: 'busy now'}"));
        // Six distinct senders, so the cooldown never applies and only the daily cap can stop the
        // sixth.
        for (int i = 1; i <= WqAuto.FREE_PER_DAY + 1; i++) smsFrom("+96777000001" + i);
        assertEquals(WqAuto.FREE_PER_DAY, replies());   // the free daily cap
        // Pro that is valid for another minute lifts the cap, so a seventh sender is answered.
        WqStore.setPro(ctx(), System.currentTimeMillis() + 60_000);
        smsFrom("+967770000099");
        assertEquals(WqAuto.FREE_PER_DAY + 1, replies());
    }
}
