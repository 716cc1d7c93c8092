/*
 * Calls the object that MainActivity registers as "_Bridge_", taken from Robolectric's WebView
 * shadow, directly as the page's script would. The tests pin the bridge's conventions: ":/" paths
 * and "web/" names mean packaged web assets, plain paths mean real files; the write and check
 * methods answer 0 for success and 1 otherwise; structured answers come back as JSON strings.
 * Every test writes only under the activity's files folder.
 */
package com.velvevan.velvevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bridge's file, path, settings and encoding services, called as the page's script calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeFilesTest {

    private MainActivity activity;
    private WebAppInterface bridge;
    private String dir;

    @Before
    public void start() {
        // create() runs onCreate, so the bridge already exists and is registered when the shadow
        // is asked for it.
        activity = Robolectric.buildActivity(MainActivity.class).create().resume().get();
        bridge = (WebAppInterface) shadowOf(MainActivityTest.findWebView(activity)).getJavascriptInterface("_Bridge_");
        dir = activity.getFilesDir().getAbsolutePath();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void tellsTheAppAndItsFolders() {
        assertEquals("Velvevan", bridge.getAppName());
        assertEquals("4.7.5", bridge.getAppVersion());
        assertEquals(dir, bridge.getDataLocation());
        assertEquals(activity.getCacheDir().getAbsolutePath(), bridge.getCacheLocation());
        // The temp folder sits inside the cache folder and already exists when asked for.
        assertTrue(bridge.getTempLocation().startsWith(bridge.getCacheLocation() + "/"));
        assertTrue(new File(bridge.getTempLocation()).isDirectory());
        // The public temp folder lives under the Documents folder, inside ".Velvevan/preview", and
        // is also created.
        assertTrue(bridge.getPublicTempLocation().startsWith(bridge.getDocumentLocation() + "/.Velvevan/preview"));
        assertTrue(new File(bridge.getPublicTempLocation()).isDirectory());
        assertTrue(bridge.getDocumentLocation().endsWith("Documents"));
        assertTrue(bridge.getImgLocation().endsWith("Pictures"));
        // Robolectric's asset manager lists the files under a folder where a device lists the folder.
        List<String> assets = Arrays.asList(bridge.getAssetsList().split(","));
        // getAssetsList answers one comma-separated string of names.
        assertTrue(assets.contains("bridge.js"));
        assertTrue(assets.stream().anyMatch(name -> name.equals("web") || name.startsWith("web/")));
    }

    @Test
    public void mapsUrlsAndPaths() {
        assertEquals("/data/a.txt", bridge.url2sys("file:///data/a.txt"));
        assertEquals(":/img/a.png", bridge.url2sys("file:///android_asset/web.enc/img/a.png"));
        // The ".." is resolved first, so this lands on the same ":/img/a.png" as the plain web.enc
        // form above.
        assertEquals(":/img/a.png", bridge.url2sys("file:///android_asset/web.enc/../web/img/a.png"));
        assertEquals(":/img/a.png", bridge.url2sys("web/img/a.png"));
        // sys2url gives absolute paths the file scheme, turns "web/" names into web.enc asset URLs
        // and passes other relative names through unchanged.
        assertEquals("file:///data/a.txt", bridge.sys2url("/data/a.txt"));
        assertEquals("file:///android_asset/web.enc/web/a.png", bridge.sys2url("web/a.png"));
        assertEquals("a.png", bridge.sys2url("a.png"));
    }

    @Test
    public void savesAndLoadsText() {
        // Missing parent folders (notes, day) are created, and non-ASCII text comes back
        // unchanged.
        assertEquals(0, bridge.saveLocalFile(dir + "/notes/day/one.txt", "héllo\nwörld"));
        assertEquals("héllo\nwörld", bridge.loadLocalFile(dir + "/notes/day/one.txt"));
        assertTrue(bridge.loadLocalFile(":/index.html").contains("<h1>Velvevan</h1>"));
        // Asset paths can be read but not written: saving to one answers 1.
        assertEquals(1, bridge.saveLocalFile(":/index.html", "x"));
    }

    @Test
    public void savesAndLoadsBinary() throws Exception {
        // Zero, 0xff, 0x80 and CR/LF bytes would not survive a round trip as UTF-8 text, which is
        // why the base64 pair is tested with them.
        byte[] bytes = {0, 1, (byte) 0xff, (byte) 0x80, 10, 13, 0};
        assertEquals(0, bridge.saveLocalBase64(dir + "/bin/data.bin", Base64.encodeToString(bytes, Base64.DEFAULT)));
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir + "/bin/data.bin").toPath()));
        assertArrayEquals(bytes, Base64.decode(bridge.loadLocalBase64(dir + "/bin/data.bin"), Base64.DEFAULT));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(bytes);
        // Both sides are compared as decoded bytes, so a line break that Base64.DEFAULT may append
        // cannot make them differ.
        assertArrayEquals(md5, Base64.decode(bridge.md5_base64(dir + "/bin/data.bin"), Base64.DEFAULT));
    }

    @Test
    public void managesFilesAndFolders() throws Exception {
        bridge.saveLocalFile(dir + "/src/a.txt", "a");
        bridge.saveLocalFile(dir + "/src/sub/b.txt", "b");
        bridge.saveLocalFile(dir + "/src/sub/c.md", "c");

        // Copying a single file creates the missing target folder.
        assertEquals(0, bridge.copyLocal(dir + "/src/a.txt", dir + "/one/a.txt"));
        assertEquals("a", read(dir + "/one/a.txt"));
        // Given a folder, copyLocal copies the whole tree, subfolders included, into a target that
        // did not exist.
        assertEquals(0, bridge.copyLocal(dir + "/src", dir + "/tree"));
        assertEquals("b", read(dir + "/tree/sub/b.txt"));
        assertEquals("c", read(dir + "/tree/sub/c.md"));
        // The source may also be a packaged asset.
        assertEquals(0, bridge.copyLocal(":/index.html", dir + "/page/index.html"));
        assertTrue(read(dir + "/page/index.html").contains("<h1>Velvevan</h1>"));
        assertEquals(0, bridge.copyFile(dir + "/src/a.txt", dir + "/copy/a.txt"));
        assertEquals("a", read(dir + "/copy/a.txt"));

        assertEquals(0, bridge.moveLocal(dir + "/copy/a.txt", dir + "/moved/a.txt"));
        // isExistsLocal answers 0 when the path exists and 1 when it does not; after the move only
        // the new path exists.
        assertEquals(1, bridge.isExistsLocal(dir + "/copy/a.txt"));
        assertEquals(0, bridge.isExistsLocal(dir + "/moved/a.txt"));
        assertEquals(0, bridge.isExistsLocal(":/index.html"));
        assertEquals(1, bridge.isExistsLocal(":/missing.html"));

        // As these asserts show, a third argument of "1" gave only files, "2" only folders and "3"
        // both; a fourth of "1" also went into subfolders, naming their entries relative to the
        // listed folder, as in "sub/b.txt"; an empty pattern matched everything.
        assertEquals(new HashSet<>(Arrays.asList("a.txt")), names(bridge.dirList(dir + "/src", "*.txt", "1", "")));
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "sub/b.txt")), names(bridge.dirList(dir + "/src", "*.txt", "1", "1")));
        assertEquals(new HashSet<>(Arrays.asList("sub")), names(bridge.dirList(dir + "/src", "", "2", "1")));
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "sub", "sub/b.txt", "sub/c.md")), names(bridge.dirList(dir + "/src", "", "3", "1")));

        // The info JSON has isDir, size in bytes, and modified as a string of the
        // File.lastModified milliseconds.
        JSONObject info = new JSONObject(bridge.getInfoLocal(dir + "/src/a.txt"));
        assertFalse(info.getBoolean("isDir"));
        assertEquals(1, info.getLong("size"));
        assertEquals(new File(dir + "/src/a.txt").lastModified(), Long.parseLong(info.getString("modified")));
        assertTrue(new JSONObject(bridge.getInfoLocal("file://" + dir + "/src")).getBoolean("isDir"));
        // A missing path gives an empty string, not JSON, so a caller must check before parsing.
        assertEquals("", bridge.getInfoLocal(dir + "/none.txt"));

        // removeLocal deletes a folder that still holds files and subfolders.
        assertEquals(0, bridge.removeLocal(dir + "/tree"));
        assertFalse(new File(dir + "/tree").exists());
    }

    /**
     * Collects the names into a set, because File listings come in no fixed order and the asserts
     * must not depend on one.
     */
    private static HashSet<String> names(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < array.length(); i++) names.add(array.getString(i));
        return names;
    }

    @Test
    public void uploadsInParts() throws Exception {
        bridge.saveLocalFile(dir + "/part.txt", "-file-");
        // The calls must come in this order: prepare opens the target, creating its "up" folder;
        // each save appends, from a string or from a file's contents, in call order; close
        // finishes the file.
        assertEquals(0, bridge.prepareFileUpload(dir + "/up/all.txt"));
        assertEquals(0, bridge.saveDataUpload("one"));
        assertEquals(0, bridge.saveFileUpload(dir + "/part.txt"));
        assertEquals(0, bridge.saveDataUpload("two"));
        assertEquals(0, bridge.closeFileUpload());
        // "one" + "-file-" + "two", in the order the pieces were saved.
        assertEquals("one-file-two", read(dir + "/up/all.txt"));
    }

    @Test
    public void keepsSettings() {
        bridge.setSettings("theme", "dark");
        assertEquals("dark", bridge.getSettings("theme"));
        // An unknown key gives an empty string, not null.
        assertEquals("", bridge.getSettings("unknown"));
    }

    @Test
    public void decodesWhatItEncodes() {
        String encoded = bridge.encode("hello, wörld");
        // The encoded form must not show the plain text, and decode must undo it exactly,
        // non-ASCII included.
        assertFalse(encoded.contains("hello"));
        assertEquals("hello, wörld", bridge.decode(encoded));
    }
}
