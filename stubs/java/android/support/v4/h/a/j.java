// Stands in for the shrunk support-library class android.support.v4.h.a.j (API 16):
// hands on to a framework android.view.accessibility.AccessibilityNodeProvider.
package android.support.v4.h.a;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

class j {

    /** A provider forwarding its calls to the bridge. */
    static Object a(final a_2 bridge) {
        return new Provider(bridge);
    }

    static class Provider extends AccessibilityNodeProvider {
        private final a_2 bridge;

        Provider(a_2 bridge) {
            this.bridge = bridge;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            return (AccessibilityNodeInfo) bridge.a(virtualViewId);
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text,
                int virtualViewId) {
            return (List<AccessibilityNodeInfo>) (List<?>) bridge.a(text, virtualViewId);
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            return bridge.a(virtualViewId, action, arguments);
        }
    }

    interface a_2 {
        Object a(int virtualViewId);

        List<Object> a(String text, int virtualViewId);

        boolean a(int virtualViewId, int action, Bundle arguments);
    }
}
