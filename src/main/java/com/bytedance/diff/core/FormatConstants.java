/*
 * Byte offsets and codes for the diff header described in DiffFile. Each field is a 4-byte integer
 * at the offset named here.
 */
package com.bytedance.diff.core;

public class FormatConstants {

    /**
     * DiffFileReader.checkMagic compares these byte by byte with the first four bytes of the file.
     */
    public static final byte[] MAGIC = new byte[]{'d', 'i', 'f', 'f'};

    public static final int HEADER_SIZE = 64;
    public static final int FILE_START_OFFSET = 0;

    public static final int VERSION_OFFSET = 4;
    public static final int MIN_SDK_OFFSET = 8;
    public static final int FLAGS_OFFSET = 12;
    public static final int ALGORITHM_OFFSET = 16;

    public static final int OLD_VERIFY_OFFSET = 20;
    public static final int NEW_VERIFY_OFFSET = 24;

    /**
     * 规范{@link com.bytedance.diff.core.extra.ExtraInfoParser}
     */
    public static final int EXTRA_INFO_OFFSET = 28;

    /**
     * Works out to 60, the last 4 bytes of the 64-byte header, placed after the reserved area.
     */
    public static final int BINARY_DATA_OFFSET_POINTER = HEADER_SIZE - 4;

    public static final String DIFF_SUFFIX = ".diff";

    /**
     * diff format used
     */
    public static final int SUPPORTED_VERSION = 1;

    /***************************** 合并算法start *******************************/
    public static final int ALGORITHM_WP0000 = 1 << 16;
    /**
     * All three algorithm values equal 65536, which is bit 16.
     */
    public static final int ALGORITHM_WP0000_MASK = 0x0001_0000;
    public static final int ALGORITHM_WP0000_FLAG = 1 << 16;
    /***************************** 合并算法end *******************************/

    public static final int DEFAULT_FLAG_A = 1;
    public static final int DEFAULT_FLAG_B = 1;
}
