/*
 * Exercises the bridge's asynchronous services the way the page's script uses them: each call
 * carries a handle, and the result arrives later as JavaScript evaluated in the WebView,
 * ";Bridge._RUN_CALLBACK(handle,{"_": result})", which callback polls for. A loopback HTTP server,
 * zips and images written by the tests, and Robolectric's dialog, toast, intent and WebView
 * shadows provide the other side of each call.
 */
package com.velvevan.velvevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The bridge's network, archive, image, screen, dialog and page services, called as the page's script calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeServicesTest {

    private MainActivity activity;
    private ShadowWebView web;
    private WebAppInterface bridge;
    private String dir;

    @Before
    public void start() {
        // setup() runs create, start, postCreate, resume and visible, so the WebView is attached
        // as on a device.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(MainActivityTest.findWebView(activity));
        bridge = (WebAppInterface) web.getJavascriptInterface("_Bridge_");
        // Callback scripts use the name set here, which is why callback looks for the prefix
        // ";Bridge._RUN_CALLBACK(".
        bridge.setBridgeName("Bridge");
        dir = activity.getFilesDir().getAbsolutePath();
    }

    /** Waits for the page's callback under handle and gives its {"_": …} argument. */
    private JSONObject callback(String handle) throws Exception {
        // The prefix ends with the comma after the handle, so waiting for handle "1" never accepts
        // a callback for "12".
        String prefix = ";Bridge._RUN_CALLBACK(" + handle + ",";
        for (int i = 0; i < 1000; i++) {
            // Idling runs whatever was posted to the main looper; the sleep between tries gives
            // work on other threads time to post its callback.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last evaluated script is checked, so a later script evaluated before this
            // poll would hide the callback.
            String script = web.getLastEvaluatedJavascript();
            // Stripping the prefix and the closing ")" leaves the JSON argument:
            // ";Bridge._RUN_CALLBACK(1,{"_":true})" gives {"_":true}.
            if (script != null && script.startsWith(prefix))
                return new JSONObject(script.substring(prefix.length(), script.length() - 1));
            Thread.sleep(10);
        }
        // About 1000 tries of 10 ms each, so a missing callback fails after roughly ten seconds.
        throw new AssertionError("no callback " + handle + ", last script: " + web.getLastEvaluatedJavascript());
    }

    private static HttpServer serve() throws Exception {
        // Port 0 lets the system choose a free port, which base reads back; a backlog of 0 takes
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            // The echo answers "method token body", so one string shows that the method, a header
            // and the body all arrived.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            // Zero, 0xff and a newline check that download2 writes the raw bytes unchanged.
            exchange.getResponseBody().write(new byte[] {0, 1, (byte) 0xff, 10});
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void requestsOverHttp() throws Exception {
        HttpServer server = serve();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String text = "é".repeat(600); // after "POST abc ", one of its two-byte characters spans bytes 1023-1024
            // Headers go as a JSON object string; the empty X-Empty value must not break the
            // request, and the last argument is the callback handle.
            bridge.http(base + "/echo", "POST", "{\"X-Token\":\"abc\",\"X-Empty\":\"\"}", text, "1");
            JSONObject ok = callback("1").getJSONObject("_");
            // Matching the whole echo passes only if the reply is decoded as one UTF-8 byte
            // stream, not chunk by chunk.
            assertEquals("POST abc " + text, ok.getString("data"));
            assertEquals(200, ok.getInt("code"));
            assertEquals("OK", ok.getString("message"));

            bridge.http(base + "/missing", "GET", "{}", "", "2");
            JSONObject missing = callback("2").getJSONObject("_");
            // A 404 answer carries code and message but no "data" field.
            assertFalse(missing.has("data"));
            assertEquals(404, missing.getInt("code"));

            bridge.download2(base + "/file", "{}", "3");
            JSONObject file = callback("3").getJSONObject("_");
            // download2 saves the body to a file whose path comes back under "file".
            assertArrayEquals(new byte[] {0, 1, (byte) 0xff, 10}, Files.readAllBytes(new File(file.getString("file")).toPath()));
            assertEquals(200, file.getInt("code"));
            assertEquals("OK", file.getString("message"));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running.
            server.stop(0);
        }
    }

    @Test
    public void zipsAndUnzipsATree() throws Exception {
        bridge.saveLocalFile(dir + "/tree/a.txt", "a");
        bridge.saveLocalFile(dir + "/tree/sub/b.txt", "b");
        // An empty folder holds no files, so this checks that zip records folders too and unzip
        // recreates them.
        new File(dir + "/tree/empty").mkdirs();
        assertTrue(bridge.zip(dir + "/tree", dir + "/tree.zip"));
        assertTrue(bridge.unzip(dir + "/tree.zip", dir + "/out"));
        assertEquals("a", bridge.loadLocalFile(dir + "/out/a.txt"));
        assertEquals("b", bridge.loadLocalFile(dir + "/out/sub/b.txt"));
        assertTrue(new File(dir + "/out/empty").isDirectory());

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir + "/evil.zip"))) {
            // This entry's name climbs out of the target with ".."; unzip still answers true but
            // must write nothing outside dir/safe.
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write('x');
            zip.putNextEntry(new ZipEntry("sub/kept.txt")); // no entry of its own for sub/
            zip.write('k');
        }
        assertTrue(bridge.unzip(dir + "/evil.zip", dir + "/safe"));
        // unzip creates the sub folder from the file entry's own path.
        assertEquals("k", bridge.loadLocalFile(dir + "/safe/sub/kept.txt"));
        assertFalse(new File(dir + "/escaped.txt").exists());
    }

    @Test
    public void callsAsyncMethodsByName() throws Exception {
        bridge.saveLocalFile(dir + "/in/a.txt", "a");
        // callAsync takes the method's name with its leading underscore, its arguments as a JSON
        // object string, and the handle.
        bridge.callAsync("_zip", "{\"dir\":\"" + dir + "/in\",\"zip\":\"" + dir + "/in.zip\"}", "1");
        assertTrue(callback("1").getBoolean("_"));
        bridge.callAsync("_unzip", "{\"zip\":\"" + dir + "/in.zip\",\"dir\":\"" + dir + "/back\"}", "2");
        assertTrue(callback("2").getBoolean("_"));
        assertEquals("a", bridge.loadLocalFile(dir + "/back/a.txt"));
        // An unknown name still answers its handle, with no "_" key, so a waiting caller gets a
        // reply.
        bridge.callAsync("_nothing", "{}", "3");
        assertFalse(callback("3").has("_"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void transformsImages() throws Exception {
        String src = dir + "/wide.png";
        try (FileOutputStream out = new FileOutputStream(src)) {
            // A blank 200x100 PNG, twice as wide as it is high.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // shrinkLarge covers the box and crops the rest; without it the image fits inside the box
        bridge.callAsync("_transformImage", "{\"src\":\"" + src + "\",\"width\":50,\"height\":50,\"shrinkLarge\":true}", "1");
        // Covering a 50x50 box scales 200x100 by max(50/200, 50/100) = 0.5 to 100x50, then crops
        // to 50x50; with no format given it stays PNG.
        assertImage(callback("1").getString("_"), 50, 50, "image/png");
        bridge.callAsync("_transformImage", "{\"src\":\"" + src + "\",\"width\":50,\"height\":50,\"format\":\"jpg\"}", "2");
        String jpeg = callback("2").getString("_");
        // Fitting scales by min(0.25, 0.5) = 0.25 to 50x25, and the output name is the source name
        // plus "-50x25.jpg".
        assertTrue(jpeg.endsWith("wide.png-50x25.jpg"));
        assertImage(jpeg, 50, 25, "image/jpeg");
    }

    private static void assertImage(String path, int width, int height, String type) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads size and type without decoding the pixels.
        options.inJustDecodeBounds = true;
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
        assertEquals(type, options.outMimeType);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takesTheScreen() throws Exception {
        // Robolectric's WebView keeps itself 0x0, so it gets the bounds that a device's screen would give it.
        Field right = View.class.getDeclaredField("mRight"), bottom = View.class.getDeclaredField("mBottom");
        right.setAccessible(true);
        bottom.setAccessible(true);
        // Setting mRight and mBottom while mLeft and mTop stay 0 gives the view 300x200 bounds.
        right.setInt(MainActivityTest.findWebView(activity), 300);
        bottom.setInt(MainActivityTest.findWebView(activity), 200);
        // The rect, read as x, y, width and height, overhangs the 300x200 view, so it is clipped
        // to 300 - 250 = 50 by 200 - 150 = 50.
        bridge.getScreen(dir + "/shot/cropped.png", "", "[250,150,100,100]", "1");
        assertImage(callback("1").getString("_"), 50, 50, "image/png");
        // With a size and no rect, the whole 300x200 view is scaled to exactly 40x30, though the
        // ratios (1.5 and 1.33) differ, and the callback answers the given path.
        bridge.getScreen(dir + "/shot/scaled.png", "[40,30]", "", "2");
        assertEquals(dir + "/shot/scaled.png", callback("2").getString("_"));
        assertImage(dir + "/shot/scaled.png", 40, 30, "image/png");
    }

    /**
     * The dialog's items are File objects; listed gives their names in display order.
     */
    private static List<String> listed(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((File) adapter.getItem(i)).getName());
        return names;
    }

    @Test
    public void picksFilesAndFolders() throws Exception {
        bridge.saveLocalFile(dir + "/pick/a.txt", "a");
        bridge.saveLocalFile(dir + "/pick/b.png", "b");
        new File(dir + "/pick/sub").mkdirs();

        bridge.runFileDialog("Open", dir + "/pick", "*.txt", "1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Subfolders come first, then files matching the filter; "*.txt" leaves b.png out.
        assertEquals(Arrays.asList("sub", "a.txt"), listed(dialog));
        // Item 1 is a.txt; choosing a file sends its absolute path to the callback.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(dir + "/pick/a.txt", callback("1").getString("_"));

        // The "dir" filter lists only folders and adds an OK button.
        bridge.runFileDialog("Folder", dir + "/pick", "dir", "2");
        assertEquals(Arrays.asList("sub"), listed(ShadowAlertDialog.getLatestAlertDialog()));
        // Pressing OK without opening a subfolder answers the folder being shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(dir + "/pick", callback("2").getString("_"));
    }

    @Test
    public void opensUrlsInABrowser() {
        assertEquals(0, bridge.openUrl("/sdcard/page.html"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file:///sdcard/page.html", intent.getDataString());
        assertEquals("text/html", intent.getType());

        // With checkActivities on, startActivity throws when nothing handles the intent; the
        // bridge then shows a toast and answers 1.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(1, bridge.openUrl("https://example.org/"));
        assertEquals("No a web-browser found, please install it.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void servesThePage() throws Exception {
        bridge.showToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        bridge.eval("run()");
        // Scripts the bridge evaluates begin with ";", the same as callback's prefix.
        assertEquals(";run()", web.getLastEvaluatedJavascript());
        bridge._loadUrl("file:///android_asset/bridge.js");
        assertEquals("file:///android_asset/bridge.js", web.getLastLoadedUrl());

        File temp = new File(bridge.getTempLocation(), "left.txt");
        File publicTemp = new File(bridge.getPublicTempLocation(), "left.txt");
        // A leftover file in each temp folder shows whether reload empties them.
        assertTrue(temp.createNewFile() && publicTemp.createNewFile());
        ShadowWebView.LoadDataWithBaseURL before = web.getLastLoadDataWithBaseURL();
        // The temp folders are emptied at once, before idling, while the fresh load of the page is
        // posted and only runs when the looper idles.
        bridge.reload();
        assertFalse(temp.exists() || publicTemp.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, web.getLastLoadDataWithBaseURL());
        // The reloaded page again has the bridge.js script tag.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<script src='../bridge.js'></script>"));
    }
}
