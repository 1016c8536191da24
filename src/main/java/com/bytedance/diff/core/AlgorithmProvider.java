/*
 * Maps a diff header's algorithm code to the patch implementation for it.
 */
package com.bytedance.diff.core;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.algorithms.IPatchAlgorithm;

public interface AlgorithmProvider {

    @NonNull IPatchAlgorithm getPatchAlgorithm(int algorithmType);
}
