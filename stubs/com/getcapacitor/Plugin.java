// Stand-in for Capacitor's Plugin base class (stubs/, see README): the members WqPlugin calls.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {

    Bridge bridge;

    /** Runs once the bridge has created the plugin. */
    public void load() {}

    public Context getContext() {
        return bridge.getActivity();
    }

    String[] permissionsFor(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) return p.strings();
        }
        return new String[0];
    }

    /** GRANTED when every permission the alias lists is granted, else PROMPT. */
    public PermissionState getPermissionState(String alias) {
        // A refused permission reads as PROMPT here; Capacitor can also report DENIED or
        // PROMPT_WITH_RATIONALE.
        for (String p : permissionsFor(alias)) {
            if (getContext().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
        }
        return PermissionState.GRANTED;
    }

    /** Asks for the alias's permissions; the result calls the named @PermissionCallback method with call. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionsFor(alias), call, callbackName);
    }
}
