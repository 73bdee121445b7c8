/*
 * Gives JavaScript two calls that take and give back transient audio focus for spoken audio. Both
 * calls share one lazily built focus request, so a later abandon releases the same request that
 * was granted. requestFocus must run before abandonFocus has any effect.
 */
package fun.readi.mobile;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Requests and abandons android.media.AudioFocusRequest with
 * AUDIOFOCUS_GAIN_TRANSIENT for spoken audio.
 */
public class AudioFocusModule extends ReactContextBaseJavaModule {
    /**
     * Fetched on the first requestFocus call and kept for later calls.
     */
    private AudioManager audioManager;
    /**
     * Built once and reused, because abandonAudioFocusRequest must receive the same request object
     * that was passed to requestAudioFocus.
     */
    private AudioFocusRequest focusRequest;

    AudioFocusModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "AudioFocusModule";
    }

    @ReactMethod
    public void requestFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) getReactApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        }
        if (focusRequest == null) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            focusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .build();
        }
        // Runs on every call, even when the request already existed from an earlier call.
        audioManager.requestAudioFocus(focusRequest);
    }

    @ReactMethod
    public void abandonFocus() {
        // Does nothing if requestFocus has never run, since both fields are still null then.
        if (audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
    }
}
