/*
 * Keeps a list of listeners for each step tag, in the order they were added. notifyStep calls
 * onStart on each listener of a tag for STEP_BEFORE, or onEnd for STEP_AFTER.
 */
package com.bytedance.diff.core.step;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells the listeners of a step tag when that step starts ("step_before") and ends ("step_after").
 */
public class StepManager {

    public static final String STEP_BEFORE = "step_before";
    public static final String STEP_AFTER = "step_after";

    /**
     * Maps a tag to its listeners. An entry is created on the first addStepListener for that tag
     * and is never removed.
     */
    public final Map<String, List<StepListener>> listeners = new HashMap<>();

    public void addStepListener(@NonNull String stepTag, @NonNull StepListener listener) {
        List<StepListener> tagListeners = listeners.get(stepTag);
        if (tagListeners == null) {
            tagListeners = new ArrayList<>();
            listeners.put(stepTag, tagListeners);
        }
        // Nothing checks for duplicates, so a listener added twice for the same tag is called
        // twice on each notify.
        tagListeners.add(listener);
    }

    public void notifyStep(@NonNull String stepTag, @NonNull String step) {
        List<StepListener> tagListeners = listeners.get(stepTag);
        // A tag with no listeners makes notifyStep a no-op.
        if (tagListeners == null) {
            return;
        }
        for (StepListener listener : tagListeners) {
            // Any step string other than the two constants walks the list but calls no listener.
            if (STEP_BEFORE.equals(step)) {
                listener.onStart();
            } else if (STEP_AFTER.equals(step)) {
                listener.onEnd();
            }
        }
    }

    public interface StepListener {
        void onStart();

        void onEnd();
    }
}
