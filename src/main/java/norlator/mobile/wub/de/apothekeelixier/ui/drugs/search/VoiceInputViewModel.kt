/*
 * Drives speech input through the platform SpeechRecognizer and turns its callbacks into LiveData
 * for the voice dialog. onMicClicked starts or stops listening. The recognizer then calls
 * onReadyForSpeech (LISTENING), onEndOfSpeech (RECOGNIZING), and finally onResults or onError
 * (RESULTS or IDLE). The listening flag changes together with the state. A single recognizer is
 * created on first use, kept for later taps and destroyed in onCleared.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import java.util.Locale
import javax.inject.Inject

/**
 * Voice input for the drug search with the device's speech recognizer (German): its state, the
 * loudness while listening, and the recognised phrases. A tap on the microphone starts listening,
 * or stops it.
 */
class VoiceInputViewModel @Inject constructor(private val application: Application) : ViewModel(), RecognitionListener {

    /**
     * IDLE before any attempt and after a failure; RESULTS also covers an empty list when nothing
     * matched.
     */
    enum class RecognitionState { IDLE, LISTENING, RECOGNIZING, RESULTS }

    private val recognitionState = MutableLiveData<RecognitionState>().apply { value = RecognitionState.IDLE }
    /**
     * A one-shot event that fires when recognition is unavailable, or when it fails for a reason
     * other than no match or timeout.
     */
    private val recognitionFailed = LiveEvent<Unit>()
    private val listening = MutableLiveData<Boolean>().apply { value = false }
    private val amplitude = MutableLiveData<Float>()
    /**
     * The phrases of the last attempt, at most MAX_RESULTS as requested from the recognizer; empty
     * after a no-match or a timeout.
     */
    private val results = MutableLiveData<MutableList<String>>()

    private var recognizer: SpeechRecognizer? = null

    fun recognitionState(): LiveData<RecognitionState> = recognitionState

    fun recognitionFailed(): LiveData<Unit> = recognitionFailed

    fun isListening(): LiveData<Boolean> = listening

    fun amplitude(): LiveData<Float> = amplitude

    fun results(): LiveData<MutableList<String>> = results

    fun onMicClicked() {
        // A second tap while listening ends the input; the recognizer still delivers its results
        // or error through the callbacks below.
        if (listening.value == true) {
            recognizer?.stopListening()
            return
        }
        // Checked before a recognizer is created, so a device without a recognition service only
        // fires the failure event.
        if (!SpeechRecognizer.isRecognitionAvailable(application)) {
            recognitionFailed.call()
            return
        }
        // Created lazily and reused; this view model registers itself as the listener once, when
        // the recognizer is made.
        val speech = recognizer ?: SpeechRecognizer.createSpeechRecognizer(application).also {
            it.setRecognitionListener(this)
            recognizer = it
        }
        // Asks for free-form German speech and up to five alternatives.
        speech.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.GERMANY.toLanguageTag())
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_RESULTS)
        )
    }

    override fun onReadyForSpeech(params: Bundle?) {
        listening.value = true
        recognitionState.value = RecognitionState.LISTENING
    }

    override fun onBeginningOfSpeech() {}

    override fun onRmsChanged(rmsdB: Float) {
        // rmsdB is passed on unscaled; observers decide how to show it.
        amplitude.value = rmsdB
    }

    override fun onBufferReceived(buffer: ByteArray?) {}

    override fun onEndOfSpeech() {
        listening.value = false
        recognitionState.value = RecognitionState.RECOGNIZING
    }

    /** No match gives an empty result list; any other error ends the voice input. */
    override fun onError(error: Int) {
        listening.value = false
        // A no-match and a speech timeout both end in RESULTS with an empty list, so the dialog
        // gets no failure event for them.
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            results.value = mutableListOf()
            recognitionState.value = RecognitionState.RESULTS
        } else {
            recognitionState.value = RecognitionState.IDLE
            recognitionFailed.call()
        }
    }

    override fun onResults(bundle: Bundle?) {
        listening.value = false
        // A missing bundle or key also gives an empty list, never null.
        results.value = bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.toMutableList() ?: mutableListOf()
        recognitionState.value = RecognitionState.RESULTS
    }

    override fun onPartialResults(partialResults: Bundle?) {}

    override fun onEvent(eventType: Int, params: Bundle?) {}

    override fun onCleared() {
        // Releases the recognizer; the reference is cleared so that a later call cannot reach a
        // destroyed instance.
        recognizer?.destroy()
        recognizer = null
        super.onCleared()
    }

    private companion object {
        const val MAX_RESULTS = 5
    }
}
