/*
 * Exposes an integer version that CompatVersionSet compares to find its maximum.
 */
package com.bytedance.diff.core.compat;

public interface Versioned {
    int getVersion();
}
