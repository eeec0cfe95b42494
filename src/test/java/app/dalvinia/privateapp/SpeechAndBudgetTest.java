/*
 * Tests the speech form and the daily budget screen. The drafted text comes from Backend, which
 * builds both the request line and the draft from the details the app sends.
 */
package app.dalvinia.privateapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.Backend;

public class SpeechAndBudgetTest extends AppTest {
  static final String REFUSED = "Choose the event, relationship and format.";

  @Test public void draftsASpeechFromTheChosenDetails() throws Exception {
    String screen = run("tap Sign in with Google", "tap Speech for a simcha", "pick Event: Wedding",
        "pick Relationship: Kallah's side", "pick Format: Short Shabbos speech", "pick Tone: Warm",
        "type Torah theme = the seven blessings", "tap Draft my speech");
    // Tone and theme were set but details were not, so the request line has no details part. The
    // straight apostrophe that was picked comes back as a typographic one.
    assertShows(screen, "You\nSpeech for a Wedding, as Kallah\u2019s side, Short Shabbos speech; "
        + "tone: Warm; theme: the seven blessings.", "dalviNia\nA short shabbos speech for the "
        + "wedding, spoken as Kallah\u2019s side. In a warm voice:", "Torah thought: the seven blessings",
        "field \"Ask a question…\"");
    assertFalse(screen.contains("details:"));
  }

  @Test public void theFormRefusesUntilReadyAndKeepsOnlyRelationshipsTheEventOffers() throws Exception {
    run("tap Sign in with Google", "tap Speech for a simcha");
    assertShows(run("tap Draft my speech"), REFUSED);
    // Chosson's side is not offered for a bar mitzvah, so changing the event clears it and the
    // form refuses again.
    assertShows(run("pick Event: Wedding", "pick Relationship: Chosson's side", "pick Format: Other",
        "pick Event: Bar mitzvah", "tap Draft my speech"), "choice \"Relationship\": Choose your relationship", REFUSED);
    String screen = run("pick Relationship: Parent", "pick Event: Wedding");
    // Ready again: the refusal is cleared, and Parent survived the change of event.
    assertShows(screen, "choice \"Relationship\": Parent");
    assertFalse(screen.contains(REFUSED));
    // Details typed now join the request line after the format.
    assertShows(run("type Event or format details = under the chuppah", "tap Draft my speech"),
        "as Parent, Other; details: under the chuppah.");
  }

  @Test public void savesTheDailyLimitWhichGovernsTheNextTurns() throws Exception {
    // The limit of 2.00 is Backend's default of 200 cents. The other figures are its ceilings and
    // its 0.02 reserve per turn.
    assertShows(run("tap Sign in with Google", "tap Daily AI budget"),
        "field \"Your daily limit (USD)\": 2.00", "Approved per-user maximum: $5.00",
        "Shared app-wide ceiling: $100.00 per UTC day", "Each new answer needs $0.02");
    assertShows(run("type Your daily limit = 0", "tap Save daily limit"),
        "Personal daily limit saved.", "\": 0.00");
    // With a limit of 0, nothing spent plus the 0.02 reserve already exceeds it, so Backend
    // answers chat with 429.
    assertShows(run("back", "tap New chat", "type Ask a question = Avos?", "tap Send"),
        "A rate or daily spending limit was reached. Your draft is kept.");
    assertTrue(Backend.log.contains("chat 429"));
  }

  @Test public void theAmountRulesOfSaveDailyLimit() throws Exception {
    run("tap Sign in with Google", "tap Daily AI budget");
    // Three decimal places, a negative amount and one cent over the $5.00 maximum are each
    // refused.
    for (String amount : new String[]{"12.345", "-1", "5.01"}) {
      assertShows(run("type Your daily limit = " + amount, "tap Save daily limit"),
          "Enter a dollar amount within your approved maximum, with up to two decimal places.");
    }
    assertFalse(Backend.log.contains("saveBudget 200"));
    // A comma is accepted as the decimal mark: 2,5 is saved and shown as 2.50.
    assertShows(run("type Your daily limit = 2,5", "tap Save daily limit"),
        "Personal daily limit saved.", "\": 2.50");
  }
}
