// Stands in for the shrunk support-library class android.support.v7.app.b:
// wraps android.support.v7.app.AlertDialog (b.a_2 wraps AlertDialog.Builder).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public class b {

    public static final int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;

    private final AlertDialog dialog;

    private b(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /** getButton(which). */
    public Button a(int which) {
        return dialog.getButton(which);
    }

    public static class a_2 {

        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setTitle(title). */
        public a_2 a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        /** setTitle(titleId). */
        public a_2 a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** setMessage(message). */
        public a_2 b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setMessage(messageId). */
        public a_2 b(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        /** setCancelable(cancelable). */
        public void a(boolean cancelable) {
            builder.setCancelable(cancelable);
        }

        /** setPositiveButton(textId, listener). */
        public void a(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
        }

        /** setNegativeButton(textId, listener). */
        public void b(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
        }

        /** setView(view). */
        public void b(View view) {
            builder.setView(view);
        }

        /** create(). */
        public b b() {
            return new b(builder.create());
        }
    }
}
