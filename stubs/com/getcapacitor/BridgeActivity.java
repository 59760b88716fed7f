// Stand-in for Capacitor's BridgeActivity (stubs/, see README): builds the Bridge with the registered
// plugins and shows a WebView as the content, where the real one would load the web layer.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Only permission results reach the bridge here; Capacitor's BridgeActivity also passes lifecycle
 * events, new intents and activity results on to the plugins.
 */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    private Bridge bridge;

    /** Called before super.onCreate, which builds the bridge. */
    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            bridge = new Bridge(this, initialPlugins);
        } catch (Exception e) {
            throw new IllegalStateException("a plugin could not be created", e);
        }
        setContentView(new WebView(this));
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode);
    }
}
