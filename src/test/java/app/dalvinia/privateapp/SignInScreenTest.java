/*
 * Checks the sign-in screen's text and the button that opens the private web address in a browser,
 * both with and without an activity that can take the intent.
 */
package app.dalvinia.privateapp;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignInScreenTest extends AppTest {
  @Test public void showsTitleStatusAndBothButtons() throws Exception {
    assertShows(run(), "dalviNia\n", "Private Google sign-in pilot. An invitation is required.",
        "[Sign in with Google]", "[Open existing private dalviNia in browser]");
  }

  @Test public void opensThePrivateWebAddressInABrowser() throws Exception {
    // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException when
    // no activity matches the intent, as a device does.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ComponentName browser = new ComponentName("org.example.browser", "Browser");
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_BROWSABLE);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("https");
    // Registers a browser activity whose filter takes VIEW intents for https, so the intent
    // resolves.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
    String screen = run("tap Open existing private dalviNia in browser");
    assertShows(screen, "-> intent to another app: android.intent.action.VIEW https://private-pilot.example/");
    assertFalse(screen.contains("No browser is available."));
  }

  @Test public void saysSoWhenNoBrowserIsAvailable() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // No browser is registered here, so starting the activity fails and the app is expected to say
    // so.
    assertShows(run("tap Open existing private dalviNia in browser"), "No browser is available.");
  }
}
