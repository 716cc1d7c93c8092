/*
 * Runs the app as one full-screen WebView with JavaScript enabled and hands its lifecycle to a
 * WebAppInterface bridge: the bridge is built and started once the view is in place, told of each
 * pause, and closed before the activity is destroyed.
 */
package com.velvevan.velvevan;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity
{
    private WebAppInterface mBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        mBridge = new WebAppInterface(this, webView);
        mBridge.initBridge();
    }

    @Override
    protected void onPause()
    {
        mBridge.emitPause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        mBridge.close();
        super.onDestroy();
    }
}
