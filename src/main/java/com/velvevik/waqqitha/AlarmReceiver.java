/*
 * Runs when a task's alarm fires: it loads the stored task named by the "id" extra and skips it if
 * it is missing or switched off. A Pro-locked task is logged and scheduled again without sending.
 * Otherwise it picks a delivery path by type: SMS is sent directly; WhatsApp or chat text goes out
 * through an open conversation notification when "fullAuto" is on and a match exists; if not, a
 * notification opens the target app with the text ready; any other type shows a plain reminder.
 * Each path that gets past the checks ends in WqScheduler.arm with the task's stored "next" value.
 * SMS outcomes arrive later through the nested SmsSentReceiver.
 */
package com.velvevik.waqqitha;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String id = intent.getStringExtra("id");
        if (id == null) return;
        JSONObject t = WqStore.task(ctx, id);
        // A missing "enabled" key counts as enabled, so older tasks without the flag still fire.
        if (t == null || !t.optBoolean("enabled", true)) return;   // أُلغيت/أُوقفت
        String type = t.optString("type"), to = t.optString("to");
        String text = t.optString("text");
        // When no "name" is stored, the raw recipient appears in notification titles and is used
        // as the conversation title for auto-sending.
        String toName = t.optString("name", to);
        // The same hash serves as notification id and PendingIntent request code, so a later
        // firing of the same task replaces its earlier notification and intent.
        int nid = id.hashCode();
        // This is read before dispatch, so it is the value handed to the scheduler on every path
        // below; it is 0 when the task has no "next".
        long rearmFor = t.optLong("next", 0);

        // الحماية من البرو: لو أنت غير مفعّل البرو والرسالة تحتاجه
        boolean needsPro = t.optBoolean("needsPro", false);
        // A locked task is neither sent nor dropped: it is logged as "locked" and handed back to
        // the scheduler with the same time.
        if (!WqLogic.mayFire(needsPro, WqStore.isPro(ctx))) {
            WqStore.addLog(ctx, id, type, to, "locked", "موقوف: يحتاج برو (بياناته محفوظة)");
            WqScheduler.arm(ctx, t, rearmFor); return;   // يُبقي المهمة مجدولة
        }

        // Any exception from a delivery path is logged as "failed" and control still reaches the
        // final rearm.
        try {
            if ("sms".equals(type)) {
                sendSms(ctx, id, to, text);
            } else if (("whatsapp".equals(type) || "chat".equals(type)) && WqStore.autoReply(ctx).optBoolean("fullAuto", false)
                && ReplyListener.sendViaOpenChat(ctx,
                    "whatsapp".equals(type)
                        ? ("w4b".equals(t.optString("app"))
                            ? new String[]{"com.whatsapp.w4b", "com.whatsapp"}
                            : new String[]{"com.whatsapp", "com.whatsapp.w4b"})
                        : WqLogic.chatPackages(t.optString("app")),
                    toName, text)) {
                // أُرسلت الرسالة تلقائياً عبر إشعار المحادثة المفتوحة
                WqStore.addLog(ctx, id, type, to, "auto_sent", "أُرسل تلقائياً عبر إشعار المحادثة");
            } else if ("whatsapp".equals(type)) {
                // This branch is reached when fullAuto is off or sendViaOpenChat returned false,
                // for example with no matching notification or no connected listener. The country
                // code defaults to "967" when the task has none.
                String num = WqLogic.waNumber(to, t.optString("cc", "967"));
                // FLAG_UPDATE_CURRENT swaps the extras of an existing intent with the same request
                // code in place. FLAG_IMMUTABLE gives the explicit mutability that Android 12 and
                // later require.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent waPi = PendingIntent.getActivity(ctx, nid,
                    WqNotify.whatsappIntent(ctx, num, text, t.optString("app", "wa")), flags);
                WqNotify.show(ctx, nid, "due", "رسالة واتساب جاهزة إلى " + toName,
                    text + "\n\nاضغط هنا، وبعدها اضغط إرسال في واتساب", waPi);
                WqStore.addLog(ctx, id, type, to, "waiting", "بانتظار ضغطتك على الإشعار");
            } else if ("chat".equals(type)) {
                String app = t.optString("app", "telegram");
                String label = WqNotify.chatLabel(app);
                // The clipboard copy happens only for Telegram with a resolvable username, and the
                // notification text changes to match: paste instead of pick a chat.
                boolean hasTgPeer = "telegram".equals(app) && WqLogic.tgUsername(to) != null;
                if (hasTgPeer) WqNotify.copy(ctx, text);   // نسخ النص للحافظة ليلصقه المستخدم
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent chPi = PendingIntent.getActivity(ctx, nid,
                    WqNotify.chatIntent(ctx, app, to, text), flags);
                // The " to name" suffix is left out when the task has no recipient, since a plain
                // chat share lets the user pick the chat.
                WqNotify.show(ctx, nid, "due", "رسالة " + label + " جاهزة" + (to == null || to.isEmpty() ? "" : " إلى " + toName),
                    text + (hasTgPeer ? "\n\nاضغط هنا، الرسالة منسوخة: الصقها واضغط إرسال"
                                      : "\n\nاضغط هنا، اختر المحادثة، وبعدها اضغط إرسال"), chPi);
                WqStore.addLog(ctx, id, type, to, "waiting", "بانتظار ضغطتك على الإشعار (" + label + ")");
            } else {
                // Any other type, including an empty type when the key is absent, ends here with a
                // reminder that has no tap action.
                WqNotify.show(ctx, nid, "due", "⏰ تذكير", text, null);
                WqStore.addLog(ctx, id, type, to, "notified", "طلع التذكير");
            }
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // throwing inside the handler.
            WqStore.addLog(ctx, id, type, to, "failed", String.valueOf(e.getMessage()));
        }

        // Reached after success and after caught failures alike, so a failed send does not stop a
        // repeating task.
        WqScheduler.arm(ctx, t, rearmFor);   // يعيد جدولة التكرار
    }

    /**
     * Splits the text into carrier-sized parts and attaches one sent-callback per part. Each
     * callback gets its own request code, (taskId + i).hashCode(), so FLAG_UPDATE_CURRENT does not
     * merge them. Example: task "a7" with 3 parts gets codes from "a70", "a71" and "a72", and only
     * i = 2 carries last = true. Errors are caught here, so the caller's catch never sees them.
     */
    static void sendSms(Context ctx, String taskId, String to, String text) {
        try {
            // From Android 12 the manager comes from the context; earlier versions use the static
            // default instance.
            SmsManager sm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? ctx.getSystemService(SmsManager.class) : SmsManager.getDefault();
            ArrayList<String> parts = sm.divideMessage(text);   // يدعم الرسائل الطويلة (متعدد الأجزاء)
            ArrayList<PendingIntent> sentPis = new ArrayList<>();
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            for (int i = 0; i < parts.size(); i++) {
                Intent si = new Intent(ctx, SmsSentReceiver.class)
                    .setAction("com.velvevik.waqqitha.SENT")
                    .putExtra("id", taskId).putExtra("to", to)
                    .putExtra("last", i == parts.size() - 1);
                sentPis.add(PendingIntent.getBroadcast(ctx, (taskId + i).hashCode(), si, flags));
            }
            sm.sendMultipartTextMessage(to, null, parts, sentPis, null);
            // النتيجة الفعلية (انرسلت أم فشلت) تصل عبر SmsSentReceiver
        } catch (SecurityException se) {
            // Missing SMS permission gets both a log entry and a notification. It reuses
            // taskId.hashCode(), the same id onReceive uses for this task.
            WqStore.addLog(ctx, taskId, "sms", to, "failed", "ما فيه صلاحية إرسال SMS");
            WqNotify.show(ctx, taskId.hashCode(), "due", "ما انرسلت الرسالة",
                "افتح وقّتها بذكاء واسمح بصلاحية الرسائل", null);
        } catch (Exception e) {
            WqStore.addLog(ctx, taskId, "sms", to, "failed", String.valueOf(e.getMessage()));
        }
    }

    /** يستقبل نتيجة الإرسال الفعلية لرسائل SMS */
    public static class SmsSentReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent i) {
            // An intent without the extra counts as last. Callbacks for earlier parts return here,
            // so each message is logged once.
            if (!i.getBooleanExtra("last", true)) return;   // تُسجَّل النتيجة عند الجزء الأخير فقط
            String taskId = i.getStringExtra("id"), to = i.getStringExtra("to");
            // The result code is the status the system attached when it fired this part's sent
            // intent.
            int code = getResultCode();
            if (code == Activity.RESULT_OK) {
                WqStore.addLog(ctx, taskId, "sms", to, "sent", "انرسلت");
            } else {
                // Only no-service and radio-off get their own text; any other code is shown as its
                // number.
                String why = code == SmsManager.RESULT_ERROR_NO_SERVICE ? "ما فيه شبكة"
                           : code == SmsManager.RESULT_ERROR_RADIO_OFF  ? "وضع الطيران"
                           : "فشل الإرسال (" + code + ")";
                WqStore.addLog(ctx, taskId, "sms", to, "failed", why);
                // The "f" suffix gives failure notices an id apart from the task's own "due"
                // notification, so neither replaces the other.
                WqNotify.show(ctx, (taskId + "f").hashCode(), "due",
                    "ما انرسلت رسالة SMS", "إلى " + to + ": " + why, null);
            }
        }
    }
}
