/*
 * Holds three flag constants, all with the value 1.
 */
package com.bytedance.diff.core;

public class PatchFlags {

    @SuppressWarnings("WeakerAccess") public static final int FLAG_C = 1;

    @SuppressWarnings("WeakerAccess") public static final int FLAG_B = 1;

    @SuppressWarnings("WeakerAccess") public static final int FLAG_A = 1;
}
