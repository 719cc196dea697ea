// Stands in for the shrunk support-library class android.support.v4.h.a.n (API 15):
// hands on to a framework android.view.accessibility.AccessibilityRecord.
package android.support.v4.h.a;

import android.view.accessibility.AccessibilityRecord;

class n {

    /** setMaxScrollX. */
    static void a(Object record, int maxScrollX) {
        ((AccessibilityRecord) record).setMaxScrollX(maxScrollX);
    }

    /** setMaxScrollY. */
    static void b(Object record, int maxScrollY) {
        ((AccessibilityRecord) record).setMaxScrollY(maxScrollY);
    }
}
