// Stand-in for the monitoring SDK's SDKMonitor, which no registry serves. It sends nothing over
// the network: each event becomes one android.util.Log line.
package com.bytedance.framwork.core.sdkmonitor;

import android.util.Log;

import org.json.JSONObject;

public class SDKMonitor {

    public static final String TAG = "SDKMonitor";

    // the header given to SDKMonitorUtils.initMonitor for this monitor's aid
    JSONObject header = new JSONObject();

    public void monitorStatusAndEvent(String serviceName, int status, JSONObject category,
            JSONObject metric, JSONObject extra) {
        Log.i(TAG, "service=" + serviceName + " status=" + status + " category=" + category
                + " metric=" + metric + " extra=" + extra + " device_id=" + header.optString("device_id"));
    }
}
