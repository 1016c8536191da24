/*
 * Collects Versioned items, skipping nulls, and reports the highest version among them, never
 * below 1.
 */
package com.bytedance.diff.core.compat;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

public class CompatVersionSet {

    // 当前支持版本的集合
    public final Set<Versioned> items = new HashSet<>();

    public void add(@Nullable Versioned versioned) {
        if (versioned == null) {
            return;
        }
        items.add(versioned);
    }

    /**
     * @return 返回集合中的最大版本号
     */
    public int maxVersion() {
        // 默认返回1
        int maxVersion = 1;
        // An empty set, or one whose versions are all 1 or less, yields 1.
        for (Versioned versioned : items) {
            maxVersion = Math.max(maxVersion, versioned.getVersion());
        }
        return maxVersion;
    }

}
