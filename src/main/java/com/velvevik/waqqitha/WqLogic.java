/*
 * Side-effect-free helpers called on the scheduling, notifying and auto-reply paths. They step a
 * repeating time forward by calendar fields, normalise phone numbers and Telegram handles, and map
 * notification packages to chat channels. They also decide which titles and senders count as a
 * person who can be answered. CHAT_APPS serves both directions, id to packages and package to id,
 * while WhatsApp is handled outside it.
 */
package com.velvevik.waqqitha;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure rules (no Android state): next run times, phone numbers, chat apps and the auto-reply filters.
 */
public final class WqLogic {

    private WqLogic() {}

    /** Chat apps: {id, packages…}, the preferred package first. */
    static final String[][] CHAT_APPS = {
        {"telegram", "org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram"},
        {"signal", "org.thoughtcrime.securesms"},
        {"messenger", "com.facebook.orca"},
        {"viber", "com.viber.voip"},
    };

    private static final Pattern TG_USER =
        Pattern.compile("^(?:@|(?:https://)?t\\.me/)([A-Za-z][A-Za-z0-9_]{4,31})/?$");
    // علامات الاتجاه التي تضيفها التطبيقات حول الأسماء
    private static final Pattern DIRECTION_MARKS = Pattern.compile("[\\u200E\\u200F\\u061C\\u202A-\\u202E\\u2066-\\u2069]");
    /**
     * Matches the whole text, so "3 new messages" counts as a summary while "3 new messages from
     * you?" does not.
     */
    private static final Pattern NEW_MESSAGES = Pattern.compile("^\\d+ new messages?$", Pattern.CASE_INSENSITIVE);
    private static final String[] APP_NAMES = {"WhatsApp", "WhatsApp Business", "Telegram", "Signal", "Messenger", "Viber"};

    /**
     * The first run strictly after from, or -1. Repeats step from at by calendar fields in tz (the k-th
     * run is at plus k units), so the wall-clock time survives DST and a run on the 31st stays there.
     */
    static long nextRun(long at, String repeat, long from, TimeZone tz) {
        int field;
        switch (repeat == null ? "none" : repeat) {
            case "daily": field = Calendar.DAY_OF_MONTH; break;
            case "weekly": field = Calendar.WEEK_OF_YEAR; break;
            case "monthly": field = Calendar.MONTH; break;
            case "yearly": field = Calendar.YEAR; break;
            // An unknown repeat value such as "hourly" acts as a one-off: at is returned only if
            // it lies after from.
            default: return at > from ? at : -1;
        }
        // Each candidate is at plus k units rather than the previous candidate plus one, so a
        // clamp is never carried forward. Monthly from the 31st gives the last day of a short
        // month for k = 1 but the 31st again for k = 2.
        for (int k = 0; ; k++) {
            Calendar c = Calendar.getInstance(tz);
            c.setTimeInMillis(at);
            c.add(field, k);
            if (c.getTimeInMillis() > from) return c.getTimeInMillis();
        }
    }

    /** A task that needs pro fires only while pro is active. */
    static boolean mayFire(boolean needsPro, boolean isPro) {
        return !needsPro || isPro;
    }

    /** Digits for a wa.me link: international form, cc put in front of a local number. */
    static String waNumber(String to, String cc) {
        String n = to.replaceAll("[\\s\\-()]", "");
        // The checks run in this order because "00..." also starts with "0". For example, "(077)
        // 123 4567" with cc "967" strips to "0771234567" and becomes "967771234567".
        if (n.startsWith("+")) return n.substring(1);
        if (n.startsWith("00")) return n.substring(2);
        if (n.startsWith("0")) return cc + n.substring(1);
        // A number that already starts with the country digits is taken as international and kept
        // as is.
        if (n.startsWith(cc)) return n;
        return cc + n;
    }

    /** The username in "@name", "t.me/name" or "https://t.me/name", else null. */
    static String tgUsername(String to) {
        if (to == null) return null;
        Matcher m = TG_USER.matcher(to.trim());
        return m.matches() ? m.group(1) : null;
    }

    /** The packages of a chat app's row; none for an unknown id. */
    static String[] chatPackages(String app) {
        for (String[] row : CHAT_APPS) {
            // Returns a copy, so callers cannot change the shared table.
            if (row[0].equals(app)) return Arrays.copyOfRange(row, 1, row.length);
        }
        return new String[0];
    }

    /** The auto-reply channel of a notification's package, or null when it is no chat app. */
    static String channelFor(String pkg) {
        // WhatsApp has no row in CHAT_APPS, so its two packages are mapped here, and
        // chatPackages("whatsapp") is empty.
        if ("com.whatsapp".equals(pkg)) return "wa";
        if ("com.whatsapp.w4b".equals(pkg)) return "w4b";
        for (String[] row : CHAT_APPS) {
            for (int i = 1; i < row.length; i++) if (row[i].equals(pkg)) return row[0];
        }
        return null;
    }

    /** Does the notification's title name the wanted chat? */
    static boolean titleMatches(String title, String want) {
        if (title == null || want == null) return false;
        return plain(title).equalsIgnoreCase(plain(want));
    }

    private static String plain(String s) {
        return DIRECTION_MARKS.matcher(s).replaceAll("").trim();
    }

    /** An app's own notice rather than a person's message. */
    static boolean isSystemTitle(String title, String text) {
        String t = title == null ? "" : plain(title);
        // A blank or missing title is treated as a notice, never as a sender.
        if (t.isEmpty()) return true;
        for (String name : APP_NAMES) if (name.equalsIgnoreCase(t)) return true;
        return text != null && NEW_MESSAGES.matcher(text.trim()).matches();
    }

    /** Only phone numbers are answered: short codes and named senders are not. */
    static boolean isReplyableSms(String addr) {
        return addr != null && addr.matches("\\+?[0-9]{7,}");
    }
}
