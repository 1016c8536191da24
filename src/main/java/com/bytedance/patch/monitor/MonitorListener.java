/*
 * Lets a caller receive each MonitorEvent through a single onEvent callback.
 */
package com.bytedance.patch.monitor;

public interface MonitorListener {

    void onEvent(MonitorEvent event);
}
