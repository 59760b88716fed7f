// Stand-in for androidx.core's NotificationManagerCompat (stubs/, see README): the members WqPlugin
// calls, answered by the platform.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

public final class NotificationManagerCompat {

    private final NotificationManager nm;

    private NotificationManagerCompat(Context c) {
        nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context c) {
        return new NotificationManagerCompat(c);
    }

    public boolean areNotificationsEnabled() {
        return nm.areNotificationsEnabled();
    }

    /** The packages of the notification listeners the user has enabled. */
    public static Set<String> getEnabledListenerPackages(Context c) {
        // Parses the setting on every call; androidx caches the parsed set and parses again only
        // when the setting changes.
        Set<String> out = new HashSet<>();
        String s = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
        if (s == null) return out;
        for (String flat : s.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(flat);
            if (cn != null) out.add(cn.getPackageName());
        }
        return out;
    }
}
