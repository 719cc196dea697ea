// Stands in for the shrunk support-library class android.support.v4.h.a.c:
// wraps a framework android.view.accessibility.AccessibilityNodeInfo.
package android.support.v4.h.a;

public class c {

    private final Object info;

    public c(Object info) {
        this.info = info;
    }

    /** The wrapped AccessibilityNodeInfo. */
    public Object a() {
        return info;
    }
}
