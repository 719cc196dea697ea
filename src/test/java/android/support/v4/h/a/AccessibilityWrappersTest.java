/*
 * Checks under Robolectric how the types i and l answer through platform accessibility objects.
 * The first test gives an anonymous subclass of i answers keyed on id 7, a fixed text and input
 * focus. It then calls the provider returned by a() and expects the platform node objects back
 * unwrapped. The second test calls each setter of l on a fresh AccessibilityRecord and reads every
 * field back.
 */
package android.support.v4.h.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.accessibility.AccessibilityRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityWrappersTest {

    @Test
    public void aNodeProviderAnswersFromTheWrappersMethods() {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo focused = AccessibilityNodeInfo.obtain();
        // Each override answers only for id 7, the text keys or FOCUS_INPUT and returns null or
        // false otherwise, so each assertion below covers one path.
        i wrapper = new i() {
            @Override
            public AccessibilityNodeInfoCompat a(int id) {
                return id == 7 ? AccessibilityNodeInfoCompat.wrap(node) : null;
            }

            @Override
            public List<AccessibilityNodeInfoCompat> a(String text, int id) {
                return text.equals("keys") && id == 7 ? Collections.singletonList(AccessibilityNodeInfoCompat.wrap(node)) : null;
            }

            @Override
            public boolean a(int id, int action, Bundle arguments) {
                return id == 7 && action == AccessibilityNodeInfo.ACTION_CLICK;
            }

            @Override
            public AccessibilityNodeInfoCompat b(int focus) {
                return focus == AccessibilityNodeInfo.FOCUS_INPUT ? AccessibilityNodeInfoCompat.wrap(focused) : null;
            }
        };

        // The cast expects a() to hand back a platform AccessibilityNodeProvider.
        AccessibilityNodeProvider provider = (AccessibilityNodeProvider) wrapper.a();

        // assertSame requires the very node that was wrapped, not an equal one.
        assertSame(node, provider.createAccessibilityNodeInfo(7));
        assertNull(provider.createAccessibilityNodeInfo(8));
        // The returned list must equal a one-element list of the unwrapped node.
        assertEquals(Collections.singletonList(node), provider.findAccessibilityNodeInfosByText("keys", 7));
        assertNull(provider.findAccessibilityNodeInfosByText("bag", 7));
        // Arguments are null here; the override ignores them.
        assertTrue(provider.performAction(7, AccessibilityNodeInfo.ACTION_CLICK, null));
        assertSame(focused, provider.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
        assertNull(provider.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY));
    }

    @Test
    public void eachRecordSetterSetsItsFieldOfTheRecord() {
        AccessibilityRecord record = AccessibilityRecord.obtain();
        l wrapper = new l(record);

        // Each setter gets a distinct value, so two setters writing to swapped fields would fail a
        // check below.
        wrapper.a(1);
        wrapper.b(2);
        wrapper.c(3);
        wrapper.d(4);
        wrapper.e(5);
        wrapper.f(6);
        wrapper.g(7);
        wrapper.a(true);

        assertEquals(1, record.getToIndex());
        assertEquals(2, record.getFromIndex());
        assertEquals(3, record.getScrollY());
        assertEquals(4, record.getItemCount());
        assertEquals(5, record.getScrollX());
        assertEquals(6, record.getMaxScrollX());
        assertEquals(7, record.getMaxScrollY());
        assertTrue(record.isScrollable());
    }
}
