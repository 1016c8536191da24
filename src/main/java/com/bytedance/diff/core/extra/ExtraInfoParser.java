package com.bytedance.diff.core.extra;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The extra info of a diff file is a JSON object:
 * <pre>
 * {
 *     "signature": {
 *         "delete_old_pkg_signature": true
 *     }
 * }
 * </pre>
 * A missing section or key leaves the option off, so {@code {}} is a valid extra info.
 * delete_old_pkg_signature: patch against a copy of the old apk whose APK Signing Block is zeroed;
 * the old package verify info then describes that copy.
 */
public class ExtraInfoParser {

    public final ExtraInfoSource source;

    public ExtraInfoParser(@NonNull ExtraInfoSource source) {
        this.source = source;
    }

    public void parse(@NonNull JSONObject extraInfo) {
        JSONObject signature = extraInfo.optJSONObject("signature");
        if (signature != null) {
            source.signatureConfig.deleteOldPkgSignature = signature.optBoolean("delete_old_pkg_signature", false);
        }
    }

    @NonNull
    public SignatureConfig getSignatureConfig() {
        return source.signatureConfig;
    }
}
