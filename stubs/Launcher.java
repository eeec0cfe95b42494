// The start: does the host's part (Android is Robolectric here), opens MainActivity as the device's
// launcher does, and lets a person use it by typed commands, one a line. The tests drive it too.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Plays the device around the app under Robolectric. open() starts the backend, builds the launch
 * activity and runs work to rest. Each run() command then acts on the open dialog or the newest
 * activity, runs to rest again and returns screen(). screen() keeps a permission request so that
 * allow or deny can answer it. Unlike on a device, time passes only through wait.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
  static final String HELP = "Commands: tap TEXT | type FIELD = TEXT | pick LABEL: ITEM | back | home | return"
      + " | account EMAIL|none | allow | deny | say WORDS | wait SECONDS | png FILE | quit";
  public Activity activity;
  private Intent asking;
  private final Map<SpeechRecognizer, Boolean> ready = new IdentityHashMap<>();

  /** Reads commands from standard input until quit or its end. */
  @Test public void start() throws Exception {
    open();
    System.out.println(HELP);
    System.out.println(screen());
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
      if (line.isBlank()) continue;
      System.out.println("> " + line.trim());
      System.out.println(run(line.trim()));
    }
  }

  /** Starts the backend, sets up the device's recognizer and speaker, and opens the app. */
  @SuppressWarnings("unchecked")
  public void open() throws Exception {
    Backend.start();
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    // The speaker plays any audio it is given for two seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    Application device = RuntimeEnvironment.getApplication();
    // The screen is the app's newest activity: sign-out recreates it.
    device.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity created, Bundle saved) { activity = created; }
      @Override public void onActivityStarted(Activity started) {}
      @Override public void onActivityResumed(Activity resumed) {}
      @Override public void onActivityPaused(Activity paused) {}
      @Override public void onActivityStopped(Activity stopped) {}
      @Override public void onActivitySaveInstanceState(Activity saving, Bundle state) {}
      @Override public void onActivityDestroyed(Activity destroyed) {}
    });
    Intent launch = device.getPackageManager().getLaunchIntentForPackage(device.getPackageName());
    Robolectric.buildActivity((Class<? extends Activity>)
        Class.forName(launch.getComponent().getClassName()), launch).setup();
    rest();
  }

  /** Runs one command and answers with what the screen then shows. */
  public String run(String command) throws Exception {
    String[] parts = command.split(" ", 2);
    String argument = parts.length > 1 ? parts[1].trim() : "";
    String said = "";
    switch (parts[0]) {
      case "tap": {
        View button = find(Button.class, view -> same(((Button) view).getText(), argument));
        if (button == null) said = "No button \"" + argument + "\".";
        else if (!button.isEnabled()) said = "\"" + argument + "\" is disabled.";
        else button.performClick();
        break;
      }
      case "type": {
        String[] field = argument.split("\\s*=\\s*", 2);
        EditText edit = (EditText) find(EditText.class, view -> named(view, field[0]));
        if (edit == null) said = "No field \"" + field[0] + "\".";
        else edit.setText(field.length > 1 ? field[1] : "");
        break;
      }
      case "pick": {
        String[] choice = argument.split(": ", 2);
        Spinner spinner = (Spinner) find(Spinner.class, view -> named(view, choice[0]));
        int index = -1;
        for (int item = 0; spinner != null && item < spinner.getCount(); item++) {
          if (choice.length > 1 && same(String.valueOf(spinner.getItemAtPosition(item)), choice[1])) {
            index = item;
          }
        }
        if (index < 0) said = "No choice \"" + argument + "\".";
        else spinner.setSelection(index);
        break;
      }
      case "back": {
        Dialog dialog = topDialog();
        if (dialog != null) dialog.onBackPressed();
        else activity.onBackPressed();
        break;
      }
      case "home": {
        // The person leaves the app for the home screen, and comes back with "return".
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(activity);
        host.callActivityOnStop(activity);
        break;
      }
      case "return": {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnRestart(activity);
        host.callActivityOnStart(activity);
        host.callActivityOnResume(activity);
        break;
      }
      case "account":
        GoogleAccount.email = argument.equals("none") ? null : argument;
        said = "The device's Google account: " + argument + ".";
        break;
      case "allow":
      case "deny": {
        if (asking == null) {
          said = "No permission is being asked for.";
          break;
        }
        String[] names = asking.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        boolean allow = parts[0].equals("allow");
        if (allow) shadowOf(activity.getApplication()).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The answer comes back as the system's permission screen gives it.
        Intent request = asking;
        asking = null;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        break;
      }
      case "say": {
        SpeechRecognizer recognizer = listening();
        if (recognizer == null) {
          said = "Nothing is listening.";
          break;
        }
        ShadowSpeechRecognizer ear = Shadow.extract(recognizer);
        StringBuilder partial = new StringBuilder();
        // Partial results grow by one word at a time, with no audio or delay between them, before
        // end of speech and the full result arrive.
        for (String word : argument.split(" ")) {
          partial.append(partial.length() == 0 ? "" : " ").append(word);
          ear.triggerOnPartialResults(results(partial.toString()));
        }
        ear.triggerOnEndOfSpeech();
        ear.triggerOnResults(results(argument));
        break;
      }
      case "wait":
        // Seconds round to milliseconds: "wait 0.6" idles for 250, 250, then 100 ms, and runs to
        // rest after each step, so timers fire in order with the work they start.
        for (long left = Math.round(Double.parseDouble(argument) * 1000); left > 0; left -= 250) {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, left)));
          rest();
        }
        break;
      case "png": {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(argument)) {
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        said = "Saved " + argument + ".";
        break;
      }
      default:
        said = HELP;
    }
    rest();
    return (said.isEmpty() ? "" : said + "\n") + screen();
  }

  /** Runs the app's work to rest: the main looper and the app's own background threads. */
  public void rest() throws InterruptedException {
    // Three quiet rounds in a row are required because a pool thread can post to the main looper
    // after one idle pass. Only threads named pool-, the names a default thread factory gives,
    // count as busy.
    for (int quiet = 0; quiet < 3; ) {
      shadowOf(Looper.getMainLooper()).idle();
      SpeechRecognizer recognizer = listening();
      // The ready callback, which a real recognizer sends by itself, fires once per recognizer as
      // soon as it has been started with an intent.
      if (recognizer != null && ready.put(recognizer, true) == null) {
        ((ShadowSpeechRecognizer) Shadow.extract(recognizer)).triggerOnReadyForSpeech(new Bundle());
      }
      boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        busy |= thread.getName().startsWith("pool-")
            && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED);
      }
      quiet = busy ? 0 : quiet + 1;
      Thread.sleep(busy ? 10 : 2);
    }
  }

  private SpeechRecognizer listening() {
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    if (recognizer == null) return null;
    ShadowSpeechRecognizer ear = Shadow.extract(recognizer);
    return ear.isDestroyed() || ear.getLastRecognizerIntent() == null ? null : recognizer;
  }

  /** The recognizer's results bundle for the given words. */
  public static Bundle results(String... words) {
    Bundle bundle = new Bundle();
    bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
        new ArrayList<>(Arrays.asList(words)));
    return bundle;
  }

  /** What the screen shows: the open dialog over the app, and an intent handed to another app. */
  public String screen() {
    StringBuilder out = new StringBuilder();
    if (activity.isFinishing()) out.append("(dalviNia is closed)\n");
    else describe(activity.getWindow().getDecorView(), out);
    Dialog dialog = topDialog();
    if (dialog != null) {
      out.append("-- dialog --\n");
      describe(dialog.getWindow().getDecorView(), out);
    }
    // Each started intent is read only once. A permission request waits in asking for allow or
    // deny; any other intent is only printed, and no app receives it.
    Intent started = shadowOf(activity).getNextStartedActivity();
    if (started != null && started.hasExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) {
      asking = started;
      out.append("-- the device asks: allow ").append(String.join(", ",
          started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))).append("? --\n");
    } else if (started != null) {
      out.append("-> intent to another app: ").append(started.getAction()).append(" ")
          .append(started.getDataString()).append("\n");
    }
    return out.toString();
  }

  private void describe(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof Button) {
      out.append("[").append(((Button) view).getText()).append("]")
          .append(view.isEnabled() ? "" : " (disabled)").append("\n");
    } else if (view instanceof EditText) {
      out.append("field \"").append(name(view)).append("\": ")
          .append(((EditText) view).getText()).append("\n");
    } else if (view instanceof Spinner) {
      out.append("choice \"").append(name(view)).append("\": ")
          .append(((Spinner) view).getSelectedItem()).append("\n");
    } else if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text.length() > 0 && ((TextView) view).getLabelFor() == View.NO_ID) {
        out.append(text).append("\n");
      }
    } else if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        describe(((ViewGroup) view).getChildAt(index), out);
      }
    }
  }

  private Dialog topDialog() {
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (int index = dialogs.size() - 1; index >= 0; index--) {
      if (dialogs.get(index).isShowing()) return dialogs.get(index);
    }
    return null;
  }

  /** A field's name: its label, or else its hint. */
  private String name(View field) {
    View root = field.getRootView();
    List<View> labels = new ArrayList<>();
    collect(root, TextView.class, view -> ((TextView) view).getLabelFor() == field.getId()
        && field.getId() != View.NO_ID, labels);
    if (!labels.isEmpty()) return ((TextView) labels.get(0)).getText().toString();
    return field instanceof TextView ? String.valueOf(((TextView) field).getHint()) : "";
  }

  private interface Match {
    boolean test(View view);
  }

  /** The first shown view of a kind that matches: in the open dialog first, then in the app. */
  private View find(Class<?> kind, Match match) {
    List<View> found = new ArrayList<>();
    Dialog dialog = topDialog();
    if (dialog != null) collect(dialog.getWindow().getDecorView(), kind, match, found);
    if (found.isEmpty()) collect(activity.getWindow().getDecorView(), kind, match, found);
    return found.isEmpty() ? null : found.get(0);
  }

  private void collect(View view, Class<?> kind, Match match, List<View> found) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (kind.isInstance(view) && match.test(view)) found.add(view);
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        collect(((ViewGroup) view).getChildAt(index), kind, match, found);
      }
    }
  }

  /** Compares what a person types with what the screen shows: plain quotes, no ellipsis. */
  private static boolean same(CharSequence shown, String typed) {
    return plain(shown).equalsIgnoreCase(plain(typed));
  }

  private boolean named(View field, String typed) {
    return plain(name(field)).toLowerCase().startsWith(plain(typed).toLowerCase());
  }

  private static String plain(CharSequence text) {
    return text.toString().replace('\u2019', '\'').replace("\u2026", "").trim();
  }
}
