/*
 * Robolectric test that asks ReadiPackage for its native modules on a bridge context and calls
 * each one as JavaScript would. It takes the modules by position, so it depends on the order
 * createNativeModules returns. Effects are checked through Robolectric shadows of the audio and
 * power managers and through DataLayerStandIn for data items. RecordingPromise records how the
 * token calls settle, and the main looper is idled before each check so the settling listeners can
 * run.
 */
package fun.readi.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import androidx.test.core.app.ApplicationProvider;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.wearable.DataMap;
import fun.readi.stubs.DataLayerStandIn;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Also the example of React Native's part: the host builds a ReactApplicationContext (here the
 * bridge one), asks ReadiPackage for its modules, and JavaScript calls each module's methods.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadiPackageTest {

    /** Records how JavaScript's promise was settled. */
    static final class RecordingPromise implements Promise {
        /**
         * Becomes true on resolve; the resolved value is not kept.
         */
        boolean resolved;
        String rejectCode;
        @Override public void resolve(Object value) { resolved = true; }
        @Override public void reject(String code, String message) { rejectCode = code; }
        @Override public void reject(String code, Throwable e) { rejectCode = code; }
        @Override public void reject(String code, String message, Throwable e) { rejectCode = code; }
        /**
         * Rejections without a code record "?", so a test can still tell that the promise was
         * rejected.
         */
        @Override public void reject(Throwable e) { rejectCode = "?"; }
        @Override public void reject(Throwable e, WritableMap userInfo) { rejectCode = "?"; }
        @Override public void reject(String code, WritableMap userInfo) { rejectCode = code; }
        @Override public void reject(String code, Throwable e, WritableMap userInfo) { rejectCode = code; }
        @Override public void reject(String code, String message, WritableMap userInfo) { rejectCode = code; }
        @Override public void reject(String code, String message, Throwable e, WritableMap userInfo) { rejectCode = code; }
        @Override @Deprecated public void reject(String message) { rejectCode = "?"; }
    }

    @Test
    public void eachModuleMethodWorksThroughThePackage() {
        Context context = ApplicationProvider.getApplicationContext();
        // Cleared first so data items from earlier tests do not affect the token checks.
        DataLayerStandIn.reset();
        List<NativeModule> modules = new ReadiPackage().createNativeModules(new BridgeReactContext(context));
        // The casts fail if the package returns its modules in another order.
        AudioFocusModule audio = (AudioFocusModule) modules.get(0);
        WakeLockModule wakeLock = (WakeLockModule) modules.get(1);
        WearTokenModule wear = (WearTokenModule) modules.get(2);

        AudioManager audioManager = context.getSystemService(AudioManager.class);
        audio.requestFocus();
        // The focus request must ask for a transient gain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        audio.abandonFocus();
        assertTrue(shadowOf(audioManager).getLastAbandonedAudioFocusRequest() != null);

        wakeLock.acquire();
        // The second acquire checks that, after one release, the latest wake lock is no longer
        // held.
        wakeLock.acquire();
        PowerManager.WakeLock held = ShadowPowerManager.getLatestWakeLock();
        assertTrue(held.isHeld());
        wakeLock.release();
        assertFalse(held.isHeld());

        RecordingPromise pushed = new RecordingPromise();
        wear.pushToken("phone-session-token", pushed);
        // Idling the main looper lets the listeners that settle the promise run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pushed.resolved);
        // The token is stored as a serialized DataMap under the key "token" at the auth token
        // path.
        assertEquals("phone-session-token",
            DataMap.fromByteArray(DataLayerStandIn.dataAt("/readi/auth/token")).getString("token"));

        RecordingPromise cleared = new RecordingPromise();
        wear.clearToken(cleared);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cleared.resolved);
        // After clearToken, no data remains at that path.
        assertNull(DataLayerStandIn.dataAt("/readi/auth/token"));
    }
}
