/*
 * Builds what the user sees and taps. It posts notifications on the high-importance "due" channel
 * and assembles the intents that open a WhatsApp chat, a Telegram page or a plain-text share into
 * another chat app. Package choice always goes through installed, so an intent is pinned to an app
 * only when that app is present and is otherwise left for the system to resolve. WqLogic supplies
 * the number, the username and the package table.
 */
package com.velvevik.waqqitha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Notifications, the intents that open WhatsApp and the other chat apps, and the clipboard.
 */
public final class WqNotify {

    private WqNotify() {}

    /** Creates the "due" channel; creating it again changes nothing. */
    static void channels(Context c) {
        // Notification channels exist only from Android O on; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("due", "المواعيد والرسائل المجدولة",
            NotificationManager.IMPORTANCE_HIGH));
    }

    /** Posts a notification whose whole text expands; tap may be null. */
    static void show(Context c, int id, String channel, String title, String text, PendingIntent tap) {
        // after a reboot the receivers run before any plugin has loaded
        channels(c);
        // From O on the builder must be given a channel id, so the channel-taking constructor is
        // chosen by SDK level.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(c, channel) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_stat_wq)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true);
        if (tap != null) b.setContentIntent(tap);
        c.getSystemService(NotificationManager.class).notify(id, b.build());
    }

    /** wa.me link with the text, aimed at WhatsApp Business for "w4b" and at WhatsApp otherwise. */
    static Intent whatsappIntent(Context c, String num, String text, String app) {
        // The text is URI-encoded, so "hi there" becomes "hi%20there" in the query.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + num + "?text=" + Uri.encode(text)));
        String pkg = "w4b".equals(app) ? "com.whatsapp.w4b" : "com.whatsapp";
        // Without the app the package stays unset, and the link goes to whatever handles it.
        if (installed(c, pkg)) i.setPackage(pkg);
        return i;
    }

    /** Telegram username: its t.me page; otherwise the text shared to the app, or to the user's choice. */
    static Intent chatIntent(Context c, String app, String to, String text) {
        String user = WqLogic.tgUsername(to);
        Intent i;
        if ("telegram".equals(app) && user != null) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/" + user));
        } else {
            // Other apps, and Telegram without a username, get the text as a plain-text share.
            i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        }
        String pkg = chatPackage(c, app);
        if (pkg != null) i.setPackage(pkg);
        return i;
    }

    static String chatLabel(String app) {
        // Display names for the channel and app ids; an unknown id is shown unchanged.
        switch (app) {
            case "telegram": return "تيليجرام";
            case "signal": return "سيجنال";
            case "messenger": return "ماسنجر";
            case "viber": return "فايبر";
            case "wa": return "واتساب";
            case "w4b": return "واتساب للأعمال";
            default: return app;
        }
    }

    /** The first installed package of the app's row, else null. */
    static String chatPackage(Context c, String app) {
        for (String pkg : WqLogic.chatPackages(app)) if (installed(c, pkg)) return pkg;
        return null;
    }

    static void copy(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("waqqitha", text));
    }

    static boolean installed(Context c, String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which is read as
            // not installed.
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
