/*
 * Reads AES/CBC-encrypted assets whose stored file names are also encoded. A plain relative path
 * becomes its stored name by XORing each segment's UTF-8 bytes with one byte derived from the key
 * and Base64-encoding the result. The asset is then opened under the encoded directory and
 * decrypted as it streams. encode and decode apply the same key and IV to whole byte arrays.
 */
package com.velvevan.velvevan;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AssetsEncodedWraper {

    private AssetManager assetManager;
    private String ENCODE_DIR;
    /**
     * Shared by encode and decode; doFinal returns each cipher to its initialised state, so they
     * can be reused. If initEcrypt fails they stay null, and both methods return an empty array.
     */
    private Cipher ecipher, dcipher;
    private SecretKey secret_key;
    private AlgorithmParameterSpec param_spec;
    private byte XOR_KEY;
    private byte[] ENCODE_KEY;
    private byte[] ENCODE_VEC;

    AssetsEncodedWraper(AssetManager manager, String path, byte[] key_16byte, byte[] iv_16byte) {
        assetManager = manager;
        ENCODE_DIR = path;
        ENCODE_KEY = key_16byte;
        ENCODE_VEC = iv_16byte;
        XOR_KEY = getXorKey(ENCODE_KEY);
        initEcrypt();
    }

    private void initEcrypt() {
        try {
            secret_key = new SecretKeySpec(ENCODE_KEY, "AES/CBC/PKCS5Padding");
            param_spec = new IvParameterSpec(ENCODE_VEC);
            ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ecipher.init(Cipher.ENCRYPT_MODE, secret_key, param_spec);
            dcipher.init(Cipher.DECRYPT_MODE, secret_key, param_spec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] encode (byte[] buffer) {
        byte[] enc;
        try {
            enc = ecipher.doFinal(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            enc = new byte[0];
        }
        return enc;
    }

    public byte[] decode (byte[] buffer) {
        byte[] dec;
        try {
            dec = dcipher.doFinal(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            dec = new byte[0];
        }
        return dec;
    }

    /**
     * XOR of every key byte, so {0x01,0x02,0x04} gives 0x07.
     */
    private byte getXorKey(byte[] buf) {
        byte key = 0x00;
        for(byte b : buf) key ^= b;
        return  key;
    }

    /**
     * Modifies buf in place and returns the same array.
     */
    private byte[] xorBuf(byte[] buf, byte key) {
        for (int idx = 0; idx < buf.length; ++idx) buf[idx] ^= key;
        return buf;
    }

    private String decodePath(String path) {
        String[] list = path.split("/");
        for (int idx = 0; idx < list.length; ++idx) {
            // Undoes encodePath's character swaps before Base64 decoding. XOR with the same byte
            // is its own inverse, so the next step restores the original bytes.
            byte[] msg_bytes = Base64.decode(list[idx].replace(".","/").replace("-","+"), Base64.DEFAULT);
            msg_bytes = xorBuf(msg_bytes, XOR_KEY);
            try { list[idx] = new String(msg_bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        }
        return TextUtils.join("/",list);
    }

    private String encodePath(String path) {
        String[] list = path.split("/");
        for (int idx = 0; idx < list.length; ++idx) {
            byte[] msg_bytes = new byte[0];
            try { msg_bytes = list[idx].getBytes("UTF-8"); }
            catch (UnsupportedEncodingException e) { e.printStackTrace(); }
            msg_bytes = xorBuf(msg_bytes, XOR_KEY);
            // The Base64 characters '/' and '+' become '.' and '-', so an encoded segment cannot
            // add path separators. NO_WRAP keeps line breaks out of the name.
            list[idx] = Base64.encodeToString(msg_bytes, Base64.NO_WRAP).replace("/",".").replace("+","-");
        }
        return TextUtils.join("/",list);
    }

    public InputStream getAssetFile(String rpath) throws Exception {
        String enc_name = encodePath(rpath);
        // A fresh cipher for each stream, so streams read concurrently or only partly never share
        // CBC state with each other or with dcipher.
        Cipher decode_cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        decode_cipher.init(Cipher.DECRYPT_MODE, secret_key, param_spec);

        InputStream is = assetManager.open(ENCODE_DIR + "/" + enc_name);
        return new CipherInputStream(is, decode_cipher);
    }

}
