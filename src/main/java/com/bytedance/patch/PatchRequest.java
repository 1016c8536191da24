/*
 * Runs one patch job: DiffFilePatcher merges the old package with the diff into the output file
 * while the signature-removal step is timed, then the result is logged, reported as a monitor
 * event and passed to an optional callback. Success and failure both build their event through
 * createEvent, which stamps the user id and the old and diff sizes, and then add their own fields.
 * Every call ends by asking TempFileManager to prune old temp files, whatever the outcome.
 */
package com.bytedance.patch;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.diff.core.AlgorithmProvider;
import com.bytedance.diff.core.DiffFile;
import com.bytedance.diff.core.DiffFilePatcher;
import com.bytedance.diff.core.PatchLogger;
import com.bytedance.diff.core.exception.PatchException;
import com.bytedance.diff.core.utils.FileUtils;
import com.bytedance.patch.algorithms.PatchAlgorithmFactory;
import com.bytedance.patch.monitor.MonitorEvent;
import com.bytedance.patch.monitor.MonitorListener;
import com.bytedance.patch.monitor.SdkMonitorReporter;
import com.bytedance.patch.util.DiskSpaceUtils;

import java.io.File;

public class PatchRequest {

    public static final String TAG = "PatchRequest";
    public static final String EVENT_NAME = "pkg_patch";

    // App 应用上下文
    public final Context context;

    // 当前生效的版本路径
    public final File oldFile;

    // 差量包的文件路径
    public final File diffFile;

    // 合并生成的新版本路径
    public final File outputFile;

    // 当前应用的 userId
    public final String userId;

    // 提供合并算法
    public final AlgorithmProvider algorithm = new PatchAlgorithmFactory();

    // 上报结果监听回调接口
    public final MonitorListener monitorListener = new EventReporter();

    // 这里的作用是计时，删除老版本 apk sign 签名区域的一个处理耗时
    public final ElapsedTimer signatureTimer = new ElapsedTimer();

    // 输出日志至控制台
    public final PatchLogger logger = new VEDiffPatchLogger();

    public PatchRequest(@NonNull Context context, @NonNull String userId, @NonNull File oldFile, @NonNull File diffFile, @NonNull File outputFile) {
        this.context = context;
        this.userId = userId;
        this.oldFile = oldFile;
        this.diffFile = diffFile;
        this.outputFile = outputFile;
    }

    public void patch() {
        patch(null);
    }

    public void patch(@Nullable PatchCallback callback) {
        // Captured before any work, so the logged cost and the reported start time cover both
        // patcher setup and the merge.
        long startTime = SystemClock.elapsedRealtime();
        logger.info(TAG, "start patch oldFile: " + oldFile + "diffFile: " + diffFile + "outputFile: " + outputFile);
        try {
            //1. 配置合并策略
            DiffFilePatcher patcher = new DiffFilePatcher(oldFile, diffFile, outputFile);
            patcher.setLogger(logger);
            patcher.setTempDir(TempFileManager.getInstance().getTempDir(context));

            //2. 添加一个删除老版本 apk sign 签名区域的耗时
            patcher.addStepListener("delete_old_pkg_signature", signatureTimer);

            //3. 执行合并
            patcher.patch(algorithm);

            //4. 数据上报
            onPatchSuccess(startTime, patcher.getDiffFile(), callback);
        } catch (Throwable t) {
            // Throwable is caught, not just Exception, so errors such as running out of memory are
            // also reported and passed to the callback instead of escaping.
            onPatchFailure(startTime, t, callback);
        } finally {
            // Runs on both paths, but the call only schedules deletion once an hour has passed
            // since the previous cleanup.
            TempFileManager.getInstance().cleanIfDue(context);
        }
    }

    // 合并成功回调
    private void onPatchSuccess(long startTime, @NonNull DiffFile diffFile, @Nullable PatchCallback callback) {
        long elapsedTime = SystemClock.elapsedRealtime() - startTime;
        logger.info(TAG, "patch diff file success, cost " + elapsedTime + " ms");
        reportSuccess(startTime, diffFile);
        if (callback != null) {
            callback.onSuccess(diffFile);
        }
    }

    // 合并失败回调
    private void onPatchFailure(long startTime, @NonNull Throwable tr, @Nullable PatchCallback callback) {
        VEDiffPatchLogger.logError(TAG, "Failed to patch diff file", tr);

        // A failed merge may leave a partial output, so the output file is removed; for this
        // reason the new package size appears only in success events.
        FileUtils.deleteFile(outputFile);

        reportFailure(startTime, tr);
        if (callback != null) {
            callback.onFailure(tr);
        }
    }

    private void reportSuccess(long startTime, @NonNull DiffFile diffFile) {
        // Success events add the algorithm string from the diff file and the size of the produced
        // file.
        MonitorEvent event = createEvent(true)
                .setStartTime(startTime)
                .setEndTime()
                .put("algorithms", diffFile.getAlgorithmString())
                .putLong("new_pkg_size", outputFile.length());

        if (signatureTimer.isComplete()) {
            event.putLong("delete_old_pkg_signature", signatureTimer.getElapsedTime());
        }

        event.send();
    }

    private void reportFailure(long startTime, @NonNull Throwable tr) {
        // Failure events carry the error code, the available data space and the throwable, and set
        // no end time.
        createEvent(false)
                .setStartTime(startTime)
                .put("error_code", getErrorCode(tr))
                .putLong("disk_free_size", DiskSpaceUtils.getAvailableDataSize())
                .setThrowable(tr)
                .send();
    }

    private int getErrorCode(@NonNull Throwable tr) {
        // Only PatchException carries a code; any other throwable is reported as 0.
        if (tr instanceof PatchException) {
            return ((PatchException) tr).getErrorCode();
        }
        return 0;
    }

    private MonitorEvent createEvent(boolean success) {
        MonitorEvent event = new MonitorEvent()
                .setTag(TAG)
                .setEventName(EVENT_NAME)
                .setListener(monitorListener);

        if (success) {
            // Result code 0 marks success and 2 marks failure, alongside the boolean success flag.
            event.setResultCode(0).setSuccess(true);
        } else {
            event.setResultCode(2).setSuccess(false);
        }

        event.put("user_id", userId);
        event.putLong("old_pkg_size", oldFile.length());
        event.putLong("diff_pkg_size", diffFile.length());

        return event;
    }

    /**
     * 合并结果上报监听回调接口
     */
    public static class EventReporter implements MonitorListener {
        @Override
        public void onEvent(@NonNull MonitorEvent event) {
            // Forwards each event unchanged to the SdkMonitorReporter singleton, which
            // PatchRequestBuilder.build initialises.
            SdkMonitorReporter.getInstance().report(event);
        }
    }

    // 接口回调
    public interface PatchCallback {
        void onSuccess(@NonNull DiffFile diffFile);

        void onFailure(@NonNull Throwable tr);
    }
}
