/*
 * Signals an unrecognised package verify type; it keeps the base error code.
 */
package com.bytedance.diff.core.exception;

import androidx.annotation.NonNull;

public class UnknownPkgVerifyTypeException  extends PatchException {

    public UnknownPkgVerifyTypeException(@NonNull String errorMsg) {
        super(errorMsg);
    }
}
