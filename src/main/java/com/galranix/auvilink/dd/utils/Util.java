package com.galranix.auvilink.dd.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the push client: the 16-byte MD5 used as client uuid and token, text decoding and a
 * network check.
 */
public class Util {

    public static byte[] md5Byte(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes len bytes from offset, falling back to ISO-8859-1 when UTF-8 is not available.
     */
    public static String convert(byte[] data, int offset, int len) {
        try {
            return new String(data, offset, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, len, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    public static boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
