/*
 * Reads files out of an asar-style archive stored as an Android asset. The constructor opens the
 * asset, parses the little-endian size prefixes and the JSON header, and records where file data
 * begins. Callers look up an entry with getFileData, or get its bytes through assignFile, which
 * copies the slice into a temporary file or, failing that, into memory. Every read goes through
 * one forward-only asset stream whose position is mirrored in offset, so each read path must add
 * the bytes it consumes to offset.
 */
package com.velvevan.velvevan;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AsarManager {

    private InputStream stream = null;
    private JSONObject header;
    /**
     * Position of stream counted from the start of the asset; after initHeader it sits just past
     * the header string.
     */
    private int offset = 0;
    private int filesOffset;
    private AssetManager assetManager;
    private String asar;

    public AsarManager(AssetManager am, String asar_path) throws Exception {
        asar = asar_path;
        assetManager = am;
        initStream();
        if (!initHeader()) throw new Exception("No header in " + asar);
        // File entry offsets count from the end of the header string padded to a multiple of 4. For
        // example, if the header string ends at 117, an entry offset of 0 maps to stream byte 120.
        this.filesOffset = (this.offset + 3) & ~3;
    }

    /**
     * Reopening is the only way back to an earlier byte, so offset resets to 0 to match the new
     * stream.
     */
    private InputStream initStream() throws Exception {
        if(stream != null) try { stream.close(); } catch (IOException e) { e.printStackTrace(); }
        stream = assetManager.open(asar);
        offset = 0;
        return stream;
    }

    /**
     * Each segment descends one "files" level, so "a/b.js" resolves to
     * header.files.a.files["b.js"]; a missing level logs the JSONException and yields null.
     */
    public JSONObject getFileData(String path) {
        String[] dirs = path.split("/");
        JSONObject data = header;
        for (String dir : dirs) try {
            data = data.getJSONObject("files").getJSONObject(dir);
        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
            break;
        }

        return data;
    }

    /**
     * Each read asks for at most 1024 bytes and never more than what remains. Once size reaches 0,
     * a zero-length read returns 0 and ends the loop; end of stream ends it too.
     */
    void readToFile(int offset, int size, File outputFile) throws Exception {
        OutputStream out = new FileOutputStream(outputFile);
        try {
            seek(offset);
            byte[] buf = new byte[1024];
            int len;
            while ((len = stream.read(buf, 0, Math.min(buf.length, size))) > 0) {
                this.offset += len;
                out.write(buf, 0, len);
                size -= len;
            }
        } finally {
            out.close();
        }
    }

    public InputStream assignFile(String path) throws Exception {
        JSONObject file = getFileData(path);
        if (file == null) return null;
        int offset = file.getInt("offset");
        offset += this.filesOffset;
        int size = file.getInt("size");

        InputStream fileStream;
        try {
            File tempFile = File.createTempFile("asmng","tmp");
            readToFile(offset, size, tempFile);
            System.out.println("used temp for:" + path + ">>" + size);
            fileStream = new FileInputStream(tempFile);
            tempFile.delete(); // the open stream still reads it
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("used memory for:" + path + ">>" + size);
            fileStream = new ByteArrayInputStream(readBytes(offset, size, this.stream));
        }
        return fileStream;
    }

    /**
     * Little-endian, so bytes {0x10,0x00,0x00,0x00} give 16. A short read gives -1, which
     * readBytes treats as a non-positive size.
     */
    private long readUInt32(int offset) throws Exception {
        byte[] bytes = readBytes(offset, 4, this.stream);
        if(bytes.length<4) return -1;
        return (bytes[3] << 24) | (bytes[2] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | (bytes[0] & 0xFF);
    }

    /**
     * A negative offset means reading from the current position. skip may move fewer bytes than
     * asked, and offset advances only by what was skipped.
     */
    private void seek(int offset) throws Exception {
        if (offset < 0) return;
        if (this.offset > offset) initStream();
        if (offset > this.offset) this.offset += Math.max(this.stream.skip(offset - this.offset), 0);
    }

    private String readString(int offset) throws Exception {
        return new String(readBytes(-1, (int) readUInt32(offset), this.stream) , "UTF-8");
    }

    /**
     * Reads until size bytes arrive. When the stream ends first, the result is an empty array
     * rather than partial data.
     */
    private byte[] readBytes(int offset, int size, InputStream stream) throws Exception {
        if(size <= 0) return new byte[0];
        seek(offset);
        byte[] data = new byte[size];
        int read = 0, len;
        while (read < size && (len = stream.read(data, read, size - read)) > 0) read += len;
        this.offset += read;
        if(read != size) return new byte[0];
        return data;
    }

    private int readPayloadSize(int offset) throws Exception {
        return (int) readUInt32(offset);
    }

    /**
     * Four uint32 values precede the JSON text: the first three are read and discarded, and the
     * fourth, read inside readString, is its byte length. Any exception or an empty string returns
     * false, and the constructor then throws.
     */
    private boolean initHeader() {
        try {
            readPayloadSize(0);// skipped first payload size
            int headerPayloadSize = (int) readUInt32(-1);
            int headerSize = readPayloadSize(-1);
            String header = readString(-1);
            if(!header.isEmpty()) {
                this.header = new JSONObject(header);
                return true;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }
}
