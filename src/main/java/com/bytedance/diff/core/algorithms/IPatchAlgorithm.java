package com.bytedance.diff.core.algorithms;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.DiffFile;

import java.io.File;

/**
 * 二进制文件 patch 接口
 */
public interface IPatchAlgorithm {

    /**
     * 执行 patch 操作
     *
     * @param oldFile        旧文件
     * @param patchFile      差分文件
     * @param outputNewFile  输出的新文件
     */
    void patch(@NonNull File oldFile, @NonNull DiffFile patchFile, @NonNull File outputNewFile);

    /**
     * 该算法对应的 {@link DiffFile} 的 algorithm 值
     *
     * @return 返回算法对应的 algorithm int 值
     */
    int getAlgorithm();

}
