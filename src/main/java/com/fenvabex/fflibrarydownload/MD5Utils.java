/*
 * Hashes a file's whole content with MD5, reading it in 8 KiB chunks so a large file needs no more
 * memory than the buffer, and formats the 16 digest bytes as hex. A null, missing or non-regular
 * file, or any read error, gives "" rather than an exception.
 */
package com.fenvabex.fflibrarydownload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file's content.
 */
public final class MD5Utils {

    private MD5Utils() {
    }

    /** The file's MD5 as 32 lower-case hex digits; "" when the file cannot be read. */
    public static String getFileMD5(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest.digest()) {
                // Masking with 0xf drops sign extension and forDigit keeps leading zeros, so byte
                // 0x0a gives "0a" and byte -1 gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
