package com.renvivel.ycf.utility;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File name and checksum helpers.
 */
public enum FileUtils2 {
    ;

    /** The text after the last dot of the file name, or null when there is none. */
    public static String getExtension(File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    /** The file name without its extension. */
    public static String getBaseName(File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** Lower-case hex MD5 of an asset, or null when it cannot be read. */
    public static String computeAssetMd5(Context context, String assetPath) {
        try {
            return md5(context.getAssets().open(assetPath));
        } catch (IOException e) {
            return null;
        }
    }

    /** Lower-case hex MD5 of a file, or null when it cannot be read. */
    public static String computeFileMd5(String path) {
        try {
            return md5(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    private static String md5(InputStream in) throws IOException {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            final StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            in.close();
        }
    }
}
