/*
 * Listens to the notifications of chat apps and answers incoming messages through each
 * notification's reply action. It also lets AlarmReceiver send scheduled text the same way through
 * sendViaOpenChat. The static inst holds the connected listener; it is cleared on disconnect or
 * destroy only if it still points to this object, so an old instance's teardown cannot clear a
 * newer one. Both paths pick an action with replyAction, fill each of its remote inputs with the
 * text, and fire its PendingIntent.
 */
package com.velvevik.waqqitha;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * الرد التلقائي:
 *  1) يستقبل إشعارات تطبيقات المحادثة الواردة.
 *  2) يقرر الرد ويُرسله عبر "زر الرد" (Direct Reply).
 *  3) يتيح الإرسال التلقائي للرسائل المجدولة عبر إشعار محادثة مفتوحة.
 */
public class ReplyListener extends NotificationListenerService {

    /** مرجع لإرسال آمن عبر إشعار المحادثة المفتوحة (يحل محل «اضغط وأرسل») */
    static volatile ReplyListener inst;

    @Override public void onListenerConnected() { inst = this; }
    /**
     * super.onDestroy runs after the reference is cleared, so no caller gets a destroyed listener.
     */
    @Override public void onDestroy() { if (inst == this) inst = null; super.onDestroy(); }
    @Override public void onListenerDisconnected() { if (inst == this) inst = null; }

    /** يرسل رسالة عبر إشعار محادثة مكشوفة تحمل زر رد (يُستخدم لجدولة chat بإرسال تلقائي) */
    static boolean sendViaOpenChat(Context ctx, String[] packages, String convTitle, String body) {
        // Reads the volatile field once so it cannot turn null partway through. A false result
        // makes AlarmReceiver fall back to a tap-to-send notification.
        ReplyListener l = inst;
        if (l == null || convTitle == null || convTitle.trim().isEmpty()) return false;
        try {
            for (StatusBarNotification sbn : l.getActiveNotifications()) {
                boolean pkgOk = false;
                for (String p : packages) if (p.equals(sbn.getPackageName())) { pkgOk = true; break; }
                if (!pkgOk) continue;
                Notification n = sbn.getNotification();
                // Group summaries bundle several chats, so they are skipped here and in
                // onNotificationPosted.
                if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) continue;
                // The conversation title is preferred, then the plain title, then an empty string.
                CharSequence ct = n.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
                if (ct == null) ct = n.extras.getCharSequence(Notification.EXTRA_TITLE, "");
                if (!WqLogic.titleMatches(String.valueOf(ct), convTitle)) continue;
                Notification.Action action = replyAction(n);
                if (action == null) continue;
                Intent fill = new Intent();
                Bundle results = new Bundle();
                // Every remote input on the action gets the same body text under its own result
                // key.
                for (RemoteInput ri : action.getRemoteInputs()) results.putCharSequence(ri.getResultKey(), body);
                RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, results);
                // The fill intent is merged into the action's intent when sent. The first match
                // sends and returns true; any exception gives false.
                action.actionIntent.send(ctx, 0, fill);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** يختار زر الرد: يفضّل زر الرد الدلالي (أندرويد 9+) وإلا أول زر يقبل إدخالاً */
    static Notification.Action replyAction(Notification n) {
        // Example: actions [mark read (no inputs), quick reply (input), reply (input, REPLY
        // semantic)] give the third on Android 9 and later, and the second before that.
        if (n.actions == null) return null;
        Notification.Action fallback = null;
        for (Notification.Action act : n.actions) {
            if (act.getRemoteInputs() == null || act.getRemoteInputs().length == 0) continue;
            // getSemanticAction exists only from API 28, hence the version check before calling
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && act.getSemanticAction() == Notification.Action.SEMANTIC_ACTION_REPLY) return act;
            if (fallback == null) fallback = act;
        }
        return fallback;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            // Checks run cheapest first: known app, not a summary, not a system title, group
            // policy, not ongoing, has a reply action. Only then is WqAuto.decide asked for a
            // reply, and null means stay silent.
            String pkg = sbn.getPackageName();
            String app = WqLogic.channelFor(pkg);   // قناة التطبيق (وإلا null)
            if (app == null) return;

            Notification n = sbn.getNotification();
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
            Bundle ex = n.extras;
            String title = String.valueOf(ex.getCharSequence(Notification.EXTRA_TITLE, ""));
            String text  = String.valueOf(ex.getCharSequence(Notification.EXTRA_TEXT, ""));
            if (WqLogic.isSystemTitle(title, text)) return;   // إشعارات النظام ليست رسائل شخص

            // A conversation title also counts as a group, even when the group flag is absent.
            boolean isGroup = ex.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false)
                           || ex.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE) != null;

            // A missing "skipGroups" setting means groups are skipped.
            if (isGroup && WqStore.autoReply(this).optBoolean("skipGroups", true)) return;   // لا ردود تلقائية على المجموعات

            if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) return;

            Notification.Action replyAction = replyAction(n);
            if (replyAction == null) return;

            String reply = WqAuto.decide(this, app, title, text, isGroup);
            if (reply == null) return;

            Intent fill = new Intent();
            Bundle results = new Bundle();
            for (RemoteInput ri : replyAction.getRemoteInputs()) results.putCharSequence(ri.getResultKey(), reply);
            RemoteInput.addResultsToIntent(replyAction.getRemoteInputs(), fill, results);
            replyAction.actionIntent.send(this, 0, fill);
            // Auto replies are logged under the task id "auto", with the sender's title as the
            // recipient.
            WqStore.addLog(this, "auto", app, title, "replied", reply);

        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means the notification's reply action is no longer valid.
            WqStore.addLog(this, "auto", "wa", "", "failed", "انتهت صلاحية زر الرد");
        } catch (Exception e) {
            WqStore.addLog(this, "auto", "wa", "", "failed", String.valueOf(e.getMessage()));
        }
    }
}
