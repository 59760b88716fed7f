/*
 * Exposes the native side to the web layer as Capacitor plugin "Wq". Each method reads or writes
 * through WqStore, arms or cancels alarms through WqScheduler, or launches a system or chat-app
 * screen and then resolves the call. Saving a task goes through WqScheduler.arm, which both
 * computes the next run and stores the task, so tasks are written directly only on import. The
 * permission methods resolve with the perms() snapshot so the UI can refresh in one round trip.
 * Every activity launch shares open(), which falls back to this app's settings page when the
 * requested screen cannot start.
 */
package com.velvevik.waqqitha;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JS bridge: tasks CRUD, permission state, open-intents, backup I/O.
 */
@CapacitorPlugin(
    name = "Wq",
    permissions = {
        @Permission(alias = "sms", strings = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}),
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
    }
)
public class WqPlugin extends Plugin {

    // Capacitor calls this once when it creates the plugin, before any plugin method runs on it.
    @Override
    public void load() {
        // create the notification channels up front
        WqNotify.channels(getContext());
    }

    // ---------- state ----------

    private JSObject perms() {
        // Builds the permission snapshot the UI shows. Each flag is read live from the system on
        // every call and nothing is cached; "sdk" lets the web side decide which settings screens
        // apply.
        Context c = getContext();
        JSObject o = new JSObject();
        o.put("sms", getPermissionState("sms") == PermissionState.GRANTED);
        o.put("notif", NotificationManagerCompat.from(c).areNotificationsEnabled());
        o.put("exact", WqScheduler.canExact(c));
        // True only when this package is among the enabled notification-listener packages, meaning
        // the user has granted listener access.
        o.put("listener", NotificationManagerCompat.getEnabledListenerPackages(c).contains(c.getPackageName()));
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager counts as not exempt, so the flag is false instead of throwing.
        o.put("battery", pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName()));
        o.put("wa", WqNotify.installed(c, "com.whatsapp"));
        o.put("wab", WqNotify.installed(c, "com.whatsapp.w4b"));
        o.put("sdk", Build.VERSION.SDK_INT);
        return o;
    }

    @PluginMethod
    public void state(PluginCall call) {
        // Combines every stored collection with the live perms() snapshot so one call refreshes
        // the whole UI. Any failure while reading them rejects with the exception message.
        try {
            Context c = getContext();
            JSObject o = new JSObject();
            o.put("tasks", WqStore.tasks(c));
            o.put("log", WqStore.log(c));
            o.put("auto", WqStore.autoReply(c));
            o.put("perms", perms());
            o.put("proUntil", WqStore.proUntil(c));
            call.resolve(o);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void saveTask(PluginCall call) {
        try {
            // The task arrives as a JSObject and is reparsed into a plain JSONObject, the type
            // WqScheduler and WqStore work with. A missing "task" key throws here and ends in
            // reject.
            JSONObject t = new JSONObject(call.getObject("task").toString());
            // A new task gets an id of "t" followed by the current epoch milliseconds. An id that
            // is already present is kept as is, and WqStore.upsert then replaces the stored task
            // with that id.
            if (!t.has("id") || t.optString("id").isEmpty()) t.put("id", "t" + System.currentTimeMillis());
            // arm cancels any old alarm for this id, computes the next run, stores the task with
            // its "next" field and schedules it, so no separate save is needed. It returns -1 when
            // the task is disabled, has no future run, or fails.
            long next = WqScheduler.arm(getContext(), t);
            JSObject o = new JSObject();
            o.put("id", t.getString("id"));
            o.put("next", next);
            // Returning "exact" next to "next" lets the UI warn when the alarm was placed
            // inexactly.
            o.put("exact", WqScheduler.canExact(getContext()));
            call.resolve(o);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void deleteTask(PluginCall call) {
        // An absent id defaults to "". That matches no armed alarm, and remove then drops only
        // stored tasks whose id is empty or missing.
        String id = call.getString("id", "");
        // The alarm is cancelled first; removing only the stored task would leave its
        // PendingIntent armed.
        WqScheduler.cancel(getContext(), id);
        WqStore.remove(getContext(), id);
        call.resolve();
    }

    @PluginMethod
    public void saveAuto(PluginCall call) {
        try {
            // The whole auto-reply config is replaced by what JS sent; it is not merged with the
            // stored one.
            JSONObject o = new JSONObject(call.getObject("auto").toString());
            WqStore.saveAutoReply(getContext(), o);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void setPro(PluginCall call) {
        // getLong returns a boxed value, so the null check guards the unboxing. A value of 0 means
        // no premium, because WqStore.isPro compares the stored time against the current time.
        Long until = call.getLong("until", 0L);
        WqStore.setPro(getContext(), until == null ? 0 : until);
        call.resolve();
    }

    @PluginMethod
    public void clearLog(PluginCall call) {
        // Only the log is cleared; tasks and their alarms are left untouched.
        WqStore.clearLog(getContext());
        call.resolve();
    }

    // ---------- permissions ----------

    @PluginMethod
    public void requestSms(PluginCall call) {
        // When SMS is already granted, the call resolves at once with the snapshot. Otherwise
        // Capacitor requests both SMS permissions and calls permCb with the same call once the
        // user answers.
        if (getPermissionState("sms") == PermissionState.GRANTED) { call.resolve(perms()); return; }
        requestPermissionForAlias("sms", call, "permCb");
    }

    @PluginMethod
    public void requestNotif(PluginCall call) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). On older
        // versions the call resolves straight away, and "notif" then reflects only whether
        // notifications are enabled in settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "permCb");
        } else {
            call.resolve(perms());
        }
    }

    @PermissionCallback
    private void permCb(PluginCall call) {
        // Resolves whether the user granted or denied; the caller reads the outcome from the
        // returned flags.
        call.resolve(perms());
    }

    // ---------- settings intents ----------

    private void open(Intent i, PluginCall call) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // fall back to this app's own settings page
            try {
                // Any failure of the first launch lands here, for example when no activity handles
                // the action. The call resolves on both paths, so JS cannot tell which screen
                // opened.
                Intent fb = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
                fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fb);
                call.resolve();
            } catch (Exception e2) {
                // The call is rejected only when even the app's details page cannot open.
                call.reject(e2.getMessage());
            }
        }
    }

    @PluginMethod
    public void openExact(PluginCall call) {
        // Before Android 12 exact alarms need no user grant (canExact returns true), so there is
        // no screen to open and the call just resolves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { call.resolve(); return; }
        open(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:" + getContext().getPackageName())), call);
    }

    @PluginMethod
    public void openListener(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // deep-link straight to our row on Android 11+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent d = new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                    new ComponentName(getContext(), ReplyListener.class).flattenToString());
            // The detail intent is used only when some activity resolves it; otherwise the general
            // listener list opens.
            if (d.resolveActivity(getContext().getPackageManager()) != null) i = d;
        }
        open(i, call);
    }

    @PluginMethod
    public void openBattery(PluginCall call) {
        // Asks the system to exempt this package from battery optimization. If that screen cannot
        // start, open() falls back to the app's details page.
        open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + getContext().getPackageName())), call);
    }

    @PluginMethod
    public void openWhatsApp(PluginCall call) {
        // WqLogic.waNumber receives the raw "to" value and a country code that defaults to "967".
        // The resulting number, the text and the "app" choice (default "wa") are passed to
        // WqNotify.whatsappIntent.
        String num = WqLogic.waNumber(call.getString("to", ""), call.getString("cc", "967"));
        open(WqNotify.whatsappIntent(getContext(), num, call.getString("text", ""), call.getString("app", "wa")), call);
    }

    // ---------- chat apps ----------

    @PluginMethod
    public void apps(PluginCall call) {
        Context c = getContext();
        JSArray arr = new JSArray();
        PackageManager pm = c.getPackageManager();
        // The first element of each WqLogic.CHAT_APPS entry is its id. Entries for which
        // WqNotify.chatPackage returns null are skipped, so the result lists only apps with a
        // resolved package.
        for (String[] def : WqLogic.CHAT_APPS) {
            String pkg = WqNotify.chatPackage(c, def[0]);
            if (pkg == null) continue;
            JSObject o = new JSObject();
            o.put("id", def[0]);
            o.put("pkg", pkg);
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                o.put("label", String.valueOf(pm.getApplicationLabel(ai)));
                Drawable d = pm.getApplicationIcon(ai);
                // Each icon is drawn onto a fixed 96x96 ARGB canvas, so every app returns the same
                // size whatever its drawable type. It is then PNG-encoded as a base64 data URI
                // that the web view can use directly as an image source.
                Bitmap bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(bmp);
                d.setBounds(0, 0, 96, 96);
                d.draw(cv);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                o.put("icon", "data:image/png;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
            } catch (Exception e) {
                // If the package lookup or the drawing throws, the entry keeps its id and package
                // but has no icon. Its label comes from WqNotify.chatLabel, overwriting any label
                // already set.
                o.put("label", WqNotify.chatLabel(def[0]));
            }
            arr.put(o);
        }
        JSObject r = new JSObject();
        r.put("apps", arr);
        call.resolve(r);
    }

    @PluginMethod
    public void openChat(PluginCall call) {
        String app = call.getString("app", "telegram");
        String to = call.getString("to", "");
        String text = call.getString("text", "");
        // telegram by username: copy the text first so the user can paste it
        if ("telegram".equals(app) && WqLogic.tgUsername(to) != null) WqNotify.copy(getContext(), text);
        // The copy happens before the launch, so the text is already on the clipboard when the
        // chat opens.
        open(WqNotify.chatIntent(getContext(), app, to, text), call);
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");
        if (!url.startsWith("https://")) { call.reject("https only"); return; }
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), call);
    }

    // ---------- backup ----------

    @PluginMethod
    public void exportBackup(PluginCall call) {
        try {
            Context c = getContext();
            // The backup holds the "app" marker that importBackup checks, format version 1, the
            // export time, the tasks and the auto-reply config. The log, the per-sender reply
            // times and the premium state are not included.
            JSONObject b = new JSONObject();
            b.put("app", "waqqitha");
            b.put("v", 1);
            b.put("at", System.currentTimeMillis());
            b.put("tasks", WqStore.tasks(c));
            b.put("auto", WqStore.autoReply(c));
            // write to cache and hand it to the share sheet
            File dir = new File(c.getCacheDir(), "backup");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // The file name is fixed, so each export overwrites the previous file in the cache
            // directory.
            File f = new File(dir, "waqqitha-backup.json");
            try (FileOutputStream os = new FileOutputStream(f)) {
                // toString(2) indents by two spaces. The bytes are written as UTF-8 so non-ASCII
                // text in tasks survives.
                os.write(b.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            // The authority must match a FileProvider declared as packageName + ".fileprovider";
            // otherwise getUriForFile throws and the call is rejected.
            Uri uri = FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", f);
            // The read-grant flag lets the receiving app open the content URI. The chooser goes
            // through open(), so if it fails, the app's details page opens instead.
            open(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("application/json")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "حفظ النسخة الاحتياطية"), call);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void importBackup(PluginCall call) {
        try {
            // A missing "json" parses as an empty object, which has no "app" marker and is
            // rejected with a user-facing message. The "v" field is not checked.
            JSONObject b = new JSONObject(call.getString("json", "{}"));
            if (!"waqqitha".equals(b.optString("app"))) { call.reject("الملف مو نسخة وقّتها بذكاء"); return; }
            Context c = getContext();
            // disarm everything we are about to replace
            JSONArray old = WqStore.tasks(c);
            // Alarms for the current tasks are cancelled while their ids are still known. Once
            // saveTasks replaces the list, rearmAll sees only the imported ids and could not reach
            // the old alarms.
            for (int i = 0; i < old.length(); i++) WqScheduler.cancel(c, old.getJSONObject(i).optString("id"));
            // A backup without a "tasks" array clears all tasks. The auto-reply config is replaced
            // only when the backup carries one.
            WqStore.saveTasks(c, b.optJSONArray("tasks") != null ? b.getJSONArray("tasks") : new JSONArray());
            if (b.optJSONObject("auto") != null) WqStore.saveAutoReply(c, b.getJSONObject("auto"));
            // Imported tasks whose stored "next" is more than a minute in the past are logged as
            // missed, then every task is armed again with a fresh "next".
            WqScheduler.rearmAll(c);
            JSObject o = new JSObject();
            // The count is read after rearmAll, from the stored list.
            o.put("count", WqStore.tasks(c).length());
            call.resolve(o);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }
}
