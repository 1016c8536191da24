/*
 * Renders printStackTrace output, including any causes, into a String, for example for
 * MonitorEvent's stack_trace extra.
 */
package com.bytedance.diff.core.utils;

import androidx.annotation.NonNull;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtils {

    @NonNull
    public static String getStackTraceString(@NonNull Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
