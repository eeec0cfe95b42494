/*
 * Drives the chat screens against Backend and checks both the screen text and Backend.log, which
 * holds one "action status" line per request, in order. Failures are staged through Backend's
 * one-shot switches (failNext, cutNext, errorNext), which Backend removes once they are used. The
 * helpers at the end use reflection on MainActivity: field reads private state of the open
 * activity, and call invokes its static methods, so one test can feed readChat streams directly.
 */
package app.dalvinia.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import stubs.Backend;
import stubs.GoogleAccount;

public class ChatTest extends AppTest {
  static final String QUESTION = "What does Avos teach, and the midrash?";

  /**
   * Begins on the sign-in screen, so a test can call it only as its first step.
   */
  String ask(String question) throws Exception {
    return run("tap Sign in with Google", "tap New chat", "type Ask a question = " + question,
        "tap Send");
  }

  @Test public void signInOpensTheAccountsChatList() throws Exception {
    assertShows(run("tap Sign in with Google"), "reader@example.com", "No saved chats yet.",
        "[New chat]");
    // Sign-in takes one challenge and one session request, then me and list, in that order.
    // Backend accepts the session only for an id token that carries the challenge's nonce and an
    // invited email.
    assertEquals("[challenge 200, session 200, me 200, list 200]", Backend.log.toString());
  }

  @Test public void signInRefusalsShowTheirMessages() throws Exception {
    GoogleAccount.email = "stranger@example.com";
    assertShows(run("tap Sign in with Google"),
        "Sign-in was not accepted. Check your invitation and try again.");
    // Backend removes a failNext entry when it answers with it, so only this one challenge gets
    // 503.
    Backend.failNext.put("challenge", 503);
    assertShows(run("tap Sign in with Google"), "Private sign-in is unavailable. Try again later.");
    GoogleAccount.email = null;
    assertShows(run("tap Sign in with Google"), "Google sign-in was canceled or unavailable.",
        "[Sign in with Google]");
  }

  @Test public void askingShowsTheAnswerWithButtonsForVerifiedCitationsOnly() throws Exception {
    String screen = run("tap Sign in with Google", "tap New chat", "tap Send");
    // This rules out only a successful chat: a blank message that did reach Backend would be
    // logged as chat 422.
    assertFalse(Backend.log.contains("chat 200"));
    screen = ask(QUESTION);
    // The question names both "avos" and "midrash", so Backend cites Pirkei Avos 1:2 (verified)
    // and Midrash Tanchuma (unverified). Only the verified citation may get a button.
    assertShows(screen, "You\n" + QUESTION, "dalviNia\nYou asked: \u201c" + QUESTION,
        "Pirkei Avos 1:2 bears on it", "[Pirkei Avos 1:2]", "[Go Deeper]");
    assertFalse(screen.contains("[Midrash Tanchuma"));
    assertShows(run("tap Pirkei Avos 1:2"), "-- dialog --\nPirkei Avos 1:2\nThe world stands on");
  }

  @Test public void chatListOpensSavedChatsAndBackReturnsToIt() throws Exception {
    ask(QUESTION);
    // Backend titles a chat with its first question and shortens it only when it is longer than 48
    // characters. This question is 38 characters long, so the button shows it whole.
    assertShows(run("back"), "[What does Avos teach, and the midrash?]");
    assertShows(run("tap What does Avos teach, and the midrash?"), "You\n" + QUESTION);
    assertShows(run("tap ‹ Chats", "tap Daily AI budget", "back"), "[New chat]");
  }

  @Test public void goDeeperExpandsTheStoredAnswer() throws Exception {
    ask(QUESTION);
    // Backend's deeper splits the stored answer after each ". ". This answer has three sentences:
    // the echo of the question and one for each cited source.
    assertShows(run("tap Go Deeper"), "Going deeper, in 3 steps:\n1. Consider: You asked");
    assertTrue(Backend.log.contains("expand 200"));
  }

  @Test public void aCutStreamIsPolledAndShownUnfinished() throws Exception {
    // The cut stream stops after its first delta with no complete event, and Backend stores the
    // turn as interrupted. The test expects the app to ask the turn action about it.
    Backend.cutNext.add("chat");
    String screen = ask(QUESTION);
    assertTrue(Backend.log.contains("turn 200"));
    assertShows(screen, "The question was saved. Its answer did not finish.",
        "This question was saved. Its answer did not finish.");
    // An answer that ends with an error event is no finished turn either.
    Backend.errorNext.add("chat");
    assertShows(run("type Ask a question = " + QUESTION, "tap Send"),
        "The question was saved. Its answer did not finish.");
  }

  @Test public void aTurnTheServerNeverSavedGivesTheDraftBack() throws Exception {
    Backend.failNext.put("chat", 503);
    Backend.failNext.put("turn", 503);
    // With both requests failing once, the app cannot learn whether the turn was stored, so Send
    // is expected to stay disabled.
    assertShows(ask(QUESTION), "Could not check status yet. You can check again.",
        "[Check answer status]", "[Send] (disabled)");
    run("tap Check answer status");
    // The chat failed before Backend stored any turn, so the later status check gets 404. The
    // draft is expected back in the field with Send enabled.
    assertShows(run("wait 7"), "No saved turn was found. Check your draft before sending again.",
        "\": " + QUESTION, "[Send]\n");
    // Sent again unchanged, the question keeps its request id, so the server can deduplicate.
    String first = unsent().getString("requestId");
    Backend.failNext.put("chat", 503);
    run("tap Send");
    assertEquals(first, unsent().getString("requestId"));
  }

  @Test public void anUnsavedExpansionOffersARetry() throws Exception {
    ask(QUESTION);
    Backend.failNext.put("expand", 503);
    assertShows(run("tap Go Deeper", "wait 7"), "[Retry previous request]");
    assertShows(run("tap Retry previous request"), "Going deeper");
  }

  @Test public void aSpendingLimitKeepsTheDraftWithItsMessage() throws Exception {
    // Backend creates an account at its first authenticated request, using this default. The
    // reader's limit is then 0 cents, and 0 plus the 0.02 reserve already exceeds it, so chat
    // answers 429.
    Backend.defaultLimitCents = 0;
    assertShows(ask(QUESTION), "A rate or daily spending limit was reached. Your draft is kept.");
    assertShows(run("wait 7"), "\": " + QUESTION);
  }

  @Test public void theAnswerStreamIsReadToItsOwnTerminalEvent() throws Exception {
    run("tap Sign in with Google");
    String bearer = (String) field("session");
    String id = ((JSONObject) call("api", new JSONObject().put("action", "create")
        .put("mode", "Ask & Learn"), bearer)).getString("id");
    JSONObject turn = new JSONObject().put("action", "chat").put("conversationId", id)
        .put("message", QUESTION).put("requestId", "turn-1");
    Backend.cutNext.add("chat");
    assertFails("Chat connection ended early", turn, bearer, "turn-1");
    // The server stopped that answer: a replay with its status is no success.
    assertEquals(false, call("readChat", turn, bearer, "turn-1"));
    turn.put("requestId", "turn-2");
    // turn-2 is new and completes, but its events carry request_id turn-2 while readChat awaits
    // turn-3.
    assertFails("Unexpected turn", turn, bearer, "turn-3");
    assertEquals(true, call("readChat", turn.put("requestId", "turn-4"), bearer, "turn-4"));
  }

  @Test public void theLastOpenChatReopensAtTheNextSignIn() throws Exception {
    run("tap Sign in with Google", "tap New chat", "tap Sign out");
    assertShows(run("tap Sign in with Google"), "field \"Ask a question…\"");
    run("tap ‹ Chats", "tap Sign out");
    assertShows(run("tap Sign in with Google"), "[New chat]");
  }

  @Test public void signOutReturnsToSignInOrSaysTheServerCouldNotConfirm() throws Exception {
    assertShows(run("tap Sign in with Google", "tap Sign out"), "[Sign in with Google]");
    assertTrue(Backend.log.contains("logout 200"));
    Backend.failNext.put("logout", 500);
    assertShows(run("tap Sign in with Google", "tap Sign out"),
        "Signed out on this device. Server revocation could not be confirmed.", "[Continue]");
    assertShows(run("tap Continue"), "[Sign in with Google]");
  }

  @Test public void practicalHalachaGuidanceShowsItsDialog() throws Exception {
    assertShows(run("tap Sign in with Google", "tap Practical halacha guidance"),
        "-- dialog --\nPractical halacha\nVerify cited sources.", "[OK]");
  }

  @SuppressWarnings("unchecked")
  JSONObject unsent() throws Exception {
    return ((Map<String, JSONObject>) field("unsent")).values().iterator().next();
  }

  Object field(String name) throws Exception {
    java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(device.activity);
  }

  static Object call(String name, Object... arguments) throws Exception {
    // Picks the first declared method with this name, whatever its parameters, and invokes it as
    // static with a null receiver.
    for (Method method : MainActivity.class.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        try {
          return method.invoke(null, arguments);
        } catch (InvocationTargetException error) {
          // Rethrowing the cause lets tests catch the app's own exception type, such as the
          // IllegalStateException in assertFails.
          throw (Exception) error.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  static void assertFails(String message, JSONObject turn, String bearer, String awaited)
      throws Exception {
    try {
      call("readChat", turn, bearer, awaited);
      fail("read without " + message);
    } catch (IllegalStateException error) {
      assertEquals(message, error.getMessage());
    }
  }
}
