package com.bytedance.diff.core;

import androidx.annotation.NonNull;

/**
 * Thrown when we fail to load a lib.
 */
public class LibraryLoadException extends RuntimeException {

    /**
     * Unchecked, so callers of loadLibrary need not declare it; the original Throwable is kept as
     * the cause.
     */
    public LibraryLoadException(@NonNull String errorMsg, @NonNull Throwable throwable) {
        super(errorMsg, throwable);
    }
}
