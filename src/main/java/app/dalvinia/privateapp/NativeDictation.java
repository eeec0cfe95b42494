/*
 * Runs one speech recognition session at a time on the device and hands only the recognized text
 * to the transcript consumer. start() opens a Recording through the Platform and arms a 60-second
 * deadline. The listener keeps the latest partial text, and a result, error, stop grace period or
 * deadline ends the session through finish(). finish() tears the session down, then delivers the
 * text, the status message and any pending stop callback, in that order. All callbacks and the
 * deadline share the recognizer, sendAfter and latest fields, with the deadline posted to the main
 * looper.
 */
package app.dalvinia.privateapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Runs device-local speech recognition and submits only the transcribed text.
 */
final class NativeDictation {

  /**
   * Separates device checks and recognizer creation from the session logic, so the second
   * constructor can be given another implementation.
   */
  interface Platform {
    boolean available();
    Recording open();
  }

  interface Recording {
    void start(RecognitionListener listener);
    void stop();
    void close();
  }

  private static final class AndroidPlatform implements Platform {
    private final Activity activity;

    AndroidPlatform(Activity activity) {
      this.activity = activity;
    }

    @Override
    public boolean available() {
      // The on-device recognizer calls exist from API level 31 (S); on older devices the check
      // returns false before calling them.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity);
    }

    @Override
    public Recording open() {
      SpeechRecognizer nativeSpeech =
          SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
      return new Recording() {
        @Override
        public void start(RecognitionListener listener) {
          nativeSpeech.setRecognitionListener(listener);
          // Partial results are requested so onPartialResults keeps latest filled for a stop,
          // timeout or error; offline is preferred alongside the on-device recognizer.
          Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
              .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                  RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
              .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
              .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
          nativeSpeech.startListening(intent);
        }

        @Override
        public void stop() {
          nativeSpeech.stopListening();
        }

        @Override
        public void close() {
          nativeSpeech.destroy();
        }
      };
    }
  }

  private final Platform platform;
  private final Consumer<String> status;
  private final Consumer<String> transcript;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A non-null recognizer is what active() reports; a non-null sendAfter marks a requested stop;
   * latest holds the last non-empty partial text.
   */
  private Recording recognizer;
  private Runnable sendAfter;
  private String latest = "";
  /**
   * Ends the session with whatever partial text exists, either 60 seconds after start or 2 seconds
   * after a stop request.
   */
  private final Runnable deadline = () -> {
    final String text = latest;
    finish(text, text.isEmpty() ? "No speech was captured." : "Speech added to your draft.");
  };

  NativeDictation(Activity activity, Consumer<String> status,
                  Consumer<String> transcript) {
    this(new AndroidPlatform(activity), status, transcript);
  }

  NativeDictation(Platform platform, Consumer<String> status,
                  Consumer<String> transcript) {
    this.platform = platform;
    this.status = status;
    this.transcript = transcript;
  }

  boolean available() {
    return platform.available();
  }

  boolean active() {
    return recognizer != null;
  }

  void start() {
    if (active() || !available()) return;
    latest = "";
    try {
      final Recording current = platform.open();
      // Set before current.start so that callbacks from this session pass the identity check,
      // while callbacks from an earlier, closed session fail it and are ignored.
      recognizer = current;
      status.accept("Starting mic\u2026");
      main.postDelayed(deadline, 60000);
      current.start(new RecognitionListener() {
        private boolean current() { return recognizer == current; }
        public void onReadyForSpeech(Bundle params) {
          if (current() && sendAfter == null) status.accept("Listening\u2026");
        }
        public void onBeginningOfSpeech() {}
        public void onRmsChanged(float rmsdB) {}
        public void onBufferReceived(byte[] buffer) {}
        public void onEndOfSpeech() {
          if (current()) status.accept("Finishing dictation\u2026");
        }
        public void onPartialResults(Bundle partialResults) {
          if (!current()) return;
          final String text = first(partialResults);
          if (!text.isEmpty()) latest = text;
        }
        public void onResults(Bundle results) {
          if (!current()) return;
          final String text = first(results);
          // An empty final result falls back to the last partial, so a final "" after the partial
          // "shalom" still delivers "shalom".
          final String value = text.isEmpty() ? latest : text;
          finish(value, value.isEmpty()
              ? "No speech was captured."
              : "Speech added to your draft.");
        }
        public void onError(int error) {
          if (!current()) return;
          // Without a requested stop, an error discards partial text; after a stop, a latest of
          // "mazel tov" is still delivered.
          final String partial = sendAfter == null ? "" : latest;
          final boolean empty = error == SpeechRecognizer.ERROR_NO_MATCH
              || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
          finish(partial, !partial.isEmpty() ? "Speech added to your draft."
              : empty ? "No speech was captured."
              : "Dictation stopped. Check the on-device speech setting.");
        }
        public void onEvent(int eventType, Bundle params) {}
      });
    } catch (RuntimeException e) {
      // Covers open or start throwing; finish removes the deadline posted above and clears any
      // recognizer already assigned.
      finish("", "Could not start on-device dictation.");
    }
  }

  void stop(Runnable sendAfter) {
    // When no session is running, the callback runs at once so a caller waiting to send can go
    // ahead.
    if (!active()) {
      if (sendAfter != null) sendAfter.run();
      return;
    }
    // A second stop while one is pending is ignored, so only the first callback runs.
    if (this.sendAfter != null) return;
    // A stop from the Mic button has no callback, but is a requested stop all the same.
    this.sendAfter = sendAfter != null ? sendAfter : () -> {};
    status.accept("Finishing dictation\u2026");
    main.removeCallbacks(deadline);
    // Replaces the 60-second deadline with a 2-second grace period for final results; if onResults
    // arrives first, finish removes it.
    main.postDelayed(deadline, 2000);
    try {
      recognizer.stop();
    } catch (RuntimeException e) {
      // If stopListening throws, the session ends now with the partial text.
      deadline.run();
    }
  }

  void cancel() {
    // Cleared first so that cancel runs no pending send callback and, with empty text, delivers no
    // transcript.
    sendAfter = null;
    finish("", "");
  }

  private void finish(String text, String message) {
    main.removeCallbacks(deadline);
    final Recording old = recognizer;
    // Nulled before close so that any callback fired during teardown fails the identity check; the
    // transcript is sent before the status and the send callback, so the callback sees the draft
    // already updated.
    recognizer = null;
    if (old != null) old.close();
    final Runnable send = sendAfter;
    sendAfter = null;
    latest = "";
    if (!text.isEmpty()) transcript.accept(text);
    status.accept(message);
    if (send != null) send.run();
  }

  private static String first(Bundle bundle) {
    final ArrayList<String> values = bundle == null ? null
        : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    // Takes the top recognition candidate, trimmed; a null bundle or a missing or empty list gives
    // "".
    return values == null || values.isEmpty() ? "" : values.get(0).trim();
  }
}
