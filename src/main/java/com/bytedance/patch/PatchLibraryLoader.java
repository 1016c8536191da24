/*
 * A process-wide single NativeLibraryLoader whose load hook is System.loadLibrary. A name such as
 * "wppatch" is therefore resolved by the platform's library path rules.
 */
package com.bytedance.patch;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.NativeLibraryLoader;

/**
 * Loads the patch libraries with System.loadLibrary.
 */
public class PatchLibraryLoader extends NativeLibraryLoader {

    public static volatile PatchLibraryLoader instance;

    public static PatchLibraryLoader getInstance() {
        // Double-checked locking: volatile lets a thread that sees a non-null instance also see it
        // fully built, and the lock lets only one thread create it.
        if (instance == null) {
            synchronized (PatchLibraryLoader.class) {
                if (instance == null) {
                    instance = new PatchLibraryLoader();
                }
            }
        }
        return instance;
    }

    @Override
    public void doLoadLibrary(@NonNull String libName) {
        System.loadLibrary(libName);
    }
}
