/*
 * Hosts a web page in a WebView and exposes this object to its JavaScript as "_Bridge_", with
 * file, archive, image, HTTP, settings and process operations. initBridge creates two temporary
 * directories, reads the index page from packaged resources, splices in the bridge script and
 * loads it; close deletes those directories. Paths starting with ":/" or RC_BASE are read through
 * getFileStream from packaged resources and are refused as write targets; other paths go to the
 * file system. Asynchronous results come back through RUN_CALLBACK, which evaluates a call on the
 * object named by setBridgeName, so the page must set that name first.
 */
package com.velvevan.velvevan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import edu.android.openfiledialog.OpenFileDialog;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface
{
    /**
     * Prefix of asset URLs; stripping ASSET_BASE + "/" from a URL gives the name that
     * AssetManager.open expects.
     */
    static final String ASSET_BASE = "file:///android_asset";

    /**
     * The three packaged containers; getFileStream consults only the one equal to RC_BASE.
     */
    static final String RES_ASAR = ASSET_BASE + "/web.asar";
    static final String RES_ZIP  = ASSET_BASE + "/web.zip";
    static final String RES_ENCODE  = ASSET_BASE + "/web.enc";
    /**
     * Selects how ":/" paths are read. With RES_ENCODE chosen, getFileStream uses assetsEncoder
     * and the constructor never builds mAsarManager.
     */
    public static final String RC_BASE  = RES_ENCODE;  // resource compilation mode

    static final String RC_INDEX = ":/index.html";
    static final String ASSET_INDEX = RC_INDEX.replace(":/", RC_BASE + "/");
    static final String BRIDGE_NAME = "../bridge.js";

    private Activity mActivity;
    private WebView mWebView;
    /**
     * Read from the application label; it also names the hidden folder under the documents
     * directory in initPublicTempLocation.
     */
    private String APP_NAME;
    /**
     * Passed unchanged to AssetsEncodedWraper, which serves both packaged resources and the
     * encode/decode bridge calls.
     */
    private final byte[] ASSETS_ENCODE_KEY = "0000000123124124".getBytes();
    private final byte[] ASSETS_ENCODE_VEC = "AAACCCDDDYYUURRS".getBytes();
    private final String ASSETS_ENCODED_DIR = "web";

    /**
     * Empty until the page calls setBridgeName. runFileDialog and emitPause skip their JavaScript
     * calls while it is empty; RUN_CALLBACK does not check it.
     */
    private String mBridgeName = "";

    private AssetsEncodedWraper assetsEncoder;
    /**
     * Non-null only when RC_BASE equals RES_ASAR and construction succeeded.
     */
    private AsarManager mAsarManager;

    /**
     * Both are null until initBridge runs; they are recomputed on every initBridge, so reload
     * moves them to new directories.
     */
    private String TEMP_LOCATION;
    private String PUBLIC_TEMP_LOCATION;
    private boolean mIsPreview;
    private String mPreviewDir;

    private AssetFileDescriptor fd = null;

    private BufferedWriter mBufWriter;
    /**
     * Shared state for one upload at a time: prepareFileUpload opens the stream, saveFileUpload
     * and saveDataUpload append to it, closeFileUpload closes it and clears both fields.
     */
    private OutputStream mUploadStream;
    private File mUploadFile;
    private File mTmpFile;

    /**
     * Only wires up fields and readers; the page is not loaded until initBridge is called.
     */
    WebAppInterface(Activity context, WebView awebView)
    {
        mActivity = context;
        mWebView = awebView;

        APP_NAME  = mActivity.getString(mActivity.getApplicationInfo().labelRes);

        // Built in every mode because encode and decode use it even when RC_BASE points elsewhere.
        assetsEncoder = new AssetsEncodedWraper(mActivity.getAssets(),
                ASSETS_ENCODED_DIR, ASSETS_ENCODE_KEY, ASSETS_ENCODE_VEC);

        // A failure here is only printed, leaving mAsarManager null.
        if(RC_BASE.equals(RES_ASAR))
            try {
                mAsarManager = new AsarManager(mActivity.getAssets(), RES_ASAR.replace(ASSET_BASE + "/", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Must run on the UI thread because it drives the WebView; reload posts it to the main looper
     * for that reason.
     */
    public void initBridge()
    {
        // The temp directories come first so that makeTempFile and download2 have TEMP_LOCATION
        // once the page starts calling in.
        initTempLocation();
        initPublicTempLocation();
        // loadLocalFile returns "" when the resource cannot be read, so a missing index loads an
        // empty page rather than throwing.
        String scripts = loadLocalFile(RC_INDEX);
        //  add @bridge.js
        scripts = scripts.replace("</head>", "<script src='" + BRIDGE_NAME + "'></script>");
        // Every "</head>" was replaced by the script tag, so the closing tag itself is no longer
        // in the text. The page is supplied as a string, and the base URL only governs how its
        // relative references resolve.
        mWebView.loadDataWithBaseURL(ASSET_INDEX, scripts, "text/html", "UTF-8", null);
        // Only methods annotated with @JavascriptInterface are callable from the page through this
        // name.
        mWebView.addJavascriptInterface(this, "_Bridge_");
    }

    public void runBridge()
    {
    }

    @JavascriptInterface
    public void setBridgeName(String bridgeName) {
        // The name is pasted verbatim into evaluated JavaScript, e.g. "app" yields
        // "app._RUN_CALLBACK(...)" and "app.emitStop()".
        mBridgeName = bridgeName;
    }

    /**
     * Scans the archive entries in order and returns the ZipInputStream positioned at the matching
     * entry, so reading it yields only that entry's bytes.
     */
    private InputStream getZipAssetStream(String rpath) throws Exception {
        InputStream is = mActivity.getAssets().open(RES_ZIP.replace(ASSET_BASE + "/", ""));
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry ze;
        while((ze = zis.getNextEntry()) != null) {
            if (ze.getName().equals(rpath)) break;
        }
        // The loop ended without a match, so null is returned and callers see it as an exception
        // when they read or close it.
        if(ze == null) zis = null;
        return zis;

    }

    private InputStream getDirectAssetStream(String rpath) throws Exception {
        return mActivity.getAssets().open(rpath);
    }

    private InputStream getAsarAssetStream(String rpath) throws Exception
    {
        return mAsarManager.assignFile(rpath);
    }

    @JavascriptInterface
    public String getAssetsList() {
        String list = "";
        try {
            String[] files = mActivity.getAssets().list("");
            list = TextUtils.join(",", files);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    public InputStream getFileStream(String path) throws Exception
    {
        InputStream inStream;
        // RC_BASE also starts with ASSET_BASE, so this test has to come before the plain-asset
        // test or packaged resources would be opened as raw assets.
        if(path.startsWith(":/") || path.startsWith(RC_BASE))
        {
            String rpath = getResourcePath(path);
            if(RC_BASE.equals(RES_ASAR)) {
                inStream = getAsarAssetStream(rpath);
            } else if(RC_BASE.equals(RES_ZIP)) {
                inStream = getZipAssetStream(rpath);
            } else if(RC_BASE.equals(RES_ENCODE)) {
                inStream = assetsEncoder.getAssetFile(rpath);
            } else {
                inStream = getDirectAssetStream(rpath);
            }
        }
        else if(path.startsWith(ASSET_BASE))
        {
            inStream = getDirectAssetStream(path.replace(ASSET_BASE + "/", ""));
        }
        else
        {
            // Any other string, including a relative one, is treated as a file-system path by
            // java.io.File.
            inStream = new FileInputStream(new File(path));
        }

        return inStream;
    }

    /**
     * Construct Normalized Resource Path
     *
     * @param path Resource path.
     * @return Relative Resource Path
     */
    private String getResourcePath(String path)
    {
        if(path.startsWith(RC_BASE))
            path = path.substring(RC_BASE.length() + 1);
        if(path.startsWith(":/"))
            path = path.substring(2);

        try {
            // URI.getPath also decodes percent escapes, so "a%20b.png" becomes "a b.png". If the
            // string is not a valid URI (an unescaped space, for instance), the stripped but
            // unnormalised path is returned.
            URI uri = new URI(path);
            path = uri.normalize().getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    @JavascriptInterface
    public String url2sys(String url)
    {
        String file = url.replace(RC_BASE + "/", ":/")
                        .replace("file://", "")
                        .replace("/../web/", "/");
        //  map "web/" paths to resources
        if (file.startsWith("web/"))
            file = file.replace("web/", ":/");

        return file;
    }

    @JavascriptInterface
    public String sys2url(String file)
    {
        String url = file;
        if(file.startsWith("/")) {
            url = "file://" +  file;
        } else if(file.startsWith("web/")) {
            url = RC_BASE + "/" + file;
        }
        return url;
    }

    // *
    // * Run JavaScript
    // * @param js JavaScript text.
    //
    @JavascriptInterface
    public void eval(String js)
    {
        // Callers in this class reach eval from the UI thread (posted runnables, runOnUiThread,
        // onPostExecute), which the WebView requires. The leading ";" is an empty statement.
        // Before KitKat the script is sent as a javascript: URL, with newlines turned into spaces
        // to keep it on one line.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWebView.evaluateJavascript(";" + js, null);
        else
            mWebView.loadUrl("javascript:" + js.replace("\n", " "));
    }

    @JavascriptInterface
    public void _loadUrl(String URL) {
        // Navigates the WebView away from the current page, bridge page included.
        mWebView.loadUrl(URL);
    }

    @JavascriptInterface
    public String getAppName()
    {
        return APP_NAME;
    }

    @JavascriptInterface
    public String getAppVersion()
    {
        // A literal compiled into the class, not read from the package info.
        return "4.7.5";
    }

    @JavascriptInterface
    public String getDataLocation()
    {
        // App-private internal storage, not the cache directory.
        return mActivity.getFilesDir().getAbsolutePath();
    }

    @JavascriptInterface
    public String getTempLocation()
    {
        return TEMP_LOCATION;
    }

    private String initTempLocation()
    {
        // The timestamp has one-second resolution, so two initBridge calls within the same second
        // reuse one directory name.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        TEMP_LOCATION = mActivity.getCacheDir() + "/" + timestamp + ".tmp";
        File tmp = new File(TEMP_LOCATION); tmp.mkdirs();
        // deleteOnExit removes only an empty directory at normal VM exit, so the contents are
        // deleted explicitly by close through doneTempLocation.
        tmp.deleteOnExit();
        return tmp.getAbsolutePath();
    }

    private void doneTempLocation()
    {
        // Recursive delete; its status code is ignored here.
        removeLocal(TEMP_LOCATION);
    }

    @JavascriptInterface
    public String getPublicTempLocation()
    {
        return PUBLIC_TEMP_LOCATION;
    }

    private String initPublicTempLocation()
    {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        // Gives "<documents>/.<APP_NAME>/preview<timestamp>"; the leading dot makes the app folder
        // hidden in ordinary listings, and only the preview folder is deleted by
        // donePublicTempLocation.
        PUBLIC_TEMP_LOCATION = getDocumentLocation() + "/." + APP_NAME + "/preview" + timestamp;
        File tmp = new File(PUBLIC_TEMP_LOCATION); tmp.mkdirs();
        tmp.deleteOnExit();
        return tmp.getAbsolutePath();
    }

    private void donePublicTempLocation()
    {
        removeLocal(PUBLIC_TEMP_LOCATION);
    }

    /*
     * Get application cache location
     */
    @JavascriptInterface
    public String getCacheLocation()
    {
        // Unlike TEMP_LOCATION, this is the whole cache directory, shared across page loads.
        return mActivity.getCacheDir().getAbsolutePath();
    }

    @JavascriptInterface
    public String getDocumentLocation()
    {
        String location = "";
        // DIRECTORY_DOCUMENTS exists only from KitKat, so older releases build the same path by
        // hand under external storage.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            location = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
        else
            location = Environment.getExternalStorageDirectory() + "/Documents";
        return location;
    }

    @JavascriptInterface
    public String getImgLocation()
    {
        // Pictures has no version branch, unlike getDocumentLocation.
        String location = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        return location;
    }

    /*
     * Run a web-browser
     * @path:String URL
     */
    @JavascriptInterface
    public int openUrl(String path)
    {
        int ret = 0;
        // An absolute path becomes a file: URL; the text/html type restricts the chooser to apps
        // that display HTML. Returns 0 when an activity was started and 1 when none could handle
        // it.
        if(path.startsWith("/")) path = "file://" + path;

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(path), "text/html");

        // NEW_TASK lets the browser start in its own task rather than stacking on top of this
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mActivity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, "No a web-browser found, please install it.", Toast.LENGTH_LONG).show();
            ret = 1;
        }

        return ret;
    }

    /*
     * Run a File Select Dialog
     * @caption:string
     * @initial_folder:string
     * @filter:string ["dir", "*.jpg;*.png"]
     * @callback_handle:handle
     * -> filename
     */
    @JavascriptInterface
    public void runFileDialog(String caption,
                              String initial_folder, // "relative path"
                              String filter,
                              final String callback_handle)
    {
        // Root resolution: an absolute path is used as is, "" means the documents directory, and
        // any other text is taken relative to the external storage root, e.g. "Download" gives
        // "<external>/Download".
        String root = initial_folder;
        //  default file dialog dir
        if(!root.startsWith("/"))
        {
            if(root.isEmpty())
                root = getDocumentLocation();
            else
                root = Environment.getExternalStorageDirectory() + "/" + root;
        }
        OpenFileDialog dialog = new OpenFileDialog(mActivity, root);
        // "dir" is passed through verbatim; anything else becomes a regex, e.g. "*.jpg;*.png"
        // gives "^.*\.jpg|.*\.png$".
        dialog.setFilter(filter.equals("dir")? "dir" : wildcardToRegex(filter));
        dialog.setTitle(caption);

        Drawable dwFile, dwFolder;
        // The themed getDrawable overload exists only from Lollipop; older releases use the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dwFile = mActivity.getResources().getDrawable(R.drawable.file, mActivity.getTheme());
            dwFolder = mActivity.getResources().getDrawable(R.drawable.folder, mActivity.getTheme());
        } else {
            dwFile = mActivity.getResources().getDrawable(R.drawable.file);
            dwFolder = mActivity.getResources().getDrawable(R.drawable.folder);
        }
        dialog.setFileIcon(dwFile);
        dialog.setFolderIcon(dwFolder);
        dialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
            @Override
            public void OnSelectedFile(String fileName)
            {
                // With no bridge name yet, a selection is dropped without any callback.
                if (!mBridgeName.isEmpty())
                {
                    // The selection is posted to the WebView's UI thread, where eval may run; init
                    // copies fileName into the runnable before it is queued.
                    mWebView.post(new Runnable() {
                        private String path;
                        @Override
                        public void run()
                        {
                            RUN_CALLBACK(callback_handle, path);
                        }
                        public Runnable init(String pPath) {
                            path = pPath;
                            return this;
                        }
                    }.init(fileName));
                }
            }
        });
        // show returns at once; the chosen path arrives later through the listener and
        // RUN_CALLBACK.
        dialog.show();
    }

    /*
     * Save a text file
     * @path:string file path
     * @data:string file content
     * ->int{0-success}
     */
    @JavascriptInterface
    public int saveLocalFile(String path, String data)
    {
        // Returns 0 on success and 1 when the path is a read-only ":/" resource, the text cannot
        // be encoded, or saveFile fails. Text is always written as UTF-8 and replaces any existing
        // file.
        int ret = 1;
        if(!path.startsWith(":/"))
        {
            byte[] bytes;
            try {
                bytes = data.getBytes("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return ret;
            }
            if(saveFile(path, bytes)) ret = 0;
        }

        return ret;
    }

    /**
     * Perform  saving of a binary file
     *
     * @param file internal file path
     * @param data ba
     * @return true|false
     */
    private boolean saveFile(String file, byte[] data)
    {
        boolean ok = false;
        if(!file.startsWith(":/"))
        {
            try {
                // Parent directories are created first. A bare file name has no parent, so
                // getParentFile returns null, and the resulting exception makes the method return
                // false.
                File dstFile = new File(file); dstFile.getParentFile().mkdirs();
                FileOutputStream outStream = new FileOutputStream(dstFile);
                outStream.write(data);
                outStream.close();
                ok = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    /*
     * Load a text file
     * @path:string
     * ->string content
     */
    @JavascriptInterface
    public String loadLocalFile(String path)
    {
        // A missing or unreadable file decodes from an empty array, so callers get "" and cannot
        // tell it from an empty file.
        String text = "";
        byte[] bytes = loadFile(path);

        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Read binary local file as byte[]
     *
     * @param path Relative path
     * @return file content, empty on error
     */
    private byte[] loadFile(String path){
        // Reads in 1 KB chunks until read reports end of stream. Any failure, including a null
        // stream from a zip lookup, gives an empty array, closing the input stream if it was
        // opened.
        byte[] bytes;
        InputStream inStream = null;
        try{
            inStream = getFileStream(path);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int  len;
            while ((len = inStream.read(buf)) > 0 ) { outStream.write(buf, 0, len); }
            inStream.close();
            bytes = outStream.toByteArray();
            outStream.close();
        }
        catch (Exception e){
            System.out.println("Exception while read file:"+path);
            bytes = new byte[0];
            if(inStream != null) try { inStream.close(); } catch (IOException e2) { e2.printStackTrace(); }
        }
        return bytes;
    }

    /*
     * Copy an internal file or directory
     *      source:string relative path
     *      destination:string relative path
     * ->int{0-success}
     */
    @JavascriptInterface
    public int copyLocal(String source, String destination)
    {
        // Returns 1 when the destination is a ":/" resource. A resource source goes straight to
        // copyFile as a single stream; a file-system source may be a whole directory.
        int ret = 1;
        if(!destination.startsWith(":/"))
        {
            if(!source.startsWith(":/"))
            {
                Boolean ok = copyFileOrDirectory(source, destination);
                if(ok) ret = 0;
            } else
            {
                ret = copyFile(source, destination);
            }
        }
        return ret;
    }

    /*
     * Copy an external file or directory
     * @sSrc:string external path
     * @sDst:string external path
     * ->true-success
     */
    private Boolean copyFileOrDirectory(String sSrc, String sDst)
    {
        // Copies one file, or a directory tree file by file, creating parent directories as
        // needed. Only files are listed, so subdirectories appear in the copy only as parents of
        // copied files.
        Boolean ok = false;
        try {
            File src = new File(sSrc);
            if(!src.isDirectory()) {
                ok = copyFile(sSrc, sDst) == 0;
            } else {
                ok = true;
                // Filter 1 and recursion give relative file names, e.g. src/a.txt and
                // src/sub/b.txt yield "a.txt" and "sub/b.txt".
                List<String> dir = getDirList(src, "", 1, true, "");
                for(int i = 0; i < dir.size(); i++)
                {
                    String name = dir.get(i);
                    String srcName = new File(src, name).getAbsolutePath();
                    String dstName = new File(sDst, name).getAbsolutePath();

                    // Once ok is false, && skips copyFile, so copying stops at the first failed
                    // file and leaves the files copied so far.
                    ok = ok && copyFile(srcName, dstName) == 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /*
     * Copy a Local file
     * @source Relative path
     * @destination Relative path
     * ->int{0-success}
     */
    @JavascriptInterface
    public int copyFile(String source, String destination)
    {
        // The source goes through getFileStream and may be a resource, an asset or a file; the
        // destination is always a file-system path, created with its parents and overwritten.
        // Returns 0 on success and 1 on failure, after closing whatever streams were opened.
        int ret = 1;

        byte[] buf = new byte[1024];
        int len;
        InputStream inStream = null;
        OutputStream outStream = null;

        try{
            inStream = getFileStream(source);
            File dstFile = new File(destination);
            dstFile.getParentFile().mkdirs();
            outStream = new FileOutputStream(dstFile);

            while ( (len = inStream.read(buf)) > 0 )
                outStream.write(buf, 0, len);

            inStream.close();
            outStream.close();
            ret = 0;
        }
        catch (Exception e)
        {
            if(inStream != null) try { inStream.close(); } catch (IOException e2) { e2.printStackTrace(); }
            if(outStream != null) try { outStream.close(); } catch (IOException e2) { e2.printStackTrace(); }
        }

        return ret;
    }

    /*
     * Delete  a local file or directory
     * @path Relative path
     * ->int{0-success}
     */
    @JavascriptInterface
    public int removeLocal(String path)
    {
        // Deletes depth-first and keeps going after a failure, returning 1 if any delete failed. A
        // path that does not exist also returns 1 because the final delete fails.
        int ret = 0;
        File file = new File(path);
        if (file.isDirectory())
        {
            String[] children = file.list();
            for (String aChildren : children) {
                File child = new File(file, aChildren);
                if (child.isDirectory())
                {
                    int res = removeLocal(child.getAbsolutePath());
                    if (res != 0) ret = 1;
                }
                else
                {
                    if (!(child.delete())) ret = 1;
                }
            }
        }
        // A directory can be deleted only after its children, so this comes last.
        if (!file.delete()) ret = 1;
        return ret;
    }

    /*
     * Check if a local file,directory exists
     * @path Relative path
     * ->int{0-exists}
     */
    @JavascriptInterface
    public int isExistsLocal(String path)
    {
        // Inverted convention: 0 means the path exists. For a ":/" resource it tries to open the
        // stream; a null stream from a zip lookup throws on close and counts as missing.
        int ret = 0;

        if(path.startsWith(":/"))
        {
            try{
                InputStream is = getFileStream(path);
                is.close();
            }
            catch (Exception e)
            {
                ret = 1;
            }
        }
        else
        {
            File file = new File(path);
            if (!file.exists()) ret = 1;
        }

        return ret;
    }

    /*
     * Get Directory
     * @path
     * @mask, filter
     * @filter bitmask {1=file,2=dir}
     * @recursive
     * ->json array of names
     */
    @JavascriptInterface
    public String dirList(String path, String mask,  String filter, String recursive)
    {
        // Returns "" rather than "[]" for ":/" paths and for anything that is not a directory.
        String result = "";
        if(path.startsWith(":/")) return result;

        File fPath = new File(path);
        if(!fPath.isDirectory()) return result;

        // Converts the mask into a regex for String.matches, e.g. "*.png;*.jp?" gives
        // ".*\.png|.*\.jp.?". Here "?" means at most one character, unlike wildcardToRegex, where
        // it means exactly one.
        mask = mask.replace(".", "\\.")
                        .replace("?", ".?")
                        .replace("*", ".*")
                        .replace(";", "|");

        // A non-numeric filter throws NumberFormatException out of this method. Any non-empty
        // recursive string, "false" included, turns recursion on.
        List<String> list = getDirList(fPath, mask, Integer.parseInt(filter), !recursive.isEmpty(), "");
        result = new JSONArray(list).toString();

        return result;
    }

    /*
     * Get file info
     * @fileName
     * <-info: json({isDir=true|false,mode=string,size,modified})
     */
    @JavascriptInterface
    public String getInfoLocal(String fileName)
    {
        fileName = url2sys(fileName);

        String result = "";
        Map<String, Object> info = new HashMap<>();

        // Returns "" for resources and for paths that do not exist.
        if(fileName.startsWith(":/")) return result;

        File file = new File(fileName);
        if(!file.exists()) return result;

        info.put("isDir", file.isDirectory());
        // Mode letters appear in the order r, w, e, h, each only when its check passes, e.g. "rw"
        // for a readable, writable, non-executable, visible file.
        info.put("mode", (file.canRead() ? "r" : "") + (file.canWrite() ? "w" : "") + (file.canExecute() ? "e" : "") + (file.isHidden() ? "h" : ""));
        // Size is added only for regular files, so a directory's JSON has no "size" key.
        if(file.isFile()) info.put("size", file.length());
        // Milliseconds since the epoch, sent as a string rather than a number.
        info.put("modified", Long.valueOf(file.lastModified()).toString());

        result = new JSONObject(info).toString();
        return result;
    }

    /**
     * Get file list of specified internal path
     * @param path directory
     * @param names file name regular expression
     * @param filter bitmask({1=file,2=dir}
     * @param recursive Recursive search
     * @param prefix Name prepending
     * @return list
     */
    private List<String> getDirList(File path, String names, Integer filter, Boolean recursive, String prefix)
    {
        // The name pattern and the recursion are independent: a directory whose name does not
        // match is still descended into. Filter bits: 1 adds files, 2 adds directories, 3 adds
        // both. Each directory's own entry comes before its children, and names carry the prefix
        // built from the parent directories.
        List<String> list = new ArrayList<>();
        File[] files = path.listFiles();

        for (File inFile : files) {

            if(names.isEmpty() || inFile.getName().matches(names))
            {
                if(inFile.isDirectory() && (filter & 0x02) > 0)
                    list.add(prefix + inFile.getName());
                if(inFile.isFile() && (filter & 0x01) > 0)
                    list.add(prefix + inFile.getName());
            }

            if(inFile.isDirectory() && recursive)
            {
                List<String> childs = getDirList(inFile, names, filter, true, prefix +inFile.getName() + "/");
                list.addAll(childs);
            }
        }
        return list;
    }

    /*
     * Move Local File
     * <-sScr, sDst: untouchable
     */
    @JavascriptInterface
    public int moveLocal(String src, String dest)
    {
        int ret = 1;

        if(src.startsWith(":/")) return ret;
        if(dest.startsWith(":/")) return ret;

        File fSrc = new File(src);
        File fDest = new File(dest);

        // A rename is tried first; it fails across file systems, which leads to the
        // copy-and-delete fallback.
        if(fSrc.renameTo(fDest)) return 0;

        boolean res = copyFileOrDirectory(src, dest);
        if(!res) return ret;

        // Once the copy succeeded the method returns 0, whatever removeLocal reports.
        removeLocal(src);
        return 0;
    }

    /*
     * Load a file of any size into a JavaScript string via bridge
     * @fileName
     * <-data:base64 string
     */
    @JavascriptInterface
    public String loadLocalBase64(String fileName)
    {
        String result = "";
        byte[] bytes = loadFile(fileName);
        try {
            // Base64.DEFAULT inserts line breaks into long output; an empty or unreadable file
            // both give "".
            result = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
     * Save a JavaScript string of any size to a file
     * @fileName:string
     * @data:string
     * <-result:int{0-success}
     */
    @JavascriptInterface
    public int saveLocalBase64(String fileName, String data)
    {
        int ret = 1;
        if(!fileName.startsWith(":/"))
        {
            byte[] bytes;
            try {
                // DEFAULT decoding accepts the line breaks that loadLocalBase64 produces;
                // malformed input throws and returns 1 without writing.
                bytes = Base64.decode(data, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                return ret;
            }
            if(saveFile(fileName, bytes)) ret = 0;
        }

        return ret;
    }

    @JavascriptInterface
    public String md5_base64(String file) {
        String ret = "";
        byte[] data = loadFile(file);
        // An empty file and a read failure both return "", since loadFile cannot tell them apart.
        if(data.length == 0) return ret;
        try {
            MessageDigest mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(data);
            byte[] md5sum = mdEnc.digest();
            // The 16-byte digest encodes to 24 Base64 characters ending in "==", followed by the
            // newline that DEFAULT appends.
            ret = Base64.encodeToString(md5sum, Base64.DEFAULT);
        } catch(Exception e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        return ret;
    }

    @JavascriptInterface
    public int prepareFileUpload(String path)
    {
        int ret;
        try {
            // Creates or truncates the target at once; data is appended by later saveFileUpload
            // and saveDataUpload calls until closeFileUpload.
            mUploadFile = new File(path);
            mUploadFile.getParentFile().mkdirs();
            mUploadStream = new FileOutputStream(mUploadFile);
            ret = 0; //  report success
        } catch (Exception e) {
            mUploadStream = null;
            mUploadFile = null;
            e.printStackTrace();
            ret = 1; //  report error
        }
        return ret;
    }

    @JavascriptInterface
    public int closeFileUpload()
    {
        int ret;
        try {
            // Both fields are cleared whether close succeeds or fails, so a new upload can start
            // afterwards.
            mUploadStream.close();
            mUploadStream = null;
            mUploadFile = null;
            ret = 0; //  success
        } catch (IOException e) {
            mUploadStream = null;
            mUploadFile = null;
            e.printStackTrace();
            ret = 1;
        }
        return ret;
    }

    @JavascriptInterface
    public int saveFileUpload(String path)
    {
        // Appends the whole of any readable source (resource, asset or file) to the open upload.
        // If no upload is open, the write throws and 1 is returned.
        int ret = 0;
        try{
            InputStream inStream = getFileStream(path);
            byte[] buf = new byte[1024];
            int len;
            while ((len = inStream.read(buf)) > 0 )
                mUploadStream.write(buf, 0, len);
            inStream.close();

        } catch (Exception e)
        {
            ret = 1; //  Error
            e.printStackTrace();
        }
        return ret;
    }

    @JavascriptInterface
    public int saveDataUpload(String data)
    {
        int ret = 0; // Success
        try {
            // Each call appends, so several chunks of text are joined in call order.
            mUploadStream.write(data.getBytes("UTF-8"));
        } catch (Exception e) {
            ret = 1; //  Error
            e.printStackTrace();
        }
        return ret;
    }

    /*
     *  Take and transform an image
     *  "Shrink & Stretch" simulates image scaling by CSS "center cropping"
     *
     * @args:object({src,width,height,shrinkLarge,stretchSmall,keepAspectRatio,quality,format,fillColor})
     *      format:{'png','jpg','jpeg'}
     * @return:dst_path|empty
     */
    public String _transformImage(JSONObject obj)
    {
        // Not exposed to JavaScript directly; callAsync finds it by reflection because it is
        // public with a single JSONObject parameter. Missing keys fall back to the defaults shown:
        // -1 sizes mean "unspecified", keepAspectRatio true, quality 100, format "png".
        return transformImage(
                getJSONValue(obj, "src", ""),
                getJSONValue(obj, "width", -1),
                getJSONValue(obj, "height", -1),
                getJSONValue(obj, "shrinkLarge", false),
                getJSONValue(obj, "stretchSmall", false),
                getJSONValue(obj, "keepAspectRatio", true),
                getJSONValue(obj, "quality", 100),
                getJSONValue(obj, "format", "png"),
                getJSONValue(obj, "fillColor", "")
        );
    }

    /*
     * Transform and resize an image
     */
    private String transformImage(String src, int width, int height, boolean shrinkLarge,
                                  boolean stretchSmall, boolean keepAspectRatio, int quality, String sFormat, String fillColor)
    {
        String dst = "";

        // Zero or negative sizes become 0, which the scaling below reads as "use the source
        // dimension".
        if(width <= 0) width = 0;
        if(height <= 0) height = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap image;
        //  Detect file format by extension
        if(sFormat.isEmpty() && (src.endsWith("jpg") || src.endsWith("jpeg")))
            sFormat = "jpg";
        // Anything other than "jpg" or "jpeg" is written as PNG, whose compress ignores quality.
        Bitmap.CompressFormat format = sFormat.equals("jpeg") || sFormat.equals("jpg") ?
                Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

        try {
            // Opened with FileInputStream, so src must be a file-system path, not a ":/" resource.
            InputStream srcStream = new FileInputStream(src);
            image = BitmapFactory.decodeStream(srcStream, null, options);
            srcStream.close();

            final int [] srcW_H = {image.getWidth(), image.getHeight()};

            double scaleK = 1;

            if(keepAspectRatio)
            {
                if(width <=0 && height <= 0)
                {
                    width = srcW_H[0]; height = srcW_H[1];
                } else {
                    if (shrinkLarge) {
                        // Cover scaling. Example: source 400x200, target 100x100: scaleK =
                        // max(0.25, 0.5) = 0.5, and the size stays 100x100. The crop below takes a
                        // 200x200 square at (100, 0), which is then scaled down to 100x100.
                        scaleK = Math.max(1d * width / srcW_H[0], 1d * height / srcW_H[1]);
                        if (!stretchSmall) {
                            // Without stretchSmall, scaleK is capped at 1, so a small image is
                            // never enlarged.
                            scaleK = Math.min(scaleK, 1d);
                        }
                        width = Double.valueOf(Math.floor(Math.min(width, srcW_H[0] * scaleK))).intValue();
                        height = Double.valueOf(Math.floor(Math.min(height, srcW_H[1] * scaleK))).intValue();
                    } else {
                        if (width == 0) width = srcW_H[0];
                        if (height == 0) height = srcW_H[1];
                        // Fit scaling. Example: source 400x200, target 100x100: scaleK = min(0.25,
                        // 0.5) = 0.25, so the result is 100x50; the crop below then covers the
                        // whole image.
                        scaleK = Math.min(1d * width / srcW_H[0], 1d * height / srcW_H[1]);
                        if (!stretchSmall) {
                            scaleK = Math.min(scaleK, 1d);
                        }
                        width = Double.valueOf(Math.floor(srcW_H[0] * scaleK)).intValue();
                        height = Double.valueOf(Math.floor(srcW_H[1] * scaleK)).intValue();
                    }
                }

                //  It emulates css cover-cropping
                image = Bitmap.createBitmap(image,
                        Double.valueOf((image.getWidth() - width/scaleK)/2).intValue(),
                        Double.valueOf((image.getHeight() - height/scaleK)/2).intValue(),
                        Double.valueOf(width/scaleK).intValue(),
                        Double.valueOf(height/scaleK).intValue());
            }

            // With keepAspectRatio false no crop happens and the image is stretched to exactly
            // width by height.
            image = Bitmap.createScaledBitmap(image, width, height, true);

            String fileName = new File(src).getName();
            String temp = "-" + Integer.toString(width) + "x" + Integer.toString(height);
            String ext = (format == Bitmap.CompressFormat.JPEG) ? "jpg" : "png";

            // makeTempFile puts the timestamp before the extension, so this creates
            // "<TEMP_LOCATION>/<timestamp>.transform/photo.jpg-100x100.png" for a 100x100 PNG of
            // photo.jpg.
            File dstFile = makeTempFile("", ".transform/" + fileName + temp + "." + ext);

            FileOutputStream out = new FileOutputStream(dstFile);
            image.compress(format, quality, out);

            out.close();

            dst = dstFile.getAbsolutePath();

        } catch (IOException e) {
            dst = "";
            e.printStackTrace();
        }

        return dst;
    }

    /*
     * Get View Screenshot
     * ->image:string
     */
    @JavascriptInterface
    public void getScreen(final String path, final String sSize, final String sRect, final String handle)
    {
        //  it is a ui element we have to run it from ui thread
        mActivity.runOnUiThread(new Runnable() {
            // The capture runs on the UI thread, as getScreen is invoked on a JavaScript bridge
            // thread. The callback receives the saved PNG's absolute path, or "" if saving failed.
            @Override
            public void run() {

                //  Take image
                Bitmap image = Bitmap.createBitmap(mWebView.getWidth(), mWebView.getHeight(), Bitmap.Config.ARGB_8888);
                // Draws the WebView at its current on-screen size into an ARGB_8888 bitmap.
                Canvas canvas = new Canvas(image);
                mWebView.draw(canvas);

                try {

                    JSONArray jsRect = new JSONArray(sRect);

                    //  Crop image
                    if (jsRect.length() > 3) {
                        // The rectangle is [left, top, width, height]. Negative origins clamp to
                        // 0, and a width or height below 1 means the full size.
                        int left = Math.max(jsRect.getInt(0), 0);
                        int top = Math.max(jsRect.getInt(1), 0);
                        int width = jsRect.getInt(2); if(width < 1) width = image.getWidth();
                        int height = jsRect.getInt(3); if(height < 1) height = image.getHeight();

                        if (left < image.getWidth() && top < image.getHeight()) {
                            // Clips to the bitmap edge. Example: a 1080-wide capture with left
                            // 1000 and width 200 gives min(1200, 1080) - 1000 = 80. An origin
                            // outside the bitmap skips cropping.
                            width = Math.min(width + left, image.getWidth()) - left;
                            height = Math.min(height + top, image.getHeight()) - top;

                            image = Bitmap.createBitmap(image, left, top, width, height);
                        }
                    }
                } catch (JSONException e) { /* no valid crop rectangle */ }

                try {
                    JSONArray jsSize = new JSONArray(sSize);

                    //  Resize image
                    if (jsSize.length() > 1) {
                        int width = jsSize.getInt(0);
                        int height = jsSize.getInt(1);

                        // Both sides must be positive; the scale ignores aspect ratio.
                        if(width > 0 && height > 0)
                            image = Bitmap.createScaledBitmap(image, width, height, true);
                    }
                } catch (JSONException e) { /* no valid size */ }

                File dstFile;
                // An empty path saves to a fresh "screen<timestamp>.png" in TEMP_LOCATION;
                // otherwise the given file is overwritten.
                if(path.isEmpty())
                    dstFile = makeTempFile("screen", ".png");
                else
                    dstFile = new File(path);
                dstFile.getParentFile().mkdirs();

                try {
                    dstFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //Save image
                try {
                    FileOutputStream out = new FileOutputStream(dstFile);
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();

                    RUN_CALLBACK(handle, dstFile.getAbsolutePath());

                } catch (Exception e) {
                    e.printStackTrace();
                    RUN_CALLBACK(handle, "");
                }
            }
        });
    }

    /*
     * Get a temp file
     */
    private File makeTempFile(String pref, String ext)
    {
        // SSSS pads the milliseconds to four digits, e.g. 123 ms becomes "0123". Calls within the
        // same millisecond with the same pref and ext get the same name.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSSS", Locale.US).format(new Date());
        // ext may contain "/", which creates a subdirectory, as transformImage does. Before
        // initBridge, TEMP_LOCATION is null and the path begins with the text "null".
        String uri = TEMP_LOCATION + "/" + pref + timestamp + ext;
        File dstFile = new File(uri);

        dstFile.getParentFile().mkdirs();

        try {
            // A failed create is only printed; the File is returned either way.
            dstFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dstFile;
    }

    /*
     * Archive a source directory to zip
     */
    @JavascriptInterface
    public boolean zip(String sDir,String sZip)
    {
        File srcDir = new File(sDir);
        // Filter 3 lists files and directories recursively, with each directory before its
        // contents, so directory entries precede their files in the archive.
        List<String> dir = getDirList(srcDir, "", 3, true, "");

        boolean ok;
        ZipOutputStream out = null;
        BufferedInputStream in = null;
        try {
            byte[] buffer = new byte[1024];
            out= new ZipOutputStream(new FileOutputStream(sZip));
            for(int i = 0; i < dir.size(); i++)
            {
                String name = dir.get(i);
                File srcFile = new File(srcDir, name);
                if(!srcFile.isDirectory())
                {
                    // Entry names are the relative paths from getDirList, e.g. "sub/b.txt";
                    // directories get a trailing "/" and no data.
                    out.putNextEntry(new ZipEntry(name));
                    in = new BufferedInputStream(new FileInputStream(srcFile));
                    while(true)
                    {
                        int read = in.read(buffer);
                        if(read == -1) break;
                        out.write(buffer, 0, read);
                    }
                    in.close();
                } else {
                    out.putNextEntry(new ZipEntry(name + "/"));
                }
            }
            out.close();
            ok = true;

        } catch (Exception e) {
            // On failure both streams are closed and false returned, and any partly written
            // archive is left on disk.
            ok = false; // error
            e.printStackTrace();
            if(in != null) try { in.close(); } catch (IOException e2) { e2.printStackTrace(); }
            if(out != null) try { out.close(); } catch (IOException e2) { e2.printStackTrace(); }
        }

        return ok;
    }

    /*
     * Archive a source directory to zip
     * @dir:string srcDirectory
     * @zip:string resultZipFile
     */
    public boolean _zip(JSONObject obj)
    {
        // Called through callAsync with keys "dir" and "zip"; missing keys become "".
        return zip(
                getJSONValue(obj, "dir", ""),
                getJSONValue(obj, "zip", "")
        );
    }

    /*
     * Extract zip to destination
     * @szip:string source zip file
     * @sdir:string resultDirectory
     */
    @JavascriptInterface
    public boolean unzip(String sZip, String sDir)
    {
        boolean ok = true;
        // The trailing slash lets entry names be appended directly to sDir.
        if(!sDir.endsWith("/")) sDir += "/";

        File fPath = new File(sDir);
        fPath.mkdirs();

        try {
            InputStream is = new FileInputStream(sZip);
            ZipInputStream zis = new ZipInputStream( new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null)
            {
                File file = new File(sDir + ze.getName());
                //  skip entries that would land outside the target directory
                if(!file.getCanonicalPath().startsWith(fPath.getCanonicalPath() + File.separator))
                    continue;
                // Existing files are overwritten; skipped entries do not affect the result, which
                // becomes false only on an IOException.
                if(ze.isDirectory())
                {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(file);

                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);

                    fout.close();
                    zis.closeEntry();

                }
            }
            zis.close();
        } catch (IOException e) {
            ok = false;
            e.printStackTrace();
        }
        return ok;
    }

    /*
     * Extract zip to destination
     * @zip:string source zip file
     * @dir:string resultDirectory
     */
    @JavascriptInterface
    public boolean _unzip(JSONObject obj)
    {
        // Reads keys "zip" and "dir", in that order for unzip's arguments.
        return unzip(
                getJSONValue(obj, "zip", ""),
                getJSONValue(obj, "dir", "")
        );
    }

    @JavascriptInterface
    public void setSettings(String name, String value)
    {
        // Activity.getPreferences keys the store by the activity class, so values are shared only
        // within this activity. commit writes synchronously before returning.
        SharedPreferences settings = mActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        editor.commit();
    }

    @JavascriptInterface
    public String getSettings(String name)
    {
        SharedPreferences settings = mActivity.getPreferences(Context.MODE_PRIVATE);
        // Unknown names return "" rather than null.
        return settings.getString(name, "");
    }


    @JavascriptInterface
    public String encode(String data)
    {
        // Uses the platform default charset, UTF-8 on Android. The result is single-line Base64
        // because of NO_WRAP.
        byte[] encoded = assetsEncoder.encode(data.getBytes());
        return new String(Base64.encode(encoded, Base64.NO_WRAP));
    }

    @JavascriptInterface
    public String decode(String data)
    {
        // DEFAULT decoding accepts input with or without line breaks; invalid Base64 throws out of
        // this method.
        byte[] decoded = assetsEncoder.decode(Base64.decode(data, Base64.DEFAULT));
        return new String(decoded);
    }

    /*
     * Download a file of any type
     * @args string[]({url,headers,callback_handle})
     */
    @JavascriptInterface
    public void download2(String sUrl, String sHeaders, String handle)
    {
        // The response is wrapped as {"file", "code", "message"} and, through RUN_CALLBACK,
        // reaches the page as {"_": {...}} under the given handle.
        AsyncHttp request = new AsyncHttp()
        {
            @Override
            protected void onPostExecute(String res) {

                JSONObject result = new JSONObject();
                try {
                    result.put("file", res); //  ->dst_path|empty

                    result.put("code", getStatusCode());
                    result.put("message", getStatusMsg());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RUN_CALLBACK(getHandle(), result);
                super.onPostExecute(res);
            }
        };
        File file;
        try {
            // Uses the default temp directory; on failure it falls back to a timestamped name
            // inside TEMP_LOCATION.
            file = File.createTempFile("download", "");
        } catch (Exception e) {
            e.printStackTrace();
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            file = new File(TEMP_LOCATION + "/download." + timestamp);
        }
        request.setOutputFile(file);
        request.setRedirection(false);
        request.setHandle(handle);
        // execute passes url, method, headers and body in that order; a download is always a GET
        // with an empty body.
        request.execute(sUrl, "GET", sHeaders, "");
    }

    @JavascriptInterface
    public void http(String sUrl, String sMethod, String sHeaders, String sData, String handle)
    {
        AsyncHttp request = new AsyncHttp()
        {
            @Override
            protected void onPostExecute(String result) {
                JSONObject response = new JSONObject();
                try {
                    // Same callback shape as download2, but the response text comes back under
                    // "data" instead of a file path.
                    response.put("data", result); //  -> data:string

                    response.put("code", getStatusCode());
                    response.put("message", getStatusMsg());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RUN_CALLBACK(getHandle(), response);
                super.onPostExecute(result);
            }
        };
        request.setHandle(handle);
        request.execute(sUrl, sMethod, sHeaders, sData);
    }

    /**
     * quit
     * */
    @JavascriptInterface
    public void quit()
    {
        // finishAndRemoveTask, which also drops the task from recents, exists only from Lollipop;
        // older releases use finishAffinity.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mActivity.finishAndRemoveTask();
        else
            mActivity.finishAffinity();

        // Kill the application
        System.exit(0);
    }

    /**
     * Fires "<name>.emitStop()" only once the page has registered its bridge name.
     */
    public void emitPause() {
        if (!mBridgeName.isEmpty()) eval(mBridgeName +".emitStop()");
    }

    @JavascriptInterface
    public void reload() {
        // Deletes both temp directories at once; the page is rebuilt on the main looper because
        // JavaScript bridge calls arrive on a background thread and WebView methods need the UI
        // thread. initBridge then makes new directories with new timestamps.
        close();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initBridge();
            }
        });
    }

    public void close()
    {
        // Deletes only the preview folder and the temp directory; the hidden app folder under
        // documents remains.
        donePublicTempLocation();
        doneTempLocation();
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mActivity, toast, Toast.LENGTH_LONG).show();
    }


    //################################################################################################################
    /**
     * Call a JavaScript callback through the bridge
     *
     * @param cb_handle callback handle
     * @param cb_params callback value
     */
    private void RUN_CALLBACK(String cb_handle, Object cb_params) {
        // Wraps the value as {"_": value}. The handle is inserted as raw JavaScript text, so it
        // must be a valid expression such as a number. Example: handle "7" and "/x.png" give
        // "app._RUN_CALLBACK(7,{"_":"/x.png"})". A null value makes JSONObject.put drop the key,
        // so the page receives {}.
        JSONObject data = new JSONObject();
        try {
            data.put("_", cb_params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        eval(mBridgeName + "._RUN_CALLBACK(" + cb_handle + ","+ data.toString() +")");
    }

    /*
     * Run an asynchronous method
     */
    @JavascriptInterface
    public void callAsync(String method, String data, String handle) {
        // Reflection looks for a public method named params[0] that takes exactly one JSONObject,
        // e.g. _transformImage, _zip or _unzip. An unknown name or a thrown exception gives a null
        // result, which reaches the page as {}.
        AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {
            private String callback_handle = "";

            @Override
            protected Object doInBackground(String... params) {
                callback_handle = params[2];
                Object response = null;
                try {
                    Method method = WebAppInterface.this.getClass().getMethod(params[0], JSONObject.class);
                    // parseJSON turns malformed data into an empty object, so every argument falls
                    // back to its default.
                    response = method.invoke(WebAppInterface.this, parseJSON(params[1]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object result) {
                // onPostExecute runs on the UI thread, where RUN_CALLBACK's eval may touch the
                // WebView.
                RUN_CALLBACK(callback_handle, result);
                super.onPostExecute(result);
            }
        };
        // On current releases execute runs AsyncTasks one at a time on a shared serial executor,
        // so a long image transform delays later callAsync calls.
        task.execute(method, data, handle);
    }

    //##############################################################################################################

    /**
     * Converts a;b wildcard to regular expression
     *
     * @param wildCard Wild card string (e. g. *.png; *.jpg)
     * @return Regular expression string
     */

    public static String wildcardToRegex(String wildCard) {
        // Example: "*.jpg;*.png" gives "^.*\.jpg|.*\.png$"; "?" matches exactly one character, and
        // regex metacharacters in the list are escaped.
        StringBuffer s = new StringBuffer(wildCard.length());
        s.append('^');
        for (int i = 0, is = wildCard.length(); i < is; i++) {
            char c = wildCard.charAt(i);
            switch (c) {
                case '*':
                    s.append(".*");
                    break;
                case '?':
                    s.append(".");
                    break;
                // escape special regexp-characters
                case '(':
                case ')':
                case '[':
                case ']':
                case '$':
                case '^':
                case '.':
                case '{':
                case '}':
                case '|':
                case '\\':
                    s.append("\\");
                    s.append(c);
                    break;
                case ';':
                    s.append("|");
                    break;

                default:
                    s.append(c);
                    break;
            }
        }
        s.append('$');
        return(s.toString());
    }

    private static int parseInteger(String integer, int defaultValue) {
        try {
            return Integer.parseInt(integer);
        } catch(NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Malformed or null-free garbage input yields an empty object instead of an exception, so
     * callAsync targets use their defaults.
     */
    private JSONObject parseJSON(String json) {
        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            object = new JSONObject(); //  Smooth malformed data problem
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Each overload returns def when the key is missing or cannot be converted, printing the stack
     * trace. org.json converts numeric strings, so "120" is accepted as an int.
     */
    private int getJSONValue(JSONObject obj, String name, int def) {
        try {
            def = obj.getInt(name);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return def;
    }

    private String getJSONValue(JSONObject obj, String name, String def) {
        try {
            def = obj.getString(name);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return def;
    }

    private boolean getJSONValue(JSONObject obj, String name, boolean def) {
        try {
            def = obj.getBoolean(name);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return def;
    }

    private double getJSONValue(JSONObject obj, String name, double def) {
        try {
            def = obj.getDouble(name);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return def;
    }

    private long getJSONValue(JSONObject obj, String name, long def) {
        try {
            def = obj.getLong(name);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return def;
    }
}
