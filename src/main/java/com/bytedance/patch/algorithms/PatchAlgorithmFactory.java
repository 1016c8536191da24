package com.bytedance.patch.algorithms;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.AlgorithmProvider;
import com.bytedance.diff.core.FormatConstants;
import com.bytedance.diff.core.algorithms.IPatchAlgorithm;
import com.bytedance.diff.core.exception.UnknownAlgorithmException;

/**
 * 执行具体 patch 的 factory， 可以根据 patch 文件的格式生成 {@link IPatchAlgorithm}
 */
public class PatchAlgorithmFactory implements AlgorithmProvider {

    @Override
    @NonNull
    public IPatchAlgorithm getPatchAlgorithm(int algorithmType) {
        // Only WP0000 (shown as hex 10000 in the error) is supported. Any other algorithm throws,
        // so the @NonNull result is never null.
        switch (algorithmType) {
            case FormatConstants.ALGORITHM_WP0000:
                return new WPPatchAlgorithmAndroidImpl();
            default:
                throw new UnknownAlgorithmException(
                        "Unknown algorithm " + Integer.toHexString(algorithmType));
        }
    }
}
