/*
 * Returns the bytes available to the app on the data partition as available blocks times block
 * size, e.g. 1000 × 4096 = 4096000.
 */
package com.bytedance.patch.util;

import android.os.Environment;
import android.os.StatFs;

public class DiskSpaceUtils {

    public static long getAvailableDataSize() {
        final StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stats.getBlockSizeLong();
        long availableBlocks = stats.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }
}
