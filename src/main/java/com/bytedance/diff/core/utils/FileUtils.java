/*
 * Static file helpers: temp file creation, a streaming copy, and preparing or deleting a path,
 * including whole folder trees.
 */
package com.bytedance.diff.core.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    @NonNull
    public static File createTempFile(@NonNull String prefix, @NonNull String suffix, @Nullable File dir) throws IOException {
        return File.createTempFile(prefix, suffix, dir);
    }

    public static void copyFile(@NonNull File from, @NonNull File to) throws IOException {
        // Writing to `to` creates it or truncates it. Try-with-resources closes both streams even
        // when a read or write throws.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Makes the parent folders and removes any old file at that path, ready to be written.
     */
    public static void prepareFile(@NonNull File file) {
        // getAbsoluteFile keeps a bare relative name such as "out.apk" from yielding a null
        // parent; its parent becomes the working directory.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        // Deletes before writing, so a folder at that path is removed with everything in it.
        deleteFile(file);
    }

    public static void mkdirs(@NonNull File dir) {
        if (!dir.isDirectory()) {
            // The boolean from mkdirs is not checked. A folder that can't be made only shows up
            // later, when the file is opened for writing.
            dir.mkdirs();
        }
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteFile(@Nullable File file) {
        if (file == null) {
            return;
        }
        // listFiles returns null for a plain file, a missing path or an unreadable folder, so only
        // readable folders recurse. Children go first because a folder must be empty before it can
        // be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
