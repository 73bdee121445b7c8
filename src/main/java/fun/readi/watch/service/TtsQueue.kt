package `fun`.readi.watch.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages text-to-speech playback. Holds a FIFO queue of utterance
 * strings, drains them sequentially via Android's [TextToSpeech]
 * engine, and requests/releases audio focus as needed.
 */
class TtsQueue private constructor(
    private val tts: TextToSpeech,
    private val audioManager: AudioManager?,
    private val focusRequest: AudioFocusRequest?,
) {

    /** Data for a single queued utterance. */
    private data class QueuedUtterance(
        val text: String,
        val priority: String,
        val type: String,
    )

    /**
     * These use concurrent types and volatile flags because callers and the TTS progress callbacks
     * can run on different threads.
     */
    private val queue = ConcurrentLinkedQueue<QueuedUtterance>()
    /**
     * This is true from speak() until the queue runs empty, a pause or a mute. While it is true,
     * enqueue leaves the next item to onDone.
     */
    private val isSpeaking = AtomicBoolean(false)
    private val utteranceCounter = AtomicInteger(0)

    @Volatile
    private var hasAudioFocus = false
    @Volatile
    private var isInitialized = false
    @Volatile
    private var isPaused = false
    @Volatile
    private var isMuted = false
    @Volatile
    private var isShutdown = false
    @Volatile
    private var pendingLocale: Locale = Locale.US

    private val _latestMessage = MutableStateFlow<String?>(null)
    val latestMessage: StateFlow<String?> = _latestMessage.asStateFlow()

    /**
     * Enqueue [message] for playback.
     *
     * @param message the text to speak
     * @param priority `"high"` or `"medium"` (default); a high-priority
     *   message drops queued `"landmark"` utterances
     * @param type the utterance category, `"insight"` by default
     */
    fun enqueue(message: String, priority: String = "medium", type: String = "insight") {
        if (isShutdown) return

        if (priority == "high") {
            // Drop queued landmark utterances ahead of a high-priority one.
            // FIFO order is otherwise preserved.
            val before = queue.size
            queue.removeAll { it.type == "landmark" }
            val dropped = before - queue.size
            if (dropped > 0) {
                Log.d(TAG, "Dropped $dropped queued landmark utterances ahead of high-priority $type")
            }
        }

        queue.add(QueuedUtterance(message, priority, type))
        // This is set even when paused or muted, so it shows the last enqueued message rather than
        // the last one spoken.
        _latestMessage.value = message

        if (!isPaused && !isSpeaking.get()) {
            drainQueue()
        }
    }

    /**
     * Set the TTS language for subsequent utterances.
     *
     * @param localeTag a language tag such as `"en"`, `"en-US"`,
     *   `"pt"`, or `"pt-BR"`. Tags that begin with `"pt"` map to
     *   pt-BR; anything else (including `"en"`) maps to [Locale.US].
     */
    fun setLocale(localeTag: String) {
        val resolved = parseLocaleTag(localeTag)
        pendingLocale = resolved
        // Before init, onTtsInit applies pendingLocale instead.
        if (isInitialized && !isShutdown) {
            tts.language = resolved
        }
    }

    private fun parseLocaleTag(tag: String): Locale = when {
        // The match is a case-insensitive prefix, so "PT-PT" also maps to pt-BR.
        tag.startsWith("pt", ignoreCase = true) -> Locale("pt", "BR")
        tag.startsWith("en", ignoreCase = true) -> Locale.US
        else -> Locale.US
    }

    /**
     * Globally pause / resume playback. When paused, [enqueue] still
     * accepts new items but they will not be spoken until unpaused.
     */
    fun setPaused(paused: Boolean) {
        isPaused = paused
        if (paused) {
            // The cut-off utterance was already polled and is not requeued. Resuming starts with
            // the next item.
            tts.stop()
            isSpeaking.set(false)
        } else {
            drainQueue()
        }
    }

    /** Whether TTS is currently muted. */
    fun isMuted(): Boolean = isMuted

    /**
     * Globally mute / unmute TTS. When muted, utterances are consumed
     * from the queue but discarded (not spoken or queued for later).
     */
    fun setMuted(muted: Boolean) {
        isMuted = muted
        if (muted) {
            // The current utterance is cut off and lost, the same as with a pause.
            tts.stop()
            isSpeaking.set(false)
        } else {
            drainQueue()
        }
    }

    /**
     * Shut down the TTS engine, release audio focus, and clear the queue.
     * After calling this, [enqueue] calls are no-ops.
     */
    fun shutdown() {
        // A repeat call does nothing, so the engine is never shut down twice.
        if (isShutdown) return
        isShutdown = true

        tts.stop()
        tts.shutdown()
        releaseAudioFocus()
        queue.clear()
        isSpeaking.set(false)
        _latestMessage.value = null
    }

    /**
     * Called by the TTS init listener when the engine is ready.
     * Configures language and progress listener, then drains any
     * utterances enqueued before initialization.
     */
    internal fun onTtsInit(status: Int) {
        // Init can finish after shutdown, and then the engine is left unconfigured.
        if (isShutdown) return
        if (status == TextToSpeech.SUCCESS) {
            tts.language = pendingLocale
            tts.setOnUtteranceProgressListener(utteranceListener)
            isInitialized = true
            drainQueue()
        } else {
            Log.e(TAG, "TTS init failed with status: $status")
        }
    }

    internal val utteranceListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
            // No-op; speaking state is already set when we call speak().
        }

        // Each finished or failed utterance starts the next one, so items play one at a time.
        override fun onDone(utteranceId: String?) {
            drainQueue()
        }

        @Suppress("OVERRIDE_DEPRECATION")
        @Deprecated("Deprecated in API 21, but must be overridden for API 30 compat")
        override fun onError(utteranceId: String?) {
            Log.d(TAG, "TTS utterance error: $utteranceId")
            drainQueue()
        }
    }

    /**
     * Drain the next item from [queue] and call [TextToSpeech.speak].
     * A no-op if paused, not yet initialized, or shut down; while muted,
     * queued items are discarded.
     */
    private fun drainQueue() {
        // Queued items wait until init, unpause or unmute calls this again.
        if (!isInitialized || isPaused || isShutdown) return

        while (true) {
            val next = queue.poll()
            if (next == null) {
                // Focus is released only when the queue is empty, so it stays held across
                // back-to-back utterances.
                releaseAudioFocus()
                isSpeaking.set(false)
                // An enqueue that still saw the flag set left its message to this loop.
                if (queue.isEmpty()) return
                continue
            }

            // Muted items are consumed and dropped, and are never kept for later.
            if (isMuted) {
                continue
            }

            isSpeaking.set(true)
            // Focus is requested only when it is not held. A denied request does not stop speech.
            acquireAudioFocus()

            val utteranceId = "utterance_${utteranceCounter.incrementAndGet()}"
            // QUEUE_FLUSH replaces anything the engine still holds, so order comes from this queue
            // alone.
            val result = tts.speak(next.text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            // A failed speak moves on to the next item, so the queue does not stall.
            if (result == TextToSpeech.ERROR) {
                Log.d(TAG, "tts.speak() returned ERROR for: $utteranceId")
                continue
            }
            return
        }
    }

    private fun acquireAudioFocus() {
        if (!hasAudioFocus && audioManager != null && focusRequest != null) {
            val result = audioManager.requestAudioFocus(focusRequest)
            hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        }
    }

    private fun releaseAudioFocus() {
        if (hasAudioFocus && audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest)
            hasAudioFocus = false
        }
    }

    companion object {
        private const val TAG = "TtsQueue"

        /**
         * Create a fully wired [TtsQueue] backed by the real Android
         * TTS engine and audio focus APIs.
         */
        fun create(context: Context): TtsQueue {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // This asks for transient focus with speech and navigation-guidance attributes, so
            // other audio can resume once focus is abandoned.
            val focusReq = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .build()

            // The engine's init callback refers to the queue that is built from that same engine.
            // With no engine installed it reports failure inside the constructor, before the queue
            // exists, so that status is handed on once the queue is built.
            var queue: TtsQueue? = null
            var earlyStatus: Int? = null
            val tts = TextToSpeech(context) { status ->
                queue?.onTtsInit(status) ?: run { earlyStatus = status }
            }
            queue = TtsQueue(tts, am, focusReq)
            // The same listener is registered again in onTtsInit.
            tts.setOnUtteranceProgressListener(queue.utteranceListener)
            earlyStatus?.let(queue::onTtsInit)
            return queue
        }

        /** Factory for tests that takes a mock TTS engine and no focus request. */
        internal fun createForTest(
            mockTts: TextToSpeech,
            mockAudioManager: AudioManager? = null,
        ): TtsQueue = TtsQueue(mockTts, mockAudioManager, null)
    }

    /** Lets test code trigger the initialization listener with an arbitrary status. */
    internal fun simulateInit(status: Int) = onTtsInit(status)

    /** Lets test code trigger the utterance-done listener directly. */
    internal fun simulateUtteranceDone(utteranceId: String) =
        utteranceListener.onDone(utteranceId)

    /** Lets test code trigger the utterance-error listener directly. */
    internal fun simulateUtteranceError(utteranceId: String) =
        utteranceListener.onError(utteranceId)
}
