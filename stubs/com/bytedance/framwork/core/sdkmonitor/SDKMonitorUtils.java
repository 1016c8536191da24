// Stand-in for the monitoring SDK's SDKMonitorUtils, which no registry serves. It reports nothing
// over the network: SDKMonitor writes each event to android.util.Log.
package com.bytedance.framwork.core.sdkmonitor;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SDKMonitorUtils {

    private static final Map<String, SDKMonitor> monitors = new HashMap<>();

    /**
     * Only the real SDK fetches its settings from these urls; the stand-in ignores them.
     */
    public static void setConfigUrl(String aid, List<String> urls) {
    }

    /**
     * Only the real SDK reports to these urls; the stand-in ignores them.
     */
    public static void setDefaultReportUrl(String aid, List<String> urls) {
    }

    public static synchronized void initMonitor(Context context, String aid, JSONObject header, Object callback) {
        getInstance(aid).header = header;
    }

    public static synchronized SDKMonitor getInstance(String aid) {
        SDKMonitor monitor = monitors.get(aid);
        if (monitor == null) {
            monitor = new SDKMonitor();
            monitors.put(aid, monitor);
        }
        return monitor;
    }
}
