/*
 * Collects the context, user id and an optional device id; build initialises the monitor reporter
 * and then creates a PatchRequest for the given files.
 */
package com.bytedance.patch;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bytedance.patch.monitor.SdkMonitorReporter;

import java.io.File;

public class PatchRequestBuilder {

    public final Context context;

    public final String userId;

    public String deviceId;

    public PatchRequestBuilder(@NonNull Context context, @NonNull String userId) {
        this.context = context;
        this.userId = userId;
    }

    @NonNull
    public PatchRequestBuilder setDeviceId(@NonNull String did) {
        this.deviceId = did;
        return this;
    }

    @NonNull
    public PatchRequest build(@NonNull File oldFile, @NonNull File diffFile, @NonNull File newFile) {
        // A missing device id becomes an empty string so the reporter's init never receives null;
        // init runs again on every build call.
        if (deviceId == null) {
            deviceId = "";
        }
        // 初始化监控上报
        SdkMonitorReporter.getInstance().init(context, deviceId);
        return new PatchRequest(context, userId, oldFile, diffFile, newFile);
    }
}
