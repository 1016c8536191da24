/*
 * Reports a failed patch with error code 1004. The message is built from the diff file, the
 * algorithm code, the output file length and, when possible, a verification of the output package
 * using the old package's verify type.
 */
package com.bytedance.diff.core.exception;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.diff.core.DiffFile;
import com.bytedance.diff.core.verify.PackageVerifier;
import com.bytedance.diff.core.verify.PackageVerifyInfo;

import java.io.File;

public class DiffFilePatchException extends PatchException {

    public DiffFilePatchException(@NonNull DiffFile diffFile, @NonNull File outputNewFile, int algorithmCode) {
        this(diffFile,outputNewFile,algorithmCode,null);
    }

    public DiffFilePatchException(@NonNull DiffFile diffFile, @NonNull File outputNewFile, int algorithmCode, @Nullable Throwable error) {
        super(buildMessage(diffFile,algorithmCode,outputNewFile),error);
    }

    /**
     * Everything after the diff file text is best effort: any Throwable from reading the length,
     * creating the verifier or verifying is swallowed, so the message keeps whatever was appended
     * before the failure.
     */
    public static String buildMessage(@NonNull DiffFile diffFile, int algorithmCode, @NonNull File outputNewFile) {
        final StringBuilder contentBuilder = new StringBuilder("Failed to patch the diff file. ");
        contentBuilder.append(diffFile.toString());
        try {
            contentBuilder.append("\n");
            contentBuilder.append("algorithmCode: ").append(algorithmCode);
            contentBuilder.append("\n");
            contentBuilder.append("outputNewFileLength: ").append(outputNewFile.length());
            contentBuilder.append("\n");
            final PackageVerifyInfo verifyInfo = PackageVerifier.Factory.create(
                    diffFile.getOldPkgVerifyInfo().getType()).verify(outputNewFile);
            contentBuilder.append("outputNewFilePkgVerify: ").append(verifyInfo.toString());
        } catch (Throwable thr) {
            // ignore
        }

        return contentBuilder.toString();
    }

    @Override
    public int getErrorCode() {
        return 1004;
    }
}
