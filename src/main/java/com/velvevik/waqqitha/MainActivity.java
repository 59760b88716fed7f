/*
 * Hosts the Capacitor bridge. The app's two plugins are registered before super.onCreate builds
 * the bridge, then the window is set to draw edge to edge. The content view is padded by the
 * system bar, cutout and keyboard insets, and a Strips background paints a band exactly as tall as
 * the top inset behind that padding. Any failure in this setup is swallowed and leaves the default
 * window layout.
 */
package com.velvevik.waqqitha;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * خلفية النافذة: عصابة علوية داكنة بارتفاع الحافة العلوية،
     * والباقي بلون فاتح.
     */
    static class Strips extends Drawable {
        /**
         * The band and fill colours are set once in the constructor; only the band height changes
         * later.
         */
        final Paint bandPaint = new Paint(), fillPaint = new Paint();
        /**
         * Updated by the insets listener; while it is 0 only the fill is drawn.
         */
        int top;   // ارتفاع العصابة
        Strips(int bandColor, int fillColor) { bandPaint.setColor(bandColor); fillPaint.setColor(fillColor); }
        @Override public void draw(@NonNull Canvas c) {
            // The fill covers the whole bounds first and the band is painted over its top rows.
            c.drawRect(getBounds(), fillPaint);
            if (top > 0) c.drawRect(0, 0, getBounds().right, top, bandPaint);
        }
        /**
         * Alpha and colour filters are ignored, so the drawable always reports itself opaque.
         */
        @Override public void setAlpha(int x) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because the bridge is created there
        // and only knows plugins registered by then.
        registerPlugin(WqPlugin.class);
        registerPlugin(WqUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        edgeToEdge();
    }

    private void edgeToEdge() {
        try {
            Window w = getWindow();
            WindowCompat.setDecorFitsSystemWindows(w, false);
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
            c.setAppearanceLightStatusBars(false);   // أيقونات شريط الحالة فاتحة على العصابة الداكنة

            // The first child of the content frame is the root of the inflated layout; with no
            // content set yet, setup stops here.
            View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (content == null) return;

            Strips bg = new Strips(0xFF0E3B43, 0xFFF6F8F7);
            content.setBackground(bg);
            ViewCompat.setOnApplyWindowInsetsListener(content, (v, in) -> {
                // حشوة بقدر أشرطة النظام والقطع، وبقدر لوحة المفاتيح إن كانت أكبر من الأسفل
                Insets sb = in.getInsets(WindowInsetsCompat.Type.systemBars()
                                       | WindowInsetsCompat.Type.displayCutout());
                Insets ime = in.getInsets(WindowInsetsCompat.Type.ime());
                // The bottom padding takes the larger of the bar and keyboard insets: with a 48px
                // navigation bar and a 300px keyboard it is 300, and back to 48 once the keyboard
                // hides.
                v.setPadding(sb.left, sb.top, sb.right, Math.max(sb.bottom, ime.bottom));
                bg.top = sb.top;                                // عصابة بارتفاع الحافة العلوية
                bg.invalidateSelf();
                // Consuming the insets stops child views from applying the same padding a second
                // time.
                return WindowInsetsCompat.CONSUMED;             // لا تُمرَّر الحواف للعناصر الداخلية
            });
            // This forces the listener to run even if insets were already sent before it was
            // attached.
            ViewCompat.requestApplyInsets(content);
        } catch (Exception ignored) {}
    }
}
