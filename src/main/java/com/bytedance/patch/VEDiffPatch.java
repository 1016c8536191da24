/*
 * Entry point of the patch SDK: builder starts a PatchRequestBuilder, getSdkVersion reports 1, and
 * computeApkHash digests the region of the APK signing block.
 */
package com.bytedance.patch;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.Pair;
import com.bytedance.diff.core.apk.ApkSigningBlockReader;
import com.bytedance.diff.core.utils.IoUtils;
import com.bytedance.diff.core.utils.Md5Utils;

import java.io.File;
import java.io.IOException;

public class VEDiffPatch {

    public static PatchRequestBuilder builder(@NonNull Context context, @NonNull String userId) {
        return new PatchRequestBuilder(context, userId);
    }

    public static int getSdkVersion() {
        return 1;
    }

    /**
     * 计算签名区域的 hash
     *
     * @param apk 应用安装包 apk 文件
     * @return 签名区域的 hash
     */
    public static String computeApkHash(@NonNull File apk) throws IOException {
        ApkSigningBlockReader reader = null;
        Pair<Long, Integer> signature;
        try {
            reader = new ApkSigningBlockReader(apk);
            // The reader is closed in finally before hashing, so the APK is not held open during
            // md5Partial; if locating the block throws, the IOException propagates after the
            // close.
            signature = reader.findSigningBlock();
        } finally {
            IoUtils.closeQuietly(reader);
        }
        //计算签名区域的 hash
        return Md5Utils.md5Partial(apk, signature.getFirst(), signature.getSecond());
    }
}
