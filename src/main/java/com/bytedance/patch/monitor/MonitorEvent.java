/*
 * Collects one monitoring record through chained setters and put calls. send hands the whole event
 * to its listener, which can read it back as three JSON objects: category (the put values plus
 * result_code), metric (the putLong values plus a duration) and extra (the tag plus any stack
 * trace).
 */
package com.bytedance.patch.monitor;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.diff.core.utils.ThrowableUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One monitoring event: category values, metrics and extra info, handed to its listener by send().
 */
public class MonitorEvent {

    public String tag;
    public String eventName;
    public MonitorListener listener;
    public int resultCode;
    public boolean success;
    /**
     * -1 marks a time that has not been set. getMetric adds a duration only once endTime differs
     * from -1.
     */
    public long startTime = -1;
    public long endTime = -1;
    public Throwable throwable;
    /**
     * Insertion-ordered maps. Putting a key again replaces its value without moving it.
     */
    public final Map<String, Object> category = new LinkedHashMap<>();
    public final Map<String, Long> metric = new LinkedHashMap<>();

    public MonitorEvent setTag(@NonNull String tag) {
        this.tag = tag;
        return this;
    }

    public MonitorEvent setEventName(@NonNull String eventName) {
        this.eventName = eventName;
        return this;
    }

    public MonitorEvent setListener(@Nullable MonitorListener listener) {
        this.listener = listener;
        return this;
    }

    public MonitorEvent setResultCode(int resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    public MonitorEvent setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    /**
     * Pass SystemClock.elapsedRealtime here so it shares a clock with setEndTime. For example, a
     * start of 1000 and an end of 1250 give a duration of 250 ms.
     */
    public MonitorEvent setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    /**
     * Ends the event now, by the same clock as the start time.
     */
    public MonitorEvent setEndTime() {
        // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes during the
        // event don't skew the duration.
        this.endTime = SystemClock.elapsedRealtime();
        return this;
    }

    public MonitorEvent put(@NonNull String key, @Nullable Object value) {
        category.put(key, value);
        return this;
    }

    public MonitorEvent putLong(@NonNull String key, long value) {
        metric.put(key, value);
        return this;
    }

    public MonitorEvent setThrowable(@Nullable Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    public void send() {
        // With no listener the event is dropped without notice.
        if (listener != null) {
            listener.onEvent(this);
        }
    }

    public String getServiceName() {
        return eventName;
    }

    public boolean isSuccess() {
        return success;
    }

    @NonNull
    public JSONObject getCategory() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : category.entrySet()) {
            // A null value in JSONObject.put removes the key, so categories put with null are left
            // out of the JSON.
            json.put(entry.getKey(), entry.getValue());
        }
        // Added after the put values, so a category key named "result_code" is overwritten by the
        // result code.
        json.put("result_code", resultCode);
        return json;
    }

    /**
     * The putLong values, and the duration once the end time is set.
     */
    @NonNull
    public JSONObject getMetric() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Long> entry : metric.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        if (endTime != -1) {
            // Measured on the elapsedRealtime clock, in milliseconds.
            json.put("duration", endTime - startTime);
        }
        return json;
    }

    @NonNull
    public JSONObject getExtra() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("tag", tag);
        if (throwable != null) {
            // Holds the full trace, including causes, as produced by ThrowableUtils.
            json.put("stack_trace", ThrowableUtils.getStackTraceString(throwable));
        }
        return json;
    }
}
