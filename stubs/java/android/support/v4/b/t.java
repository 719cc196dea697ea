// Stands in for the shrunk support-library class android.support.v4.b.t:
// hands on to android.support.v4.app.FragmentPagerAdapter.
package android.support.v4.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class t extends FragmentPagerAdapter {

    public t(p manager) {
        super(manager.manager);
    }

    /** getItem(position). */
    public abstract k a(int position);

    /** getCount(). */
    public abstract int b();

    @Override
    public final Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public final int getCount() {
        return b();
    }
}
