/*
 * Sends patch logs to Android Log, prefixing every tag with "VEDiffPatch/" so all SDK output can
 * be filtered together; verbose messages go out at debug priority.
 */
package com.bytedance.patch;

import android.util.Log;

import androidx.annotation.Nullable;

import com.bytedance.diff.core.PatchLogger;
import com.bytedance.diff.core.utils.ThrowableUtils;

/**
 * 增量更新 sdk 日志输出
 */
public class VEDiffPatchLogger implements PatchLogger {

    public static final String TAG_PREFIX = "VEDiffPatch/";

    @Override
    public void verbose(String tag, String msg) {
        Log.d(TAG_PREFIX + tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        Log.i(TAG_PREFIX + tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(TAG_PREFIX + tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        Log.e(TAG_PREFIX + tag, msg);
    }

    /**
     * Static so that code without a logger instance, such as PatchRequest's failure path, can log;
     * the stack trace of a non-null throwable is appended on a new line.
     */
    public static void logError(String tag, String msg, @Nullable Throwable t) {
        if (t != null) {
            msg += "\n" + ThrowableUtils.getStackTraceString(t);
        }
        Log.e(TAG_PREFIX + tag, msg);
    }
}
