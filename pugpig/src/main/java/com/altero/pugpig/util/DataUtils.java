/*
 * Reads and writes whole byte arrays through FileManager streams, with path variants that first
 * turn a path into a file URL. It also converts between bytes and ints and computes MD5 digests as
 * bytes or lowercase hex. Read and write failures come back as null or false rather than as
 * exceptions.
 */
package com.altero.pugpig.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DataUtils
{

    public static byte[] dataWithContentsOfURL(URL url) {
        if (url == null)
            return null;

        InputStream inputStream = FileManager.inputStreamWithURL(url);
        if (inputStream == null)
            return null;

        byte[] data = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Copies in 16 KB chunks; an IOException while reading returns null, but one thrown while
        // closing still returns the bytes read, since data is set before the finally block runs.
        try {
            try {
                int nRead;
                byte[] temp = new byte[16384];

                while ((nRead = inputStream.read(temp, 0, temp.length)) != -1) {
                    buffer.write(temp, 0, nRead);
                }

                buffer.flush();
                data = buffer.toByteArray();
            }
            finally {
                buffer.close();
                inputStream.close();
            }
        } catch (IOException e) {}

        return data;
    }

    public static byte[] dataWithContentsOfFile(String path) {
        if (path == null)
            return null;
        else
          return dataWithContentsOfURL(URLUtils.fileURLWithPath(path));
    }

    public static boolean writeToURL(byte[] data, URL url) {
        if (data == null || url == null)
            return false;

        OutputStream outputStream = FileManager.outputStreamWithURL(url);
        if (outputStream == null)
            return false;

        // Returns false if the write or the close throws; close is attempted even after a failed
        // write.
        try {
            try {
                outputStream.write(data);
            }
            finally {
                outputStream.close();
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public static boolean writeToFile(byte[] data, String path) {
        if (data == null || path == null)
            return false;
        else
            return writeToURL(data, URLUtils.fileURLWithPath(path));
    }

    public static int[] intArrayFromData(byte[] src) {
        int[] dst = new int[src.length / 4];
        // Reads big-endian ints, the ByteBuffer default; bytes past the last multiple of four are
        // ignored, so 10 bytes give 2 ints.
        ByteBuffer.wrap(src).asIntBuffer().get(dst);
        return dst;
    }

    public static byte[] dataWithBytes(int[] src, int length) {
        byte[] dst = new byte[length];
        // Writes each int as four big-endian bytes from index 0; length must be at least 4 *
        // src.length or put throws BufferOverflowException, and bytes past the data stay zero.
        ByteBuffer.wrap(dst).asIntBuffer().put(src);
        return dst;
    }

    public static byte[] MD5Digest(byte[] data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5.digest(data);
        } catch (NoSuchAlgorithmException ex) {
            // Reached only if the platform provides no MD5.
            return null;
        }
    }

    private static final char[] hexDigits =
            {'0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String MD5DigestString(byte[] data) {
        final byte[] md5Bytes = MD5Digest(data);
        final int l = md5Bytes.length;
        final char[] out = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // The mask before the shift drops the sign bits added when the byte becomes an int:
            // 0xA7 gives 0xA0 >>> 4 = 10, so 'a', then 7, making "a7"; a 16-byte digest yields 32
            // characters.
            out[j++] = hexDigits[(0xF0 & md5Bytes[i]) >>> 4];
            out[j++] = hexDigits[0x0F & md5Bytes[i]];
        }

        return new String(out);
    }
}
