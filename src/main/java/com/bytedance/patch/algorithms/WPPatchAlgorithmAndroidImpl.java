/*
 * Loads the native "wppatch" library once when this class initializes, before any WP patch
 * algorithm instance is used.
 */
package com.bytedance.patch.algorithms;

import com.bytedance.diff.core.algorithms.WPPatchAlgorithm;
import com.bytedance.patch.PatchLibraryLoader;

public class WPPatchAlgorithmAndroidImpl extends WPPatchAlgorithm {

    static {
        PatchLibraryLoader.getInstance().loadLibrary("wppatch");
    }
}
