package com.google.android.wearable.compat;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Wear OS shared library's ambient controller (the watch's system library
 * com.google.android.wearable), which the test host lacks; used only by tests and the start runner.
 * androidx.wear's AmbientLifecycleObserver drives it; {@link #enterAmbient()} and
 * {@link #exitAmbient()} play the system's part for the activity created last.
 */
public class WearableActivityController {
    private static WearableActivityController current;

    /** Receives the ambient transitions; the names are the ones androidx.wear looks up. */
    public abstract static class AmbientCallback {
        public void onEnterAmbient(Bundle ambientDetails) {}

        public void onExitAmbient() {}
    }

    private final AmbientCallback callback;

    public WearableActivityController(String tag, Activity activity, AmbientCallback callback) {
        this.callback = callback;
        current = this;
    }

    /** The watch enters ambient mode (no burn-in protection, no low-bit ambient). */
    public static void enterAmbient() {
        if (current != null) current.callback.onEnterAmbient(new Bundle());
    }

    /** The watch leaves ambient mode. */
    public static void exitAmbient() {
        if (current != null) current.callback.onExitAmbient();
    }

    public void onCreate() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {
        if (current == this) current = null;
    }

    public void setAmbientEnabled() {}
}
