/*
 * Signals an apk signature problem, reported with error code 1006, with an optional cause.
 */
package com.bytedance.diff.core.exception;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * apk 文件签名问题
 */
public class PackageSignatureException extends PatchException {

    public PackageSignatureException(@NonNull String errorMsg) {
        super(errorMsg);
    }

    /**
     * The cause may be null.
     */
    public PackageSignatureException(@NonNull String errorMsg, @Nullable Throwable error) {
        super(errorMsg, error);
    }

    @Override
    public int getErrorCode() {
        return 1006;
    }
}
