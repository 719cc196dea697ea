// Stands in for the shrunk support-library class android.support.v4.h.a.k (API 19):
// hands on to a framework android.view.accessibility.AccessibilityNodeProvider.
package android.support.v4.h.a;

import android.view.accessibility.AccessibilityNodeInfo;

class k {

    /** A provider forwarding its calls, findFocus included, to the bridge. */
    static Object a(final a_2 bridge) {
        return new j.Provider(bridge) {
            @Override
            public AccessibilityNodeInfo findFocus(int focus) {
                return (AccessibilityNodeInfo) bridge.b(focus);
            }
        };
    }

    interface a_2 extends j.a_2 {
        Object b(int focus);
    }
}
