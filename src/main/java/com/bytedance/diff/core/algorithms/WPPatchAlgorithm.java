/*
 * Applies a binary diff by handing a native routine the old file path, the patch file path, the
 * output path, a 64 MiB buffer cap, and where the diff payload sits inside the patch file. A
 * nonzero native result becomes a DiffFilePatchException. Subclasses inherit both patch and the
 * WP0000 algorithm code.
 */
package com.bytedance.diff.core.algorithms;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.DiffFile;
import com.bytedance.diff.core.FormatConstants;
import com.bytedance.diff.core.exception.DiffFilePatchException;
import com.bytedance.diff.core.utils.FileUtils;

import java.io.File;

/**
 * 通过 native 方法执行二进制 patch
 */
public abstract class WPPatchAlgorithm implements IPatchAlgorithm{
    // 传给 native patch 的最大缓冲区大小 (64M)
    public final static int maxBufferSize = 1024 * 1024 * 64;

    public native static int patchNative(
            @NonNull final String oldFileName,@NonNull final String patchFileName, @NonNull final String newFileName, final int maxBufferSize,
            final int diffDataOffset, final long diffDataLength);

    @Override
    public void patch(@NonNull File oldFile, @NonNull DiffFile diffFile, @NonNull File outputNewFile) {
        DiffFile.BinaryDiffData diffData = diffFile.getBinaryDiffData();
        FileUtils.prepareFile(outputNewFile);
        // The payload is located by the diff data's int offset and long size, so the native call
        // works on a region of the whole patch file.
        final int result = patchNative(
                oldFile.getAbsolutePath(), diffFile.getFile().getAbsolutePath(),
                outputNewFile.getAbsolutePath(),
                maxBufferSize,diffData.getOffset(),diffData.getSize());

        // Zero means success; any other code is carried into the exception message as
        // algorithmCode.
        if (result != 0) {
            throw new DiffFilePatchException(diffFile,outputNewFile,result);
        }
    }

    @Override
    public int getAlgorithm() {
        return FormatConstants.ALGORITHM_WP0000;
    }
}
