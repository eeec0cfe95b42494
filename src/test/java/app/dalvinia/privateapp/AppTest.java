/*
 * Base class for the screen tests: before each test it empties Backend's shared static state, sets
 * the Google email to the invited reader and opens the app through device, so each test drives a
 * fresh app with run.
 */
package app.dalvinia.privateapp;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;
import stubs.GoogleAccount;
import stubs.Launcher;

/** Opens the app as the launcher does, against fresh stand-ins, and drives it by its commands. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  final Launcher device = new Launcher();

  @Before public void open() throws Exception {
    Backend.reset();
    GoogleAccount.email = "reader@example.com";
    device.open();
  }

  /** Runs the commands and answers with the screen after the last. */
  String run(String... commands) throws Exception {
    // Starting from the current screen means run() with no commands returns what is already shown.
    String screen = device.screen();
    for (String command : commands) screen = device.run(command);
    return screen;
  }

  static void assertShows(String screen, String... texts) {
    for (String text : texts) assertTrue("\"" + text + "\" not in:\n" + screen, screen.contains(text));
  }
}
