/*
 * Wraps a platform-specific loader so that each library name is loaded once per instance;
 * subclasses supply doLoadLibrary.
 */
package com.bytedance.diff.core;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads each library at most once.
 */
public abstract class NativeLibraryLoader {

    public final ConcurrentHashMap<String, Boolean> loadedLibraries = new ConcurrentHashMap<>();

    public abstract void doLoadLibrary(@NonNull String libName);

    public void loadLibrary(@NonNull String libName) {
        if (loadedLibraries.containsKey(libName)) {
            return;
        }

        try {
            // A name is recorded only after a successful load, so a failed name is tried again on
            // the next call. Any Throwable, including errors, is rethrown as LibraryLoadException.
            doLoadLibrary(libName);
        } catch (Throwable ex) {
            throw new LibraryLoadException("Failed to load " + libName, ex);
        }

        loadedLibraries.put(libName, true);
    }
}
