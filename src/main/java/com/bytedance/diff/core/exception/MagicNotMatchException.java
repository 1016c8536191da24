/*
 * Signals a magic value that did not match, reported with error code 1001.
 */
package com.bytedance.diff.core.exception;

import androidx.annotation.NonNull;

public class MagicNotMatchException extends PatchException {

    public MagicNotMatchException(@NonNull String errorMsg) {
        super(errorMsg);
    }

    @Override
    public int getErrorCode() {
        return 1001;
    }
}
