// Stand-in for androidx.core's Insets (stubs/, see README).
package androidx.core.graphics;

/**
 * Unlike androidx's Insets, it has no of() or NONE.
 */
public final class Insets {

    public final int left, top, right, bottom;

    private Insets(android.graphics.Insets i) {
        left = i.left; top = i.top; right = i.right; bottom = i.bottom;
    }

    public static Insets toCompatInsets(android.graphics.Insets i) {
        return new Insets(i);
    }
}
