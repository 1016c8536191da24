/*
 * Computes MD5 over a whole file, a byte array or a byte range of a file. Each path gets a fresh
 * digest from newDigest and encodes the result with toHex, so all three give the same string for
 * the same bytes.
 */
package com.bytedance.diff.core.utils;

import androidx.annotation.NonNull;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex characters.
 */
public class Md5Utils {

    /**
     * Read chunk size for the file digests. It also caps the buffer md5Partial allocates.
     */
    public static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Throws an unchecked IllegalStateException when the file can't be read.
     */
    @NonNull
    public static String md5(@NonNull File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = newDigest();
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to calculate md5 of " + file, e);
        }
    }

    @NonNull
    public static String md5(@NonNull byte[] data) {
        // The same hex form as md5(File), so bytes held in memory and a file holding the same
        // bytes give equal strings.
        return toHex(newDigest().digest(data));
    }

    /**
     * The MD5 of the bytes [offset, offset + length) of the file.
     */
    @NonNull
    public static String md5Partial(@NonNull File file, long offset, int length) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Seeking past the end of the file is allowed. The first read then returns -1 and hits
            // the EOFException below.
            raf.seek(offset);
            MessageDigest digest = newDigest();
            // The buffer is the smaller of 64 KiB and length, so hashing a 4096-byte range
            // allocates only 4096 bytes. A length of 0 skips the loop and returns the MD5 of empty
            // input.
            byte[] buffer = new byte[Math.min(BUFFER_SIZE, length)];
            int remaining = length;
            while (remaining > 0) {
                // read may return fewer bytes than asked. The loop keeps going until all length
                // bytes are digested.
                int read = raf.read(buffer, 0, Math.min(buffer.length, remaining));
                // Hitting -1 before the range is done means the file is shorter than offset +
                // length. That fails with an EOFException, which is an IOException, instead of
                // hashing a shorter range.
                if (read == -1) {
                    throw new EOFException("file ends before offset " + offset + " + length " + length);
                }
                digest.update(buffer, 0, read);
                remaining -= read;
            }
            return toHex(digest.digest());
        }
    }

    @NonNull
    private static MessageDigest newDigest() {
        try {
            // Every Java platform must provide MD5, so the checked exception is turned into an
            // unchecked one that should not occur.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    private static String toHex(@NonNull byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, high nibble first. The & 0xF masks off
            // sign extension: byte 0x90 (-112) gives -7 & 0xF = 9, then 0, so the output is "90".
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
