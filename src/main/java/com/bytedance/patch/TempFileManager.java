/*
 * Owns the cache subdirectory used for patch temp files and prunes it on a throttle. cleanIfDue is
 * called after each patch and runs at most once per hour of monotonic time. It lists the top-level
 * entries whose modification time is at least two hours old and hands them to a single background
 * thread for deletion, so the caller never waits on file removal.
 */
package com.bytedance.patch;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.bytedance.diff.core.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TempFileManager {

    public static final String TEMP_DIR_NAME = "diff-patch-temp";
    public static final int CLEAN_INTERVAL_MS = 3600 * 1000; // 1 hour
    public static final int JUNK_AGE_MS = 2 * 3600 * 1000; // 2 hours

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    public static volatile TempFileManager instance;
    public ExecutorService executor;
    public long lastCleanTime;

    public static TempFileManager getInstance() {
        if (instance == null) {
            synchronized (TempFileManager.class) {
                if (instance == null) {
                    instance = new TempFileManager();
                }
            }
        }
        return instance;
    }

    @NonNull
    private ExecutorService getExecutor() {
        if (executor == null) {
            // A single worker thread, so queued deletions run one after another in the order they
            // were submitted.
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    @NonNull
    private List<File> listJunkFiles(@NonNull File parent) {
        List<File> junkFiles = new ArrayList<>();
        File[] files = parent.listFiles();
        if (files == null || files.length == 0) {
            return junkFiles;
        }
        long currentTime = System.currentTimeMillis();
        for (File file : files) {
            // Age uses wall-clock time because lastModified is wall-clock. For example, a file
            // last modified 3 hours ago gives 10,800,000 ms, which is at least JUNK_AGE_MS of
            // 7,200,000, so the file is listed.
            long interval = currentTime - file.lastModified();
            if (interval >= JUNK_AGE_MS) {
                junkFiles.add(file);
            }
        }
        return junkFiles;
    }

    private void deleteFiles(@NonNull List<File> junkFiles) {
        if (junkFiles.size() == 0) {
            return;
        }
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (File file : junkFiles) {
                    FileUtils.deleteFile(file);
                }
            }
        });
    }

    public File getTempDir(@NonNull Context context) {
        // Sits under the app cache dir; mkdirs is called on every request so the directory is
        // recreated if it was removed.
        File tempDir = new File(context.getCacheDir(), TEMP_DIR_NAME);
        FileUtils.mkdirs(tempDir);
        return tempDir;
    }

    public void cleanIfDue(@NonNull Context context) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastCleanTime >= CLEAN_INTERVAL_MS) {
            List<File> junkFiles = listJunkFiles(getTempDir(context));
            deleteFiles(junkFiles);
            // Updated only when a cleanup runs, so cleanup happens once CLEAN_INTERVAL_MS has
            // passed since the previous cleanup, however often patches come.
            lastCleanTime = now;
        }
    }
}
