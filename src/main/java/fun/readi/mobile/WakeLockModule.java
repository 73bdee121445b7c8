/*
 * Lets JavaScript keep the CPU running while the screen is off. It uses one partial wake lock,
 * built on the first acquire and shared with release.
 */
package fun.readi.mobile;

import android.content.Context;
import android.os.PowerManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Holds a PARTIAL_WAKE_LOCK so the CPU stays awake even when the screen turns
 * off.
 */
public class WakeLockModule extends ReactContextBaseJavaModule {
    private PowerManager.WakeLock wakeLock;

    WakeLockModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "WakeLockModule";
    }

    @ReactMethod
    public void acquire() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getReactApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "readi:coaching-wake-lock");
        }
        // Wake locks count acquisitions by default, so skipping a lock that is already held means
        // one release frees it even after repeated acquire calls.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @ReactMethod
    public void release() {
        // Does nothing before the first acquire, or when the lock has already been released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
