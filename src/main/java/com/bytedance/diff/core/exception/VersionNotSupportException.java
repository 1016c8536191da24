/*
 * Signals an unsupported version with only a message, reported with error code 1002.
 */
package com.bytedance.diff.core.exception;

import androidx.annotation.NonNull;

public class VersionNotSupportException extends PatchException {

    public VersionNotSupportException(@NonNull String errorMsg) {
        super(errorMsg);
    }

    @Override
    public int getErrorCode() {
        return 1002;
    }
}
