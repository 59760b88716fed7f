/*
 * Answers an incoming SMS: the parts of a received message are joined into one body, with the
 * sender taken from the first part. WqAuto.decide chooses the reply text, which goes out as a
 * multipart SMS with no sent or delivery callbacks. "replied" is logged as soon as the send call
 * returns, so it marks a handed-off message rather than a confirmed one.
 */
package com.velvevik.waqqitha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;

/** الرد التلقائي على SMS عبر SMS_RECEIVED */
public class SmsReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Other actions are ignored, so only real incoming SMS broadcasts are parsed.
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0) return;

        String addr = parts[0].getOriginatingAddress();
        StringBuilder sb = new StringBuilder();
        // A long SMS arrives as several parts in order, and joining them gives the full text
        // WqAuto.decide sees.
        for (SmsMessage m : parts) sb.append(m.getMessageBody());
        String body = sb.toString();

        if (!WqLogic.isReplyableSms(addr)) return;                  // تجاهل المرسلين الذين لا يُرد عليهم
        String reply = WqAuto.decide(ctx, "sms", addr, body);        // نص الرد أو null
        if (reply == null) return;

        try {
            SmsManager sm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? ctx.getSystemService(SmsManager.class) : SmsManager.getDefault();
            ArrayList<String> out = sm.divideMessage(reply);
            // Null sent and delivery intents mean a later network failure is never reported back
            // here.
            sm.sendMultipartTextMessage(addr, null, out, null, null);
            WqStore.addLog(ctx, "auto", "sms", addr, "replied", reply);
        } catch (Exception e) {
            WqStore.addLog(ctx, "auto", "sms", addr, "failed", String.valueOf(e.getMessage()));
        }
    }
}
