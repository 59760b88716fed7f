// Stand-in for androidx.core's WindowInsetsControllerCompat (stubs/, see README).
package androidx.core.view;

import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {

    private final WindowInsetsController controller;

    WindowInsetsControllerCompat(WindowInsetsController controller) {
        this.controller = controller;
    }

    /** Light status bars get dark icons; false keeps the icons light. */
    public void setAppearanceLightStatusBars(boolean light) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        controller.setSystemBarsAppearance(light ? flag : 0, flag);
    }
}
