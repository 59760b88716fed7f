// Stand-in for Capacitor's Bridge (stubs/, see README): holds the plugins and routes the web layer's
// calls to their @PluginMethod methods. No page JavaScript runs here; callers call callPluginMethod.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Object[]> pendingPermissions = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) throws Exception {
        this.activity = activity;
        for (Class<? extends Plugin> cls : pluginClasses) {
            Plugin p = cls.getDeclaredConstructor().newInstance();
            p.bridge = this;
            plugins.put(cls.getAnnotation(CapacitorPlugin.class).name(), p);
            p.load();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Invokes the plugin's @PluginMethod of that name with call; an unknown plugin or method rejects it. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin p = plugins.get(pluginName);
        if (p == null) { call.reject("plugin " + pluginName + " is not registered"); return; }
        try {
            Method m = p.getClass().getMethod(methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // Runs the method at once on the caller's thread; Capacitor's bridge queues plugin
            // calls onto its own plugin thread.
            m.invoke(p, call);
        } catch (NoSuchMethodException e) {
            call.reject("method " + methodName + " is not a method of " + pluginName);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            call.reject(e.getMessage());
        }
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int code = nextRequestCode++;
        pendingPermissions.put(code, new Object[] {plugin, call, callbackName});
        activity.requestPermissions(permissions, code);
    }

    /** The activity hands the permission result on: the saved call goes to the plugin's callback. */
    void onRequestPermissionsResult(int requestCode) {
        Object[] pending = pendingPermissions.remove(requestCode);
        if (pending == null) return;
        Plugin plugin = (Plugin) pending[0];
        PluginCall call = (PluginCall) pending[1];
        try {
            // Any declared method of this name is called, marked @PermissionCallback or not;
            // Capacitor looks the callback up among methods with that annotation.
            Method cb = plugin.getClass().getDeclaredMethod((String) pending[2], PluginCall.class);
            cb.setAccessible(true);
            cb.invoke(plugin, call);
        } catch (Exception e) {
            call.reject(String.valueOf(e.getMessage()));
        }
    }
}
