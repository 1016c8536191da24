/*
 * Signals a failed package verification whose error code is chosen by the caller at construction
 * and returned unchanged by getErrorCode.
 */
package com.bytedance.diff.core.exception;

import androidx.annotation.NonNull;

/**
 * 安装包校验失败
 */
public class PackageVerifyException extends PatchException {
    public final int errorCode;

    public PackageVerifyException(int errorCode, @NonNull String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

}
