// Stand-in for Capacitor's JSArray (stubs/, see README): a JSON array handed to the web layer.
package com.getcapacitor;

import org.json.JSONArray;

/**
 * No constructors from collections or arrays, unlike Capacitor's JSArray.
 */
public class JSArray extends JSONArray {}
