/*
 * Hands React Native a fixed list of three native modules (AudioFocusModule, WakeLockModule and
 * WearTokenModule) and no view managers.
 */
package fun.readi.mobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the phone app's native modules with React Native (added to the host's package list).
 */
public class ReadiPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        // Each call builds new module instances, all bound to the same context. Arrays.asList
        // returns a fixed-size list, so nothing can be appended to it.
        return Arrays.asList(
            new AudioFocusModule(context),
            new WakeLockModule(context),
            new WearTokenModule(context));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        // The package exposes no native views, so it returns an empty list.
        return Collections.emptyList();
    }
}
