package com.bytedance.diff.core.exception;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Unchecked base of the patch failures. Subclasses with their own cause override getErrorCode.
 */
public class PatchException extends RuntimeException {

    public PatchException(@NonNull String errorMsg) {
        super(errorMsg);
    }

    public PatchException(@NonNull String errorMsg, @Nullable Throwable error) {
        super(errorMsg, error);
    }

    public int getErrorCode() {
        return 1000;
    }
}
