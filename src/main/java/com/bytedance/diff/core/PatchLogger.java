/*
 * Four-level logging interface whose DEFAULT writes to the standard streams. Each implementation
 * drops messages that StringUtils.isEmpty reports as empty and prints the rest as tag:message.
 */
package com.bytedance.diff.core;

import com.bytedance.diff.core.utils.StringUtils;

public interface PatchLogger {

    PatchLogger DEFAULT = new ConsoleLogger();

    void verbose(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);

    class ConsoleLogger implements PatchLogger {

        @Override
        public void verbose(String tag, String msg) {
            if (StringUtils.isEmpty(msg)) {
                return;
            }

            System.out.println(tag + ":" + msg);
        }

        @Override
        public void info(String tag, String msg) {
            if (StringUtils.isEmpty(msg)) {
                return;
            }

            System.out.println(tag + ":" + msg);
        }

        @Override
        public void warn(String tag, String msg) {
            if (StringUtils.isEmpty(msg)) {
                return;
            }

            // Wraps the line in ANSI escape codes for yellow underlined text, then resets the
            // styling.
            System.out.println((char) 0x1B + "[33;4m" + tag + ":" + msg + (char) 0x1B + "[0m");
        }

        @Override
        public void error(String tag, String msg) {
            if (StringUtils.isEmpty(msg)) {
                return;
            }

            // Red text, written to standard error instead of standard output.
            System.err.println((char) 0x1B + "[31m" + tag + ":" + msg + (char) 0x1B +"[0m");
        }
    }
}
