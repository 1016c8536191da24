/*
 * Sends patch monitor events to SDKMonitor under one fixed app id. A lazily created singleton
 * holds the SDKMonitor handle. init registers the config URLs, the report URLs and a JSON device
 * config once. report forwards each event's service name, success flag, category, metrics and
 * extra data.
 */
package com.bytedance.patch.monitor;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bytedance.framwork.core.sdkmonitor.SDKMonitor;
import com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report monitor event via sdk monitor.
 */
public class SdkMonitorReporter {

    public static final String APP_ID = "YOUR_APP_ID";
    public static List<String> CONFIG_URLS = Collections.singletonList("https://monitor.example/monitor/appmonitor/v2/settings");
    public static List<String> REPORT_URLS = Collections.singletonList("https://monitor.example/monitor/collect/");

    /**
     * Double-checked locking in getInstance relies on this field being volatile, so another thread
     * cannot see a partly constructed instance.
     */
    public static volatile SdkMonitorReporter instance = null;
    public volatile SDKMonitor sdkMonitor = null;
    public boolean initialized = false;

    public static SdkMonitorReporter getInstance() {
        if (instance == null) {
            synchronized (SdkMonitorReporter.class) {
                if (instance == null) {
                    instance = new SdkMonitorReporter();
                }
            }
        }
        return instance;
    }

    private SDKMonitor getSdkMonitor() {
        if (sdkMonitor == null) {
            sdkMonitor = SDKMonitorUtils.getInstance(APP_ID);
        }
        return sdkMonitor;
    }

    /**
     * Synchronized with the initialized flag so setup runs at most once; later calls return at the
     * check.
     */
    public synchronized void init(@NonNull Context context, @NonNull String deviceId) {
        if (initialized) return;

        JSONObject config = new JSONObject();
        try {
            config.put("aid", APP_ID);
            config.put("device_id", deviceId);
            config.put("host_aid", APP_ID);
            config.put("channel", "diff-patch");
            config.put("sdk_version_code", 1);
            config.put("sdk_version_name", "1.0.0-alpha.1");
        } catch (Exception ignored) {
        }

        SDKMonitorUtils.setConfigUrl(APP_ID, CONFIG_URLS);
        SDKMonitorUtils.setDefaultReportUrl(APP_ID, REPORT_URLS);
        SDKMonitorUtils.initMonitor(context, APP_ID, config, null);
        initialized = true;
    }

    public void report(@NonNull MonitorEvent event) {
        try {
            String key = event.getServiceName();
            JSONObject metrics = event.getMetric();
            JSONObject category = event.getCategory();
            JSONObject extra = event.getExtra();

            // Success is sent as status 1 and failure as 0; a JSONException thrown while reading
            // the event's JSON drops that event without reporting it.
            getSdkMonitor().monitorStatusAndEvent(key,
                    event.isSuccess() ? 1 : 0,
                    category, metrics, extra);
        } catch (JSONException ignored) {
        }
    }
}
