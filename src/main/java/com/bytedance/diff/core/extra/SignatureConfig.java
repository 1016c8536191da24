package com.bytedance.diff.core.extra;

/**
 * The "signature" section of the extra info.
 */
public class SignatureConfig {

    // "delete_old_pkg_signature": zero the old apk's signing block before verifying and patching
    public boolean deleteOldPkgSignature;

    public boolean isDeleteOldPkgSignature() {
        return deleteOldPkgSignature;
    }
}
