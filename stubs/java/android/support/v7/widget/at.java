// Stands in for the shrunk support-library class android.support.v7.widget.at:
// hands on to android.support.v7.widget.PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class at extends PopupMenu {

    public at(Context context, View anchor) {
        super(context, anchor);
    }

    /** getMenu(). */
    public Menu a() {
        return getMenu();
    }

    /** getMenuInflater(). */
    public MenuInflater b() {
        return getMenuInflater();
    }

    /** show(). */
    public void c() {
        show();
    }

    /** setOnMenuItemClickListener(listener). */
    public void a(final b listener) {
        if (listener == null) {
            setOnMenuItemClickListener(null);
            return;
        }
        setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.a(item);
            }
        });
    }

    /** PopupMenu.OnMenuItemClickListener. */
    public interface b {
        boolean a(MenuItem item);
    }
}
