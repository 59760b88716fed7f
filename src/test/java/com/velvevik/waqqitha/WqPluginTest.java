/*
 * Drives the Wq plugin through the Capacitor bridge as the web layer would, with a fresh
 * MainActivity started before each test. Each test calls a plugin method with JSON and checks the
 * resolved result or error. It also checks the effects in Android: stored tasks and settings,
 * scheduled alarms, permission requests, started activities, the clipboard and the shared backup
 * file.
 */
package com.velvevik.waqqitha;

import static com.velvevik.waqqitha.App.alarms;
import static com.velvevik.waqqitha.App.call;
import static com.velvevik.waqqitha.App.ctx;
import static com.velvevik.waqqitha.App.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.getcapacitor.PluginCall;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WqPluginTest {

    private static final long HOUR = 3_600_000L;

    private MainActivity app;

    @Before
    public void start() throws Exception {
        app = App.start();
    }

    /**
     * Startup is expected to register both plugins, create the due channel and put a WebView in as
     * the content view.
     */
    @Test
    public void startRegistersPluginsAndPadsContentEdgeToEdge() {
        assertNotNull(app.getBridge().getPlugin("Wq"));
        assertNotNull(app.getBridge().getPlugin("WqUpdate"));
        assertNotNull(ctx().getSystemService(NotificationManager.class).getNotificationChannel("due"));
        View content = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof WebView);

        // The system bars give 63 top and 48 bottom, the keyboard 900 bottom. The expected padding
        // is 63 top and 900 bottom, the larger bottom inset, and the background's top is 63.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 63, 0, 48))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900)).build());
        assertEquals(63, content.getPaddingTop());
        assertEquals(900, content.getPaddingBottom());
        assertEquals(63, ((MainActivity.Strips) content.getBackground()).top);
    }

    @Test
    public void stateReportsTasksProAndPlatformFlags() throws Exception {
        call(app, "saveTask", "{task: {id: 'a', type: 'note', at: " + (System.currentTimeMillis() + HOUR) + "}}");
        // An until of 99 lies long in the past, so this only checks that the stored value is
        // reported back.
        call(app, "setPro", "{until: 99}");
        install("com.whatsapp.w4b", "WhatsApp Business");
        // Notifications are turned off, the listener is enabled in secure settings and only
        // WhatsApp Business is installed; the perms flags are expected to mirror these.
        shadowOf(ctx().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Settings.Secure.putString(ctx().getContentResolver(), "enabled_notification_listeners",
            ctx().getPackageName() + "/" + ReplyListener.class.getName());

        JSONObject s = call(app, "state", "{}").getResult();
        assertEquals("a", s.getJSONArray("tasks").getJSONObject(0).getString("id"));
        assertEquals(99, s.getLong("proUntil"));
        JSONObject perms = s.getJSONObject("perms");
        assertFalse(perms.getBoolean("notif"));
        assertTrue(perms.getBoolean("listener"));
        assertFalse(perms.getBoolean("wa"));
        assertTrue(perms.getBoolean("wab"));
        // The test expects sdk to report the SDK level it runs on, 35.
        assertEquals(35, perms.getInt("sdk"));
    }

    @Test
    public void saveTaskArmsOneExactAlarmAtTheNextRun() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // A daily task whose at was an hour ago should next run at at plus 24 hours, on one exact
        // alarm, with that time stored as next. The task has no id, so the stored copy is found by
        // the id in the result.
        long at = System.currentTimeMillis() - HOUR;
        JSONObject r = call(app, "saveTask", "{task: {type: 'sms', repeat: 'daily', at: " + at + "}}").getResult();
        assertEquals(at + 24 * HOUR, r.getLong("next"));
        assertTrue(r.getBoolean("exact"));
        assertEquals(1, alarms().size());
        assertEquals(at + 24 * HOUR, alarms().get(0).getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms().get(0).getWindowLengthMs());
        assertEquals(at + 24 * HOUR, WqStore.task(ctx(), r.getString("id")).getLong("next"));

        // a one-off in the past: stored, never armed
        r = call(app, "saveTask", "{task: {id: 'old', at: " + at + "}}").getResult();
        assertEquals(-1, r.getLong("next"));
        assertEquals(1, alarms().size());
    }

    @Test
    public void deleteTaskCancelsItsAlarm() throws Exception {
        // Deleting removes both the stored task and its pending alarm.
        call(app, "saveTask", "{task: {id: 'a', at: " + (System.currentTimeMillis() + HOUR) + "}}");
        call(app, "deleteTask", "{id: 'a'}");
        assertTrue(alarms().isEmpty());
        assertNull(WqStore.task(ctx(), "a"));
    }

    @Test
    public void autoSettingsProAndLogRoundTrip() throws Exception {
        call(app, "saveAuto", "{auto: {enabled: true, text: 'busy'}}");
        assertEquals("busy", call(app, "state", "{}").getResult().getJSONObject("auto").getString("text"));

        call(app, "setPro", "{until: " + (System.currentTimeMillis() + HOUR) + "}");
        assertTrue(WqStore.isPro(ctx()));

        // A log entry is added directly so clearLog has something to remove.
        WqStore.addLog(ctx(), "a", "sms", "1", "sent", "");
        call(app, "clearLog", "{}");
        assertEquals(0, WqStore.log(ctx()).length());
    }

    @Test
    public void requestSmsResolvesThroughPermCallback() throws Exception {
        // The call stays pending while permission is asked, so it has no result yet.
        PluginCall c = call(app, "requestSms", "{}");
        assertNull(c.getResult());
        PermissionsRequest req = shadowOf(app).getLastRequestedPermission();
        shadowOf(ctx()).grantPermissions(req.requestedPermissions);
        // Two grant codes of 0, PERMISSION_GRANTED, match the two permissions in the request, and
        // the callback is expected to resolve the pending call.
        app.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {0, 0});
        assertTrue(c.getResult().getBoolean("sms"));

        // already granted: at once, with no new request
        assertTrue(call(app, "requestSms", "{}").getResult().getBoolean("sms"));
        assertEquals(req.requestCode, shadowOf(app).getLastRequestedPermission().requestCode);
        shadowOf(ctx()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(call(app, "requestNotif", "{}").getResult().getBoolean("notif"));
    }

    @Test
    public void settingsScreensFallBackToAppDetails() throws Exception {
        // Before activity checking is turned on, the exact-alarm settings action is started
        // without any resolve check.
        call(app, "openExact", "{}");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(ctx()).getNextStartedActivity().getAction());

        // only the app-details screen exists
        shadowOf(ctx()).checkActivities(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "Details";
        shadowOf(ctx().getPackageManager()).addResolveInfoForIntent(new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx().getPackageName())), details);
        PluginCall c = call(app, "openBattery", "{}");
        assertNotNull(c.getResult());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(ctx()).getNextStartedActivity().getAction());
    }

    @Test
    public void openWhatsAppChatAndUrl() throws Exception {
        install("com.whatsapp.w4b", "WhatsApp Business");
        // The number is stripped to 0771234567 and its 0 replaced by 967. The text is encoded with
        // %20, and w4b targets the installed WhatsApp Business.
        call(app, "openWhatsApp", "{to: '077 123-4567', text: 'hi there', app: 'w4b'}");
        Intent wa = shadowOf(ctx()).getNextStartedActivity();
        assertEquals("https://wa.me/967771234567?text=hi%20there", wa.getDataString());
        assertEquals("com.whatsapp.w4b", wa.getPackage());

        install("org.telegram.messenger", "Telegram");
        // A Telegram handle opens its t.me page in the installed app, and the text is also copied
        // to the clipboard.
        call(app, "openChat", "{app: 'telegram', to: '@waqqitha_bot', text: 'hello'}");
        Intent tg = shadowOf(ctx()).getNextStartedActivity();
        assertEquals("https://t.me/waqqitha_bot", tg.getDataString());
        assertEquals("org.telegram.messenger", tg.getPackage());
        assertEquals("hello", ctx().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        // A plain http URL is rejected with an error and starts nothing, while https is opened.
        assertEquals("https only", call(app, "openUrl", "{url: 'http://x.example'}").getErrorMessage());
        assertNull(shadowOf(ctx()).getNextStartedActivity());
        call(app, "openUrl", "{url: 'https://x.example'}");
        assertEquals("https://x.example", shadowOf(ctx()).getNextStartedActivity().getDataString());
    }

    @Test
    public void appsListsInstalledChatApps() throws Exception {
        install("org.thoughtcrime.securesms", "Signal");
        // Only Signal is installed, so the list has one entry; its label comes from the package
        // and its icon is a PNG data URI.
        JSONArray apps = call(app, "apps", "{}").getResult().getJSONArray("apps");
        assertEquals(1, apps.length());
        JSONObject a = apps.getJSONObject(0);
        assertEquals("signal", a.getString("id"));
        assertEquals("org.thoughtcrime.securesms", a.getString("pkg"));
        assertEquals("Signal", a.getString("label"));
        assertTrue(a.getString("icon").startsWith("data:image/png;base64,"));
    }

    @Test
    public void backupSharesReadableJsonAndRestores() throws Exception {
        call(app, "saveTask", "{task: {id: 'b', type: 'sms', at: " + (System.currentTimeMillis() + HOUR) + "}}");
        call(app, "saveAuto", "{auto: {enabled: true, text: 'x'}}");
        // Export starts a chooser wrapping a send intent, whose stream URI is read back as UTF-8
        // JSON.
        call(app, "exportBackup", "{}");
        Intent chooser = shadowOf(ctx()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        String json;
        try (InputStream in = ctx().getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals("b", new JSONObject(json).getJSONArray("tasks").getJSONObject(0).getString("id"));

        // The task and settings are wiped before import so the restore is visible: one task comes
        // back, its alarm is armed again and the reply text is restored.
        call(app, "deleteTask", "{id: 'b'}");
        call(app, "saveAuto", "{auto: {}}");
        PluginCall c = call(app, "importBackup", "{json: " + JSONObject.quote(json) + "}");
        assertEquals(1, c.getResult().getInt("count"));
        assertEquals(1, alarms().size());
        assertEquals("x", WqStore.autoReply(ctx()).getString("text"));

        // A backup marked for another app is refused with an error, and the task restored above
        // stays.
        assertNotNull(call(app, "importBackup", "{json: '{\"app\": \"other\", \"tasks\": []}'}").getErrorMessage());
        assertNotNull(WqStore.task(ctx(), "b"));
    }
}
