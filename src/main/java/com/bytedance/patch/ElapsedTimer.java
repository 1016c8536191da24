/*
 * Records the monotonic clock at a step's start and end callbacks, so the step's duration can be
 * read afterwards.
 */
package com.bytedance.patch;

import android.os.SystemClock;

import com.bytedance.diff.core.step.StepManager;

/**
 * 耗时统计
 */
public class ElapsedTimer implements StepManager.StepListener {

    public long startTime = -1;
    public long endTime = -1;

    @Override
    public void onStart() {
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onEnd() {
        endTime = SystemClock.elapsedRealtime();
    }

    public boolean isComplete() {
        // -1 marks an unset timestamp; PatchRequest reads the duration only after this returns
        // true.
        return startTime != -1 && endTime != -1;
    }

    public long getElapsedTime() {
        return endTime - startTime;
    }
}
