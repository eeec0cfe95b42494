/*
 * Tests dictation and voice calls. Speech results are pushed through Robolectric's shadow of the
 * latest SpeechRecognizer, and permission answers, timing and leaving the app go through device
 * commands.
 */
package app.dalvinia.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.Launcher.results;

import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import stubs.Backend;

public class VoiceTest extends AppTest {
  static final String DRAFT = "field \"Ask a question…\": ";

  String listening() throws Exception {
    return run("tap Sign in with Google", "tap New chat", "tap Mic", "allow");
  }

  /**
   * Returns the shadow of the latest recognizer created, so each trigger must come after the tap
   * that starts dictation.
   */
  static ShadowSpeechRecognizer ear() {
    return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  @Test public void dictatedWordsLandInTheDraftAndSendWaitsForThem() throws Exception {
    assertShows(listening(), "Listening…", "[Mic on]");
    assertShows(run("say what does berachos teach"), DRAFT + "what does berachos teach", "[Mic]");
    run("tap Mic", "allow", "tap Send");
    // Send while the mic is on is expected to wait for the dictated words rather than send the
    // draft at once.
    assertFalse(Backend.log.contains("chat 200"));
    assertShows(run("say and when"), "You\nwhat does berachos teach and when");
  }

  @Test public void theEndsOfDictation() throws Exception {
    listening();
    // An empty final result falls back to the last partial.
    ear().triggerOnPartialResults(results("shabbos lights"));
    // Calling results() with no strings gives an empty final result.
    ear().triggerOnResults(results());
    assertShows(run("wait 0"), DRAFT + "shabbos lights", "Speech added to your draft.");
    // An error drops the partial unless stop() was asked for.
    run("type Ask a question = ", "tap Mic");
    ear().triggerOnPartialResults(results("lost"));
    ear().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    assertShows(run("wait 0"), DRAFT + "\n", "Dictation stopped. Check the on-device speech setting.");
    run("tap Mic");
    ear().triggerOnPartialResults(results("kept"));
    // Tapping Mic on asks the recognizer to stop, so the partial result survives the error that
    // follows.
    run("tap Mic on");
    ear().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    assertShows(run("wait 0"), DRAFT + "kept");
    // Send with no final result finishes by the deadline and sends the partial.
    run("type Ask a question = ", "tap Mic");
    ear().triggerOnPartialResults(results("avos"));
    run("tap Send", "wait 1");
    // One second after Send nothing has been sent. By 2.5 seconds the partial result has gone out
    // as the question.
    assertFalse(Backend.log.contains("chat 200"));
    assertShows(run("wait 1.5"), "You\navos");
  }

  @Test public void aDeclinedMicPermissionIsSaidForDictationAndForACall() throws Exception {
    String declined = "Mic permission was declined. You can still type.";
    assertShows(run("tap Sign in with Google", "tap New chat", "tap Mic", "deny"), declined);
    assertShows(run("tap Call", "tap Start call", "deny"), declined, "[Dismiss]");
    // No call was opened on the backend.
    assertFalse(Backend.log.contains("voiceOpen 200"));
  }

  @Test public void aCallAnswersTheHeardQuestionAloudAndListensAgain() throws Exception {
    String screen = run("tap Sign in with Google", "tap New chat", "tap Call", "tap Start call", "allow");
    // A fresh account has spent $0 against Backend's default limit of 200 cents.
    assertShows(screen, "dalviNia · Voice call · Listening…", "Daily AI budget used: $0.0000 of $2.00");
    screen = run("say tell me about chanukah");
    // Backend matches the word "chanukah" to Shabbos 21b.
    assertShows(screen, "Speaking…", "You\ntell me about chanukah", "Shabbos 21b bears on it");
    // The chat reloads beside the audio request, so the audio is checked only to follow the turn.
    assertTrue(Backend.log.lastIndexOf("voiceAudio 200") > Backend.log.indexOf("chat 200"));
    assertShows(run("wait 2.5"), "-- dialog --\ndalviNia · Voice call\nListening…");
    assertShows(run("tap Mute mic"), "Mic muted", "[Unmute mic]");
    assertShows(run("tap Unmute mic", "tap Minimise"), "[Expand]", "[Hang up]");
    assertShows(run("tap Hang up"), "Call ended.");
    assertTrue(Backend.log.contains("voiceEnd 200"));
  }

  @Test public void theEndsOfACall() throws Exception {
    run("tap Sign in with Google", "tap New chat", "tap Call", "tap Start call", "allow");
    Backend.failNext.put("chat", 429);
    // The limit refusal arrives on the chat request and ends the call.
    assertShows(run("say avos"), "Daily spending or rate limit reached. The call ended.");
    Backend.failNext.put("voiceAudio", 422);
    // A refused audio request still leaves the turn stored in the chat.
    assertShows(run("tap Call", "tap Start call", "say avos"),
        "This complete reply is available in the chat. The call ended.");
    // Backend's calls expire ten minutes after voiceOpen.
    assertShows(run("tap Call", "tap Start call", "wait 600"), "The ten-minute call ended.");
    assertShows(run("tap Call", "tap Start call", "home", "return"),
        "Call ended when you left dalviNia.");
    // Each of the four calls is ended with one successful voiceEnd.
    assertEquals(4, Backend.log.stream().filter("voiceEnd 200"::equals).count());
  }
}
