/*
 * Signals a failure to parse a DiffFile, optionally wrapping the cause; getErrorCode is not
 * overridden, so the base class code applies.
 */
package com.bytedance.diff.core.exception;

import androidx.annotation.NonNull;

/**
 * 解析 {@link com.bytedance.diff.core.DiffFile} 时失败
 */
public class DiffFileParseException extends PatchException {

    public DiffFileParseException(@NonNull String errorMsg) {
        super(errorMsg);
    }

    public DiffFileParseException(@NonNull String errorMsg, @NonNull Throwable error) {
        super(errorMsg, error);
    }

}
