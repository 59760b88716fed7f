package com.velvevik.waqqitha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): does the host's part as Android would, starting the launcher activity of the
 * manifest, then prints what Wq.state returns through the bridge. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        BridgeActivity activity = (BridgeActivity) Robolectric.buildActivity(cls, launch).setup().get();
        PluginCall call = new PluginCall("state", new JSObject());
        activity.getBridge().callPluginMethod("Wq", "state", call);
        System.out.println("started " + activity.getClass().getName());
        System.out.println("Wq.state: " + call.getResult().toString(2));
    }
}
