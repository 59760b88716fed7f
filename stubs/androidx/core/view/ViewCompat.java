// Stand-in for androidx.core's ViewCompat (stubs/, see README): the members MainActivity calls.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {

    private ViewCompat() {}

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        // A null listener fails here once insets arrive; androidx clears the listener instead.
        view.setOnApplyWindowInsetsListener(
            (v, in) -> listener.onApplyWindowInsets(v, new WindowInsetsCompat(in)).insets);
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
