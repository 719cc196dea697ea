// Stands in for the shrunk support-library class android.support.v4.h.a.m (API 14):
// hands on to a framework android.view.accessibility.AccessibilityRecord.
package android.support.v4.h.a;

import android.view.accessibility.AccessibilityRecord;

class m {

    /** setFromIndex. */
    static void a(Object record, int fromIndex) {
        ((AccessibilityRecord) record).setFromIndex(fromIndex);
    }

    /** setToIndex. */
    static void b(Object record, int toIndex) {
        ((AccessibilityRecord) record).setToIndex(toIndex);
    }

    /** setItemCount. */
    static void c(Object record, int itemCount) {
        ((AccessibilityRecord) record).setItemCount(itemCount);
    }

    /** setScrollX. */
    static void d(Object record, int scrollX) {
        ((AccessibilityRecord) record).setScrollX(scrollX);
    }

    /** setScrollY. */
    static void e(Object record, int scrollY) {
        ((AccessibilityRecord) record).setScrollY(scrollY);
    }

    /** setScrollable. */
    static void a(Object record, boolean scrollable) {
        ((AccessibilityRecord) record).setScrollable(scrollable);
    }
}
