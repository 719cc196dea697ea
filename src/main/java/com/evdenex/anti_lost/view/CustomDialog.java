/*
 * Provides a titleless Dialog built from one inflated layout. CustomDialogBuilder collects the
 * layout, an init callback, a close-click listener and window options. build then creates the
 * dialog, sets its content, runs the init callback, wires the close control and applies cancel and
 * window settings, in that order. The constructor is private, so every dialog comes from the
 * builder.
 */
package com.evdenex.anti_lost.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evdenex.anti_lost.R;

/**
 * A dialog without title showing one layout; made by {@link CustomDialogBuilder}.
 */
public class CustomDialog extends Dialog {

    /**
     * Runs once on the inflated layout, before the dialog is shown.
     */
    public interface DialogInitListener {
        void onInit(View layout);
    }

    private CustomDialog(Context context) {
        super(context);
    }

    /**
     * Defaults are cancelable, canceled on outside touch, dimmed background and the window's own
     * size. setLayout must be called before build, since layoutId 0 names no layout.
     */
    public static class CustomDialogBuilder {
        private final Context context;
        private int layoutId;
        private DialogInitListener initListener;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private View.OnClickListener onCloseListener;
        private boolean fullScreen = false;
        private boolean shadow = true;

        public CustomDialogBuilder(Context context) {
            this.context = context;
        }

        public CustomDialogBuilder setLayout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public CustomDialogBuilder setInitListener(DialogInitListener initListener) {
            this.initListener = initListener;
            return this;
        }

        public CustomDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CustomDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * Runs when the layout's close control (id dialog_close) is clicked, if it has one.
         */
        public CustomDialogBuilder setOnCloseListener(View.OnClickListener onCloseListener) {
            this.onCloseListener = onCloseListener;
            return this;
        }

        /**
         * true: the window fills the screen (MATCH_PARENT both ways).
         */
        public CustomDialogBuilder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        /**
         * false: no dimming behind the dialog.
         */
        public CustomDialogBuilder setShadow(boolean shadow) {
            this.shadow = shadow;
            return this;
        }

        public CustomDialog build() {
            CustomDialog dialog = new CustomDialog(context);
            // Window features must be requested before content is set, so this precedes
            // setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Inflating with a null parent means the root view's layout_ attributes are not
            // applied; window size comes from setFullScreen or the dialog's default.
            View layout = LayoutInflater.from(dialog.getContext()).inflate(layoutId, null);
            dialog.setContentView(layout);
            // The callback sees the views before the close listener is attached, so a click
            // listener it sets on dialog_close is replaced when onCloseListener is also given.
            if (initListener != null) initListener.onInit(layout);
            // findViewById returns null when the layout has no dialog_close view; then no close
            // listener is attached.
            View closeView = layout.findViewById(R.id.dialog_close);
            if (closeView != null && onCloseListener != null) closeView.setOnClickListener(onCloseListener);
            // Dialog.setCanceledOnTouchOutside(true) also makes the dialog cancelable, so
            // setCancelable goes last.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setCancelable(cancelable);
            Window window = dialog.getWindow();
            if (window != null) {
                // When fullScreen is false the window keeps the size the dialog gives it.
                if (fullScreen) {
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                }
                if (!shadow) {
                    // Clearing FLAG_DIM_BEHIND removes the dimming the dialog window has by
                    // default.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
            return dialog;
        }
    }
}
