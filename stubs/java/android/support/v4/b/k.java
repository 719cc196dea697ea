// Stands in for the shrunk support-library class android.support.v4.b.k:
// hands on to android.support.v4.app.Fragment. The framework callbacks call the short
// names, so the app's overrides run; the short names' default bodies call the
// Fragment's own methods (which satisfy its "did you call through to super" checks).
package android.support.v4.b;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class k extends Fragment {

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** getActivity(). */
    public FragmentActivity b() {
        return getActivity();
    }

    /** getString(resId). */
    public String a(int resId) {
        return getString(resId);
    }

    /** onActivityCreated. */
    public void e(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /** onResume. */
    public void j() {
        super.onResume();
    }

    /** onPause. */
    public void k() {
        super.onPause();
    }

    /** onStop. */
    public void l() {
        super.onStop();
    }

    /** onDestroy. */
    public void n() {
        super.onDestroy();
    }

    /** onActivityResult. */
    public void a(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** startActivityForResult(intent, requestCode). */
    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /** startActivity(intent). */
    public void a(Intent intent) {
        startActivity(intent);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        e(savedInstanceState);
    }

    @Override
    public final void onResume() {
        j();
    }

    @Override
    public final void onPause() {
        k();
    }

    @Override
    public final void onStop() {
        l();
    }

    @Override
    public final void onDestroy() {
        n();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }
}
