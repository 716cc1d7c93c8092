/*
 * Checks that AsarManager finds files in an archive built in memory: four little-endian ints, a
 * JSON header of nested "files" maps padded to a multiple of four bytes, then the file bytes at
 * offsets counted from the end of that padding. The asset stream returns at most 8 bytes per read,
 * so the lookups pass only if the reader keeps reading until it has every byte it asked for.
 */
package com.velvevan.velvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsarManagerTest {

    @Test
    public void readsEntriesAfterAPaddedHeader() throws Exception {
        byte[] header = ("{\"files\": {\"b.txt\":{\"size\":11,\"offset\":\"0\"},"
                + "\"sub\":{\"files\":{\"c.txt\":{\"size\":8,\"offset\":\"11\"}}}}}").getBytes(StandardCharsets.UTF_8);
        assertNotEquals(3, header.length % 4);
        // Rounds up to a multiple of four, for example (97 + 3) & ~3 = 100.
        int padded = (header.length + 3) & ~3;
        ByteBuffer archive = ByteBuffer.allocate(16 + padded + 19).order(ByteOrder.LITTLE_ENDIAN);
        // The ints are 4, 8 + padded, 4 + padded and the JSON's byte length, so the data area
        // begins at 16 + padded, which is where offsets "0" and "11" count from.
        archive.putInt(4).putInt(8 + padded).putInt(4 + padded).putInt(header.length).put(header);
        archive.position(16 + padded);
        // 11 bytes of "hello world", then 8 of "sub file", matching the header's sizes and the 19
        // bytes reserved above.
        archive.put("hello worldsub file".getBytes(StandardCharsets.UTF_8));

        AssetManager assets = mock(AssetManager.class);
        // Like a compressed asset, the stream hands at most 8 bytes per read.
        when(assets.open("web.asar")).thenAnswer(call -> new ByteArrayInputStream(archive.array()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 8)); }
        });
        AsarManager asar = new AsarManager(assets, "web.asar");

        assertEquals("sub file", read(asar.assignFile("sub/c.txt")));
        assertEquals("hello world", read(asar.assignFile("b.txt")));
        // A path the header does not list gives null rather than an exception.
        assertNull(asar.assignFile("sub/none.txt"));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
