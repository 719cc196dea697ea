// Stands in for the shrunk support-library class android.support.v4.b.p:
// holds the support android.support.v4.app.FragmentManager.
package android.support.v4.b;

import android.support.v4.app.FragmentManager;

public class p {

    final FragmentManager manager;

    public p(FragmentManager manager) {
        this.manager = manager;
    }
}
