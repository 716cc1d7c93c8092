/*
 * Follows one activity through its lifecycle: after create and resume the WebView has loaded the
 * page as data under a web.enc asset base URL, with a bridge.js script tag after the title, and
 * the bridge is registered as "_Bridge_" with its temp folder made. Once the page has named the
 * bridge, a pause evaluates ";Bridge.emitStop()", and destroying the activity removes the temp
 * folder.
 */
package com.velvevan.velvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsThePageWithTheBridgeAndStopsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().resume();
        ShadowWebView shadow = shadowOf(findWebView(controller.get()));

        ShadowWebView.LoadDataWithBaseURL page = shadow.getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/web.enc/index.html", page.baseUrl);
        assertTrue(page.data.contains("<title>Velvevan</title>\n<script src='../bridge.js'></script>\n<body>"));

        assertTrue(shadow.getJavascriptInterface("_Bridge_") instanceof WebAppInterface);
        WebAppInterface bridge = (WebAppInterface) shadow.getJavascriptInterface("_Bridge_");
        File temp = new File(bridge.getTempLocation());
        assertTrue(temp.isDirectory());

        // A pause at this point must not throw.
        controller.pause().resume(); // before the page has named its bridge
        bridge.setBridgeName("Bridge");
        controller.pause();
        assertEquals(";Bridge.emitStop()", shadow.getLastEvaluatedJavascript());

        controller.stop().destroy();
        assertFalse(temp.exists());
    }

    /**
     * setContentView makes the WebView the only child of the content root; the other test classes
     * use this to reach it.
     */
    static WebView findWebView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
