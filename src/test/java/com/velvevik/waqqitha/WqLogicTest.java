/*
 * Plain JUnit checks of WqLogic's pure rules. Times are built in New York local time, so month
 * lengths and a daylight-saving change can be tested with exact millisecond values.
 */
package com.velvevik.waqqitha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class WqLogicTest {

    private static final TimeZone NY = TimeZone.getTimeZone("America/New_York");
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    private static long local(int y, int month, int d, int h) {
        Calendar c = Calendar.getInstance(NY);
        // clear() zeroes seconds and milliseconds, so equal wall-clock times give equal values;
        // month is 1-based here and shifted for Calendar.
        c.clear();
        c.set(y, month - 1, d, h, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void nextRunIsTheFirstRunStrictlyAfterFrom() {
        long at = local(2026, 1, 31, 10);
        assertEquals(at, WqLogic.nextRun(at, "none", at - 1, NY));
        // A from equal to at gives -1, because the run must be strictly later.
        assertEquals(-1, WqLogic.nextRun(at, "none", at, NY));
        // An unknown repeat such as hourly acts as a one-off.
        assertEquals(-1, WqLogic.nextRun(at - 1, "hourly", at, NY));
        assertEquals(at + DAY, WqLogic.nextRun(at, "daily", at, NY));
        // A from one day after at rules out k = 0, so the weekly result is k = 1, seven days on.
        assertEquals(at + 7 * DAY, WqLogic.nextRun(at, "weekly", at + DAY, NY));
        assertEquals(local(2027, 1, 31, 10), WqLogic.nextRun(at, "yearly", at, NY));
    }

    @Test
    public void monthlyKeepsItsDayAndDailyKeepsItsClockAcrossDst() {
        long at = local(2026, 1, 31, 10);
        // A month after the 31st clamps to the 28th; the next run after the 28th is at plus two
        // months, back on the 31st.
        assertEquals(local(2026, 2, 28, 10), WqLogic.nextRun(at, "monthly", at, NY));
        assertEquals(local(2026, 3, 31, 10), WqLogic.nextRun(at, "monthly", local(2026, 2, 28, 10), NY));
        // DST begins on 8 March 2026 in New York: that day is 23 hours long
        long before = local(2026, 3, 7, 9);
        // Across the spring change the daily run keeps 9:00, even though only 23 hours pass.
        assertEquals(local(2026, 3, 8, 9), WqLogic.nextRun(before, "daily", before, NY));
        assertEquals(before + 23 * HOUR, local(2026, 3, 8, 9));
    }

    @Test
    public void waNumberForms() {
        assertEquals("967771234567", WqLogic.waNumber("+967 77-123-4567", "967"));
        assertEquals("967771234567", WqLogic.waNumber("00967771234567", "967"));
        // Parentheses and spaces are stripped, then the leading 0 is replaced by the country code.
        assertEquals("967771234567", WqLogic.waNumber("(077) 123 4567", "967"));
        assertEquals("967771234567", WqLogic.waNumber("967771234567", "967"));
        // A bare local number gets the given code in front, here 966.
        assertEquals("966771234567", WqLogic.waNumber("771234567", "966"));
    }

    @Test
    public void tgUsernameForms() {
        assertEquals("waqqitha_bot", WqLogic.tgUsername("@waqqitha_bot"));
        assertEquals("waqqitha_bot", WqLogic.tgUsername("t.me/waqqitha_bot"));
        assertEquals("waqqitha_bot", WqLogic.tgUsername(" https://t.me/waqqitha_bot "));
        assertNull(WqLogic.tgUsername("+967771234567"));
        // Four characters are one short of the minimum, and a leading digit is not allowed either.
        assertNull(WqLogic.tgUsername("@abcd"));
        assertNull(WqLogic.tgUsername("@1abcde"));
    }

    @Test
    public void chatAppTable() {
        assertArrayEquals(new String[] {"com.viber.voip"}, WqLogic.chatPackages("viber"));
        // WhatsApp has no row in the table, so its package list is empty while channelFor still
        // maps its packages.
        assertEquals(0, WqLogic.chatPackages("whatsapp").length);
        assertEquals("wa", WqLogic.channelFor("com.whatsapp"));
        assertEquals("w4b", WqLogic.channelFor("com.whatsapp.w4b"));
        assertEquals("telegram", WqLogic.channelFor("org.telegram.messenger.web"));
        assertNull(WqLogic.channelFor("com.example.game"));
    }

    @Test
    public void filters() {
        // Embedding marks and the trailing space are removed and case is ignored, but the whole
        // title must match, so Alice does not match ali.
        assertTrue(WqLogic.titleMatches("\u202BAli\u202C ", "ali"));
        assertFalse(WqLogic.titleMatches("Alice", "ali"));

        assertTrue(WqLogic.isSystemTitle(" ", "hi"));
        assertTrue(WqLogic.isSystemTitle("WhatsApp Business", "hi"));
        assertTrue(WqLogic.isSystemTitle("Ali", "3 new messages"));
        assertFalse(WqLogic.isSystemTitle("Ali", "3 new messages from you?"));

        assertTrue(WqLogic.isReplyableSms("+967771234567"));
        assertFalse(WqLogic.isReplyableSms("123456"));
        assertFalse(WqLogic.isReplyableSms("MyBank"));

        assertFalse(WqLogic.mayFire(true, false));
        assertTrue(WqLogic.mayFire(true, true));
        assertTrue(WqLogic.mayFire(false, false));
    }
}
