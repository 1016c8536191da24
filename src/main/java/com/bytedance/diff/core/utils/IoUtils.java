/*
 * Null-tolerant close helpers: close passes an IOException on to the caller, and closeQuietly
 * swallows it.
 */
package com.bytedance.diff.core.utils;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    public static void close(@Nullable Closeable closeable) throws IOException {
        if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * Like close, but an IOException is ignored.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        try {
            close(closeable);
        } catch (IOException ignored) {
        }
    }
}
