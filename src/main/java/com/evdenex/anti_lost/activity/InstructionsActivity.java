/*
 * Shows a bundled HTML help page from the app's assets in a WebView with JavaScript on. Links open
 * inside the same view. The toolbar back control and the hardware back key both step back through
 * the page history first, and the screen closes only when there is no earlier page.
 */
package com.evdenex.anti_lost.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdenex.anti_lost.R;

/**
 * 使用说明Activity
 */
public class InstructionsActivity extends AppCompatActivity {
    private WebView webView;
    private View statusBarView;

    private void applyStatusBarColor() {
        if (statusBarView == null) {
            int identifier = getResources().getIdentifier("statusBarBackground", "id", "android");
            statusBarView = getWindow().findViewById(identifier);
        }
        if (statusBarView != null) {
            statusBarView.setBackgroundResource(R.drawable.bar_back);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use);
        applyStatusBarColor();
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                applyStatusBarColor();
            }
        });

        webView = this.findViewById(R.id.myWebView);
        webView.getSettings().setJavaScriptEnabled(true); //支持js
        // Loading the URL here and returning true keeps every link inside this WebView instead of
        // passing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl("file:///android_asset/index.html");//加载assets目录下的html文件

        findViewById(R.id.use_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one page while history exists; on the first page it closes the
                // screen.
                if (webView.canGoBack()) {
                    webView.goBack();//返回上一页面
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any other key, or back on the first page, goes to the default handling, which for back
        // closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
