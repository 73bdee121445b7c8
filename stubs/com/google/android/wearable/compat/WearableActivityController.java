package com.google.android.wearable.compat;

import android.app.Activity;
import android.os.Bundle;
import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Stand-in for the Wear OS shared library's ambient controller (the watch's system library
 * com.google.android.wearable), which the test host lacks; used only by tests and the start runner.
 * androidx.wear's AmbientLifecycleObserver drives it; the watch never enters ambient mode here.
 */
public class WearableActivityController {
    /** Receives the ambient transitions; the names are the ones androidx.wear looks up. */
    public abstract static class AmbientCallback {
        public void onEnterAmbient(Bundle ambientDetails) {}

        public void onUpdateAmbient() {}

        public void onExitAmbient() {}

        public void onInvalidateAmbientOffload() {}
    }

    public WearableActivityController(String tag, Activity activity, AmbientCallback callback) {}

    public void onCreate() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {}

    public void setAmbientEnabled() {}

    public void setAmbientOffloadEnabled(boolean enabled) {}

    public void setAutoResumeEnabled(boolean enabled) {}

    public boolean isAmbient() {
        return false;
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}
}
