// Stands in for the shrunk support-library class android.support.v7.app.c:
// hands on to android.support.v7.app.AppCompatActivity.
package android.support.v7.app;

import android.support.v4.b.p;

public class c extends AppCompatActivity {

    /** The support fragment manager (getSupportFragmentManager), wrapped. */
    public p e() {
        return new p(getSupportFragmentManager());
    }
}
