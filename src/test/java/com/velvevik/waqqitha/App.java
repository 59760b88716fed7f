/*
 * Test helpers that drive the app the way Android and the web layer would under Robolectric. They
 * start the launcher activity, pass JSON calls to the Wq plugin through the Capacitor bridge, fake
 * installed packages and the SMS service, and fire scheduled alarms. After each call or alarm the
 * main looper is idled, so work the code posted runs before a test reads results.
 */
package com.velvevik.waqqitha;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;

import com.android.internal.telephony.ISms;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Proxy;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowServiceManager;

/** The host's part in the tests: starting the app, the web layer's calls, installed apps, alarms. */
final class App {

    private App() {}

    static Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** The activity that the manifest's launcher intent names, started as Android would. */
    static MainActivity start() throws Exception {
        Intent launch = ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName());
        // The class comes from the manifest's launcher component, so the test starts whatever
        // activity the manifest names, checked to be a MainActivity.
        Class<? extends MainActivity> cls =
            Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    /** A call of the web layer to Wq, through the bridge. */
    static PluginCall call(MainActivity a, String method, String json) throws Exception {
        PluginCall c = new PluginCall(new JSObject(json));
        a.getBridge().callPluginMethod("Wq", method, c);
        idle();
        return c;
    }

    static void install(String pkg, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(ctx().getPackageManager()).installPackage(p);
    }

    static List<ScheduledAlarm> alarms() {
        return shadowOf(ctx().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** Fires the only alarm, as AlarmManager would. */
    static void fire() {
        // Takes index 0, so tests keep a single alarm armed before each fire.
        ScheduledAlarm alarm = alarms().get(0);
        shadowOf(ctx().getSystemService(AlarmManager.class)).fireAlarm(alarm);
        idle();
    }

    /** The phone's SMS service, which the host registers: SmsManager works, and Robolectric records what is sent. */
    static void smsService() {
        // The proxy answers every ISms method: asBinder gets a fresh Binder, int methods return 1,
        // boolean methods false and all others null.
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
            (proxy, m, args) -> "asBinder".equals(m.getName()) ? new Binder()
                : m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null);
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject lastLog() {
        // Returns entry 0, or null for an empty log; the tests read it as the newest entry.
        return WqStore.log(ctx()).optJSONObject(0);
    }
}
