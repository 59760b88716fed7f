// Stand-in for Capacitor's PluginCall (stubs/, see README): one call from the web layer, its data and its outcome.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        Object v = data.opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Long getLong(String key, Long defaultValue) {
        Object v = data.opt(key);
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : defaultValue;
    }

    public JSObject getObject(String key) {
        JSONObject o = data.optJSONObject(key);
        try {
            return o == null ? null : new JSObject(o.toString());
        } catch (Exception e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        result = value;
    }

    public void reject(String message) {
        errorMessage = message;
    }

    /** What resolve handed back; null while the call is pending or after reject. */
    public JSObject getResult() {
        return result;
    }

    /** What reject said; null unless rejected. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
