// Stand-in for Capacitor's enum (stubs/, see README).
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    /**
     * No DENIED or PROMPT_WITH_RATIONALE here, unlike Capacitor's enum.
     */
    PROMPT
}
