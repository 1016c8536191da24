/*
 * Computes an MD5 digest of a file or a byte array and wraps it in a PackageVerifyInfo, together
 * with the input's byte length and verifier type 1; any other input type is rejected with
 * IllegalArgumentException.
 */
package com.bytedance.diff.core.verify;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.utils.Md5Utils;

import java.io.File;

public class Md5PackageVerifier<Input> implements PackageVerifier<Input> {

    public static final int TYPE = 1;
    public static final int VERSION = 1;

    @Override
    public PackageVerifyInfo verify(@NonNull Input input) {
        String md5;
        if (input instanceof File) {
            File file = (File) input;
            // 这里计算了文件的 md5
            md5 = Md5Utils.md5(file);
            // The size field gets the length of the digest string, while the file's length in
            // bytes goes into the file-size field.
            return new PackageVerifyInfo(md5.length(), file.length(), getType(), md5);
        }
        if (input instanceof byte[]) {
            byte[] data = (byte[]) input;
            md5 = Md5Utils.md5(data);
            return new PackageVerifyInfo(md5.length(), data.length, getType(), md5);
        }
        throw new IllegalArgumentException("Failed to calculate md5, unknown input");
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public int getVersion() {
        return VERSION;
    }
}
